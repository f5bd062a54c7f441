/*
 * Star fragment item. Each successful redemption goes through RedeemableItem.grantPoints, which
 * grants one point, consumes one fragment, chimes, and reports the new available total.
 */
package dev.dravitix.celestialskilltree.registry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class StarFragmentItem extends RedeemableItem {
    /**
     * Pitch of the amethyst chime played after a successful grant.
     */
    private static final float CHIME_PITCH = 1.4f;

    public StarFragmentItem(Properties properties) {
        super(properties);
    }

    @Override
    protected boolean redeemBy(ServerPlayer player, ItemStack stack) {
        return redeem(player, stack);
    }

    /**
     * Public and static, so other code can redeem a stack without a use click. On a rejected grant
     * it returns false before anything is consumed.
     */
    public static boolean redeem(ServerPlayer player, ItemStack stack) {
        return grantPoints(player, stack, 1, CHIME_PITCH,
                available -> Component.translatable("message.celestialskilltree.star_fragment_used", available));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.celestialskilltree.star_fragment.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }
}
