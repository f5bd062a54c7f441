// Stand-in for Minecraft's EntitySelector: only what this mod and EntityArgument call.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A parsed player name or selector: {@code @s} (the source), {@code @p} (the nearest player), {@code @a} (all). */
public class EntitySelector {
    private final String playerName;
    private final char kind;

    public EntitySelector(String playerName, char kind) {
        this.playerName = playerName;
        this.kind = kind;
    }

    /**
     * No permission check is made here, unlike the real class, which checks before selecting.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        if (playerName != null) {
            return online.stream().filter(player -> player.getScoreboardName().equalsIgnoreCase(playerName)).limit(1).toList();
        }
        return switch (kind) {
            case 's' -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            case 'p' -> online.stream()
                    .min(Comparator.comparingDouble(player -> player.position().distanceTo(source.getPosition())))
                    .stream().toList();
            default -> List.copyOf(online);
        };
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return players.getFirst();
    }
}
