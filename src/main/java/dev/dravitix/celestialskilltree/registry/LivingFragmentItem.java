package dev.dravitix.celestialskilltree.registry;

import dev.dravitix.celestialskilltree.config.ServerConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

/**
 * Живой фрагмент — растёт от опыта, подобранного несущим его игроком, и после полного роста
 * по использованию начисляет очки навыков. Рост хранится в компоненте {@link CustomData}.
 */
@EventBusSubscriber(modid = "celestialskilltree")
public final class LivingFragmentItem extends RedeemableItem {

    /** Максимальная стадия — полностью выросший фрагмент. */
    public static final int MAX_LEVEL = 5;

    /** Ключ NBT-компонента {@link CustomData} с накопленным {@code growth}. */
    private static final String GROWTH_KEY = "growth";

    /** Тон звука при использовании выросшего фрагмента. */
    private static final float CHIME_PITCH = 0.8F;

    /**
     * Item bar width in pixels at full growth. Also used as the clamp ceiling in getBarWidth.
     */
    private static final int FULL_BAR = 13;
    private static final int BAR_COLOR = 0xA977DC;

    public LivingFragmentItem(Properties properties) {
        super(properties);
    }

    /** Подобранный игроком опыт передаётся его фрагментам. */
    @SubscribeEvent
    public static void onExperiencePickup(PlayerXpEvent.PickupXp event) {
        // Only server-side pickups feed fragments.
        if (event.getEntity() instanceof ServerPlayer player) {
            feed(player, event.getOrb().getValue());
        }
    }

    /** Отдаёт {@code experience} опыта первому невыросшему фрагменту, который несёт игрок. */
    public static void feed(ServerPlayer player, int experience) {
        // Orbs worth zero or less change nothing.
        if (experience <= 0) {
            return;
        }
        // All the experience goes to the first ungrown fragment in carriedBy order. Any excess
        // beyond full growth is lost, not passed to the next fragment.
        WornItems.carriedBy(player).stream()
                .filter(stack -> stack.getItem() instanceof LivingFragmentItem && !isGrown(stack))
                .findFirst()
                .ifPresent(stack -> LivingFragmentItem.grow(player, stack, experience));
    }

    private static void grow(ServerPlayer player, ItemStack stack, int experience) {
        int levelBefore = level(stack);
        // Growth is capped at fullGrowth. With 10 XP per level: fullGrowth is 50, and 45 + 12
        // gives 50, not 57.
        int growth = Math.min(fullGrowth(), growth(stack) + experience);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(GROWTH_KEY, growth));

        // Звук и сообщение только при переходе на новую стадию.
        if (level(stack) > levelBefore) {
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.AMETHYST_CLUSTER_STEP,
                    SoundSource.PLAYERS, 1.0F, 1.2F);
            player.displayClientMessage(
                    Component.translatable("message.celestialskilltree.living_fragment.level",
                            level(stack), MAX_LEVEL)
                            .withStyle(ChatFormatting.LIGHT_PURPLE),
                    true);
        }
    }

    /** Накопленный {@code growth} (опыт) на стаке; отсутствует ключ → {@code 0}. */
    private static int growth(ItemStack stack) {
        // A missing data component or key yields 0.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt(GROWTH_KEY);
    }

    /** Сколько опыта <i>полностью</i> выращивает фрагмент ({@link #MAX_LEVEL} × порог стадии). */
    private static int fullGrowth() {
        return MAX_LEVEL * ServerConfig.LIVING_FRAGMENT_XP_PER_LEVEL.get();
    }

    /** Текущая стадия ({@code 0..}{@link #MAX_LEVEL}). */
    public static int level(ItemStack stack) {
        // Stage is whole levels of growth, capped at MAX_LEVEL. With 10 XP per level, growth 37 is
        // stage 3.
        return Math.min(MAX_LEVEL, growth(stack) / ServerConfig.LIVING_FRAGMENT_XP_PER_LEVEL.get());
    }

    /** Полностью выросший фрагмент ({@link #level} в максимуме) больше не принимает опыт. */
    public static boolean isGrown(ItemStack stack) {
        return level(stack) >= MAX_LEVEL;
    }

    @Override
    protected boolean redeemBy(ServerPlayer player, ItemStack stack) {
        return redeem(player, stack);
    }

    /**
     * Выросший фрагмент начисляет {@code LIVING_FRAGMENT_POINTS} очков; невыросший лишь
     * показывает прогресс роста и не расходуется.
     */
    static boolean redeem(
            ServerPlayer player,
            ItemStack stack) {
        // An ungrown fragment only reports progress. Returning false leaves it unconsumed.
        if (!isGrown(stack)) {
            player.displayClientMessage(
                    Component.translatable("message.celestialskilltree.living_fragment.growing",
                            growth(stack), fullGrowth())
                            .withStyle(ChatFormatting.GRAY),
                    true);
            return false;
        }
        // Points are read once, so the message shows the same amount that is granted.
        int points = ServerConfig.LIVING_FRAGMENT_POINTS.get();
        return grantPoints(player, stack, points, CHIME_PITCH,
                available -> Component.translatable(
                        "message.celestialskilltree.living_fragment.used", points, available));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.celestialskilltree.living_fragment.tooltip",
                        ServerConfig.LIVING_FRAGMENT_POINTS.get())
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("item.celestialskilltree.living_fragment.level",
                        level(stack), MAX_LEVEL, growth(stack), fullGrowth())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Полностью выросший фрагмент блестит. */
    @Override
    public boolean isFoil(ItemStack stack) {
        return isGrown(stack);
    }

    /** Пока растёт — видна полоска роста. */
    @Override
    public boolean isBarVisible(ItemStack stack) {
        return !isGrown(stack);
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The multiplication happens in int before the float division. With growth 25 of 50:
        // round(13 × 25 / 50 = 6.5) = 7. The clamp keeps the result within 0..13.
        return Mth.clamp(Math.round((float) (FULL_BAR * growth(stack)) / fullGrowth()), 0, FULL_BAR);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return BAR_COLOR;
    }
}
