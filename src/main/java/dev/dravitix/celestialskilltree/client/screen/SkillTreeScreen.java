package dev.dravitix.celestialskilltree.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dravitix.celestialskilltree.client.ClientRequests;
import dev.dravitix.celestialskilltree.client.ClientSetup;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.client.TreeKeys;
import dev.dravitix.celestialskilltree.client.render.BackgroundRenderer;
import dev.dravitix.celestialskilltree.client.render.GraphRenderer;
import dev.dravitix.celestialskilltree.client.render.Palette;
import dev.dravitix.celestialskilltree.client.render.SpriteBatch;
import dev.dravitix.celestialskilltree.client.sound.TreeSounds;
import dev.dravitix.celestialskilltree.config.ClientConfig;
import dev.dravitix.celestialskilltree.effects.BorrowedNodes;
import dev.dravitix.celestialskilltree.graph.NodeType;
import dev.dravitix.celestialskilltree.graph.Sector;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.graph.Vec2;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.AllocationService;
import dev.dravitix.celestialskilltree.progression.PathFinder;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.RefundService;
import dev.dravitix.celestialskilltree.progression.RejectReason;
import dev.dravitix.celestialskilltree.progression.ToggleService;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.lwjgl.glfw.GLFW;

/**
 * The constellation chart: pan and zoom over the server's graph on a
 * starfield surface, two-step allocation — a click marks a node pending,
 * confirm sends {@code ConfirmAllocation} with the exact request — plus the
 * components layered on the canvas: the stats panel, the live search, the
 * opening reveal and the allocation confirmation sparks.
 *
 * <p>Rendering only: every eligibility and cost fact comes from
 * {@link AllocationService}.
 */
public final class SkillTreeScreen extends Screen {

    /** Cursor travel (px at window scale) before a button-hold is a pan. */
    private static final double DRAG_THRESHOLD_WINDOW_PX = 4.0;
    /** Extra hit radius beyond the rim, in GUI px. */
    private static final double HIT_MARGIN_GUI_PX = 2.0;
    /** How long an acceptance/rejection reason stays on screen. */
    private static final long MESSAGE_MILLIS = 4_000L;
    /** Minimum search text length — below it the search dims nothing. */
    private static final int MIN_SEARCH_LENGTH = 2;

    /** Zoom the camera opens at when centred on the starting root. */
    private static final double OPENING_ZOOM = 0.6;

    /** Viewport padding around the region bounds when fitting, in GUI px. */
    private static final double FIT_PADDING = 40.0;
    /** Scrolling right of this fraction of the width scrolls the stats panel. */
    private static final double STATS_PANEL_LEFT_FRACTION = 0.62;
    /** Focus hops reject neighbours behind the travel direction below this cosine. */
    private static final double MIN_FOCUS_DIRECTION_COSINE = 0.5;
    /** Focus prefers the tree's own links over merely nearby stars. */
    private static final double NEIGHBOUR_FOCUS_BONUS = 15.0;
    /** Search hops zoom in to at least this reading size. */
    private static final double FOCUS_ZOOM = 1.0;
    /** Frame time cap for held-key panning, so a stalled frame never becomes a camera lurch. */
    private static final double MAX_FRAME_SECONDS = 0.1;
    /** Rise of the zoom readout above the bottom margin. */
    private static final int ZOOM_LABEL_RISE = 8;
    /** Head pitch while stargazing under the real sky. */
    private static final float STARGAZING_PITCH = -70.0f;
    /** Over a real sky the chart stays legible, never opaque. */
    private static final int REAL_SKY_TINT = 0x40050C10;

    /** Tooltip width bounds; the card wraps at about half the screen. */
    private static final int MIN_TOOLTIP_WIDTH = 120;
    private static final int MAX_TOOLTIP_WIDTH = 260;
    /** The stats card recomputes at most twice a second. */
    private static final long STATS_REFRESH_MILLIS = 500L;

    /** Which panel sits over the canvas. */
    enum Panel {
        NONE, STATS, RESET, DISCARD, DEPENDENTS, REFUND, HELP;

        /**
         * STATS overlays the canvas without taking input; every other panel is modal.
         */
        boolean isModal() {
            return this != NONE && this != STATS;
        }
    }

    /** The TransactionResult lines that earn the point-purchase sound. */
    private static final Set<String> POINT_BOUGHT_MESSAGES = Set.of(
            "message.celestialskilltree.point_bought",
            "message.celestialskilltree.points_bought");

    final Camera camera = new Camera();
    private final SpriteBatch sprites = new SpriteBatch();
    /** The toolbar and HUD islands, wired to this screen's actions. */
    private final TreeHud hud = new TreeHud(new TreeHud.Actions() {
        @Override public void buy(int count) { SkillTreeScreen.this.buyPoints(count); }
        @Override public void toggleStats() {
            SkillTreeScreen.this.panel = SkillTreeScreen.this.panel == Panel.STATS
                    ? Panel.NONE : Panel.STATS;
        }
        @Override public void confirm() { SkillTreeScreen.this.confirm(); }
        @Override public void cancel() { SkillTreeScreen.this.cancelPending(); }
        @Override public void openCommunity() {
            SkillTreeScreen.this.minecraft.setScreen(new CommunityScreen(SkillTreeScreen.this));
        }
        @Override public void openSign() {
            SkillTreeScreen.this.minecraft.setScreen(new BirthSignScreen(SkillTreeScreen.this));
        }
        @Override public void toggleHiddenRegion() { SkillTreeScreen.this.toggleHiddenRegion(); }
        @Override public void home() { SkillTreeScreen.this.home(); }
        @Override public void fit() { SkillTreeScreen.this.fit(); }
        @Override public void toggleHelp() {
            SkillTreeScreen.this.panel = SkillTreeScreen.this.panel == Panel.HELP
                    ? Panel.NONE : Panel.HELP;
        }
        @Override public void search(String query) { SkillTreeScreen.this.onSearch(query); }
    });

    /** The stats panel's cached lines. */
    private List<Component> statsCache = List.of();
    /**
     * An empty key never equals a real three-part key, so the first statsLines call always
     * computes.
     */
    private List<Object> statsKey = List.of();
    private long statsAt;

    final PendingSelection pending = new PendingSelection();
    /** Canvas node ids the search found; it dims everything else. */
    private final Set<String> searchHits = new LinkedHashSet<>();
    /** Draws the open panel and routes its clicks. */
    private final PanelRenderer panelRenderer = new PanelRenderer();

    private final long openedAt = Util.getMillis();
    private final OpeningReveal reveal = new OpeningReveal();
    private final ConfirmSparks sparks = new ConfirmSparks();
    /** The opening sound plays once per screen instance. */
    private boolean openingSoundPlayed;
    /** Confirmed node ids awaiting the server's accept/reject for the sparks. */
    private List<String> confirming = List.of();

