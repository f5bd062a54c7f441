// Stand-in for Minecraft's RenderType: only what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private RenderType() {}

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return new RenderType();
    }
}
