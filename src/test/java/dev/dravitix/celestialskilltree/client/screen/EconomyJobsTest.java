/*
 * These tests run the point economy from the skill screen and the community screen: buying points
 * with XP, refunding a node with its dependants, resetting with the orb, and donating XP. Each
 * test clicks real widgets, found by their GUI label. It ticks once so the request and the
 * TransactionResult cross the loopback, then compares server state, the client mirror and the
 * on-screen message. Helpers send raw BuyPoint payloads to test server-side refusals, and they
 * learn nodes through operator commands.
 */
package dev.dravitix.celestialskilltree.client.screen;

import static dev.dravitix.celestialskilltree.TestHost.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.data.WorldSkillData;
import dev.dravitix.celestialskilltree.graph.CommunityTier;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.RejectReason;
import dev.dravitix.celestialskilltree.progression.XpMath;
import dev.dravitix.celestialskilltree.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 6 to 8 and 10: buying points, refunding a node, resetting with the orb, donating XP; started on the screen. */
class EconomyJobsTest {
    /**
     * The refund and reset routes start here, and next() walks outward from it.
     */
    private static final String HUB = "celestialskilltree:warrior/hub";

    @Test
    void theHudBuyButtonSellsPointsForXpAndShiftBuysAllTheXpPays() {
        try (TestHost game = TestHost.start(6)) {
            SkillTreeScreen screen = open(game);
            AbstractWidget buy = widget(screen, "buy_points");
            // Without XP the button is inactive, so the click below must leave the purchased
            // points at 0.
            assertFalse(buy.active); // no XP: the button is off and a click sends nothing
            click(game, buy);
            assertEquals(0, game.state().purchasedPoints());

            // The tick lets the XP change reach the client before the button is used.
            game.player().giveExperienceLevels(30); // 1395 XP
            game.tick(1);
            click(game, buy);
            assertEquals(1, game.state().availablePoints());
            // The first point costs 100 XP: 1395 - 100 = 1295, the same two numbers the message
            // shows.
            assertEquals(1295, xp(game.player()));
            assertEquals(1, ClientSkillState.state().orElseThrow().availablePoints());
            assertTrue(game.screenText().contains(text("message.celestialskilltree.point_bought", 100, 1295)));

            game.tick(20);
            game.client().keyPress(GLFW.GLFW_KEY_LEFT_SHIFT);
            click(game, buy);
            game.client().keyRelease(GLFW.GLFW_KEY_LEFT_SHIFT);
            assertEquals(7, game.state().purchasedPoints()); // 6 more, all the bar pays for
            // The six points together cost 1202 XP, so 1295 - 1202 = 93 remain; the price per
            // point is not flat.
            assertEquals(93, xp(game.player()));
            assertTrue(game.screenText().contains(text("message.celestialskilltree.points_bought", 6, 1202, 93)));
            assertFalse(buy.active); // 93 XP is short of the next point
        }
    }

    @Test
    void theServerRefusesAPurchaseTheXpCannotPayAndCountsAReplayedRequestOnce() {
        try (TestHost game = TestHost.start(66)) {
            // 99 XP is one short of the first point's price of 100, so the server must refuse.
            game.player().giveExperiencePoints(99);
            buy(game, UUID.randomUUID(), game.state().stateRevision()); // a client that skips the button's check
            assertEquals(List.of("false " + RejectReason.INSUFFICIENT_XP.translationKey()), results(game));
            assertEquals(0, game.state().availablePoints());
            assertEquals(99, xp(game.player()));

            game.tick(20);
            // 99 + 101 = 200 XP pays for one point and leaves 100.
            game.player().giveExperiencePoints(101);
            UUID id = UUID.randomUUID();
            long revision = game.state().stateRevision();
            buy(game, id, revision);
            // The same id sent twice is answered once with success and once with
            // DUPLICATE_REQUEST, and only one point is added.
            buy(game, id, revision);
            assertEquals(List.of("true message.celestialskilltree.point_bought",
                    "false " + RejectReason.DUPLICATE_REQUEST.translationKey()), results(game).subList(1, 3));
            assertEquals(1, game.state().availablePoints());
            assertEquals(100, xp(game.player()));
        }
    }

