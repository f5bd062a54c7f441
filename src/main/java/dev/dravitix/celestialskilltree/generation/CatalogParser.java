package dev.dravitix.celestialskilltree.generation;

import com.google.gson.JsonElement;

import dev.dravitix.celestialskilltree.graph.Ids;
import dev.dravitix.celestialskilltree.graph.JsonFields;
import dev.dravitix.celestialskilltree.graph.KnownIds;
import dev.dravitix.celestialskilltree.graph.ValidationReport;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Parses every skill definition file offered to it and assembles the {@link Catalog} the graph
 * builder reads.
 *
 * <p>Classes are read first, then the themes and keystones of usable classes, then the rules.
 * Any error leaves the outcome without a catalog; the report lists every problem found.
 */
public final class CatalogParser {
    /** The folders an offered path files itself under. */
    private static final String CLASSES = "skill_classes/";
    /**
     * These prefixes also become the source names in the report.
     */
    private static final String THEMES = "skill_themes/";
    private static final String KEYSTONES = "skill_keystones/";

    public record Outcome(Optional<Catalog> catalog, ValidationReport report) {

    }

    private interface EntryReader<T> {
        T read(String id, JsonFields fields);
    }

    private final CatalogEntryParser entries;

    public CatalogParser(KnownIds known) {
        this.entries = new CatalogEntryParser(known);
    }

    public Outcome parse(CatalogSources sources) {
        ValidationReport report = new ValidationReport();

        // Classes are read first because the unusable set and keystone icons depend on them.
        Map<String, ClassDefinition> classes =
                readAll(sources.classes(), CLASSES, report, entries::classDefinition);

        // Themes and keystones that declare an unusable class are skipped rather than read.
        Set<String> unusableClasses = unusableClasses(sources, classes);
        Map<String, ThemeDefinition> themes =
                readAll(ofUsableClasses(sources.themes(), unusableClasses), THEMES, report, entries::theme);
        Map<String, KeystoneDefinition> keystones =
                readAll(ofUsableClasses(sources.keystones(), unusableClasses), KEYSTONES, report,
                        (id, file) -> entries.keystone(id, file, classes));

        // Without a rules file, TreeRules.DEFAULT applies.
        TreeRules rules = sources.rules()
                .map(file -> RulesParser.parse(file, report))
                .orElse(TreeRules.DEFAULT);

        // These checks run even after earlier errors, so a single report lists as many problems as
        // possible.
        requireClasses(classes, report);
        // Only classes that are neither parsed nor unusable reach this error, such as a misspelled
        // id; themes of unusable classes were already filtered out.
        requireKnownClass(themes, THEMES, ThemeDefinition::classId, classes, report);
        requireKnownClass(keystones, KEYSTONES, KeystoneDefinition::classId, classes, report);

        Map<String, ClassDefinition> resolved = withUsableFallbacks(classes, unusableClasses, report);

        if (report.hasErrors()) {
            return new Outcome(Optional.empty(), report);
        }
        return new Outcome(Optional.of(new Catalog(resolved, themes, keystones, rules)), report);
    }

    /** Everything that parses, alongside a report of what did not. */
    private static <T> Map<String, T> readAll(Map<String, JsonElement> files, String directory,
                                              ValidationReport report, EntryReader<T> reader) {
        Map<String, T> entries = new TreeMap<>();
        // Copying into a TreeMap reads files in id order, so the report order is repeatable.
        for (Map.Entry<String, JsonElement> file : new TreeMap<>(files).entrySet()) {
            String source = directory + file.getKey();
            // Comparing error counts works because the report only grows. Warnings do not cause an
            // entry to be dropped.
            int errorsBefore = report.errors().size();
            // An entry whose reading added errors is left out.
            read(file.getKey(), file.getValue(), source, report, reader)
                    .filter(entry -> report.errors().size() == errorsBefore)
                    .ifPresent(entry -> entries.put(file.getKey(), entry));
        }
        return Collections.unmodifiableMap(entries);
    }

