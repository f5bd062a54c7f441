package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.entity.FallingStar;
import dev.dravitix.celestialskilltree.progression.SkyEvent;
import dev.dravitix.celestialskilltree.progression.WorldClock;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Rolls for a shooting star near each player, once a second.
 *
 * <p>Two rates: an ordinary one at night, and another during a star shower. The chance is rolled
 * per second.
 */
@EventBusSubscriber(modid = "celestialskilltree")
public final class ShootingStars {

    /** Seconds per minute, spelled out where the per-minute rates below are turned per-second. */
    private static final double SECONDS_PER_MINUTE = 60.0;

    private ShootingStars() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().overworld();
        // Runs on every 20th server tick, which is once a second, so the chances below are per
        // second.
        if (event.getServer().getTickCount() % 20 != 0) return;
        if (!ServerConfig.SHOOTING_STARS_ENABLED.get()) return;

        boolean showering = SkyEvents.current() == SkyEvent.STAR_SHOWER;
        // A star shower rolls even by day. Without one, only nights roll.
        if (!showering && !WorldClock.isNight(level.getDayTime())) return;

        // For example, an average of 4 minutes gives 0.25 stars per minute, about a 0.42% chance
        // per second. A shower of 6 per minute gives 10%.
        double chancePerSecond = starsPerMinute(showering) / SECONDS_PER_MINUTE;
        // Only players in the overworld are rolled for.
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            if (level.getRandom().nextDouble() >= chancePerSecond) continue;
            FallingStar.spawnNear(player).ifPresent(star -> {
                // The star has already spawned at this point. Only a player under open sky gets
                // the gesture.
                if (!level.canSeeSky(player.blockPosition())) return;
                Gestures.starAppeared(player);
            });
        }
    }

    /** The mean number of stars per minute for the current sky. */
    private static double starsPerMinute(boolean showering) {
        return showering
                ? ServerConfig.STAR_SHOWER_STARS_PER_MINUTE.get()
                : 1.0 / ServerConfig.SHOOTING_STAR_AVERAGE_MINUTES.get();
    }
}
