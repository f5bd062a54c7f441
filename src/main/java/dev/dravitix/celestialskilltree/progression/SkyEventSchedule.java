package dev.dravitix.celestialskilltree.progression;

/**
 * Sky-event day math.
 *
 * <p>Every call carries its day arguments so the module is testable without a
 * level.</p>
 */
public final class SkyEventSchedule {
    /** State value for never-scheduled. */
    public static final long UNSCHEDULED = -1L;

    private SkyEventSchedule() {
    }

    /**
     * The in-game day a new time of day belongs to, given the previous
     * observed value: a wrapped time of day crosses into the next day.
     */
    public static long dayAfter(long day, long timeOfDayBefore, long timeOfDayNow) {
        // Only a single wrap is detected. A gap longer than one day between observations still
        // advances the day by one.
        return timeOfDayNow < timeOfDayBefore ? day + 1 : day;
    }

    /**
     * The event active at a day time: the eclipse during daylight on its day,
     * the star shower during the night on its day.
     */
    public static SkyEvent current(long eclipseDay, long showerDay, long today,
                                   long dayTime) {
        // Daylight and night never overlap, so if both events fall on the same day they never
        // compete. Ticks 23460 through 23999 belong to neither.
        if (eclipseDay == today && WorldClock.isDaylight(dayTime)) {
            return SkyEvent.ECLIPSE;
        }
        if (showerDay == today && WorldClock.isNight(dayTime)) {
            return SkyEvent.STAR_SHOWER;
        }
        return SkyEvent.NONE;
    }

    /** Whether the scheduled day has already passed. */
    public static boolean needsScheduling(long scheduledDay, long worldDay) {
        // `UNSCHEDULED` (-1) is below any day from 0 up, so it always needs scheduling. A
        // scheduled day equal to today does not.
        return scheduledDay < worldDay;
    }

    /**
     * The next event day after {@code worldDay}, uniform on
     * {@code [worldDay+1, worldDay + max(1, 2*averageDays - 1)]}.
     *
     * @param roll a uniform value in {@code [0, 1)}
     */
    public static long nextAfter(long worldDay, int averageDays, double roll) {
        int span = Math.max(1, 2 * averageDays - 1);
        // For example, averageDays 3 gives a span of 5, so the result is worldDay+1 to worldDay+5
        // with a mean of +3. Averages of 0 or 1 always give the next day. Clamping the roll below
        // 1 keeps a roll of 1.0 from landing one day past the span.
        return worldDay + 1 + (long) Math.floor(Math.max(0.0, Math.min(roll, 0.999_999)) * span);
    }
}
