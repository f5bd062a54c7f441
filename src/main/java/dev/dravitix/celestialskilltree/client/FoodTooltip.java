package dev.dravitix.celestialskilltree.client;

import dev.dravitix.celestialskilltree.registry.ModAttributes;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * An item-tooltip line naming your potion-duration bonus, shown only on items that
 * grant a beneficial, non-instant effect.
 */
@EventBusSubscriber(modid = "celestialskilltree", value = Dist.CLIENT)
public final class FoodTooltip {
	private static final int PERCENT = 100;

	private FoodTooltip() {}

	@SubscribeEvent
	public static void onTooltip(ItemTooltipEvent event) {
		// Only an item that leaves a beneficial, lengthenable effect gets the line.
		boolean grants = grantedEffects(event.getItemStack()).anyMatch(FoodTooltip::isExtended);
		// The tooltip entity can be null, for example when tooltips are built without a player. An
		// entity lacking the attribute cannot be measured either.
		boolean measurable = event.getEntity() != null
				&& event.getEntity().getAttributes().hasAttribute(ModAttributes.POTION_DURATION);
		if (!grants || !measurable) return;
		// The attribute is a fraction. For example, 0.25 becomes "+25%" and -0.1 becomes "-10%".
		long percent = Math.round(event.getEntity().getAttributeValue(ModAttributes.POTION_DURATION) * PERCENT);
		// Small values round to 0, for example 0.004, and then no line is shown.
		if (percent == 0) return;
		event.getToolTip().add(Component.translatable("gui.celestialskilltree.food.effect_bonus",
				String.format("%+d%%", percent)).withStyle(ChatFormatting.LIGHT_PURPLE));
	}

	/**
	 * Every effect this item grants on use: a potion's contents, else a food's possible
	 * effects. Empty for anything else.
	 */
	private static Stream<MobEffectInstance> grantedEffects(ItemStack stack) {
		if (stack.getItem() instanceof PotionItem) {
			PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
			return contents == null ? Stream.empty()
					: StreamSupport.stream(contents.getAllEffects().spliterator(), false);
		}
		FoodProperties food = stack.get(DataComponents.FOOD);
		// Every possible food effect counts, whatever its chance of applying.
		return food == null ? Stream.empty() : food.effects().stream().map(FoodProperties.PossibleEffect::effect);
	}

	/** Beneficial and not instant, so its duration can be lengthened. */
	private static boolean isExtended(MobEffectInstance effect) {
		MobEffect mobEffect = effect.getEffect().value();
		// Instant effects have no duration to lengthen.
		return mobEffect.isBeneficial() && !mobEffect.isInstantenous();
	}
}
