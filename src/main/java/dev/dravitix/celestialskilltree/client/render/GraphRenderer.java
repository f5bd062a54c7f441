package dev.dravitix.celestialskilltree.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import dev.dravitix.celestialskilltree.client.screen.Camera;
import dev.dravitix.celestialskilltree.client.screen.NodeState;
import dev.dravitix.celestialskilltree.client.screen.TreeRegion;
import dev.dravitix.celestialskilltree.config.ClientConfig;
import dev.dravitix.celestialskilltree.graph.NodeType;
import dev.dravitix.celestialskilltree.graph.SkillConnection;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.graph.Vec2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the skill tree: connection lines, portal links and the per-node presentation - glow, frame, icon,
 * state and rank marks, focus and search rings, portal swirls and the gravity wells of amplifying nodes.
 *
 * <p>The renderer keeps no state between frames apart from its texture caches: everything it draws is
 * computed from the snapshot, camera and node states handed to it. Per-frame constant tints are hoisted into
 * static final arrays rather than allocated inside the node loop.
 *
 * <p>Nodes draw as {@link SpriteBatch} sprites, edges as {@link LineBatch} quads, and time-driven effects take
 * a continuous {@code time} in seconds that freezes under reduced motion.
 */
public final class GraphRenderer {
    /**
     * Texture root; every frame texture lives under this directory.
     */
    private static final String FRAMES = "textures/gui/skill_tree/frames/";
    /**
     * Source size of every frame texture, in texels.
     */
    private static final int TEXTURE_SIZE = 32;

    /**
     * The route-preview link colour: the gold at partial alpha, so it reads as a suggestion.
     */
    private static final int ROUTE_PREVIEW_COLOR = 0x99F3D15C;

    /**
     * Multiple of the node radius a node must be off-screen by before it is culled.
     */
    private static final double CULLING_REACH = 1.6;

    /**
     * Threshold shared by the detail toggles - lock mark, gravity well, lens, portal swirl and rank pips: at
     * or above this screen radius a node is big enough to show them.
     */
    private static final double DETAIL_RADIUS = 5.0;
    /**
     * Radius below which a node's icon is omitted.
     */
    private static final double MIN_ICON_RADIUS = 3.0;
    /**
     * Radius under which the icon takes the small multiplier (see {@link #iconScale}).
     */
    private static final double SMALL_NODE_ICON_RADIUS = 8.0;
    /**
     * Icon multiplier for small nodes.
     */
    private static final double SMALL_NODE_ICONSCALE = 0.8;

    /**
     * Horizontal pitch of one portal-link chevron texture lane, in texels.
     */
    private static final int PORTAL_LINK_LANE_WIDTH = 16;
    /**
     * Height of one portal-link chevron texture lane, in texels.
     */
    private static final int PORTAL_LINK_LANE_HEIGHT = 8;
    /**
     * Gap between the two chevron lanes along one link.
     */
    private static final int PORTAL_LINK_LANE_GAP = 1;
    /**
     * Chevron scroll speed along a link, in texels per second.
     */
    private static final double PORTAL_LINK_SPEED = 24.0;

    /**
     * Brightness multiplier applied to a disabled node's sprite - a uniform dim, so frame and icon read as
     * one dark node.
     */
    private static final float DISABLED_SHADE = 0.42f;

    /**
     * Strength of the gravity well on a node that is not held (a held node draws at full strength).
     */
    private static final float DORMANT_DISK_ALPHA = 0.55f;
    /**
     * Disk radius in node radii.
     */
    private static final double DISK_PER_RADIUS = 1.45;
    /**
     * Stacked in-fall slices, evenly phased so streamers feed in continuously.
     */
    private static final int INFALL_LAYERS = 3;
    /**
     * Seconds one in-fall streamer takes to travel from its start radius to its end radius.
     */
    private static final double INFALL_DURATION = 2.4;
    /**
     * Streamers start at twice the node radius; at 2.0 a streamer begins just outside the
     * 1.45-radius disk.
     */
    private static final double INFALL_START_RADIUS = 2.0;
    /**
     * Streamers end at 0.9 node radii, inside the frame's edge, so each one vanishes under the
     * node.
     */
    private static final double INFALL_END_RADIUS = 0.9;
    /**
     * Rotation added over one streamer lifetime, scaled by lifetime 0..1. Its sign is negated at
     * the draw, so streamers turn against increasing angle as they fall.
     */
    private static final double INFALL_SWIRL = 2.5;

