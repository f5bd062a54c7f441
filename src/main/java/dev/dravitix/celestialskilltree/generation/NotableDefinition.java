package dev.dravitix.celestialskilltree.generation;

import dev.dravitix.celestialskilltree.graph.NodeTraits;

/**
 * A notable skill of a theme, with its ranks.
 *
 * @param maxRank how many ranks exist; the last is the top.
 */
public record NotableDefinition(
		String id,
		SkillTemplate skill,
		int maxRank,
		NodeTraits traits
) {
}
