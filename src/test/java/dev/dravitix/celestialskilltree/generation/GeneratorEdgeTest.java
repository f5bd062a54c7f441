/*
 * Builds a small catalog by hand and checks that the tree generator still succeeds when one theme
 * is crowded with notables and the copy limit is low. The catalog has one class, three keystones
 * (two that exclude each other and one gated by an advancement) and is parsed twice: once plain
 * and once after four notables are added to the theme. For each of twenty seeds, the crowded
 * catalog is generated with an empty prior draw and again with the draw the plain catalog gave for
 * that seed. Both results must keep all three keystones, the hidden one standing alone, and the
 * pair in one exclusive group.
 */
package dev.dravitix.celestialskilltree.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dravitix.celestialskilltree.Fixtures;
import dev.dravitix.celestialskilltree.graph.NodeType;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class GeneratorEdgeTest {
    /**
     * JSON fragment used as the effect list of every node built here, so each node carries one
     * valid armor attribute effect.
     */
    private static final String SKILL = "\"effects\": [{\"type\": \"attribute\", \"attribute\": \"minecraft:generic.armor\","
            + " \"operation\": \"add_value\", \"amount\": 1}]";

    /** One class, one theme with many notables (one a black hole), few copies, paired and hidden keystones. */
    @Test
    void crowdedCatalogsGenerateWithAndWithoutAnEarlierDraw() {
        JsonObject theme = json("{\"class\": \"t:c\", \"name\": \"theme\", \"icon\": \"t:i\", \"minor\": {" + SKILL + "}}");
        // catalog() parses a deep copy of the theme, so adding notables below leaves what this
        // plain catalog was built from unchanged.
        Catalog plain = catalog(theme);
        // Four notables, and only n4 carries a neighbour_multiplier of 2.
        theme.add("notables", JsonParser.parseString("[" + notable("n1", "") + "," + notable("n2", "") + ","
                + notable("n3", "") + "," + notable("n4", ", \"neighbour_multiplier\": 2") + "]"));
        Catalog crowded = catalog(theme);

        // Seeds 0 to 19, so each check runs forty times.
        for (long seed = 0; seed < 20; seed++) {
            // The earlier draw comes from the plain catalog with the same seed, so the crowded run
            // starts from a draw made without the notables.
            TreeDraw earlier = TreeGenerator.generate("t:main", plain, seed, TreeDraw.EMPTY).draw();
            for (TreeDraw previous : new TreeDraw[] {TreeDraw.EMPTY, earlier}) {
                TreeGenerator.Result result = TreeGenerator.generate("t:main", crowded, seed, previous);
                SkillGraphSnapshot tree = result.graph().orElseThrow(() -> new AssertionError(result.report().errors()));
                // All three keystones (k1, k2 and hidden) must be placed, however crowded the
                // theme.
                assertEquals(3, tree.nodes().values().stream().filter(node -> node.type() == NodeType.KEYSTONE).count());
                assertTrue(tree.node("t:c/hidden").orElseThrow().traits().standsAlone());
                // The group is keyed by its two ids joined with "|", and it must hold both.
                assertEquals(2, tree.exclusiveGroups().get("t:c/k1|t:c/k2").members().size());
            }
        }
    }

    private static String notable(String id, String extra) {
        return "{\"id\": \"" + id + "\", \"name\": \"" + id + "\"" + extra + ", " + SKILL + "}";
    }

    private static Catalog catalog(JsonObject theme) {
        Map<String, JsonElement> keystones = Map.of(
                "t:c/k1", keystone(", \"exclusive_with\": \"t:c/k2\""),
                "t:c/k2", keystone(", \"exclusive_with\": \"t:c/k1\""),
                "t:c/hidden", keystone(", \"hidden_until\": \"minecraft:story/mine_diamond\""));
        CatalogParser.Outcome outcome = new CatalogParser(Fixtures.ANY).parse(new CatalogSources(
                Map.of("t:c", json("{\"name\": \"c\", \"icon\": \"t:i\", \"hub\": {" + SKILL + "}, \"trunk\": {\"name\": \"t\", "
                        + SKILL + "}}")),
                Map.of("t:c/theme", theme.deepCopy()), keystones,
                Optional.of(json("{\"min_themes_for_own_class\": 1, \"max_copies_per_skill\": 3}"))));
        // A failed parse fails the test with the parser's error list as the message.
        return outcome.catalog().orElseThrow(() -> new AssertionError(outcome.report().errors()));
    }

    private static JsonElement keystone(String extra) {
        return json("{\"class\": \"t:c\", \"name\": \"k\", \"text\": \"k\"" + extra + ", " + SKILL + "}");
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
