/*
 * Finds the first requirement a node still lacks, given the ids of held nodes and the points spent
 * in its sector, and returns null once every requirement is met.
 */
package dev.dravitix.celestialskilltree.graph;

import java.util.Collection;

public final class RequirementCheck {
    private RequirementCheck() {}

    public static String firstUnmet(SkillGraphSnapshot graph, SkillNodeDefinition node,
                                    Collection<String> heldNodeIds, int pointsInSector) {
        Requirements requirements = node.requirements();
        // allOf terms are tested in order, and the first one not held is returned unchanged.
        for (String term : requirements.allOf()) {
            if (!holds(graph, term, heldNodeIds)) {
                return term;
            }
        }
        // An empty anyOf imposes nothing. When none of the alternatives holds, all of them are
        // returned joined, for example "a | #b".
        if (!requirements.anyOf().isEmpty()
                && requirements.anyOf().stream().noneMatch(term -> holds(graph, term, heldNodeIds))) {
            return String.join(" | ", requirements.anyOf());
        }
        if (pointsInSector < requirements.minimumSectorPoints()) {
            return "sector_points>=" + requirements.minimumSectorPoints();
        }
        return null;
    }

    private static boolean holds(SkillGraphSnapshot graph, String term, Collection<String> heldNodeIds) {
        if (!term.startsWith("#")) {
            return heldNodeIds.contains(term);
        }
        String tag = term.substring(1);
        // A tag term holds when some held id names a node carrying that tag; held ids unknown to
        // the graph are skipped.
        return heldNodeIds.stream().anyMatch(id -> graph.node(id).filter(held -> held.tags().contains(tag)).isPresent());
    }
}
