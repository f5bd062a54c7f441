package dev.dravitix.celestialskilltree.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dravitix.celestialskilltree.Fixtures;
import dev.dravitix.celestialskilltree.generation.CatalogParser;
import dev.dravitix.celestialskilltree.generation.CatalogSources;
import dev.dravitix.celestialskilltree.graph.GraphParser;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.ValidationReport;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * Installing a parsed tree into SkillTreeManager, and leaving out catalog files whose mods are
 * absent.
 */
class CatalogReloadTest {

    /** A file that cannot be read keeps the previous tree even when the rest makes a good one. */
    @Test
    void anUnreadableFileKeepsThePreviousTree() {
        // Reset so that a tree left by another test cannot act as the previous tree.
        SkillTreeManager.reset();
        SkillGraphSnapshot tree = Fixtures.shippedTree(3);
        assertEquals(SkillTreeManager.LoadResult.APPLIED, install(Optional.of(tree)));
        // Tree 4 parses and validates, yet the one file error in the second list keeps tree 3.
        assertEquals(SkillTreeManager.LoadResult.KEPT_PREVIOUS, SkillTreeManager.install(
                new GraphParser.Outcome(Optional.of(Fixtures.shippedTree(4)), new ValidationReport()), List.of("bad json"), Map.of()));
        assertSame(tree, SkillTreeManager.graph().orElseThrow());
    }

    @Test
    void filesOfMissingModsAreLeftOutQuietly() {
        CatalogSources sources = Fixtures.shippedSources();
        Map<String, JsonElement> classes = new TreeMap<>(sources.classes());
        // A deep copy, so adding requires_mods does not change the object held by sources.
        JsonObject ranger = classes.get("celestialskilltree:ranger").deepCopy().getAsJsonObject();
        ranger.add("requires_mods", JsonParser.parseString("[\"minecraft\", \"absent_mod\"]"));
        classes.put("celestialskilltree:ranger", ranger);
        CatalogParser.Outcome outcome = new CatalogParser(Fixtures.ANY).parse(
                new CatalogSources(classes, sources.themes(), sources.keystones(), sources.rules())
                        .availableWith(mod -> mod.equals("minecraft")));
        // Dropping happens quietly: there are no errors in the report.
        assertFalse(outcome.report().hasErrors(), outcome.report().errors().toString());
        assertEquals(List.of("celestialskilltree:warrior"), List.copyOf(outcome.catalog().orElseThrow().classes().keySet()));
        // The ranger's themes go with it, although the theme sources were passed in unchanged.
        assertTrue(outcome.catalog().get().themesOf("celestialskilltree:ranger").isEmpty());
    }

    private static SkillTreeManager.LoadResult install(Optional<SkillGraphSnapshot> tree) {
        return SkillTreeManager.install(new GraphParser.Outcome(tree, new ValidationReport()),
                List.of(), Map.of());
    }
}
