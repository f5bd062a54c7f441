/*
 * Reads and spends liquid experience held in the fluid tanks of items in the main inventory; extra
 * worn slots are not looked at. Only fluids in the c:experience tag count, and only stacks of
 * exactly one item act as tanks. The config sets how many millibuckets make one point, and a value
 * of zero or less makes both stored and take return 0. Amounts are measured with simulated drains,
 * so stored reports what the handlers would actually give up.
 */
package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.config.ServerConfig;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/** A wallet read out of the fluid capabilities of inventory items. */
public final class FluidXpWallet implements XpWallets.Wallet {

    /** Fluids that count as liquid experience. */
    public static final TagKey<Fluid> EXPERIENCE =
            TagKey.create(Registries.FLUID, ResourceLocation.fromNamespaceAndPath("c", "experience"));

    @Override
    public long stored(ServerPlayer player) {
        // Each tank is floored to whole points separately. With 20 mB per point, two tanks holding
        // 30 mB each give 1 + 1 = 2, not 3.
        int perPoint = ServerConfig.LIQUID_XP_MB_PER_POINT.get();
        long stored = 0;
        Inventory inventory = player.getInventory();
        for (int slot = 0; perPoint > 0 && slot < inventory.getContainerSize(); slot++) {
            IFluidHandlerItem tanks = tanksOf(inventory.getItem(slot));
            for (int tank = 0; tanks != null && tank < tanks.getTanks(); tank++) {
                // drainable only simulates, so reading leaves the tanks unchanged.
                stored += drainable(tanks, tanks.getFluidInTank(tank), Integer.MAX_VALUE) / perPoint;
            }
        }
        return stored;
    }

    @Override
    public long take(ServerPlayer player, long amount) {
        int perPoint = ServerConfig.LIQUID_XP_MB_PER_POINT.get();
        long missing = amount;
        Inventory inventory = player.getInventory();
        for (int slot = 0; perPoint > 0 && missing > 0 && slot < inventory.getContainerSize(); slot++) {
            IFluidHandlerItem tanks = tanksOf(inventory.getItem(slot));
            if (tanks != null) {
                // drain returns whole points, which are taken off what is still owed.
                missing -= drain(tanks, missing, perPoint);
                // The container may change as it drains, so it is put back in its slot.
                inventory.setItem(slot, tanks.getContainer());
            }
        }
        return amount - missing;
    }

    /**
     * Tanks are worked through in order until the points paid reach the points wanted.
     */
    private static long drain(IFluidHandlerItem tanks, long wanted, int perPoint) {
        long paid = 0;
        for (int tank = 0; tank < tanks.getTanks() && paid < wanted; tank++) {
            FluidStack held = tanks.getFluidInTank(tank);
            // Prefer draining whole points up to the request; otherwise drain all that is available.
            int exact = (int) Math.min(Integer.MAX_VALUE, (wanted - paid) * perPoint);
            // If the tank can give 50 of those 60 mB, whole is 40. When a simulated drain of
            // exactly 40 also gives 40, that amount is drained for 2 points.
            int whole = drainable(tanks, held, exact) / perPoint * perPoint;
            boolean drainsWhole = whole >= perPoint && drainable(tanks, held, whole) == whole;
            int available = drainsWhole ? whole : drainable(tanks, held, Integer.MAX_VALUE);
            // A tank that can give less than one point is left alone.
            if (available >= perPoint) {
                paid += tanks.drain(held.copyWithAmount(available), IFluidHandler.FluidAction.EXECUTE)
                        .getAmount() / perPoint;
            }
        }
        return paid;
    }

    private static int drainable(IFluidHandlerItem tanks, FluidStack held, int limit) {
        // Empty tanks and fluids outside the experience tag are worth 0.
        if (held.isEmpty() || !held.is(EXPERIENCE)) {
            return 0;
        }
        // The request is capped by both the fluid held and the limit, and the result is what the
        // handler would give up.
        return tanks.drain(held.copyWithAmount(Math.min(held.getAmount(), limit)), IFluidHandler.FluidAction.SIMULATE)
                .getAmount();
    }

    /**
     * Stacks of any other count, empty slots included, give null and are skipped by both callers.
     */
    private static IFluidHandlerItem tanksOf(ItemStack stack) {
        // Only single items are used as tanks.
        return stack.getCount() == 1
                ? stack.getCapability(Capabilities.FluidHandler.ITEM)
                : null;
    }
}
