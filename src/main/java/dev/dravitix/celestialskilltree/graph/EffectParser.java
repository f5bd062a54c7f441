/*
 * Reads effect JSON through JsonFields and reports each problem with error(...), often still
 * building a value afterwards. Callers such as CommunityParser decide validity by counting errors.
 * parse dispatches on "type" to attribute, damage-modifier or trigger builders. A trigger's nested
 * action object picks its own amount limit or mob-effect fields by action type. Conditions become
 * a type plus a sorted parameter map, which is then checked per type. KnownIds answers the
 * attribute and mob-effect lookups.
 */
package dev.dravitix.celestialskilltree.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class EffectParser {
    /**
     * Inclusive limits, checked in damageModifier after requireBounded.
     */
    private static final double MIN_DAMAGE_MODIFIER = -0.95;
    private static final double MAX_DAMAGE_MODIFIER = 10.0;
    // 最大1時間。危険な即時効果には最小クールダウンを必須にする。
    private static final int MAX_COOLDOWN_TICKS = 72_000;
    private static final int MIN_RISKY_COOLDOWN_TICKS = 20;
    private static final Set<String> RISKY_ACTIONS = Set.of(
            "cheat_death", "burst", "smite_target", "chaos_target", "raise_ally");

    /**
     * Upper limits for an action's amount, chosen per action type in action(). MAX_HEAL is shared
     * by the cheat_death, burst, smite_target and chaos_target actions, and MAX_GUST_RADIUS also
     * bounds the area_effect radius.
     */
    private static final double MAX_HEAL = 100.0;
    private static final double MAX_MANA_RESTORE = 10_000.0;
    private static final int MAX_DURATION_TICKS = 12_000;
    private static final double MAX_GUST_RADIUS = 16.0;
    private static final double MAX_SUNSTRIKE_RANGE = 64.0;
    private static final double MAX_LAUNCH_SPEED = 3.0;
    /**
     * Passed as the upper bound for "amplifier", with 0 as the lower bound.
     */
    private static final int MAX_AMPLIFIER = 4;

    private final KnownIds known;

    public EffectParser(KnownIds known) {
        this.known = known;
    }

    /**
     * An absent effects array gives an empty list. Each entry gets the prefix "effects[i].", so
     * errors name their index, for example "effects[2].amount".
     */
    public List<SkillEffect> parseAll(JsonFields owner) {
        Optional<JsonArray> array = owner.array("effects");
        if (array.isEmpty()) {
            return List.of();
        }
        if (array.get().size() > GraphParser.MAX_EFFECTS) {
            owner.error("effects", "at most 16 effects");
        }
        List<SkillEffect> effects = new ArrayList<>();
        for (int index = 0; index < array.get().size(); index++) {
            JsonFields effect = owner.child(array.get().get(index).getAsJsonObject(), "effects[" + index + "].");
            parse(effect).ifPresent(effects::add);
        }
        return List.copyOf(effects);
    }

    public Optional<SkillEffect> parse(JsonFields effect) {
        String type = effect.text("type");
        // A missing type yields no effect and no further error here. Unknown type names are
        // reported below.
        if (type == null) {
            return Optional.empty();
        }
        return switch (type) {
            case "attribute" -> attribute(effect, false);
            case "conditional_attribute" -> attribute(effect, true);
            // Always produces an effect, even when errors were reported while reading it.
            case "damage_modifier" -> Optional.of(damageModifier(effect));
            case "trigger" -> trigger(effect);
            default -> {
                effect.error("type", "unknown effect type '" + type + "'");
                yield Optional.empty();
            }
        };
    }

    /**
     * All three fields are read before any check, so every problem is reported in one pass. A null
     * attribute or operation is still placed into the record.
     */
    private Optional<SkillEffect> attribute(JsonFields effect, boolean conditional) {
        String attribute = effect.id("attribute");
        String operation = effect.text("operation");
        double amount = effect.number("amount");
        if (attribute != null && !this.known.isAttribute(attribute)) {
            effect.error("attribute", "unknown attribute '" + attribute + "'");
        }
        if (operation != null && !SkillEffect.OPERATIONS.contains(operation)) {
            effect.error("operation", "unsupported operation '" + operation + "' (use one of "
                    + new TreeSet<>(SkillEffect.OPERATIONS) + ")");
        }
        effect.requireBounded("amount", amount);
        if (!conditional) {
            return Optional.of(new SkillEffect.Attribute(attribute, operation, amount));
        }
        // If the condition is missing or invalid, the whole conditional effect is dropped.
        return condition(effect).map(condition -> new SkillEffect.ConditionalAttribute(attribute, operation, amount, condition));
    }

    private SkillEffect damageModifier(JsonFields effect) {
        String direction = effect.text("direction");
        if (direction != null && !direction.equals("dealt") && !direction.equals("taken")) {
            effect.error("direction", "must be 'dealt' or 'taken'");
        }
        String scope = effect.text("scope");
        if (scope != null && !SkillEffect.isKnownScope(scope)) {
            effect.error("scope", "unknown scope '" + scope + "' (use one of "
                    + new TreeSet<>(SkillEffect.DAMAGE_SCOPES) + " or #<damage type tag id>)");
        }
        double amount = effect.number("amount");
        effect.requireBounded("amount", amount);
        // For example, an amount of 12 or -1 is reported with the range message.
        if (amount < MIN_DAMAGE_MODIFIER || amount > MAX_DAMAGE_MODIFIER) {
            effect.error("amount", "must be within -0.95..10");
        }
        // A condition is optional here, so its absence is not an error. condition() itself reports
        // when it is missing.
        Optional<Condition> condition = effect.has("condition") ? condition(effect) : Optional.empty();
        // Only "dealt" sets the flag. "taken", null and invalid directions all give false.
        return new SkillEffect.DamageModifier("dealt".equals(direction), scope, amount, condition);
    }

    private Optional<SkillEffect> trigger(JsonFields effect) {
        String trigger = effect.text("trigger");
        if (trigger != null && !SkillEffect.isKnownTrigger(trigger)) {
            effect.error("trigger", "unknown trigger '" + trigger + "' (use one of "
                    + new TreeSet<>(SkillEffect.TRIGGERS) + " or a namespaced id fired by another mod)");
        }
        Optional<SkillEffect.Action> action = effect.object("action").flatMap(this::action);
        // Uses a lower bound of 20 only when the parsed action is risky. If the action failed to
        // parse, the lower bound is 0.
        int minimumCooldown = action.filter(parsed -> RISKY_ACTIONS.contains(parsed.type())).isPresent()
                ? MIN_RISKY_COOLDOWN_TICKS : 0;
        int cooldown = effect.integerWithin("cooldown_ticks", 0, minimumCooldown, MAX_COOLDOWN_TICKS);
        Optional<Condition> condition = effect.has("condition") ? condition(effect) : Optional.empty();
        // The trigger is dropped only when the action is absent or invalid. An unknown trigger
        // name is reported but kept.
        return action.map(parsed -> new SkillEffect.Trigger(trigger, parsed, cooldown, condition));
    }

    private Optional<SkillEffect.Action> action(JsonFields action) {
        String type = action.text("type");
        // A missing type is reported as "unknown action 'null'".
        if (type == null || !SkillEffect.Action.TYPES.contains(type)) {
            action.error("type", "unknown action '" + type + "'");
            return Optional.empty();
        }
        SkillEffect.Action parsed = switch (type) {
            case "heal" -> amountAction(action, type, MAX_HEAL);
            case "restore_mana", "blood_for_mana" -> amountAction(action, type, MAX_MANA_RESTORE);
            case "gust", "pull" -> amountAction(action, type, MAX_GUST_RADIUS);
            case "cheat_death", "burst", "smite_target", "chaos_target" ->
                    amountAction(action, type, MAX_HEAL);
            case "launch_target", "lunge" -> amountAction(action, type, MAX_LAUNCH_SPEED);
            case "blink_behind_target", "web_target" -> new SkillEffect.Action(type, 0.0, "", 0, 0);
            case "area_effect" -> areaEffectAction(action, type);
            case "sunstrike" -> amountAction(action, type, MAX_SUNSTRIKE_RANGE);
            case "ignite_target" -> new SkillEffect.Action(type, 0.0, "", duration(action), 0);
            case "raise_ally" -> new SkillEffect.Action(type, 0.0, action.id("entity"), duration(action), 0);
            // Covers the remaining members of Action.TYPES, which carry a mob effect, a duration
            // and an amplifier.
            default -> mobEffectAction(action, type);
        };
        return Optional.of(parsed);
    }

    private static SkillEffect.Action amountAction(JsonFields action, String type, double max) {
        double amount = action.number("amount");
        // Negated comparisons make NaN fail as well. With max 16, 0 fails, 16 passes and 16.5
        // fails. The amount is returned even when it is out of range.
        if (!(amount > 0.0) || !(amount <= max)) {
            action.error("amount", type + " amount must be within (0, " + max + "]");
        }
        return new SkillEffect.Action(type, amount, "", 0, 0);
    }

    private SkillEffect.Action mobEffectAction(JsonFields action, String type) {
        String mobEffect = action.id("effect");
        if (mobEffect != null && !this.known.isMobEffect(mobEffect)) {
            action.error("effect", "unknown mob effect '" + mobEffect + "'");
        }
        int amplifier = action.integerWithin("amplifier", 0, 0, MAX_AMPLIFIER);
        return new SkillEffect.Action(type, 0.0, mobEffect, duration(action), amplifier);
    }

    /**
     * Reads effect, amplifier and duration the same way a mob-effect action does, and reads
     * "amount" as a radius of at most 16. The two results are merged into one Action.
     */
    private SkillEffect.Action areaEffectAction(JsonFields action, String type) {
        SkillEffect.Action onEach = mobEffectAction(action, type);
        double radius = amountAction(action, type, MAX_GUST_RADIUS).amount();
        return new SkillEffect.Action(type, radius, onEach.effect(), onEach.durationTicks(), onEach.amplifier());
    }

    private static int duration(JsonFields action) {
        // Passes 1 and 12000 as the bounds for duration_ticks.
        return action.integerWithin("duration_ticks", 0, 1, MAX_DURATION_TICKS);
    }

    private Optional<Condition> condition(JsonFields owner) {
        // Reads the raw JSON so that a non-object condition gets a clear "missing condition
        // object" error.
        JsonElement element = owner.json().get("condition");
        if (element == null || !element.isJsonObject()) {
            owner.error("condition", "missing condition object");
            return Optional.empty();
        }
        JsonObject json = element.getAsJsonObject();
        JsonFields condition = owner.child(json, "condition.");
        // Unlike text(), rawText with a null default lets a missing type fall into the
        // unknown-condition error below.
        String type = condition.rawText("type", null);
        if (type == null || !Condition.TYPES.contains(type)) {
            condition.error("type", "unknown condition '" + type + "'");
            return Optional.empty();
        }
        Map<String, Object> parameters = parameters(json);
        requireValidParameters(condition, type, parameters);
        // The map is wrapped as unmodifiable after validation, so a Condition's parameters cannot
        // be changed through it.
        return Optional.of(new Condition(type, Collections.unmodifiableMap(parameters)));
    }

    /**
     * Keys are sorted by the TreeMap, and "type" is skipped. Numbers are stored as Double and any
     * other primitive as its string, so a JSON true becomes "true". A nested object or array makes
     * getAsJsonPrimitive throw.
     */
    private static Map<String, Object> parameters(JsonObject condition) {
        Map<String, Object> parameters = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : condition.entrySet()) {
            if (entry.getKey().equals("type")) {
                continue;
            }
            JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
            parameters.put(entry.getKey(), value.isNumber() ? value.getAsDouble() : value.getAsString());
        }
        return parameters;
    }

    private void requireValidParameters(JsonFields condition, String type, Map<String, Object> parameters) {
        // Types without a case here, such as sprinting, sneaking, blocking, dual_wielding and wet,
        // have no parameter checks. Extra keys are never rejected.
        switch (type) {
            case "holding", "wearing", "has_curio" -> requireId(condition, parameters, "tag", "an item tag id");
            case "in_biome_tag" -> requireId(condition, parameters, "tag", "a biome tag id");
            case "target_type" -> requireId(condition, parameters, "tag", "an entity type tag id");
            case "in_dimension" -> requireId(condition, parameters, "dimension", "a dimension id");
            case "sky_event" -> {
                // A numeric event is stored as Double, so it fails the instanceof check and is
                // reported.
                if (!(parameters.get("event") instanceof String event) || !Condition.SKY_EVENTS.contains(event)) {
                    condition.error("event", "must be one of " + new TreeSet<>(Condition.SKY_EVENTS));
                }
            }
            case "attribute_at_least" -> {
                if (!(parameters.get("attribute") instanceof String attribute) || !this.known.isAttribute(attribute)) {
                    // The message shows the raw value, so a missing key reads "unknown attribute
                    // 'null'".
                    condition.error("attribute", "unknown attribute '" + parameters.get("attribute") + "'");
                }
                requireNumber(condition, parameters, "value", -1_000_000.0, 1_000_000.0);
            }
            case "below_y" -> requireNumber(condition, parameters, "y", -2048.0, 2048.0);
            case "health_below", "target_health_above" -> requireNumber(condition, parameters, "fraction", 0.01, 1.0);
            case "shot_distance_over", "shot_distance_under" -> requireNumber(condition, parameters, "blocks", 0.0, 512.0);
            default -> {
            }
        }
    }

    private static void requireId(JsonFields condition, Map<String, Object> parameters, String key, String expected) {
        if (!(parameters.get(key) instanceof String id) || !Ids.isValid(id)) {
            condition.error(key, "needs " + expected);
        }
    }

    private static void requireNumber(JsonFields condition, Map<String, Object> parameters, String key,
                                      double min, double max) {
        // Every stored number is a Double, so string values fail here. The bounds are inclusive:
        // for fraction, 0.005 fails and 1.0 passes. isFinite rejects a literal too large for a
        // double, such as 1e400.
        if (!(parameters.get(key) instanceof Double value) || !Double.isFinite(value) || value < min || value > max) {
            condition.error(key, "must be a number within " + min + ".." + max);
        }
    }
}
