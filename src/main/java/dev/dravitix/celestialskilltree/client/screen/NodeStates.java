/*
 * Works out a NodeState for every node of the snapshot in one pass and keeps them in a map keyed
 * by node id for later lookups. compute expands the draft set, derives holdings after that
 * expansion, then classifies each node by a fixed precedence in stateOf. EMPTY gives LOCKED for
 * every id and a pending cost of 0.
 */
package dev.dravitix.celestialskilltree.client.screen;

import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.progression.AllocationService;
import dev.dravitix.celestialskilltree.progression.Holdings;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.RejectReason;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Derives every node's {@link NodeState} from the player's permanent
 * {@link PlayerSkillState} plus the current draft set.
 *
 * <p>The draft set is first {@link AllocationService#expand expanded}, so
 * "pending" covers everything the expansion would allocate, and the pending
 * cost includes the expansion's total cost plus rank-up costs.
 */
final class NodeStates {

    /**
     * Stands in when no data is available: an empty map and zero cost.
     */
    static final NodeStates EMPTY = new NodeStates(Map.of(), 0);

    private final Map<String, NodeState> states;
    private final int pendingCost;

    private NodeStates(Map<String, NodeState> states, int pendingCost) {
        this.states = states;
        this.pendingCost = pendingCost;
    }

    static NodeStates compute(SkillGraphSnapshot graph, PlayerSkillState state,
                              Collection<String> pending) {
        var expansion = AllocationService.expand(graph, state, pending);
        var holdings = AllocationService.holdingsAfter(graph, state, expansion);
        // A start counts as chosen if the player already has a starting root or the expansion
        // would pick one.
        boolean startChosen = state.startingRoot().isPresent() || expansion.choosesStartingRoot();

        Map<String, NodeState> states = new HashMap<>();
        // Copies the draft ids into a set for lookups in stateOf.
        var markedPending = new HashSet<>(pending);
        for (SkillNodeDefinition node : graph.nodes().values()) {
            states.put(node.id(), stateOf(graph, state, markedPending, holdings, startChosen, node));
        }

        // The expansion's cost plus the rank-up cost, which is computed from the raw draft set
        // rather than from the expansion.
        int costWithRankUps = expansion.totalCost() + AllocationService.rankUpCost(graph, state, pending);
        return new NodeStates(states, costWithRankUps);
    }

    private static NodeState stateOf(SkillGraphSnapshot graph, PlayerSkillState state,
                                     Collection<String> markedPending, Holdings holdings,
                                     boolean startChosen, SkillNodeDefinition node) {
        // Precedence: allocated, then pending, then hidden, then no start chosen, then rejection.
        // An allocated node left in the draft still shows ALLOCATED.
        if (state.isAllocated(node.id())) {
            return NodeState.ALLOCATED;
        }
        if (markedPending.contains(node.id()) || holdings.contains(node.id())) {
            // Marked, or part of the expansion.
            return NodeState.PENDING;
        }
        // Undiscovered nodes stay hidden.
        if (!holdings.hasDiscovered(node)) {
            return NodeState.HIDDEN;
        }
        if (!startChosen) {
            // Until a start is chosen, only root nodes can be picked.
            return node.isRoot() ? NodeState.AVAILABLE : NodeState.LOCKED;
        }
        // No rejection means the node is AVAILABLE.
        return AllocationService.rejectionOf(graph, node, holdings)
                .map(rejected -> blockedState(rejected.reason()))
                .orElse(NodeState.AVAILABLE);
    }

    private static NodeState blockedState(RejectReason reason) {
        return switch (reason) {
            case EXCLUSIVE_CONFLICT -> NodeState.CONFLICTING;
            case CONSUMED -> NodeState.SEALED;
            // Any other rejection reason shows as plain LOCKED.
            default -> NodeState.LOCKED;
        };
    }

    NodeState of(String nodeId) {
        // Ids missing from the snapshot read as LOCKED.
        return states.getOrDefault(nodeId, NodeState.LOCKED);
    }

    int pendingCost() {
        return pendingCost;
    }
}
