package dev.dravitix.celestialskilltree.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dravitix.celestialskilltree.config.ClientConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws the backdrop back to front: a flat base fill, the space base, far star field and nebula (parallax-offset,
 * clamped so they never leave their overscanned frame), an astrolabe ghost and a crescent moon sized relative to
 * the window height, the drifting astral motes, and finally a dark fade over the bottom ~28% of the screen.
 * Reduced motion forces zero parallax offset and freezes the motes.
 */
public final class BackgroundRenderer {
    private static final String DIR = "textures/gui/skill_tree/background/";

    public static final ResourceLocation SPACE = tex("space_base");
    public static final ResourceLocation STARS = tex("stars_far");
    public static final ResourceLocation NEBULA = tex("nebula_far");
    public static final ResourceLocation MOON = tex("moon_crescent");
    public static final ResourceLocation ASTROLABE = tex("astrolabe_ghost");
    public static final ResourceLocation MOTES = tex("astral_motes");

    /** Size of the full-bleed layer textures. */
    static final int BASE_W = 2048;
    static final int BASE_H = 1152;
    /** Overscan per axis: every full-bleed layer overshoots the frame this much and is offset to at most
     * half that overshoot. */
    private static final double OVERSCAN = 0.06;
    private static final double PAN_STARS = 0.02;
    private static final double PAN_NEBULA = 0.04;
    private static final double PAN_ASTROLABE = 0.06;
    private static final double PAN_MOON = 0.06;
    /** Maximum strength of the presence veil. */
    private static final double VEIL_OPACITY = 0.86;

    private BackgroundRenderer() {}

    private static ResourceLocation tex(String n) { return ResourceLocation.fromNamespaceAndPath("celestialskilltree", DIR + n + ".png"); }

    public static void render(GuiGraphics graphics, int w, int h, double panX, double panY, double timeSeconds) {
        graphics.fill(0, 0, w, h, Palette.DEEP_SPACE);
        // Returns before blending is enabled, so no blend state is left changed.
        if (!ClientConfig.BACKGROUND_DECORATIONS.get()) return; // plain fallback backdrop only
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        boolean still = ClientConfig.REDUCED_MOTION.get();
        double px = still ? 0 : panX, py = still ? 0 : panY; // reduced motion: fixed layers, zero offset
        cover(graphics, SPACE, w, h, 0, 0); // static base layer
        cover(graphics, STARS, w, h, px * PAN_STARS, py * PAN_STARS);
        cover(graphics, NEBULA, w, h, px * PAN_NEBULA, py * PAN_NEBULA);
        // Astrolabe + moon scale with the window height, anchored at fixed fractions of the screen.
        double s = h / (double) BASE_H;
        sprite(graphics, ASTROLABE, w * 0.5 - offset(px, PAN_ASTROLABE, w), h * 0.52 - offset(py, PAN_ASTROLABE, h),
                760 * s, 760 * s, 0, 0, 1024, 1024, 1024, 1024);
        double moon = 440 * s;
        sprite(graphics, MOON, w * 0.10 - offset(px, PAN_MOON, w), h * 0.91 - offset(py, PAN_MOON, h),
                moon, moon, 0, 0, 512, 512, 512, 512);
        motes(graphics, w, h, still ? 0 : timeSeconds);
        bottomFade(graphics, w, h);
        RenderSystem.disableBlend();
    }

    /** Full-screen tinted veil whose alpha follows the given presence (clamped to 0..1). */
    public static void veil(GuiGraphics graphics, int w, int h, double presence) {
        // Full presence gives round(219.3) = 219 and half gives 110. At 0 nothing is drawn.
        int alpha = (int) Math.round(255 * VEIL_OPACITY * Mth.clamp(presence, 0, 1));
        if (alpha > 0) graphics.fill(0, 0, w, h, (alpha << 24) | Palette.HIDDEN_VEIL);
    }

