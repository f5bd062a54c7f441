/*
 * Handles per-player skill commands. A handler resolves a player or selector, reads that player's
 * skill state attachment and either prints it or hands it to one progression service. After a
 * successful mutation the handler calls changed to refresh effects and resync the client, posts
 * the matching SkillEvents notification and broadcasts a success message. A rejection arrives as a
 * RejectReason and is shown through its translation key, with the player name or node id appended
 * so the caller can tell which one failed. Handlers that need the tree get it from graph, which
 * reports an unavailable tree on its own. Return values are counts or point totals.
 */
package dev.dravitix.celestialskilltree.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.progression.AllocationService;
import dev.dravitix.celestialskilltree.progression.LedgerService;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.RefundService;
import dev.dravitix.celestialskilltree.progression.RejectReason;
import dev.dravitix.celestialskilltree.progression.RespecService;
import dev.dravitix.celestialskilltree.progression.ToggleService;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.server.SkillService;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player allocation commands: diagnostics, point economy, node lifecycle
 * (unlock/refund/toggle/reset) and the shared refresh hooks. Every method is a
 * thin server-side wrapper over the core services.
 */
final class PlayerCommands {
    private PlayerCommands() {}

    /** The default audit window the {@code audit} command prints. */
    static final int DEFAULT_AUDIT_LINES = 10;

    /** Refreshes effects and resyncs the client after a mutation. */
    static void changed(ServerPlayer player) {
        // Called after successful mutations here and in CharacterCommands; a handler that skipped
        // it would change the stored state without refreshing effects or sending the new state.
        EffectEngine.refresh(player);
        SkillService.sendState(player);
    }

    /**
     * Reports a rejection without naming anyone; used where the command has a single player.
     */
    static void fail(CommandContext<CommandSourceStack> ctx, RejectReason reason) {
        ctx.getSource().sendFailure(Component.translatable(reason.translationKey()));
    }

    /**
     * Appends the player's display name in parentheses after the reason, so a command with several
     * targets shows which one failed.
     */
    static void failFor(CommandContext<CommandSourceStack> ctx, ServerPlayer player, RejectReason reason) {
        ctx.getSource().sendFailure(Component.translatable(reason.translationKey())
                .append(" (").append(player.getDisplayName()).append(")"));
    }

    /**
     * Sends the TREE_UNAVAILABLE failure itself, so callers only need to return 0 when the result
     * is empty.
     */
    private static Optional<SkillGraphSnapshot> graph(CommandContext<CommandSourceStack> ctx) {
        Optional<SkillGraphSnapshot> graph = SkillTreeManager.graph();
        if (graph.isEmpty()) {
            fail(ctx, RejectReason.TREE_UNAVAILABLE);
        }
        return graph;
    }

    /**
     * Reads the node argument as a full namespaced resource location string, which is the form the
     * graph and services use as node ids.
     */
    private static String node(CommandContext<CommandSourceStack> ctx) {
        return ResourceLocationArgument.getId(ctx, SkillCommands.NODE).toString();
    }

    /** Prints a player's point economy and derived state; returns the allocation count. */
    static int inspect(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, SkillCommands.PLAYER);
        PlayerSkillState state = ModAttachments.state(player);
        // The next cost is whatever the configured curve gives for the current purchased count, so
        // it changes as points are bought.
        int nextCost = ServerConfig.progression().curve().cost(state.purchasedPoints());