    /** Recomputed lazily from the stores — see {@link #statesDirty}. */
    NodeStates nodeStates = NodeStates.EMPTY;
    /**
     * The screen starts dirty, so the first frame with both stores computes the states.
     */
    boolean statesDirty = true;
    /** Placed once after the first sync (root-centred) — not before. */
    boolean cameraPlaced;
    private int seenGraphRevision = -1;
    private long seenStateRevision = -1;
    /** The panel currently over the canvas. */
    Panel panel = Panel.NONE;
    /** Dependents panel content: the node asked about and its pending dependents. */
    private String dependentsOf;
    private Set<String> dependents = Set.of();
    /** Refund panel: the allocated node asked about and its verified plan. */
    private String refundOf;
    private RefundService.Plan refundPlan;
    /** The node under the cursor. */
    private String hoverId;
    /** The keyboard focus: the last touched or hopped-to node. */
    private String focusId;
    /** Memoised route preview for the hovered locked node. */
    private String routeFor;
    private Optional<PathFinder.Route> route = Optional.empty();

    /** The rich tooltip card, rebuilt only when its facts change. */
    private TooltipCard tooltipCache;
    /** The facts the cached tooltip was built from. */
    private List<Object> tooltipKey = List.of();

    /** key -> action; rebound keys are matched live in {@link #treeKeyPressed}. */
    private final Map<KeyMapping, Runnable> keyActions = new LinkedHashMap<>();

    private boolean syncRequested;
    private long lastFrameAt = Util.getMillis();
    private boolean pressed;
    /** Whether the current press has moved far enough to pan. */
    private boolean dragging;
    private int pressButton;
    private double pressX;
    private double pressY;
    /** Feedback line shown above the bottom bar, until the deadline. */
    private Component message;
    private long messageUntil;
    /** Current search hit navigation position; -1 = before the first hit. */
    private int searchIndex = -1;
    /** Looking up at the real stars: pitch before we tilted the head. */
    private boolean stargazing;
    private float pitchBeforeStargazing;

    /**
     * Simulated cursor position in GUI px: when set, rendering and hover
     * hit-testing use it instead of the real mouse. NaN = off.
     */
    double simulatedMouseX = Double.NaN;
    double simulatedMouseY = Double.NaN;

    public SkillTreeScreen() {
        super(Component.translatable("gui.celestialskilltree.title"));
        bindKeys();
    }

    /** The canvas-scoped rebindable actions. */
    private void bindKeys() {
        // Undo and redo report whether the selection moved, and only a move refreshes and plays a
        // sound.
        keyActions.put(TreeKeys.UNDO, () -> travelPending(pending.undo()));
        keyActions.put(TreeKeys.REDO, () -> travelPending(pending.redo()));
        keyActions.put(TreeKeys.SEARCH, this::focusSearch);
        keyActions.put(TreeKeys.CONFIRM, this::confirm);
        keyActions.put(TreeKeys.MARK, this::toggleFocused);
        keyActions.put(TreeKeys.TOGGLE, () -> sendToggle(focusId));
        keyActions.put(TreeKeys.HOME, this::home);
        keyActions.put(TreeKeys.FIT, this::fit);
        // Shift reverses the hop direction.
        keyActions.put(TreeKeys.NEXT_HIT, () -> stepSearchHit(hasShiftDown() ? -1 : 1));
        keyActions.put(TreeKeys.HELP, () -> panel = Panel.HELP);
        keyActions.put(TreeKeys.ZOOM_IN, () -> zoomAround(camera.vcx(), camera.vcy(), 1.0));
        keyActions.put(TreeKeys.ZOOM_OUT, () -> zoomAround(camera.vcx(), camera.vcy(), -1.0));
        keyActions.put(TreeKeys.FOCUS_UP, () -> moveFocus(0.0, -1.0));
        keyActions.put(TreeKeys.FOCUS_LEFT, () -> moveFocus(-1.0, 0.0));
        keyActions.put(TreeKeys.FOCUS_DOWN, () -> moveFocus(0.0, 1.0));
        keyActions.put(TreeKeys.FOCUS_RIGHT, () -> moveFocus(1.0, 0.0));
        // Pan keys are consumed here; the panning itself follows the held state each frame.
        List.of(TreeKeys.PAN_UP, TreeKeys.PAN_LEFT, TreeKeys.PAN_DOWN,
                TreeKeys.PAN_RIGHT).forEach(pan -> keyActions.put(pan, () -> { }));
        // The open key also steps back through closeTopmost: panel, then discard prompt, then
        // close.
        keyActions.put(ClientSetup.OPEN_KEY, this::closeTopmost); // the open key closes the chart too
    }

    /**
     * Opens the chart with the player looking up into the real sky, which
     * replaces the drawn starfield.
     */
    public static SkillTreeScreen underTheRealSky() {
        SkillTreeScreen screen = new SkillTreeScreen();
        LocalPlayer player = Minecraft.getInstance().player;
        screen.stargazing = true;
        // The pitch falls back to 0 without a player, and removed() restores that value.
        screen.pitchBeforeStargazing = player == null ? 0.0f : player.getXRot();
        if (player != null) player.setXRot(STARGAZING_PITCH);
        return screen;
    }

    private static MutableComponent text(String key, Object... arguments) {
        return GuiText.of(key, arguments);
    }

    private static MutableComponent error(RejectReason reason) {
        return Component.translatable(reason.translationKey()).withStyle(ChatFormatting.RED);
    }

    /** Callers check that both stores are present before any use. */
    static SkillGraphSnapshot graph() {
        return ClientSkillState.graph().orElseThrow();
    }

    static PlayerSkillState playerState() {
        return ClientSkillState.state().orElseThrow();
    }

    @Override
    public boolean isPauseScreen() {
        return false; // the world keeps turning behind the chart
    }

    @Override
    protected void init() {
        // The listeners are installed on each init and cleared in removed(). State pushes only
        // mark the states dirty, and the recompute waits for the next frame.
        ClientSkillState.setListeners(this::onResult, () -> statesDirty = true);
        statesDirty = true;
        requestSyncOnce();
        playOpeningSoundOnce();
        lookAtTheSky();
        hud.layout(font, width, height, widget -> addRenderableWidget(widget));
        // Keep the camera centre across re-init (resize).
        double centerX = camera.centerX();
        double centerY = camera.centerY();
        camera.setViewport(0, 0, width, height);
        if (cameraPlaced) camera.centerOn(centerX, centerY); // keep the view
        hud.update(pending, nodeStates);
    }

    /** The sync request runs once per screen instance. */
    private void requestSyncOnce() {
        if (syncRequested) return;
        syncRequested = true;
        ClientRequests.send(new Payloads.RequestSync(
                ClientSkillState.graph().map(SkillGraphSnapshot::fingerprint).orElse("")));
    }

    /** Tilts the head up when stargazing. */
    private void lookAtTheSky() {
        if (stargazing && minecraft != null && minecraft.player != null) {
            minecraft.player.setXRot(STARGAZING_PITCH);
        }
    }

    /** Once per screen instance. */
    private void playOpeningSoundOnce() {
        if (openingSoundPlayed) return;
        openingSoundPlayed = true;
        TreeSounds.opened();
    }

    @Override
    public void removed() {
        ClientSkillState.clearListeners();
        // Restore the pitch from before stargazing.
        if (stargazing && minecraft != null && minecraft.player != null) {
            minecraft.player.setXRot(pitchBeforeStargazing);
        }
        super.removed();
    }

