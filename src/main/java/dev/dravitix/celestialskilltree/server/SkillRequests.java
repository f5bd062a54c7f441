/*
 * Dispatches client-to-server skill requests: each transactional handler opens a request (server
 * player plus rate limit), admits it against the player's state revision, and the graph revision
 * where the action depends on the tree, then calls a progression service and answers with a
 * TransactionResult echoing the request id. Two per-player stores, the de-dup guards and the rate
 * limiter, are keyed by UUID and cleared together by forget on logout. The rate limit is spent
 * before any guard, tree lookup or service is touched. Where an orb is required, it is consumed
 * only after the service has accepted the change. The sync and use-boon handlers skip the envelope
 * and only spend the rate limit.
 */
package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.effects.Triggers;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.AllocationService;
import dev.dravitix.celestialskilltree.progression.CommunityProgress;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.ProgressionService;
import dev.dravitix.celestialskilltree.progression.RefundService;
import dev.dravitix.celestialskilltree.progression.RejectReason;
import dev.dravitix.celestialskilltree.progression.RequestGuard;
import dev.dravitix.celestialskilltree.progression.RespecService;
import dev.dravitix.celestialskilltree.progression.ToggleService;
import dev.dravitix.celestialskilltree.progression.XpMath;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The C2S dispatch layer: validation and rejection plumbing around {@link AllocationService} and
 * the services built on it.
 */
public final class SkillRequests {

    /** requestId de-dup per player. */
    private static final Map<UUID, RequestGuard> GUARDS = new HashMap<>();

    /**
     * One limiter shared by every handler, so sync, use-boon and transactional requests all draw
     * on the same per-player allowance of a 20-tick window.
     */
    private static final RateLimiter LIMITER = new RateLimiter();

    /** Rejections after which the player's state does not need to be resent. */
    private static final Set<RejectReason> STATE_UNCHANGED =
            Set.of(RejectReason.RATE_LIMITED, RejectReason.DUPLICATE_REQUEST);

    private SkillRequests() {}

    /**
     * The guard is created lazily on a player's first admitted request and lives until forget
     * removes it.
     */
    private static RequestGuard guard(ServerPlayer player) {
        return GUARDS.computeIfAbsent(player.getUUID(), id -> new RequestGuard());
    }

    /**
     * Called from the logout handler; a player who reconnects starts with an empty de-dup guard
     * and a fresh rate window.
     */
    public static void forget(ServerPlayer player) {
        GUARDS.remove(player.getUUID());
        LIMITER.forget(player.getUUID());
    }

    // ---- non-transactional handlers -------------------------------------------------------

    public static void onRequestSync(Payloads.RequestSync msg, IPayloadContext ctx) {
        // Sync carries no request id, so a rate-limited sync is dropped silently with no result
        // sent.
        if (!(ctx.player() instanceof ServerPlayer player) || !withinRateLimit(player)) return;

        // Stale only when a graph is loaded and its fingerprint differs from the client's; with no
        // graph loaded nothing is resent but state, which is always sent.
        boolean graphStale = SkillTreeManager.graph()
                .filter(g -> !g.fingerprint().equals(msg.knownFingerprint()))
                .isPresent();
        if (graphStale) SkillService.sendGraph(player);
        SkillService.sendState(player);
    }

    /** The actor of one request: the player plus the ids echoed in its {@link Payloads.TransactionResult}. */
    private record Request(ServerPlayer player, UUID id) {

        /**
         * Every rejection sends the result; all reasons except RATE_LIMITED and DUPLICATE_REQUEST
         * also push fresh state so the client can correct its view.
         */
        void reject(RejectReason reason, Object... args) {
            SkillService.send(player,
                    new Payloads.TransactionResult(id, false, reason.translationKey(), texts(args)));
            if (!STATE_UNCHANGED.contains(reason)) SkillService.sendState(player);
        }

        /**
         * Acceptance always pushes state after the result, since the services have changed it.
         */
        void accept(String messageKey, Object... args) {
            SkillService.send(player,
                    new Payloads.TransactionResult(id, true, messageKey, texts(args)));
            SkillService.sendState(player);
        }

