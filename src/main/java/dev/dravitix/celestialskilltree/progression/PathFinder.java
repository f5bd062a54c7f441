package dev.dravitix.celestialskilltree.progression;

import dev.dravitix.celestialskilltree.graph.ExclusiveGroup;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Finds the cheapest way to reach one target node: held nodes cost 0, everything else
 * costs its full price. Exclusive siblings already fixed by held or pending allocations are
 * not traversed, nor are amplifier-sealed or not-yet-discovered nodes; the chosen route is
 * then checked as one batch together with the pending nodes.
 */
public final class PathFinder {
    /**
     * A route is usable only when the batch check found no rejection and the route adds at least
     * one node.
     */
    public record Route(List<String> newNodes, int cost, Optional<AllocationService.Rejection> unresolved) {
        public boolean valid() {
            return unresolved.isEmpty() && !newNodes.isEmpty();
        }
    }

    private PathFinder() {}

    /**
     * Cheapest route to {@code target} as one batch, or empty when the node is unknown,
     * held or pending already, nothing is held yet, or it is unreachable.
     */
    public static Optional<Route> route(SkillGraphSnapshot graph, PlayerSkillState state,
                                        Collection<String> pending, String target) {
        if (!graph.contains(target) || state.isAllocated(target) || pending.contains(target)) {
            return Optional.empty();
        }
        Set<String> known = new HashSet<>(state.allocations().keySet());
        known.addAll(pending);
        // With nothing held or pending, there is no node to start the search from.
        if (known.isEmpty()) {
            return Optional.empty();
        }

        Map<String, Integer> costs = new HashMap<>();
        Set<String> avoid = blockedByExclusiveChoices(graph, known);
        // The avoid set joins exclusive-group blocks with nodes that are sealed or hidden once the
        // pending nodes are in place.
        avoid.addAll(sealedOrUndiscovered(graph, state, pending));
        Map<String, String> previous = cheapestPaths(graph, known, avoid, target, costs);
        if (!costs.containsKey(target)) {
            return Optional.empty();
        }
        List<String> path = new ArrayList<>();
        // Walks predecessor links back from the target and stops at the first held or pending
        // node. Start nodes are therefore left out of the route.
        for (String at = target; at != null && !known.contains(at); at = previous.get(at)) {
            path.add(at);
        }
        Collections.reverse(path);

        // Pending nodes go first, so the route is checked on top of them as one batch.
        List<String> batch = new ArrayList<>(pending);
        batch.addAll(path);
        Optional<AllocationService.Rejection> unresolved =
                AllocationService.expand(graph, state, batch).rejected().values().stream().findFirst();
        // The cost excludes held nodes and portal hops, because those were priced at 0 during the
        // search.
        return Optional.of(new Route(List.copyOf(path), costs.get(target), unresolved));
    }

    /** Dijkstra from every held node; portals free; returns predecessor links, fills costs. */
    private static Map<String, String> cheapestPaths(SkillGraphSnapshot graph, Set<String> held,
                                                     Set<String> avoid, String target,
                                                     Map<String, Integer> costs) {
        Map<String, String> previous = new HashMap<>();
        // Ties on cost are broken by node id, so equal-cost routes are chosen the same way every
        // time.
        PriorityQueue<Reached> frontier = new PriorityQueue<>(
                Comparator.comparingInt(Reached::cost).thenComparing(Reached::nodeId));
        for (String start : held) {
            costs.put(start, 0);
            frontier.add(new Reached(start, 0));
        }
        while (!frontier.isEmpty()) {
            Reached reached = frontier.poll();
            // Skips stale queue entries that a cheaper path has already replaced.
            if (reached.cost() > costs.getOrDefault(reached.nodeId(), Integer.MAX_VALUE)) {
                continue;
            }
            // The search stops as soon as the target is settled, so costs for other nodes may be
            // incomplete.
            if (reached.nodeId().equals(target)) {
                break;
            }
            for (String next : reachableFrom(graph, reached.nodeId())) {
                if (avoid.contains(next)) {
                    continue;
                }
                // Moving onto a held node costs nothing. Taking the portal out of the current node
                // also costs nothing.
                boolean free = held.contains(next) || graph.portalDestination(reached.nodeId())
                        .filter(next::equals).isPresent();
                int cost = reached.cost() + (free ? 0 : graph.nodes().get(next).cost());
                if (cost < costs.getOrDefault(next, Integer.MAX_VALUE)) {
                    costs.put(next, cost);
                    previous.put(next, reached.nodeId());
                    frontier.add(new Reached(next, cost));
                }
            }
        }
        return previous;
    }

    /**
     * Members of exclusive groups already at capacity through held/pending allocations: they
     * cannot join the route.
     */
    private static Set<String> blockedByExclusiveChoices(SkillGraphSnapshot graph,
                                                         Set<String> known) {
        Set<String> avoid = new HashSet<>();
        for (ExclusiveGroup group : graph.exclusiveGroups().values()) {
            // Counts members that are held or pending. Once that count reaches maxActive, every
            // other member is avoided. With maxActive 1 and one member taken, all its siblings are
            // blocked.
            long active = group.members().stream().filter(known::contains).count();
            if (active >= group.maxActive()) {
                group.members().stream().filter(member -> !known.contains(member)).forEach(avoid::add);
            }
        }
        return avoid;
    }

    /** Nodes unreachable after the pending batch (amplifier seal or hidden discovery). */
    private static Set<String> sealedOrUndiscovered(SkillGraphSnapshot graph, PlayerSkillState state,
                                                    Collection<String> pending) {
        // The view is built after the pending batch, so pending amplifiers and pending discoveries
        // count.
        Holdings view = AllocationService.holdingsAfter(graph, state,
                AllocationService.expand(graph, state, pending));
        Set<String> avoid = new HashSet<>();
        for (SkillNodeDefinition node : graph.nodes().values()) {
            if (!view.hasDiscovered(node) || view.amplifierSealing(node.id()).isPresent()) {
                avoid.add(node.id());
            }
        }
        return avoid;
    }

    private static List<String> reachableFrom(SkillGraphSnapshot graph, String from) {
        return graph.neighbours(from).stream()
                .filter(neighbour -> graph.accessFrom(neighbour).contains(from))
                .toList();
    }

    private record Reached(String nodeId, int cost) {}
}
