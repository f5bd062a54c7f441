/*
 * Adds at most one extra item to a ripe crop's drops when the breaking player wins a random roll
 * against their harvest bonus attribute, copying the first drop that is tagged for bonus harvests.
 */
package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.registry.ModAttributes;
import dev.dravitix.celestialskilltree.registry.ModTags;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.CropBlock;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

/** Rolls {@code harvestBonus} on a player's ripe crop harvest for one extra item of the first bonus-harvest drop. */
@EventBusSubscriber(modid = "celestialskilltree")
public final class HarvestBonus {

    private HarvestBonus() {
    }

    @SubscribeEvent
    public static void onHarvest(BlockDropsEvent event) {
        boolean ripeCrop = event.getState().getBlock() instanceof CropBlock crop && crop.isMaxAge(event.getState());
        // The attribute works as a probability against a roll in [0, 1): a value of 0.25 wins
        // about one harvest in four, and 1.0 or more always wins. Unripe crops and non-player
        // breakers stop the check before any roll or cast.
        boolean lucky = ripeCrop && BossRewards.isRealPlayer(event.getBreaker())
                && ((ServerPlayer) event.getBreaker()).getRandom().nextDouble()
                < ((ServerPlayer) event.getBreaker()).getAttributeValue(ModAttributes.HARVEST_BONUS);
        if (!lucky) {
            return;
        }
        // Only the first matching drop is copied, with a count of one. When no drop carries the
        // tag, nothing is added.
        event.getDrops().stream().filter(drop -> drop.getItem().is(ModTags.BONUS_HARVEST)).findFirst()
                .ifPresent(drop -> event.getDrops().add(extraOf(event, drop)));
    }

    private static ItemEntity extraOf(BlockDropsEvent event, ItemEntity drop) {
        BlockPos pos = event.getPos();
        // The extra item spawns at the centre of the broken block, not at the original drop's
        // position.
        return new ItemEntity(event.getLevel(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                drop.getItem().copyWithCount(1));
    }
}