    /** Dark floor: a gradient kept only in the lower ~28% of the screen. */
    private static void bottomFade(GuiGraphics graphics, int w, int h) {
        int bottom = 0x050C10;
        // Fades from a fully transparent top at 72% height to alpha 0xD8 (216 of 255) at the
        // bottom.
        graphics.fillGradient(0, (int) (h * 0.72), w, h, bottom, 0xD8000000 | bottom);
    }

    /** Parallax offset for anchored sprites, clamped to half the overscan of the given size. */
    private static double offset(double pan, double factor, int size) {
        // Capped at 3% of the window size. For w = 1000, pan 2000 * 0.06 * 0.5 = 60 is clamped to
        // 30.
        return Mth.clamp(pan * factor * 0.5, -(size * OVERSCAN * 0.5), size * OVERSCAN * 0.5);
    }

    /** A parallax full-bleed layer: scaled to cover the window plus overscan, centered and nudged by the
     * offset, clamped so it cannot expose the layer edge. */
    private static void cover(GuiGraphics graphics, ResourceLocation tex, int w, int h, double ox, double oy) {
        // The scale covers the tighter axis, then adds 6%. For a 1920x1080 window it is 0.9375 *
        // 1.06 = 0.99375, drawing 2035.2x1144.8, so maxX = 57.6 and maxY = 32.4.
        double scale = Math.max(w / (double) BASE_W, h / (double) BASE_H) * (1 + OVERSCAN);
        double dw = BASE_W * scale, dh = BASE_H * scale;
        double maxX = (dw - w) / 2, maxY = (dh - h) / 2;
        // Clamping to maxX/maxY keeps the texture edge outside the window for any pan value.
        double x = (w - dw) / 2 - Mth.clamp(ox, -maxX, maxX);
        double y = (h - dh) / 2 - Mth.clamp(oy, -maxY, maxY);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale((float) scale, (float) scale, 1);
        graphics.blit(tex, 0, 0, 0, 0, BASE_W, BASE_H, BASE_W, BASE_H);
        graphics.pose().popPose();
    }

    /** Draws a uv sub-rect of a texture centered at {@code cx,cy} with an explicit on-screen size. */
    static void sprite(GuiGraphics graphics, ResourceLocation tex, double cx, double cy, double dw, double dh,
                       int u, int v, int uw, int vh, int tw, int th) {
        graphics.pose().pushPose();
        graphics.pose().translate(cx - dw / 2, cy - dh / 2, 0);
        graphics.pose().scale((float) (dw / uw), (float) (dh / vh), 1);
        graphics.blit(tex, 0, 0, u, v, uw, vh, tw, th);
        graphics.pose().popPose();
    }

    /** Drifting astral motes: positions come from a fixed seed, so they are identical every frame, and drift
     * slowly with time. They stay near the left and right edges of the screen. */
    private static void motes(GuiGraphics graphics, int w, int h, double t) {
        long seed = 99539543L;
        for (int i = 0; i < 14; i++) {
            // 64-bit LCG whose overflow wraps by design. The seed is reset on every call, so each
            // mote keeps the same base position every frame.
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            double r1 = (seed >>> 11 & 0xFFFF) / 65535.0;
            double r2 = (seed >>> 27 & 0xFFFF) / 65535.0;
            // Left band is [0, 0.12), right band is [0.76, 1.0], since r1 = 1 gives 0.76 + 0.24.
            double edge = r1 < 0.5 ? r1 * 0.24 : 0.76 + (r1 - 0.5) * 0.48; // < 0.12 | >= 0.76
            double x = (edge + Math.sin(t * 0.05 + i) * 0.01) * w;
            // Falls 0.002 to 0.006 screen heights per second depending on r1, so one pass takes
            // about 167 to 500 seconds.
            double y = (r2 + t * 0.004 * (0.5 + r1)) % 1.0 * h; // wraps from bottom back to top
            // Picks one of four 16x16 frames from the 64x16 sheet.
            int cell = i % 4;
            double size = (6 + 4 * r2) * h / 540.0; // 6-10 px at 540 px tall, scaled to this window
            sprite(graphics, MOTES, x, y, size, size, cell * 16, 0, 16, 16, 64, 16);
        }
    }
}
