/*
 * These tests drive the skill chart as a player would: opening and closing it with O, panning,
 * zooming and searching, reading tooltips and the stats panel, marking nodes and confirming them.
 * Node clicks and hovers are aimed at screen points that at() computes from the camera, so they
 * follow every pan and zoom. Buttons are found by their visible label. Most checks read the text
 * of the latest frame and compare it with the server's state and the client mirror. The last test
 * reloads the data pack while a confirm is in flight, to check the stale-revision refusal and the
 * refreshed graph.
 */
package dev.dravitix.celestialskilltree.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 1, 3, 4 and 5: the player opens the chart, moves over it, reads it and learns skills with keys and clicks. */
class TreeScreenJobsTest {
    /**
     * HUB is the root, and TRUNK sits next to it. SWIFTNESS is two points away from the hub, as
     * the route tooltip shows.
     */
    private static final String HUB = "celestialskilltree:ranger/hub";
    private static final String TRUNK = "celestialskilltree:ranger/trunk_1";
    private static final String SWIFTNESS = "celestialskilltree:ranger/swiftness_1";

    @Test
    void theOpenKeyOpensTheChartAndClosesItAskingFirstWhileMarksArePending() {
        try (TestHost game = TestHost.start(42)) {
            // StateSync answers are counted first, so exactly one new one shows that opening the
            // screen asked for a sync.
            long states = count(game, Payloads.StateSync.class);
            game.client().pressKey(GLFW.GLFW_KEY_O);
            game.tick(2);
            assertInstanceOf(SkillTreeScreen.class, game.screen());
            assertEquals(states + 1, count(game, Payloads.StateSync.class), "the screen's RequestSync is answered");
            assertTrue(game.screenText().contains("Buy Points"));

            // Marking a node makes O ask before discarding the marks instead of closing.
            click(game, HUB);
            assertTrue(game.screenText().contains("Learn 1"));
            game.client().pressKey(GLFW.GLFW_KEY_O);
            assertTrue(game.screenText().contains("Discard the marked skills?"));
            game.client().pressKey(GLFW.GLFW_KEY_ENTER); // the prompt's safe answer: keep
            List<String> kept = game.screenText();
            assertTrue(kept.contains("Learn 1") && !kept.contains("Discard the marked skills?"), kept.toString());

            // Cancel clears the marks, so O then closes the screen without asking.
            press(game, "Cancel");
            game.client().pressKey(GLFW.GLFW_KEY_O);
            assertNull(game.screen());
        }
    }

    @Test
    void keysMouseAndSearchMoveTheView() throws InterruptedException {
        try (TestHost game = TestHost.start(42)) {
            Camera camera = open(game).camera;
            // The starting fit is recorded so that F can later be checked to restore it exactly.
            double zoom = camera.zoomValue(), x = camera.centerX(), y = camera.centerY();
            Minecraft client = game.client();

            // D is held across a rendered frame after a short real-time wait, and must move the
            // centre right only.
            client.keyPress(GLFW.GLFW_KEY_D);
            Thread.sleep(30);
            client.render();
            client.keyRelease(GLFW.GLFW_KEY_D);
            assertTrue(camera.centerX() > x && camera.centerY() == y, "D pans right");
            client.pressKey(GLFW.GLFW_KEY_EQUAL);
            assertTrue(camera.zoomValue() > zoom);
            client.pressKey(GLFW.GLFW_KEY_MINUS);
            // One step in and one step out return to the starting zoom, within 1e-9.
            assertEquals(zoom, camera.zoomValue(), 1e-9);
            client.scroll(200, 120, 1);
            assertTrue(camera.zoomValue() > zoom);
            double dragX = camera.centerX(), dragY = camera.centerY();
            client.mousePress(200, 120, 0);
            client.mouseMove(230, 140);
            client.mouseRelease(230, 140, 0);
            // Dragging moves the view against the mouse, so the centre's x and y both fall.
            assertTrue(camera.centerX() < dragX && camera.centerY() < dragY, "dragging right and down shows what lies left and up");
            client.pressKey(GLFW.GLFW_KEY_F);
            assertEquals(List.of(zoom, x, y), List.of(camera.zoomValue(), camera.centerX(), camera.centerY()), "F fits the tree again");

            // With no focused node, Up centres the first root of the client's graph.
            client.pressKey(GLFW.GLFW_KEY_UP); // no focus yet: the first root
            SkillNodeDefinition root = centred(camera);
            assertEquals(ClientSkillState.graph().orElseThrow().roots().get(0), root.id());
            client.pressKey(GLFW.GLFW_KEY_UP);
            // A smaller y means higher on the chart.
            assertTrue(centred(camera).position().y() < root.position().y(), "the focus hops upwards");

            ctrl(game, GLFW.GLFW_KEY_F);
            client.typeText("might");
            // The hit count is read as the first all-digit line drawn by the search box.
            String hits = game.screenText().stream().filter(line -> line.matches("\\d+")).findFirst().orElseThrow();
            client.pressKey(GLFW.GLFW_KEY_ENTER);
            assertTrue(game.screenText().contains("1/" + hits), game.screenText().toString());
            SkillNodeDefinition first = centred(camera);
            // A hit may match on the name or the description, compared case-insensitively.
            assertTrue((SkillTexts.name(first).getString() + SkillTexts.description(first).getString()).toLowerCase().contains("might"));
            assertEquals(1.0, camera.zoomValue(), 1e-9, "a search hop zooms in to reading size");
            client.pressKey(GLFW.GLFW_KEY_ESCAPE); // leaves the search box, not the screen
            client.pressKey(GLFW.GLFW_KEY_TAB);
            // Tab moves to the second hit, which centres a different node.
            assertTrue(game.screenText().contains("2/" + hits));
            assertFalse(centred(camera).id().equals(first.id()));
            assertInstanceOf(SkillTreeScreen.class, game.screen());
        }
    }