        // A failed ledger check prints BROKEN instead of failing the command, so the numbers are
        // still shown. Both lines are sent with broadcast false, so only the caller sees them.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.celestialskilltree.inspect",
                player.getDisplayName(), state.purchasedPoints(), state.netGrantedPoints(),
                state.activeSpentPoints(), state.availablePoints(), state.allocations().size(),
                state.startingRoot().orElse("-"), state.stateRevision(),
                state.ledgerHolds() ? "ok" : "BROKEN"), false);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.celestialskilltree.inspect.details",
                state.sign().orElse("-"), state.discoveries().size(), state.disabled().size(),
                state.lifetimeSpent(), state.lifetimeRefunded(), nextCost, state.audit().size()
        ).withStyle(ChatFormatting.GRAY), false);
        return state.allocations().size();
    }

    /** Prints the trailing {@code lines} audit entries; returns how many printed. */
    static int audit(CommandContext<CommandSourceStack> ctx, int lines) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, SkillCommands.PLAYER);
        List<String> audit = ModAttachments.state(player).audit();
        List<String> trailing = audit.subList(Math.max(0, audit.size() - lines), audit.size());

        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.celestialskilltree.audit",
                player.getDisplayName(), trailing.size(), audit.size()), false);
        // Each entry is printed as its own indented grey line after the header.
        trailing.forEach(entry -> ctx.getSource().sendSuccess(
                () -> Component.literal("  " + entry).withStyle(ChatFormatting.GRAY), false));
        return trailing.size();
    }

    /**
     * Adds to or sets the available points of every target through the ledger
     * and publishes a {@code PointsGranted} notification for each change.
     * Returns how many targets were changed.
     */
    static int points(CommandContext<CommandSourceStack> ctx,
                      String amountArgument,
                      boolean additive,
                      boolean override) throws CommandSyntaxException {
        // The limit is read once, so every target is checked against the same cap. The override
        // flag goes to the ledger with it, and here it also picks the message key.
        int max = ServerConfig.POINT_LIMIT.get();
        int amount = IntegerArgumentType.getInteger(ctx, amountArgument);
        String messageKey = override
                ? "command.celestialskilltree.points.override"
                : "command.celestialskilltree.points";

        int touched = 0;
        for (ServerPlayer player : EntityArgument.getPlayers(ctx, SkillCommands.TARGETS)) {
            PlayerSkillState state = ModAttachments.state(player);
            int before = state.availablePoints();
            // additive chooses between adding amount to the available points and setting them to
            // amount.
            LedgerService.Result result = additive
                    ? LedgerService.grant(state, amount, max, override)
                    : LedgerService.setAvailable(state, amount, max, override);
            // A rejected target is reported by name and skipped; the loop continues, and only
            // successful targets are counted.
            if (!result.ok()) {
                failFor(ctx, player, result.reason().orElseThrow());
                continue;
            }
            changed(player);
            // The event carries the actual change, available after minus before, not the argument;
            // for example, setting 10 on a player holding 15 posts -5.
            SkillEvents.post(new SkillEvents.PointsGranted(
                    player, result.available() - before, SkillEvents.GrantSource.COMMAND));
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    messageKey, player.getDisplayName(), result.available(), max), true);
            touched++;
        }
        return touched;
    }

    /**
     * Allocates {@code nodeId} as a one-node batch through the allocation service.
     * With {@code costOverride} it first grants the node's cost through the ledger
     * ({@code PointsGranted(COMMAND)}). Returns 1 on success, 0 on rejection.
     */
    static int unlock(CommandContext<CommandSourceStack> ctx, boolean costOverride) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, SkillCommands.PLAYER);
        String nodeId = node(ctx);
        Optional<SkillGraphSnapshot> graph = graph(ctx);
        if (graph.isEmpty()) return 0;
        PlayerSkillState state = ModAttachments.state(player);

        // The cost grant is tried only for nodes the graph contains; for an unknown id it is
        // skipped and confirm produces the rejection.
        if (costOverride && graph.get().contains(nodeId)
                && !grantCostOf(ctx, player, graph.get(), state, nodeId)) {
            return 0;
        }

        // confirm takes a batch, and the single-element list makes this a one-node allocation
        // whose nodeIds and totalCost feed the event and the message.
        var result = AllocationService.confirm(graph.get(), state, List.of(nodeId));
        if (!result.ok()) {
            RejectReason reason = result.rejection().orElseThrow().reason();
            ctx.getSource().sendFailure(Component.translatable(reason.translationKey())
                    .append(" (" + nodeId + ")"));
            return 0;
        }
        changed(player);
        SkillEvents.post(new SkillEvents.NodesLearned(player, result.nodeIds()));
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.celestialskilltree.unlock", nodeId, player.getDisplayName(), result.totalCost()), true);
        return 1;
    }

    /**
     * Grants exactly {@code nodeId}'s cost worth of points (uncapped), but only
     * if a trial allocation on a copy of the state with that grant validates.
     * Returns false after reporting the failure.
     */
    private static boolean grantCostOf(CommandContext<CommandSourceStack> ctx, ServerPlayer player,
                                       SkillGraphSnapshot graph, PlayerSkillState state, String nodeId) {
        // The caller has already checked contains, so this lookup finds the node.
        int cost = graph.nodes().get(nodeId).cost();
        // The grant is tried on a copy first, so a node that would still be rejected leaves the
        // real state, its points and its audit untouched.
        PlayerSkillState trial = state.copy();
        // Integer.MAX_VALUE is passed as the cap, so the configured point limit does not apply to
        // this grant.
        LedgerService.grant(trial, cost, Integer.MAX_VALUE, true);
        var trialResult = AllocationService.validate(graph, trial, List.of(nodeId));
        if (!trialResult.ok()) {
            fail(ctx, trialResult.rejection().orElseThrow().reason());
            return false;
        }
        // The same grant is applied to the live state only after the trial validates, and its
        // event is posted before the caller confirms the allocation.
        LedgerService.grant(state, cost, Integer.MAX_VALUE, true);
        SkillEvents.post(new SkillEvents.PointsGranted(
                player, cost, SkillEvents.GrantSource.COMMAND));
        return true;
    }

    /**
     * Refunds {@code nodeId} through the refund service. Returns the points
     * restored, 0 on rejection.
     */
    static int refund(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, SkillCommands.PLAYER);
        String nodeId = node(ctx);
        Optional<SkillGraphSnapshot> graph = graph(ctx);
        if (graph.isEmpty()) return 0;

        // The plan's removed list can hold more than the requested node, which is why the message
        // reports its size separately from the id.
        var plan = RefundService.apply(graph.get(), ModAttachments.state(player), nodeId, true);
        if (!plan.ok()) {
            ctx.getSource().sendFailure(Component.translatable(plan.reason().orElseThrow().translationKey())
                    .append(" (" + nodeId + ")"));
            return 0;
        }
        changed(player);
        SkillEvents.post(new SkillEvents.NodesRefunded(player, plan.removed(), plan.refund()));
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.celestialskilltree.refund", nodeId, player.getDisplayName(), plan.refund(), plan.removed().size()), true);
        // The result is the number of points restored, so a successful refund of a node worth
        // nothing returns 0, the same value as a rejection.
        return plan.refund();
    }

    /**
     * Toggles a node's disabled state through the toggle service.
     * Returns 1 on success, 0 on rejection.
     */
    static int toggle(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, SkillCommands.PLAYER);
        String nodeId = node(ctx);
        Optional<SkillGraphSnapshot> graph = graph(ctx);
        if (graph.isEmpty()) return 0;

        PlayerSkillState state = ModAttachments.state(player);
        // An empty Optional means the toggle succeeded.
        Optional<RejectReason> rejection = ToggleService.toggle(graph.get(), state, nodeId);
        if (rejection.isPresent()) {
            ctx.getSource().sendFailure(Component.translatable(rejection.get().translationKey())
                    .append(" (" + nodeId + ")"));
            return 0;
        }
        changed(player);
        // The key is chosen from the state after the toggle, so a node that is now disabled
        // reports off.
        String key = state.isDisabled(nodeId)
                ? "command.celestialskilltree.toggle.off"
                : "command.celestialskilltree.toggle.on";
        ctx.getSource().sendSuccess(
                () -> Component.translatable(key, nodeId, player.getDisplayName()), true);
        return 1;
    }

    /**
     * Full-build reset: publishes a {@code BuildReset} per target and returns
     * the total refund across targets.
     */
    static int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        int totalRefund = 0;
        for (ServerPlayer player : EntityArgument.getPlayers(ctx, SkillCommands.TARGETS)) {
            // The result of resetAll is not checked, so every target is refreshed, gets a
            // BuildReset event and gets a message even when nothing was removed.
            var preview = RespecService.resetAll(ModAttachments.state(player));
            changed(player);
            SkillEvents.post(new SkillEvents.BuildReset(player, preview.removed(), preview.refund()));
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "command.celestialskilltree.reset", player.getDisplayName(),
                    preview.refund(), preview.removed().size()), true);
            // Refunds are added up across targets; for example, refunds of 12 and 5 make the
            // command return 17.
            totalRefund += preview.refund();
        }
        return totalRefund;
    }
}
