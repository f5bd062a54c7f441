package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.graph.SkillEffect;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The merged view of a player's effective build — the allocated nodes plus any extra effect
 * sources, compiled into one immutable record.
 *
 * <p>{@link #attributeSums} holds one summed amount per {@code (attribute, operation)} cell for the
 * unconditional attribute modifiers, while condition-gated attributes, damage modifiers, and
 * triggers stay as atoms keyed by their source and index.
 */
public record CompiledBuild(
        Map<AttributeKey, Double> attributeSums,
        List<Keyed<SkillEffect.ConditionalAttribute>> conditional,
        List<Keyed<SkillEffect.DamageModifier>> damage,
        List<Keyed<SkillEffect.Trigger>> triggers) {

    /**
     * Shared empty build with immutable collections.
     */
    public static final CompiledBuild EMPTY = new CompiledBuild(Map.of(), List.of(), List.of(), List.of());

    /** An effect atom stamped with its stable key. */
    public record Keyed<T>(String key, T effect) {}

    /** The cell of an {@code attributeSums} entry, ordered by its id. */
    public record AttributeKey(String attribute, String operation) implements Comparable<AttributeKey> {
        /** String id of the cell. */
        public String id() {
            return attribute + '|' + operation;
        }

        @Override
        public int compareTo(AttributeKey other) {
            return id().compareTo(other.id());
        }
    }

    /** The summing cell for an attribute modifier. */
    public static AttributeKey sumKey(String attribute, String operation) {
        return new AttributeKey(attribute, operation);
    }

    /** Compiles a player's own build from their state and the graph. */
    public static CompiledBuild compile(SkillGraphSnapshot graph, PlayerSkillState state) {
        return compile(graph, state, Map.of());
    }

    /** As above, folding in extra effect sources under their own ids. */
    public static CompiledBuild compile(SkillGraphSnapshot graph, PlayerSkillState state,
                                        Map<String, List<SkillEffect>> extraSources) {
        return compile(graph, state, extraSources, Set.of());
    }

    /**
     * As above, but with {@code silenced} node ids compiling to nothing without touching their
     * allocations.
     */
    public static CompiledBuild compile(SkillGraphSnapshot graph, PlayerSkillState state,
                                        Map<String, List<SkillEffect>> extraSources, Set<String> silenced) {
        Collector collector = new Collector();
        for (String id : state.allocations().keySet()) {
            // Silenced nodes leave the state unchanged, so they still count as allocated when
            // amplifying neighbours.
            if (silenced.contains(id) || state.isDisabled(id)) {
                continue;
            }
            SkillNodeDefinition node = graph.nodes().get(id);
            // An allocation whose id the graph no longer defines contributes nothing.
            if (node == null) {
                continue;
            }
            int ranks = ranks(node, state);
            // Example: rank 3 next to an allocated neighbour with multiplier 1.5 gives a factor of
            // 4.5.
            double power = amplification(graph, state, id) * ranks;
            collector.addAll(id, node.effects(), power);
        }
        // Extra sources get factor 1.0: no ranks and no amplification.
        extraSources.forEach((sourceId, effects) -> collector.addAll(sourceId, effects, 1.0));
        return collector.build();
    }

    /** Effective ranks of a node: the allocation clamped to the node's cap (and never below 1). */
    private static int ranks(SkillNodeDefinition node, PlayerSkillState state) {
        // Rank 0 counts as 1, rank 5 with max rank 3 counts as 3, and a max rank of 0 or below
        // caps at 1.
        return Math.clamp(state.rank(node.id()), 1, Math.max(1, node.maxRank()));
    }

    /**
     * Pairwise amplification: a node multiplies its own effect values by the highest
     * {@code neighbourMultiplier} among its <em>currently allocated</em> direct neighbours.
     */
    private static double amplification(SkillGraphSnapshot graph, PlayerSkillState state, String nodeId) {
        // Starting at 1.0 means a neighbour multiplier below 1 never weakens a node.
        double best = 1.0;
        for (String neighbour : graph.neighbours(nodeId)) {
            SkillNodeDefinition next = graph.nodes().get(neighbour);
            if (next != null && state.isAllocated(neighbour)) {
                // The highest multiplier wins; multipliers never compound, and unknown neighbour
                // ids are ignored.
                best = Math.max(best, next.traits().neighbourMultiplier());
            }
        }
        return best;
    }

    /** Scales a node effect's magnitude by the combination factor; triggers are left untouched. */
    private static SkillEffect scaled(SkillEffect effect, double factor) {
        return switch (effect) {
            case SkillEffect.Attribute attribute -> new SkillEffect.Attribute(attribute.attribute(), attribute.operation(), attribute.amount() * factor);
            case SkillEffect.ConditionalAttribute conditional ->
                    new SkillEffect.ConditionalAttribute(conditional.attribute(), conditional.operation(), conditional.amount() * factor, conditional.condition());
            case SkillEffect.DamageModifier damage ->
                    new SkillEffect.DamageModifier(damage.dealt(), damage.scope(), damage.amount() * factor, damage.condition());
            // Triggers are never scaled, so ranks and amplification do not change them.
            case SkillEffect.Trigger trigger -> trigger;
        };
    }

    /** Mutable accumulator for one compilation. */
    private static final class Collector {
        private final Map<AttributeKey, Double> attributeSums = new HashMap<>();
        private final List<Keyed<SkillEffect.ConditionalAttribute>> conditional = new ArrayList<>();
        private final List<Keyed<SkillEffect.DamageModifier>> damage = new ArrayList<>();
        private final List<Keyed<SkillEffect.Trigger>> triggers = new ArrayList<>();

        void addAll(String sourceId, List<SkillEffect> effects, double factor) {
            for (int i = 0; i < effects.size(); i++) {
                SkillEffect effect = effects.get(i);
                // A factor of exactly 1.0 reuses the effect instead of building a copy.
                add(sourceId, i, factor == 1.0 ? effect : scaled(effect, factor));
            }
        }

        private void add(String sourceId, int index, SkillEffect effect) {
            switch (effect) {
                case SkillEffect.Attribute attribute ->
                        attributeSums.merge(sumKey(attribute.attribute(), attribute.operation()), attribute.amount(), Double::sum);
                case SkillEffect.ConditionalAttribute conditionalAttribute -> conditional.add(new Keyed<>(key(sourceId, index), conditionalAttribute));
                case SkillEffect.DamageModifier damageModifier -> damage.add(new Keyed<>(key(sourceId, index), damageModifier));
                case SkillEffect.Trigger trigger -> triggers.add(new Keyed<>(key(sourceId, index), trigger));
            }
        }

        private static String key(String sourceId, int index) {
            // For example "node_a#2"; the index is the effect's position in its source's list, so
            // reordering that list changes the keys.
            return sourceId + '#' + index;
        }

        CompiledBuild build() {
            // Copies make the result immutable; the map's iteration order is unspecified.
            return new CompiledBuild(Map.copyOf(attributeSums), List.copyOf(conditional),
                    List.copyOf(damage), List.copyOf(triggers));
        }
    }
}
