package dev.dravitix.celestialskilltree.client.render;

import dev.dravitix.celestialskilltree.config.ClientConfig;

/**
 * Shared colours of the skill tree screen, as ARGB values.
 */
public final class Palette {
    /**
     * The pane backdrop.
     */
    public static final int DEEP_SPACE = 0xFF050C10;
    /**
     * The hidden-region veil.
     */
    public static final int HIDDEN_VEIL = 0x00160828;
    /**
     * Inactive connection lines.
     */
    public static final int EDGE_INACTIVE = 0xFF35291D;
    /**
     * High-contrast twin of {@link #EDGE_INACTIVE}.
     */
    public static final int EDGE_INACTIVE_HC = 0xFF6A5338;
    /**
     * Same RGB family as the frame art, fully opaque.
     */
    public static final int BRONZE = 0xFF88642C;
    /**
     * Links between allocated nodes.
     */
    public static final int ALLOCATED = 0xFFD28C2E;
    /**
     * Shares its RGB with ROUTE_PREVIEW_COLOR, which uses 0x99 alpha instead of full.
     */
    public static final int GOLD = 0xFFF3D15C;
    public static final int TEXT = 0xFFE9E3D8;
    public static final int TEXT_DIM = 0xFF9A9288;
    public static final int TEXT_DIM_HC = 0xFFCFC7BB;
    /**
     * Links between held nodes that are not both allocated.
     */
    public static final int PENDING = 0xFF7FD6E8;

    /**
     * Constants only; not instantiable.
     */
    private Palette() {
    }

    /**
     * The dimmed text colour, brighter under high contrast.
     */
    public static int textDim() {
        return ClientConfig.HIGH_CONTRAST.get() ? TEXT_DIM_HC : TEXT_DIM;
    }
}
