package dev.dravitix.celestialskilltree.progression;

import java.util.Optional;

/**
 * XP-to-point purchasing: exact integer XP costs, a fixed point limit, and an
 * immediate purchase transaction. Deterministic; the caller spends the XP.
 */
public final class ProgressionService {
    public record Settings(boolean xpPurchaseEnabled, int pointLimit, XpCurve curve) {
        /**
         * By default, XP purchase is on with a limit of 120 purchased points.
         */
        public static final Settings DEFAULT =
                new Settings(true, 120, XpCurve.DEFAULT);
    }

    public record PurchaseResult(boolean ok, Optional<RejectReason> reason, int cost,
                                 long xpBefore, long newXpTotal) {}

    public record BulkPurchaseResult(int bought, Optional<RejectReason> reason,
                                     long totalCost, long newXpTotal) {
        public boolean ok() {
            return bought > 0;
        }
    }

    private ProgressionService() {}

    /**
     * Buys up to {@code amount} skill points in one transaction: stops at the first failure,
     * spending only for bought points. One revision bump and one audit line describe the
     * whole purchase.
     */
    public static BulkPurchaseResult purchasePoints(PlayerSkillState state, long xp,
                                                    Settings settings, int amount) {
        // An amount of 0 or less buys nothing and returns no reason.
        int startPurchased = state.purchasedPoints();
        int bought = 0;
        long remaining = xp;
        Optional<RejectReason> partial = Optional.empty();
        while (bought < amount) {
            // Each point is priced by its index, counting points bought earlier in this loop.
            partial = rejection(startPurchased + bought, remaining, settings);
            if (partial.isPresent()) {
                break;
            }
            // With costs of 10 then 12, 25 XP and an amount of 3, two points are bought for 22 and
            // 3 XP remains.
            remaining -= settings.curve().cost(startPurchased + bought);
            bought++;
        }
        if (bought > 0) {
            record(state, bought, xp - remaining);
        }
        // The stop reason is reported only when nothing was bought. A partial purchase counts as
        // success.
        return new BulkPurchaseResult(bought, bought > 0 ? Optional.empty() : partial,
                xp - remaining, remaining);
    }

    /** Purchases one point: +1 purchased and available when XP suffices and limits allow. */
    public static PurchaseResult purchasePoint(PlayerSkillState state, long xp, Settings settings) {
        // The cost is worked out even on rejection, so the caller can show the price.
        int cost = settings.curve().cost(state.purchasedPoints());
        Optional<RejectReason> reason = rejection(state.purchasedPoints(), xp, settings);
        if (reason.isPresent()) {
            return new PurchaseResult(false, reason, cost, xp, xp);
        }
        record(state, 1, cost);
        return new PurchaseResult(true, Optional.empty(), cost, xp, xp - cost);
    }

    private static Optional<RejectReason> rejection(int purchased, long xp, Settings settings) {
        if (!settings.xpPurchaseEnabled()) {
            return Optional.of(RejectReason.PROGRESSION_DISABLED);
        }
        // The limit counts only purchased points. Granted points do not count here.
        if (purchased >= settings.pointLimit()) {
            return Optional.of(RejectReason.POINT_LIMIT_REACHED);
        }
        return xp < settings.curve().cost(purchased)
                ? Optional.of(RejectReason.INSUFFICIENT_XP)
                : Optional.empty();
    }

    private static void record(PlayerSkillState state, int points, long totalCost) {
        state.addPurchasedPoints(points);
        state.bumpRevision();
        // With 4 purchased before and 3 bought, the line reads "bought points #5-7".
        state.log(points == 1
                ? "bought point #" + state.purchasedPoints() + " for " + totalCost + " xp"
                : "bought points #" + (state.purchasedPoints() - points + 1)
                        + "-" + state.purchasedPoints() + " for " + totalCost + " xp");
    }
}
