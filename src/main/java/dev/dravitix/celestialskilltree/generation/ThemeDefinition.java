package dev.dravitix.celestialskilltree.generation;

import java.util.List;

/**
 * A theme of a class: its minor skill and its notables.
 *
 * @param weight the draw weight of the minor on the trunk and ribs.
 */
public record ThemeDefinition(String id, String classId, int weight, SkillTemplate minor, List<NotableDefinition> notables) {

	/**
	 * A theme is named for its own minor skill.
	 */
	public String name() {
		// Renaming the minor template renames the theme.
		return this.minor.name();
	}
}