    /**
     * Lens ring radius in node radii.
     */
    private static final double LENS_PER_RADIUS = 1.3;
    /**
     * Fraction of the lens radius that breathes with time.
     */
    private static final double LENS_PULSE = 0.05;

    /**
     * Pip radius per unit of node radius, so pips track the node uniformly at any zoom.
     */
    private static final double PIP_PER_RADIUS = 0.24;
    /**
     * Pip radius floor: pips stay a legible point at the furthest zoom-out.
     */
    private static final double MIN_PIP = 2.5;
    /**
     * Pip step as a multiple of the pip radius - the gap scales with the dot, so they read as a row.
     */
    private static final double PIP_SPACING = 1.45;
    /**
     * Offset of the pip row below the node centre, in node radii.
     */
    private static final double PIP_ORBIT_DROP = 1.3;

    /**
     * Frame tints: the neutral identity, the cool shift of hidden-region nodes, the deep silhouette colour
     * hidden nodes render in, and the portal swirl colour. Hoisted so the per-node hot path never allocates a
     * temporary tint array.
     */
    private static final float[] NO_TINT = {1f, 1f, 1f};
    /**
     * The tint arrays are shared by every node draw. Writing into one would retint every node that
     * uses it.
     */
    private static final float[] HIDDEN_TINT = {0.72f, 0.5f, 1f};
    private static final float[] SILHOUETTE_TINT = {0.2f, 0.1f, 0.34f};
    private static final float[] PORTAL_TINT = {0.5f, 0.84f, 0.91f};

    /**
     * Entries are never evicted. The map grows with the number of distinct frame names passed in.
     */
    private static final Map<String, ResourceLocation> FRAME_CACHE = new HashMap<>();
    /**
     * Keyed by the raw icon id string. An id without a namespace parses into the default minecraft
     * namespace.
     */
    private static final Map<String, ResourceLocation> ICON_CACHE = new HashMap<>();

    /**
     * Static-only utility.
     */
    private GraphRenderer() {
    }

    /**
     * Resolves the presentation state of a node by id.
     */
    public interface StateLookup {
        NodeState state(String nodeId);
    }

    /**
     * Rank data for a multi-ranked node, rendered as a row of pips.
     *
     * @param owned   ranks allocated on the server.
     * @param pending extra ranks locally pending and not yet confirmed.
     * @param max     the rank capacity - the pip count.
     */
    public record Ranks(int owned, int pending, int max) {
        /**
         * No pips - single-rank nodes.
         */
        public static final Ranks NONE = new Ranks(0, 0, 1);

        /**
         * Whether the node is multi-ranked at all, i.e. whether pips appear.
         */
        boolean shown() {
            // A max of 1 or less means no pips; NONE relies on this with max 1.
            return this.max > 1;
        }
    }

    /**
     * Reports how far the region at a screen position has faded in.
     */
    public interface Fade {
        /**
         * Visibility multiplier (0..1) of the region at a screen position.
         */
        float at(double screenX, double screenY);

        /**
         * A reporter that never hides anything.
         */
        Fade NONE = (sx, sy) -> 1f;
    }

    /**
     * Frame textures are cached so the per-node hot path does not allocate a fresh identifier every frame.
     */
    public static ResourceLocation frameTex(String name) {
        // Example: "focus" resolves to
        // celestialskilltree:textures/gui/skill_tree/frames/focus.png.
        return FRAME_CACHE.computeIfAbsent(name,
                n -> ResourceLocation.fromNamespaceAndPath("celestialskilltree", FRAMES + n + ".png"));
    }

    /**
     * The icon texture for an id, parsed once per distinct id.
     */
    public static ResourceLocation iconTex(String id) {
        return ICON_CACHE.computeIfAbsent(id, ResourceLocation::parse);
    }

    /**
     * Unzoomed world diameter of a node's frame.
     */
    public static double diameter(NodeType type) {
        // The switch has no default, so adding a NodeType constant fails compilation until a
        // diameter is given here.
        return switch (type) {
            case ROOT -> 60;
            case KEYSTONE -> 48;
            case PORTAL -> 90;
            case NOTABLE -> 34;
            case MINOR -> 32;
        };
    }

