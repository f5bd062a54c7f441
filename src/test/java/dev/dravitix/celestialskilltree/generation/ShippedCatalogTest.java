/*
 * Parses the catalog shipped with the mod, counting every optional mod as present, and requires no
 * errors and no warnings. It then generates the main tree for six seeds. Each tree must pass
 * GraphValidator, have two roots, come back from GraphCodec with equal nodes, connections,
 * sectors, groups and fingerprint, and be regenerated exactly from its own seed and draw. The
 * seeds must not all give the same fingerprint. A second test checks that the shipped signs and
 * community tiers each parse to two entries.
 */
package dev.dravitix.celestialskilltree.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.Fixtures;
import dev.dravitix.celestialskilltree.graph.CommunityParser;
import dev.dravitix.celestialskilltree.graph.GraphCodec;
import dev.dravitix.celestialskilltree.graph.GraphValidator;
import dev.dravitix.celestialskilltree.graph.SignParser;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.ValidationReport;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ShippedCatalogTest {

    @Test
    void everySeedGivesAValidTreeThatSurvivesTheWire() throws Exception {
        CatalogParser.Outcome parsed = new CatalogParser(Fixtures.ANY).parse(Fixtures.shippedSources().availableWith(mod -> true));
        // Errors and warnings are summed so that a warning also fails; the failure message lists
        // only the errors.
        assertEquals(0, parsed.report().errors().size() + parsed.report().warnings().size(), parsed.report().errors().toString());
        Set<String> fingerprints = new HashSet<>();
        // The seeds include zero, a negative value and Long.MAX_VALUE, so generation is tried
        // across the long range.
        for (long seed : new long[] {0, 1, -7, 42, Long.MAX_VALUE, 0x9E3779B97F4A7C15L}) {
            TreeGenerator.Result result = TreeGenerator.generate("celestialskilltree:main", parsed.catalog().orElseThrow(),
                    seed, TreeDraw.EMPTY);
            SkillGraphSnapshot tree = result.graph().orElseThrow(() -> new AssertionError(result.report().errors()));
            assertFalse(new GraphValidator().validate(tree).hasErrors());
            assertEquals(2, tree.roots().size());
            // Encoding and decoding in one step stands in for sending the tree to a client; each
            // part is then compared on its own.
            SkillGraphSnapshot decoded = GraphCodec.decode(GraphCodec.encode(tree));
            assertEquals(tree.nodes(), decoded.nodes());
            assertEquals(tree.connections(), decoded.connections());
            assertEquals(tree.sectors(), decoded.sectors());
            assertEquals(tree.exclusiveGroups(), decoded.exclusiveGroups());
            assertEquals(tree.fingerprint(), decoded.fingerprint());
            // Fingerprints here may be at most 64 characters long.
            assertTrue(tree.fingerprint().length() <= 64);
            fingerprints.add(tree.fingerprint());
            // The same seed and the draw it produced give the same tree again.
            assertEquals(tree.fingerprint(), TreeGenerator.generate("celestialskilltree:main",
                    parsed.catalog().get(), seed, result.draw()).graph().orElseThrow().fingerprint());
        }
        // At least two of the six fingerprints must differ.
        assertTrue(fingerprints.size() > 1, "the catalog varies by seed");
    }

    @Test
    void shippedSignsAndCommunityTiersParse() {
        ValidationReport report = new ValidationReport();
        // mod -> true counts every mod as present, so no sign effect is dropped for a missing mod.
        assertEquals(2, new SignParser(Fixtures.ANY, mod -> true).parse(Fixtures.shipped("skill_signs"), report).size());
        assertEquals(2, new CommunityParser(Fixtures.ANY).parse(Fixtures.shipped("skill_community"), report).size());
        assertFalse(report.hasErrors(), report.errors().toString());
    }
}
