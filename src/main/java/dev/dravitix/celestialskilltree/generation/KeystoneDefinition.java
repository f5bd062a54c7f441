package dev.dravitix.celestialskilltree.generation;

import dev.dravitix.celestialskilltree.graph.NodeTraits;

import java.util.Optional;

/**
 * A keystone of one class.
 *
 * @param exclusiveWith the keystone this one is paired with, if any.
 */
public record KeystoneDefinition(
		String id,
		String classId,
		int weight,
		SkillTemplate skill,
		NodeTraits traits,
		Optional<String> exclusiveWith
) {
}
