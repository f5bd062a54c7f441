/*
 * Scales mining speed by the mining speed attribute and adjusts tool wear by the tool preservation
 * attribute, both only for tools in the configured tag that are correct for the block. A block
 * break stores the tool, its damage before the break and a random roll in a shared per-player map.
 * The player's next post tick, or their next eligible break, removes that entry and settles it if
 * the damage actually rose.
 */
package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.registry.ModAttributes;
import dev.dravitix.celestialskilltree.registry.ModTags;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Mining events: speed into `PlayerEvent.BreakSpeed`; wear roll settled one tick later. */
@EventBusSubscriber(modid = "celestialskilltree")
public final class MiningEvents {

    /**
     * A floor on the multiplier, so a bonus of -0.95 gives 0.1 rather than 0.05, and -2 gives 0.1
     * rather than a negative speed.
     */
    private static final double MIN_MINING_MULTIPLIER = 0.1;

    /** Pending wear roll; `damageBefore` guards Unbreaking — only the increase counts as wear. */
    private static final Map<UUID, PendingWear> PENDING_WEAR = new HashMap<>();

    private MiningEvents() {
    }

    /**
     * Holds the tool stack itself, so settling changes the item the player mined with.
     */
    private record PendingWear(ItemStack stack, int damageBefore, double roll) {
    }

    private static boolean isEligibleMiningTool(ItemStack tool, BlockState state) {
        return tool.is(ModTags.itemTag(ServerConfig.MINING_TOOL_TAG.get()))
                && tool.isCorrectToolForDrops(state);
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (!isEligibleMiningTool(event.getEntity().getMainHandItem(), event.getState())) {
            return;
        }
        double bonus = EffectEngine.attributeValue(event.getEntity(), ModAttributes.MINING_SPEED);
        if (bonus != 0.0) {
            // A bonus of 0.3 multiplies the speed by 1.3.
            event.setNewSpeed((float) (event.getNewSpeed() * Math.max(MIN_MINING_MULTIPLIER, 1.0 + bonus)));
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!BossRewards.isRealPlayer(event.getPlayer())) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getPlayer();
        ItemStack tool = player.getMainHandItem();
        if (!isEligibleMiningTool(tool, event.getState())) {
            return;
        }
        Triggers.fire(player, "on_block_break", null);
        // A roll still pending from the previous block is settled before a new one is stored.
        PendingWear previousBlock = PENDING_WEAR.remove(player.getUUID());
        if (previousBlock != null && !previousBlock.stack().isEmpty()
                && previousBlock.stack().getDamageValue() > previousBlock.damageBefore()) {
            settleWear(player, previousBlock);
        }
        // The roll is drawn at break time, but the attribute is read again when the wear is
        // settled.
        if (EffectEngine.attributeValue(player, ModAttributes.TOOL_PRESERVATION) != 0.0 && tool.isDamageableItem()) {
            PENDING_WEAR.put(player.getUUID(),
                    new PendingWear(tool, tool.getDamageValue(), player.getRandom().nextDouble()));
        }
    }

    /** positive value is protection, negative value is extra wear on top of vanilla Unbreaking. */
    private static void settleWear(ServerPlayer player, PendingWear wear) {
        double preservation = EffectEngine.attributeValue(player, ModAttributes.TOOL_PRESERVATION);
        // With preservation 0.3, a roll of 0.2 restores the pre-break damage and a roll of 0.4
        // keeps the wear. With -0.3, a roll under 0.3 adds one more point of damage.
        if (preservation > 0.0 && wear.roll() < preservation) {
            wear.stack().setDamageValue(wear.damageBefore());
        } else if (preservation < 0.0 && wear.roll() < -preservation) {
            wear.stack().hurtAndBreak(1, player.serverLevel(), player, item -> {});
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PendingWear wear = PENDING_WEAR.remove(player.getUUID());
            // When damage did not rise, for example because Unbreaking skipped it, there is no
            // wear to adjust. An empty stack is also skipped.
            if (wear != null && !wear.stack().isEmpty()
                    && wear.stack().getDamageValue() > wear.damageBefore()) {
                settleWear(player, wear);
            }
        }
    }

    /** Drops any pending wear roll held for the player. */
    public static void forget(UUID id) {
        // This removes the entry without settling it, so any pending adjustment is lost.
        PENDING_WEAR.remove(id);
    }
}