    /**
     * The name key of the sector whose node is nearest to the camera centre;
     * empty when the graph is not loaded.
     */
    public String viewedSectorKey() {
        return ClientSkillState.graph().flatMap(graph -> graph.nodes().values().stream()
                        .min(Comparator.comparingDouble(this::distanceToCameraCenter))
                        .flatMap(nearest -> graph.sectors().stream()
                                .filter(sector -> sector.id().equals(nearest.sector()))
                                .findFirst()))
                .map(Sector::nameKey)
                .orElse("");
    }

    private double distanceToCameraCenter(SkillNodeDefinition node) {
        return Math.hypot(node.position().x() - camera.centerX(),
                node.position().y() - camera.centerY());
    }

    /** Once per open, after the first sync: root-centred or fitted. */
    private void placeCamera() {
        // The camera is placed at most once per screen, and never before both stores are ready. It
        // is retried every frame until then.
        if (cameraPlaced || !ClientSkillState.ready()) return;
        cameraPlaced = true;
        if (playerState().startingRoot().isPresent()) {
            camera.zoom = OPENING_ZOOM;
            home();
        } else {
            fit();
        }
    }

    /** Centres the view on one node. */
    void centerOn(SkillNodeDefinition node) {
        camera.centerOn(node.position().x(), node.position().y());
    }

    /** Centres the view on the starting root, or on the origin without one. */
    private void home() {
        ClientSkillState.graph().ifPresent(graph -> ClientSkillState.state()
                .flatMap(PlayerSkillState::startingRoot)
                .flatMap(graph::node)
                .ifPresentOrElse(this::centerOn, () -> camera.centerOn(0, 0)));
    }

    /** Fits the main region into the viewport. */
    void fit() {
        ClientSkillState.graph().flatMap(TreeRegion::main).ifPresent(this::fit);
    }

    /** The viewport fitted to a region's bounds. */
    void fit(TreeRegion region) {
        camera.fit(region.minX(), region.minY(), region.maxX(), region.maxY(), FIT_PADDING);
    }

    /**
     * While the hidden region shows at the camera centre, fits back to the
     * main region; otherwise flies to the hidden region.
     */
    private void toggleHiddenRegion() {
        if (hiddenPresence() > 0.0) {
            fit();
        } else {
            ClientSkillState.graph().flatMap(TreeRegion::hidden).ifPresent(this::fit);
        }
    }

    /** 0..1 emergence of the hidden constellation on the camera centre. */
    private double hiddenPresence() {
        return ClientSkillState.graph().flatMap(TreeRegion::hidden)
                .map(region -> region.presenceAt(camera.centerX(), camera.centerY()))
                .orElse(0.0);
    }

    /** Asks the server to sell {@code count} points. */
    void buyPoints(int count) {
        ClientSkillState.state().ifPresent(state -> {
            ClientRequests.send(new Payloads.BuyPoint(ClientRequests.newRequest(),
                    state.stateRevision(), count));
            hud.update(pending, nodeStates);
        });
    }

    /** Recompute the derived facts if any store mutated since last frame. */
    void refreshStatesIfDirty() {
        if (!statesDirty) return;
        refreshStates();
    }

    private void refreshStates() {
        // The early return leaves statesDirty set, so the refresh is retried every frame until
        // both stores arrive.
        if (ClientSkillState.graph().isEmpty() || ClientSkillState.state().isEmpty()) return;
        SkillGraphSnapshot graph = graph();
        PlayerSkillState state = playerState();
        // This must run before NodeStates.compute, which reads pending.request(). The states must
        // reflect the dropped or trimmed selection.
        dropOutdatedPending(graph, state);
        nodeStates = NodeStates.compute(graph, state, pending.request());
        if (panel == Panel.REFUND) {
            // Re-verified while visible: a state change that breaks the plan closes it.
            refundPlan = RefundService.plan(graph, state, refundOf,
                    ClientSkillState.economy().nodeRefundsEnabled());
            if (!refundPlan.ok()) panel = Panel.NONE;
        }
        refreshSearchHits();
        statesDirty = false;
        // Both caches are dropped so they rebuild from the new node states.
        tooltipCache = null; // rebuild from the fresh facts
        routeFor = null; // re-derive the preview from the new facts
        hud.update(pending, nodeStates);
    }

    /** Re-runs the current search on fresh states, keeping the hit position where possible. */
    private void refreshSearchHits() {
        if (hud.search() == null) return;
        int kept = searchIndex;
        onSearch(hud.search().getValue());
        // Clamped to the new hit count: kept 5 with 3 hits gives 2. With no hits it becomes -1,
        // and a kept -1 stays -1.
        searchIndex = Math.min(kept, searchHits.size() - 1);
    }

    /** Drops the pending selection when the graph changed and trims it when the player state changed. */
    private void dropOutdatedPending(SkillGraphSnapshot graph, PlayerSkillState state) {
        // A -1 revision means no graph was seen yet, so the first refresh never counts as a graph
        // change and keeps the selection.
        boolean graphChanged = seenGraphRevision != -1
                && seenGraphRevision != ClientSkillState.graphRevision();
        if (graphChanged && !pending.isEmpty()) {
            pending.forget();
            flash(text("pending_invalidated"));
        }
        seenGraphRevision = ClientSkillState.graphRevision();
        // Trimming runs once per new state revision, not every refresh, and it runs before the
        // node states are recomputed from the trimmed request.
        if (state.stateRevision() != seenStateRevision) {
            seenStateRevision = state.stateRevision();
            pending.retainValid(graph, state);
        }
    }

    /** A pending plan is affordable only if the WHOLE selection still fits. */
    private boolean affordable(SkillNodeDefinition node, PlayerSkillState state) {
        // The wallet is what remains after the already marked nodes: 10 available with 6 pending
        // leaves 4, so a price-5 node is refused.
        int wallet = state.availablePoints() - nodeStates.pendingCost();
        // The starting hub may be free while the free start is open.
        int price = AllocationService.priceWithFreeStart(graph(), state, pending.nodes(), node);
        return wallet >= price;
    }

    private void flash(Component text) {
        message = text;
        messageUntil = Util.getMillis() + MESSAGE_MILLIS;
    }

    private void onResult(Payloads.TransactionResult result) {
        // Only an accepted allocation forgets the pending selection. A rejection keeps it so the
        // player can adjust and resend.
        if (result.ok() && "message.celestialskilltree.allocated".equals(result.messageKey())) {
            celebrateAllocation();
            pending.forget();
        }
        // Point purchases get their own sound.
        if (result.ok() && POINT_BOUGHT_MESSAGES.contains(result.messageKey())) {
            TreeSounds.pointBought();
        }
        flash(ClientSkillState.message(result)
                .withStyle(result.ok() ? ChatFormatting.GREEN : ChatFormatting.RED));
        // Any accepted result closes the reset and refund panels, since their numbers no longer
        // hold.
        if (result.ok() && (panel == Panel.RESET || panel == Panel.REFUND)) {
            panel = Panel.NONE;
        }
        statesDirty = true;
    }

