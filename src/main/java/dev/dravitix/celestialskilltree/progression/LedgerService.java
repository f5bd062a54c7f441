/*
 * Adjusts a player's granted points on admin request, either by a signed delta or to an exact
 * available total. Both paths move granted and available together through adjustGranted, then bump
 * the revision and write one audit line. Every result carries the available points afterwards,
 * which stay unchanged on rejection.
 */
package dev.dravitix.celestialskilltree.progression;

import java.util.Optional;

/** Admin ledger adjustments: grants and corrections. */
public final class LedgerService {
    public record Result(boolean ok, Optional<RejectReason> reason, int available) {}

    private LedgerService() {}

    /** Grants or revocations of granted points; revocations may not drive available below 0. */
    public static Result grant(PlayerSkillState state, int delta, int pointLimit,
                               boolean allowOverLimit) {
        // A zero delta is rejected, and so is one that would push available below zero: available
        // 3 with delta -5 would give -2, so INVALID_AMOUNT.
        if (delta == 0 || state.availablePoints() + delta < 0) {
            return new Result(false, Optional.of(RejectReason.INVALID_AMOUNT), state.availablePoints());
        }
        // Only increases are checked against the limit, and the check is on total points
        // (purchased plus granted); the override flag lets the increase through.
        if (delta > 0 && state.totalPoints() + delta > pointLimit && !allowOverLimit) {
            return new Result(false, Optional.of(RejectReason.OVER_LIMIT_NEEDS_OVERRIDE), state.availablePoints());
        }
        state.adjustGranted(delta);
        state.bumpRevision();
        state.log("admin grant " + delta + (allowOverLimit ? " (limit override)" : ""));
        return new Result(true, Optional.empty(), state.availablePoints());
    }

    /** Explicitly set available points, adjusting the granted ledger by the difference. */
    public static Result setAvailable(PlayerSkillState state, int target, int pointLimit,
                                      boolean allowOverLimit) {
        if (target < 0) {
            return new Result(false, Optional.of(RejectReason.INVALID_AMOUNT), state.availablePoints());
        }
        // The difference is applied to granted points: setting available from 4 to 10 adds 6 to
        // granted.
        int delta = target - state.availablePoints();
        // Asking for the current amount succeeds without bumping the revision or logging.
        if (delta == 0) {
            return new Result(true, Optional.empty(), target);
        }
        if (delta > 0 && state.totalPoints() + delta > pointLimit && !allowOverLimit) {
            return new Result(false, Optional.of(RejectReason.OVER_LIMIT_NEEDS_OVERRIDE), state.availablePoints());
        }
        state.adjustGranted(delta);
        state.bumpRevision();
        state.log("admin set available " + target + (allowOverLimit ? " (limit override)" : ""));
        return new Result(true, Optional.empty(), state.availablePoints());
    }
}
