/*
 * Runs commands that act on the world rather than on one player's tree: spawning a falling star
 * near a player, summoning and constellating a mob, forcing or clearing a sky event, and setting
 * community XP. Each command reports through a translatable message. Most broadcast that message
 * to other operators; a failed constellate sends only a failure to the caller.
 */
package dev.dravitix.celestialskilltree.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.dravitix.celestialskilltree.data.WorldSkillData;
import dev.dravitix.celestialskilltree.effects.EliteMobs;
import dev.dravitix.celestialskilltree.entity.FallingStar;
import dev.dravitix.celestialskilltree.progression.SkyEvent;
import dev.dravitix.celestialskilltree.registry.ModTags;
import dev.dravitix.celestialskilltree.server.CommunityTree;
import dev.dravitix.celestialskilltree.server.SkyEvents;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;

/** Celestial world-control commands. */
final class WorldCommands {
    private WorldCommands() {}

    static int star(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Throws a CommandSyntaxException when the selector does not resolve to a player.
        ServerPlayer player = EntityArgument.getPlayer(context, SkillCommands.PLAYER);
        // An empty Optional switches the message to the ".unloaded" key and makes the result 0,
        // although the feedback is still sent as a success.
        boolean spawned = FallingStar.spawnNear(player).isPresent();
        context.getSource().sendSuccess(() -> Component.translatable(
                spawned ? "command.celestialskilltree.star"
                        : "command.celestialskilltree.star.unloaded", player.getDisplayName()), true);
        return spawned ? 1 : 0;
    }

    /** Summons a random mob from the ritual tag; it is removed again if it cannot be constellated. */
    static int constellate(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Returns an empty Optional when the tag has no entries, which leaves nothing to summon.
        Optional<Holder<EntityType<?>>> type = BuiltInRegistries.ENTITY_TYPE.getRandomElementOf(
                ModTags.RITUAL_CONSTELLATED, source.getLevel().getRandom());
        // Spawns at the block containing the source's position. If spawn returns null, the map
        // step yields an empty Optional, so summoned also ends up null.
        Entity summoned = type.map(Holder::value).map(value -> value.spawn(source.getLevel(),
                BlockPos.containing(source.getPosition()), MobSpawnType.COMMAND)).orElse(null);
        // Both conditions must hold; a summoned entity that is not a Monster, or one that
        // constellate rejects, falls through to the failure path.
        if (summoned instanceof Monster monster && EliteMobs.constellate(monster)) {
            source.sendSuccess(() -> Component.translatable(
                    "command.celestialskilltree.constellate", monster.getDisplayName()), true);
            return 1;
        }
        if (summoned != null) {
            // Discarding the failed mob means a failed attempt leaves nothing in the world.
            summoned.discard();
        }
        source.sendFailure(Component.translatable("command.celestialskilltree.constellate.failed"));
        return 0;
    }

    static int skyEvent(CommandContext<CommandSourceStack> context, SkyEvent event, boolean start) {
        // The stop branch passes NONE instead of the named event, so stopping does not depend on
        // which event the command names.
        SkyEvents.force(context.getSource().getServer(), start ? event : SkyEvent.NONE);
        // For an event whose id is x, this builds the key "command.celestialskilltree.x.start" or
        // "command.celestialskilltree.x.stop".
        String key = "command.celestialskilltree." + event.id()
                + (start ? ".start" : ".stop");
        context.getSource().sendSuccess(() -> Component.translatable(key), true);
        return 1;
    }

    static int community(CommandContext<CommandSourceStack> context, boolean add) {
        MinecraftServer server = context.getSource().getServer();
        long value = LongArgumentType.getLong(context, "xp");
        // In add mode, the stored value plus the argument becomes the target: a current 500 with
        // "add 200" gives 700. longArg(0) rejects negative input, so neither mode can lower the
        // value below zero through the argument.
        long target = add ? WorldSkillData.of(server).communityXp() + value : value;
        // setProgress always receives the absolute target, whether the command was add or set.
        CommunityTree.setProgress(server, target);
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.celestialskilltree.community", target), true);
        return 1;
    }
}
