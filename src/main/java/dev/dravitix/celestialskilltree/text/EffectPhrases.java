package dev.dravitix.celestialskilltree.text;

import dev.dravitix.celestialskilltree.graph.Condition;
import dev.dravitix.celestialskilltree.graph.SkillEffect;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/** How to talk about a {@link SkillEffect} in plain language. */
public final class EffectPhrases {
    /**
     * Matched exactly against the attribute id. Only this attribute also gets its amount counted
     * in hearts.
     */
    private static final String MAX_HEALTH = "minecraft:generic.max_health";
    /**
     * Mana per point of health. With two health per heart, a blood_for_mana amount of 40 reads as
     * 40 / 10 / 2 = 2 hearts.
     */
    public static final double MANA_PER_HEALTH = 10.0;
    private static final double HEALTH_PER_HEART = 2.0;
    /**
     * Cooldowns and durations arrive in ticks, so 30 ticks reads as 1.5 seconds.
     */
    private static final double TICKS_PER_SECOND = 20.0;

    // Conditions grouped by the single argument they carry.
    private static final Set<String> ITEM_TAG_CONDITIONS = Set.of("holding", "wearing", "has_curio");
    /**
     * These carry a fraction, which is shown in the unsigned percent style rather than the signed
     * one.
     */
    private static final Set<String> FRACTION_CONDITIONS = Set.of("health_below", "target_health_above");
    private static final Set<String> BLOCK_CONDITIONS = Set.of("shot_distance_over", "shot_distance_under");

    /** Whether an effect reads as a gain, a cost or neither. */
    public enum Tone { GAIN, COST, NEUTRAL }

    /**
     * The other thing an attribute line needs from the game: whether an attribute's amount reads as a
     * flat number or as a fraction, which only the game knows.
     */
    public interface AttributeStyle {
        boolean isFraction(String attribute);
    }

    private EffectPhrases() {}

    /** The spoken clauses for {@code effects}, in order. */
    public static List<Phrase> describe(List<SkillEffect> effects, AttributeStyle style) {
        return effects.stream().map(effect -> describe(effect, style)).toList();
    }

    /**
     * The tone of an effect. For attributes the sign of the amount is its direction: a negative amount
     * is a cost, anything else a gain.
     */
    public static Tone tone(SkillEffect effect) {
        // No default branch, so a new kind of effect will not compile here until it is given a
        // tone.
        return switch (effect) {
            case SkillEffect.Attribute attribute -> signed(attribute.amount());
            case SkillEffect.ConditionalAttribute conditional -> signed(conditional.amount());
            // More damage taken is a loss and more damage dealt a gain, so the sign flips for taken damage.
            case SkillEffect.DamageModifier modifier ->
                    signed(modifier.dealt() ? modifier.amount() : -modifier.amount());
            // A trigger is a cast, not a stat, so it is neither a gain nor a cost.
            case SkillEffect.Trigger trigger -> Tone.NEUTRAL;
        };
    }

    /**
     * Zero counts as a gain; only a strictly negative amount is a cost.
     */
    private static Tone signed(double amount) {
        return amount < 0 ? Tone.COST : Tone.GAIN;
    }

    public static Phrase describe(SkillEffect effect, AttributeStyle style) {
        return switch (effect) {
            case SkillEffect.Attribute attribute -> attribute(
                    attribute.attribute(), attribute.operation(), attribute.amount(), style);
            case SkillEffect.ConditionalAttribute conditional ->
                    Phrase.of("effect.conditional",
                            attribute(conditional.attribute(), conditional.operation(), conditional.amount(), style),
                            condition(conditional.condition()));
            case SkillEffect.DamageModifier modifier -> damage(modifier);
            case SkillEffect.Trigger trigger -> trigger(trigger);
        };
    }

    /** Multiplied operations read as a percentage; a flat max health change is also counted in hearts. */
    private static Phrase attribute(String attributeId, String operation, double amount, AttributeStyle style) {
        Part.Named named = new Part.Named(Part.Named.Kind.ATTRIBUTE, attributeId);
        // The operation checks come before the max health check, so a multiplied max health change
        // reads as a percentage and never in hearts.
        if (operation.equals("add_multiplied_base")) return Phrase.of("effect.attribute.of_base", signedPercent(amount), named);
        if (operation.equals("add_multiplied_total")) return Phrase.of("effect.attribute.of_total", signedPercent(amount), named);
        if (attributeId.equals(MAX_HEALTH)) {
            // The parts are the signed amount, the attribute and the unsigned heart count: an
            // amount of -6 gives 6 and 3 hearts.
            return Phrase.of(countedHearts("effect.attribute.hearts", amount),
                    new Part.Amount(amount, Part.Amount.Style.SIGNED), named,
                    plain(Math.abs(amount) / HEALTH_PER_HEART));
        }
        // Every other operation is a flat change. The style decides whether that flat amount is
        // shown as a percentage.
        return Phrase.of("effect.attribute.plain",
                style.isFraction(attributeId) ? signedPercent(amount) : new Part.Amount(amount, Part.Amount.Style.SIGNED),
                named);
    }

    /** A change in damage dealt or taken for a scope, optionally under a condition. */
    private static Phrase damage(SkillEffect.DamageModifier modifier) {
        // A tag scope is shown as written, while any other scope goes to the renderer to be
        // translated.
        Part scope = SkillEffect.isTagScope(modifier.scope())
                ? new Part.Literal(modifier.scope())
                : new Part.Named(Part.Named.Kind.DAMAGE_SCOPE, modifier.scope());
        Phrase change = Phrase.of(modifier.dealt() ? "effect.damage.dealt" : "effect.damage.taken",
                signedPercent(modifier.amount()), scope);
        Optional<Phrase> condition = modifier.condition().map(EffectPhrases::condition);
        return condition.map(when -> Phrase.of("effect.conditional", change, when)).orElse(change);
    }

