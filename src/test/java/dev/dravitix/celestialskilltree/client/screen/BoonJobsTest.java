package dev.dravitix.celestialskilltree.client.screen;

import static dev.dravitix.celestialskilltree.TestHost.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.PathFinder;
import dev.dravitix.celestialskilltree.progression.RejectReason;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 9 and 13 on a pack author's keystone that can be switched off and answers the boon key. */
class BoonJobsTest {
    private static final String HUB = "celestialskilltree:warrior/hub";
    private static final String BOON = "treeb:warrior/boon";
    private static final String KEYSTONE = """
            {"schema_version": 1, "class": "celestialskilltree:warrior", "name": "Boon", "text": "Luck, and a heal on G.",
             "toggleable": true, "effects": [
              {"type": "attribute", "attribute": "minecraft:generic.luck", "operation": "add_value", "amount": 3},
              {"type": "trigger", "trigger": "celestialskilltree:on_boon_key", "cooldown_ticks": 100,
               "action": {"type": "heal", "amount": 4}}]}""";

    @Test
    void tOrARightClickSwitchesALearnedKeystoneOffAndOnAndAnOffKeystoneGivesNothing() throws IOException {
        try (TestHost game = startWithTheBoonLearned(9)) {
            AttributeInstance luck = game.player().getAttribute(Attributes.LUCK);
            assertEquals(3.0, luck.getValue());
            game.command("/celestialskilltree open");
            SkillTreeScreen screen = assertInstanceOf(SkillTreeScreen.class, game.screen());
            game.client().render(); // the first frame places the camera
            game.client().keyPress(GLFW.GLFW_KEY_LEFT_CONTROL);
            game.client().pressKey(GLFW.GLFW_KEY_F);
            game.client().keyRelease(GLFW.GLFW_KEY_LEFT_CONTROL);
            game.client().typeText("Boon");
            game.client().pressKey(GLFW.GLFW_KEY_ENTER); // focuses and centres the hit
            game.client().pressKey(GLFW.GLFW_KEY_ESCAPE); // leaves the search box
            game.client().pressKey(GLFW.GLFW_KEY_T);
            game.tick(1);
            assertTrue(game.state().isDisabled(BOON));
            assertEquals(0.0, luck.getValue());
            assertTrue(game.screenText().contains(text("message.celestialskilltree.skill_disabled")));

            rightClick(game, screen.width / 2.0, screen.height / 2.0);
            assertTrue(!game.state().isDisabled(BOON) && luck.getValue() == 3.0);
            assertTrue(game.screenText().contains(text("message.celestialskilltree.skill_enabled")));

            // A node without the trait is refused on the screen; nothing reaches the server.
            long answers = answers(game);
            screen.centerOn(SkillTreeManager.graph().orElseThrow().nodes().get(HUB));
            rightClick(game, screen.width / 2.0, screen.height / 2.0);
            assertEquals(answers, answers(game));
            assertTrue(game.screenText().contains(text(RejectReason.NOT_TOGGLEABLE.translationKey())));
        }
    }

    @Test
    void theBoonKeyFiresTheBuildsBoonTriggerOncePerCooldown() throws IOException {
        try (TestHost game = startWithTheBoonLearned(13)) {
            game.player().setHealth(10.0F);
            pressBoonKey(game);
            assertEquals(14.0F, game.player().getHealth());
            pressBoonKey(game); // within the 100-tick cooldown
            assertEquals(14.0F, game.player().getHealth());
            game.tick(80);
            pressBoonKey(game);
            assertEquals(18.0F, game.player().getHealth());
        }
    }

    /** A world whose data pack adds the keystone to the warrior class, with the route to it learned. */
    private static TestHost startWithTheBoonLearned(long seed) throws IOException {
        Path pack = Files.createTempDirectory("boon-pack");
        Path file = pack.resolve("data/treeb/skill_keystones/warrior/boon.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, KEYSTONE);
        Thread thread = Thread.currentThread();
        ClassLoader classpath = thread.getContextClassLoader();
        thread.setContextClassLoader(new URLClassLoader(new URL[] {pack.toUri().toURL()}, classpath));
        TestHost game;
        try {
            game = TestHost.start(seed);
        } finally {
            thread.setContextClassLoader(classpath);
        }
        SkillGraphSnapshot graph = SkillTreeManager.graph().orElseThrow();
        PathFinder.Route route = PathFinder.route(graph, game.state(), List.of(HUB), BOON).orElseThrow();
        game.command("/celestialskilltree points add Dev " + route.cost());
        game.command("/celestialskilltree unlock Dev " + HUB);
        route.newNodes().forEach(node -> game.command("/celestialskilltree unlock Dev " + node));
        assertTrue(game.state().isAllocated(BOON));
        return game;
    }

    private static void rightClick(TestHost game, double x, double y) {
        game.tick(20);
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

    private static long answers(TestHost game) {
        return game.host().payloads(game.player()).stream().filter(Payloads.TransactionResult.class::isInstance).count();
    }
}
