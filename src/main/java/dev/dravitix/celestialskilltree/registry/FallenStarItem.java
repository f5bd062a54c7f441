/*
 * Stores one player's node allocation in an item stack and redeems it on use. `of` writes the
 * owner's UUID, scoreboard name, node id and paid cost into the stack's custom data, and
 * `contents` reads them back. `redeem` needs both readable contents and a loaded skill graph. It
 * sends the owner to `recoverOwn` and anyone else to `claimForeign`, then shows the outcome on the
 * action bar. Only a non-rejected outcome consumes the stack, posts an event, refreshes effects
 * and syncs the state to the client. The tooltip resolves the node's name key through the current
 * graph.
 */
package dev.dravitix.celestialskilltree.registry;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.progression.Allocation;
import dev.dravitix.celestialskilltree.progression.FallenStarService;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.server.SkillService;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

/**
 * Упавшая звезда — предмет, хранящий в своих данных узел игрока и оплаченную за него стоимость.
 *
 * <p>Владелец звезды возвращает узел через {@link FallenStarService#recoverOwn}, любой другой игрок
 * получает её стоимость через {@link FallenStarService#claimForeign}. При отказе предмет не расходуется.
 */
public final class FallenStarItem extends RedeemableItem {

    /**
     * These keys are the stored format shared by `of` and `contents`, so renaming one leaves
     * stacks already in the world unreadable. Only OWNER and NODE decide whether a stack counts as
     * a star.
     */
    private static final String OWNER = "owner";
    private static final String OWNER_NAME = "owner_name";
    private static final String NODE = "node";
    private static final String COST = "cost";

    /** Данные звезды, прочитанные из NBT стака. */
    public record Contents(UUID owner, String ownerName, String nodeId, int paidCost) {
    }

    public FallenStarItem(Properties properties) {
        super(properties);
    }

    /** Создаёт звезду, несущую {@code allocation} игрока {@code owner}. */
    public static ItemStack of(ServerPlayer owner, Allocation allocation) {
        // The tag takes the scoreboard name at creation time, so the tooltip keeps showing that
        // name even if the owner is later renamed.
        CompoundTag tag = new CompoundTag();
        tag.putUUID(OWNER, owner.getUUID());
        tag.putString(OWNER_NAME, owner.getScoreboardName());
        tag.putString(NODE, allocation.nodeId());
        tag.putInt(COST, allocation.paidCost());

        ItemStack stack = new ItemStack(ModItems.FALLEN_STAR.get());
        // The whole star payload lives in the CUSTOM_DATA component, replacing any custom data the
        // new stack had.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** Читает {@link Contents} стака, если он содержит данные звезды. */
    public static Optional<Contents> contents(ItemStack stack) {
        // A stack with no custom data, or one missing the owner or node key, yields empty, and
        // `redeem` then refuses it. OWNER_NAME and COST are not required; if they are absent they
        // read with CompoundTag's defaults for missing keys.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains(OWNER) || !data.contains(NODE)) {
            return Optional.empty();
        }
        CompoundTag tag = data.copyTag();
        // A negative stored cost is clamped, so -5 becomes 0. This means neither service branch
        // and no message ever receives a negative payment.
        return Optional.of(new Contents(
                tag.getUUID(OWNER),
                tag.getString(OWNER_NAME),
                tag.getString(NODE),
                Math.max(0, tag.getInt(COST))));
    }

    @Override
    protected boolean redeemBy(ServerPlayer player, ItemStack stack) {
        return redeem(player, stack);
    }

    /**
     * Применяет звезду к игроку через {@link FallenStarService}. Предмет расходуется только
     * при успехе; при отказе возвращает {@code false}.
     */
    public static boolean redeem(ServerPlayer player, ItemStack stack) {
        // Without star data or without a loaded graph the method returns false before any message,
        // leaving the stack untouched.
        Optional<Contents> contents = contents(stack);
        Optional<SkillGraphSnapshot> graph = SkillTreeManager.graph();
        if (contents.isEmpty() || graph.isEmpty()) {
            return false;
        }

        PlayerSkillState state = ModAttachments.state(player);
        Contents c = contents.get();
        // Ownership is decided by UUID, not by name: a player with the same name but another UUID
        // takes the foreign branch. The foreign branch receives the configured point limit rather
        // than the graph.
        FallenStarService.Recovery result = c.owner().equals(player.getUUID())
                ? FallenStarService.recoverOwn(state, graph.get(), c.nodeId(), c.paidCost())
                : FallenStarService.claimForeign(state, c.paidCost(), ServerConfig.POINT_LIMIT.get());

        // Every outcome other than REJECTED is styled gold.
        ChatFormatting color = result == FallenStarService.Recovery.REJECTED
                ? ChatFormatting.RED
                : ChatFormatting.GOLD;
        // The message key is built from the enum constant's name, lower-cased with Locale.ROOT so
        // the result does not depend on the server locale. For example, RELEARNED gives
        // "message.celestialskilltree.fallen_star.relearned", so each Recovery constant needs a
        // matching translation. The true flag puts the text on the action bar.
        player.displayClientMessage(Component.translatable(
                        "message.celestialskilltree.fallen_star." + result.name().toLowerCase(Locale.ROOT),
                        c.paidCost())
                .withStyle(color), true);

        // The message is sent before this check, so a rejected player still sees the red
        // explanation while keeping the item.
        if (result == FallenStarService.Recovery.REJECTED) {
            return false;
        }

        // Exactly one item is removed from the stack, and this happens before the event and the
        // state sync.
        stack.shrink(1);
        announce(player, result, c);
        EffectEngine.refresh(player);
        SkillService.sendState(player);
        return true;
    }

    /**
     * RELEARNED posts NodesLearned for the single stored node. Every other non-rejected outcome
     * posts PointsGranted for the stored cost, with ITEM as the source.
     */
    private static void announce(ServerPlayer player, FallenStarService.Recovery result, Contents c) {
        if (result == FallenStarService.Recovery.RELEARNED) {
            SkillEvents.post(new SkillEvents.NodesLearned(player, List.of(c.nodeId())));
        } else {
            SkillEvents.post(new SkillEvents.PointsGranted(player, c.paidCost(), SkillEvents.GrantSource.ITEM));
        }
    }

    /**
     * The contents line appears only on stacks carrying star data, while the general line is
     * always added. If no graph is loaded or the node id is unknown, the raw node id itself is
     * used as the translation key.
     */
    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            List<Component> lines,
            TooltipFlag flag) {
        contents(stack).ifPresent(c -> {
            String nodeName = SkillTreeManager.graph()
                    .flatMap(g -> g.node(c.nodeId()))
                    .map(SkillNodeDefinition::nameKey)
                    .orElse(c.nodeId());
            lines.add(Component.translatable(
                            "item.celestialskilltree.fallen_star.contents",
                            Component.translatable(nodeName), c.paidCost(), c.ownerName())
                    .withStyle(ChatFormatting.GOLD));
        });
        lines.add(Component.translatable("item.celestialskilltree.fallen_star.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }
}
