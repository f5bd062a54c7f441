package dev.dravitix.celestialskilltree.effects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Game events that can change which conditional effects apply. Each ends in
 * {@link EffectEngine#updateConditionals}; a periodic player tick covers the rest.
 */
@EventBusSubscriber(modid = "celestialskilltree")
public final class EquipmentEvents {

    /** Interval in ticks at which conditional effects are re-evaluated as a fallback. */
    private static final int CONDITIONAL_REFRESH_TICKS = 10;

    private EquipmentEvents() {
    }

    /**
     * Real equipment changes refresh borrowed nodes first, then the conditional effects.
     */
    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Durability-only changes skip the refresh, so using a tool doesn't trigger one on every
        // hit.
        if (onlyWearChanged(event.getFrom(), event.getTo())) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            // Borrowed nodes are refreshed first so the conditional update sees them.
            BorrowedNodes.refreshIfChanged(player);
            EffectEngine.updateConditionals(player);
        }
    }

    /** True when the two stacks differ only in damage value, i.e. a durability tick. */
    private static boolean onlyWearChanged(ItemStack from,
                                           ItemStack to) {
        // A change of item is never treated as wear.
        if (from.getItem() != to.getItem()) {
            return false;
        }
        // The copy takes the new damage value, so if everything else matches, only wear changed.
        // The original stack is left untouched.
        ItemStack worn = from.copy();
        worn.setDamageValue(to.getDamageValue());
        return ItemStack.isSameItemSameComponents(worn, to);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Every 10 ticks, twice a second at 20 ticks per second. This catches changes that raise
        // no event.
        if (event.getEntity() instanceof ServerPlayer player
                && player.tickCount % CONDITIONAL_REFRESH_TICKS == 0) {
            EffectEngine.updateConditionals(player);
        }
    }
}
