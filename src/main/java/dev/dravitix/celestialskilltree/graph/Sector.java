package dev.dravitix.celestialskilltree.graph;

/**
 * A named region of the tree: one per class, plus the hidden section.
 *
 * @param root    the id of the node the sector grows from, or {@code ""}
 * @param nameKey the translation key of the sector's name
 */
public record Sector(String id, String root, String nameKey) {
    /** A sector without a root node. */
    public static Sector rootless(String id, String nameKey) {
        return new Sector(id, "", nameKey);
    }
}
