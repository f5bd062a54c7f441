package dev.dravitix.celestialskilltree.graph;

/** What the parsers may ask about the game's registries, without touching them. */
public interface KnownIds {
    /** Whether {@code id} names an attribute an effect can change. */
    boolean isAttribute(String id);

    /** Whether {@code id} names a mob effect. */
    boolean isMobEffect(String id);
}