    /**
     * The screen radius a node is drawn at: the world footprint scaled by zoom and the UI scale setting, with
     * a per-type floor so small nodes stay visible at minimum zoom.
     */
    public static double screenRadius(SkillNodeDefinition node, Camera camera) {
        // Example: a MINOR node at zoom 0.1 and UI scale 1 gives 32 * 0.1 * 1 / 2 = 1.6, which the
        // floor lifts to 3.2.
        double radius = diameter(node.type()) * camera.zoomValue() * ClientConfig.UI_SCALE.get() / 2;
        double floor = switch (node.type()) {
            case MINOR -> 3.2;
            case NOTABLE -> 3.4;
            case KEYSTONE -> 4.4;
            case ROOT -> 5.2;
            case PORTAL -> 8;
        };
        // The floor applies before any region fade, so the faded radius in node() can still fall
        // below it.
        return Math.max(radius, floor);
    }

    /**
     * Held means allocated or locally pending; both count for link colours, portal links and well
     * strength.
     */
    private static boolean held(NodeState s) {
        return s == NodeState.ALLOCATED || s == NodeState.PENDING;
    }

    /**
     * Draws the edge pass for all non-portal connections. Routed connections draw their polyline through
     * their bend points.
     *
     * <p>Links between two allocated nodes draw in the allocated colour and a little wider, links between two
     * held nodes in the pending colour, and all others in the inactive colour, with the route preview drawn
     * over them. Line width follows {@code 1.5 * sqrt(zoom)}, clamped to 1..3 pixels.
     *
     * <p>Links touching a hidden node, links crossing between the main tree and a hidden region, and links
     * whose endpoints have not fully faded in are not drawn.
     */
    public static void edges(
            GuiGraphics gfx, SkillGraphSnapshot graph, Camera camera,
            StateLookup states, Set<String> routePreview, Fade fade) {
        // Example: zoom 4 gives 1.5 * 2 = 3 (the cap), and zoom 0.25 gives 0.75, raised to 1.
        float width = (float) Math.max(1.0, Math.min(3.0, 1.5 * Math.sqrt(camera.zoomValue())));
        int color = ClientConfig.HIGH_CONTRAST.get() ? Palette.EDGE_INACTIVE_HC : Palette.EDGE_INACTIVE;
        // Two batches so every inactive line is drawn before any highlighted one.
        var inactive = new LineBatch(gfx);
        var active = new LineBatch(gfx);
        for (var c : graph.connections()) {
            var a = states.state(c.a());
            var b = states.state(c.b());
            // Portal links draw separately; links touching a hidden node or crossing into a hidden region never draw
            if (c.isPortal() || a == NodeState.HIDDEN || b == NodeState.HIDDEN || entersHiddenRegion(graph, c)) {
                continue;
            }
            // Both endpoints must have fully faded in before the link appears
            if (lit(graph, c, camera, fade)) {
                // Allocated links are widened by 1 and pending links by 0.5, so the stronger state
                // reads thicker.
                if (a == NodeState.ALLOCATED && b == NodeState.ALLOCATED) {
                    polyline(active, graph, c, camera, width + 1, Palette.ALLOCATED);
                } else if (held(a) && held(b)) {
                    polyline(active, graph, c, camera, width + 0.5f, Palette.PENDING);
                } else {
                    polyline(inactive, graph, c, camera, width, color);
                    // Links along the previewed route are highlighted over the inactive line
                    if (routePreview.contains(c.a()) && routePreview.contains(c.b())) {
                        // The preview is only drawn for links that are otherwise inactive. A held
                        // link never shows preview gold.
                        polyline(active, graph, c, camera, width, ROUTE_PREVIEW_COLOR);
                    }
                }
            }
        }
        // Order matters: the active batch draws second, so highlights and route previews cover
        // inactive lines.
        inactive.draw();
        active.draw();
    }

    /**
     * A link comes alive once both endpoints' regions have fully faded in.
     */
    private static boolean lit(SkillGraphSnapshot graph, SkillConnection c, Camera camera, Fade fade) {
        // Both endpoint ids must be present in the snapshot's node map.
        return grown(graph.nodes().get(c.a()), camera, fade) && grown(graph.nodes().get(c.b()), camera, fade);
    }

