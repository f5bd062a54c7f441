package dev.dravitix.celestialskilltree.client;

import dev.dravitix.celestialskilltree.client.screen.GuiText;
import dev.dravitix.celestialskilltree.client.screen.StatsPanel;
import dev.dravitix.celestialskilltree.effects.WeaponClasses;
import dev.dravitix.celestialskilltree.registry.ModAttributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Item-tooltip lines naming the tree bonuses that apply to the hovered item's class,
 * using the same values the stats panel shows.
 */
@EventBusSubscriber(modid = "celestialskilltree", value = Dist.CLIENT)
public final class TreeBonusTooltip {
	private TreeBonusTooltip() {}

	@SubscribeEvent
	public static void onTooltip(ItemTooltipEvent event) {
		Player player = event.getEntity();
		// No lines are added before sync or while graph and state disagree, so the tooltip never
		// shows values from a mismatched pair.
		if (player == null || !ClientSkillState.ready()) return;
		for (Holder<Attribute> attribute : bonusesFor(event.getItemStack())) {
			// The same source the stats panel uses, so the tooltip and the panel always agree.
			double value = StatsPanel.value(player, attribute);
			if (value == 0) continue; // only what the tree actually hands you goes on the tooltip
			event.getToolTip().add(GuiText.of("item_bonus", StatsPanel.signedPercent(value),
					Component.translatable(attribute.value().getDescriptionId())).withStyle(ChatFormatting.DARK_AQUA));
		}
	}

	/**
	 * The tree attributes that apply to this item; one item can match several.
	 */
	private static List<Holder<Attribute>> bonusesFor(ItemStack stack) {
		// The list order is the order of the tooltip lines: weapon class, then projectile,
		// crossbow, then mining.
		List<Holder<Attribute>> bonuses = new ArrayList<>();
		// Light and heavy are checked independently. An item matching both lists both bonuses.
		if (WeaponClasses.isLight(stack)) bonuses.add(ModAttributes.LIGHT_WEAPON_DAMAGE);
		if (WeaponClasses.isHeavy(stack)) bonuses.add(ModAttributes.HEAVY_WEAPON_DAMAGE);
		// Every projectile weapon gets projectile damage; a crossbow also gets crossbow damage.
		if (stack.getItem() instanceof ProjectileWeaponItem) bonuses.add(ModAttributes.PROJECTILE_DAMAGE);
		if (stack.getItem() instanceof CrossbowItem) bonuses.add(ModAttributes.CROSSBOW_DAMAGE);
		// Digging tools get mining speed and tool preservation.
		if (stack.getItem() instanceof DiggerItem) {
			bonuses.add(ModAttributes.MINING_SPEED);
			bonuses.add(ModAttributes.TOOL_PRESERVATION);
		}
		return bonuses;
	}
}
