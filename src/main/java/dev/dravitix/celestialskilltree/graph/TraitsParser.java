/*
 * Turns a node's JSON fields into NodeTraits and reports bad values through the fields' own error
 * call. Keystones may set the neighbour multiplier, a hidden-until id and the toggle flag. The
 * blackHoleOnly path keeps just the multiplier and reports the two keystone-only keys if they
 * appear.
 */
package dev.dravitix.celestialskilltree.graph;

import java.util.Optional;

public final class TraitsParser {
    private static final String MULTIPLIER = "neighbour_multiplier";
    private static final String HIDDEN_UNTIL = "hidden_until";
    private static final String TOGGLEABLE = "toggleable";
    private static final double MAX_MULTIPLIER = 10.0;

    private TraitsParser() {}

    public static NodeTraits parse(JsonFields keystone) {
        return new NodeTraits(multiplier(keystone), keystone.optionalId(HIDDEN_UNTIL),
                keystone.flag(TOGGLEABLE, false));
    }

    public static NodeTraits blackHoleOnly(JsonFields notable) {
        for (String keystoneOnly : new String[] {HIDDEN_UNTIL, TOGGLEABLE}) {
            if (notable.has(keystoneOnly)) {
                notable.error(keystoneOnly, "only keystones can have this trait");
            }
        }
        // Hidden-until and toggleable are always off in the result, even when their keys were
        // present and reported above.
        return new NodeTraits(multiplier(notable), Optional.empty(), false);
    }

    private static double multiplier(JsonFields fields) {
        if (!fields.has(MULTIPLIER)) {
            // A missing key falls back to the NONE traits' multiplier, so an unset key and a node
            // with no traits agree.
            return NodeTraits.NONE.neighbourMultiplier();
        }
        double multiplier = fields.number(MULTIPLIER);
        // The range is inclusive: 1.0 and 10.0 pass, while 0.5 or 12 are reported.
        if (multiplier < 1.0 || multiplier > MAX_MULTIPLIER) {
            fields.error(MULTIPLIER, "must be within 1.." + MAX_MULTIPLIER);
        }
        return multiplier;
    }
}
