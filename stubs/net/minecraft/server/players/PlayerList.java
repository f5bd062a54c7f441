// Stand-in for Minecraft's PlayerList: only what this mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Puts a logged-in player into the list and into its level. */
    public void placeNewPlayer(ServerPlayer player) {
        // Minecraft's placeNewPlayer also takes the connection, loads the player's saved data,
        // sends the world to the client and announces the join, while this stub only adds the
        // player to the list and to its level.
        players.add(player);
        player.serverLevel().addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements found = advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements());
        found.setPlayer(player);
        return found;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : List.copyOf(players)) {
            if (overlay) player.displayClientMessage(message, true); else player.sendSystemMessage(message);
        }
    }

    public void op(UUID player) { op(player, server.getOperatorUserPermissionLevel()); }
    public void op(UUID player, int level) { ops.put(player, level); }
    public int getOpLevel(UUID player) { return ops.getOrDefault(player, 0); }
}
