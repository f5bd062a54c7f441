package dev.dravitix.celestialskilltree.graph;

/** A point on the tree's plane, in layout or screen units. */
public record Vec2(double x, double y) {
    /** The straight-line distance to {@code other}. */
    public double distanceTo(Vec2 other) {
        return Math.hypot(other.x - this.x, other.y - this.y);
    }
}
