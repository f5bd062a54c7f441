package dev.dravitix.celestialskilltree.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The single source of truth for what a player is carrying. */
public final class WornItems {

    /**
     * Copy-on-write, so a source can be registered while carriedBy iterates the list, and each
     * read walks a fixed snapshot without a ConcurrentModificationException.
     */
    private static final List<Function<Player, List<ItemStack>>> EXTRA_SOURCES = new CopyOnWriteArrayList<>();

    private WornItems() {
    }

    /** Adds items worn outside the main inventory to every {@link #carriedBy} consulter. */
    public static void registerSource(Function<Player, List<ItemStack>> source) {
        EXTRA_SOURCES.add(source);
    }

    /** Everything the player is carrying: registered extra slots plus inventory. */
    public static List<ItemStack> carriedBy(Player player) {
        // Extra slots come first, so callers that take from the front of the list use up worn
        // items before the main inventory.
        List<ItemStack> stacks = new ArrayList<>(inExtraSlots(player));
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            stacks.add(player.getInventory().getItem(slot));
        }
        // Empty stacks are dropped, so every returned stack holds an item.
        stacks.removeIf(ItemStack::isEmpty);
        return stacks;
    }

    /** Worn items that are not in the main inventory. */
    public static List<ItemStack> inExtraSlots(Player player) {
        List<ItemStack> stacks = new ArrayList<>();
        EXTRA_SOURCES.forEach(source -> stacks.addAll(source.apply(player)));
        stacks.removeIf(ItemStack::isEmpty);
        return stacks;
    }
}
