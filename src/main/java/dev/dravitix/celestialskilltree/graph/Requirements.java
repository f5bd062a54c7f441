package dev.dravitix.celestialskilltree.graph;

import java.util.List;

// A term is a node id, or #tag for any held node with that tag.
public record Requirements(List<String> allOf, List<String> anyOf, int minimumSectorPoints) {
    public static final Requirements NONE = new Requirements(List.of(), List.of(), 0);
}
