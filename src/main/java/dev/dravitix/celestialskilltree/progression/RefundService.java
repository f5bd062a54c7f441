/*
 * Plans and performs the refund of one allocated node. plan validates the request and lists the
 * target plus every allocation that is not among the survivors once the target and its portal
 * destination are excluded, summing their paid costs. apply reruns plan, then refunds each listed
 * id, bumps the revision and logs.
 */
package dev.dravitix.celestialskilltree.progression;

import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Connectivity-aware allocated-node refund. */
public final class RefundService {
    public record Plan(boolean ok, Optional<RejectReason> reason, String target,
                       List<String> removed, int refund) {
        static Plan reject(RejectReason reason, String target) {
            return new Plan(false, Optional.of(reason), target, List.of(), 0);
        }

        public boolean chained() {
            return removed.size() > 1;
        }
    }

    private RefundService() {
    }

    public static Plan plan(SkillGraphSnapshot graph, PlayerSkillState state, String nodeId,
                            boolean enabled) {
        if (!enabled) return Plan.reject(RejectReason.REFUND_DISABLED, nodeId);
        if (!state.isAllocated(nodeId)) return Plan.reject(RejectReason.NOT_ALLOCATED, nodeId);
        if (state.startingRoot().filter(nodeId::equals).isPresent()) {
            return Plan.reject(RejectReason.ROOT_NEEDS_RESET, nodeId);
        }
        // The target and its portal destination, if it has one, are left out before survivors are
        // computed, so any allocation whose place relied on them is dropped too.
        var excluded = new HashSet<String>(Set.of(nodeId));
        graph.portalDestination(nodeId).ifPresent(excluded::add);
        var kept = Reconciler.survivors(state, graph, excluded);
        var removed = new ArrayList<String>();
        removed.add(nodeId);
        // The target's cost seeds the sum and the loop skips the target, so it is counted once.
        // For example, a target that paid 3 plus one dropped allocation that paid 2 gives two
        // removed ids, a refund of 5 and chained true.
        int refund = state.allocations().get(nodeId).paidCost();
        for (var allocation : state.orderedAllocations()) {
            if (!allocation.nodeId().equals(nodeId) && !kept.contains(allocation.nodeId())) {
                removed.add(allocation.nodeId());
                refund += allocation.paidCost();
            }
        }
        return new Plan(true, Optional.empty(), nodeId, List.copyOf(removed), refund);
    }

    public static Plan apply(SkillGraphSnapshot graph, PlayerSkillState state, String nodeId,
                             boolean enabled) {
        var planned = plan(graph, state, nodeId, enabled);
        if (!planned.ok()) return planned;
        int refunded = 0;
        for (String id : planned.removed()) refunded += state.refund(id);
        state.bumpRevision();
        state.log("refunded " + planned.removed().size() + " node(s) for " + refunded
                + " point(s) (removed " + nodeId + ")");
        // Reports the sum of the state.refund results rather than the figure plan computed.
        return new Plan(true, Optional.empty(), nodeId, planned.removed(), refunded);
    }
}