    @Test
    void theRefundPanelListsTheDependantsAndTheServerRefundsThemWithTheNode() {
        try (TestHost game = TestHost.start(7)) {
            SkillGraphSnapshot graph = SkillTreeManager.graph().orElseThrow();
            // first is the hub's neighbour and second is first's neighbour other than the hub, so
            // second depends on first.
            String first = next(graph, HUB, HUB);
            String second = next(graph, first, HUB);
            learn(game, 5, HUB, first, second);
            SkillTreeScreen screen = open(game);
            game.client().render();
            screen.centerOn(graph.nodes().get(first)); // the player pans to the node
            // centerOn put the node at the screen centre, so a click there selects it and opens
            // the refund panel.
            game.client().click(screen.width / 2.0, screen.height / 2.0);
            assertEquals(SkillTreeScreen.Panel.REFUND, screen.panel);
            List<String> shown = game.screenText();
            assertTrue(shown.contains(GuiText.of("refund.chain").getString()));
            assertTrue(shown.stream().anyMatch(line -> line.contains(name(graph, second))));

            clickPanelAction(game, screen);
            PlayerSkillState state = game.state();
            assertEquals(List.of(HUB), List.copyOf(state.allocations().keySet()));
            // All 5 points come back, since the refund removes both first and second.
            assertEquals(5, state.availablePoints());
            assertEquals(SkillTreeScreen.Panel.NONE, screen.panel);
            assertTrue(game.screenText().contains(text("message.celestialskilltree.refunded", 2, 2)));
        }
    }

