// Stand-in for Minecraft's ResourceManager: only what this mod calls.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Set<String> getNamespaces();

    /** The resource from the top pack that has it. */
    Optional<Resource> getResource(ResourceLocation id);

    /** The resource from every pack that has it, bottom pack first. */
    List<Resource> getResourceStack(ResourceLocation id);

    /** Resources under {@code path} ("ns:path/..." ids, the pack directory left out) whose id passes the filter. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter);
}
