package dev.dravitix.celestialskilltree.graph;

import java.util.Optional;
import java.util.Set;

/** What a skill does. The {@link #type()} names the kind in skill files and on the wire. */
public sealed interface SkillEffect
        permits SkillEffect.Attribute, SkillEffect.ConditionalAttribute,
                SkillEffect.DamageModifier, SkillEffect.Trigger {
    /** The attribute modifier operations. */
    Set<String> OPERATIONS = Set.of("add_value", "add_multiplied_base", "add_multiplied_total");
    /** The named damage scopes; {@code all} covers every kind of damage. */
    Set<String> DAMAGE_SCOPES = Set.of("melee", "magic", "projectile", "fire", "all");
    /** The triggers this mod fires under plain names; namespaced triggers come from elsewhere. */
    Set<String> TRIGGERS = Set.of(
            "on_block_break", "on_dodge", "on_crit", "on_full_charge_hit", "on_hurt", "on_low_health",
            "on_block", "on_kill", "on_projectile_kill", "on_eat", "on_potion");

    /** Whether {@code scope} is a named scope or {@code #} followed by a damage type tag id. */
    static boolean isKnownScope(String scope) {
        return DAMAGE_SCOPES.contains(scope) || (isTagScope(scope) && Ids.isValid(tagOf(scope)));
    }

    /** Whether {@code scope} names a damage type tag. */
    static boolean isTagScope(String scope) {
        return scope.startsWith("#");
    }

    /** The tag id of a tag scope. */
    static String tagOf(String scope) {
        return scope.substring(1);
    }

    /** Whether {@code trigger} is one of {@link #TRIGGERS} or a namespaced id. */
    static boolean isKnownTrigger(String trigger) {
        return TRIGGERS.contains(trigger) || (trigger.indexOf(':') > 0 && Ids.isValid(trigger));
    }

    /** The kind of effect, as written in skill files. */
    String type();

    /** A permanent attribute modifier. */
    record Attribute(String attribute, String operation, double amount) implements SkillEffect {
        @Override
        public String type() {
            return "attribute";
        }
    }

    /** An attribute modifier that applies only while its condition holds. */
    record ConditionalAttribute(String attribute, String operation, double amount, Condition condition)
            implements SkillEffect {
        @Override
        public String type() {
            return "conditional_attribute";
        }
    }

    /**
     * A change to damage dealt or taken.
     *
     * @param dealt  true for damage dealt, false for damage taken
     * @param scope  a named scope or {@code #<damage type tag>}
     * @param amount the fraction added, e.g. 0.1 for 10% more
     */
    record DamageModifier(boolean dealt, String scope, double amount, Optional<Condition> condition)
            implements SkillEffect {
        @Override
        public String type() {
            return "damage_modifier";
        }
    }

    /** An action run when a trigger fires, at most once per cooldown. */
    record Trigger(String trigger, Action action, int cooldownTicks, Optional<Condition> condition)
            implements SkillEffect {
        @Override
        public String type() {
            return "trigger";
        }
    }

    /**
     * What a trigger does.
     *
     * @param effect a mob effect id, or an entity id for {@code raise_ally}; {@code ""} when unused
     */
    record Action(String type, double amount, String effect, int durationTicks, int amplifier) {
        /** Every action type the parser and the runner know. */
        public static final Set<String> TYPES = Set.of(
                "heal", "restore_mana", "blood_for_mana", "gust", "pull", "cheat_death", "burst",
                "smite_target", "chaos_target", "launch_target", "lunge", "blink_behind_target", "web_target",
                "area_effect", "sunstrike", "ignite_target", "raise_ally", "self_effect", "target_effect",
                "stacking_self_effect");
    }
}
