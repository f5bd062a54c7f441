/*
 * The closed set of node effect kinds, plus the names that effect fields are checked against.
 * Because the interface is sealed, the switches over effects in GraphValidator and
 * SkillGraphSnapshot have no default branch and must be updated when a kind is added.
 */
package dev.dravitix.celestialskilltree.graph;

import java.util.Optional;
import java.util.Set;

public sealed interface SkillEffect
        permits SkillEffect.Attribute, SkillEffect.ConditionalAttribute,
                SkillEffect.DamageModifier, SkillEffect.Trigger {
    /**
     * The allowed operation names for attribute effects.
     */
    Set<String> OPERATIONS = Set.of("add_value", "add_multiplied_base", "add_multiplied_total");
    Set<String> DAMAGE_SCOPES = Set.of("melee", "magic", "projectile", "fire", "all");
    Set<String> TRIGGERS = Set.of(
            "on_block_break", "on_dodge", "on_crit", "on_full_charge_hit", "on_hurt", "on_low_health",
            "on_block", "on_kill", "on_projectile_kill", "on_eat", "on_potion");

    /**
     * A scope is either a listed name or "#" followed by a valid id, such as "#mod:arrows"; a bare
     * "#" fails because the empty string is not a valid id.
     */
    static boolean isKnownScope(String scope) {
        return DAMAGE_SCOPES.contains(scope) || (isTagScope(scope) && Ids.isValid(tagOf(scope)));
    }

    static boolean isTagScope(String scope) {
        return scope.startsWith("#");
    }

    static String tagOf(String scope) {
        return scope.substring(1);
    }

    static boolean isKnownTrigger(String trigger) {
        // Besides the listed names, any valid namespaced id is accepted as a trigger.
        return TRIGGERS.contains(trigger) || (trigger.indexOf(':') > 0 && Ids.isValid(trigger));
    }

    // The kind's name in skill files and on the wire.
    String type();

    record Attribute(String attribute, String operation, double amount) implements SkillEffect {
        @Override
        public String type() { return "attribute"; }
    }

    record ConditionalAttribute(String attribute, String operation, double amount, Condition condition)
            implements SkillEffect {
        @Override
        public String type() { return "conditional_attribute"; }
    }

    // dealt: damage dealt (true) or taken (false); amount: the fraction added, e.g. 0.1 for 10% more.
    record DamageModifier(boolean dealt, String scope, double amount, Optional<Condition> condition)
            implements SkillEffect {
        @Override
        public String type() { return "damage_modifier"; }
    }

    record Trigger(String trigger, Action action, int cooldownTicks, Optional<Condition> condition)
            implements SkillEffect {
        @Override
        public String type() { return "trigger"; }
    }

    // effect: a mob effect id, or an entity id for raise_ally; "" when unused.
    record Action(String type, double amount, String effect, int durationTicks, int amplifier) {
        /**
         * The action names a Trigger's Action type is checked against.
         */
        public static final Set<String> TYPES = Set.of(
                "heal", "restore_mana", "blood_for_mana", "gust", "pull", "cheat_death", "burst",
                "smite_target", "chaos_target", "launch_target", "lunge", "blink_behind_target", "web_target",
                "area_effect", "sunstrike", "ignite_target", "raise_ally", "self_effect", "target_effect",
                "stacking_self_effect");
    }
}
