package dev.dravitix.celestialskilltree.progression;

import java.util.List;
import java.util.Optional;

/**
 * Pure community-grid arithmetic: the whole server pools experience toward shared tier thresholds. These functions
 * are kept free of any player or persistence state.
 */
public final class CommunityProgress {

    /** Result of a donation attempt: the realized amount plus the reject reason, when it was refused. */
    public record Donation(long accepted, Optional<RejectReason> reason) {
        public boolean ok() {
            // A refused donation carries zero, so ok reduces to a positive amount.
            return accepted > 0L;
        }

        static Donation rejected(RejectReason reason) {
            return new Donation(0L, Optional.of(reason));
        }
    }

    private CommunityProgress() {
    }

    /** The grid's ceiling: the highest threshold, or zero when none are configured. */
    public static long goal(List<Long> tierThresholds) {
        return tierThresholds.stream().mapToLong(Long::longValue).max().orElse(0L);
    }

    /** How many tiers {@code communityXp} has reached. */
    public static int unlockedCount(List<Long> tierThresholds, long communityXp) {
        // Counting does not depend on threshold order, and a repeated threshold counts twice.
        return (int) tierThresholds.stream().filter(t -> communityXp >= t).count();
    }

    /** The lowest threshold not yet reached, or empty once every tier is reached. */
    public static Optional<Long> nextThreshold(List<Long> tierThresholds, long communityXp) {
        return tierThresholds.stream().filter(t -> communityXp < t).min(Long::compare);
    }

    /**
     * The continuous fill fraction along the tiers: each tier is one notch and progress interpolates within the
     * current notch's segment. Zero when no tiers are configured.
     */
    public static double pathFraction(List<Long> sortedThresholds, long communityXp) {
        // sortedThresholds must be ascending. Example: [100, 300] at 200 XP gives i = 1 and within
        // = 100/200 = 0.5, so (1 + 0.5) / 2 = 0.75.
        long previous = 0L;
        for (int i = 0; i < sortedThresholds.size(); i++) {
            long next = sortedThresholds.get(i);
            if (communityXp < next) {
                // Math.max(1, …) guards against equal adjacent thresholds, which would otherwise
                // divide by zero.
                double within = (double) (communityXp - previous) / Math.max(1L, (next - previous));
                // Negative XP is clamped to the start of the first notch.
                return (i + Math.max(0.0, within)) / sortedThresholds.size();
            }
            previous = next;
        }
        return sortedThresholds.isEmpty() ? 0.0 : 1.0;
    }

    /**
     * Validates a donation: capped by the XP the player has, and by the distance left to {@link #goal} so the grid
     * cannot overfill.
     */
    public static Donation donate(List<Long> tierThresholds, long communityXp, long xpBalance, long requested) {
        if (requested <= 0) {
            return Donation.rejected(RejectReason.INVALID_AMOUNT);
        }
        // With no tiers the goal is 0, so any non-negative XP reports the grid as complete.
        long remaining = goal(tierThresholds) - communityXp;
        if (remaining <= 0) {
            return Donation.rejected(RejectReason.COMMUNITY_COMPLETE);
        }
        if (xpBalance <= 0) {
            return Donation.rejected(RejectReason.INSUFFICIENT_XP);
        }
        // Example: goal 1000, XP 900, balance 500, request 300 gives a donation of 100.
        return new Donation(Math.min(requested, Math.min(xpBalance, remaining)), Optional.empty());
    }
}
