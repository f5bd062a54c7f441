/*
 * Tracks the current world-wide sky event and decides it again every 20 server ticks, using
 * persisted world data and config. evaluate schedules the next eclipse or star-shower day when the
 * schedule asks for it, then asks the schedule which event applies today; a forced event always
 * overrides that result. setCurrent acts only on a change: it announces the end of the old event
 * and the start of the new one, plays a start sound, and resends state to every player, because
 * the orb rules and world rules in that payload depend on the current event. The volatile current
 * field is set without any announcement at server start and reset to NONE when the server stops.
 */
package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.WorldSkillData;
import dev.dravitix.celestialskilltree.progression.SkyEvent;
import dev.dravitix.celestialskilltree.progression.SkyEventSchedule;
import dev.dravitix.celestialskilltree.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Owns the rare world-wide sky events: eclipses and star showers. Their start and end are
 * announced to every player.
 */
@EventBusSubscriber(modid = "celestialskilltree")
public final class SkyEvents {
    private SkyEvents() {
    }

    /**
     * At the normal rate of 20 ticks per second, this is about one check per second.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;
    private static final String MESSAGE_PREFIX = "message.celestialskilltree.";

    /** The event in effect now. */
    private static volatile SkyEvent current = SkyEvent.NONE;

    public static SkyEvent current() {
        return current;
    }

    public static boolean isEclipse() {
        return current == SkyEvent.ECLIPSE;
    }

    /** True during an eclipse while eclipse monster spawning is enabled. */
    public static boolean darkensDay() {
        // Also needs the eclipse monster config flag; an eclipse with that flag off does not
        // count.
        return isEclipse() && ServerConfig.ECLIPSE_MONSTERS_SPAWN.get();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Checks only on ticks that are multiples of the interval. For example, tick 40 evaluates
        // and tick 41 does not.
        if (event.getServer().getTickCount() % CHECK_INTERVAL_TICKS == 0) {
            update(event.getServer());
        }
    }

    /**
     * Sets the field directly instead of going through setCurrent, so an event already running at
     * startup is neither broadcast nor re-synced. Joining players learn of it through greet.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Evaluate right away, so anything reading current() before the first check sees today's event.
        current = evaluate(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The field is static, so without this reset it would carry over into the next server
        // started in the same process.
        current = SkyEvent.NONE;
    }

    /** During an eclipse, nobody can sleep in the overworld. */
    @SubscribeEvent
    public static void onSleep(CanPlayerSleepEvent event) {
        // Only overworld beds are blocked, and only during an eclipse; other dimensions and star
        // showers are left alone.
        if (!isEclipse() || event.getLevel().dimension() != Level.OVERWORLD) {
            return;
        }
        // The reason is shown on the action bar, because the overlay flag is true.
        event.setProblem(Player.BedSleepingProblem.OTHER_PROBLEM);
        event.getEntity().displayClientMessage(
                Component.translatable(MESSAGE_PREFIX + "eclipse_no_sleep"), true);
    }

    /** Pins an event (or NONE to clear) and re-evaluates. */
    public static void force(MinecraftServer server, SkyEvent event) {
        // The forced event is stored in world data, so it keeps overriding the schedule until
        // force is called with NONE.
        WorldSkillData data = WorldSkillData.of(server);
        data.setForcedEvent(event);
        if (event == SkyEvent.NONE) {
            // Clear the scheduled days too, so they are scheduled afresh.
            data.setEclipseDay(SkyEventSchedule.UNSCHEDULED);
            data.setShowerDay(SkyEventSchedule.UNSCHEDULED);
        }
        // Re-evaluates immediately, so the change is announced now rather than at the next
        // one-second check.
        update(server);
    }

    /** Tells a joining player about the sky event in effect, if any. */
    public static void greet(ServerPlayer player) {
        if (current != SkyEvent.NONE) {
            player.sendSystemMessage(styled(current, "_started"));
        }
    }

