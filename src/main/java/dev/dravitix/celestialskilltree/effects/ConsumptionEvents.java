package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.registry.ModAttributes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * Hooks consumption: {@code on_eat} fires after a meal finishes, {@code on_potion} after drinking a
 * potion with a beneficial effect. The {@code celestialskilltree:potion_duration} attribute stretches
 * beneficial, non-instant effects gained from meals and potions by that fraction.
 */
@EventBusSubscriber(modid = "celestialskilltree")
public final class ConsumptionEvents {
    // Per-player snapshot of effect durations taken when a meal starts being used.
    private static final Map<UUID, Map<Holder<MobEffect>, Integer>> EFFECTS_BEFORE_MEAL = new HashMap<>();

    private ConsumptionEvents() {
    }

    /** A meal is anything with edible food properties or an eat/drink use animation — milk, juice,
     * stews, soups etc. included — but never a potion, which has its own trigger and duration rules. */
    private static boolean isMeal(ItemStack stack) {
        // Potions are excluded before the animation check because a potion uses the DRINK
        // animation and would otherwise count as a meal.
        return !(stack.getItem() instanceof PotionItem)
                && (stack.has(DataComponents.FOOD)
                || stack.getUseAnimation() == UseAnim.EAT
                || stack.getUseAnimation() == UseAnim.DRINK);
    }

    /**
     * Drops any stale snapshot, then, if a player starts using a meal, snapshots the durations of
     * their active effects so the finish can tell which effects the meal granted.
     */
    @SubscribeEvent
    public static void onUseStart(LivingEntityUseItemEvent.Start event) {
        // Clears any earlier snapshot first, so a non-meal use that starts afterwards can never be
        // finished against an old snapshot.
        if (event.getEntity() instanceof ServerPlayer) EFFECTS_BEFORE_MEAL.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player && isMeal(event.getItem())) {
            Map<Holder<MobEffect>, Integer> before = new HashMap<>();
            // Only durations are recorded. An effect the player lacks counts as 0 when the meal
            // finishes, so any effect it now has counts as gained.
            player.getActiveEffects().forEach(effect -> before.put(effect.getEffect(), effect.getDuration()));
            EFFECTS_BEFORE_MEAL.put(player.getUUID(), before);
        }
    }

    /** An interrupted use must not leave its snapshot dangling. */
    @SubscribeEvent
    public static void onUseStop(LivingEntityUseItemEvent.Stop event) {
        if (event.getEntity() instanceof ServerPlayer) EFFECTS_BEFORE_MEAL.remove(event.getEntity().getUUID());
    }

    /** Extends just-gained effects of a finished meal, then fires {@code on_eat}. */
    private static void finishMeal(ServerPlayer player, Map<Holder<MobEffect>, Integer> before) {
        double percent = EffectEngine.attributeValue(player, ModAttributes.POTION_DURATION);
        if (percent != 0.0) {
            // Iterate a copy so adding effects can't disturb the iteration.
            for (MobEffectInstance active : List.copyOf(player.getActiveEffects())) {
                // An effect counts as granted when its duration now exceeds the snapshot. A meal
                // that refreshed an effect to a longer duration counts; an effect left untouched
                // or shortened does not.
                boolean justGained = active.getDuration() > before.getOrDefault(active.getEffect(), 0);
                if (justGained && active.getEffect().value().isBeneficial()
                        && !active.getEffect().value().isInstantenous()) {
                    // Example: 600 ticks with percent 0.25 gives 750. A percent of -1 or lower
                    // still leaves 1 tick, never 0.
                    player.addEffect(new MobEffectInstance(active.getEffect(),
                            (int) Math.max(1, Math.round(active.getDuration() * (1.0 + percent))),
                            active.getAmplifier(), active.isAmbient(), active.isVisible(), active.showIcon()));
                }
            }
        }
        Triggers.fire(player, "on_eat", null);
    }

    /**
     * A finished meal with a snapshot goes through {@link #finishMeal}. A finished potion has each
     * beneficial, non-instant effect stretched by the {@code potion_duration} attribute, and fires
     * {@code on_potion} if it had any such effect.
     */
    @SubscribeEvent
    public static void onUseFinish(LivingEntityUseItemEvent.Finish event) {
        // The snapshot is always removed on finish, even if the item turns out not to be a meal,
        // so none outlives this use.
        Map<Holder<MobEffect>, Integer> before = event.getEntity() instanceof ServerPlayer
                ? EFFECTS_BEFORE_MEAL.remove(event.getEntity().getUUID()) : null;
        if (event.getEntity() instanceof ServerPlayer eater && before != null && isMeal(event.getItem())) {
            finishMeal(eater, before);
            return;
        }
        // Potions never take the meal branch above, because isMeal rejects PotionItem.
        if (event.getEntity() instanceof ServerPlayer player && event.getItem().getItem() instanceof PotionItem) {
            PotionContents contents = event.getItem().get(DataComponents.POTION_CONTENTS);
            if (contents == null) {
                return;
            }
            boolean granted = false;
            double percent = EffectEngine.attributeValue(player, ModAttributes.POTION_DURATION);
            // granted is set even when percent is 0, so on_potion fires regardless of the
            // attribute.
            for (MobEffectInstance drunk : contents.getAllEffects()) {
                if (drunk.getEffect().value().isBeneficial() && !drunk.getEffect().value().isInstantenous()) {
                    granted = true;
                    extendDuration(player, drunk, percent);
                }
            }
            // Only a potion with a beneficial effect fires on_potion.
            if (granted) {
                Triggers.fire(player, "on_potion", null);
            }
            return;
        }
    }

    /**
     * Replaces a drunk effect with a longer copy when the player holds it at the same amplifier
     * and the extension actually lengthens it. A different existing amplifier is left alone — the
     * drink only granted the potion's own level.
     */
    private static void extendDuration(ServerPlayer player, MobEffectInstance drunk, double percent) {
        if (percent == 0.0) {
            return;
        }
        // Example: 3600 ticks with percent 0.5 gives 5400.
        int extended = (int) Math.max(1, Math.round(drunk.getDuration() * (1.0 + percent)));
        MobEffectInstance active = player.getEffect(drunk.getEffect());
        // Replaces the effect only when the result is longer, so a negative percent never shortens
        // an active effect.
        if (active != null && active.getAmplifier() == drunk.getAmplifier() && active.getDuration() < extended) {
            player.addEffect(new MobEffectInstance(drunk.getEffect(), extended, drunk.getAmplifier(),
                    drunk.isAmbient(), drunk.isVisible(), drunk.showIcon()));
        }
    }

    /**
     * Drops a pending snapshot for the id. Does nothing if there is none.
     */
    public static void forget(UUID id) { EFFECTS_BEFORE_MEAL.remove(id); }
}
