/*
 * Holds experience as a numeric data component on carried items whose registry id is in the
 * configured set, and can read or spend it. Holders come from WornItems.carriedBy, so extra slots
 * are included with the inventory. Both public calls run inside OptionalEvents.guarded under the
 * integration name, with 0 as the fallback. The component type is looked up by id on every use.
 */
package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.registry.WornItems;

import java.util.List;
import java.util.Set;
import java.util.function.LongFunction;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** A wallet stored on items' data components. */
public final class ComponentXpWallet implements XpWallets.Wallet {

    private final String integration;
    private final Set<ResourceLocation> items;
    private final ResourceLocation componentId;
    /**
     * Turns a remaining long back into the Number form that is written into the component.
     */
    private final LongFunction<Number> boxing;

    public ComponentXpWallet(String integration, Set<ResourceLocation> items, ResourceLocation componentId,
                             LongFunction<Number> boxing) {
        this.integration = integration;
        this.items = items;
        this.componentId = componentId;
        this.boxing = boxing;
    }

    @Override
    public long stored(ServerPlayer player) {
        // Sums across every holder. A missing or negative value counts as 0.
        return OptionalEvents.guarded(integration, 0L, () -> holders(player).stream().mapToLong(this::storedIn).sum());
    }

    @Override
    public long take(ServerPlayer player, long amount) {
        return OptionalEvents.guarded(integration, 0L, () -> takeFrom(holders(player), amount));
    }

    /**
     * Spends holders in the order carriedBy returns them. For example, amount 50 with holders of
     * 30 and 40 sets the first to 0 and the second to 20, and returns 50. Once nothing is missing,
     * later holders are written back with their own value.
     */
    private long takeFrom(List<ItemStack> holders, long amount) {
        DataComponentType<Number> component = component();
        long missing = amount;
        for (ItemStack holder : holders) {
            long stored = storedIn(holder, component);
            long paid = Math.min(missing, stored);
            holder.set(component, boxing.apply(stored - paid));
            missing -= paid;
        }
        return amount - missing;
    }

    private List<ItemStack> holders(ServerPlayer player) {
        return WornItems.carriedBy(player).stream()
                .filter(stack -> items.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()))).toList();
    }

    private long storedIn(ItemStack holder) {
        return storedIn(holder, component());
    }

    private static long storedIn(ItemStack holder, DataComponentType<Number> component) {
        Number stored = holder.get(component);
        // An absent component reads as 0, and a negative stored value is clamped to 0.
        return stored == null ? 0 : Math.max(0, stored.longValue());
    }

    @SuppressWarnings("unchecked")
    private DataComponentType<Number> component() {
        // An unregistered id throws, and the unchecked cast assumes the registered component holds
        // a Number.
        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(componentId);
        if (type == null) {
            throw new IllegalStateException("missing data component " + componentId);
        }
        return (DataComponentType<Number>) type;
    }
}
