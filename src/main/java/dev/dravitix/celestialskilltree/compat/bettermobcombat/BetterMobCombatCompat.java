package dev.dravitix.celestialskilltree.compat.bettermobcombat;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.effects.EliteMobs;

import net.minecraft.world.entity.monster.Monster;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Better Mob Combat integration: elite mobs holding a weapon attack faster, by shortening
 * their attack cooldown. {@code Reflection.requireTypes} fails setup if the
 * {@code MobCombatState} type this bridge reflects into is missing.
 *
 * <p>The cooldown itself is read and written through reflection.
 */
public final class BetterMobCombatCompat {

    public static final String MOD_ID = "better_mob_combat_reimagined";

    private static final String COMBAT_STATE = "bmc_re.better_mob_combat.api.MobCombatState";
    /** The cooldown is shortened once every this many ticks. */
    private static final int HASTE_PERIOD_TICKS = 2;
    /** The cooldown is never shortened below this value. */
    private static final int LAST_COOLDOWN_TICK = 1;

    private BetterMobCombatCompat() {
    }

    public static void register() {
        Reflection.requireTypes(COMBAT_STATE);
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class,
                event -> OptionalEvents.guard(MOD_ID, () -> onTick(event)));
    }

    private static void onTick(EntityTickEvent.Post event) {
        // Only server-side monsters are hastened, and only on every HASTE_PERIOD_TICKS-th tick.
        // The reflective type check runs last, after the cheaper checks have passed.
        boolean hastened = event.getEntity() instanceof Monster monster
                && !monster.level().isClientSide()
                && monster.tickCount % HASTE_PERIOD_TICKS == 0
                // Bare-handed mobs are skipped.
                && !monster.getMainHandItem().isEmpty()
                && EliteMobs.isElite(monster)
                && Reflection.isInstance(COMBAT_STATE, monster);
        if (hastened) {
            // The cast holds because hastened can only be true for a Monster.
            shortenAttackCooldown((Monster) event.getEntity());
        }
    }

    private static void shortenAttackCooldown(Monster monster) {
        int cooldown = Reflection.call(monster, "bmc$getAttackCooldown");
        // Each hastened tick removes one extra cooldown tick, for example 5 becomes 4. A cooldown
        // of 1 or less is left alone, so this never drives it to 0.
        if (cooldown > LAST_COOLDOWN_TICK) {
            Reflection.call(monster, "bmc$setAttackCooldown", cooldown - 1);
        }
    }
}
