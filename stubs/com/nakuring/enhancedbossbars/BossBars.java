// Stand-in for Enhanced Boss Bars' BossBars: only what this mod calls.
package com.nakuring.enhancedbossbars;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public record BossBars(int healthWidth, int healthHeight, int healthOffsetX, int healthY, int overlayWidth,
        int overlayHeight, int overlayY, double secondPhase, ResourceLocation progress, ResourceLocation overlay,
        ResourceLocation phaseProgress, ResourceLocation phaseOverlay) {
    public static Map<String, BossBars> BossBarsMap = new HashMap<>();
    public static Map<String, ResourceLocation> BossBarColors = new HashMap<>(Map.of("purple",
            ResourceLocation.fromNamespaceAndPath("enhancedbossbars", "textures/gui/bars/purple.png")));
}
