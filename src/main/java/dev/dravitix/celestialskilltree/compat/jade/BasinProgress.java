/*
 * Gives Jade an XP basin's absorbed points on the server and renders them as a tooltip line on the
 * client. The server side writes the absorbed total and, for basins that do not donate, the
 * per-fragment goal. The client chooses the tooltip text by which of these keys came back.
 */
package dev.dravitix.celestialskilltree.compat.jade;

import dev.dravitix.celestialskilltree.block.XpBasinBlockEntity;
import dev.dravitix.celestialskilltree.config.ServerConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** An XP basin: how many points it has absorbed, read at a glance. */
final class BasinProgress implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
	static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath(
			"celestialskilltree", "xp_basin");

	private static final String ABSORBED = "absorbed_points";
	private static final String NEEDED = "needed_points";

	@Override
	public void appendServerData(CompoundTag data, BlockAccessor accessor) {
		if (!(accessor.getBlockEntity() instanceof XpBasinBlockEntity basin)) {
			return;
		}
		// Clamped to at least 1 so a zero or negative config value cannot divide by zero. For
		// example, 2500 mB at 250 per point gives 10, and integer division drops any remainder.
		int perPoint = Math.max(1, ServerConfig.LIQUID_XP_MB_PER_POINT.get());
		data.putLong(ABSORBED, basin.absorbedMb() / perPoint);
		// Donating basins have no fragment goal to show.
		if (!basin.donates()) {
			data.putInt(NEEDED, ServerConfig.CONDENSER_XP_PER_FRAGMENT.get());
		}
	}

	@Override
	public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
		CompoundTag data = accessor.getServerData();
		// A missing absorbed key means the block entity was not a basin, so nothing is shown.
		if (!data.contains(ABSORBED)) {
			return;
		}
		Component progress = data.contains(NEEDED)
				? Component.translatable("jade.celestialskilltree.condenser_progress",
						data.getLong(ABSORBED), data.getInt(NEEDED))
				: Component.translatable("jade.celestialskilltree.basin_waiting",
						data.getLong(ABSORBED));
		tooltip.add(progress.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
	}

	@Override
	public ResourceLocation getUid() {
		return UID;
	}
}
