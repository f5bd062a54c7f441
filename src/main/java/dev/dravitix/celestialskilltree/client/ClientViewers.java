package dev.dravitix.celestialskilltree.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

/**
 * Who else is browsing the skill tree right now. A player viewing the tree shows a
 * stargazing tag next to their name; entries are cleared on logout.
 */
@EventBusSubscriber(modid = "celestialskilltree", value = Dist.CLIENT)
public final class ClientViewers {
	/** The sector each currently-viewing player is looking at; empty means no particular sector. */
	private static final Map<UUID, String> SECTOR_BY_VIEWER = new ConcurrentHashMap<>();

	private ClientViewers() {}

	/** Records one viewer's state, replacing whatever was known about them. */
	public static void set(UUID player, boolean viewing, String sectorKey) {
		// Removing non-viewers keeps the map limited to players currently in the tree.
		if (viewing) SECTOR_BY_VIEWER.put(player, sectorKey);
		else SECTOR_BY_VIEWER.remove(player);
	}

	public static void clear() { SECTOR_BY_VIEWER.clear(); }

	@SubscribeEvent
	public static void onNameTag(RenderNameTagEvent event) {
		// Fires for every name tag. Only entities whose UUID is in the map get a tag.
		String sectorKey = SECTOR_BY_VIEWER.get(event.getEntity().getUUID());
		if (sectorKey == null) return;
		// Name the viewed sector when there is one, else a generic stargazing tag.
		Component stars = (sectorKey.isEmpty()
				? Component.translatable("gui.celestialskilltree.viewing_stars")
				: Component.translatable("gui.celestialskilltree.viewing_sector", Component.translatable(sectorKey)))
				.withStyle(ChatFormatting.LIGHT_PURPLE);
		// The original name is kept, and the tag is appended after a space.
		event.setContent(Component.empty().append(event.getContent()).append(" ").append(stars));
	}
}
