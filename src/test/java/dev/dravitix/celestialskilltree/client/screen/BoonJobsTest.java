package dev.dravitix.celestialskilltree.client.screen;

import static dev.dravitix.celestialskilltree.TestHost.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.RejectReason;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 9 and 13 on the shipped Juggernaut: armour +4 that can be switched off, and a heal of 4 on the boon key. */
class BoonJobsTest {
    private static final String HUB = "celestialskilltree:warrior/hub";
    private static final String BOON = "celestialskilltree:warrior/juggernaut";

    @Test
    void tOrARightClickSwitchesALearnedKeystoneOffAndOnAndAnOffKeystoneGivesNothing() {
        try (TestHost game = startWithTheBoonLearned(9)) {
            AttributeInstance armor = game.player().getAttribute(Attributes.ARMOR);
            double learned = armor.getValue();
            game.command("/celestialskilltree open");
            SkillTreeScreen screen = assertInstanceOf(SkillTreeScreen.class, game.screen());
            game.client().render(); // the first frame places the camera
            // Control is held only around F, so the search opens and the typed name reaches the
            // box as plain text.
            game.client().keyPress(GLFW.GLFW_KEY_LEFT_CONTROL);
            game.client().pressKey(GLFW.GLFW_KEY_F);
            game.client().keyRelease(GLFW.GLFW_KEY_LEFT_CONTROL);
            game.client().typeText("Juggernaut");
            game.client().pressKey(GLFW.GLFW_KEY_ENTER); // focuses and centres the hit
            game.client().pressKey(GLFW.GLFW_KEY_ESCAPE); // leaves the search box
            // T switches the focused node, which Enter moved onto Juggernaut.
            game.client().pressKey(GLFW.GLFW_KEY_T);
            game.tick(1);
            assertTrue(game.state().isDisabled(BOON));
            // Switching the keystone off takes away exactly its +4 armour.
            assertEquals(learned - 4.0, armor.getValue());
            assertTrue(game.screenText().contains(text("message.celestialskilltree.skill_disabled")));

            // The search hop left Juggernaut at the centre of the view, so a right-click there
            // switches it back on.
            rightClick(game, screen.width / 2.0, screen.height / 2.0);
            assertTrue(!game.state().isDisabled(BOON) && armor.getValue() == learned);
            assertTrue(game.screenText().contains(text("message.celestialskilltree.skill_enabled")));

            // A node without the trait is refused on the screen; nothing reaches the server.
            long answers = answers(game);
            // The hub has no switch trait; the unchanged answer count below shows the refusal
            // never left the client.
            screen.centerOn(SkillTreeManager.graph().orElseThrow().nodes().get(HUB));
            rightClick(game, screen.width / 2.0, screen.height / 2.0);
            assertEquals(answers, answers(game));
            assertTrue(game.screenText().contains(text(RejectReason.NOT_TOGGLEABLE.translationKey())));
        }
    }

    @Test
    void theBoonKeyFiresTheBuildsBoonTriggerOncePerCooldown() {
        try (TestHost game = startWithTheBoonLearned(13)) {
            // Ten health leaves room below full for two visible heals of 4.
            game.player().setHealth(10.0F);
            pressBoonKey(game);
            assertEquals(14.0F, game.player().getHealth());
            // This press comes 22 ticks after the first, well inside the 200-tick cooldown.
            pressBoonKey(game); // within the 200-tick cooldown
            assertEquals(14.0F, game.player().getHealth());
            // The next press lands 2 + 20 + 2 + 180 + 20 = 224 ticks after the first, past the
            // cooldown.
            game.tick(180);
            pressBoonKey(game);
            assertEquals(18.0F, game.player().getHealth());
        }
    }

    /** A world with the route to the keystone learned. */
    private static TestHost startWithTheBoonLearned(long seed) {
        TestHost game = TestHost.start(seed);
        game.learn(HUB, BOON);
        // Every later check relies on the keystone being learned at the start.
        assertTrue(game.state().isAllocated(BOON));
        return game;
    }

    private static void rightClick(TestHost game, double x, double y) {
        game.tick(20);
        // GLFW button 1 is the right mouse button; the twenty ticks before it space this request
        // from the previous one.
        game.client().mousePress(x, y, 1);
        game.client().mouseRelease(x, y, 1);
        game.tick(1);
    }

    /** G with no screen open: the key mapping's click, sent on the client tick, handled on the next. */
    private static void pressBoonKey(TestHost game) {
        game.tick(20);
        game.client().pressKey(GLFW.GLFW_KEY_G);
        game.tick(2);
    }

    /**
     * Counts every TransactionResult sent to the player so far; an unchanged count means no
     * request was answered.
     */
    private static long answers(TestHost game) {
        return game.host().payloads(game.player()).stream().filter(Payloads.TransactionResult.class::isInstance).count();
    }
}
