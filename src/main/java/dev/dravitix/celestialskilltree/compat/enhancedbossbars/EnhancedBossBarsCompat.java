package dev.dravitix.celestialskilltree.compat.enhancedbossbars;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/**
 * Enhanced Boss Bars integration: adds this mod's own "Constellated" boss bar
 * style to Enhanced Boss Bars' static style map, with its translation key.
 */
public final class EnhancedBossBarsCompat {

    public static final String MOD_ID = "enhancedbossbars";

    /**
     * Class names reached by reflection. They must match Enhanced Boss Bars' own classes.
     */
    private static final String MOD_CLASS = "com.nakuring.enhancedbossbars.EnhancedBossBars";
    private static final String BARS = "com.nakuring.enhancedbossbars.BossBars";

    /** The style's key in Enhanced Boss Bars' maps. */
    private static final String STYLE_NAME = "Constellated";

    /** Progress colour, looked up in Enhanced Boss Bars' colour map. */
    private static final String PROGRESS_COLOR = "purple";

    /**
     * The texture lives in this mod's namespace, not in Enhanced Boss Bars'.
     */
    private static final ResourceLocation OVERLAY = ResourceLocation.fromNamespaceAndPath(
            "celestialskilltree", "textures/gui/boss_bars/constellated.png");

    /** The overlay's measurements. */
    private static final int HEALTH_WIDTH = 169;
    /**
     * The health bar is 20 pixels narrower than the 189-pixel overlay.
     */
    private static final int HEALTH_HEIGHT = 5;
    private static final int HEALTH_OFFSET_X = 0;
    private static final int HEALTH_Y = 16;
    private static final int OVERLAY_WIDTH = 189;
    private static final int OVERLAY_HEIGHT = 48;
    private static final int OVERLAY_Y = 1;

    /** No second phase on the bar art. */
    private static final double NO_SECOND_PHASE = 0.0;

    private EnhancedBossBarsCompat() {
    }

    /** Adds our style when Enhanced Boss Bars is loaded. */
    public static void registerStyle() {
        // Returns before any reflection runs, so the Enhanced Boss Bars classes are never touched
        // when that mod is absent.
        if (!ModList.get().isLoaded(MOD_ID)) {
            return;
        }
        OptionalEvents.guard(MOD_ID, EnhancedBossBarsCompat::addConstellatedStyle);
    }

    /**
     * Registers the style and its translation key through Enhanced Boss Bars'
     * static maps, reached by reflection.
     */
    private static void addConstellatedStyle() {
        // These static maps are changed in place; nothing here keeps its own copy.
        Map<String, Object> styles = Reflection.staticField(BARS, "BossBarsMap");
        Map<String, ResourceLocation> colors = Reflection.staticField(BARS, "BossBarColors");
        Map<String, String> translationKeys =
                Reflection.hiddenStaticField(MOD_CLASS, "BossNametoTranslatable");

        // The constructor arguments are positional, so their order must match the constructor
        // exactly. Putting under an existing key replaces that entry, so calling this again
        // overwrites rather than duplicates.
        styles.put(STYLE_NAME, Reflection.construct(BARS,
                HEALTH_WIDTH, HEALTH_HEIGHT, HEALTH_OFFSET_X, HEALTH_Y,
                OVERLAY_WIDTH, OVERLAY_HEIGHT, OVERLAY_Y, NO_SECOND_PHASE,
                colors.get(PROGRESS_COLOR), OVERLAY, null, null));

        // Translated name shown for the style.
        translationKeys.put(STYLE_NAME, "bossbar.celestialskilltree.constellated");
    }
}
