package dev.dravitix.celestialskilltree.progression;

import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;

import java.util.Optional;

/**
 * The fallen-star loss cycle: the newest allocation that can be refunded on its own is dropped as a fallen star, and
 * recovering a star gives it back either as the skill or as granted points.
 */
public final class FallenStarService {

    /** What recovering a fallen star did. */
    public enum Recovery {
        /** The node was allocated again. */
        RELEARNED,
        /** The node could not be placed, so its points were granted instead. */
        POINTS_RETURNED,
        /** Another player's star was taken as granted points. */
        POINTS_TAKEN,
        /** The grant was refused. */
        REJECTED
    }

    private FallenStarService() {
    }

    /**
     * Drops the newest droppable allocation, if there is one, and returns it.
     */
    public static Optional<Allocation> dropNewest(PlayerSkillState state, SkillGraphSnapshot graph) {
        Optional<Allocation> dropped = newestDroppable(state, graph);
        dropped.ifPresent(allocation -> drop(state, allocation));
        return dropped;
    }

    /**
     * Walks the allocations newest-first and returns the first one that passes {@link #standsAlone}, or empty when
     * none does.
     */
    public static Optional<Allocation> newestDroppable(PlayerSkillState state, SkillGraphSnapshot graph) {
        // The list is walked newest-first, so the most recent allocation that can go alone is the
        // one dropped.
        return state.orderedAllocations().reversed().stream()
                .filter(allocation -> standsAlone(state, graph, allocation)).findFirst();
    }

    /**
     * Forfeits the allocation and bumps the revision.
     */
    public static void drop(PlayerSkillState state, Allocation allocation) {
        state.forfeit(allocation.nodeId());
        state.bumpRevision();
        state.log("dropped " + allocation.nodeId() + " as a fallen star worth " + allocation.paidCost());
    }

    /** Whether refunding just this node would succeed without taking other nodes along. */
    private static boolean standsAlone(PlayerSkillState state, SkillGraphSnapshot graph, Allocation allocation) {
        RefundService.Plan plan = RefundService.plan(graph, state, allocation.nodeId(), true);
        // Only a plan that succeeds without taking other nodes along qualifies.
        return plan.ok() && !plan.chained();
    }

    /**
     * Gives a player's own fallen star back: the node is allocated again with the ranks its cost paid for when it can
     * be placed, otherwise its cost is granted as points.
     */
    public static Recovery recoverOwn(PlayerSkillState state, SkillGraphSnapshot graph, String nodeId, int paidCost) {
        // A node the player already holds is returned as points.
        Optional<SkillNodeDefinition> node = graph.node(nodeId).filter(found -> !state.isAllocated(nodeId));
        // Placeability is judged against the player's current holdings, not those they held when
        // the star fell.
        boolean placeable = node
                .filter(found -> AllocationService.rejectionOf(graph, found, Holdings.of(graph, state)).isEmpty())
                .isPresent();
        if (placeable) {
            state.reclaim(nodeId, paidRank(node.get(), paidCost), paidCost);
        } else {
            // An unknown, already held or unplaceable node returns the full paid cost as granted
            // points.
            state.adjustGranted(paidCost);
        }
        state.bumpRevision();
        state.log("recovered the fallen star " + nodeId + (placeable
                ? " as a skill" : " as " + paidCost + " point(s)"));
        return placeable ? Recovery.RELEARNED : Recovery.POINTS_RETURNED;
    }

    /** The ranks {@code paidCost} covers, between one and the node's max rank; one for a free node. */
    static int paidRank(SkillNodeDefinition node, int paidCost) {
        // Example: cost 2 and 7 paid gives 3 ranks, capped at max rank; paying less than the cost
        // still gives 1. Math.max(1, …) keeps the clamp range valid when max rank is below 1.
        return node.cost() <= 0 ? 1 : Math.clamp(paidCost / node.cost(), 1, Math.max(1, node.maxRank()));
    }

    /**
     * Grants another player's star to the recovering player as points, limited by {@code pointLimit}.
     */
    public static Recovery claimForeign(PlayerSkillState state, int paidCost, int pointLimit) {
        return LedgerService.grant(state, paidCost, pointLimit, false).ok() ? Recovery.POINTS_TAKEN : Recovery.REJECTED;
    }
}
