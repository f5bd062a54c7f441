package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.config.ServerConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Boss bars for elite monsters. Every {@code UPDATE_PERIOD_TICKS} ticks an elite's bar gets its
 * health updated and is shown to the players within range who can see the mob; the bar is dropped
 * when the mob leaves the level.
 */
@EventBusSubscriber(modid = "celestialskilltree")
public final class EliteBossBars {
    /** Translation key for the bar's title. */
    public static final String TITLE_KEY = "bossbar.celestialskilltree.constellated";

    /**
     * At 20 ticks per second, 10 ticks is a refresh every half second.
     */
    private static final int UPDATE_PERIOD_TICKS = 10;
    private static final double SHOW_WITHIN_BLOCKS = 24.0;

    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();

    private EliteBossBars() {
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Monster mob)) {
            return;
        }
        // Elites on client levels are ignored. Bars update only on ticks where tickCount is a
        // multiple of the period.
        if (!(mob.level() instanceof ServerLevel)
                || mob.tickCount % UPDATE_PERIOD_TICKS != 0
                || !ServerConfig.ELITE_BOSS_BAR.get()
                || !EliteMobs.isElite(mob)) {
            return;
        }
        update(mob);
    }

    private static void update(Monster mob) {
        // One bar per mob UUID, created on the first update and reused afterwards.
        ServerBossEvent bar = BARS.computeIfAbsent(mob.getUUID(), id ->
                new ServerBossEvent(Component.translatable(TITLE_KEY),
                        BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS));
        // Clamped because the bar's progress is a fraction from 0 to 1. Health above max shows as
        // a full bar.
        float percent = (float) (mob.getHealth() / mob.getMaxHealth());
        bar.setProgress(Math.clamp(percent, 0.0f, 1.0f));

        // Show the bar to players in range with line of sight to the mob; drop everyone else.
        List<ServerPlayer> near = ((ServerLevel) mob.level()).getPlayers(player ->
                player.distanceToSqr(mob) <= SHOW_WITHIN_BLOCKS * SHOW_WITHIN_BLOCKS && player.hasLineOfSight(mob));
        // The player list is copied first because removePlayer changes it during iteration.
        List.copyOf(bar.getPlayers()).stream().filter(p -> !near.contains(p)).forEach(bar::removePlayer);
        near.forEach(bar::addPlayer);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only server levels hold bars. The bar is removed from the map and hidden from every
        // viewer.
        ServerBossEvent bar = event.getLevel().isClientSide() ? null : BARS.remove(event.getEntity().getUUID());
        if (bar != null) {
            bar.removeAllPlayers();
        }
    }
}
