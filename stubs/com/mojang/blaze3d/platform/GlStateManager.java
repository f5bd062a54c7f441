// Stand-in for Blaze3D's GlStateManager: only what this mod calls.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {}

    public enum SourceFactor { SRC_ALPHA, ONE }

    public enum DestFactor { ONE, ZERO }
}