    @Test
    void tooltipsShowWhyANodeIsLockedItsRouteAndTheStatsPanel() {
        try (TestHost game = TestHost.start(42)) {
            // Five points give enough for the route and for the figures on the stats panel.
            game.command("/celestialskilltree points add Dev 5");
            open(game);
            hover(game, HUB);
            assertTrue(game.screenText().containsAll(List.of("Ranger", "Ranger · Root")), game.screenText().toString());

            click(game, HUB);
            hover(game, SWIFTNESS);
            String tooltip = String.join(" ", game.screenText());
            assertTrue(tooltip.contains("Swiftness Ranger · Minor"), tooltip);
            assertTrue(tooltip.contains("That skill is not connected to your learned skills."), tooltip);
            // The route to Swiftness is two skills for 2 points; the hub is already marked and
            // free.
            assertTrue(tooltip.contains("Shift-click: route of 2 points, 2 skills"), tooltip);
            game.client().keyPress(GLFW.GLFW_KEY_LEFT_SHIFT);
            click(game, SWIFTNESS);
            game.client().keyRelease(GLFW.GLFW_KEY_LEFT_SHIFT);
            // Shift-click marks the whole route, so with the hub the total is three.
            assertTrue(game.screenText().containsAll(List.of("Learn 3", "Marked 2 skills for 2 points")));

            press(game, "Stats");
            assertTrue(game.screenText().contains("Your Stats"));
            // The scrolls are made at x 400, over the panel. Scrolling there moves the panel's
            // text, and the chart's zoom is left alone.
            for (int i = 0; i < 5; i++) game.client().scroll(400, 120, -1); // the panel scrolls, not the chart
            String stats = String.join(" ", game.screenText());
            // Nothing is spent yet, since marks are only local until confirmed.
            assertTrue(stats.contains("Points: 5 total, 0 spent, 5 available, 2 marked"), stats);
            assertTrue(stats.contains("With the marked skills:"), stats);
            press(game, "Stats");
            assertFalse(game.screenText().contains("Your Stats"));
        }
    }

    @Test
    void markedNodesAreLearnedOnTheServerAndTheScreenShowsTheAnswer() {
        try (TestHost game = TestHost.start(42)) {
            game.command("/celestialskilltree points add Dev 5");
            open(game);
            click(game, HUB); // marks it; the focus follows the click
            assertTrue(game.screenText().contains("Learn 1"));
            // Clicking moved the focus to the hub, so Space toggles the hub's mark.
            game.client().pressKey(GLFW.GLFW_KEY_SPACE); // Space unmarks and marks the focused node
            assertFalse(game.screenText().contains("Learn 1"));
            game.client().pressKey(GLFW.GLFW_KEY_SPACE);
            game.client().render();
            click(game, TRUNK);
            assertTrue(game.screenText().contains("Learn 2"));
            // Ctrl+Z undoes the trunk mark and Ctrl+Y redoes it.
            ctrl(game, GLFW.GLFW_KEY_Z);
            assertTrue(game.screenText().contains("Learn 1"));
            ctrl(game, GLFW.GLFW_KEY_Y);
            assertTrue(game.screenText().contains("Learn 2"));

            game.client().pressKey(GLFW.GLFW_KEY_ENTER);
            // Delivers the confirm's answer and the state sync to the client.
            game.host().deliver();
            PlayerSkillState server = game.state();
            assertEquals(Set.of(HUB, TRUNK), server.allocations().keySet());
            // The hub is free and the trunk costs 1, so 5 - 1 = 4 points are left.
            assertEquals(4, server.availablePoints(), "the starting root is free, the trunk costs 1");
            assertEquals(server.allocations().keySet(), ClientSkillState.state().orElseThrow().allocations().keySet());
            List<String> shown = game.screenText();
            assertTrue(shown.contains("Learned 2 skills for 1 points.") && !shown.contains("Learn 2"), shown.toString());

            press(game, "Stats");
            // The speed before Swiftness is recorded, so the learned bonus can be seen in the
            // stats afterwards.
            double speed = speed(game);
            press(game, "Stats");
            click(game, SWIFTNESS);
            press(game, "Learn 1");
            game.host().deliver();
            assertTrue(game.state().isAllocated(SWIFTNESS));
            assertTrue(game.screenText().contains("Learned 1 skills for 1 points."));
            game.tick(1);
            press(game, "Stats");
            assertTrue(speed(game) > speed, "the learned speed shows in the stats");
            // The host must record no errors over the whole run.
            assertTrue(game.host().errors().isEmpty());
        }
    }

