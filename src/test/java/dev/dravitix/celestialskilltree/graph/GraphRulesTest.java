/*
 * Checks effect parsing, wire encoding, sign parsing and the graph validator on small inputs.
 * EFFECTS parses to four effects of four kinds; a tree carrying them must survive GraphCodec with
 * its 64-character fingerprint, and changing one amount must change that fingerprint. Schema
 * faults are reported under a field path such as effects[0].action.duration_ticks. Signs drop
 * effects whose required mod is absent and fall back to a description key derived from the sign
 * id. The validator names each faulty node or connection by its source, and reports a tree with no
 * root.
 */
package dev.dravitix.celestialskilltree.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.dravitix.celestialskilltree.Fixtures;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class GraphRulesTest {
    /**
     * Four effects, one per kind: a plain attribute, an attribute under a sky_event condition, a
     * fire damage modifier under a health condition, and a boon-key trigger with a 200-tick
     * cooldown.
     */
    private static final String EFFECTS = """
            {"effects": [
              {"type": "attribute", "attribute": "minecraft:generic.armor", "operation": "add_value", "amount": 1.5},
              {"type": "conditional_attribute", "attribute": "minecraft:generic.attack_damage", "operation": "add_value",
               "amount": 1, "condition": {"type": "sky_event", "event": "eclipse"}},
              {"type": "damage_modifier", "direction": "taken", "scope": "#minecraft:is_fire", "amount": -0.05,
               "condition": {"type": "health_below", "fraction": 0.5}},
              {"type": "trigger", "trigger": "celestialskilltree:on_boon_key", "cooldown_ticks": 200,
               "action": {"type": "self_effect", "effect": "minecraft:regeneration", "amplifier": 1, "duration_ticks": 100}}
            ]}""";

    @Test
    void everyEffectKindCrossesTheWireWithTheSameFingerprint() throws Exception {
        List<SkillEffect> effects = parse(EFFECTS, new ValidationReport());
        assertEquals(4, effects.size());
        // Fixtures builds its small tree with these effects on it, so the effects take part in the
        // encoding and the fingerprint.
        SkillGraphSnapshot tree = Fixtures.smallTree("t:a", true, effects);
        SkillGraphSnapshot decoded = GraphCodec.decode(GraphCodec.encode(tree));
        assertEquals(tree.nodes(), decoded.nodes());
        assertEquals(tree.fingerprint(), decoded.fingerprint());
        assertEquals(64, tree.fingerprint().length());
        // Only the armor amount changes, from 1.5 to 2.0, so a different fingerprint shows that
        // amounts feed into it.
        List<SkillEffect> changed = new ArrayList<>(effects);
        changed.set(0, new SkillEffect.Attribute("minecraft:generic.armor", "add_value", 2.0));
        assertNotEquals(tree.fingerprint(), Fixtures.smallTree("t:a", true, changed).fingerprint());
    }

    @Test
    void effectsTheSchemaForbidsAreReportedWhereTheyStand() {
        // Maps each faulty effect to the one field expected in error. Respectively: a cheat_death
        // trigger lacking cooldown_ticks, a trigger lacking action, an attribute id "no id", a
        // string amount, and ignite_target lacking duration_ticks, which is reported on the nested
        // path action.duration_ticks.
        Map<String, String> faultyField = Map.of(
                "{\"type\": \"trigger\", \"trigger\": \"on_low_health\", \"action\": {\"type\": \"cheat_death\", \"amount\": 4}}",
                "cooldown_ticks",
                "{\"type\": \"trigger\", \"trigger\": \"on_kill\"}", "action",
                "{\"type\": \"attribute\", \"attribute\": \"no id\", \"operation\": \"add_value\", \"amount\": 1}", "attribute",
                "{\"type\": \"damage_modifier\", \"direction\": \"dealt\", \"scope\": \"all\", \"amount\": \"x\"}", "amount",
                "{\"type\": \"trigger\", \"trigger\": \"on_hurt\", \"action\": {\"type\": \"ignite_target\"}}",
                "action.duration_ticks");
        faultyField.forEach((effect, field) -> {
            ValidationReport report = new ValidationReport();
            parse("{\"effects\": [" + effect + "]}", report);
            // Exactly one error is expected, at effects[0] plus the field; the effect text is the
            // failure message.
            assertEquals(List.of("effects[0]." + field), report.errors().stream().map(ValidationReport.Issue::field).toList(),
                    effect);
        });
    }

    @Test
    void signsLeaveOutEffectsOfMissingModsAndFallBackToTheDefaultDescription() {
        JsonElement sign = JsonParser.parseString("""
                {"schema_version": 1, "effects": [
                  {"type": "attribute", "attribute": "minecraft:generic.luck", "operation": "add_value", "amount": 1},
                  {"type": "trigger", "requires_mods": "irons_spellbooks", "trigger": "on_kill",
                   "action": {"type": "restore_mana", "amount": 10}}]}""");
        ValidationReport report = new ValidationReport();
        // mod -> false counts no mod as present, so the irons_spellbooks trigger is dropped
        // without an error, leaving only the luck attribute.
        List<SkillSign> signs = new SignParser(Fixtures.ANY, mod -> false).parse(Map.of("t:star/fox", sign), report);
        assertFalse(report.hasErrors(), report.errors().toString());
        // The default key comes from the id: "t:star/fox" becomes "sign.t.star.fox" plus
        // ".description", the same stem nameKey ends with ".name".
        assertEquals(List.of(new SkillSign("t:star/fox", "sign.t.star.fox.description",
                List.of(new SkillEffect.Attribute("minecraft:generic.luck", "add_value", 1.0)))), signs);
        assertEquals("sign.t.star.fox.name", SkillSign.nameKey("t:star/fox"));
    }

    @Test
    void validatorRejectsTreesAPlayerCouldNotUse() {
        assertFalse(new GraphValidator().validate(Fixtures.smallTree()).hasErrors());
        SkillGraphSnapshot good = Fixtures.smallTree();
        List<SkillNodeDefinition> nodes = new ArrayList<>(good.nodes().values());
        // t:lost has no connection, so it cannot be reached from a root.
        nodes.add(Fixtures.node("t:lost", NodeType.MINOR, Requirements.NONE, Optional.empty(), List.of()));
        List<SkillConnection> links = new ArrayList<>(good.connections());
        // Points to a node that does not exist; its source shows the id Fixtures.link gives an
        // edge, "t:edge/c--nowhere".
        links.add(Fixtures.link("t:c", "t:nowhere"));
        // A third faulty entry: connection t:p between t:a and t:b with "portal" as one of its
        // values, expected to be reported under its own id.
        links.add(new SkillConnection("t:p", "t:a", "t:b", false, "portal", List.of(), false, Optional.empty()));
        ValidationReport report = new GraphValidator().validate(new SkillGraphSnapshot("t:tree", nodes, links,
                good.sectors(), List.copyOf(good.exclusiveGroups().values())));
        // Sources are made distinct and sorted, so several errors on one entry count once and the
        // order is fixed.
        List<String> sources = report.errors().stream().map(ValidationReport.Issue::source).distinct().sorted().toList();
        assertEquals(List.of("skill_connections/t:edge/c--nowhere", "skill_connections/t:p", "skill_nodes/t:lost"), sources);

        // Keeps every node except the roots and drops all connections, leaving a tree the
        // validator must reject for having no root.
        List<SkillNodeDefinition> rootless = good.nodes().values().stream().filter(node -> !node.isRoot()).toList();
        assertTrue(new GraphValidator().validate(new SkillGraphSnapshot("t:tree", rootless, List.of(), good.sectors(),
                List.copyOf(good.exclusiveGroups().values()))).errors().stream()
                .anyMatch(issue -> issue.message().equals("the tree has no root")));
    }

    private static List<SkillEffect> parse(String json, ValidationReport report) {
        // Wraps the JSON in JsonFields tied to the given report, so the parse errors land there
        // for the caller to check.
        JsonFields owner = new JsonFields(JsonParser.parseString(json).getAsJsonObject(), "test", "", report);
        return new EffectParser(Fixtures.ANY).parseAll(owner);
    }
}