    /**
     * Allocation accepted: sparks run along the routes to the newly lit nodes,
     * and the confirm sound marks whether a keystone was among them.
     */
    private void celebrateAllocation() {
        if (!ClientSkillState.ready() || confirming.isEmpty()) {
            return;
        }
        SkillGraphSnapshot graph = graph();
        // The allocations before this batch: the current set minus the confirmed nodes.
        Set<String> litBefore = new HashSet<>(playerState().allocations().keySet());
        confirming.forEach(litBefore::remove);
        // A ranked node can appear several times in the request, so duplicates are dropped and
        // each node gets one spark route.
        sparks.start(SparkRoutes.of(graph, litBefore, confirming.stream().distinct().toList()));
        // Confirmed ids missing from the current graph are skipped rather than failing the
        // keystone check.
        TreeSounds.confirmed(confirming.stream().map(graph.nodes()::get)
                .anyMatch(node -> node != null && node.type() == NodeType.KEYSTONE));
        confirming = List.of();
    }

    /** Sends the pending request once, when idle and synced. */
    void confirm() {
        // A second confirm while one is in flight, or before both stores are synced, does nothing.
        if (pending.isEmpty() || ClientSkillState.requestInFlight()
                || !ClientSkillState.ready()) {
            return;
        }
        // The exact request is kept until the server answers, so the sparks follow what was sent,
        // not later edits.
        confirming = pending.request(); // remembered for the confirmation sparks
        ClientRequests.send(new Payloads.ConfirmAllocation(ClientRequests.newRequest(),
                playerState().stateRevision(), ClientSkillState.graphRevision(),
                confirming));
        hud.update(pending, nodeStates);
    }

    /** Undo/redo moved the selection: refresh and play the mark sound. */
    private void travelPending(boolean moved) {
        if (moved) {
            statesDirty = true;
            TreeSounds.nodeMarked();
        }
    }

    private void cancelPending() {
        pending.clear();
        statesDirty = true;
    }

    /** Opens the reset panel. */
    public void openResetPanel() {
        panel = Panel.RESET;
    }

    void sendReset() {
        ClientSkillState.state().ifPresent(state -> ClientRequests.send(
                new Payloads.RequestReset(ClientRequests.newRequest(),
                        state.stateRevision(), ClientSkillState.graphRevision())));
    }

    /** Opens the refund panel with the verified client plan. */
    void openRefundPanel(String nodeId) {
        RefundService.Plan plan = RefundService.plan(graph(), playerState(), nodeId,
                ClientSkillState.economy().nodeRefundsEnabled());
        if (!plan.ok()) {
            flash(error(plan.reason().orElseThrow()));
            return;
        }
        refundOf = nodeId;
        refundPlan = plan;
        panel = Panel.REFUND;
    }

    void sendRefund() {
        // The refund is sent at most once while a request is in flight.
        if (refundOf == null || ClientSkillState.requestInFlight()) return;
        ClientSkillState.state().ifPresent(state -> ClientRequests.send(
                new Payloads.RequestRefund(ClientRequests.newRequest(),
                        state.stateRevision(), ClientSkillState.graphRevision(), refundOf)));
    }

    /** Asks the server to toggle a node on or off, after the client-side check. */
    private void sendToggle(String nodeId) {
        // Without a focused or hovered node, while unsynced, or with a request in flight, the
        // toggle does nothing.
        if (nodeId == null || !ClientSkillState.ready() || ClientSkillState.requestInFlight()) return;
        PlayerSkillState state = playerState();
        Optional<RejectReason> rejection =
                ToggleService.rejection(graph(), state, nodeId);
        if (rejection.isPresent()) {
            flash(error(rejection.get()));
            return;
        }
        ClientRequests.send(new Payloads.ToggleNode(
                ClientRequests.newRequest(), state.stateRevision(),
                ClientSkillState.graphRevision(), nodeId));
    }

    // -- toggle -----------------------------------------------------------------

    /**
     * One left-click, state-driven: allocated -> rank up, the refund panel or
     * a message; pending -> another rank, unmark or the dependents panel;
     * available -> mark pending; locked or conflicting -> the rejection reason,
     * or with Shift ({@code addRoute}) the whole route. Other states do nothing.
     */
    private void toggle(String nodeId, boolean addRoute) {
        if (!ClientSkillState.ready()) return;
        switch (nodeStates.of(nodeId)) {
            case ALLOCATED -> toggleAllocated(nodeId, addRoute);
            case PENDING -> togglePending(nodeId);
            case AVAILABLE -> toggleAvailable(nodeId);
            case LOCKED, CONFLICTING -> toggleLocked(nodeId, addRoute);
            default -> { } // other states: no feedback
        }
    }

    private void toggleAllocated(String nodeId, boolean shiftHeld) {
        if (!shiftHeld && AllocationService.canRankUp(graph(), playerState(), nodeId)) {
            toggleRankUp(nodeId);
        } else if (ClientSkillState.economy().nodeRefundsEnabled()) {
            openRefundPanel(nodeId);
        } else {
            flash(text("already_allocated", Component.translatable(
                    graph().nodes().get(nodeId).nameKey())));
        }
    }

    /** The rank stepper: marks one more rank, or clears the marked ranks once the room is used up. */
    private void toggleRankUp(String nodeId) {
        // When the marked ranks already fill the room, the click clears them instead of adding
        // one. With room 2: first click marks 1, second marks 2, third clears both.
        if (pending.extraRanks(nodeId) >= AllocationService.rankRoom(graph(), playerState(), nodeId)) {
            pending.clearRanks(nodeId); // wraps around
            statesDirty = true;
        } else {
            addPendingRank(nodeId);
        }
    }

    /** Marks one more rank when the points cover it. */
    private void addPendingRank(String nodeId) {
        PlayerSkillState state = playerState();
        // Each extra rank is checked on its own against the wallet left after everything already
        // marked, at the node's per-rank cost.
        if (state.availablePoints() - nodeStates.pendingCost() < graph().nodes().get(nodeId).cost()) {
            flash(error(RejectReason.INSUFFICIENT_POINTS));
        } else {
            pending.addRank(nodeId);
            statesDirty = true;
            TreeSounds.nodeMarked();
        }
    }

    /** Another rank can still be marked on a pending ranked node. */
    private boolean canMarkAnotherRank(String nodeId) {
        return pending.contains(nodeId)
                && graph().nodes().get(nodeId).ranked()
                && pending.extraRanks(nodeId) < AllocationService.rankRoom(graph(), playerState(), nodeId);
    }

    private void togglePending(String clickedId) {
        if (canMarkAnotherRank(clickedId)) {
            addPendingRank(clickedId);
            return;
        }
        // A click on a portal twin unmarks the pending portal it leads to.
        String nodeId = pending.contains(clickedId)
                ? clickedId : graph().portalDestination(clickedId).orElse(clickedId);
        // Removal that would strand other pending nodes goes through the dependents panel instead
        // of silently dropping them.
        Set<String> chain = AllocationService.dependentsOfPendingRemoval(
                graph(), playerState(), pending.nodes(), nodeId);
        if (chain.isEmpty()) {
            pending.remove(nodeId);
            statesDirty = true;
        } else {
            dependentsOf = nodeId;
            dependents = chain;
            panel = Panel.DEPENDENTS;
        }
    }

    private void toggleAvailable(String nodeId) {
        if (affordable(graph().nodes().get(nodeId), playerState())) {
            pending.add(nodeId);
            statesDirty = true;
            TreeSounds.nodeMarked();
        } else {
            flash(error(RejectReason.INSUFFICIENT_POINTS));
        }
    }

