/*
 * Bridges Scorched Guns into the skill tree by listening reflectively to its reload and
 * projectile-hit events and to every entity joining a level. A finished reload fires the reload
 * trigger for a server player, a headshot fires the headshot trigger with the struck living
 * entity, and bullets shot by a server player get their origin recorded through CombatEvents.
 * requireTypes checks all four mod classes before any listener is attached.
 */
package dev.dravitix.celestialskilltree.compat.scguns;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.effects.CombatEvents;
import dev.dravitix.celestialskilltree.effects.Triggers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Scorched Guns hooks: reloads and headshots fire triggers, and bullets shot by players have
 * their origin remembered when they join the level.
 */
public final class ScorchedGunsCompat {
    public static final String MOD_ID = "scguns";
    private static final String RELOADED = "top.ribs.scguns.event.GunReloadEvent$Post";
    private static final String PROJECTILE_HIT = "top.ribs.scguns.event.GunProjectileHitEvent";
    private static final String BULLET = "top.ribs.scguns.entity.projectile.ProjectileEntity";
    private static final String DETAILED_HIT = "top.ribs.scguns.util.math.ExtendedEntityRayTraceResult";

    private ScorchedGunsCompat() {}

    public static void register() {
        Reflection.requireTypes(RELOADED, PROJECTILE_HIT, BULLET, DETAILED_HIT);
        OptionalEvents.listen(MOD_ID, RELOADED, ScorchedGunsCompat::onReloaded);
        OptionalEvents.listen(MOD_ID, PROJECTILE_HIT, ScorchedGunsCompat::onProjectileHit);
        // This listener sees every entity joining any level, so the work is handed to
        // OptionalEvents.guard under this mod id rather than run directly.
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event ->
                OptionalEvents.guard(MOD_ID, () -> rememberBulletOrigin(event.getEntity())));
    }

    private static void onReloaded(PlayerEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Triggers.fire(player, "celestialskilltree:on_reload", null);
        }
    }

    private static void onProjectileHit(Event event) {
        var hit = Reflection.call(event, "getRayTrace");
        // The && short-circuit calls isHeadshot only on the detailed result type; any other ray
        // trace counts as no headshot.
        boolean headshot = Reflection.isInstance(DETAILED_HIT, hit)
                && (Boolean) Reflection.call(hit, "isHeadshot");
        if (headshot && shooter(Reflection.call(event, "getProjectile")) instanceof ServerPlayer player) {
            // The cast to EntityHitResult relies on the detailed result being one; a struck entity
            // that is not living is passed as null.
            Triggers.fire(player, "celestialskilltree:on_headshot",
                    ((EntityHitResult) hit).getEntity() instanceof LivingEntity victim ? victim : null);
        }
    }

    private static void rememberBulletOrigin(Entity entity) {
        // Checks run cheapest first, so client copies and non-bullet entities drop out before
        // getShooter is called reflectively.
        if (!entity.level().isClientSide()
                && Reflection.isInstance(BULLET, entity)
                && shooter(entity) instanceof ServerPlayer) {
            CombatEvents.rememberOrigin(entity);
        }
    }

    private static Object shooter(Object bullet) {
        return Reflection.call(bullet, "getShooter");
    }
}
