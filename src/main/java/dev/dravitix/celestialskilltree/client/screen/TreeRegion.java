package dev.dravitix.celestialskilltree.client.screen;

import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;

import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Optional;

/**
 * Bounding box of a set of node positions in layout space.
 */
public record TreeRegion(double minX, double minY, double maxX, double maxY) {
    /**
     * Distance beyond the box, in layout units, at which presence reaches zero.
     */
    private static final double FADE_DISTANCE = 500;

    /**
     * Hidden nodes are those carrying a {@code hiddenUntil} trait.
     */
    public static boolean isHidden(SkillNodeDefinition node) {
        return node.traits().hiddenUntil().isPresent();
    }

    private static SkillGraphSnapshot hiddenOf;
    private static Optional<TreeRegion> hidden = Optional.empty();

    /**
     * Cached per snapshot.
     */
    public static Optional<TreeRegion> hidden(SkillGraphSnapshot graph) {
        // Compared by reference, so every new snapshot instance is recomputed even if its contents
        // are equal.
        if (graph != hiddenOf) {
            hidden = around(graph.nodes().values().stream()
                    .filter(TreeRegion::isHidden).toList());
            hiddenOf = graph;
        }
        return hidden;
    }

    /** Empty when every node is hidden. */
    public static Optional<TreeRegion> main(SkillGraphSnapshot graph) {
        // Not cached; recomputed on each call.
        return around(graph.nodes().values().stream()
                .filter(node -> !isHidden(node)).toList());
    }

    private static Optional<TreeRegion> around(List<SkillNodeDefinition> nodes) {
        // No nodes means no region, which the caller can tell apart from a zero-size box.
        if (nodes.isEmpty()) return Optional.empty();
        DoubleSummaryStatistics x = nodes.stream()
                .mapToDouble(node -> node.position().x()).summaryStatistics();
        DoubleSummaryStatistics y = nodes.stream()
                .mapToDouble(node -> node.position().y()).summaryStatistics();
        return Optional.of(new TreeRegion(x.getMin(), y.getMin(), x.getMax(), y.getMax()));
    }

    /** 1 inside the box, falling to 0 at {@link #FADE_DISTANCE} beyond it. */
    public double presenceAt(double x, double y) {
        // Per-axis distance outside the box, zero when within the box's span on that axis.
        double outsideX = Math.max(0, Math.max(minX - x, x - maxX));
        double outsideY = Math.max(0, Math.max(minY - y, y - maxY));
        // Euclidean distance to the box, fading linearly: 300 units beyond the right edge and 400
        // below give 500, so presence is 0; 250 units beyond one side gives 0.5.
        return Math.max(0, 1 - Math.hypot(outsideX, outsideY) / FADE_DISTANCE);
    }
}
