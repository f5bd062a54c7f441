package dev.dravitix.celestialskilltree.graph;

import java.util.Locale;

/** The kinds of node a tree holds. The declaration order is the wire format: never reorder. */
public enum NodeType {
    ROOT(1),
    MINOR(1),
    NOTABLE(2),
    KEYSTONE(3),
    PORTAL(1);

    private final int defaultCost;

    NodeType(int defaultCost) {
        this.defaultCost = defaultCost;
    }

    /** The lower-case name used in tags and lang keys. */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The point cost a generated node of this kind carries. */
    public int defaultCost() {
        return this.defaultCost;
    }
}
