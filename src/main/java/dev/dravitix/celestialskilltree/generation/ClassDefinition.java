package dev.dravitix.celestialskilltree.generation;

import java.util.Optional;

/**
 * One planned class.
 *
 * @param fallbackClass the class that takes in this class's themes and keystones when this
 *                      one does not enter the tree.
 * @param skills        the class's own skill budget. Absent means the global budget rules.
 */
public record ClassDefinition(
		String id,
		int priority,
		Optional<String> fallbackClass,
		Optional<Integer> skills,
		SkillTemplate hub,
		SkillTemplate trunk
) {

	/**
	 * A class is named for its hub skill.
	 */
	public String name() {
		// Renaming the hub template renames the class too.
		return this.hub.name();
	}
}
