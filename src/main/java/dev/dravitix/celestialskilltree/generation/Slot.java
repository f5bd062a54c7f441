package dev.dravitix.celestialskilltree.generation;

import dev.dravitix.celestialskilltree.graph.Vec2;

/**
 * Where a node stands, and what kind of node may stand there.
 */
public record Slot(String key, SlotKind kind, Vec2 position) {
}
