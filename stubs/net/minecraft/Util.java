// Stand-in for Minecraft's Util: only what this mod calls.
package net.minecraft;

import java.util.function.LongSupplier;

public final class Util {
    /** Nanosecond clock behind getMillis/getNanos; tests may replace it to move time by hand. */
    public static LongSupplier timeSource = System::nanoTime;

    private Util() {
    }

    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return timeSource.getAsLong();
    }
}
