// Stand-in for Placebo's DynamicHolder (Apotheosis' affix keys): only what this mod calls.
package dev.shadowsoffire.placebo.reload;

import net.minecraft.resources.ResourceLocation;

public record DynamicHolder<T>(ResourceLocation getId) {
}
