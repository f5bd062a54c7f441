package dev.dravitix.celestialskilltree.graph;

import java.util.List;
import java.util.Optional;

/**
 * A link between two nodes.
 *
 * @param directed whether the link can only be walked from {@code a} to {@code b}
 * @param style    {@code "portal"} for a portal link, {@code "path"} otherwise
 * @param points   bend points between {@code a} and {@code b}
 * @param bridge   whether the link joins two classes
 * @param corridor an optional corridor name
 */
public record SkillConnection(String id, String a, String b, boolean directed, String style,
                              List<Vec2> points, boolean bridge, Optional<String> corridor) {
    /** Whether this link joins two portals. */
    public boolean isPortal() {
        return "portal".equals(this.style);
    }

    /** The end opposite {@code nodeId}, or empty when the link does not touch it. */
    public Optional<String> otherEnd(String nodeId) {
        if (this.a.equals(nodeId)) {
            return Optional.of(this.b);
        }
        return this.b.equals(nodeId) ? Optional.of(this.a) : Optional.empty();
    }
}
