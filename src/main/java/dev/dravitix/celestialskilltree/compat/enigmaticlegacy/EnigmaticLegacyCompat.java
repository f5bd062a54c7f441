package dev.dravitix.celestialskilltree.compat.enigmaticlegacy;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.progression.LedgerService;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.RespecService;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.PersistedPlayerData;
import dev.dravitix.celestialskilltree.registry.WornItems;
import dev.dravitix.celestialskilltree.server.ComponentXpWallet;
import dev.dravitix.celestialskilltree.server.SkillService;
import dev.dravitix.celestialskilltree.server.XpWallets;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Enigmatic Legacy integration. Two hooks:
 * <ul>
 *   <li>the XP scrolls as an XP wallet, via the shared component wallet.</li>
 *   <li>the Cursed Ring &mdash; worn, it lends {@code CURSED_RING_POINTS}
 *       (config) tree points; taken off, the points are taken back, and the
 *       whole build is reset first if they are already spent.</li>
 * </ul>
 */
public final class EnigmaticLegacyCompat {

    /**
     * Also the namespace of the item ids below.
     */
    public static final String MOD_ID = "enigmaticlegacyplus";

    private static final ResourceLocation CURSED_RING =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "cursed_ring");
    private static final Set<ResourceLocation> XP_SCROLLS = Set.of(
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "xp_scroll"),
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "cursed_xp_scroll"));
    private static final ResourceLocation XP_STORED =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "xp_stored");

    /**
     * How many points the ring has lent, kept in the persisted player data so
     * exactly that amount is taken back, whatever the config says by then.
     */
    private static final String RING_POINTS_KEY = "celestialskilltree_cursed_ring_points";

    // Checked once a second.
    private static final int CHECK_PERIOD_TICKS = 20;

    private EnigmaticLegacyCompat() {
    }

    public static void register() {
        // Both scroll items share one wallet that reads the XP_STORED component.
        XpWallets.register(new ComponentXpWallet(MOD_ID, XP_SCROLLS, XP_STORED, Long::valueOf));
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                event -> OptionalEvents.guard(MOD_ID, () -> onPlayerTick(event)));
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players are checked, on ticks 0, 20, 40 and so on.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % CHECK_PERIOD_TICKS != 0) {
            return;
        }
        settleRingPoints(player);
    }

    /**
     * Compares whether the ring is worn (in any {@link WornItems} extra slot)
     * with whether points are on loan, lends or takes back when they differ,
     * and sends the state only when the record changed.
     */
    private static void settleRingPoints(ServerPlayer player) {
        CompoundTag persisted = PersistedPlayerData.read(player);
        // A missing key reads as 0, so a player with no record counts as having nothing lent.
        int lent = persisted.getInt(RING_POINTS_KEY);
        boolean wearsRing = WornItems.inExtraSlots(player).stream()
                .anyMatch(stack -> isItem(stack, CURSED_RING));

        // The > binds tighter than ==, so this is wearsRing == (lent > 0).
        if (wearsRing == lent > 0) {
            // Balanced: ring on and lent > 0, or ring off and nothing lent.
            return;
        }

        // A failed lend returns 0, which equals the old record of 0. The next check then retries
        // the lend.
        int nowLent = wearsRing ? lend(player) : takeBack(player, lent);
        if (nowLent == lent) {
            // Nothing changed.
            return;
        }

        // The record is written only after the points have actually moved.
        PersistedPlayerData.update(player, tag -> tag.putInt(RING_POINTS_KEY, nowLent));
        SkillService.sendState(player);
    }

    /** Lends the configured points; returns the points lent, or 0 when the grant did not go through. */
    private static int lend(ServerPlayer player) {
        // Read at lend time. The stored record, not this value, decides what takeBack removes
        // later.
        int points = ServerConfig.CURSED_RING_POINTS.get();
        // The points > 0 test short-circuits, so a config value of 0 or less never calls grant and
        // never lends.
        boolean lent = points > 0 && LedgerService.grant(
                ModAttachments.state(player), points, ServerConfig.POINT_LIMIT.get(), false).ok();
        if (lent) {
            SkillEvents.post(new SkillEvents.PointsGranted(player, points, SkillEvents.GrantSource.INTEGRATION));
            player.sendSystemMessage(Component.translatable(
                    "message.celestialskilltree.cursed_ring.lent", points)
                    .withStyle(ChatFormatting.DARK_PURPLE));
            return points;
        }
        return 0;
    }

    /**
     * Takes back what was lent; if fewer points are available than that, the
     * whole build is reset first. Returns the new record, 0.
     */
    private static int takeBack(ServerPlayer player, int lent) {
        PlayerSkillState state = ModAttachments.state(player);
        // After a full reset the refund is back in the pool, so the take-back below can draw on
        // it.
        if (state.availablePoints() < lent) {
            RespecService.Preview reset = RespecService.resetAll(state);
            // Effects are refreshed before BuildReset is posted, so listeners see the reset build.
            EffectEngine.refresh(player);
            SkillEvents.post(new SkillEvents.BuildReset(player, reset.removed(), reset.refund()));
        }
        // Takes at most what is available, so the pool is never driven below 0. Example: lent 5
        // with 3 available after the reset takes 3. The record still goes to 0, so the remaining 2
        // are never taken later.
        int taken = Math.min(lent, state.availablePoints());
        LedgerService.grant(state, -taken, ServerConfig.POINT_LIMIT.get(), true);
        SkillEvents.post(new SkillEvents.PointsGranted(player, -taken, SkillEvents.GrantSource.INTEGRATION));
        player.sendSystemMessage(Component.translatable(
                "message.celestialskilltree.cursed_ring.taken", lent)
                .withStyle(ChatFormatting.DARK_PURPLE));
        // The loan is always cleared, even when fewer points than lent were taken.
        return 0;
    }

    private static boolean isItem(ItemStack stack, ResourceLocation id) {
        // Compares by registry id rather than by item instance.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(id);
    }
}
