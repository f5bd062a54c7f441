package dev.dravitix.celestialskilltree.progression;

/**
 * The in-game day/night boundaries.
 *
 * <p>Pure over the world dayTime so it is unit-testable without a level.</p>
 */
public final class WorldClock {
    /** Ticks per in-game day. */
    private static final long TICKS_PER_DAY = 24000L;

    /** Day/night boundary ticks within the day. */
    private static final long NIGHT_START = 12542L;

    /**
     * Ticks 23460 through 23999 are neither daylight nor night.
     */
    private static final long NIGHT_END = 23460L;

    private WorldClock() {
    }

    /** The in-game day index. */
    public static long day(long dayTime) {
        // `floorDiv` keeps negative times in earlier days. For example, dayTime -1 is day -1, not
        // day 0.
        return Math.floorDiv(dayTime, TICKS_PER_DAY);
    }

    /** Daylight window. */
    public static boolean isDaylight(long dayTime) {
        long time = timeOfDay(dayTime);
        return time < NIGHT_START;
    }

    /** Night window. */
    public static boolean isNight(long dayTime) {
        long time = timeOfDay(dayTime);

        return time >= NIGHT_START && time < NIGHT_END;
    }

    /** The tick within the current day. */
    public static long timeOfDay(long dayTime) {
        // The result is always in the range 0 to 23999, even for negative input.
        return Math.floorMod(dayTime, TICKS_PER_DAY);
    }
}