    // -- locked nodes and routes ------------------------------------------------

    /**
     * A click on a locked or conflicting node: Shift marks its route, a plain
     * click shows why it cannot be allocated.
     */
    private void toggleLocked(String nodeId, boolean addRoute) {
        if (addRoute) { addRouteTo(nodeId); return; }
        // When eligibility reports no rejection for a node shown as locked or conflicting,
        // not-connected is shown as the reason.
        RejectReason why = AllocationService.eligibility(graph(), playerState(), pending.nodes(), nodeId)
                .map(AllocationService.Rejection::reason).orElse(RejectReason.NOT_CONNECTED);
        flash(error(why));
    }

    /** Marks the node's whole valid route pending in one action, when the points cover it. */
    private void addRouteTo(String nodeId) {
        PlayerSkillState state = playerState();
        Optional<PathFinder.Route> found = PathFinder.route(graph(), state, pending.nodes(), nodeId)
                .filter(PathFinder.Route::valid);
        if (found.isEmpty()) {
            flash(text("route.none").withStyle(ChatFormatting.RED));
            return;
        }
        int cost = found.get().cost();
        int pendingCost = nodeStates.pendingCost();
        if (state.availablePoints() - pendingCost < cost) {
            // The message shows the total the selection would cost with this route against the
            // points the player has.
            flash(text("confirm_tooltip_cost", pendingCost + cost, state.availablePoints())
                    .withStyle(ChatFormatting.RED));
            return;
        }
        pending.addAll(found.get().newNodes());
        statesDirty = true;
        TreeSounds.nodeMarked();
        flash(text("route.added", found.get().newNodes().size(), cost));
    }

    // -- live search ------------------------------------------------------------

    /** Builds the hit set; short text without a filter clears it (nothing dims). */
    private void onSearch(String text) {
        searchHits.clear();
        searchIndex = -1;
        String query = text.trim().toLowerCase(Locale.ROOT);
        boolean byText = query.length() >= MIN_SEARCH_LENGTH;
        SearchFilter filter = hud.filter();
        // With short text and no filter the hits stay empty, and nothing dims.
        if (!byText && filter == SearchFilter.ALL) return;
        ClientSkillState.graph().ifPresent(graph -> graph.nodes().values().stream()
                .filter(node -> isVisible(node) && filter.accepts(nodeStates.of(node.id())))
                .filter(node -> !byText || searchableText(graph, node).contains(query))
                .forEach(node -> searchHits.add(node.id())));
    }

    /** Searching when the text is long enough or a filter is set. */
    private boolean searching() {
        return hud.search() != null
                && (hud.search().getValue().trim().length() >= MIN_SEARCH_LENGTH
                || hud.filter() != SearchFilter.ALL);
    }

    /** Hidden nodes are never shown, found or focused. */
    private boolean isVisible(SkillNodeDefinition node) {
        return nodeStates.of(node.id()) != NodeState.HIDDEN;
    }

    /** Matching covers name, description, sector, tags and effects. */
    private static String searchableText(SkillGraphSnapshot graph, SkillNodeDefinition node) {
        return (SkillTexts.name(node).getString() + " " + SkillTexts.description(node).getString()
                + " " + sectorName(graph, node) + " " + String.join(" ", node.tags())
                + " " + effectText(node))
                .toLowerCase(Locale.ROOT);
    }

    private static String sectorName(SkillGraphSnapshot graph, SkillNodeDefinition node) {
        return graph.sectors().stream()
                .filter(sector -> sector.id().equals(node.sector()))
                .findFirst()
                .map(sector -> Component.translatable(sector.nameKey()).getString())
                .orElse("");
    }

    /** The text of the node's effect lines. */
    private static String effectText(SkillNodeDefinition node) {
        return SkillTexts.effectLines(node).stream()
                .map(line -> line.text().getString())
                .collect(Collectors.joining(" "));
    }

    /** Steps through the hits in either direction. */
    private void stepSearchHit(int direction) {
        if (searchHits.isEmpty()) return;
        List<String> hits = List.copyOf(searchHits);
        // From the -1 start, forward lands on the first hit (floorMod(0, n)) and backward on the
        // last one (floorMod(-1, n) = n - 1). After that the index wraps both ways.
        int start = searchIndex < 0 && direction < 0 ? 0 : searchIndex;
        searchIndex = Math.floorMod(start + direction, hits.size());
        if (camera.zoomValue() < FOCUS_ZOOM) {
            // Zoom in to reading size, capped by the configured maximum.
            camera.zoom = Math.min(FOCUS_ZOOM, ClientConfig.ZOOM_MAX.get());
        }
        focus(hits.get(searchIndex));
    }

    private void focus(String nodeId) {
        focusId = nodeId;
        ClientSkillState.graph().flatMap(graph -> graph.node(nodeId)).ifPresent(node -> {
            centerOn(node);
            narrate(node);
        });
    }

    /** Screen readers hear the focused node's name, state and description. */
    private void narrate(SkillNodeDefinition node) {
        // Narration runs only while the narrator is active.
        if (minecraft == null || !minecraft.getNarrator().isActive()) return;
        String stateKey = "state." + nodeStates.of(node.id()).name().toLowerCase(Locale.ROOT);
        minecraft.getNarrator().sayNow(SkillTexts.name(node).append(". ")
                .append(text(stateKey)).append(". ").append(SkillTexts.description(node)));
    }

    /**
     * Hop focus toward an arrow-key direction (screen coordinates, y down):
     * the best visible node in that direction, cone-filtered, distance with a
     * link-preferring bonus. Without a focus, focuses the starting root or the
     * first root.
     */
    private void moveFocus(double directionX, double directionY) {
        if (ClientSkillState.graph().isEmpty()) return;
        SkillGraphSnapshot graph = graph();
        // Without a valid focus, the first hop focuses the starting root, or the graph's first
        // root without one, instead of moving.
        if (focusId == null || !graph.contains(focusId)) {
            focus(ClientSkillState.state().flatMap(PlayerSkillState::startingRoot)
                    .orElse(graph.roots().get(0)));
            return;
        }
        SkillNodeDefinition current = graph.nodes().get(focusId);
        String best = null;
        double bestScore = Double.MAX_VALUE;
        for (SkillNodeDefinition candidate : graph.nodes().values()) {
            // Hidden candidates get the worst score and are never chosen.
            double score = isVisible(candidate)
                    ? focusScore(graph, current, candidate, directionX, directionY)
                    : Double.MAX_VALUE;
            if (score < bestScore) {
                bestScore = score;
                best = candidate.id();
            }
        }
        if (best != null) focus(best);
    }

