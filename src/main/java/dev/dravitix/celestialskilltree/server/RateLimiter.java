package dev.dravitix.celestialskilltree.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Fixed one-second window per player. Cheap flooding has to be dropped before any tree or wallet
 * work happens.
 */
public final class RateLimiter {

    /** [windowStart, countInWindow] per player. */
    private final Map<UUID, long[]> windows = new HashMap<>();

    /**
     * Counts one request and decides whether it may proceed. Rejected requests still count
     * within the current window.
     */
    public boolean allow(UUID player, long gameTime, int perSecond) {
        long[] window = windows.computeIfAbsent(player, k -> new long[] {gameTime, 0L});
        // 20 ticks make one second. A game time earlier than the window start also opens a fresh
        // window.
        if (gameTime - window[0] >= 20L || gameTime < window[0]) {
            window[0] = gameTime;
            window[1] = 0L;
        }
        // The count goes up before the comparison. With perSecond 5, the sixth and later calls in
        // the same window return false.
        return ++window[1] <= perSecond;
    }

    /** Drops a player's window on disconnect so the map does not grow without bound. */
    public void forget(UUID player) {
        windows.remove(player);
    }
}
