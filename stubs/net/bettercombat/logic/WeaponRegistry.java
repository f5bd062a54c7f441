// Stand-in for Better Combat's WeaponRegistry: only what this mod calls.
package net.bettercombat.logic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.bettercombat.api.WeaponAttributes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class WeaponRegistry {
    private static final Map<ResourceLocation, WeaponAttributes> BY_ITEM = new ConcurrentHashMap<>();

    private WeaponRegistry() {
    }

    public static void register(ResourceLocation itemId, WeaponAttributes attributes) {
        BY_ITEM.put(itemId, attributes);
    }

    public static WeaponAttributes getAttributes(ItemStack stack) {
        return stack.isEmpty() ? null : BY_ITEM.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
