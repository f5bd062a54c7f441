/*
 * Starts a world with seed 42 and checks the whole start path. The tree must be applied on the
 * server, and the graph and the player's state must arrive unchanged on the client. The validate
 * command must report the tree's skill count with no errors, and the open command must show the
 * skill screen without host errors.
 */
package dev.dravitix.celestialskilltree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.client.screen.SkillTreeScreen;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.registry.StateCodecs;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void theTreeIsInstalledOnTheServerAndThePlayersGraphAndStateReachTheClient() {
        try (TestHost game = TestHost.start(42)) {
            assertEquals(SkillTreeManager.LoadResult.APPLIED, SkillTreeManager.lastResult());
            SkillGraphSnapshot tree = SkillTreeManager.graph().orElseThrow();
            assertTrue(ClientSkillState.ready());
            // The graphs are compared by fingerprint rather than field by field.
            assertEquals(tree.fingerprint(), ClientSkillState.graph().orElseThrow().fingerprint());
            // Both states go through the same codec, so any difference in an encoded field fails
            // the check.
            assertEquals(json(game.state().forClient()), json(ClientSkillState.state().orElseThrow()));

            // Exactly one output line must name the server tree's node count and zero errors.
            assertEquals(1, game.command("/celestialskilltree validate").stream()
                    .filter(line -> line.contains(tree.nodes().size() + " skills") && line.contains(" 0 errors")).count());
            game.command("/celestialskilltree open");
            assertInstanceOf(SkillTreeScreen.class, game.screen());
            assertTrue(game.host().errors().isEmpty());
        }
    }

    private static JsonElement json(PlayerSkillState state) {
        // `getOrThrow` fails the test if either state cannot be encoded.
        return StateCodecs.STATE.encodeStart(JsonOps.INSTANCE, state).getOrThrow();
    }
}
