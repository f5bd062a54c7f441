// Stand-in for NeoForge's ItemCapability: only what this mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new HashMap<>();

    ItemCapability() {
    }

    void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        // This replaces an earlier provider for the item. NeoForge keeps every one.
        providers.put(item, provider);
    }

    /** What the provider registered for the stack's item gives, or null. */
    public T getCapability(ItemStack stack, C context) {
        ICapabilityProvider<ItemStack, C, T> provider = stack.isEmpty() ? null : providers.get(stack.getItem());
        return provider == null ? null : provider.getCapability(stack, context);
    }
}
