package dev.dravitix.celestialskilltree.progression;

import java.util.Locale;

/** A sky event currently active in the world. */
public enum SkyEvent {
    NONE,
    ECLIPSE,
    STAR_SHOWER;

    /**
     * The array is cached to avoid cloning `values()` on each call. Ids are ordinals, so
     * reordering the constants changes what `byId` returns.
     */
    private static final SkyEvent[] VALUES = values();

    /** The event for an ordinal id, or NONE for anything out of range. */
    public static SkyEvent byId(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : NONE;
    }

    /** The event for a lowercase name, or NONE for anything unknown. */
    public static SkyEvent byName(String name) {
        for (SkyEvent event : VALUES) {
            // The match is exact against the lowercase id. "ECLIPSE" and null both fall through to
            // `NONE`.
            if (event.id().equals(name)) return event;
        }
        return NONE;
    }

    /** Stable lowercase id. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
