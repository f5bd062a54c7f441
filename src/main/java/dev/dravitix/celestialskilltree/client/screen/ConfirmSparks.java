/*
 * Plays a short confirm animation over a list of routes: a spark trail runs along each route in
 * turn, and as each trail ends, a fading ring grows at that route's last point. start stores the
 * routes and stamps the time. render must then be called every frame with the camera and works
 * everything out from elapsed time, clearing the routes once the whole sequence has played. Route
 * points are converted with Camera.toScreenX and toScreenY, and SparkRoutes.along gives a route's
 * position at a progress fraction.
 */
package dev.dravitix.celestialskilltree.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dravitix.celestialskilltree.client.render.GraphRenderer;
import dev.dravitix.celestialskilltree.config.ClientConfig;
import dev.dravitix.celestialskilltree.graph.Vec2;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The confirm effect: spark streaks run along each route one after another,
 * each ending in a ring burst at the route's last point.
 */
final class ConfirmSparks {

    /**
     * Each route's trail lasts 0.14 s and each burst 0.35 s, so 3 routes play for 3 * 0.14 + 0.35
     * = 0.77 s.
     */
    private static final double SEGMENT_SECONDS = 0.14;
    private static final double BURST_SECONDS = 0.35;
    private static final double BURST_RADIUS = 14.0;

    /** Glowing head plus a short fading tail per streak. */
    private static final int TRAIL_LENGTH = 4;
    private static final double TRAIL_STEP = 0.07;
    private static final double HEAD_RADIUS = 7.0;

    /**
     * An empty list means idle.
     */
    private List<List<Vec2>> routes = List.of();
    private long startedAt;

    /**
     * Replaces any running effect and restarts the clock. Under reduced motion or with no routes,
     * it leaves the current state untouched.
     */
    void start(List<List<Vec2>> newRoutes) {
        // Skipped entirely under reduced motion.
        if (ClientConfig.REDUCED_MOTION.get() || newRoutes.isEmpty()) return;
        routes = newRoutes;
        startedAt = Util.getMillis();
    }

    /** Draws the running effect, retiring it once it has played out. */
    void render(GuiGraphics graphics, Camera camera) {
        if (routes.isEmpty()) return;

        double elapsed = (Util.getMillis() - startedAt) / 1000.0;
        if (elapsed > routes.size() * SEGMENT_SECONDS + BURST_SECONDS) {
            routes = List.of();
            return;
        }

        // Needed for the alpha set through setColor to blend.
        RenderSystem.enableBlend();
        for (int i = 0; i < routes.size(); i++) {
            // Route i runs while elapsed lies in [i * 0.14, (i + 1) * 0.14). At elapsed 0.35,
            // route 2 has localTime 0.5.
            double localTime = elapsed / SEGMENT_SECONDS - i;
            if (localTime >= 0.0 && localTime < 1.0) {
                drawTrail(graphics, camera, routes.get(i), localTime);
            }
        }
        for (int i = 0; i < routes.size(); i++) {
            // A route's burst starts as its trail ends and outlasts the next trails. getLast needs
            // every route to be non-empty.
            double burstTime = elapsed - (i + 1) * SEGMENT_SECONDS;
            if (burstTime >= 0.0 && burstTime < BURST_SECONDS) {
                drawBurst(graphics, camera, routes.get(i).getLast(), burstTime / BURST_SECONDS);
            }
        }
        // Resets the tint so later draws are not coloured.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void drawTrail(GuiGraphics graphics, Camera camera, List<Vec2> route, double headProgress) {
        // Head at headProgress with points 0.07 behind it, fading from alpha 1.0 to 0.25 and from
        // radius 7 to 1.75. At headProgress 0.1 only two points show, since the third would fall
        // at -0.04.
        for (int step = 0; step < TRAIL_LENGTH; step++) {
            double progress = headProgress - step * TRAIL_STEP;
            if (progress < 0.0) return;
            Vec2 point = SparkRoutes.along(route, progress);
            float alpha = (TRAIL_LENGTH - step) / (float) TRAIL_LENGTH;
            graphics.setColor(1.0F, 1.0F, 1.0F, alpha);
            GraphRenderer.draw(graphics, GraphRenderer.frameTex("spark"),
                    camera.toScreenX(point.x()), camera.toScreenY(point.y()), HEAD_RADIUS * alpha);
        }
    }

    private static void drawBurst(GuiGraphics graphics, Camera camera, Vec2 target, double burstProgress) {
        // The square root of the zoom, floored at 1. At zoom 4 the burst grows from 14 to 42 px.
        double zoom = Math.max(1.0, Math.sqrt(camera.zoomValue()));
        double radius = BURST_RADIUS * zoom * (0.5 + burstProgress);
        graphics.setColor(1.0F, 0.85F, 0.4F, (float) (1.0 - burstProgress));
        GraphRenderer.draw(graphics, GraphRenderer.frameTex("ring_allocated"),
                camera.toScreenX(target.x()), camera.toScreenY(target.y()), radius);
    }
}
