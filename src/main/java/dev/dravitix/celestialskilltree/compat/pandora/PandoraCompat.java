package dev.dravitix.celestialskilltree.compat.pandora;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.compat.curios.CuriosCompat;
import dev.dravitix.celestialskilltree.registry.WornItems;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Pandora: also read what the holders on the Curios slots carry inside themselves.
 *
 * <p>
 * The items are read through {@code IPandoraHolder.getItems} for every stack the Curios compat reports as
 * equipped.</p>
 */
public final class PandoraCompat {

    public static final String MOD_ID = "pandora";

    /** Pandora's holder interface, whose static {@code getItems} lists a holder's contents. */
    private static final String HOLDER = "dev.xkmc.pandora.content.base.IPandoraHolder";

    private PandoraCompat() {
    }

    /**
     * Register the worn-item source. A missing Pandora type fails here at startup.
     */
    public static void register() {
        Reflection.requireTypes(HOLDER);
        // Each player's list adds the holders' contents to the worn items.
        WornItems.registerSource(player -> OptionalEvents.guarded(MOD_ID, List.of(), () -> charmsInside(player)));
    }

    /**
     * What the Curios holders carry, flattened into one list of stacks.
     */
    private static List<ItemStack> charmsInside(Player player) {
        // Only the contents returned by getItems end up in this list, not the equipped holder
        // stacks themselves. Order follows the Curios order, then each holder's own order.
        return CuriosCompat.equipped(player).stream()
                .flatMap(
                        holder -> ((List<ItemStack>) Reflection
                                .callStatic(
                                        HOLDER,
                                        "getItems",
                                        holder
                                ))
                                        .stream()
                )
                .toList();
    }

}
