package dev.dravitix.celestialskilltree.graph;

import java.util.Optional;

public record NodeTraits(double neighbourMultiplier, Optional<String> hiddenUntil, boolean toggleable) {
    public static final NodeTraits NONE = new NodeTraits(1.0, Optional.empty(), false);

    // A black hole: it amplifies its held neighbours and seals the ones not held.
    public boolean amplifiesNeighbours() {
        return this.neighbourMultiplier > 1.0;
    }

    // A hidden node stands apart from the tree, so it needs no held neighbour to be taken.
    public boolean standsAlone() {
        return this.hiddenUntil.isPresent();
    }
}