    private static void update(MinecraftServer server) {
        setCurrent(server, evaluate(server));
    }

    private static SkyEvent evaluate(MinecraftServer server) {
        WorldSkillData data = WorldSkillData.of(server);
        ServerLevel overworld = server.overworld();
        // The day is measured on the overworld's time, whatever dimension the players are in.
        long today = data.skyDay(overworld.getDayTime());

        boolean eclipseOn = ServerConfig.ECLIPSE_ENABLED.get();
        boolean showerOn = ServerConfig.STAR_SHOWER_ENABLED.get();

        // A disabled event is never rescheduled. Its stored day stays, but it is hidden from the
        // schedule below.
        if (eclipseOn && SkyEventSchedule.needsScheduling(data.eclipseDay(), today)) {
            data.setEclipseDay(nextDay(overworld, today, ServerConfig.ECLIPSE_AVERAGE_DAYS.get()));
        }
        if (showerOn && SkyEventSchedule.needsScheduling(data.showerDay(), today)) {
            data.setShowerDay(nextDay(overworld, today, ServerConfig.STAR_SHOWER_AVERAGE_DAYS.get()));
        }

        // Disabled events are passed as UNSCHEDULED, so a stored day cannot trigger them.
        SkyEvent natural = SkyEventSchedule.current(
                eclipseOn ? data.eclipseDay() : SkyEventSchedule.UNSCHEDULED,
                showerOn ? data.showerDay() : SkyEventSchedule.UNSCHEDULED,
                today, overworld.getDayTime());

        // The forced event wins even when the config disables that kind of event.
        return data.forcedEvent() == SkyEvent.NONE ? natural : data.forcedEvent();
    }

    private static long nextDay(ServerLevel overworld, long today, int averageDays) {
        // Draws a uniform random double from the overworld's random source; the schedule combines
        // it with the average spacing to pick the next day.
        return SkyEventSchedule.nextAfter(today, averageDays, overworld.getRandom().nextDouble());
    }

    private static void setCurrent(MinecraftServer server, SkyEvent event) {
        SkyEvent previous = current;
        // No change means no broadcast, no resync and no event. This matters because the check
        // runs every second.
        if (event == previous) {
            return;
        }
        current = event;

        // The end is announced before the start, so a switch from one event to another sends
        // "ended" and then "started".
        if (previous != SkyEvent.NONE) {
            server.getPlayerList().broadcastSystemMessage(styled(previous, "_ended"), false);
        }
        if (event != SkyEvent.NONE) {
            // Coloured message and a sound for every player.
            server.getPlayerList().broadcastSystemMessage(styled(event, "_started"), false);
            server.getPlayerList().getPlayers().forEach(
                    player -> player.playNotifySound(startSound(event), SoundSource.AMBIENT, 1.0F, 1.0F));
            // Only the start plays a sound.
        }
        // Re-sync every player's state.
        server.getPlayerList().getPlayers().forEach(SkillService::sendState);
        // Posted after every player has been re-synced, with both the old and the new event.
        SkillEvents.post(new SkillEvents.SkyEventChanged(server, previous, event));
    }

    private static Component styled(SkyEvent event, String verb) {
        // Eclipses are shown in dark purple, and any other event is shown in gold.
        ChatFormatting colour = event == SkyEvent.ECLIPSE
                ? ChatFormatting.DARK_PURPLE
                : ChatFormatting.GOLD;
        // The key is the prefix, then the event id, then the verb, for example
        // "message.celestialskilltree." + id + "_ended".
        return Component.translatable(MESSAGE_PREFIX + event.id() + verb)
                .withStyle(colour);
    }

    private static SoundEvent startSound(SkyEvent event) {
        // Any event that is not an eclipse gets the star shower start sound.
        return event == SkyEvent.ECLIPSE
                ? ModSounds.ECLIPSE_START.get()
                : ModSounds.STAR_SHOWER_START.get();
    }
}
