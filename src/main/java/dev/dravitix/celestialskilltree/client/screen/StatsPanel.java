/*
 * Builds the lines of the skill tree's stats panel: live attribute readouts, the chosen sign,
 * owned nodes with conditional effects, keystones, point totals, and a preview of what the
 * pending, unconfirmed nodes would change. The public lines method appends these sections in a
 * fixed order, and the helpers only read the player's attribute instances, the skill state and the
 * graph snapshot, keeping no state between calls. Attributes that have an active alias are read
 * through the alias target. The preview first sums pending attribute effects per attribute and
 * operation key. With no player it lists those sums; otherwise it rebuilds each tree modifier with
 * the extra amount and shows the value before and after.
 */
package dev.dravitix.celestialskilltree.client.screen;

import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.effects.AttributeAliases;
import dev.dravitix.celestialskilltree.effects.CompiledBuild;
import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.graph.NodeType;
import dev.dravitix.celestialskilltree.graph.SkillEffect;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.graph.SkillSign;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.registry.ModAttributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/** The stats panel content, plus the live preview of pending unlocks. */
public final class StatsPanel {
    /**
     * Attribute ids in this namespace are shown as percentages in the preview, even for add_value
     * operations.
     */
    private static final String MOD_PREFIX = "celestialskilltree:";

    private StatsPanel() {}

    /**
     * Every panel label key is looked up under "stats.", so "title" resolves to "stats.title".
     */
    private static MutableComponent text(String key, Object... arguments) {
        return GuiText.of("stats." + key, arguments);
    }

