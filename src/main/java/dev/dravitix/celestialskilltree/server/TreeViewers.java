package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.network.Payloads;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tracks which players have the tree open and which sector each is viewing, and tells every
 * player about changes.
 */
public final class TreeViewers {
    private TreeViewers() {
    }

    /** The sector each player is viewing — only for those currently in the tree. */
    private static final Map<UUID, String> SECTOR_BY_VIEWER = new ConcurrentHashMap<>();

    public static void onViewing(Payloads.TreeViewing message, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // This fans out to every player in the world. Without a ceiling, a client could spray it.
        if (message.open() && !SkillRequests.withinRateLimit(player)) {
            return;
        }
        set(player, message.open(), knownSector(message.sectorKey()) ? message.sectorKey() : "");
    }

    /**
     * A close is broadcast only if the player was listed as viewing.
     */
    public static void forget(ServerPlayer player) {
        set(player, false, "");
    }

    /** Tells a freshly joined client who is already viewing the tree. */
    public static void announceTo(ServerPlayer joiner) {
        // Sends one packet per player currently viewing, and nothing when no one is viewing.
        SECTOR_BY_VIEWER.forEach((player, sector) ->
                SkillService.send(joiner, new Payloads.TreeViewer(player, true, sector)));
    }

    /** Whether the key names a sector of the current graph; other keys are passed on as empty. */
    private static boolean knownSector(String sectorKey) {
        return SkillTreeManager.graph()
                .filter(graph -> graph.sectors().stream()
                        .anyMatch(sector -> sector.nameKey().equals(sectorKey)))
                .isPresent();
    }

    private static void set(ServerPlayer player, boolean open, String sectorKey) {
        // Both put and remove return the previous sector, or null if the player was not listed.
        String before = open ? SECTOR_BY_VIEWER.put(player.getUUID(), sectorKey)
                : SECTOR_BY_VIEWER.remove(player.getUUID());
        // Reopening on the same sector, or closing when not listed, sends nothing.
        boolean changed = open ? !sectorKey.equals(before) : before != null;
        if (!changed) {
            return;
        }
        Payloads.TreeViewer update = new Payloads.TreeViewer(player.getUUID(), open, sectorKey);
        // The viewer also receives their own update.
        player.server.getPlayerList().getPlayers().forEach(recipient -> SkillService.send(recipient, update));
    }

}
