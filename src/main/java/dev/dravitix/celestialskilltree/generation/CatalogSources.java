package dev.dravitix.celestialskilltree.generation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dravitix.celestialskilltree.graph.ModRequirement;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * The catalog's unmoderated inputs: class files, theme and keystone files, and the rules
 * file, exactly as they were found, before any of it is checked, deduplicated or cut.
 */
public record CatalogSources(

		Map<String, JsonElement> classes,

		Map<String, JsonElement> themes,

		Map<String, JsonElement> keystones,

		Optional<JsonElement> rules,

		/// The classes whose files were dropped because the mods they need are not installed.
		Set<String> classesWithoutTheirMods
) {

	private static final String NOTABLES = "notables";

	public CatalogSources(Map<String, JsonElement> classes,
						  Map<String, JsonElement> themes,
						  Map<String, JsonElement> keystones,
						  Optional<JsonElement> rules) {
		// Sources built this way have not been filtered yet, so no class counts as dropped for a
		// missing mod.
		this(classes, themes, keystones, rules, Set.of());
	}

	/**
	 * The same files, minus those of the optional mods that are not installed in this
	 * instance. Themes that stay keep only the notables whose mods are installed.
	 */
	public CatalogSources availableWith(Predicate<String> isModLoaded) {
		Map<String, JsonElement> availableClasses = available(classes, isModLoaded);
		// A class is dropped when it was present before this filtering and is not kept by it.
		Set<String> dropped = new TreeSet<>(classes.keySet());
		dropped.removeAll(availableClasses.keySet());
		// Classes dropped by an earlier filtering stay missing.
		dropped.addAll(classesWithoutTheirMods);
		// The rules file has no mod requirement and always passes through unchanged.
		return new CatalogSources(availableClasses, availableThemes(isModLoaded),
				available(keystones, isModLoaded), rules, dropped);
	}

	/**
	 * A theme whose own requirement fails is removed whole. A theme that stays is trimmed to its
	 * loaded notables.
	 */
	private Map<String, JsonElement> availableThemes(Predicate<String> isModLoaded) {
		Map<String, JsonElement> kept = new TreeMap<>();
		available(themes, isModLoaded).forEach((id, theme) ->
				kept.put(id, withAvailableNotables(theme, isModLoaded)));
		return kept;
	}

	private static JsonElement withAvailableNotables(JsonElement theme, Predicate<String> isModLoaded) {
		// A theme that is not an object, or has no notables array, is kept exactly as found.
		if (!theme.isJsonObject() || !(theme.getAsJsonObject().get(NOTABLES) instanceof JsonArray)) {
			return theme;
		}
		// The work is done on a deep copy so the source theme is left untouched. The filtered
		// array then replaces the old one under the same key.
		var copy = theme.getAsJsonObject().deepCopy();
		var notables = new JsonArray();
		copy.getAsJsonArray(NOTABLES).forEach(notable -> {
			if (ModRequirement.isMet(notable, isModLoaded)) {
				notables.add(notable);
			}
		});
		copy.add(NOTABLES, notables);
		return copy;
	}

	private static Map<String, JsonElement> available(Map<String, JsonElement> files,
													  Predicate<String> isModLoaded) {
		// A TreeMap so the result iterates in id order, whatever the input map's order.
		Map<String, JsonElement> kept = new TreeMap<>();
		files.forEach((id, file) -> {
			if (ModRequirement.isMet(file, isModLoaded)) {
				kept.put(id, file);
			}
		});
		return kept;
	}
}