        /**
         * Each argument becomes text through String.valueOf, so the number 150 becomes "150" and a
         * null argument becomes "null".
         */
        private static List<String> texts(Object... args) {
            return Arrays.stream(args).map(String::valueOf).toList();
        }
    }

    /**
     * Opens a request: present only for a server player within the rate limit. A spammer is
     * dropped here before a tree lookup or a de-dup window touches anything.
     */
    private static Optional<Request> open(IPayloadContext ctx, UUID id) {
        // A non-server player gets no answer at all, not even a rejection.
        if (!(ctx.player() instanceof ServerPlayer player)) return Optional.empty();
        Request request = new Request(player, id);
        // A rate-limited request still gets a result carrying its id, but no state push because
        // RATE_LIMITED is in STATE_UNCHANGED.
        if (!withinRateLimit(player)) {
            request.reject(RejectReason.RATE_LIMITED);
            return Optional.empty();
        }
        return Optional.of(request);
    }

    /** The use-boon keybind: the server fires the boon-key trigger for the player. */
    public static void onUseBoon(Payloads.UseBoon msg, IPayloadContext ctx) {
        // Rejections here are silent; the trigger is fired with null as its extra argument.
        if (!(ctx.player() instanceof ServerPlayer player) || !withinRateLimit(player)) return;
        Triggers.fire(player, "celestialskilltree:on_boon_key", null);
    }

    /** Spends a request from the player's allowance. */
    public static boolean withinRateLimit(ServerPlayer player) {
        // The configured maximum is read on every call, so a config reload applies at once. With a
        // maximum of 5, the sixth request within 20 ticks of the window start is refused, and
        // refused requests keep counting.
        return LIMITER.allow(
                player.getUUID(),
                player.serverLevel().getGameTime(),
                ServerConfig.MAX_REQUESTS_PER_SECOND.get());
    }

    /** Admits a request against the player's state revision and the de-dup guard. */
    private static boolean admitted(Request request, long expectedState) {
        // Revision-only variant for buy-point and donate requests: it passes 0 for both graph
        // revisions and false as the last flag.
        long state = ModAttachments.state(request.player()).stateRevision();
        Optional<RejectReason> rejection =
                guard(request.player()).admit(request.id(), expectedState, state, 0L, 0L, false);
        rejection.ifPresent(request::reject);
        return rejection.isEmpty();
    }

    /**
     * Graph-aware variant for confirm, reset, refund and toggle, comparing the client's expected
     * graph revision against SkillTreeManager.revision().
     */
    private static boolean admitted(Request request, long expectedState, int expectedGraph) {
        long state = ModAttachments.state(request.player()).stateRevision();
        Optional<RejectReason> rejection = guard(request.player())
                .admit(
                        request.id(),
                        expectedState,
                        state,
                        expectedGraph,
                        SkillTreeManager.revision(),
                        true);
        // The rejection goes out first, then the graph for the stale-graph case, so the client
        // sees the reason before the new graph arrives.
        rejection.ifPresent(reason -> {
            request.reject(reason);
            // A graph mismatch usually means the client simply missed a reload; resending the
            // graph lets its next attempt go through.
            if (reason == RejectReason.STALE_GRAPH_REVISION) SkillService.sendGraph(request.player());
        });
        return rejection.isEmpty();
    }

    /** The active graph, or a rejection when none is loaded. */
    private static Optional<SkillGraphSnapshot> activeGraph(Request request) {
        // In confirm, refund and toggle this runs before admission, so with no tree loaded the
        // request is rejected TREE_UNAVAILABLE without reaching the guard.
        Optional<SkillGraphSnapshot> graph = SkillTreeManager.graph();
        if (graph.isEmpty()) request.reject(RejectReason.TREE_UNAVAILABLE);
        return graph;
    }

    public static void onBuyPoint(Payloads.BuyPoint msg, IPayloadContext ctx) {
        // Point buying uses the revision-only admission, so it needs no loaded graph.
        open(ctx, msg.requestId())
                .filter(request -> admitted(request, msg.expectedStateRevision()))
                .ifPresent(request -> buyPoints(request, msg.count()));
    }

