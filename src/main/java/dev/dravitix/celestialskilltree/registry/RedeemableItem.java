package dev.dravitix.celestialskilltree.registry;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.progression.LedgerService;
import dev.dravitix.celestialskilltree.server.SkillService;

import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Shared use for items redeemed into skill points — one place for ledger
 * validation, consume, event, and feedback. */
abstract class RedeemableItem extends Item {
    RedeemableItem(Properties properties) {
        super(properties);
    }

    /** Does not consume unless the redemption succeeds. */
    @Override
    public final InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client always reports success without redeeming. Only the server result decides, and
        // a failure leaves the stack as it was.
        if (player instanceof ServerPlayer serverPlayer && !redeemBy(serverPlayer, stack)) {
            return InteractionResultHolder.fail(stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /** Redeems the stack; returns whether it succeeded. */
    protected abstract boolean redeemBy(ServerPlayer player, ItemStack stack);

    /** Grants the points, consumes one item, posts the event, chimes, and reports the
     * available points; on a rejected grant only the reason is shown. */
    static boolean grantPoints(ServerPlayer player, ItemStack stack, int amount, float chimePitch,
                               IntFunction<MutableComponent> message) {
        // The ledger enforces the configured point limit. Nothing is consumed until it accepts.
        LedgerService.Result granted = LedgerService.grant(ModAttachments.state(player), amount,
                ServerConfig.POINT_LIMIT.get(), false);
        if (!granted.ok()) {
            // A rejected result must carry a reason, or orElseThrow throws here.
            player.displayClientMessage(
                    Component.translatable(granted.reason().orElseThrow().translationKey())
                            .withStyle(ChatFormatting.RED),
                    true);
            return false;
        }
        // ItemStack.consume leaves the stack intact for players with infinite materials, such as
        // creative mode.
        stack.consume(1, player);
        SkillEvents.post(
                new SkillEvents.PointsGranted(
                        player, amount, SkillEvents.GrantSource.ITEM));
        // A null player plays the sound to everyone nearby, including the user.
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0f, chimePitch);
        player.displayClientMessage(message.apply(granted.available()).withStyle(ChatFormatting.AQUA), true);
        // State is synced last, so the client sees the points after the grant.
        SkillService.sendState(player);
        return true;
    }
}
