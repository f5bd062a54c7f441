package dev.dravitix.celestialskilltree.graph;

/**
 * Tells whether an id names a known attribute or mob effect.
 */
public interface KnownIds {
    boolean isAttribute(String id);

    boolean isMobEffect(String id);
}
