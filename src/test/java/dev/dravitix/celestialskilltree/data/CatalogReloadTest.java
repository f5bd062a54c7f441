package dev.dravitix.celestialskilltree.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dravitix.celestialskilltree.Fixtures;
import dev.dravitix.celestialskilltree.generation.CatalogParser;
import dev.dravitix.celestialskilltree.generation.CatalogSources;
import dev.dravitix.celestialskilltree.graph.GraphParser;
import dev.dravitix.celestialskilltree.graph.NodeType;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.ValidationReport;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class CatalogReloadTest {

    @Test
    void aBadCatalogFileIsReportedAndThePreviousTreeStays() {
        SkillTreeManager.reset();
        SkillGraphSnapshot tree = Fixtures.shippedTree(3);
        assertEquals(SkillTreeManager.LoadResult.APPLIED, install(Optional.of(tree)));
        int revision = SkillTreeManager.revision();

        Map<String, JsonElement> themes = new TreeMap<>(Fixtures.shipped("skill_themes"));
        JsonObject broken = themes.get("celestialskilltree:warrior/might").deepCopy().getAsJsonObject();
        broken.getAsJsonObject("minor").getAsJsonArray("effects").get(0).getAsJsonObject().addProperty("operation", "double");
        themes.put("celestialskilltree:warrior/might", broken);
        CatalogSources sources = Fixtures.shippedSources();
        CatalogParser.Outcome outcome = new CatalogParser(Fixtures.ANY).parse(
                new CatalogSources(sources.classes(), themes, sources.keystones(), sources.rules()));

        assertTrue(outcome.catalog().isEmpty());
        ValidationReport.Issue issue = outcome.report().errors().get(0);
        assertEquals("skill_themes/celestialskilltree:warrior/might", issue.source());
        assertEquals("minor.effects[0].operation", issue.field());
        assertEquals(SkillTreeManager.LoadResult.KEPT_PREVIOUS, SkillTreeManager.install(
                new GraphParser.Outcome(Optional.empty(), outcome.report()), List.of(), Map.of()));
        assertSame(tree, SkillTreeManager.graph().orElseThrow());
        assertEquals(revision, SkillTreeManager.revision());
        assertSame(outcome.report(), SkillTreeManager.lastReport());

        // A file read error blocks even a good tree; a cost change is new content and bumps the revision.
        assertEquals(SkillTreeManager.LoadResult.KEPT_PREVIOUS, SkillTreeManager.install(
                new GraphParser.Outcome(Optional.of(Fixtures.shippedTree(4)), outcome.report()), List.of("bad json"), Map.of()));
        assertSame(tree, SkillTreeManager.graph().orElseThrow());
        SkillGraphSnapshot repriced = SkillTreeManager.withCostOverrides(tree, Map.of(NodeType.MINOR, 5));
        assertNotEquals(tree.fingerprint(), repriced.fingerprint());
        install(Optional.of(repriced));
        assertEquals(revision + 1, SkillTreeManager.revision());
        install(Optional.of(SkillTreeManager.withCostOverrides(Fixtures.shippedTree(3), Map.of(NodeType.MINOR, 5))));
        assertEquals(revision + 1, SkillTreeManager.revision());
    }

    @Test
    void filesOfMissingModsAreLeftOutQuietly() {
        CatalogSources sources = Fixtures.shippedSources();
        Map<String, JsonElement> classes = new TreeMap<>(sources.classes());
        JsonObject ranger = classes.get("celestialskilltree:ranger").deepCopy().getAsJsonObject();
        ranger.add("requires_mods", JsonParser.parseString("[\"minecraft\", \"absent_mod\"]"));
        classes.put("celestialskilltree:ranger", ranger);
        CatalogParser.Outcome outcome = new CatalogParser(Fixtures.ANY).parse(
                new CatalogSources(classes, sources.themes(), sources.keystones(), sources.rules())
                        .availableWith(mod -> mod.equals("minecraft")));
        assertFalse(outcome.report().hasErrors(), outcome.report().errors().toString());
        assertEquals(List.of("celestialskilltree:warrior"), List.copyOf(outcome.catalog().orElseThrow().classes().keySet()));
        assertTrue(outcome.catalog().get().themesOf("celestialskilltree:ranger").isEmpty());
    }

    private static SkillTreeManager.LoadResult install(Optional<SkillGraphSnapshot> tree) {
        return SkillTreeManager.install(new GraphParser.Outcome(tree, new ValidationReport()),
                List.of(), Map.of());
    }
}
