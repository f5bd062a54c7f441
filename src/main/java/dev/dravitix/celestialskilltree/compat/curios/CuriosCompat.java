package dev.dravitix.celestialskilltree.compat.curios;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.effects.BorrowedNodes;
import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.graph.Condition;
import dev.dravitix.celestialskilltree.graph.Ids;
import dev.dravitix.celestialskilltree.registry.ModTags;
import dev.dravitix.celestialskilltree.registry.WornItems;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

/**
 * Curios integration. Every Curios call site binds by name through
 * {@link Reflection}:
 * <ul>
 *   <li>{@code has_curio} condition &mdash; a worn item matching an item tag.</li>
 *   <li>Curios slot modifiers &mdash; attribute target {@code curios}
 *       applies a transient modifier to the named slot.</li>
 *   <li>Worn curios as a {@link WornItems} source.</li>
 * </ul>
 * <p>
 * A {@code CurioChangeEvent} re-checks the player's borrowed nodes.
 */
public final class CuriosCompat {

    public static final String MOD_ID = "curios";

    /**
     * Fully qualified Curios class names. Every call binds by name, so these must match the Curios
     * API exactly or requireTypes fails at registration.
     */
    private static final String API = "top.theillusivec4.curios.api.CuriosApi";
    private static final String CHANGE_EVENT = "top.theillusivec4.curios.api.event.CurioChangeEvent";

    /**
     * Slot modifiers granted per player, by slot, so {@code clear} removes
     * exactly those.
     */
    private static final Map<UUID, Map<String, Set<ResourceLocation>>> GRANTED_SLOTS = new HashMap<>();

    private CuriosCompat() {
    }

    public static void register() {
        // Fail fast when the Curios API types are missing.
        Reflection.requireTypes(API, CHANGE_EVENT);
        // The condition falls back to false, the default handed to guarded, rather than letting a
        // failing Curios call escape.
        EffectEngine.registerCondition("has_curio", (player, condition) ->
                OptionalEvents.guarded(MOD_ID, false, () -> wears(player, condition)));
        EffectEngine.registerAttributeTarget(MOD_ID, new SlotTarget());
        // The empty list is the fallback source result, so other WornItems sources still
        // contribute when Curios calls fail.
        WornItems.registerSource(player ->
                OptionalEvents.guarded(MOD_ID, List.<ItemStack>of(), () -> equipped(player)));
        // Re-check borrowed nodes whenever a curio changes.
        OptionalEvents.listen(MOD_ID, CHANGE_EVENT, CuriosCompat::onCurioChange);
    }

    /** The worn curios as item stacks. */
    public static List<ItemStack> equipped(Player player) {
        // Matches every stack, so findCurios returns all worn curios.
        Predicate<ItemStack> any = stack -> true;
        // A player without a Curios inventory gives an empty list.
        return inventory(player)
                .map(curios -> (List<?>) Reflection.call(curios, "findCurios", any))
                .orElse(List.of())
                .stream()
                .<ItemStack>map(found -> Reflection.call(found, "stack"))
                .toList();
    }

    /**
     * Only server players are re-checked. The same event on a client-side entity is ignored.
     */
    private static void onCurioChange(LivingEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            BorrowedNodes.refreshIfChanged(player);
        }
    }

    private static Optional<?> inventory(Player player) {
        return (Optional<?>) Reflection.callStatic(API, "getCuriosInventory", player);
    }

    /**
     * Reads every WornItems extra-slot source, not only Curios, so an item worn through another
     * registered source also passes. The tag comes from the condition's "tag" string.
     */
    private static boolean wears(Player player, Condition condition) {
        return WornItems.inExtraSlots(player).stream()
                .anyMatch(stack -> stack.is(ModTags.itemTag(condition.string("tag"))));
    }

    private static final class SlotTarget implements EffectEngine.AttributeTarget {

        @Override
        public void apply(ServerPlayer player, String slot, AttributeModifier modifier) {
            String name = Ids.path(slot); // the slot name is the path of the attribute id
            OptionalEvents.guard(MOD_ID, () ->
                    inventory(player).ifPresent(curios -> {
                        // The modifier id given here is also the one recorded below, so clear
                        // removes exactly the modifiers that were added.
                        Reflection.call(curios, "addTransientSlotModifier", name,
                                modifier.id(), modifier.amount(), modifier.operation());
                        // Recorded only after the add call returns, so a failing add leaves
                        // nothing for clear to remove.
                        GRANTED_SLOTS.computeIfAbsent(player.getUUID(), uuid -> new HashMap<>())
                                .computeIfAbsent(name, key -> new HashSet<>())
                                .add(modifier.id());
                    }));
        }

        @Override
        public void clear(ServerPlayer player) {
            // The record is dropped before the inventory lookup, so it is gone even when the
            // player has no inventory or removal fails. A second clear returns early.
            Map<String, Set<ResourceLocation>> granted = GRANTED_SLOTS.remove(player.getUUID());
            if (granted == null) {
                return;
            }
            OptionalEvents.guard(MOD_ID, () ->
                    inventory(player).ifPresent(curios -> granted.forEach((slot, modifierIds) ->
                            modifierIds.forEach(modifierId -> Reflection.call(curios,
                                    "removeSlotModifier", slot, modifierId)))));
        }

        @Override
        public void forget(UUID player) {
            // Drops the record without touching any inventory, since only a UUID is at hand.
            GRANTED_SLOTS.remove(player);
        }
    }

}