    /**
     * Buys {@code requestedCount} points in one go. The count is clamped into [1, point limit].
     * The batch is priced against a copy first; the bar pays before the wallet, and only the
     * shortfall is taken from the wallet.
     *
     * @param request the request envelope
     * @param requestedCount how many points to buy; clamped to the configured maximum
     */
    private static void buyPoints(Request request, int requestedCount) {
        ServerPlayer player = request.player();
        PlayerSkillState state = ModAttachments.state(player);
        // Bar balance from level and progress; adding the stored wallet XP means the batch is
        // priced against everything the player can pay with.
        long barXp = XpMath.balance(player.experienceLevel, player.experienceProgress);
        long totalXp = barXp + XpWallets.stored(player);
        ProgressionService.Settings settings = ServerConfig.progression();

        // A request of 0 or less becomes 1; with a point limit of 10, a request for 50 becomes 10.
        int count = Math.clamp(requestedCount, 1, settings.pointLimit());
        // One veto covers the whole batch.
        if (!SkillEvents.allows(new SkillEvents.PointsBuying(player, count))) {
            request.reject(RejectReason.BLOCKED);
            return;
        }

        // Price the batch against a copy first: the real state must not move unless paying succeeds.
        ProgressionService.BulkPurchaseResult outcome = ProgressionService.purchasePoints(
                state.copy(), totalXp, settings, count);
        if (!outcome.ok()) {
            // The rejection reports the price of the next single point at the current purchased
            // count, plus the combined XP.
            request.reject(outcome.reason().orElseThrow(),
                    settings.curve().cost(state.purchasedPoints()), totalXp);
            return;
        }

        // The bar pays first; only the shortfall comes out of the wallet.
        long shortfall = Math.max(0L, outcome.totalCost() - barXp);
        // Example: the batch costs 300 and the bar holds 120, so 180 is taken from the wallet;
        // with 400 on the bar the shortfall is 0 and the wallet is untouched.
        long paid = XpWallets.take(player, shortfall);
        // If the wallet yields only 100 of 180, the bar is set to 120 + 100 = 220, so that XP
        // stays with the player, and the rejection reports 220.
        if (paid < shortfall) {
            // Whatever the wallet did give up lands on the bar.
            PlayerExperience.set(player, barXp + paid);
            request.reject(RejectReason.INSUFFICIENT_XP,
                    settings.curve().cost(state.purchasedPoints()), barXp + paid);
            return;
        }

        // Now applied to the live state with the same XP total and count that the copy was priced
        // with.
        ProgressionService.BulkPurchaseResult result = ProgressionService.purchasePoints(
                state, totalXp, settings, count);
        // The bar keeps bar plus paid minus cost: 120 + 180 - 300 = 0, or 400 + 0 - 300 = 100 when
        // the bar covered it all; PlayerExperience.set recomputes the level.
        PlayerExperience.set(player, barXp + paid - result.totalCost());
        SkillEvents.post(new SkillEvents.PointsBought(player, result.bought(), result.totalCost()));
        // The message key and arguments differ by count: one point gets the singular key with cost
        // and new total, several get the plural key with the count first.
        if (result.bought() == 1) {
            request.accept("message.celestialskilltree.point_bought", result.totalCost(), result.newXpTotal());
        } else {
            request.accept("message.celestialskilltree.points_bought", result.bought(), result.totalCost(),
                    result.newXpTotal());
        }
    }

    public static void onDonate(Payloads.DonateXp msg, IPayloadContext ctx) {
        open(ctx, msg.requestId())
                .filter(request -> admitted(request, msg.expectedStateRevision()))
                .ifPresent(request -> donate(request, msg.amount()));
    }

    private static void donate(Request request, int amount) {
        // The success message reports the amount the donation result accepted, not the amount the
        // client asked for.
        CommunityProgress.Donation result = CommunityTree.donate(request.player(), amount);
        if (result.ok()) {
            request.accept("message.celestialskilltree.donated", result.accepted());
        } else {
            request.reject(result.reason().orElseThrow());
        }
    }