    private static Phrase trigger(SkillEffect.Trigger trigger) {
        Part.Named name = new Part.Named(Part.Named.Kind.TRIGGER, trigger.trigger());
        Phrase action = action(trigger.action());
        // A cooldown of zero or less uses the key with no seconds argument.
        Phrase whole = trigger.cooldownTicks() <= 0
                ? Phrase.of("effect.trigger.always", name, action)
                : Phrase.of("effect.trigger", name, action, seconds(trigger.cooldownTicks()));
        return trigger.condition().map(EffectPhrases::condition)
                .map(when -> Phrase.of("effect.conditional", whole, when))
                .orElse(whole);
    }

    private static Phrase action(SkillEffect.Action action) {
        // Each action type has its own key and the arguments that key needs.
        return switch (action.type()) {
            // An amount of 4 gives 4 and 2 hearts. An amount of exactly 2 switches to the singular
            // key.
            case "heal" -> Phrase.of(countedHearts("effect.action.heal", action.amount()),
                    plain(action.amount()), plain(action.amount() / HEALTH_PER_HEART));
            case "restore_mana" -> Phrase.of("effect.action.restore_mana", plain(action.amount()));
            case "blood_for_mana" -> Phrase.of("effect.action.blood_for_mana",
                    plain(action.amount()), plain(action.amount() / MANA_PER_HEALTH / HEALTH_PER_HEART));
            // These keys take no arguments at all.
            case "blink_behind_target", "web_target" -> Phrase.of("effect.action." + action.type());
            case "area_effect" -> Phrase.of("effect.action.area_effect",
                    new Part.Named(Part.Named.Kind.MOB_EFFECT, action.effect()),
                    new Part.Literal(Numbers.roman(action.amplifier() + 1)),
                    seconds(action.durationTicks()), plain(action.amount()));
            case "gust", "pull", "sunstrike", "burst", "launch_target", "smite_target", "lunge", "chaos_target" ->
                    Phrase.of("effect.action." + action.type(), plain(action.amount()));
            case "cheat_death" -> Phrase.of(countedHearts("effect.action.cheat_death", action.amount()),
                    plain(action.amount()), plain(action.amount() / HEALTH_PER_HEART));
            case "ignite_target" -> Phrase.of("effect.action.ignite_target",
                    seconds(action.durationTicks()));
            case "raise_ally" -> Phrase.of("effect.action.raise_ally",
                    new Part.Literal(action.effect()), seconds(action.durationTicks()));
            // Amplifier 0 is level I, so the level is shown as the roman amplifier plus one.
            default -> Phrase.of("effect.action." + action.type(),
                    new Part.Named(Part.Named.Kind.MOB_EFFECT, action.effect()),
                    new Part.Literal(Numbers.roman(action.amplifier() + 1)),
                    seconds(action.durationTicks()));
        };
    }

    private static Phrase condition(Condition condition) {
        String type = condition.type();
        String key = "effect.condition." + type;
        // The grouped sets are checked before the switch, so a type listed in a set never reaches
        // the switch below.
        if (ITEM_TAG_CONDITIONS.contains(type)) {
            return Phrase.of(key, new Part.Named(Part.Named.Kind.ITEM_TAG, condition.string("tag")));
        }
        if (FRACTION_CONDITIONS.contains(type)) {
            return Phrase.of(key, new Part.Amount(condition.number("fraction"), Part.Amount.Style.PERCENT));
        }
        if (BLOCK_CONDITIONS.contains(type)) {
            return Phrase.of(key, plain(condition.number("blocks")));
        }
        return switch (type) {
            case "below_y" -> Phrase.of(key, plain(condition.number("y")));
            case "target_type" -> Phrase.of(key,
                    new Part.Named(Part.Named.Kind.ENTITY_TAG, condition.string("tag")));
            case "in_dimension" -> Phrase.of(key, new Part.Literal(condition.string("dimension")));
            case "in_biome_tag" -> Phrase.of(key, new Part.Literal(condition.string("tag")));
            // Each sky event carries a key of its own.
            case "sky_event" -> Phrase.of(key + "." + condition.string("event"));
            case "attribute_at_least" -> Phrase.of(key,
                    new Part.Named(Part.Named.Kind.ATTRIBUTE, condition.string("attribute")),
                    plain(condition.number("value")));
            // An unknown type still gets a key built from its name, with no arguments.
            default -> Phrase.of(key);
        };
    }

    /**
     * The heart form takes a different stem when it names exactly one heart, gained or lost, so the
     * singular can be worded on its own.
     */
    private static String countedHearts(String key, double health) {
        // The comparison is exact, so only an amount of 2.0 or -2.0 takes the singular stem. An
        // amount of 1.99 keeps the plural.
        return Math.abs(health) == HEALTH_PER_HEART ? key + ".one" : key;
    }

    private static Part.Amount signedPercent(double fraction) {
        return new Part.Amount(fraction, Part.Amount.Style.SIGNED_PERCENT);
    }

    private static Part.Amount plain(double value) {
        return new Part.Amount(value, Part.Amount.Style.PLAIN);
    }

    private static Part.Amount seconds(int ticks) {
        // The tick count is divided by a double, so 25 ticks gives 1.25 seconds rather than a
        // truncated 1.
        return plain(ticks / TICKS_PER_SECOND);
    }
}
