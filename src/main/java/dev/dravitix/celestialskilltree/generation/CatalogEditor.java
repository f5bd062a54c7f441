package dev.dravitix.celestialskilltree.generation;

import com.google.gson.JsonElement;

import dev.dravitix.celestialskilltree.graph.ModRequirement;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Edits a set of {@link CatalogSources} entry by entry.
 *
 * <p>An added entry whose mod requirement is not met is dropped instead of kept; for a class,
 * it is also recorded as a class without its mods.
 */
public final class CatalogEditor {
    private final Map<String, JsonElement> classes;
    private final Map<String, JsonElement> themes;
    private final Map<String, JsonElement> keystones;
    private final Set<String> absentClasses;
    private final Predicate<String> isModLoaded;
    private Optional<JsonElement> rules;

    /**
     * @param available the sources to start from
     * @param isModLoaded what the mod requirements of added entries are checked against
     */
    public CatalogEditor(CatalogSources available, Predicate<String> isModLoaded) {
        // These are mutable copies, so edits never change the given sources.
        this.classes = new TreeMap<>(available.classes());
        this.themes = new TreeMap<>(available.themes());
        this.keystones = new TreeMap<>(available.keystones());
        this.absentClasses = new TreeSet<>(available.classesWithoutTheirMods());
        this.rules = available.rules();
        this.isModLoaded = isModLoaded;
    }

    public void addClass(String id, JsonElement definition) {
        if (ModRequirement.isMet(definition, isModLoaded)) {
            classes.put(id, definition);
            // A class added again with its mods present stops counting as absent.
            absentClasses.remove(id);
        } else {
            // A failed mod requirement removes any earlier definition and marks the class absent,
            // so the parser skips its themes and keystones.
            removeClass(id);
        }
    }

    public void removeClass(String id) {
        classes.remove(id);
        // A removed class is treated like one whose mods are missing. Its themes are skipped
        // instead of reported as naming an unknown class.
        absentClasses.add(id);
    }

    public void addTheme(String id, JsonElement definition) {
        put(themes, id, definition);
    }

    public void removeTheme(String id) {
        themes.remove(id);
    }

    public void addKeystone(String id, JsonElement definition) {
        put(keystones, id, definition);
    }

    public void removeKeystone(String id) {
        keystones.remove(id);
    }

    /**
     * Replaces any earlier rules; no mod requirement is checked for them.
     */
    public void rules(JsonElement definition) {
        this.rules = Optional.of(definition);
    }

    /**
     * The result is a snapshot; later edits do not change it.
     */
    public CatalogSources sources() {
        return new CatalogSources(Map.copyOf(classes), Map.copyOf(themes), Map.copyOf(keystones),
                rules, Set.copyOf(absentClasses));
    }

    private void put(Map<String, JsonElement> entries, String id, JsonElement definition) {
        // An entry whose requirement is not met replaces any earlier entry with nothing.
        if (ModRequirement.isMet(definition, isModLoaded)) {
            entries.put(id, definition);
        } else {
            entries.remove(id);
        }
    }
}