    private static <T> Optional<T> read(String id, JsonElement file, String source,
                                        ValidationReport report, EntryReader<T> reader) {
        // An invalid path id is reported before the file's content is looked at.
        if (!Ids.isValid(id)) {
            report.error(source, "id", "invalid id derived from the file path: '" + id + "'");
            return Optional.empty();
        }
        if (!file.isJsonObject()) {
            report.error(source, "", "file must be a JSON object");
            return Optional.empty();
        }
        // Any runtime failure inside a reader becomes one "unreadable" error for this file instead
        // of ending the whole parse.
        try {
            JsonFields fields = new JsonFields(file.getAsJsonObject(), source, "", report);
            // The schema version is checked before the entry reader runs.
            fields.checkSchemaVersion();
            return Optional.of(reader.read(id, fields));
        } catch (RuntimeException unreadable) {
            report.error(source, "", "unreadable: " + unreadable.getMessage());
            return Optional.empty();
        }
    }

    /**
     * The classes a tree cannot use: those whose mods are missing, and those offered but not
     * successfully parsed.
     */
    private static Set<String> unusableClasses(CatalogSources sources, Map<String, ClassDefinition> parsed) {
        Set<String> unusable = new TreeSet<>(sources.classesWithoutTheirMods());
        sources.classes().keySet().stream().filter(id -> !parsed.containsKey(id)).forEach(unusable::add);
        return unusable;
    }

    /**
     * The files whose {@code class} field does not name an unusable class.
     */
    private static Map<String, JsonElement> ofUsableClasses(Map<String, JsonElement> files, Set<String> unusableClasses) {
        Map<String, JsonElement> kept = new TreeMap<>();
        files.forEach((id, file) -> {
            if (!unusableClasses.contains(declaredClass(file))) {
                kept.put(id, file);
            }
        });
        return kept;
    }

    private static String declaredClass(JsonElement file) {
        boolean declared = file.isJsonObject() && file.getAsJsonObject().has("class")
                && file.getAsJsonObject().get("class").isJsonPrimitive();
        // getAsString also turns a number or boolean into its text.
        return declared ? file.getAsJsonObject().get("class").getAsString() : "";
    }

    /**
     * A catalog without any usable class is an error.
     */
    private static void requireClasses(Map<String, ClassDefinition> classes, ValidationReport report) {
        if (classes.isEmpty()) {
            report.error("skill_classes", "", "the catalog has no usable class");
        }
    }

    private static <T> void requireKnownClass(Map<String, T> entries, String directory,
                                              Function<T, String> classOf,
                                              Map<String, ClassDefinition> classes, ValidationReport report) {
        entries.forEach((id, entry) -> {
            if (!classes.containsKey(classOf.apply(entry))) {
                report.error(directory + id, "class", "unknown class '" + classOf.apply(entry) + "'");
            }
        });
    }

    /**
     * Drops fallbacks to unusable classes, reports fallbacks to unknown classes and reports every
     * class whose fallback chain loops back to it.
     */
    private static Map<String, ClassDefinition> withUsableFallbacks(Map<String, ClassDefinition> classes,
                                                                    Set<String> unusableClasses, ValidationReport report) {
        Map<String, ClassDefinition> resolved = new TreeMap<>();
        classes.forEach((id, definition) -> {
            // A fallback to an unusable class is dropped without an error, leaving the class with
            // no fallback.
            Optional<String> fallback = definition.fallbackClass().filter(target -> !unusableClasses.contains(target));
            // An unknown fallback is reported but kept; the loop check stops when it reaches it.
            fallback.filter(target -> !classes.containsKey(target))
                    .ifPresent(target -> report.error(CLASSES + id, "fallback_class", "unknown class '" + target + "'"));
            resolved.put(id, new ClassDefinition(id, definition.priority(), fallback,
                    definition.skills(), definition.hub(), definition.trunk()));
        });

        // Every class that is part of a loop is reported.
        resolved.keySet().stream().filter(id -> fallsBackToItself(id, resolved))
                .forEach(id -> report.error(CLASSES + id, "fallback_class",
                        "the chain of fallback classes loops back to this class"));
        return Collections.unmodifiableMap(resolved);
    }

    private static boolean fallsBackToItself(String start, Map<String, ClassDefinition> classes) {
        Set<String> visited = new HashSet<>();
        Optional<String> current = classes.get(start).fallbackClass();
        // The visited set ends a walk that enters a loop not containing start; an unknown target
        // also ends the walk.
        while (current.isPresent() && classes.containsKey(current.get()) && visited.add(current.get())) {
            if (current.get().equals(start)) {
                return true;
            }
            current = classes.get(current.get()).fallbackClass();
        }
        return false;
    }
}
