package dev.dravitix.celestialskilltree.progression;

import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Derived state used by validation and reconciliation: what a player holds, plus the
 * per-sector point totals (derived, never stored).
 */
public final class Holdings {
    private final SkillGraphSnapshot graph;
    /**
     * Insertion order is kept, so nodeIds() lists nodes in the order they were added.
     */
    private final Set<String> nodeIds = new LinkedHashSet<>();
    private final Map<String, Integer> sectorPoints = new HashMap<>();
    private final Set<String> discoveries;
    private final boolean everythingDiscovered;

    private Holdings(SkillGraphSnapshot graph, Set<String> discoveries, boolean everythingDiscovered) {
        this.graph = graph;
        this.discoveries = discoveries;
        this.everythingDiscovered = everythingDiscovered;
    }

    /** Empty holdings for replay: discovery-hidden nodes count as discovered. */
    public static Holdings replaying(SkillGraphSnapshot graph) {
        return new Holdings(graph, Set.of(), true);
    }

    public static Holdings of(SkillGraphSnapshot graph, PlayerSkillState state) {
        Holdings holdings = new Holdings(graph, state.discoveries(), false);
        state.allocations().values().forEach(a -> holdings.add(a.nodeId(), a.paidCost()));
        return holdings;
    }

    /**
     * Nodes missing from the graph are still held but add no sector points. Adding the same id
     * twice keeps one id but sums its cost again, so add each node only once.
     */
    public void add(String nodeId, int paidCost) {
        nodeIds.add(nodeId);
        graph.node(nodeId).ifPresent(node ->
                sectorPoints.merge(node.sector(), paidCost, Integer::sum));
    }

    public boolean contains(String nodeId) {
        return nodeIds.contains(nodeId);
    }

    public Set<String> nodeIds() {
        return Collections.unmodifiableSet(nodeIds);
    }

    public int pointsIn(String sector) {
        return sectorPoints.getOrDefault(sector, 0);
    }

    /** True when the node is not hidden, or its hiding key has been discovered. */
    public boolean hasDiscovered(SkillNodeDefinition node) {
        // In replay mode every node counts as discovered. A node with no hiding key is always
        // visible.
        return everythingDiscovered || node.traits().hiddenUntil()
                .map(discoveries::contains).orElse(true);
    }

    /** A held amplifier neighbouring an unheld {@code nodeId}, which seals it off. */
    public Optional<String> amplifierSealing(String nodeId) {
        // A held node is never sealed, even if it sits next to an amplifier.
        if (contains(nodeId)) {
            return Optional.empty();
        }
        // Returns the first held amplifier in neighbour order. Neighbours missing from the graph
        // are ignored.
        return graph.neighbours(nodeId).stream()
                .filter(this::contains)
                .filter(neighbour -> graph.node(neighbour)
                        .filter(node -> node.traits().amplifiesNeighbours())
                        .isPresent())
                .findFirst();
    }
}
