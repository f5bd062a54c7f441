package dev.dravitix.celestialskilltree.graph;

import java.util.Optional;

/**
 * The special behaviours a node may have.
 *
 * @param neighbourMultiplier how much a held node amplifies its held neighbours; 1 for none
 * @param hiddenUntil         the discovery key that reveals the node, if it is hidden
 * @param toggleable          whether a held node can be switched off and on
 */
public record NodeTraits(double neighbourMultiplier, Optional<String> hiddenUntil, boolean toggleable) {
    /** An ordinary node. */
    public static final NodeTraits NONE = new NodeTraits(1.0, Optional.empty(), false);

    /** Whether the node is a black hole: it amplifies its neighbours and seals the ones not held. */
    public boolean amplifiesNeighbours() {
        return this.neighbourMultiplier > 1.0;
    }

    /** Whether the node is placed apart from the tree, so it needs no held neighbour to be taken. */
    public boolean standsAlone() {
        return this.hiddenUntil.isPresent();
    }
}
