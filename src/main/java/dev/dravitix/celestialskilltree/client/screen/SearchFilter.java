package dev.dravitix.celestialskilltree.client.screen;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/// What the visual state filter narrows the tree to.
enum SearchFilter {
    ALL, AVAILABLE, ALLOCATED, LOCKED;

    boolean accepts(NodeState state) {
        return switch (this) {
            case ALL -> true;
            case AVAILABLE -> state == NodeState.AVAILABLE;
            // Queued nodes count as allocated for filtering.
            case ALLOCATED -> state == NodeState.ALLOCATED || state == NodeState.PENDING;
            // Conflicting and sealed nodes are shown as locked.
            case LOCKED -> state == NodeState.LOCKED
                    || state == NodeState.CONFLICTING || state == NodeState.SEALED;
        };
    }

    SearchFilter next() {
        // Cycles in declaration order and wraps from LOCKED back to ALL.
        return values()[(ordinal() + 1) % values().length];
    }

    /// Lang-key fragment, also the sprite suffix.
    String key() {
        // Locale.ROOT keeps keys and sprite names the same under any default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /// The filter's bitmap, drawn in place of its name.
    ResourceLocation icon() {
        return HudSprites.icon("filter_" + key());
    }
}
