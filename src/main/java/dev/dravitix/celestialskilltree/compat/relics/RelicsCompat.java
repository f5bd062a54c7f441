/*
 * Converts each relic experience gain into vanilla player experience at the configured share,
 * holding sub-point remainders per player between events. register attaches the listener through
 * OptionalEvents, and each event's amount and entity are read reflectively.
 */
package dev.dravitix.celestialskilltree.compat.relics;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.registry.LivingFragmentItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/**
 * Shares a configurable fraction of relic experience with the player. Fractions below one point
 * are carried over per player until they add up to a whole point.
 */
public final class RelicsCompat {
    public static final String MOD_ID = "relics";
    private static final String EXPERIENCE_EVENT =
            "it.hurts.sskirillss.relics.api.events.leveling.ExperienceAddEvent";
    /**
     * Carry-over below one point per player UUID; a player's entry is overwritten on every
     * qualifying event and read back on the next one.
     */
    private static final Map<UUID, Double> FRACTIONS = new HashMap<>();

    private RelicsCompat() {}

    public static void register() {
        Reflection.requireTypes(EXPERIENCE_EVENT);
        OptionalEvents.listen(MOD_ID, EXPERIENCE_EVENT, RelicsCompat::onRelicExperience);
    }

    private static void onRelicExperience(Event event) {
        double shared = ((Number) Reflection.call(event, "getAmount")).doubleValue()
                * ServerConfig.RELIC_XP_SHARE.get();
        // Written as !(shared > 0.0) so a zero, negative or NaN product returns early, before any
        // carry-over is read or written.
        if (!(shared > 0.0) || !(Reflection.call(event, "getEntity") instanceof ServerPlayer player)) { return; }
        double owed = FRACTIONS.getOrDefault(player.getUUID(), 0.0) + shared;
        // The cast truncates and the remainder is stored: carry 0.5 plus 0.75 shared gives owed
        // 1.25, whole 1, and 0.25 kept for next time.
        int whole = (int) owed;
        FRACTIONS.put(player.getUUID(), owed - whole);
        if (whole > 0) {
            player.giveExperiencePoints(whole);
            LivingFragmentItem.feed(player, whole);
        }
    }
}