    public static void onConfirm(Payloads.ConfirmAllocation msg, IPayloadContext ctx) {
        // The graph is looked up before admission and reused for allocation, so both work on the
        // same snapshot.
        open(ctx, msg.requestId()).ifPresent(request -> activeGraph(request)
                .filter(graph -> admitted(request, msg.expectedStateRevision(), msg.expectedGraphRevision()))
                .ifPresent(graph -> confirm(request, graph, msg.nodes())));
    }

    private static void confirm(Request request, SkillGraphSnapshot graph, List<String> nodes) {
        // Size is checked before the veto event and allocation; with a maximum of 32, a 40-node
        // batch is rejected with 40 as its argument.
        if (nodes.size() > ServerConfig.MAX_BATCH_SIZE.get()) {
            request.reject(RejectReason.REQUEST_TOO_LARGE, nodes.size());
            return;
        }
        // Listeners may veto the whole batch.
        if (!SkillEvents.allows(new SkillEvents.NodesLearning(request.player(), nodes))) {
            request.reject(RejectReason.BLOCKED);
            return;
        }

        // Allocation runs on the live state; on rejection the message carries the failing node id.
        AllocationService.BatchResult result =
                AllocationService.confirm(graph, ModAttachments.state(request.player()), nodes);
        if (!result.ok()) {
            AllocationService.Rejection why = result.rejection().orElseThrow();
            // The argument is the node id alone, or the node id, a space and the detail when the
            // detail is non-empty.
            request.reject(why.reason(), why.nodeId() + (why.detail().isEmpty() ? "" : " " + why.detail()));
            return;
        }

        // Effects are recomputed before listeners and gestures run; accept then pushes the updated
        // state last.
        EffectEngine.refresh(request.player());
        SkillEvents.post(new SkillEvents.NodesLearned(request.player(), result.nodeIds()));
        Gestures.keystonesLearned(request.player(), graph, result.nodeIds());
        request.accept(
                "message.celestialskilltree.allocated",
                result.accepted().size(),
                result.totalCost());
    }

    public static void onReset(Payloads.RequestReset msg, IPayloadContext ctx) {
        // Reset checks the graph revision but does no activeGraph lookup, so it can run with no
        // tree loaded.
        open(ctx, msg.requestId())
                .filter(request -> admitted(request, msg.expectedStateRevision(), msg.expectedGraphRevision()))
                .ifPresent(SkillRequests::reset);
    }

    private static void reset(Request request) {
        ServerPlayer player = request.player();
        PlayerSkillState state = ModAttachments.state(player);

        // Rejected only when no nodes would be removed and no starting root is set; a root alone
        // is enough to allow a reset.
        if (RespecService.preview(state).isEmpty() && state.startingRoot().isEmpty()) {
            request.reject(RejectReason.NOTHING_TO_RESET);
            return;
        }

        // The orb is resolved before resetAll, so a missing orb rejects with the state untouched.
        Optional<ItemStack> orb = orbToConsume(request, ServerConfig.ORB_REQUIRED_FOR_RESET.get());
        if (orb.isEmpty()) return;

        RespecService.Preview resetPreview = RespecService.resetAll(state);

        // Consumed only after resetAll has run; in the no-orb case the empty stack is left alone.
        consume(orb.get());
        EffectEngine.refresh(player);
        SkillEvents.post(new SkillEvents.BuildReset(player, resetPreview.removed(), resetPreview.refund()));
        request.accept(
                "message.celestialskilltree.reset_done", resetPreview.refund(), resetPreview.removed().size());
    }

    public static void onRefund(Payloads.RequestRefund msg, IPayloadContext ctx) {
        open(ctx, msg.requestId()).ifPresent(request -> activeGraph(request)
                .filter(graph -> admitted(request, msg.expectedStateRevision(), msg.expectedGraphRevision()))
                .ifPresent(graph -> refund(request, graph, msg.nodeId())));
    }

