/*
 * Stellar ammo item. Each use adds the configured number of shots to an int stored under SHOTS_KEY
 * in the player's PlayerPersisted compound, capped at MAX_LOADED_SHOTS, and consumes one item. A
 * static listener on incoming damage spends one shot per qualifying projectile hit and scales that
 * hit's damage by the configured bonus. Use and the listener share state only through that stored
 * int, read and written via PersistedPlayerData.
 */
package dev.dravitix.celestialskilltree.registry;

import dev.dravitix.celestialskilltree.config.ServerConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Loads stellar shots into the player's persisted data; each projectile hit by the
 * player spends one and adds a configured damage bonus. */
@EventBusSubscriber(modid = "celestialskilltree")
public final class StellarAmmoItem extends Item {
    private static final String SHOTS_KEY = "celestialskilltree_stellar_shots";

    /** Upper bound on the loaded shot pool. */
    private static final int MAX_LOADED_SHOTS = 10_000;

    public StellarAmmoItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // A missing key reads as 0. For example, with 9,990 loaded and a configured 25 shots,
            // the sum 10,015 is capped at 10,000.
            int loaded = Math.min(MAX_LOADED_SHOTS,
                    shots(serverPlayer) + ServerConfig.STELLAR_AMMO_SHOTS.get());
            setShots(serverPlayer, loaded);
            stack.consume(1, serverPlayer);
            level.playSound(null, serverPlayer.blockPosition(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, 1.6f);
            serverPlayer.displayClientMessage(
                    Component.translatable("message.celestialskilltree.stellar_ammo.loaded", loaded)
                            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @SubscribeEvent
    public static void onGunshotLands(LivingIncomingDamageEvent event) {
        // A hit qualifies only if its damage source is in COUNTS_AS_PROJECTILE, its amount is
        // positive, the source's entity is a ServerPlayer, and that player has at least one shot.
        // Zero-damage hits spend nothing.
        if (event.getSource().is(ModTags.COUNTS_AS_PROJECTILE)
                && event.getAmount() > 0.0f
                && event.getSource().getEntity() instanceof ServerPlayer shooter
                && shots(shooter) > 0) {
            // For example, an 8-damage hit with a configured bonus of 0.25 becomes 8 × 1.25 = 10.
            event.setAmount((float) (event.getAmount()
                    * (1.0 + ServerConfig.STELLAR_AMMO_BONUS.get())));
            spendShot(shooter);
        }
    }

    /**
     * Writes the count minus one. The spent message shows only on the hit that brings the count to
     * exactly zero.
     */
    private static void spendShot(ServerPlayer shooter) {
        int left = shots(shooter) - 1;
        setShots(shooter, left);
        if (left == 0) {
            shooter.displayClientMessage(
                    Component.translatable("message.celestialskilltree.stellar_ammo.spent")
                            .withStyle(ChatFormatting.GRAY), true);
        }
    }

    private static int shots(ServerPlayer shooter) {
        return PersistedPlayerData.read(shooter).getInt(SHOTS_KEY);
    }

    /**
     * update reads the compound, sets the key, and puts the compound back into persistent data.
     */
    private static void setShots(ServerPlayer shooter, int shots) {
        PersistedPlayerData.update(shooter, persisted -> persisted.putInt(SHOTS_KEY, shots));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        // The bonus is shown as a rounded percentage: 0.25 appears as 25.
        tooltip.add(Component.translatable("item.celestialskilltree.stellar_ammo.tooltip",
                ServerConfig.STELLAR_AMMO_SHOTS.get(),
                Math.round(ServerConfig.STELLAR_AMMO_BONUS.get() * 100)).withStyle(ChatFormatting.GRAY));
    }
}
