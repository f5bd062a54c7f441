/*
 * Runs the mod's admin command tree against a fresh TestHost world per test, typing each command
 * as the operator player Dev, sometimes through the /celestial alias. Each test checks the reply
 * lines, the server-side PlayerSkillState, the client copy in ClientSkillState and, where it
 * matters, the events captured on the NeoForge bus. EVENTS is a static list shared by every test;
 * the static block fills it through listeners registered once for the class, so each test that
 * reads it clears it at the point from which it wants to count. The last test checks that operator
 * level decides which commands run and that bad arguments get a single error line.
 */
package dev.dravitix.celestialskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.data.WorldSkillData;
import dev.dravitix.celestialskilltree.effects.EliteMobs;
import dev.dravitix.celestialskilltree.entity.FallingStar;
import dev.dravitix.celestialskilltree.generation.TreeDraw;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.SkyEvent;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.server.ExtraSign;
import dev.dravitix.celestialskilltree.server.SkyEvents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** Jobs 35 to 44: each family of /celestialskilltree admin commands, typed as an operator would. */
class AdminCommandsTest {
    /**
     * The warrior hub, learned first in the build test because every later unlock must connect to
     * a learned skill; its unlock costs 0 points.
     */
    private static final String ROOT = "celestialskilltree:warrior/hub";
    /**
     * Listeners added to the global bus stay there for the rest of the JVM, so this list keeps
     * growing across tests until a test clears it.
     */
    private static final List<Event> EVENTS = new ArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener(SkillEvents.PointsGranted.class, EVENTS::add);
        NeoForge.EVENT_BUS.addListener(SkillEvents.NodesLearned.class, EVENTS::add);
        NeoForge.EVENT_BUS.addListener(SkillEvents.NodesRefunded.class, EVENTS::add);
        // The expected strings in the build test show describe reaching the node lists of
        // NodesRefunded and BuildReset through its NodesRemoved case.
        NeoForge.EVENT_BUS.addListener(SkillEvents.BuildReset.class, EVENTS::add);
        NeoForge.EVENT_BUS.addListener(SkillEvents.CommunityTierUnlocked.class, EVENTS::add);
    }

    @Test
    void inspectAuditAndPointsChangeTheLedgerWithinTheLimit() {
        try (TestHost game = TestHost.start(11)) {
            EVENTS.clear();
            assertEquals(List.of("Dev now has 5 available points (limit 10000)."),
                    game.command("/celestialskilltree points add Dev 5"));
            assertEquals(List.of("That goes over the point limit; use the override. (Dev)"),
                    game.command("/celestialskilltree points set Dev 10001"));
            assertEquals(List.of("Dev now has 10001 available points (limit 10000, overridden)."),
                    game.command("/celestialskilltree points set Dev 10001 true"));
            // The alias and a player selector reach the same command, and a negative amount is
            // accepted.
            assertEquals(List.of("Dev now has 10000 available points (limit 10000)."),
                    game.command("/celestial points add @a -1"));
            assertEquals(List.of("That goes over the point limit; use the override. (Dev)"),
                    game.command("/celestialskilltree points add Dev 1"));
            assertEquals(List.of("That amount is not valid. (Dev)"), game.command("/celestialskilltree points add Dev 0"));
            assertEquals(10_000, game.state().availablePoints());
            assertEquals(10_000, ClientSkillState.state().orElseThrow().availablePoints());
            // A set is reported as a grant of the difference: 10001 - 5 = 9996, so the three
            // command grants are 5, 9996 and -1.
            assertEquals(List.of(5, 9996, -1), EVENTS.stream().map(event -> (SkillEvents.PointsGranted) event)
                    .filter(event -> event.getSource() == SkillEvents.GrantSource.COMMAND)
                    .map(SkillEvents.PointsGranted::getPoints).toList());

            // Granted 10000 is the sum 5 + 9996 - 1.
            assertEquals(List.of("Dev: bought 0, granted 10000, spent 0, available 10000, skills 0, root -, revision 4, ledger ok",
                    "sign " + game.state().sign().orElseThrow()
                            + ", discoveries 0, disabled 0, lifetime spent 0, lifetime refunded 0, next point 100 XP, audit entries 4"),
                    game.command("/celestialskilltree inspect Dev"));
            // The optional count limits the listing to the newest entries; with 2 it shows the set
            // and the -1 grant.
            assertEquals(List.of("Audit of Dev: last 2 of 4 entries", "  admin set available 10001 (limit override)",
                    "  admin grant -1"), game.command("/celestialskilltree audit Dev 2"));
            // Without a count the whole log is printed: one header line plus the four entries.
            assertEquals(5, game.command("/celestialskilltree audit Dev").size());
        }
    }

    @Test
    void unlockRefundToggleAndResetEditTheBuildAndTellOtherMods() {
        try (TestHost game = TestHost.start(12)) {
            SkillGraphSnapshot graph = SkillTreeManager.graph().orElseThrow();
            // next is the alphabetically first neighbour of the hub, and far is a neighbour of
            // next other than the hub, so far is not connected until next is learned.
            String next = graph.neighbours(ROOT).stream().sorted().findFirst().orElseThrow();
            String far = graph.neighbours(next).stream().filter(id -> !id.equals(ROOT)).sorted().findFirst().orElseThrow();
            int cost = graph.nodes().get(next).cost();
            EVENTS.clear();
            // Setting 3 from 0 is reported as a grant of 3, the first expected event.
            game.command("/celestialskilltree points set Dev 3");
            assertEquals(List.of("Unlocked " + ROOT + " for Dev (0 points)."), game.command("/celestialskilltree unlock Dev " + ROOT));
            assertEquals(List.of("That skill is not connected to your learned skills. (" + far + ")"),
                    game.command("/celestialskilltree unlock Dev " + far));
            // grant_cost first grants the node's cost and then spends it, so the balance stays at
            // 3 and an extra PointsGranted event appears.
            assertEquals(List.of("Unlocked " + next + " for Dev (" + cost + " points)."),
                    game.command("/celestialskilltree unlock Dev " + next + " grant_cost"));
            assertEquals(List.of("That skill is already learned."), game.command("/celestialskilltree unlock Dev " + next + " grant_cost"));
            // state is the same object the commands mutate, so the later checks on it see each
            // change without fetching it again.
            PlayerSkillState state = game.state();
            assertEquals(3, state.availablePoints());
            assertTrue(state.isAllocated(next));
            assertTrue(ClientSkillState.state().orElseThrow().isAllocated(next));

            // (A toggleable node switching off: AuthoringJobsTest, whose pack authors one.)
            assertEquals(List.of("That skill cannot be toggled. (" + next + ")"), game.command("/celestialskilltree toggle Dev " + next));
            // Refunding returns the cost, so the balance becomes 3 + cost.
            assertEquals(List.of("Refunded " + next + " from Dev: " + cost + " points returned, 1 skills removed."),
                    game.command("/celestialskilltree refund Dev " + next));
            assertEquals(List.of("That skill is not learned. (" + next + ")"), game.command("/celestialskilltree refund Dev " + next));
            assertEquals(3 + cost, state.availablePoints());
            // This time there is no grant_cost, so the cost is spent and the balance is back to 3.
            game.command("/celestialskilltree unlock Dev " + next);
            // The reset returns only next's cost, since the hub cost 0, and removes both skills.
            assertEquals(List.of("Reset the tree of Dev: " + cost + " points returned, 2 skills removed."),
                    game.command("/celestialskilltree reset @a"));
            assertTrue(state.allocations().isEmpty());
            assertTrue(ClientSkillState.state().orElseThrow().allocations().isEmpty());
            assertEquals(List.of("PointsGranted 3", "NodesLearned [" + ROOT + "]", "PointsGranted " + cost,
                    "NodesLearned [" + next + "]", "NodesRefunded [" + next + "]", "NodesLearned [" + next + "]",
                    "BuildReset [" + ROOT + ", " + next + "]"), EVENTS.stream().map(AdminCommandsTest::describe).toList());
        }
    }

    @Test
    void characterCommandsClearCooldownsAndSetDiscoveriesAndSigns() {
        try (TestHost game = TestHost.start(13)) {
            ServerPlayer dev = game.player();
            long now = dev.level().getGameTime();
            // The first use inside 600 ticks succeeds and the second is refused, which proves the
            // cooldown is running before the clear.
            assertTrue(ModAttachments.cooldowns(dev).tryUse("celestialskilltree:test", now, 600));
            assertFalse(ModAttachments.cooldowns(dev).tryUse("celestialskilltree:test", now, 600));
            assertEquals(List.of("Cleared skill cooldowns of 1 players."), game.command("/celestialskilltree cooldowns clear Dev"));
            assertTrue(ModAttachments.cooldowns(dev).tryUse("celestialskilltree:test", now, 600));

            // A key that is not a known discovery is rejected by name, so the test stores it
            // directly to have something to clear.
            assertEquals(List.of("Unknown discovery key: minecraft:story/mine_stone"),
                    game.command("/celestialskilltree discoveries reveal Dev minecraft:story/mine_stone"));
            game.state().withRestoredDiscoveries(List.of("minecraft:story/mine_stone"));
            assertEquals(List.of("Cleared the discoveries of 1 players."), game.command("/celestialskilltree discoveries clear Dev"));
            assertTrue(game.state().discoveries().isEmpty());

            // A sign other than the current one is chosen so that the change is observable.
            String other = SkillTreeManager.sortedSignIds().stream().filter(id -> !id.equals(game.state().sign().orElseThrow()))
                    .findFirst().orElseThrow();
            game.command("/celestialskilltree sign set Dev " + other);
            assertEquals(other, game.state().sign().orElseThrow());
            assertEquals(other, ClientSkillState.state().orElseThrow().sign().orElseThrow());
            assertEquals(List.of("Unknown sign: celestialskilltree:nope"), game.command("/celestialskilltree sign set Dev celestialskilltree:nope"));
            // The host's command overload returns the command result; 1 means it ran.
            assertEquals(1, game.host().command("/celestialskilltree sign reroll Dev"));
            assertFalse(game.state().sign().orElseThrow().equals(other));

            // The reply starts with the line sent to the player and ends with the line for the
            // operator.
            List<String> granted = game.command("/celestialskilltree extrasign Dev true");
            assertTrue(ExtraSign.isGranted(dev) && ExtraSign.isActive(dev));
            assertEquals("Dev was granted an extra sign.", granted.getLast());
            assertTrue(granted.getFirst().startsWith("You now also walk under "), granted.toString());
            assertEquals("Dev lost the extra sign.", game.command("/celestialskilltree extrasign Dev false").getLast());
            assertFalse(ExtraSign.isActive(dev));
        }
    }

    @Test
    void worldCommandsSpawnStarsAndElitesAndSetCommunityAndSky() {
        try (TestHost game = TestHost.start(14)) {
            EVENTS.clear();
            assertEquals(List.of("A falling star is on its way to Dev."), game.command("/celestialskilltree star Dev"));
            assertEquals(1, entities(game).stream().filter(FallingStar.class::isInstance).count());
            List<String> constellated = game.command("/celestialskilltree constellate");
            assertTrue(constellated.getFirst().endsWith(" is now constellated."), constellated.toString());
            assertTrue(entities(game).stream().anyMatch(entity -> entity instanceof LivingEntity living && EliteMobs.isElite(living)));

            WorldSkillData world = WorldSkillData.of(game.server());
            // From 999, adding 1 reaches 1000 and unlocks the First Light tier; EVENTS is cleared
            // after the set so that only the add's events are counted.
            game.command("/celestialskilltree community set 999");
            EVENTS.clear();
            assertEquals(List.of("The community tree reached First Light: Every player gains an extra heart.",
                    "Community XP set to 1000."), game.command("/celestialskilltree community add 1"));
            assertEquals(1000, world.communityXp());
            // Of the listened event types, the add fires only the tier unlock.
            assertEquals(1, EVENTS.size());

            assertEquals(List.of("An eclipse darkens the sky!", "Eclipse started."), game.command("/celestialskilltree eclipse start"));
            assertEquals(SkyEvent.ECLIPSE, SkyEvents.current());
            assertEquals(List.of("The eclipse has passed.", "Eclipse stopped."), game.command("/celestialskilltree eclipse stop"));
            assertEquals(SkyEvent.NONE, SkyEvents.current());
            game.command("/celestialskilltree shower start");
            assertEquals(SkyEvent.STAR_SHOWER, SkyEvents.current());
            assertEquals("Star shower stopped.", game.command("/celestialskilltree shower stop").getLast());
            assertEquals(SkyEvent.NONE, SkyEvents.current());
        }
    }

    @Test
    void treeCommandsDiagnoseAndRegenerateOnlyWhenConfirmed() {
        try (TestHost game = TestHost.start(15)) {
            SkillGraphSnapshot tree = SkillTreeManager.graph().orElseThrow();
            assertEquals(List.of("Last load: APPLIED, " + tree.nodes().size() + " skills, revision " + SkillTreeManager.revision()
                    + ", 0 errors, 0 warnings."), game.command("/celestialskilltree validate"));
            assertEquals(List.of("0 integrations installed:"), game.command("/celestialskilltree integrations"));

            // A stored draw unlike the seed's own stays until the regeneration is confirmed.
            WorldSkillData world = WorldSkillData.of(game.server());
            TreeDraw drawn = world.treeDraw();
            TreeDraw.ClassDraw first = drawn.classes().getFirst();
            // The stored draw keeps only the first class and reverses its trunk, so it differs
            // from the draw the seed produces.
            TreeDraw stored = new TreeDraw(List.of(new TreeDraw.ClassDraw(first.classId(), first.trunk().reversed(),
                    first.ribs(), first.keystones())));
            world.setTreeDraw(stored);
            int payloads = game.host().payloads(game.player()).size();
            // Unconfirmed, the command returns 0, keeps the stored draw and sends the player no
            // packet.
            assertEquals(0, game.host().command("/celestialskilltree regenerate"));
            assertEquals(stored, world.treeDraw());
            assertEquals(payloads, game.host().payloads(game.player()).size());
            assertEquals(List.of("Tree regenerated with " + tree.nodes().size() + " skills."),
                    game.command("/celestialskilltree regenerate confirm"));
            // Regenerating restores the draw from the seed.
            assertEquals(drawn, world.treeDraw());
            // Only packets sent after the confirmation are searched, by skipping the count taken
            // before it.
            assertTrue(game.host().payloads(game.player()).subList(payloads, game.host().payloads(game.player()).size())
                    .stream().anyMatch(Payloads.GraphSync.class::isInstance));
        }
    }

    @Test
    void levelTwoAndThreeCommandsAreRefusedWithoutThePermissionAndBadArgumentsAnswerAnError() {
        try (TestHost game = TestHost.start(16)) {
            ServerPlayer guest = game.host().join("Guest");
            assertEquals(1, game.host().command(guest, "/celestialskilltree open"));
            for (String command : List.of("inspect Dev", "validate", "eclipse start", "points add Guest 5", "reset Guest",
                    "community set 5", "regenerate confirm", "sign reroll Guest")) {
                assertEquals(0, game.host().command(guest, "/celestialskilltree " + command), command);
                assertEquals(0, game.host().command(guest, "/celestial " + command), command);
            }
            // 8 commands under 2 names give 16 refusals, each reported as an incorrect argument
            // because the player cannot use that branch.
            assertEquals(16, game.host().messages(guest).stream().filter(line -> line.startsWith("Incorrect argument")).count());
            assertEquals(SkyEvent.NONE, SkyEvents.current());
            assertEquals(0, ModAttachments.state(guest).availablePoints());

            // Level 2 is enough for validate but not for granting points; level 3 is needed for
            // that.
            game.server().getPlayerList().op(guest.getUUID(), 2);
            assertEquals(1, game.host().command(guest, "/celestialskilltree validate"));
            assertEquals(0, game.host().command(guest, "/celestialskilltree points add Guest 5"));
            game.server().getPlayerList().op(guest.getUUID(), 3);
            assertEquals(1, game.host().command(guest, "/celestialskilltree points add Guest 5"));

            // Each pair is a command and the start of its only reply line; the numeric ones are
            // refused by the argument's own range.
            for (String[] bad : new String[][] {
                    {"points add Dev 10001", "Integer must not be more than 10000, found 10001"},
                    {"points set Dev -1", "Integer must not be less than 0, found -1"},
                    {"audit Dev 0", "Integer must not be less than 1, found 0"},
                    {"community add -5", "Long must not be less than 0, found -5"},
                    {"inspect Nobody", "No player was found"},
                    {"unlock Dev Not:A/Node", "Invalid"},
                    {"unlock Dev celestialskilltree:no/such", "That skill does not exist. (celestialskilltree:no/such)"},
                    {"extrasign Dev maybe", "Invalid bool"}}) {
                List<String> answer = game.command("/celestialskilltree " + bad[0]);
                assertEquals(1, answer.size(), bad[0]);
                assertTrue(answer.getFirst().startsWith(bad[1]), answer.toString());
            }
            // None of the refused commands changed the ledger or the build.
            assertEquals(0, game.state().availablePoints());
            assertTrue(game.state().allocations().isEmpty());
        }
    }


    /**
     * getAllEntities yields an Iterable, so it is copied into a list that the tests can stream.
     */
    private static List<Entity> entities(TestHost game) {
        List<Entity> all = new ArrayList<>();
        game.server().overworld().getAllEntities().forEach(all::add);
        return all;
    }

    /**
     * Renders an event as its class name plus its amount or node list; any other event, such as a
     * tier unlock, gets an empty suffix.
     */
    private static String describe(Event event) {
        return event.getClass().getSimpleName() + " " + switch (event) {
            case SkillEvents.PointsGranted granted -> granted.getPoints();
            case SkillEvents.NodesLearned learned -> learned.getNodes();
            case SkillEvents.NodesRemoved removed -> removed.getNodes();
            default -> "";
        };
    }
}
