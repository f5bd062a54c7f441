/*
 * Validates the rules file and builds TreeRules from it, returning TreeRules.DEFAULT when the file
 * is not an object or cannot be read. Unknown keys only add warnings to the report; schema_version
 * is checked on its own and is not reported as unknown.
 */
package dev.dravitix.celestialskilltree.generation;

import com.google.gson.JsonElement;

import dev.dravitix.celestialskilltree.graph.JsonFields;
import dev.dravitix.celestialskilltree.graph.ValidationReport;

import java.util.Set;

/**
 * Turns the generation-rules file into `TreeRules`, reporting unknown keys as warnings and
 * falling back to the defaults when the file cannot be read.
 */
final class RulesParser {

	/**
	 * Recorded as the source of each error and warning this parser reports.
	 */
	static final String SOURCE = "skill_rules/main";

	private static final String NODES_PER_CLASS = "nodes_per_class";
	private static final String MAX_CLASSES = "max_classes";
	private static final String MIN_THEMES_FOR_OWN_CLASS = "min_themes_for_own_class";
	private static final String MAX_COPIES_PER_SKILL = "max_copies_per_skill";
	private static final String VARY_BY_SEED = "vary_by_seed";
	private static final String PORTALS = "portals";
	private static final String SCHEMA_VERSION = "schema_version";

	/**
	 * schema_version is left out here and excluded separately in parse, so it is never warned
	 * about as unknown.
	 */
	private static final Set<String> KNOWN = Set.of(NODES_PER_CLASS, MAX_CLASSES,
			MIN_THEMES_FOR_OWN_CLASS, MAX_COPIES_PER_SKILL, VARY_BY_SEED, PORTALS);

	private RulesParser() {
	}

	static TreeRules parse(JsonElement file, ValidationReport report) {
		if (!file.isJsonObject()) {
			report.error(SOURCE, "", "file must be a JSON object");
			return TreeRules.DEFAULT;
		}
		var rules = new JsonFields(file.getAsJsonObject(), SOURCE, "", report);
		rules.checkSchemaVersion();

		// Sorting the unknown keys gives the warnings a stable order whatever the object's key
		// order.
		file.getAsJsonObject().keySet().stream()
				.filter(key -> !KNOWN.contains(key) && !key.equals(SCHEMA_VERSION))
				.sorted()
				.forEach(key -> rules.warn(key, "unknown rule, ignored"));

		// A failure on any one rule discards every rule read so far and returns the defaults
		// whole.
		try {
			return read(rules);
		} catch (RuntimeException unreadable) {
			report.error(SOURCE, "", "unreadable rules: " + unreadable.getMessage());
			return TreeRules.DEFAULT;
		}
	}

	private static TreeRules read(JsonFields rules) {
		// Each field is read with the default value and bounds written here.
		TreeRules standard = TreeRules.DEFAULT;
		return new TreeRules(
				rules.integerWithin(NODES_PER_CLASS, standard.nodesPerClass(),
						TreeRules.MIN_NODES_PER_CLASS, TreeRules.MAX_NODES_PER_CLASS),
				rules.integerWithin(MAX_CLASSES, standard.maxClasses(), 1, TreeRules.MAX_CLASSES),
				rules.integerWithin(MIN_THEMES_FOR_OWN_CLASS, standard.minThemesForOwnClass(), 1,
						TreeRules.MAX_THEMES_FOR_OWN_CLASS),
				rules.integerWithin(MAX_COPIES_PER_SKILL, standard.maxCopiesPerSkill(), 1,
						TreeRules.MAX_COPIES_PER_SKILL),
				rules.flag(VARY_BY_SEED, standard.varyBySeed()),
				rules.flag(PORTALS, standard.portals()));
	}
}