    /** Lower is better: cone-filtered distance, bonus for a real link. */
    private static double focusScore(SkillGraphSnapshot graph, SkillNodeDefinition current,
                                     SkillNodeDefinition candidate, double directionX, double directionY) {
        double offsetX = candidate.position().x() - current.position().x();
        double offsetY = candidate.position().y() - current.position().y();
        double distance = Math.hypot(offsetX, offsetY);
        if (distance < 1e-6) return Double.MAX_VALUE;
        // Only candidates within 60 degrees of the pressed direction count (cosine at least 0.5);
        // a node at the same spot, including the current one, was already excluded above.
        double cosine = (offsetX * directionX + offsetY * directionY) / distance;
        if (cosine < MIN_FOCUS_DIRECTION_COSINE) return Double.MAX_VALUE;
        boolean neighbour = graph.neighbours(current.id()).contains(candidate.id());
        // Off-axis hops cost more: a node 40 px straight ahead scores 40, one 30 px away at 60
        // degrees scores 30 × 1.5 = 45. A linked neighbour subtracts 15, so that 45 drops to 30
        // and wins. Scores may go negative, and the lowest still wins.
        return distance * (2.0 - cosine) - (neighbour ? NEIGHBOUR_FOCUS_BONUS : 0.0);
    }

    // -- hit testing ------------------------------------------------------------

    /** The nearest visible node under the cursor (rim + small margin), or none. */
    private String nodeAt(double mouseX, double mouseY) {
        if (ClientSkillState.graph().isEmpty() || !camera.inViewport(mouseX, mouseY)
                || hud.covers(mouseX, mouseY)) {
            return null;
        }
        String nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (SkillNodeDefinition node : graph().nodes().values()) {
            double distance = Math.hypot(mouseX - camera.toScreenX(node.position().x()),
                    mouseY - camera.toScreenY(node.position().y()));
            double reach = GraphRenderer.screenRadius(node, camera) + HIT_MARGIN_GUI_PX;
            // The closest visible node within its own rim plus 2 px wins when hit areas overlap.
            if (isVisible(node) && distance <= reach && distance < nearestDistance) {
                nearestDistance = distance;
                nearest = node.id();
            }
        }
        return nearest;
    }

