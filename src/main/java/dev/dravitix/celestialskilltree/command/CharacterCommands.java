/*
 * Runs administrative commands against the players picked by the shared targets selector, and each
 * handler returns a count that becomes the command's result. Reveal first checks the key against
 * the loaded graph's discovery keys and counts only players who lacked it. Forget, set and reroll
 * go through PlayerCommands.changed, so effects are refreshed and the client is resynced after a
 * change. Setting a sign checks the id against the loaded signs before touching anyone. Reroll
 * draws from the sorted sign id list with a separate random source for each player. Cooldown
 * clearing and extra-sign grants act on each target directly and do not call changed.
 */
package dev.dravitix.celestialskilltree.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.graph.SkillSign;
import dev.dravitix.celestialskilltree.progression.DiscoveryService;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.SignService;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.server.Discoveries;
import dev.dravitix.celestialskilltree.server.ExtraSign;

import java.util.Collection;
import java.util.Optional;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Administrative character commands: discovery reveal and forget-all, stellar
 * sign set and reroll, cooldown resets and the extra-sign grant.
 */
final class CharacterCommands {
    private CharacterCommands() {}

    /**
     * Resolves the selector under the argument name shared with SkillCommands; EntityArgument
     * throws a syntax exception when it matches no players.
     */
    private static Collection<ServerPlayer> targets(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        return EntityArgument.getPlayers(ctx, SkillCommands.TARGETS);
    }

    /** Clears every cooldown immediately; returns the number of players touched. */
    static int clearCooldowns(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The targets are resolved once, so the reported count and the returned value come from
        // the same collection.
        Collection<ServerPlayer> players = targets(ctx);
        players.forEach(player -> ModAttachments.cooldowns(player).clear());
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.celestialskilltree.cooldowns", players.size()), true);
        return players.size();
    }

    /** Reveals the validated discovery {@code key}; returns how many players newly got it. */
    static int reveal(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String key = ResourceLocationArgument.getId(ctx, "key").toString();
        // If no tree is loaded, the Optional is empty and stays empty through the filter, so the
        // key counts as unknown and no player is touched.
        boolean known = SkillTreeManager.graph()
                .filter(graph -> DiscoveryService.keys(graph).contains(key))
                .isPresent();
        if (!known) {
            ctx.getSource().sendFailure(Component.translatable(
                    "command.celestialskilltree.discoveries.unknown", key));
            return 0;
        }
        int newly = 0;
        for (ServerPlayer player : targets(ctx)) {
            // Membership is checked before revealing so that players who already had the key are
            // left out of the count; for example, three targets of which one already knew the key
            // return 2.
            boolean wasKnown = ModAttachments.state(player).discoveries().contains(key);
            Discoveries.reveal(player, key);
            if (!wasKnown) {
                newly++;
            }
        }
        // Lambdas can only capture effectively final locals, so the counter is copied before the
        // message is built.
        int result = newly;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.celestialskilltree.discoveries.reveal", key, result), true);
        return newly;
    }

    /** Forgets every discovery; returns how many players were touched. */
    static int forget(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        int touched = 0;
        for (ServerPlayer player : targets(ctx)) {
            // Only players for whom forgetAll reports true are refreshed and counted; the others
            // are skipped.
            if (DiscoveryService.forgetAll(ModAttachments.state(player))) {
                PlayerCommands.changed(player);
                touched++;
            }
        }
        int result = touched;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.celestialskilltree.discoveries.clear", result), true);
        return result;
    }

    /** Assigns {@code sign} to every target; returns how many targets received it. */
    static int setSign(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String signId = ResourceLocationArgument.getId(ctx, "sign").toString();
        // Checking before the loop means an unknown id fails the whole command and leaves every
        // target unchanged.
        if (SkillTreeManager.sign(signId).isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable(
                    "command.celestialskilltree.sign.unknown", signId));
            return 0;
        }
        Collection<ServerPlayer> players = targets(ctx);
        for (ServerPlayer player : players) {
            SignService.set(ModAttachments.state(player), signId);
            announceSign(ctx, player, signId);
        }
        // Every resolved target is counted, because the loop never skips one.
        return players.size();
    }

    /** Rerolls the stellar sign to another loaded sign; returns how many players
     *  actually changed. A player with no other sign available is reported but not
     *  counted. */
    static int rerollSign(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        int changed = 0;
        for (ServerPlayer player : targets(ctx)) {
            PlayerSkillState state = ModAttachments.state(player);
            // Each player gets a new Random seeded from their own entity random, so several
            // targets draw independently. An empty result is reported as no other sign, and that
            // player is skipped and not counted.
            Optional<String> picked = SignService.reroll(state, SkillTreeManager.sortedSignIds(),
                    new Random(player.getRandom().nextLong()));
            if (picked.isEmpty()) {
                ctx.getSource().sendFailure(Component.translatable(
                        "command.celestialskilltree.sign.no_other", player.getDisplayName()));
                continue;
            }
            announceSign(ctx, player, picked.get());
            changed++;
        }
        return changed;
    }

    /**
     * Shared by set and reroll. The message shows the sign's translated name through its name key,
     * not the raw id.
     */
    private static void announceSign(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String signId) {
        PlayerCommands.changed(player); // refreshes effects and resyncs the client
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.celestialskilltree.sign.set", player.getDisplayName(),
                Component.translatable(SkillSign.nameKey(signId))), true);
    }

    /** Grants or revokes the extra stellar sign; returns how many players were touched. */
    static int extraSign(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The same flag picks the message key for every target, so one invocation either grants to
        // all targets or revokes from all of them.
        boolean granted = BoolArgumentType.getBool(ctx, "granted");
        Collection<ServerPlayer> players = targets(ctx);
        for (ServerPlayer player : players) {
            ExtraSign.setGranted(player, granted);
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    granted ? "command.celestialskilltree.extrasign.granted"
                            : "command.celestialskilltree.extrasign.revoked",
                    player.getDisplayName()), true);
        }
        return players.size();
    }
}
