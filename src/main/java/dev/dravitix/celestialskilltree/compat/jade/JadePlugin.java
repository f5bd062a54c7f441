/*
 * Registers Jade providers that show constellation data for hovered living entities and absorption
 * progress for XP basins. The server-side providers, registered in register, pack either a
 * player's sign and spent points or an elite creature's bonus list into the tag Jade sends. The
 * client-side components, registered in registerClient, read that tag back into tooltip lines.
 * Each server provider shares a UID with its client component, and the key constants below are the
 * contract between the two sides.
 */
package dev.dravitix.celestialskilltree.compat.jade;

import dev.dravitix.celestialskilltree.block.XpBasinBlock;
import dev.dravitix.celestialskilltree.block.XpBasinBlockEntity;
import dev.dravitix.celestialskilltree.effects.EliteMobs;
import dev.dravitix.celestialskilltree.graph.SkillSign;
import dev.dravitix.celestialskilltree.registry.ModAttachments;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Hover a player to read their sign and spent points; hover an elite creature
 * to read its constellation bonuses. The XP basin gets its own progress line.
 */
@WailaPlugin
public final class JadePlugin implements IWailaPlugin {
	/**
	 * Shared by ConstellationData and ConstellationTooltip, and used as the key of their config
	 * toggle.
	 */
	private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath(
			"celestialskilltree", "constellation");

	private static final String SIGN = "sign";
	private static final String SPENT = "spent";
	private static final String BONUSES = "bonuses";
	private static final String ATTRIBUTE = "attribute";
	private static final String OPERATION = "operation";
	private static final String AMOUNT = "amount";

	private static final int PERCENT = 100;

	/** Most bonus lines listed for one creature. */
	private static final int MAX_LINES = 8;

	@Override
	public void register(IWailaCommonRegistration registration) {
		registration.registerEntityDataProvider(new ConstellationData(), LivingEntity.class);
		registration.registerBlockDataProvider(new BasinProgress(), XpBasinBlockEntity.class);
	}

	@Override
	public void registerClient(IWailaClientRegistration registration) {
		// Both toggles are added enabled by default.
		registration.addConfig(UID, true);
		registration.registerEntityComponent(new ConstellationTooltip(), LivingEntity.class);
		registration.addConfig(BasinProgress.UID, true);
		registration.registerBlockComponent(new BasinProgress(), XpBasinBlock.class);
	}

	private static final class ConstellationData implements IServerDataProvider<EntityAccessor> {
		@Override
		public void appendServerData(CompoundTag data, EntityAccessor accessor) {
			// Players are tested first because they are also living entities. Other creatures send
			// bonuses only when EliteMobs marks them as elite, and any other entity leaves the tag
			// empty.
			if (accessor.getEntity() instanceof ServerPlayer player) {
				// A player without a sign sends an empty string, which the tooltip treats as
				// having no sign.
				data.putString(SIGN, ModAttachments.state(player).sign().orElse(""));
				data.putInt(SPENT, ModAttachments.state(player).activeSpentPoints());
			} else if (accessor.getEntity() instanceof LivingEntity monster
					&& EliteMobs.isElite(monster)) {
				ListTag bonuses = new ListTag();
				EliteMobs.bonuses(monster).forEach(bonus -> bonuses.add(bonusTag(bonus)));
				data.put(BONUSES, bonuses);
			}
		}

		private static CompoundTag bonusTag(EliteMobs.Bonus bonus) {
			CompoundTag tag = new CompoundTag();
			tag.putString(ATTRIBUTE, bonus.attribute());
			// The operation is stored by its enum name and read back with valueOf in line, so both
			// sides must use the same name.
			tag.putString(OPERATION, bonus.operation().name());
			tag.putDouble(AMOUNT, bonus.amount());
			return tag;
		}

		@Override
		public ResourceLocation getUid() {
			return UID;
		}
	}

	private static final class ConstellationTooltip implements IEntityComponentProvider {
		@Override
		public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
			CompoundTag data = accessor.getServerData();
			// The spent-points line is shown only together with a non-empty sign.
			if (data.contains(SIGN) && !data.getString(SIGN).isEmpty()) {
				tooltip.add(Component.translatable("jade.celestialskilltree.sign",
						Component.translatable(SkillSign.nameKey(data.getString(SIGN))))
						.withStyle(ChatFormatting.GOLD));
				tooltip.add(Component.translatable("jade.celestialskilltree.spent", data.getInt(SPENT))
						.withStyle(ChatFormatting.GRAY));
			}
			if (data.contains(BONUSES, Tag.TAG_LIST)) {
				ListTag bonuses = data.getList(BONUSES, Tag.TAG_COMPOUND);
				tooltip.add(Component.translatable("jade.celestialskilltree.constellation")
						.withStyle(ChatFormatting.LIGHT_PURPLE));
				// At most MAX_LINES bonuses are listed, and any extras are dropped without a
				// marker.
				for (int index = 0; index < Math.min(bonuses.size(), MAX_LINES); index++) {
					tooltip.add(line(bonuses.getCompound(index)));
				}
			}
		}

		private static Component line(CompoundTag bonus) {
			String attributeId = bonus.getString(ATTRIBUTE);
			// Only ADD_VALUE bonuses on attributes outside the celestialskilltree namespace read
			// as flat numbers. All other bonuses are shown as percentages.
			boolean flat = AttributeModifier.Operation.valueOf(bonus.getString(OPERATION))
					== AttributeModifier.Operation.ADD_VALUE
					&& !attributeId.startsWith("celestialskilltree:");
			double amount = bonus.getDouble(AMOUNT);
			// For example, a flat 2.5 prints as +2.50, while a percentage amount of 0.15 prints as
			// +15.0%.
			String value = flat ? "%+.2f".formatted(amount) : "%+.1f%%".formatted(amount * PERCENT);
			// An id that is not in the attribute registry falls back to the raw id as literal
			// text.
			Component name = BuiltInRegistries.ATTRIBUTE.getOptional(ResourceLocation.parse(attributeId))
					.<Component>map(attribute -> Component.translatable(attribute.getDescriptionId()))
					.orElseGet(() -> Component.literal(attributeId));
			return Component.empty().append(name).append(" " + value).withStyle(ChatFormatting.GRAY);
		}

		@Override
		public ResourceLocation getUid() {
			return UID;
		}
	}
}
