// Stand-in for Minecraft's Advancement: only what this mod calls.
package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** An advancement is done when every one of its criteria is granted. */
public record Advancement(Optional<ResourceLocation> parent, Set<String> criteria) {
}
