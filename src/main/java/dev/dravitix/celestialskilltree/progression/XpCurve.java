package dev.dravitix.celestialskilltree.progression;

/**
 * The pure allocation cost curve.
 *
 * <p>{@code cost(r) = ceil((base + linear * r + quadratic * r^2)
 * * (1 - discount))}, clamped to {@code [1, MAX_COST]}, where {@code r} is the
 * number of points already purchased.</p>
 *
 * @param base      constant term; must be at least 1
 * @param linear    per-purchase linear growth; non-negative
 * @param quadratic per-purchase quadratic growth; non-negative
 * @param discount  multiplicative discount in {@code [0, 0.9]}
 */
public record XpCurve(int base, int linear, int quadratic, double discount) {
    /** The default tuning. */
    public static final XpCurve DEFAULT = new XpCurve(100, 20, 2, 0.0);

    /** Maximum single-purchase cost. */
    public static final int MAX_COST = 1_000_000_000;

    public XpCurve {
        if (base < 1 || linear < 0 || quadratic < 0) {
            throw new IllegalArgumentException(
                    "curve coefficients must be base>=1, linear>=0, quadratic>=0");
        }
        if (discount < 0.0 || discount > 0.9) {
            throw new IllegalArgumentException("discount must be within 0..0.9");
        }
    }

    /**
     * The cost of the next purchase.
     *
     * @param purchasedPoints points already bought ({@code r}); negative
     *                        values clamp to 0
     */
    public int cost(int purchasedPoints) {
        // Negative positions are priced as the first purchase.
        long p = Math.max(0, purchasedPoints);
        double raw = base + linear * (double) p + quadratic * (double) p * p;
        // Subtracting the epsilon keeps a product that should be whole, but lands a hair above it
        // in floating point, from rounding up one extra point.
        double discounted = Math.ceil(raw * (1.0 - discount) - 1e-9);
        // The lower clamp guarantees every purchase costs at least 1. For example, the default
        // curve gives 100 at r=0 and 250 at r=5.
        return (int) Math.max(1.0, Math.min(MAX_COST, discounted));
    }

    /**
     * The total cost of {@code count} further purchases, each priced at its
     * own position on the curve.
     */
    public long totalCost(int purchasedPoints, int count) {
        long total = 0;
        for (int i = 0; i < count; i++) {
            // A count of zero or less gives 0.
            total += cost(purchasedPoints + i);
        }
        return total;
    }

    /**
     * The most purchases affordable from a starting curve position within an
     * experience balance, capped at {@code maxCount}.
     */
    public int affordableCount(int purchasedPoints, long xpBalance, int maxCount) {
        long spent = 0;
        int count = 0;
        // With non-negative coefficients the costs never decrease, so stopping at the first
        // unaffordable purchase is final. For example, the default curve with balance 250 buys 100
        // + 122 = 222 and then stops at 148, returning 2. A maxCount of zero or less returns 0.
        while (count < maxCount && spent + cost(purchasedPoints + count) <= xpBalance) {
            spent += cost(purchasedPoints + count);
            count++;
        }
        return count;
    }
}
