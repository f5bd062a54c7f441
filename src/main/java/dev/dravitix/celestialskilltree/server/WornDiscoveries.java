package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.progression.DiscoveryService;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.WornItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Detects discoveries that depend on what a player is currently <em>wearing</em>: equipment
 * slots and extra worn slots are polled periodically, and any worn item with a pending discovery
 * key is revealed.
 */
@EventBusSubscriber(modid = "celestialskilltree")
public final class WornDiscoveries {
    private WornDiscoveries() {
    }

    /** Prefix of the discovery keys for worn items. */
    public static final String KEY_PREFIX = "celestialskilltree:worn/";

    /** Every two seconds. */
    private static final int CHECK_PERIOD_TICKS = 40;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Each player's own tick count is used, so checks for different players fall on different
        // ticks.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % CHECK_PERIOD_TICKS != 0) {
            return;
        }
        // Nothing is revealed while no graph is loaded.
        SkillTreeManager.graph().ifPresent(graph -> revealWorn(player, DiscoveryService.keys(graph)));
    }

    /** Reveals worn discoveries that are not yet known and whose item is being worn. */
    private static void revealWorn(ServerPlayer player, Set<String> wornDiscoveries) {
        var known = ModAttachments.state(player).discoveries();
        // Keys are filtered before any slot is read, so a player who already knows every worn
        // discovery costs no slot scan.
        List<String> pending = wornDiscoveries.stream()
                .filter(key -> key.startsWith(KEY_PREFIX) && !known.contains(key))
                .toList();
        if (pending.isEmpty()) {
            return;
        }
        var worn = wornKeys(player);
        pending.stream().filter(worn::contains).forEach(key -> Discoveries.reveal(player, key));
    }

    private static Set<String> wornKeys(ServerPlayer player) {
        List<ItemStack> stacks = new ArrayList<>(WornItems.inExtraSlots(player));
        // Every equipment slot is included, including the main hand and offhand, so a held item
        // counts as worn.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            stacks.add(player.getItemBySlot(slot));
        }
        // Empty stacks are skipped so that a blank slot never yields a key.
        return stacks.stream().filter(stack -> !stack.isEmpty()).map(WornDiscoveries::keyOf)
                .collect(Collectors.toSet());
    }

    /** The discovery key for wearing the given item. */
    private static String keyOf(ItemStack stack) {
        ResourceLocation item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // For example, an item with the id minecraft:elytra maps to
        // celestialskilltree:worn/minecraft/elytra, with a slash in place of the colon.
        return KEY_PREFIX + item.getNamespace() + "/" + item.getPath();
    }
}
