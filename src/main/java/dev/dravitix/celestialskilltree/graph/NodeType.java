/*
 * Kinds of node, each with a default point cost. SkillGraphSnapshot writes a node's type by its
 * ordinal.
 */
package dev.dravitix.celestialskilltree.graph;

import java.util.Locale;

public enum NodeType {
    // The declaration order is the wire format: never reorder.
    ROOT(1),
    MINOR(1),
    NOTABLE(2),
    KEYSTONE(3),
    PORTAL(1);

    private final int defaultCost;

    NodeType(int defaultCost) {
        this.defaultCost = defaultCost;
    }

    /**
     * The lowercase name, for example keystone for KEYSTONE.
     */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int defaultCost() { return this.defaultCost; }
}
