// Stand-in for NeoForge's PacketDistributor: only what this mod calls.
package net.neoforged.neoforge.network;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PacketDistributor {
    /** Where payloads go; the host installs its loopback connection here. Without one, sending fails. */
    public static Sink sink;

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sink().toClient(player, payload);
        for (CustomPacketPayload more : payloads) {
            sink().toClient(player, more);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sink().toServer(payload);
        for (CustomPacketPayload more : payloads) {
            sink().toServer(more);
        }
    }

    /** The entity itself when a player, and every player in its level (all of whom see it here). */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Set<ServerPlayer> players = new LinkedHashSet<>();
        // NeoForge sends only to players tracking the entity, but this stub sends to every player
        // in the level.
        if (entity.level() instanceof ServerLevel level) {
            players.addAll(level.players());
        }
        if (entity instanceof ServerPlayer self) {
            players.add(self);
        }
        for (ServerPlayer player : players) {
            sendToPlayer(player, payload, payloads);
        }
    }

    private static Sink sink() {
        if (sink == null) {
            throw new IllegalStateException("No connection: the host installs PacketDistributor.sink");
        }
        return sink;
    }

    public interface Sink {
        void toClient(ServerPlayer player, CustomPacketPayload payload);

        void toServer(CustomPacketPayload payload);
    }
}