    private static boolean grown(SkillNodeDefinition node, Camera camera, Fade fade) {
        // Fade is sampled at the node's screen centre. Any value under 1, even 0.99, keeps the
        // link hidden.
        return fade.at(camera.toScreenX(node.position().x()), camera.toScreenY(node.position().y())) >= 1;
    }

    /**
     * Whether a connection's two endpoints sit on opposite sides of the hidden-region boundary.
     */
    private static boolean entersHiddenRegion(SkillGraphSnapshot graph, SkillConnection c) {
        // True only when exactly one endpoint is in a hidden region. Links wholly inside a hidden
        // region still draw.
        return TreeRegion.isHidden(graph.nodes().get(c.a())) != TreeRegion.isHidden(graph.nodes().get(c.b()));
    }

    private static void polyline(
            LineBatch batch, SkillGraphSnapshot graph, SkillConnection c, Camera camera, float width, int color) {
        // Waypoints run from the a endpoint, through the bend points in order, to the b endpoint.
        var waypoints = new ArrayList<Vec2>();
        waypoints.add(graph.nodes().get(c.a()).position());
        waypoints.addAll(c.points());
        waypoints.add(graph.nodes().get(c.b()).position());
        // n waypoints give n - 1 segments, so a connection with no bend points is a single
        // segment.
        for (int i = 0; i < waypoints.size() - 1; i++) {
            Vec2 from = waypoints.get(i);
            Vec2 to = waypoints.get(i + 1);
            segment(batch, camera, from, to, width, color);
        }
    }

    /**
     * Draws one screen segment when its bounding box overlaps the camera viewport, so only segments fully
     * clear of the visible area are culled.
     */
    private static void segment(LineBatch batch, Camera camera, Vec2 from, Vec2 to, float width, int color) {
        double x0 = camera.toScreenX(from.x());
        double y0 = camera.toScreenY(from.y());
        double x1 = camera.toScreenX(to.x());
        double y1 = camera.toScreenY(to.y());
        // The box test is conservative: a diagonal whose box only clips a viewport corner is still
        // emitted.
        if (segmentVisible(camera, x0, y0, x1, y1)) {
            batch.segment(x0, y0, x1, y1, width, color);
        }
    }

    private static boolean segmentVisible(Camera camera, double x0, double y0, double x1, double y1) {
        // Comparisons are inclusive, so a segment touching the viewport edge is kept.
        return Math.max(x0, x1) >= camera.left()
                && Math.min(x0, x1) <= camera.right()
                && Math.max(y0, y1) >= camera.top()
                && Math.min(y0, y1) <= camera.bottom();
    }

