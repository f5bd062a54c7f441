/*
 * Dispatches a player's compiled trigger effects for a named event. fire walks every trigger in
 * the build and keeps those whose trigger id equals the event. It checks target, condition and
 * cooldown in that order, lets addon listeners veto, then hands the action to run. run maps
 * built-in action types to direct calls or to BoonActions, and passes any other type to a handler
 * registered through registerAction.
 */
package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.graph.SkillEffect;
import dev.dravitix.celestialskilltree.registry.ModAttachments;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fires the trigger effects of a player's build when module events happen
 * and runs their actions.
 */
public final class Triggers {
    /**
     * Trigger ids that fire compares, by exact string equality, with each effect's trigger.
     */
    public static final String ON_SPELL_CAST = "celestialskilltree:on_spell_cast";
    public static final String ON_SPELL_CRIT = "celestialskilltree:on_spell_crit";
    public static final String ON_MANA_EMPTY = "celestialskilltree:on_mana_empty";
    public static final String ON_GLYPH_CAST = "celestialskilltree:on_glyph_cast";
    public static final String ON_SPELL_RESOLVE = "celestialskilltree:on_spell_resolve";
    public static final String ON_COMBO_FINISHER = "celestialskilltree:on_combo_finisher";
    public static final String ON_HEADSHOT = "celestialskilltree:on_headshot";
    public static final String ON_RELOAD = "celestialskilltree:on_reload";
    public static final String ON_WALL_JUMP = "celestialskilltree:on_wall_jump";
    public static final String ON_ROLL = "celestialskilltree:on_roll";
    public static final String ON_BOON_KEY = "celestialskilltree:on_boon_key";
    public static final String ON_FATAL_BLOW = "celestialskilltree:on_fatal_blow";

    /**
     * Action types that act on the target. fire skips these when the target is null or dead, so
     * run reaches them only with a living target.
     */
    private static final Set<String> NEEDING_A_LIVING_TARGET = Set.of(
            "target_effect", "ignite_target", "blink_behind_target",
            "web_target", "launch_target", "smite_target",
            "chaos_target"
    );

    /**
     * A concurrent map lets modules register from any thread. A second registration for the same
     * type replaces the first.
     */
    private static final Map<String, ActionHandler> EXTRA_ACTIONS = new ConcurrentHashMap<>();

    private Triggers() {}

    /** Registers an additional trigger-action handler for another module. */
    public static void registerAction(String type, ActionHandler handler) {
        // A handler registered for a type that run's switch already lists is never reached,
        // because the switch matches those cases first.
        EXTRA_ACTIONS.put(type, handler);
    }

    public static void fire(ServerPlayer player, String trigger, LivingEntity target) {
        CompiledBuild build = EffectEngine.build(player);
        // The early exit skips reading the game time and cooldowns for builds with no triggers.
        if (build.triggers().isEmpty()) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        for (CompiledBuild.Keyed<SkillEffect.Trigger> keyed : build.triggers()) {
            SkillEffect.Trigger candidate = keyed.effect();
            if (!candidate.trigger().equals(trigger)) {
                continue;
            }
            // Several matching effects for one trigger are each evaluated independently, in build
            // order.
            boolean targetMissing = NEEDING_A_LIVING_TARGET.contains(candidate.action().type())
                    && (target == null || !target.isAlive());
            // An effect with no condition always passes. The condition is checked with a null
            // third argument.
            boolean conditionHolds = candidate.condition()
                    .map(condition -> EffectEngine.holds(player, condition, null))
                    .orElse(true);
            // Because of short-circuiting, the cooldown is consumed only when the target and
            // condition checks pass, so a skipped trigger keeps its charge.
            boolean fires = !targetMissing && conditionHolds
                    && ModAttachments.cooldowns(player).tryUse(keyed.key(), now, candidate.cooldownTicks());
            // The interception point (post-condition/cooldown): an addon veto
            // stops the action but NOT the cooldown — the charge was spent.
            if (fires && SkillEvents.allows(new SkillEvents.TriggerFiring(
                    player, trigger, candidate.action().type(), target))) {
                run(player, candidate.action(), target);
            }
        }
    }

    private static void run(ServerPlayer player, SkillEffect.Action action, LivingEntity target) {
        // Action types that are neither in the switch nor registered are silently ignored.
        switch (action.type()) {
            case "heal" -> player.heal((float) action.amount());
            case "self_effect" -> applyMobEffect(player, action, player);
            case "target_effect" -> applyMobEffect(player, action, target);
            case "ignite_target" -> target.igniteForTicks(action.durationTicks());
            case "gust" -> BoonActions.gust(player, action.amount());
            case "pull" -> BoonActions.pull(player, action.amount());
            case "burst" -> BoonActions.burst(player, target, action.amount());
            case "blink_behind_target" -> BoonActions.blinkBehind(player, target);
            case "stacking_self_effect" -> BoonActions.stackEffect(player, action);
            case "area_effect" -> BoonActions.areaEffect(player, action);
            case "web_target" -> BoonActions.web(player, target);
            case "lunge" -> BoonActions.lunge(player, action.amount());
            case "chaos_target" -> BoonActions.chaos(player, target, action.amount());
            case "launch_target" -> BoonActions.launch(target, action.amount());
            case "smite_target" -> BoonActions.smite(player, target, action.amount());
            case "cheat_death" -> BoonActions.cheatDeath(player, action.amount());
            case "raise_ally" -> BoonActions.raiseAlly(player, action, target);
            default -> {
                // Extra handlers receive the player and the action, but not the target.
                ActionHandler extra = EXTRA_ACTIONS.get(action.type());
                if (extra != null) {
                    extra.run(player, action);
                }
            }
        }
    }

    private static void applyMobEffect(ServerPlayer player, SkillEffect.Action action, LivingEntity receiver) {
        // An unregistered effect id does nothing, and the player is passed as the effect's source.
        // Example: duration 100 with amplifier 1 gives a level two effect for five seconds.
        BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(action.effect()))
                .ifPresent(mobEffect -> receiver.addEffect(new MobEffectInstance(
                        mobEffect, action.durationTicks(), action.amplifier()), player));
    }

    /**
     * Callback type for registerAction. It has no target parameter, so extra actions work only
     * from the player and the action's fields.
     */
    @FunctionalInterface
    public interface ActionHandler {
        void run(ServerPlayer player, SkillEffect.Action action);
    }
}
