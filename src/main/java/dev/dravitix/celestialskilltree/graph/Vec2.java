/*
 * A 2D point; distanceTo is Euclidean, so (0,0) to (3,4) gives 5.
 */
package dev.dravitix.celestialskilltree.graph;

public record Vec2(double x, double y) {
    public double distanceTo(Vec2 other) {
        return Math.hypot(other.x - this.x, other.y - this.y);
    }
}
