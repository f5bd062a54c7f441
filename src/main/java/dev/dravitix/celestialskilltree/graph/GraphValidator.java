/*
 * Checks a built skill graph against size caps and cross-references, and collects every problem
 * found in a ValidationReport instead of stopping at the first one. validate runs the tree-wide
 * caps, then the per-node checks, connections, sector roots, exclusive groups and a breadth-first
 * reachability walk from the roots. The tag set is gathered from all nodes before any node is
 * checked, so that "#tag" requirements can be resolved. The byte-size check is tried last, and
 * only when nothing else failed. Error sources such as "skill_nodes/<id>" tell which kind of data
 * file an entry belongs to.
 */
package dev.dravitix.celestialskilltree.graph;

import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public final class GraphValidator {
    /**
     * These four caps belong to this validator; the other caps come from GraphParser, and limit
     * reports any count over them.
     */
    private static final int MAX_SECTORS = 64;
    private static final int MAX_GROUPS = 1024;
    private static final int MAX_STRINGS = 4096;
    private static final int MAX_CONDITION_PARAMETERS = 16;

    /**
     * Returns the same report it filled. A graph with no nodes gets the "no root" error, and that
     * error also keeps the encode check from running.
     */
    public ValidationReport validate(SkillGraphSnapshot graph) {
        ValidationReport report = new ValidationReport();
        String tree = "skill_tree/" + graph.treeId();
        limit(report, tree, "nodes", graph.nodes().size(), GraphParser.MAX_NODES);
        limit(report, tree, "connections", graph.connections().size(), GraphParser.MAX_CONNECTIONS);
        limit(report, tree, "sectors", graph.sectors().size(), MAX_SECTORS);
        limit(report, tree, "exclusive_groups", graph.exclusiveGroups().size(), MAX_GROUPS);
        if (graph.roots().isEmpty()) {
            report.error(tree, "nodes", "the tree has no root");
        }
        // Tags come from every node first, because a "#tag" requirement is met by any node with
        // that tag, including one declared after the node that asks for it.
        Set<String> tags = new HashSet<>();
        graph.nodes().values().forEach(node -> tags.addAll(node.tags()));
        graph.nodes().values().forEach(node -> node(graph, node, tags, report));
        connections(graph, report);
        for (Sector sector : graph.sectors()) {
            // An empty root marks a rootless sector (see Sector.rootless), so only a non-empty
            // root must name an existing node.
            if (!sector.root().isEmpty() && !graph.contains(sector.root())) {
                report.error("skill_sectors/" + sector.id(), "root", "unknown root node '" + sector.root() + "'");
            }
        }
        for (ExclusiveGroup group : graph.exclusiveGroups().values()) {
            String source = "skill_groups/" + group.id();
            limit(report, source, "members", group.members().size(), MAX_STRINGS);
            if (group.maxActive() < 1) {
                report.error(source, "max_active", "must be at least 1");
            }
            // A member passes only if it is a node whose own exclusiveGroup equals this group's
            // id. For example, group "g" listing node "n" fails when n has no group, when n
            // declares group "h", or when "n" is not a node at all.
            group.members().stream()
                    .filter(member -> graph.node(member).flatMap(SkillNodeDefinition::exclusiveGroup)
                            .filter(group.id()::equals).isEmpty())
                    .forEach(member -> report.error(source, "members", "'" + member + "' is not a node of this group"));
        }
        reachability(graph, report);
        // Because of the hasErrors test, the size error only ever appears on a graph that passes
        // every other check.
        if (!report.hasErrors() && !encodes(graph)) {
            report.error(tree, "", "the tree does not fit the " + GraphCodec.MAX_BYTES + " bytes a client accepts");
        }
        return report;
    }

    /**
     * Measures the size with a real encode; any UncheckedIOException thrown by encode counts as
     * not fitting.
     */
    private static boolean encodes(SkillGraphSnapshot graph) {
        try {
            return GraphCodec.encode(graph).length <= GraphCodec.MAX_BYTES;
        } catch (UncheckedIOException tooLong) {
            return false;
        }
    }

    private static void node(SkillGraphSnapshot graph, SkillNodeDefinition node, Set<String> tags,
                             ValidationReport report) {
        String source = "skill_nodes/" + node.id();
        if (!Ids.isValid(node.id()) || node.id().length() > GraphParser.MAX_NODE_ID) {
            report.error(source, "id", "must be a valid id of at most " + GraphParser.MAX_NODE_ID + " characters");
        }
        if (graph.sectors().stream().noneMatch(sector -> sector.id().equals(node.sector()))) {
            report.error(source, "sector", "unknown sector '" + node.sector() + "'");
        }
        // Each of the five texts that is null or too long adds its own error, with an empty field
        // name, so the message does not say which text failed.
        Stream.of(node.nameKey(), node.descriptionKey(), node.icon(), node.frame(), node.cluster())
                .filter(text -> text == null || text.length() > GraphParser.MAX_TEXT)
                .forEach(text -> report.error(source, "", "a text is missing or longer than " + GraphParser.MAX_TEXT));
        if (!Ids.isValid(node.icon())) {
            report.error(source, "icon", "invalid icon id '" + node.icon() + "'");
        }
        if (node.cost() < 0 || node.cost() > GraphParser.MAX_COST) {
            report.error(source, "cost", "must be within 0.." + GraphParser.MAX_COST);
        }
        if (node.maxRank() < 1) {
            report.error(source, "max_rank", "must be at least 1");
        }
        // The negated <= form also rejects NaN, because every comparison with NaN is false.
        if (!(Math.abs(node.position().x()) <= GraphParser.MAX_COORDINATE)
                || !(Math.abs(node.position().y()) <= GraphParser.MAX_COORDINATE)) {
            report.error(source, "position", "must be finite and within " + GraphParser.MAX_COORDINATE);
        }
        limit(report, source, "effects", node.effects().size(), GraphParser.MAX_EFFECTS);
        limit(report, source, "tags", node.tags().size(), GraphParser.MAX_TAGS);
        // Only effects that carry a condition have their parameters counted; each condition over
        // the cap adds its own error.
        node.effects().stream().map(GraphValidator::conditionOf).flatMap(Optional::stream)
                .forEach(condition -> limit(report, source, "effects", condition.params().size(),
                        MAX_CONDITION_PARAMETERS));
        // The negation rejects NaN as well as values below 1, for example 0.5; infinity passes >=
        // 1.0 and is caught by the second test; exactly 1.0 is accepted.
        if (!(node.traits().neighbourMultiplier() >= 1.0) || Double.isInfinite(node.traits().neighbourMultiplier())) {
            report.error(source, "neighbour_multiplier", "must be finite and at least 1");
        }
        node.traits().hiddenUntil().filter(key -> !Ids.isValid(key))
                .ifPresent(key -> report.error(source, "hidden_until", "invalid discovery key '" + key + "'"));
        // groupOf maps a member to the first group that lists it, so a node that declares group B
        // but is listed first by group A is reported here.
        node.exclusiveGroup().filter(group -> graph.groupOf(node.id()).filter(found -> found.id().equals(group)).isEmpty())
                .ifPresent(group -> report.error(source, "exclusive_group", "not a member of group '" + group + "'"));
        Requirements requirements = node.requirements();
        // The longer of the two lists is compared, so either list going over MAX_STRINGS gives a
        // single error.
        limit(report, source, "requirements", Math.max(requirements.allOf().size(), requirements.anyOf().size()),
                MAX_STRINGS);
        Stream.concat(requirements.allOf().stream(), requirements.anyOf().stream())
                .filter(term -> term.startsWith("#") ? !tags.contains(term.substring(1)) : !graph.contains(term))
                .forEach(term -> report.error(source, "requirements", "refers to nothing in the tree: '" + term + "'"));
    }

    /**
     * The switch covers every kind in the sealed interface with no default branch. Attribute never
     * has a condition and ConditionalAttribute always has one.
     */
    private static Optional<Condition> conditionOf(SkillEffect effect) {
        return switch (effect) {
            case SkillEffect.Attribute attribute -> Optional.empty();
            case SkillEffect.ConditionalAttribute conditional -> Optional.of(conditional.condition());
            case SkillEffect.DamageModifier damage -> damage.condition();
            case SkillEffect.Trigger trigger -> trigger.condition();
        };
    }

    private static void connections(SkillGraphSnapshot graph, ValidationReport report) {
        Set<String> ids = new HashSet<>();
        Map<String, Integer> portalLinks = new HashMap<>();
        for (SkillConnection connection : graph.connections()) {
            String source = "skill_connections/" + connection.id();
            // Set.add returns false for an id already seen, so every repeat after the first one is
            // reported.
            if (!ids.add(connection.id())) {
                report.error(source, "id", "two connections share this id");
            }
            for (String end : List.of(connection.a(), connection.b())) {
                if (!graph.contains(end)) {
                    report.error(source, "", "unknown node '" + end + "'");
                } else if (connection.isPortal() && graph.nodes().get(end).type() != NodeType.PORTAL) {
                    report.error(source, "style", "'" + end + "' is not a portal");
                }
                // merge returns the node's running count of portal links across all connections.
                // It matches 2 only at the second link, so a node with three portal links is
                // reported once.
                if (connection.isPortal() && portalLinks.merge(end, 1, Integer::sum) == 2) {
                    report.error(source, "style", "'" + end + "' has more than one portal link");
                }
            }
            if (connection.a().equals(connection.b())) {
                report.error(source, "", "a connection must join two different nodes");
            }
            limit(report, source, "points", connection.points().size(), GraphParser.MAX_POINTS);
        }
    }

    /**
     * Breadth-first walk from every root. reached.add both marks a node and stops it from being
     * queued twice, so each node is expanded at most once.
     */
    private static void reachability(SkillGraphSnapshot graph, ValidationReport report) {
        Set<String> reached = new HashSet<>(graph.roots());
        Deque<String> frontier = new ArrayDeque<>(graph.roots());
        while (!frontier.isEmpty()) {
            String from = frontier.poll();
            for (String next : graph.neighbours(from)) {
                // A step counts only if the link can be walked toward next. With a directed link
                // from x to y, y is reached from x, but x is never reached from y.
                if (graph.accessFrom(next).contains(from) && reached.add(next)) {
                    frontier.add(next);
                }
            }
        }
        // Hidden nodes (standsAlone) are exempt, since they need no path from a root.
        graph.nodes().values().stream()
                .filter(node -> !node.traits().standsAlone() && !reached.contains(node.id()))
                .forEach(node -> report.error("skill_nodes/" + node.id(), "", "cannot be reached from any root"));
    }

    /**
     * Only a size strictly above max is an error; a size equal to max passes.
     */
    private static void limit(ValidationReport report, String source, String field, int size, int max) {
        if (size > max) {
            report.error(source, field, "at most " + max + " allowed, found " + size);
        }
    }
}
