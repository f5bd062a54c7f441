/*
 * A sector of the tree; an empty root means the sector has none.
 */
package dev.dravitix.celestialskilltree.graph;

public record Sector(String id, String root, String nameKey) {
    public static Sector rootless(String id, String nameKey) { return new Sector(id, "", nameKey); }
}