    @Test
    void aDataPackReloadReachesTheOpenChartAndRefusesTheConfirmItOvertook() {
        try (TestHost game = TestHost.start(42)) {
            open(game);
            click(game, HUB);
            // The confirm is sent but not yet answered when the reload runs.
            game.client().pressKey(GLFW.GLFW_KEY_ENTER);
            long refused = count(game, Payloads.TransactionResult.class);
            // The cost is restored in finally so that later tests see the default. The reloaded
            // graph keeps the cost it was built with.
            ServerConfig.COST_MINOR.set(2); // the admin re-prices minor skills, then runs /reload
            try {
                game.host().reload();
            } finally {
                ServerConfig.COST_MINOR.set(ServerConfig.COST_MINOR.getDefault());
            }
            Payloads.TransactionResult answer = (Payloads.TransactionResult) game.host().payloads(game.player()).stream()
                    .filter(Payloads.TransactionResult.class::isInstance).skip(refused).findFirst().orElseThrow();
            // The confirm carried the old graph revision, so the reloaded server refuses it and
            // allocates nothing.
            assertEquals("error.celestialskilltree.stale_graph_revision", answer.messageKey());
            assertTrue(game.state().allocations().isEmpty());
            assertTrue(ClientSkillState.ready());
            assertEquals(SkillTreeManager.revision(), ClientSkillState.graphRevision());
            // The client now holds the reloaded graph, with the trunk at the new minor cost.
            assertEquals(2, ClientSkillState.graph().orElseThrow().nodes().get(TRUNK).cost());
            List<String> shown = game.screenText();
            assertTrue(shown.contains("The tree changed; your marks were cleared.") && !shown.contains("Learn 1"), shown.toString());

            // Marking again against the new revision is accepted.
            click(game, HUB);
            game.client().pressKey(GLFW.GLFW_KEY_ENTER);
            game.host().deliver();
            assertTrue(game.state().isAllocated(HUB));
        }
    }

    private static SkillTreeScreen open(TestHost game) {
        game.command("/celestialskilltree open");
        game.tick(1);
        // Drawing a frame places the camera; at() depends on that placement.
        game.screenText(); // the first frame places the camera
        return (SkillTreeScreen) game.screen();
    }

    private static long count(TestHost game, Class<?> type) {
        return game.host().payloads(game.player()).stream().filter(type::isInstance).count();
    }

    private static double[] at(TestHost game, String nodeId) {
        Camera camera = ((SkillTreeScreen) game.screen()).camera;
        SkillNodeDefinition node = ClientSkillState.graph().orElseThrow().nodes().get(nodeId);
        // Converts the node's chart position to screen pixels through the camera's current pan and
        // zoom.
        return new double[] {camera.toScreenX(node.position().x()), camera.toScreenY(node.position().y())};
    }

    /** The speed the stats panel shows, in blocks a second. */
    private static double speed(TestHost game) {
        // Reads the number from the stats panel's speed line; assertTrue fails if the line is not
        // shown.
        Matcher speed = Pattern.compile("Speed: ([\\d.]+) blocks/s").matcher(String.join(" ", game.screenText()));
        assertTrue(speed.find());
        return Double.parseDouble(speed.group(1));
    }

    /** The node at the centre of the view. */
    private static SkillNodeDefinition centred(Camera camera) {
        return ClientSkillState.graph().orElseThrow().nodes().values().stream()
                .filter(node -> node.position().x() == camera.centerX() && node.position().y() == camera.centerY())
                .findFirst().orElseThrow(() -> new AssertionError("no node at the centre"));
    }

    private static void hover(TestHost game, String nodeId) {
        double[] point = at(game, nodeId);
        game.client().mouseMove(point[0], point[1]);
    }

    private static void click(TestHost game, String nodeId) {
        double[] point = at(game, nodeId);
        game.client().click(point[0], point[1]);
        // The frame after the click refreshes the screen text and the layout that later helpers
        // read.
        game.client().render(); // a frame passes before the next input
    }

    /** Clicks the visible HUD button with this label. */
    private static void press(TestHost game, String label) {
        // A frame is drawn first, as open() does, before the buttons are searched by visibility
        // and label.
        game.screenText();
        AbstractWidget button = game.screen().children().stream()
                .filter(widget -> widget.visible && widget.getMessage().getString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        // Clicks the centre of the button's bounds.
        game.client().click(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0);
        game.client().render();
    }

    private static void ctrl(TestHost game, int key) {
        // Left Control is held only for the one key press.
        game.client().keyPress(GLFW.GLFW_KEY_LEFT_CONTROL);
        game.client().pressKey(key);
        game.client().keyRelease(GLFW.GLFW_KEY_LEFT_CONTROL);
    }
}
