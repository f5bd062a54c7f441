// Stand-in for Forbidden & Arcanus' EssenceHelper: only what this mod calls.
package com.stal111.forbidden_arcanus.common.essence;

import com.stal111.forbidden_arcanus.common.block.entity.forge.essence.EssenceType;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class EssenceHelper {
    /** The essences an item stores, by type. */
    public static final DataComponentType<Map<EssenceType, Integer>> ESSENCE_DATA =
            DataComponentType.<Map<EssenceType, Integer>>builder().build();

    private EssenceHelper() {
    }

    public static int getEssenceAmount(ItemStack stack, EssenceType type) {
        Map<EssenceType, Integer> stored = stack.getOrDefault(ESSENCE_DATA, Map.of());
        return stored.getOrDefault(type, 0);
    }
}
