package dev.dravitix.celestialskilltree.client.screen;

import dev.dravitix.celestialskilltree.client.render.GraphRenderer;
import dev.dravitix.celestialskilltree.config.ClientConfig;

import net.minecraft.Util;

/**
 * The opening reveal: nodes grow in as a wave spreading outward from an origin
 * point, timed from the first fade request.
 */
final class OpeningReveal {

    /** Speed of the reveal wave, in distance units per second. */
    private static final double WAVE_PIXELS_PER_SECOND = 700.0;

    /** How long a node takes to grow fully lit once the wave reaches it. */
    private static final double GROW_SECONDS = 0.30;

    /** After this many seconds the reveal is over. */
    private static final double LAST_SECONDS = 2.5;

    /** Time of the first fade request; negative until then. */
    private long startedAt = -1L;

    /** Per-position fade, or {@link GraphRenderer.Fade#NONE} once finished
     *  or under reduced motion. */
    GraphRenderer.Fade fade(double originX, double originY) {
        if (ClientConfig.REDUCED_MOTION.get()) return GraphRenderer.Fade.NONE;

        long now = Util.getMillis();
        // The clock starts on the first fade request, not at construction; under reduced motion it
        // never starts.
        if (startedAt < 0L) startedAt = now;
        double elapsed = (now - startedAt) / 1000.0;

        if (elapsed > LAST_SECONDS) return GraphRenderer.Fade.NONE;
        // A node at distance d is reached after d / 700 seconds: at 350 units it starts growing at
        // 0.5 s and is fully lit at 0.8 s. After 2.5 s every node is shown fully.
        return (x, y) -> grown(elapsed - Math.hypot(x - originX, y - originY) / WAVE_PIXELS_PER_SECOND);
    }

    /** Grow curve: linear 0→1 over {@link #GROW_SECONDS}. */
    static float grown(double secondsSinceWave) {
        // Before the wave arrives the argument is negative and clamps to 0.
        return (float) Math.clamp(secondsSinceWave / GROW_SECONDS, 0.0, 1.0);
    }
}
