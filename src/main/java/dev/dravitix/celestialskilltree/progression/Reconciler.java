/*
 * Checks a player's saved allocations against the current skill graph and refunds those that no
 * longer fit. Allocations whose node has vanished are first renamed through migration entries.
 * Survivors then replays the allocations into simulated holdings, starting from the valid root and
 * repeatedly adding the oldest candidate that AllocationService accepts. Allocations outside that
 * set are refunded, and the graph fingerprint is stored even when nothing changed.
 */
package dev.dravitix.celestialskilltree.progression;

import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Reconciliation: checks a saved state against today's graph and repairs it.
 * Keeps the valid starting root, then repeatedly keeps the oldest valid investment;
 * everything else is refunded.
 */
public final class Reconciler {
    public record Report(boolean changed, List<String> migrated, List<String> removed, int refunded) {}

    private Reconciler() {}

    public static Report reconcile(PlayerSkillState state, SkillGraphSnapshot graph,
                                   Map<String, String> migrationEntries) {
        // Migrations first, then validation.
        List<String> migrated = migrate(state, graph, migrationEntries);

        Set<String> survivors = survivors(state, graph, Set.of());
        List<String> removed = new ArrayList<>();
        int refunded = 0;
        // Iterates over the list copy from orderedAllocations, so refunding from the state during
        // the loop is allowed.
        for (Allocation allocation : state.orderedAllocations()) {
            if (!survivors.contains(allocation.nodeId())) {
                refunded += state.refund(allocation.nodeId());
                removed.add(allocation.nodeId());
            }
        }
        // No survivors means there was no usable root, which also clears a root id that was never
        // allocated.
        if (survivors.isEmpty()) {
            state.setStartingRoot(null); // no valid root survived
        }
        boolean changed = !migrated.isEmpty() || !removed.isEmpty();
        if (changed) {
            state.bumpRevision();
            state.log("reconciled: migrated " + migrated.size() + ", removed " + removed.size()
                    + ", refunded " + refunded);
        }
        // Stored on every run, even without changes, and without a revision bump.
        state.setReconciledFingerprint(graph.fingerprint());
        return new Report(changed, migrated, removed, refunded);
    }

    /**
     * Applies old-node-id migrations before validation, for allocations whose node is gone
     * from the graph and whose target exists and is not allocated yet.
     */
    private static List<String> migrate(PlayerSkillState state, SkillGraphSnapshot graph,
                                        Map<String, String> entries) {
        List<String> markers = new ArrayList<>();
        for (Allocation allocation : state.orderedAllocations()) {
            String oldId = allocation.nodeId();
            String newId = entries.get(oldId);
            // Only ids missing from the graph migrate, and only onto a present, unallocated
            // target; if two old ids map to one target, only the older one moves.
            if (!graph.contains(oldId) && newId != null && graph.contains(newId)
                    && !state.isAllocated(newId)) {
                String marker = "migrate:" + oldId + "->" + newId;
                state.rename(oldId, newId); // carries disabled state with it
                state.addMarker(marker);
                markers.add(marker);
            }
        }
        return markers;
    }

    /**
     * The invested nodes that survive reconciliation: the valid starting root first, then
     * oldest-valid-first by acquisition index, skipping removed and unknown nodes.
     */
    public static Set<String> survivors(PlayerSkillState state, SkillGraphSnapshot graph,
                                        Set<String> removedNodes) {
        Optional<String> usableRoot = validStartingRoot(state, graph)
                .filter(root -> !removedNodes.contains(root));
        // Without a valid root nothing survives, so reconcile refunds every allocation.
        if (usableRoot.isEmpty()) {
            return Set.of();
        }
        // Replay holdings count hidden nodes as discovered, so discoveries don't decide survival.
        Holdings simulated = Holdings.replaying(graph);
        simulated.add(usableRoot.get(), state.allocations().get(usableRoot.get()).paidCost());

        List<Allocation> investments = state.orderedAllocations().stream()
                .filter(a -> !removedNodes.contains(a.nodeId()) && graph.contains(a.nodeId()))
                .toList();
        boolean kept = true;
        int scan = 0;
        while (kept) {
            // Each pass starts after the leading candidates already kept. A later node kept first
            // can make an older, skipped node valid on the next pass.
            while (scan < investments.size() && simulated.contains(investments.get(scan).nodeId())) {
                scan++;
            }
            // Each pass keeps at most one node, and the loop ends when a pass keeps none.
            kept = keepOldestValid(graph, investments, scan, simulated);
        }
        return simulated.nodeIds();
    }

    private static Optional<String> validStartingRoot(PlayerSkillState state, SkillGraphSnapshot graph) {
        return state.startingRoot()
                .filter(state::isAllocated)
                .filter(root -> graph.node(root).filter(n -> n.isRoot()).isPresent());
    }

    private static boolean keepOldestValid(SkillGraphSnapshot graph, List<Allocation> investments,
                                           int from, Holdings simulated) {
        for (int i = from; i < investments.size(); i++) {
            Allocation candidate = investments.get(i);
            String id = candidate.nodeId();
            if (simulated.contains(id)) {
                continue;
            }
            SkillNodeDefinition node = graph.nodes().get(id);
            // Checked against the holdings kept so far, so a node fails until its requirements are
            // kept.
            if (AllocationService.rejectionOf(graph, node, simulated).isEmpty()) {
                simulated.add(id, candidate.paidCost());
                return true;
            }
        }
        return false;
    }
}
