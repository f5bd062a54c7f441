// Stand-in for NeoForge's ItemHandlerHelper: only what this mod calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    /** Puts the stack into the player's inventory and drops what does not fit at the player's feet. */
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        // Unlike NeoForge's helper, this stub plays no pickup sound.
        ItemStack rest = stack.copy();
        player.getInventory().add(rest);
        if (!rest.isEmpty()) {
            player.drop(rest, false);
        }
    }
}
