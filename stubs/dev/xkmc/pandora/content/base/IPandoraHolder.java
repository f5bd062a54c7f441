// Stand-in for Pandora's IPandoraHolder: only what this mod calls.
package dev.xkmc.pandora.content.base;

import java.util.List;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public interface IPandoraHolder {
    /** The charms a holder stack carries inside itself. */
    DataComponentType<List<ItemStack>> ITEMS = DataComponentType.<List<ItemStack>>builder().build();

    static List<ItemStack> getItems(ItemStack holder) {
        return holder.getOrDefault(ITEMS, List.of());
    }
}
