// Stand-in for L2Hostility's MobTrait: only what this mod calls.
package dev.xkmc.l2hostility.content.traits.base;

import net.minecraft.resources.ResourceLocation;

public record MobTrait(ResourceLocation getRegistryName) {
}
