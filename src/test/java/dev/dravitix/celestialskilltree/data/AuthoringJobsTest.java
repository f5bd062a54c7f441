/*
 * Loads a test data pack into a running world through the host's reload and checks what the tree
 * manager and the client copy do with it. The good pack renames a notable with a migration,
 * replaces a keystone with a hidden, discoverable one, and adds a sign, a community tier and a
 * ritual tag; a build learned beforehand is carried over on both sides. The broken pack leaves the
 * previous snapshot in place, and the validate command lists its errors until a reload without
 * that pack applies cleanly again.
 */
package dev.dravitix.celestialskilltree.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 46 and 47: a pack author's data pack (src/test/resources/packs) reloaded into a running world. */
class AuthoringJobsTest {
    private static final String ROOT = "celestialskilltree:warrior/hub";
    private static final String RENAMED = "celestialskilltree:warrior/brute_force";
    private static final String RENAMED_TO = "celestialskilltree:warrior/raw_power";
    private static final String KEYSTONE = "celestialskilltree:warrior/juggernaut";
    private static final String KEY = "authoringpack:seen_the_forge";

    @Test
    void aPacksFilesReplaceAddAndMigrateAfterAReload() {
        try (TestHost game = TestHost.start(21)) {
            // The notable is learned before the reload so the migration has an allocation to move.
            game.learn(ROOT, RENAMED);
            assertTrue(game.state().isAllocated(RENAMED));
            // The pack's sign is unknown before the reload, so setting it fails here and succeeds
            // later.
            assertEquals(List.of("Unknown sign: authoringpack:the_owl"), game.command("/celestialskilltree sign set Dev authoringpack:the_owl"));
            int revision = SkillTreeManager.revision();

            game.host().reload(TestHost.pack("authoring"));
            SkillGraphSnapshot tree = SkillTreeManager.graph().orElseThrow();
            assertEquals(SkillTreeManager.LoadResult.APPLIED, SkillTreeManager.lastResult());
            // An applied load bumps the revision by exactly one.
            assertEquals(revision + 1, SkillTreeManager.revision());
            assertFalse(tree.contains(RENAMED));
            assertTrue(tree.contains(RENAMED_TO));
            // Matching fingerprints show the client received the new tree.
            assertEquals(tree.fingerprint(), ClientSkillState.graph().orElseThrow().fingerprint());
            // The migration file carries the learned notable over to its new id, on both sides.
            PlayerSkillState state = game.state();
            assertTrue(state.isAllocated(RENAMED_TO) && !state.isAllocated(RENAMED), state.allocations().keySet().toString());
            assertTrue(ClientSkillState.state().orElseThrow().isAllocated(RENAMED_TO));

            // The replaced keystone stands apart, hidden until its discovery, and may be switched off.
            assertEquals(List.of("That skill has not been discovered yet."),
                    game.command("/celestialskilltree unlock Dev " + KEYSTONE + " grant_cost"));
            // The count of one new player is the single player online; revealing the key is what
            // lets the unlock below succeed.
            assertEquals(List.of("[action bar] A hidden constellation has been revealed!", "Revealed " + KEY + " to 1 new players."),
                    game.command("/celestialskilltree discoveries reveal @a " + KEY));
            // The same grant_cost unlock that failed now succeeds, charging the keystone's cost of
            // 3.
            assertEquals(List.of("Unlocked " + KEYSTONE + " for Dev (3 points)."),
                    game.command("/celestialskilltree unlock Dev " + KEYSTONE + " grant_cost"));
            assertEquals(List.of("Disabled " + KEYSTONE + " for Dev."), game.command("/celestialskilltree toggle Dev " + KEYSTONE));
            // The toggle shows on both the server state and the client copy.
            assertTrue(state.isDisabled(KEYSTONE) && ClientSkillState.state().orElseThrow().isDisabled(KEYSTONE));
            assertEquals(List.of("Enabled " + KEYSTONE + " for Dev."), game.command("/celestialskilltree toggle Dev " + KEYSTONE));

            // An added sign and community tier; the pack's ritual tag replaces the shipped one.
            game.command("/celestialskilltree sign set Dev authoringpack:the_owl");
            assertEquals("authoringpack:the_owl", state.sign().orElseThrow());
            assertTrue(game.command("/celestialskilltree community set 50").getFirst().startsWith("The community tree reached "));
            // Three runs guard against a lucky single pick; each must name a creeper.
            for (int i = 0; i < 3; i++) {
                assertTrue(game.command("/celestialskilltree constellate").getFirst().contains("creeper"));
            }
        }
    }

    @Test
    void aBrokenPackIsReportedByValidateAndThePreviousTreeStays() {
        try (TestHost game = TestHost.start(22)) {
            SkillGraphSnapshot tree = SkillTreeManager.graph().orElseThrow();
            int revision = SkillTreeManager.revision();
            game.host().reload(TestHost.pack("authoring_broken"));
            // assertSame checks that the very same snapshot object was kept, not an equal rebuild.
            assertSame(tree, SkillTreeManager.graph().orElseThrow());
            assertEquals(tree.fingerprint(), ClientSkillState.graph().orElseThrow().fingerprint());
            List<String> answer = game.command("/celestialskilltree validate");
            // The summary keeps the old skill count and revision with 3 errors, and each error
            // follows on its own line with the file and the JSON path at fault.
            assertEquals("Last load: KEPT_PREVIOUS, " + tree.nodes().size() + " skills, revision " + revision + ", 3 errors, 0 warnings.",
                    answer.getFirst());
            assertTrue(answer.get(1).startsWith("skill_themes/authoringpack:unfinished (pack file/authoring_broken): unreadable JSON"),
                    answer.toString());
            assertTrue(answer.get(2).startsWith("skill_themes/authoringpack:doubled [minor.effects[0].operation]: "), answer.toString());
            // Notables that are no array are reported with the file, not thrown.
            assertTrue(answer.get(3).startsWith("skill_themes/authoringpack:scattered [notables]: must be an array"), answer.toString());

            // A reload without the broken pack applies cleanly, and the summary names the same
            // revision number as before.
            game.host().reload();
            assertEquals(List.of("Last load: APPLIED, " + tree.nodes().size() + " skills, revision " + revision + ", 0 errors, 0 warnings."),
                    game.command("/celestialskilltree validate"));
        }
    }
}
