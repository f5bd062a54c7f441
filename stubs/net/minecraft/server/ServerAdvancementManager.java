// Stand-in for Minecraft's ServerAdvancementManager: only what this mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    /** Host and tests: makes an advancement known, as a data pack would. */
    public void add(AdvancementHolder advancement) { advancements.put(advancement.id(), advancement); }
}
