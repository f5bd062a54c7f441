/*
 * Resets every allocation. preview lists the allocation ids in order, with the active spent points
 * as the refund. resetAll refunds each listed id, clears the starting root, bumps the revision and
 * logs.
 */
package dev.dravitix.celestialskilltree.progression;

import java.util.List;

/** Full reset preview/apply. */
public final class RespecService {
    public record Preview(int refund, List<String> removed) {
        public boolean isEmpty() {
            return removed.isEmpty();
        }
    }

    private RespecService() {
    }

    public static Preview preview(PlayerSkillState state) {
        return new Preview(state.activeSpentPoints(),
                state.orderedAllocations().stream().map(Allocation::nodeId).toList());
    }

    public static Preview resetAll(PlayerSkillState state) {
        // The preview is taken before any refund, so the returned and logged refund reflect
        // spending before the reset.
        var removal = preview(state);
        for (String id : removal.removed()) state.refund(id);
        state.setStartingRoot(null);
        state.bumpRevision();
        state.log("reset refunded " + removal.refund() + " point(s), removed "
                + removal.removed().size() + " node(s)");
        return removal;
    }
}
