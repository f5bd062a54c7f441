// Stand-in for Apotheosis' AffixHelper: only what this mod calls.
package dev.shadowsoffire.apotheosis.affix;

import dev.shadowsoffire.placebo.reload.DynamicHolder;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class AffixHelper {
    /** The affixes an item stack was rolled with, each at its level. */
    public static final DataComponentType<Map<DynamicHolder<?>, Float>> AFFIXES =
            DataComponentType.<Map<DynamicHolder<?>, Float>>builder().build();

    private AffixHelper() {
    }

    public static Map<DynamicHolder<?>, Float> getAffixes(ItemStack stack) {
        return stack.getOrDefault(AFFIXES, Map.of());
    }
}
