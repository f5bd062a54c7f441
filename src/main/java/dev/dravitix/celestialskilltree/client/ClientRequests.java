package dev.dravitix.celestialskilltree.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The outbound path for the skill tree's client payloads.
 */
public final class ClientRequests {
	private ClientRequests() {}

	/** Sends to the server when connected; a no-op otherwise, so UI code need not check. */
	public static void send(CustomPacketPayload payload) {
		// There is no connection at the title screen or in the offline preview, so the payload is
		// dropped there.
		if (Minecraft.getInstance().getConnection() != null)
			PacketDistributor.sendToServer(payload);
	}

	/** Allocates the id a request will carry and marks it awaiting an answer. */
	public static UUID newRequest() {
		// The answering result carries this id back. Marking it replaces any earlier pending id,
		// so only the newest request holds the button lock.
		UUID requestId = UUID.randomUUID();
		ClientSkillState.markInFlight(requestId);
		return requestId;
	}
}
