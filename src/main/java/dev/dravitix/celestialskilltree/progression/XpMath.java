package dev.dravitix.celestialskilltree.progression;

/** Level-to-experience conversions. */
public final class XpMath {
    /** Highest representable level; above this the total overflows an int. */
    public static final int MAX_LEVEL = 21863;

    private XpMath() {
    }

    /** Experience needed to advance from {@code level} to {@code level + 1}. */
    public static int xpNeededForNextLevel(int level) {
        // Bar lengths per level: level 0 needs 7, level 15 needs 37, level 30 needs 112.
        if (level >= 30) {
            return 112 + (level - 30) * 9;
        }

        return level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    /** Total experience accumulated to reach {@code level} with zero progress. */
    public static long totalForLevel(int level) {
        var l = (long) level;

        if (level <= 16) {
            // This is the closed-form sum of the bars below. For example, level 16 gives 256 + 96
            // = 352.
            return l * l + 6 * l;
        }

        // Each piece continues from the last. For example, level 17 gives (1445 - 1377 + 720) / 2
        // = 394, which equals 352 plus the 42-point bar of level 16.
        return level <= 31 ? (5 * l * l - 81 * l + 720) / 2 : (9 * l * l - 325 * l + 4440) / 2;
    }

    /**
     * The cumulative experience needed to be at {@code level} with
     * {@code progress} through the next bar.
     */
    public static long balance(int level, float progress) {
        // Negative levels and out-of-range progress are clamped rather than rejected.
        int lvl = Math.max(0, level);

        float p = Math.max(0.0F, Math.min(1.0F, progress));

        // The small epsilon absorbs float error, so a progress that is an exact fraction of the
        // bar still reaches the intended count.
        long inBar = (long) Math.floor(p * (double) xpNeededForNextLevel(lvl) + 1e-3);

        // The cap keeps full progress inside the current level. For example, level 0 with progress
        // 1.0 gives 6 of 7, not a level-up.
        inBar = Math.min(inBar, xpNeededForNextLevel(lvl) - 1L);
        return totalForLevel(lvl) + Math.max(0L, inBar);
    }

    /** A level/progress snapshot derived from a total. */
    public record LevelState(int level, float progress, int total) {
    }

    /** Convert a non-negative total to level and progress. */
    public static LevelState fromTotal(long total) {
        if (total < 0) throw new IllegalArgumentException("negative experience");

        int level = 0;
        // The search keeps totalForLevel(level) <= total < totalForLevel(hi). Totals beyond
        // `MAX_LEVEL` stop there, and progress is then not capped at 1.
        int hi = MAX_LEVEL + 1;
        while (hi - level > 1) {
            int mid = (level + hi) >>> 1;
            if (totalForLevel(mid) <= total) {
                level = mid;
            } else {
                hi = mid;
            }
        }

        long rem = total - totalForLevel(level);
        float progress = (float) rem / xpNeededForNextLevel(level);
        // The stored total saturates at `Integer.MAX_VALUE`, while level and progress use the full
        // long.
        return new LevelState(level, progress, (int) Math.min(Integer.MAX_VALUE, total));
    }
}