    private static void refund(Request request, SkillGraphSnapshot graph, String nodeId) {
        PlayerSkillState state = ModAttachments.state(request.player());
        boolean refundsAllowed = ServerConfig.ALLOW_NODE_REFUNDS.get();

        // Planning first lets listeners and the orb check see the removed nodes and refund before
        // anything changes.
        RefundService.Plan planned = RefundService.plan(graph, state, nodeId, refundsAllowed);
        if (!planned.ok()) {
            request.reject(planned.reason().orElseThrow(), nodeId);
            return;
        }
        if (!SkillEvents.allows(
                new SkillEvents.RefundRequested(request.player(), nodeId, planned.removed(), planned.refund()))) {
            request.reject(RejectReason.BLOCKED);
            return;
        }

        // The orb is resolved only after the veto, so a blocked refund never needs one.
        Optional<ItemStack> orb = orbToConsume(request, ServerConfig.ORB_REQUIRED_FOR_NODE_REFUND.get());
        if (orb.isEmpty()) return;

        // Applied with the same inputs as the plan; if it fails now, the orb has not been consumed
        // yet.
        RefundService.Plan done = RefundService.apply(graph, state, nodeId, refundsAllowed);
        if (!done.ok()) {
            // Nothing has been consumed yet, so reporting the reason is safe.
            request.reject(done.reason().orElseThrow(), nodeId);
            return;
        }

        consume(orb.get());
        EffectEngine.refresh(request.player());
        SkillEvents.post(new SkillEvents.NodesRefunded(request.player(), done.removed(), done.refund()));
        request.accept(
                "message.celestialskilltree.refunded", done.refund(), done.removed().size());
    }

    public static void onToggle(Payloads.ToggleNode msg, IPayloadContext ctx) {
        open(ctx, msg.requestId()).ifPresent(request -> activeGraph(request)
                .filter(graph -> admitted(request, msg.expectedStateRevision(), msg.expectedGraphRevision()))
                .ifPresent(graph -> toggle(request, graph, msg.nodeId())));
    }

    private static void toggle(Request request, SkillGraphSnapshot graph, String nodeId) {
        PlayerSkillState state = ModAttachments.state(request.player());
        // A present rejection is sent with the node id; otherwise effects are recomputed for the
        // new toggle state.
        Optional<RejectReason> rejection = ToggleService.toggle(graph, state, nodeId);
        if (rejection.isPresent()) {
            request.reject(rejection.get(), nodeId);
            return;
        }
        EffectEngine.refresh(request.player());
        // The key is read from the state after toggling: a node now disabled yields
        // skill_disabled, otherwise skill_enabled.
        request.accept("message.celestialskilltree.skill_" + (state.isDisabled(nodeId) ? "disabled" : "enabled"));
    }

    /**
     * Resolves an orb to consume, or rejects. Yields {@code empty} as the inner value when no orb
     * is needed ({@code required} off, or creative). Consumption happens only after the service
     * has accepted the request, so a rejected request never wastes an orb.
     */
    private static Optional<ItemStack> orbToConsume(Request request, boolean required) {
        // An empty stack inside a present Optional means no orb is needed; an empty Optional means
        // the request was already rejected.
        if (!SkillService.orbNeeded(required) || request.player().getAbilities().instabuild) {
            return Optional.of(ItemStack.EMPTY);
        }
        ItemStack orb = findOrb(request.player());
        if (orb.isEmpty()) {
            // The same rejection reason is used for resets and node refunds.
            request.reject(RejectReason.MISSING_RESET_ITEM);
            return Optional.empty();
        }
        return Optional.of(orb);
    }

    private static void consume(ItemStack orb) {
        // The stack returned by findOrb is shrunk by one in place, so the player's inventory loses
        // one orb.
        if (!orb.isEmpty()) orb.shrink(1);
    }

    private static ItemStack findOrb(ServerPlayer player) {
        // Search order is main hand, off hand, then the main inventory list; the first orb found
        // wins and armor slots are not searched.
        List<ItemStack> candidates = new ArrayList<>(List.of(player.getMainHandItem(), player.getOffhandItem()));
        candidates.addAll(player.getInventory().items);
        return candidates.stream()
                .filter(stack -> stack.is(ModItems.ORB_OF_RECONFIGURATION.get()))
                .findFirst()
                .orElse(ItemStack.EMPTY);
    }
}