    /**
     * Draws portal links whose endpoints are both held: the {@code portal_link} sprite rotated to the segment
     * in two lanes scrolling in opposite directions, in texture space so the chevrons keep a constant spacing
     * at any length. Under reduced motion the scroll freezes.
     */
    public static void portalLinks(GuiGraphics gfx, SkillGraphSnapshot graph, Camera camera,
            StateLookup states, Fade fade, double time) {
        // Blend stays on across every portal blit so the sprite's alpha shows; it is turned off
        // once after the loop.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (var c : graph.connections()) {
            if (!c.isPortal()) {
                continue;
            }
            var a = states.state(c.a());
            var b = states.state(c.b());
            // Alive only when both endpoints are held and their regions have faded in
            if (!held(a) || !held(b) || !lit(graph, c, camera, fade)) {
                continue;
            }
            portalLink(gfx, graph, c, camera, time);
        }
        RenderSystem.disableBlend();
    }

    private static void portalLink(GuiGraphics gfx, SkillGraphSnapshot graph, SkillConnection c, Camera camera,
            double time) {
        Vec2 pa = graph.nodes().get(c.a()).position();
        Vec2 pb = graph.nodes().get(c.b()).position();
        double x0 = camera.toScreenX(pa.x());
        double y0 = camera.toScreenY(pa.y());
        double dx = camera.toScreenX(pb.x()) - x0;
        double dy = camera.toScreenY(pb.y()) - y0;
        // The length is truncated to whole pixels, so up to one pixel short of the true distance.
        int length = (int) Math.hypot(dx, dy);
        // Texture-space scroll: freeze the travel under reduced motion
        float phase = ClientConfig.REDUCED_MOTION.get() ? 0f
                : (float) (time * PORTAL_LINK_SPEED % PORTAL_LINK_LANE_WIDTH);
        // Example: 2 s at 24 texels/s is 48, which wraps to 0 modulo the 16-texel lane; 0.5 s
        // gives 12.
        var tex = GraphRenderer.frameTex("portal_link");
        gfx.pose().pushPose();
        gfx.pose().translate(x0, y0, 0);
        // After the rotation, local +x runs from a to b, so both lanes are drawn from x = 0 to
        // length.
        gfx.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        // Two parallel lanes (forward + mirrored), scrolling in opposite directions
        gfx.blit(tex, 0, -PORTAL_LINK_LANE_HEIGHT - PORTAL_LINK_LANE_GAP, length, PORTAL_LINK_LANE_HEIGHT,
                -phase, 0, length, PORTAL_LINK_LANE_HEIGHT, 16, 16);
        // With lane height 8 and gap 1, the first lane spans y -9..-1 and this one 1..9, leaving 2
        // texels between them. Passing -16 as texture width runs u the other way, so the same
        // phase scrolls this lane opposite to the first.
        gfx.blit(tex, 0, PORTAL_LINK_LANE_GAP, length, PORTAL_LINK_LANE_HEIGHT,
                phase, 0, length, PORTAL_LINK_LANE_HEIGHT, -16, 16);
        gfx.pose().popPose();
    }

    /**
     * Draws one node into the shared sprite batch. The node's radius is scaled by its region's fade, and a
     * fully faded or off-screen node is skipped. Hidden nodes draw only as a silhouette, and only inside a
     * hidden region. {@code disabled} renders the node dimmed and without glow (see {@link #shade}).
     */
    public static void node(
            SpriteBatch batch, SkillNodeDefinition node, Camera camera, NodeState state,
            boolean affordable, boolean focused, boolean searchHit, boolean portalActive, boolean disabled,
            Ranks ranks, Fade fade, double time) {
        double cx = camera.toScreenX(node.position().x());
        double cy = camera.toScreenY(node.position().y());
        // vis runs 0..1 and comes from the region fade at the node's screen centre.
        double vis = fade.at(cx, cy);
        if (vis <= 0) {
            return; // fully faded - no pixels for a node the player does not perceive
        }
        // The radius shrinks with fade, so nodes grow in as their region appears; vis 0.5 halves
        // the radius.
        double radius = screenRadius(node, camera) * vis;
        // Effect layers reach past the node's footprint, so cull against a widened reach
        double cull = radius * CULLING_REACH;
        // Example: a 10 px radius culls only once the centre is more than 16 px outside the
        // viewport.
        if (cx + cull < camera.left() || cx - cull > camera.right()
                || cy + cull < camera.top() || cy - cull > camera.bottom()) {
            return;
        }
        // Regional cool shift for hidden-region content
        boolean hiddenRegion = TreeRegion.isHidden(node);
        // A silhouette is unshaded, fully opaque and has no icon, marks or rings.
        if (state == NodeState.HIDDEN) {
            // Hidden nodes never draw their form - only a deep silhouette, and only inside a hidden region
            if (hiddenRegion) {
                batch.add(SpriteBatch.Layer.FRAME, GraphRenderer.frameTex(node.frame()),
                        cx, cy, radius, 0, SILHOUETTE_TINT[0], SILHOUETTE_TINT[1], SILHOUETTE_TINT[2], 1f);
            }
            return;
        }
        // Below the detail threshold the decorative layers are skipped
        boolean detail = radius >= DETAIL_RADIUS;
        boolean held = held(state);
        // The well goes first, so the node draws on top of it
        if (detail && node.traits().amplifiesNeighbours()) {
            drawGravityWell(batch, cx, cy, radius, held, time);
        }
        // An unheld portal draws a swirl only while portalActive is set.
        if (detail && node.type() == NodeType.PORTAL && (portalActive || held)) {
            drawPortalSwirl(batch, cx, cy, radius, portalActive, time);
        }
        // A disabled node never glows, whatever its state.
        if (!disabled) {
            drawGlow(batch, state, affordable, cx, cy, radius, time);
        }
        // Disabled overrides the state shade, so a disabled affordable node is as dim as a locked
        // one.
        float shade = disabled ? DISABLED_SHADE : shade(state, affordable);
        float[] tint = hiddenRegion ? HIDDEN_TINT : NO_TINT;
        // Example: an unaffordable available node in a hidden region gives 0.7 * {0.72, 0.5, 1} =
        // {0.504, 0.35, 0.7}.
        float c0 = shade * tint[0], c1 = shade * tint[1], c2 = shade * tint[2];
        // Frame and icon share the same shaded tint
        batch.add(SpriteBatch.Layer.FRAME, GraphRenderer.frameTex(node.frame()), cx, cy, radius,
                0, c0, c1, c2, 1f);
        if (radius >= MIN_ICON_RADIUS) {
            batch.add(SpriteBatch.Layer.ICON, GraphRenderer.iconTex(node.icon()), cx, cy,
                    radius * iconScale(node, radius), 0, c0, c1, c2, 1f);
        }
        // The lens is added after the icon, on the front layer, so it overlays the node art.
        if (detail && node.traits().amplifiesNeighbours()) {
            drawLens(batch, cx, cy, radius, held, time);
        }
        // State marks ignore the detail flag; only the lock mark checks its own size.
        drawStateMark(batch, state, cx, cy, radius, time);
        if (detail && ranks.shown()) {
            drawRankPips(batch, ranks, cx, cy, radius);
        }
        // Foreground rings ride the front layer so they draw over the node art
        if (searchHit) {
            // The search ring at 1.75 radii sits outside the focus ring at 1.5 radii plus 2 px for
            // radii under 8.
            batch.add(SpriteBatch.Layer.FRONT, GraphRenderer.frameTex("ring_search"),
                    cx, cy, radius * 1.75);
        }
        if (focused) {
            batch.add(SpriteBatch.Layer.FRONT, GraphRenderer.frameTex("focus"),
                    cx, cy, radius * 1.5 + 2);
        }
    }

    /**
     * Rank pips as one centred row just under the node: owned ranks, then pending ranks, then empty slots.
     */
    private static void drawRankPips(SpriteBatch batch, Ranks ranks, double cx, double cy, double radius) {
        // Example: radius 20 gives a 4.8 px pip and 6.96 px spacing; radius 8 gives 1.92, raised
        // to 2.5.
        double pipRadius = Math.max(MIN_PIP, radius * PIP_PER_RADIUS);
        double spacing = pipRadius * PIP_SPACING;
        // One straight row, centred on the node
        double startX = cx - spacing * (ranks.max() - 1) / 2.0;
        double pipY = cy + radius * PIP_ORBIT_DROP;
        // Exactly max pips are drawn. Owned plus pending beyond max never adds slots.
        for (int slot = 0; slot < ranks.max(); slot++) {
            batch.add(SpriteBatch.Layer.FRONT, GraphRenderer.frameTex(pipTexture(ranks, slot)),
                    startX + slot * spacing, pipY, pipRadius);
        }
    }

    /**
     * The pip texture for a rank slot: owned ranks first, then pending ranks, the remainder empty.
     */
    private static String pipTexture(Ranks ranks, int slot) {
        if (slot < ranks.owned()) {
            return "rank_pip_owned";
        }
        // If owned is at least max, every slot is owned. Pending ranks fill only the slots after
        // the owned ones.
        return slot < ranks.owned() + ranks.pending() ? "rank_pip_pending" : "rank_pip_empty";
    }

    /**
     * The node glow: a steady ring on allocated nodes and a pulsing ring on affordable available nodes.
     * Strength comes from {@link ClientConfig#GLOW_INTENSITY}; at zero no glow is drawn.
     */
    private static void drawGlow(
            SpriteBatch batch, NodeState state, boolean affordable, double cx, double cy, double radius, double time) {
        // Strength above 1 is clamped through the alpha. At 0 or below neither ring is added.
        float strength = ClientConfig.GLOW_INTENSITY.get().floatValue();
        if (state == NodeState.ALLOCATED && strength > 0) {
            batch.add(SpriteBatch.Layer.GLOW, GraphRenderer.frameTex("ring_allocated"),
                    cx, cy, radius * 1.55, 0, 1f, 1f, 1f, Math.min(1f, 0.85f * strength));
        } else if (state == NodeState.AVAILABLE && affordable && strength > 0) {
            // Affordable available nodes breathe; the pulse freezes under reduced motion
            float breath = ClientConfig.REDUCED_MOTION.get() ? 0.8f : (float) (0.65 + 0.25 * Math.sin(time * 2.4));
            batch.add(SpriteBatch.Layer.GLOW, GraphRenderer.frameTex("ring_available"),
                    cx, cy, radius * 1.4, 0, 1f, 1f, 1f, Math.min(1f, breath * strength));
        }
    }

    /**
     * A portal node's swirl: two counter-rotating rings, spinning faster and pulsing when the portal is
     * active. Frozen under reduced motion.
     */
    private static void drawPortalSwirl(
            SpriteBatch batch, double cx, double cy, double radius, boolean active, double time) {
        boolean frozen = ClientConfig.REDUCED_MOTION.get();
        double outerSpeed = active ? 2.4 : 0.6;
        // Flicker swings 0.4..1.0. It only drives alpha and the inner ring size while the portal
        // is active.
        float flicker = frozen ? 0.8f : (float) (0.7 + 0.3 * Math.sin(time * 3.0));
        float a = active ? flicker : 0.45f;
        batch.add(SpriteBatch.Layer.BACK, GraphRenderer.frameTex("ring_pending"), cx, cy, radius * 1.3,
                frozen ? 0 : time * outerSpeed, PORTAL_TINT[0], PORTAL_TINT[1], PORTAL_TINT[2], a);
        // The inner ring counter-rotates at 0.6 of the outer speed. An active portal's inner
        // radius ranges 1.632..1.68 node radii.
        batch.add(SpriteBatch.Layer.BACK, GraphRenderer.frameTex("ring_pending"), cx, cy,
                radius * (active ? 1.6 + 0.08 * flicker : 1.5), frozen ? 0 : -time * outerSpeed * 0.6,
                PORTAL_TINT[0], PORTAL_TINT[1], PORTAL_TINT[2], a);
    }

    /**
     * The gravity well of an amplifying node: in-fall streamers spiralling inward over a rotating disk. A
     * held node draws at full strength with a faster disk, an unheld one dimmer and slower.
     *
     * <p>The in-fall slices are evenly out of phase so matter streams in continuously, fading in and out
     * along the way. Frozen under reduced motion.
     */
    private static void drawGravityWell(
            SpriteBatch batch, double cx, double cy, double radius, boolean active, double time) {
        boolean frozen = ClientConfig.REDUCED_MOTION.get();
        double diskSpeed = active ? 0.9 : 0.3;
        float strength = active ? 1f : DORMANT_DISK_ALPHA;
        for (int slice = 0; slice < INFALL_LAYERS; slice++) {
            // Example: at 1.2 s slice 0 is at lifetime 0.5 and slice 1 at 0.833. When frozen,
            // every slice sits at 0.5, at the same radius but different angles.
            double lifetime = frozen ? 0.5 : (time / INFALL_DURATION + (double) slice / INFALL_LAYERS) % 1.0;
            // Lifetime 0 gives 2.0 radii and 1 gives 0.9; halfway (1.45) matches the disk radius.
            double streamRadius = radius * (INFALL_START_RADIUS
                    + (INFALL_END_RADIUS - INFALL_START_RADIUS) * lifetime);
            // Fade in from zero, peak halfway, fade out
            float brightness = strength * (float) Math.sin(Math.PI * lifetime);
            // Spiral inward as they fall (negative angle), each phase-offset around the orbit
            batch.add(SpriteBatch.Layer.BACK, GraphRenderer.frameTex("black_hole_infall"), cx, cy, streamRadius,
                    -lifetime * INFALL_SWIRL - slice * 2.1, 1f, 1f, 1f, brightness);
        }
        batch.add(SpriteBatch.Layer.BACK, GraphRenderer.frameTex("black_hole_disk"), cx, cy,
                radius * DISK_PER_RADIUS, frozen ? 0 : -time * diskSpeed, 1f, 1f, 1f, strength);
    }

    /**
     * The lens ring over an amplifying node: brighter when the node is held, slowly rotating and breathing.
     * Fixed under reduced motion.
     */
    private static void drawLens(
            SpriteBatch batch, double cx, double cy, double radius, boolean active, double time) {
        boolean frozen = ClientConfig.REDUCED_MOTION.get();
        // lensBreath spans -1..1, so the ring spans 1.25..1.35 radii. Alpha spans 0.55..0.95 when
        // held and 0.2..0.6 otherwise.
        double lensBreath = frozen ? 0 : Math.sin(time * 1.7);
        batch.add(SpriteBatch.Layer.FRONT, GraphRenderer.frameTex("black_hole_lens"), cx, cy,
                radius * (LENS_PER_RADIUS + LENS_PULSE * lensBreath), frozen ? 0 : time * 0.2,
                1f, 1f, 1f, (active ? 0.75f : 0.4f) + 0.2f * (float) lensBreath);
    }

    /**
     * The icon footprint multiplier: 0.8 for nodes under 8px screen radius, otherwise 0.62 for minor nodes
     * and 0.58 for all other types.
     */
    private static double iconScale(SkillNodeDefinition node, double radius) {
        // Example: a 6 px node draws its icon at 4.8 px; a 20 px minor node draws it at 12.4 px.
        if (radius < SMALL_NODE_ICON_RADIUS) {
            return SMALL_NODE_ICONSCALE;
        }
        return node.type() == NodeType.MINOR ? 0.62 : 0.58;
    }

    /**
     * The default case covers ALLOCATED, PENDING and HIDDEN at full brightness. Outside high
     * contrast a locked node matches the disabled dim.
     */
    private static float shade(NodeState state, boolean affordable) {
        boolean hc = ClientConfig.HIGH_CONTRAST.get();
        return switch (state) {
            case LOCKED -> hc ? 0.66f : DISABLED_SHADE;
            case CONFLICTING, SEALED -> hc ? 0.72f : 0.5f;
            case AVAILABLE -> affordable ? 1f : 0.7f;
            default -> 1f;
        };
    }

    /**
     * State marks: a lock glyph at the lower right of large locked nodes, a conflict or seal mark over the
     * node, and a rotating ring around pending nodes. Each scales with the node.
     */
    private static void drawStateMark(SpriteBatch batch, NodeState state, double cx, double cy, double radius, double time) {
        switch (state) {
            case LOCKED -> {
                // Small nodes stay clean
                if (radius > DETAIL_RADIUS) {
                    batch.add(SpriteBatch.Layer.FRONT, GraphRenderer.frameTex("mark_locked"),
                            cx + radius * 0.62, cy + radius * 0.62, Math.max(3, radius * 0.42));
                }
            }
            case CONFLICTING -> batch.add(SpriteBatch.Layer.FRONT, GraphRenderer.frameTex("mark_conflict"),
                    cx, cy, radius * 0.9);
            case SEALED -> batch.add(SpriteBatch.Layer.FRONT, GraphRenderer.frameTex("mark_sealed"),
                    cx, cy, radius * 0.9);
            // The pending ring turns at 0.8 per second and stops under reduced motion.
            case PENDING -> batch.add(SpriteBatch.Layer.FRONT, GraphRenderer.frameTex("ring_pending"),
                    cx, cy, radius * 1.35, ClientConfig.REDUCED_MOTION.get() ? 0 : time * 0.8,
                    1f, 1f, 1f, 1f);
            default -> {
            }
        }
    }

    /**
     * Draws a frame centered at a screen position. {@code radius} is the screen radius.
     */
    public static void draw(GuiGraphics gfx, ResourceLocation frame, double cx, double cy, double radius) {
        gfx.pose().pushPose();
        gfx.pose().translate(cx - radius, cy - radius, 0);
        // Example: radius 8 gives scale 0.5, so the 32-texel frame covers 16 px, centred on (cx,
        // cy).
        float scale = (float) (2 * radius / TEXTURE_SIZE);
        gfx.pose().scale(scale, scale, 1f);
        gfx.blit(frame, 0, 0, 0, 0, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
        gfx.pose().popPose();
    }

}
