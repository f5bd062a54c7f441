package dev.dravitix.celestialskilltree.generation;

import dev.dravitix.celestialskilltree.graph.SkillEffect;

import java.util.List;
import java.util.Optional;

/**
 * The presentation of one skill: what it does, where it reads from, and which words to show
 * when the icon needs help.
 *
 * @param text overriding words for the tooltip.
 */
public record SkillTemplate(String name, String icon, List<SkillEffect> effects, Optional<String> text) {

	/**
	 * From this many effects on, the icon alone no longer answers for them.
	 */
	private static final int EFFECTS_THAT_NEED_PLAIN_WORDS = 3;

	/**
	 * Whether the skill needs more than its icon to be understood: it has many effects, or
	 * a trigger among other effects.
	 */
	public boolean isHardToRead() {
		// Three plain effects are hard to read, and so is a trigger with one other effect. A lone
		// trigger is not.
		return this.effects.size() >= EFFECTS_THAT_NEED_PLAIN_WORDS
				|| (this.effects.size() > 1
				&& this.effects.stream().anyMatch(SkillEffect.Trigger.class::isInstance));
	}
}
