/*
 * Builds the HUD texture locations once, as constants under the celestialskilltree namespace.
 * hud() prefixes "hud/", and icon() adds "icon/" on top, so icon("home") yields
 * celestialskilltree:hud/icon/home. The class is never instantiated and only hands out these
 * locations.
 */
package dev.dravitix.celestialskilltree.client.screen;

import net.minecraft.resources.ResourceLocation;

/**
 * Sprite locations for the GUI's HUD chrome: panel frames, button faces, the XP bar
 * and the toolbar glyphs.
 */
public final class HudSprites {
    /**
     * Holds constants only.
     */
    private HudSprites() {}

    // -------------------------------------------------------------------------
    // Frames.
    // -------------------------------------------------------------------------

    /** Panel frame. */
    public static final ResourceLocation PANEL = hud("glass_panel");
    /** Highlighted variant of the panel frame. */
    public static final ResourceLocation PANEL_HIGHLIGHTED = hud("glass_panel_highlighted");

    // -------------------------------------------------------------------------
    // Buttons.
    // -------------------------------------------------------------------------

    public static final ResourceLocation BUTTON = hud("glass_button");
    /**
     * Hover and disabled variants of the plain button face.
     */
    public static final ResourceLocation BUTTON_HIGHLIGHTED = hud("glass_button_highlighted");
    public static final ResourceLocation BUTTON_DISABLED = hud("glass_button_disabled");

    /**
     * Alternate button face with its own hover variant, but no disabled one here.
     */
    public static final ResourceLocation BUTTON_PRIMARY = hud("glass_primary");
    public static final ResourceLocation BUTTON_PRIMARY_HIGHLIGHTED = hud("glass_primary_highlighted");

    /** Buy-style button faces. */
    public static final ResourceLocation BUTTON_BUY = hud("glass_buy");
    /**
     * Disabled and hover variants of the buy face.
     */
    public static final ResourceLocation BUTTON_BUY_DISABLED = hud("glass_buy_disabled");
    public static final ResourceLocation BUTTON_BUY_HIGHLIGHTED = hud("glass_buy_highlighted");

    // -------------------------------------------------------------------------
    // XP bar.
    // -------------------------------------------------------------------------

    public static final ResourceLocation XP_TRACK = hud("xp_track");
    /**
     * Track and fill textures for the XP bar.
     */
    public static final ResourceLocation XP_FILL = hud("xp_fill");

    // -------------------------------------------------------------------------
    // Toolbar glyphs, ICON_SIZE pixels square.
    // -------------------------------------------------------------------------

    public static final int ICON_SIZE = 9;

    public static final ResourceLocation HOME = icon("home");
    public static final ResourceLocation FIT = icon("fit");
    public static final ResourceLocation STATS = icon("stats");
    public static final ResourceLocation COMMUNITY = icon("community");
    public static final ResourceLocation SIGN = icon("sign");
    public static final ResourceLocation HIDDEN = icon("hidden");
    public static final ResourceLocation HELP = icon("help");
    public static final ResourceLocation SEARCH = icon("search");
    public static final ResourceLocation POINT = icon("point");

    /**
     * Package-private so other screen classes can build glyph locations beyond those listed here.
     */
    static ResourceLocation icon(String name) {
        return hud("icon/" + name);
    }

    private static ResourceLocation hud(String path) {
        // Every HUD path sits under hud/ in the celestialskilltree namespace.
        return ResourceLocation.fromNamespaceAndPath("celestialskilltree", "hud/" + path);
    }
}
