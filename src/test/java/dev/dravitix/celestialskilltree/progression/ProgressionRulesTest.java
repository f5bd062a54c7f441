/*
 * Runs the allocation, point purchase, refund and reconcile rules against Fixtures' small tree and
 * a player with five points. assertRejected only validates a batch and checks the reason and the
 * node it names, while confirm applies a batch. Refunding a node also removes the nodes that
 * depended on it. A root cannot be refunded on its own. Reconciling against a changed tree moves a
 * renamed node to its new id, refunds what no longer stands, and records the new fingerprint so a
 * second pass changes nothing.
 */
package dev.dravitix.celestialskilltree.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.Fixtures;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ProgressionRulesTest {
    /**
     * A new instance is made for each test, so every test gets its own tree.
     */
    private final SkillGraphSnapshot tree = Fixtures.smallTree();

    @Test
    void allocationTurnsAwayWhatTheTreeForbids() {
        PlayerSkillState player = Fixtures.player(5);
        // A batch that does not begin at the starting root is turned away at its first node.
        assertRejected(RejectReason.STARTING_ROOT_REQUIRED, "t:a", player, "t:a");
        assertRejected(RejectReason.NOT_CONNECTED, "t:b", player, "t:r", "t:b");
        assertRejected(RejectReason.EXCLUSIVE_CONFLICT, "t:k2", player, "t:r", "t:a", "t:k1", "t:k2");
        assertRejected(RejectReason.REQUIREMENT_UNMET, "t:q", player, "t:r", "t:a", "t:b", "t:q");
        // With all five nodes the cost exceeds five points; the rejection names no node, hence the
        // empty id.
        assertRejected(RejectReason.INSUFFICIENT_POINTS, "", player, "t:r", "t:a", "t:b", "t:c", "t:k1");
        // Validation alone never allocates anything.
        assertTrue(player.allocations().isEmpty());

        // The starting root is free; a held keystone meets the "#keystone" requirement.
        AllocationService.BatchResult placed = AllocationService.confirm(tree, player, List.of("t:r", "t:a", "t:k1"));
        // The root costs nothing, so t:a and t:k1 together cost 4.
        assertEquals(4, placed.totalCost());
        assertTrue(AllocationService.confirm(tree, player, List.of("t:b")).ok());
        // After t:b only one point is left, which is too few for t:q.
        assertRejected(RejectReason.INSUFFICIENT_POINTS, "", player, "t:q");

        // A purchase cap of two points: asking for five buys only two.
        ProgressionService.Settings limited = new ProgressionService.Settings(true, 2, XpCurve.DEFAULT);
        assertEquals(2, ProgressionService.purchasePoints(player, 1_000_000, limited, 5).bought());
        // Once the cap is reached, a further request is refused with POINT_LIMIT_REACHED and buys
        // nothing.
        ProgressionService.BulkPurchaseResult refused = ProgressionService.purchasePoints(player, 1_000_000, limited, 1);
        assertEquals(Optional.of(RejectReason.POINT_LIMIT_REACHED), refused.reason());
        assertEquals(2, player.purchasedPoints());
        assertTrue(AllocationService.confirm(tree, player, List.of("t:q")).ok());
        // The player's point ledger must still hold after buying and spending.
        assertTrue(player.ledgerHolds());
    }

    @Test
    void refundingANodeStrandsAndRefundsItsDependants() {
        PlayerSkillState player = Fixtures.player(5);
        AllocationService.confirm(tree, player, List.of("t:r", "t:a", "t:b", "t:c"));
        // The four nodes cost 4 of the five points, and the root is free.
        assertEquals(1, player.availablePoints());

        // Removing t:a strands t:b and t:c, so all three go and their 4 points come back,
        // returning the player to 5.
        RefundService.Plan refund = RefundService.apply(tree, player, "t:a", true);
        assertEquals(List.of("t:a", "t:b", "t:c"), refund.removed());
        assertEquals(4, refund.refund());
        assertEquals(5, player.availablePoints());
        assertEquals(List.of("t:r"), List.copyOf(player.allocations().keySet()));
        // A root is refused on its own; with refunds turned off the reason is REFUND_DISABLED
        // instead, so that check comes first.
        assertEquals(Optional.of(RejectReason.ROOT_NEEDS_RESET), RefundService.plan(tree, player, "t:r", true).reason());
        assertEquals(Optional.of(RejectReason.REFUND_DISABLED), RefundService.plan(tree, player, "t:r", false).reason());
    }

    @Test
    void reconcileMigratesRenamedNodesAndRefundsWhatNoLongerStands() {
        PlayerSkillState player = Fixtures.player(5);
        AllocationService.confirm(tree, player, List.of("t:r", "t:a", "t:b", "t:c"));
        // The same tree, but with t:a renamed t:a2; in it t:b and t:c no longer stand.
        SkillGraphSnapshot changed = Fixtures.smallTree("t:a2", false, List.of());

        Reconciler.Report report = Reconciler.reconcile(player, changed, Map.of("t:a", "t:a2"));
        assertEquals(List.of("migrate:t:a->t:a2"), report.migrated());
        assertEquals(List.of("t:b", "t:c"), report.removed());
        // The two removed nodes return 3 points in total.
        assertEquals(3, report.refunded());
        assertTrue(player.isAllocated("t:a2") && player.ledgerHolds());
        assertEquals(changed.fingerprint(), player.reconciledFingerprint());
        // The recorded fingerprint already matches, so the second pass, with no renames, changes
        // nothing.
        assertFalse(Reconciler.reconcile(player, changed, Map.of()).changed());
    }

    private void assertRejected(RejectReason reason, String nodeId, PlayerSkillState player, String... request) {
        // Validates without applying, so the player is left as it was.
        AllocationService.BatchResult result = AllocationService.validate(tree, player, List.of(request));
        assertFalse(result.ok());
        assertEquals(reason, result.rejection().orElseThrow().reason());
        assertEquals(nodeId, result.rejection().get().nodeId());
    }
}
