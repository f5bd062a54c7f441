// Stand-in for Minecraft's ServerGamePacketListenerImpl (with NeoForge's channel check): only what this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The server end of a player's connection: payloads go out through the host's PacketDistributor sink. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    public boolean hasChannel(CustomPacketPayload payload) {
        return PayloadRegistrar.isRegistered(payload.type());
    }

    public void send(CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