    /**
     * Sections come in this order: title, attributes (or a notice), sign, conditional effects,
     * keystones, points, pending preview. Only player may be null here; state and graph are
     * dereferenced unconditionally. pendingCost is shown next to the point totals but is not
     * subtracted from any of them.
     */
    public static List<Component> lines(Player player, PlayerSkillState state,
                                        SkillGraphSnapshot graph, Collection<String> pending, int pendingCost) {
        List<Component> lines = new ArrayList<>();
        lines.add(text("title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // Without a player there are no attribute instances to read, so a single grey notice
        // replaces the whole attribute block.
        if (player == null) {
            lines.add(text("no_world").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            addAttributes(lines, player);
        }
        // The sign line appears only when a sign is chosen; its description key comes from the
        // current world rules rather than from the sign itself.
        state.sign().ifPresent(signId -> lines.add(
                text(
                                "sign",
                                Component.translatable(SkillSign.nameKey(signId)),
                                Component.translatable(
                                        ClientSkillState.worldRules().signDescriptionKey(signId)))
                        .withStyle(ChatFormatting.LIGHT_PURPLE)));
        addSection(lines, "conditional", conditionalEffects(state, graph));
        addSection(lines, "keystones", keystones(state, graph));
        lines.add(text("points",
                        state.totalPoints(), state.activeSpentPoints(), state.availablePoints(), pendingCost)
                .withStyle(ChatFormatting.YELLOW));
        addPendingPreview(lines, player, graph, pending);
        return lines;
    }

    /**
     * Max health shows the value, half the value, and the bonus over the value without tree
     * modifiers. For example, 24 with 20 from outside the tree gives "24", "12", "+4".
     */
    private static void addAttributes(List<Component> lines, Player player) {
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            double value = maxHealth.getValue();
            lines.add(text("max_health",
                    number(value), number(value / 2), signed(value - AttributeMath.withoutTree(maxHealth))));
        }
        addVanilla(lines, player, Attributes.ATTACK_DAMAGE, "attack_damage");
        addVanilla(lines, player, Attributes.ATTACK_SPEED, "attack_speed");
        addVanilla(lines, player, Attributes.ARMOR, "armor");
        addVanilla(lines, player, Attributes.ARMOR_TOUGHNESS, "armor_toughness");
        addMovementSpeed(lines, player);
        addVanilla(lines, player, Attributes.KNOCKBACK_RESISTANCE, "knockback_resistance");
        // Crit damage is shown as a multiplier of one plus the attribute, so an attribute of 0.5
        // reads as 1.5.
        lines.add(text("crit",
                percent(value(player, ModAttributes.CRIT_CHANCE)),
                number(1.0 + value(player, ModAttributes.CRIT_DAMAGE))));
        lines.add(text("mining",
                signedPercent(value(player, ModAttributes.MINING_SPEED)),
                signedPercent(value(player, ModAttributes.TOOL_PRESERVATION))));
        // Every other mod attribute with a non-zero value gets a generic line. Summarised names
        // are forced to zero here so they are skipped, which keeps them from appearing twice.
        ModAttributes.ALL.forEach((name, attribute) -> {
            double value = SUMMARISED_ATTRIBUTES.contains(name) ? 0 : value(player, attribute);
            if (value != 0) {
                lines.add(text("mod_line",
                        Component.translatable(attribute.value().getDescriptionId()), signedPercent(value)));
            }
        });
    }

    /**
     * The line is skipped when the player has no instance of the attribute. The second number is
     * the signed difference from the value without tree modifiers.
     */
    private static void addVanilla(List<Component> lines, Player player,
                                   Holder<Attribute> attribute, String labelKey) {
        var instance = player.getAttribute(attribute);
        if (instance != null) {
            double value = instance.getValue();
            lines.add(text(labelKey,
                    number(value), signed(value - AttributeMath.withoutTree(instance))));
        }
    }

    /**
     * Speed is shown in blocks per second, and the tree part as a relative bonus. For example, a
     * base of 0.1 and a value of 0.12 give 0.12 × 43.17 ≈ 5.18 and 0.12 / 0.1 − 1 = 0.2. A zero
     * base yields a zero bonus instead of a division by zero.
     */
    private static void addMovementSpeed(List<Component> lines, Player player) {
        var instance = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (instance != null) {
            double base = AttributeMath.withoutTree(instance);
            double treeBonus = base == 0 ? 0 : (instance.getValue() / base - 1.0);
            lines.add(text("movement_speed",
                    number(instance.getValue() * BLOCKS_PER_SECOND_PER_SPEED), signedPercent(treeBonus)));
        }
    }

    /** Converts the movement speed attribute into blocks per second. */
    private static final double BLOCKS_PER_SECOND_PER_SPEED = 43.17;

    /** Mod attributes left out of the generic list; most are drawn on their own lines above it. */
    private static final Set<String> SUMMARISED_ATTRIBUTES = Set.of(
            "crit_chance", "crit_damage", "mining_speed", "tool_preservation", "borrowed_keystones");

    /**
     * The heading is always added; an empty section gets a grey "none" line so the heading never
     * stands alone.
     */
    private static void addSection(List<Component> lines, String titleKey, List<Component> effects) {
        lines.add(text(titleKey).withStyle(ChatFormatting.AQUA));
        if (effects.isEmpty()) {
            lines.add(text("none").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            lines.addAll(effects);
        }
    }

    /**
     * Allocated ids that the graph does not contain are dropped. The order follows the allocation
     * map's key iteration.
     */
    private static List<SkillNodeDefinition> ownedNodes(PlayerSkillState state, SkillGraphSnapshot graph) {
        return state.allocations().keySet().stream().flatMap(id -> graph.node(id).stream()).toList();
    }

    private static List<Component> conditionalEffects(PlayerSkillState state, SkillGraphSnapshot graph) {
        List<Component> entries = new ArrayList<>();
        for (SkillNodeDefinition node : ownedNodes(state, graph)) {
            // A node qualifies if any of its effects is something other than a plain attribute
            // effect. Nodes with only attribute effects are left out here.
            boolean hasConditionalEffect = node.effects().stream()
                    .anyMatch(effect -> !(effect instanceof SkillEffect.Attribute));
            // Keystones are excluded because they get their own section below.
            if (node.type() != NodeType.KEYSTONE && hasConditionalEffect) {
                entries.add(Component.literal(" • ").append(SkillTexts.name(node))
                        .append(": ").append(SkillTexts.description(node)).withStyle(ChatFormatting.GRAY));
            }
        }
        return entries;
    }

    private static List<Component> keystones(PlayerSkillState state, SkillGraphSnapshot graph) {
        List<Component> entries = new ArrayList<>();
        for (SkillNodeDefinition node : ownedNodes(state, graph)) {
            // Each owned keystone adds two lines: its name behind a diamond, then its description
            // indented beneath it.
            if (node.type() == NodeType.KEYSTONE) {
                entries.add(Component.literal(" ◆ ").append(SkillTexts.name(node)).withStyle(ChatFormatting.GOLD));
                entries.add(Component.literal("   ").append(SkillTexts.description(node))
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        return entries;
    }

    private static void addPendingPreview(List<Component> lines, Player player,
                                          SkillGraphSnapshot graph, Collection<String> pending) {
        var pendingSums = attributeSums(graph, pending);
        // An empty pending collection, or pending nodes without attribute effects, add nothing at
        // all, not even the heading.
        if (pendingSums.isEmpty()) {
            return;
        }
        lines.add(text("pending")
                .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
        // Without a player there are no live attributes to compare against.
        List<MutableComponent> previews = player == null ? sumLines(pendingSums) : beforeAfterLines(player, pendingSums);
        previews.forEach(line -> lines.add(Component.literal("   ").append(line)
                .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC)));
    }

    /** Attribute effects summed per attribute and operation key. */
    private static Map<CompiledBuild.AttributeKey, Double> attributeSums(
            SkillGraphSnapshot graph, Collection<String> nodeIds) {
        // The TreeMap keeps the keys in their natural order, so preview lines come out in the same
        // order on every call.
        Map<CompiledBuild.AttributeKey, Double> sums = new TreeMap<>();
        nodeIds.stream()
                .flatMap(id -> graph.node(id).stream())
                .flatMap(node -> node.effects().stream())
                .forEach(effect -> {
                    // Only attribute effects are counted. Matching keys across nodes are merged by
                    // addition, so two +0.05 effects on the same attribute and operation become
                    // one entry of 0.1.
                    if (effect instanceof SkillEffect.Attribute attribute) {
                        sums.merge(CompiledBuild.sumKey(attribute.attribute(), attribute.operation()),
                                attribute.amount(), Double::sum);
                    }
                });
        return sums;
    }

    /** The pending sums alone, for when there is no player to preview against. */
    private static List<MutableComponent> sumLines(Map<CompiledBuild.AttributeKey, Double> pendingSums) {
        List<MutableComponent> lines = new ArrayList<>();
        pendingSums.forEach((key, sum) -> {
            String attribute = key.attribute();
            String operation = key.operation();
            // Any operation other than add_value, and any mod attribute, is shown as a percentage;
            // vanilla add_value sums are shown as plain numbers. Ids missing from the registry
            // produce no line.
            boolean relative = !operation.equals("add_value") || attribute.startsWith(MOD_PREFIX);
            BuiltInRegistries.ATTRIBUTE
                    .getHolder(ResourceLocation.parse(attribute))
                    .ifPresent(holder -> lines.add(Component.translatable(holder.value().getDescriptionId())
                            .append(" " + (relative ? signedPercent(EffectEngine.scaled(sum))
                                                    : signed(EffectEngine.scaled(sum))))));
        });
        return lines;
    }

    /**
     * Previews a pending allocation as the bonus it adds, before → after, for every attribute it
     * would change. The preview works by adding the pending effects to the player's <em>current</em>
     * bonuses — the unconfirmed nodes were never applied, so the live attribute cannot show them.
     */
    private static List<MutableComponent> beforeAfterLines(
            Player player, Map<CompiledBuild.AttributeKey, Double> pending) {
        // Grouped by attribute id, so one attribute changed through several operations yields a
        // single preview line carrying all its rebuilt modifiers.
        Map<String, List<AttributeModifier>> replacements = new TreeMap<>();
        pending.forEach((key, pendingSum) -> {
            String attribute = key.attribute();
            String operation = key.operation();
            // The new amount is the tree modifier currently on the player plus the scaled pending
            // sum, capped afterwards. For example, 0.1 applied plus 0.05 pending gives 0.15 before
            // the cap.
            ResourceLocation modifierId = EffectEngine.modifierId("tree", key.id());
            double total = EffectEngine.capped(attribute, operation,
                    appliedAmount(player, attribute, modifierId) + EffectEngine.scaled(pendingSum));
            replacements.computeIfAbsent(attribute, unused -> new ArrayList<>())
                    .add(new AttributeModifier(modifierId, total, EffectEngine.operationFor(attribute, operation)));
        });
        List<MutableComponent> lines = new ArrayList<>();
        // An attribute is skipped when its id does not resolve or the player has no instance of
        // it.
        replacements.forEach((attribute, modifiers) -> holder(attribute).map(player::getAttribute)
                .ifPresent(instance -> lines.add(beforeAfter(instance, modifiers, attribute.startsWith(MOD_PREFIX)))));
        return lines;
    }

    /**
     * Returns zero when the attribute is unknown, the player lacks it, or the modifier with that
     * id is not present.
     */
    private static double appliedAmount(Player player, String attribute, ResourceLocation modifierId) {
        return holder(attribute).map(player::getAttribute)
                .map(instance -> instance.getModifier(modifierId))
                .map(AttributeModifier::amount)
                .orElse(0.0);
    }

    private static MutableComponent beforeAfter(
            AttributeInstance instance, List<AttributeModifier> replacements, boolean percent) {
        // Before is the live value; after is computed with the rebuilt modifiers swapped in. Mod
        // attributes are formatted as percentages.
        return GuiText.of("preview",
                Component.translatable(instance.getAttribute().value().getDescriptionId()),
                SkillTooltips.format(instance.getValue(), percent),
                SkillTooltips.format(AttributeMath.withReplaced(instance, replacements), percent));
    }

    /**
     * When no alias is active, the attribute is read directly, and a player without it reads as
     * zero.
     */
    public static double value(Player player, Holder<Attribute> attribute) {
        // An aliased attribute is read through its alias target.
        return AttributeAliases.active(attribute.getRegisteredName())
                .map(alias -> aliasedValue(player, alias))
                .orElseGet(() -> rawValue(player, Optional.of(attribute)));
    }

    private static double aliasedValue(Player player, AttributeAliases.Alias alias) {
        Optional<Holder.Reference<Attribute>> target = holder(alias.target());
        // A plain alias reads the target's value minus its base offset; for example, a value of
        // 1.2 with an offset of 1.0 reads as 0.2.
        if (!alias.scalesAnotherValue()) {
            return rawValue(player, target) - alias.baseOffset();
        }
        // An alias that scales another value reads the total of the target's base multipliers.
        return target.map(player::getAttribute)
                .map(instance -> instance.getModifiers().stream()
                        .filter(modifier -> modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
                        .mapToDouble(AttributeModifier::amount)
                        .sum())
                .orElse(0.0);
    }

    private static double rawValue(Player player, Optional<? extends Holder<Attribute>> attribute) {
        // Checking the attribute map first gives zero for an attribute the player lacks, instead
        // of reading an absent attribute.
        return attribute.filter(player.getAttributes()::hasAttribute).map(player::getAttributeValue).orElse(0.0);
    }

    /** An attribute's holder by id, resolving aliases first. */
    private static Optional<Holder.Reference<Attribute>> holder(String attribute) {
        // The alias is resolved before parsing. A malformed id makes ResourceLocation.parse throw.
        return BuiltInRegistries.ATTRIBUTE.getHolder(
                ResourceLocation.parse(AttributeAliases.resolve(attribute)));
    }

    private static String number(double value) {
        return SkillTooltips.format(value, false);
    }

    private static String signed(double value) {
        // Zero counts as non-negative and also gets the plus sign.
        return (value >= 0 ? "+" : "") + number(value);
    }

    private static String percent(double fraction) {
        return SkillTooltips.format(fraction, true);
    }

    /**
     * Public, so other screens can format a relative bonus the same way as this panel.
     */
    public static String signedPercent(double fraction) {
        return (fraction >= 0 ? "+" : "") + percent(fraction);
    }
}
