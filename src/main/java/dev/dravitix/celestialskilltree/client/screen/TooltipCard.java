/*
 * Holds everything one framed tooltip shows: frame and icon textures, a title, subtitle and badge
 * for the header, and body rows grouped into sections. Each row may lead with a marker glyph.
 * TooltipPanel draws the header from the first five parts and one divider-separated block for each
 * non-empty section.
 */
package dev.dravitix.celestialskilltree.client.screen;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Everything the framed tooltip needs. */
public record TooltipCard(
        ResourceLocation frame,
        ResourceLocation icon,
        Component title,
        Component subtitle,
        Component badge,
        List<List<Row>> sections) {

    /** A glyph drawn in front of a row. */
    public enum Marker {
        /**
         * Each constant's sprite path is "tooltip/" plus its lowercased name under Locale.ROOT;
         * for example, GAIN maps to tooltip/gain, so renaming a constant changes the texture it
         * needs.
         */
        GAIN, COST, EFFECT, BLACK_HOLE, SEALED, PAIR, PORTAL, REQUIREMENT, LOCK, CLICK, CHECK, RANK;

        private final ResourceLocation sprite =
                ResourceLocation.fromNamespaceAndPath("celestialskilltree", "tooltip/" + name().toLowerCase(Locale.ROOT));

        public ResourceLocation sprite() {
            return sprite;
        }
    }

    /**
     * Use of for a row with a glyph and plain for one without.
     */
    public record Row(Optional<Marker> marker, Component text) {
        public static Row of(Marker marker, Component text) {
            return new Row(Optional.of(marker), text);
        }

        public static Row plain(Component text) {
            return new Row(Optional.empty(), text);
        }
    }
}