    // -- input ------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While a modal panel is up, neither the HUD widgets nor the chart see clicks.
        if (panel.isModal()) {
            panelRenderer.click(mouseX, mouseY);
            return true; // a modal panel takes every click
        }
        // The HUD (search, buttons) takes the click first. Clicking elsewhere
        // releases the search focus — the query stays, the filter stays.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (hud.search().isFocused()) {
            hud.search().setFocused(false);
            setFocused(null);
        }
        if (hud.covers(mouseX, mouseY)) {
            // A click on a HUD island never reaches the chart.
            return true;
        }
        // Right-click outside the chart finds no node, and sendToggle ignores null.
        if (button == 1) { // right: toggle the node on or off
            sendToggle(nodeAt(mouseX, mouseY));
            return true;
        }
        boolean panButton = button == 0 || button == 2; // left or middle drag pans
        if (camera.inViewport(mouseX, mouseY) && panButton) {
            pressed = true;
            dragging = false;
            pressButton = button;
            pressX = mouseX;
            pressY = mouseY;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (pressed && button == pressButton) {
            // The threshold is given in window px and converted to GUI px, so 4 window px at GUI
            // scale 2 is 2 GUI px. The max(1.0, …) keeps a scale below 1 from raising it above 4.
            double threshold = DRAG_THRESHOLD_WINDOW_PX / Math.max(1.0, Minecraft.getInstance().getWindow().getGuiScale());
            // The flag only ever turns on during a press: once the cursor passes the threshold,
            // coming back near the press point still pans, and the release won't count as a click.
            dragging |= Math.hypot(mouseX - pressX, mouseY - pressY) > threshold;
            if (dragging) camera.pan(dragX, dragY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (pressed && button == pressButton) {
            pressed = false;
            // Only a left press that never became a drag counts as a node click. A middle press
            // only ever pans.
            String clicked = !dragging && button == 0 ? nodeAt(mouseX, mouseY) : null;
            if (clicked != null) {
                focusId = clicked; // keyboard hops continue from the clicked node
                toggle(clicked, hasShiftDown());
            }
            dragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the area right of 62% of the width scrolls the stats panel; the rest still zooms.
        if (panel == Panel.STATS && mouseX > width * STATS_PANEL_LEFT_FRACTION) {
            panelRenderer.scroll(scrollY); // the stats panel scrolls, not the canvas
            return true;
        }
        if (camera.inViewport(mouseX, mouseY) && scrollY != 0) {
            zoomAround(mouseX, mouseY, scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Zooms by {@code steps} configured steps around a screen point. */
    private void zoomAround(double screenX, double screenY, double steps) {
        // The floor never exceeds the current zoom, so a fitted view below the
        // configured minimum is not corrected.
        double minZoom = Math.min(ClientConfig.ZOOM_MIN.get(), camera.zoomValue());
        // The factor is the step raised to the signed step count. With step 1.1, one scroll down
        // (-1) divides the zoom by 1.1.
        camera.zoomAt(screenX, screenY, Math.pow(ClientConfig.ZOOM_STEP.get(), steps),
                minZoom, ClientConfig.ZOOM_MAX.get());
    }

    private static boolean isEnter(int key) {
        return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // The Escape order is: leave the search field, then close a panel, then ask about pending
        // marks, then close the screen.
        if (key == GLFW.GLFW_KEY_ESCAPE && hud.search().isFocused()) {
            hud.search().setFocused(false);
            setFocused(null);
            return true; // the first escape leaves the search, not the screen
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            closeTopmost();
            return true; // a dirty pending selection asks before closing
        }
        if (hud.search().isFocused()) {
            // Enter steps through the search hits.
            if (isEnter(key)) {
                stepSearchHit(hasShiftDown() ? -1 : 1);
                return true;
            }
            return hud.search().keyPressed(key, scanCode, modifiers);
        }
        // This check comes before the modal swallow below; otherwise the help key could not close
        // help.
        if (panel == Panel.HELP && TreeKeys.matches(TreeKeys.HELP, key, scanCode)) {
            closePanel(); // the help key closes help too
            return true;
        }
        if (panel.isModal()) {
            // Enter activates the panel's safe action.
            if (isEnter(key)) panelRenderer.activateSafe();
            return true; // a modal panel swallows every other key
        }
        // The chart's bindings take precedence over the base screen's keys.
        return treeKeyPressed(key, scanCode) || super.keyPressed(key, scanCode, modifiers);
    }

    /** Escape closes the panel, then asks before discarding pending marks, then closes the screen. */
    private void closeTopmost() {
        if (panel != Panel.NONE) {
            panel = Panel.NONE;
        } else if (!pending.isEmpty()) {
            panel = Panel.DISCARD;
        } else {
            onClose();
        }
    }

    /** Keypad Enter confirms; the rest goes through the rebindable actions. */
    private boolean treeKeyPressed(int key, int scanCode) {
        // Keypad Enter always confirms, ahead of and regardless of the rebindable keys.
        if (key == GLFW.GLFW_KEY_KP_ENTER) {
            confirm();
            return true;
        }
        for (Map.Entry<KeyMapping, Runnable> binding : keyActions.entrySet()) {
            // The bindings are checked in insertion order, and the first match runs, so two
            // actions sharing a key resolve to the earlier one.
            if (TreeKeys.matches(binding.getKey(), key, scanCode)) {
                binding.getValue().run();
                return true;
            }
        }
        return false;
    }

    /** The focused node is the keys' subject. */
    private void toggleFocused() {
        if (focusId != null) toggle(focusId, hasShiftDown());
    }

    private void focusSearch() {
        setFocused(hud.search()); // first press focuses, click elsewhere blurs
        hud.search().setFocused(true);
    }

    /** Continuous pan of the currently held pan keys. */
    private void panWithHeldKeys() {
        long now = Util.getMillis();
        // lastFrameAt advances even when panning is blocked below, so resuming never replays the
        // blocked time. A stall still moves at most 0.1 s worth of pan.
        double seconds = Math.min(MAX_FRAME_SECONDS, (now - lastFrameAt) / 1000.0);
        lastFrameAt = now;
        // Typing in the search field or a modal panel stops held-key panning.
        if (minecraft == null || hud.search().isFocused() || panel.isModal()) return;
        long window = minecraft.getWindow().getWindow();
        double distance = ClientConfig.PAN_SPEED.get() * seconds;
        // The content moves against the held direction.
        int right = held(TreeKeys.PAN_RIGHT, window) - held(TreeKeys.PAN_LEFT, window);
        int down = held(TreeKeys.PAN_DOWN, window) - held(TreeKeys.PAN_UP, window);
        // Holding right moves the camera content left: at pan speed 300 and a 0.1 s cap, that is a
        // 30 px shift per frame.
        if (right != 0 || down != 0) camera.pan(-right * distance, -down * distance);
    }

    /** Raw hold state of a key mapping, as 0 or 1. */
    private static int held(KeyMapping mapping, long window) {
        return TreeKeys.held(mapping, window) ? 1 : 0;
    }

    // -- rendering --------------------------------------------------------------

    /** The render-time mouse: swapped to the simulated position when set. */
    private int renderMouseX(int mouseX) { return Double.isNaN(simulatedMouseX) ? mouseX : (int) simulatedMouseX; }

    private int renderMouseY(int mouseY) { return Double.isNaN(simulatedMouseY) ? mouseY : (int) simulatedMouseY; }

    /** Seconds since the screen opened, for the animated surfaces. */
    private double secondsOpen() {
        return (Util.getMillis() - openedAt) / 1000.0;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double time = secondsOpen();
        if (stargazing) {
            // The sky is the surface; only a tint keeps the chart legible.
            graphics.fill(0, 0, width, height, REAL_SKY_TINT);
        } else {
            BackgroundRenderer.render(graphics, width, height, camera.centerX(), camera.centerY(), time);
        }
        BackgroundRenderer.veil(graphics, width, height, hiddenPresence());
        // Refreshing comes before placeCamera, so the first placement sees the synced state and
        // its starting root.
        refreshStatesIfDirty();
        placeCamera();
        if (ClientSkillState.graph().isEmpty() || ClientSkillState.state().isEmpty()) {
            graphics.drawCenteredString(font, text("loading"), width / 2, height / 2, Palette.TEXT);
            // The HUD islands are drawn before the early return, so they show even before the
            // sync.
            hud.renderIslands(graphics); // the HUD islands draw before the sync too
            return;
        }
        SkillGraphSnapshot graph = graph();
        PlayerSkillState state = playerState();
        // A modal panel suppresses hover, and with it the tooltip and the route preview.
        hoverId = panel.isModal() ? null : nodeAt(renderMouseX(mouseX), renderMouseY(mouseY));
        Vec2 origin = revealOrigin(graph, state);
        GraphRenderer.Fade fade = reveal.fade(origin.x(), origin.y());
        // The whole surface scissors to the viewport.
        graphics.enableScissor((int) camera.left(), (int) camera.top(), (int) camera.right(), (int) camera.bottom());
        GraphRenderer.edges(graphics, graph, camera, nodeStates::of, routePreview(graph, state), fade);
        GraphRenderer.portalLinks(graphics, graph, camera, nodeStates::of, fade, time);
        // Hovering a portal highlights it and its twin.
        Set<String> portals = activePortals(graph);
        int wallet = state.availablePoints() - nodeStates.pendingCost();
        boolean freeStart = AllocationService.freeStartOpen(graph, state, pending.nodes());
        for (SkillNodeDefinition node : graph.nodes().values()) {
            boolean active = node.id().equals(focusId) || node.id().equals(hoverId);
            // A root costs nothing while the free start is open. Every other node is judged
            // against the wallet left after the pending marks, with the same rule as affordable(),
            // node by node.
            boolean affordable = wallet >= (freeStart && node.isRoot() ? 0
                    : AllocationService.priceOf(graph, node, state::isAllocated));
            GraphRenderer.node(sprites, node, camera, nodeStates.of(node.id()), affordable,
                    active, searchHits.contains(node.id()), portals.contains(node.id()),
                    state.isDisabled(node.id()), ranksOf(node, state), fade, time);
        }
        sprites.draw(graphics);
        // The sparks draw with default blending, and blending is switched off again before the
        // HUD.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        sparks.render(graphics, camera);
        // Reset the colour so sprite alpha does not leak into the overlay pass.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
        graphics.disableScissor();
        hud.renderIslands(graphics);
    }

    /** Allocated and marked ranks of a ranked node. */
    private GraphRenderer.Ranks ranksOf(SkillNodeDefinition node, PlayerSkillState state) {
        int marked = pending.marked(node.id());
        return node.ranked()
                ? new GraphRenderer.Ranks(state.rank(node.id()), marked, node.maxRank())
                : GraphRenderer.Ranks.NONE;
    }

    /**
     * The reveal grows from the starting root; the viewport centre is its
     * fallback before the root is known.
     */
    private Vec2 revealOrigin(SkillGraphSnapshot graph, PlayerSkillState state) {
        // The reveal origin is in screen coordinates, so it follows the camera.
        return state.startingRoot().flatMap(graph::node)
                .map(hub -> new Vec2(camera.toScreenX(hub.position().x()),
                        camera.toScreenY(hub.position().y())))
                .orElse(new Vec2(camera.vcx(), camera.vcy()));
    }

    /** The hovered portal and, if known, its twin. */
    private Set<String> activePortals(SkillGraphSnapshot graph) {
        if (hoverId == null) return Set.of();
        return graph.portalDestination(hoverId)
                .<Set<String>>map(twin -> Set.of(hoverId, twin))
                .orElse(Set.of());
    }

    /**
     * Hovering a locked, conflicting or sealed node shows its whole valid
     * route as an overlay. Empty for every other hover and without a valid
     * route.
     */
    private Set<String> routePreview(SkillGraphSnapshot graph, PlayerSkillState state) {
        NodeState hovered = hoverId == null ? null : nodeStates.of(hoverId);
        // A null hover yields a null state here and returns, so hoverId is non-null below.
        if (hovered != NodeState.LOCKED && hovered != NodeState.CONFLICTING && hovered != NodeState.SEALED) return Set.of();
        // The route is recomputed only when the hovered node changes. refreshStates nulls routeFor
        // to force a recompute after a state change.
        if (!hoverId.equals(routeFor)) {
            routeFor = hoverId;
            route = PathFinder.route(graph, state, pending.nodes(), hoverId);
        }
        if (route.filter(PathFinder.Route::valid).isEmpty()) return Set.of();
        Set<String> preview = new LinkedHashSet<>(route.get().newNodes());
        // Allocated and pending nodes join the preview, so the route's edges that connect to them
        // light up too.
        preview.addAll(state.allocations().keySet());
        preview.addAll(pending.nodes());
        return preview;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int renderX = renderMouseX(mouseX);
        int renderY = renderMouseY(mouseY);
        // The pan is applied before super.render, so the background and nodes draw with this
        // frame's camera.
        panWithHeldKeys();
        super.render(graphics, renderX, renderY, partialTick); // background + widgets
        hud.renderOverlay(graphics, renderX, renderY, searchIndex, searchHits.size(), searching());
        // Zoom readout with two decimals.
        Component zoom = text("zoom",
                String.format(GuiText.locale(), "%.2f×", camera.zoomValue()));
        graphics.drawString(font, zoom, width - font.width(zoom) - 6, height - 6 - ZOOM_LABEL_RISE, Palette.textDim(), true);
        if (message != null && Util.getMillis() < messageUntil) {
            graphics.drawCenteredString(font, message, width / 2, hud.messageY(), Palette.TEXT);
        }
        renderPanel(graphics, renderX, renderY);
        // No node tooltip over the stats panel; modal panels keep it.
        if (hoverId != null && ClientSkillState.ready() && panel != Panel.STATS) {
            renderNodeTooltip(graphics, renderX, renderY);
        }
    }

    /** The node's tooltip card, rebuilt only when its inputs change. */
    private void renderNodeTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        PlayerSkillState state = playerState();
        boolean detailed = ClientConfig.DETAILED_TOOLTIPS.get() || hasShiftDown();
        // The tooltip also rebuilds when Shift toggles detail, the state revision moves or the set
        // of lent nodes changes. The lent set is copied so it compares by value.
        List<Object> key = List.of(hoverId, state.stateRevision(), detailed, lentNodes());
        if (tooltipCache == null || !key.equals(tooltipKey)) {
            tooltipKey = key;
            // The memoised route is reused only when it belongs to the hovered node. Otherwise the
            // card is built without one.
            Optional<PathFinder.Route> hoveredRoute = hoverId.equals(routeFor)
                    ? route : Optional.empty();
            tooltipCache = SkillTooltips.build(graph(), state, pending.request(),
                    graph().nodes().get(hoverId), nodeStates.of(hoverId), nodeStates.pendingCost(),
                    hoveredRoute, detailed);
        }
        // The tooltip width is half the screen minus 12, clamped to 120..260: width 400 gives 188,
        // width 200 gives 120, width 800 gives 260.
        int maxWidth = Math.max(MIN_TOOLTIP_WIDTH, Math.min(MAX_TOOLTIP_WIDTH, width / 2 - 12));
        TooltipPanel.render(graphics, font, tooltipCache, maxWidth, mouseX, mouseY);
    }

    /** Nodes lent to the local player; empty without a player. */
    private Set<String> lentNodes() {
        return minecraft != null && minecraft.player != null
                ? Set.copyOf(BorrowedNodes.lentTo(minecraft.player))
                : Set.of();
    }

    private void renderPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        // The panel renderer is cleared every frame, before any early return.
        panelRenderer.clear();
        if (panel == Panel.NONE || !ClientSkillState.ready()) {
            // The scroll position resets whenever no panel is shown.
            panelRenderer.resetScroll();
            return;
        }
        // The refund plan is checked every frame as well as on refresh, so a plan that no longer
        // applies never draws.
        if (panel == Panel.REFUND && !refundStillValid()) {
            panel = Panel.NONE; // never display untrue numbers
            return;
        }
        panelRenderer.render(graphics, font, panelView(), width, height,
                hud.panelTop(), mouseX, mouseY);
    }

    /** The refund panel only shows while its plan still holds. */
    private boolean refundStillValid() {
        return refundPlan != null && refundPlan.ok()
                && refundOf != null
                && playerState().isAllocated(refundOf)
                && graph().contains(refundOf);
    }

    /**
     * The stats lines, cached with a 500 ms budget (and invalidated the moment
     * the state revision, the pending request or the node states change).
     */
    List<Component> statsLines() {
        // The cache rebuilds immediately when the revision, the request or the node states differ.
        // Otherwise it rebuilds after 500 ms anyway, since the lines also read the live player.
        List<Object> key = List.of(playerState().stateRevision(), pending.request(), nodeStates);
        long now = Util.getMillis();
        if (!key.equals(statsKey) || now - statsAt > STATS_REFRESH_MILLIS) {
            statsCache = StatsPanel.lines(Minecraft.getInstance().player,
                    playerState(), graph(), pending.request(), nodeStates.pendingCost());
            statsKey = key;
            statsAt = now;
        }
        return statsCache;
    }

    private PanelRenderer.View panelView() {
        Payloads.Economy economy = ClientSkillState.economy();
        return switch (panel) {
            // renderPanel returns before this for NONE, so this case never runs from there.
            case NONE -> throw new IllegalStateException("no panel is open");
            case STATS -> new PanelRenderer.View(statsLines(), List.of(), true);
            case RESET -> modal(PanelContents.reset(graph(), playerState(), economy),
                    new PanelRenderer.Action(text("reset.confirm"), this::sendResetIfIdle, true));
            case DISCARD -> new PanelRenderer.View(
                    PanelContents.discard(pending.request().size(), nodeStates.pendingCost()),
                    List.of(
                            new PanelRenderer.Action(text("discard.discard"), this::discardAndClose, true),
                            new PanelRenderer.Action(text("discard.keep"), this::closePanel, false)),
                    false);
            case DEPENDENTS -> modal(PanelContents.dependents(graph(), dependentsOf, dependents),
                    new PanelRenderer.Action(text("dependents.remove"), this::removeDependentChain, true));
            case REFUND -> modal(PanelContents.refund(graph(), playerState(), refundPlan, economy),
                    new PanelRenderer.Action(text("refund.confirm"), this::sendRefund, true));
            case HELP -> new PanelRenderer.View(PanelContents.help(),
                    List.of(new PanelRenderer.Action(text("close"), this::closePanel, false)), false);
        };
    }

    /** A two-button modal: {@code primary} + Cancel. */
    private PanelRenderer.View modal(List<Component> lines, PanelRenderer.Action primary) {
        return new PanelRenderer.View(lines,
                List.of(primary, new PanelRenderer.Action(text("cancel"), this::closePanel, false)),
                false);
    }

    private void closePanel() {
        panel = Panel.NONE;
    }

    /** Sends the reset unless a request is in flight. */
    private void sendResetIfIdle() {
        if (!ClientSkillState.requestInFlight()) sendReset();
    }

    private void discardAndClose() {
        pending.clear();
        panel = Panel.NONE;
        // The discard panel opens only from closeTopmost, so confirming it finishes that close.
        onClose();
    }

    /** Removes the node plus the whole pending chain that depends on it. */
    private void removeDependentChain() {
        // The dependents set is copied because it may be immutable and must include the asked node
        // too.
        Set<String> removed = new HashSet<>(dependents);
        removed.add(dependentsOf);
        pending.removeAll(removed);
        statesDirty = true;
        panel = Panel.NONE;
    }

    @Override
    public void tick() {
        super.tick();
        // The HUD is rechecked each tick for changes made outside input handlers.
        hud.updateIfChanged(pending, nodeStates);
    }
}
