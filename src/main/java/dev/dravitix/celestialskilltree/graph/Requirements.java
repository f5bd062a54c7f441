package dev.dravitix.celestialskilltree.graph;

import java.util.List;

/**
 * What must be held before a node can be taken. A term is a node id, or {@code #tag} for any held node with that tag.
 *
 * @param allOf               terms that must all be held
 * @param anyOf               terms of which one must be held, when not empty
 * @param minimumSectorPoints points that must already be spent in the node's sector
 */
public record Requirements(List<String> allOf, List<String> anyOf, int minimumSectorPoints) {
    /** No requirement at all. */
    public static final Requirements NONE = new Requirements(List.of(), List.of(), 0);
}
