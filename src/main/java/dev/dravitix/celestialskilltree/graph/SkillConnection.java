/*
 * An edge between nodes a and b, with the points used to draw it; the style "portal" marks a
 * portal link.
 */
package dev.dravitix.celestialskilltree.graph;

import java.util.List;
import java.util.Optional;

// A directed link can only be walked from a to b.
public record SkillConnection(String id, String a, String b, boolean directed, String style,
                              List<Vec2> points, boolean bridge, Optional<String> corridor) {
    public boolean isPortal() {
        return "portal".equals(this.style);
    }

    /**
     * Returns the far end, or empty when nodeId is neither end. For a link from a node to itself
     * it returns that same node.
     */
    public Optional<String> otherEnd(String nodeId) {
        if (this.a.equals(nodeId)) {
            return Optional.of(this.b);
        }
        return this.b.equals(nodeId) ? Optional.of(this.a) : Optional.empty();
    }
}