    @Test
    void theOrbOpensTheResetPanelAndTheResetTakesOneOrbOrIsRefusedWithoutOne() {
        try (TestHost game = TestHost.start(8)) {
            SkillGraphSnapshot graph = SkillTreeManager.graph().orElseThrow();
            learn(game, 3, HUB, next(graph, HUB, HUB));
            ServerPlayer player = game.player();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ORB_OF_RECONFIGURATION.get()));
            // Using the orb in the main hand opens the tree on the reset panel.
            player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
            game.tick(1);
            SkillTreeScreen screen = assertInstanceOf(SkillTreeScreen.class, game.screen());
            assertEquals(SkillTreeScreen.Panel.RESET, screen.panel);

            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); // the orb is gone before the click
            clickPanelAction(game, screen);
            // The refused reset leaves both allocations in place.
            assertEquals(2, game.state().allocations().size());
            assertTrue(game.screenText().contains(text(RejectReason.MISSING_RESET_ITEM.translationKey())));

            game.tick(20);
            ItemStack orbs = new ItemStack(ModItems.ORB_OF_RECONFIGURATION.get(), 2);
            // Slot 9 is past the hotbar. Inventory.setItem keeps this same stack object, so its
            // count shows what the reset took.
            player.getInventory().setItem(9, orbs); // an orb in the backpack does
            clickPanelAction(game, screen);
            assertTrue(game.state().allocations().isEmpty());
            assertEquals(3, game.state().availablePoints());
            assertEquals(1, orbs.getCount());
            assertEquals(SkillTreeScreen.Panel.NONE, screen.panel);
            assertTrue(game.screenText().contains(text("message.celestialskilltree.reset_done", 1, 2)));
        }
    }

    @Test
    void theCommunityScreenDonatesXpAndAReachedTierGoesToEveryone() {
        try (TestHost game = TestHost.start(10)) {
            // A second player is joined to check that the reached tier's bonus reaches everyone,
            // not only the donor.
            ServerPlayer other = game.host().join("Other");
            game.player().giveExperienceLevels(30); // 1395 XP
            game.tick(1);
            click(game, widget(open(game), "community"));
            Screen community = assertInstanceOf(CommunityScreen.class, game.screen());

            click(game, widget(community, "community.donate", "1,000"));
            // The 1,000 button moves exactly 1000 XP, leaving 1395 - 1000 = 395.
            assertEquals(1000, WorldSkillData.of(game.server()).communityXp());
            assertEquals(395, xp(game.player()));
            assertTrue(game.messages().stream().anyMatch(line -> line.contains(
                    text(CommunityTier.nameKey("celestialskilltree:first_light")))));
            for (ServerPlayer everyone : List.of(game.player(), other)) {
                // 22 is the default 20 plus the tier bonus, checked within 1e-9.
                assertEquals(22.0, everyone.getAttribute(Attributes.MAX_HEALTH).getValue(), 1e-9);
            }

            game.tick(20);
            AbstractWidget all = widget(community, "community.donate_all");
            click(game, all); // the first press only arms the all-in donation
            assertEquals(1000, WorldSkillData.of(game.server()).communityXp());
            click(game, all);
            // The second press gives everything held, 395 XP, for a total of 1395.
            assertEquals(1395, WorldSkillData.of(game.server()).communityXp()); // capped by the XP held
            assertEquals(0, xp(game.player()));
            assertEquals(1395, ClientSkillState.worldRules().communityXp());
            assertTrue(game.screenText().contains(text("message.celestialskilltree.donated", 395)));
            game.tick(1);
            // After a tick the client sees 0 XP, so the donate-all button goes inactive.
            assertFalse(all.active);
        }
    }

    // --- as the player does it ---------------------------------------------------------------------------------

    private static SkillTreeScreen open(TestHost game) {
        game.command("/celestialskilltree open");
        // The command is handled on the server; one tick lets the screen open on the client.
        game.tick(1);
        return assertInstanceOf(SkillTreeScreen.class, game.screen());
    }

    /** The widget whose label is this GUI text. */
    private static AbstractWidget widget(Screen screen, String key, Object... arguments) {
        String label = GuiText.of(key, arguments).getString();
        // The label is built from the same key and arguments the screen uses. If no child matches,
        // orElseThrow fails the test.
        return screen.children().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    /** Clicks a widget, then lets the request and its answer cross the loopback. */
    private static void click(TestHost game, AbstractWidget widget) {
        // Clicks one pixel inside the widget's top-left corner, which lies within its bounds.
        game.client().click(widget.getX() + 1, widget.getY() + 1);
        game.tick(1);
    }

    /** Finds the open panel's primary action (left of the centre) by moving down its column, and clicks it. */
    private static void clickPanelAction(TestHost game, SkillTreeScreen screen) {
        SkillTreeScreen.Panel panel = screen.panel;
        // Scans downward from a third of the height, ten pixels left of the centre. The loop stops
        // as soon as a request is in flight, the panel changes, or the bottom is reached, so the
        // action is clicked only once.
        for (int y = screen.height / 3; y < screen.height && !ClientSkillState.requestInFlight() && screen.panel == panel; y++) {
            game.client().render();
            game.client().click(screen.width / 2.0 - 10, y);
        }
        // Lets the request reach the server and its answer come back.
        game.tick(1);
    }

    /** A BuyPoint for one point sent over the loopback as the screen sends it. */
    private static void buy(TestHost game, UUID id, long revision) {
        // Sent directly, this skips the button's XP check, so the refusal must come from the
        // server.
        PacketDistributor.sendToServer(new Payloads.BuyPoint(id, revision, 1));
        game.tick(1);
    }

    /** Every TransactionResult that reached the client, as "ok messageKey". */
    private static List<String> results(TestHost game) {
        // Results come in arrival order, which lets callers index them.
        return game.host().payloads(game.player()).stream()
                .filter(Payloads.TransactionResult.class::isInstance).map(Payloads.TransactionResult.class::cast)
                .map(result -> result.ok() + " " + result.messageKey()).toList();
    }

    /** Grants the points and learns the nodes in order, as an operator would. */
    private static void learn(TestHost game, int points, String... nodes) {
        game.command("/celestialskilltree points add Dev " + points);
        for (String node : nodes) game.command("/celestialskilltree unlock Dev " + node);
        // All unlocks must succeed: the count equals the nodes given, starting from no
        // allocations.
        assertEquals(nodes.length, game.state().allocations().size());
    }

    /** A neighbour of {@code from} that is no root and not {@code except}. */
    private static String next(SkillGraphSnapshot graph, String from, String except) {
        // Sorting makes the choice the same on every run; orElseThrow fails if there is no such
        // neighbour.
        return graph.neighbours(from).stream()
                .filter(id -> !id.equals(except) && !graph.roots().contains(id)).sorted().findFirst().orElseThrow();
    }

    private static String name(SkillGraphSnapshot graph, String node) {
        // Gives the node's translated name, the text the refund panel lists.
        return Component.translatable(graph.nodes().get(node).nameKey()).getString();
    }

    private static long xp(ServerPlayer player) {
        // Converts the level and progress into a total XP balance, the unit the economy messages
        // use.
        return XpMath.balance(player.experienceLevel, player.experienceProgress);
    }
}
