package dev.dravitix.celestialskilltree.compat.dummmmmmy;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;

import net.neoforged.neoforge.common.NeoForge;

/**
 * DUMMMMMY integration. One hook: when the tree fires its own critical hit,
 * pass it to DUMMMMMY so the hit is shown as a crit.
 */
public final class DummmmmmyCompat {

    public static final String MOD_ID = "dummmmmmy";

    /**
     * Must name an existing class, because requireTypes checks it at registration.
     */
    private static final String CRIT_TRACKER = "net.mehvahdjukaar.dummmmmmy.common.ModEvents";

    private DummmmmmyCompat() {
    }

    public static void register() {
        // Fail fast when the DUMMMMMY class is missing.
        Reflection.requireTypes(CRIT_TRACKER);
        // Runs on every tree critical hit. Reflection failures go through OptionalEvents.guard
        // under this mod id.
        NeoForge.EVENT_BUS.addListener(SkillEvents.TreeCriticalHit.class,
                event -> OptionalEvents.guard(MOD_ID, () -> showAsCritical(event)));
    }

    /** Hands the tree's critical hit to DUMMMMMY's own critical-hit handler. */
    private static void showAsCritical(SkillEvents.TreeCriticalHit event) {
        // Bound by name, so the argument order of player, victim and multiplier must match the
        // static method's parameters.
        Reflection.callStatic(CRIT_TRACKER, "onEntityCriticalHit",
                event.getPlayer(), event.getVictim(), event.getMultiplier());
    }
}
