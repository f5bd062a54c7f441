// Stand-in for Minecraft's GameRenderer: only what this mod calls.
// No shaders headless.
package net.minecraft.client.renderer;

public class GameRenderer {
    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }
}
