// Stand-in for Minecraft's ServerGamePacketListenerImpl (with NeoForge's channel check): only what this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The server end of a player's connection: it knows which payload channels are registered. */
public class ServerGamePacketListenerImpl {
    public ServerGamePacketListenerImpl(ServerPlayer player) {
        player.connection = this;
    }

    public boolean hasChannel(CustomPacketPayload payload) {
        return PayloadRegistrar.isRegistered(payload.type());
    }
}
