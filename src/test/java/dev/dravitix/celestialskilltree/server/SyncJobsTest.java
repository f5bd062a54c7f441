/*
 * Checks that the client's copy of tree and state stays in step with the server, walks through
 * each check a learn request passes, and shows how tree browsing is made visible to others. The
 * answers helper records the payloads a player receives during an action and turns each into a
 * short string: a result key's last segment with its arguments, "state", "graph", or the payload's
 * type path. Tests can therefore compare plain lists. confirm sends a learn request with a chosen
 * id and revisions, lastViewer picks the latest viewer payload sent to a player, and nameTag asks
 * the render event for the name shown above the client player.
 */
package dev.dravitix.celestialskilltree.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.client.ClientRequests;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.client.screen.SkillTreeScreen;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 2 (the client's copy of tree and state), job 14 (who is browsing) and the checks every learn request passes. */
class SyncJobsTest {
    /**
     * Node ids from the built-in ranger tree; swiftness cannot be reached from the hub alone,
     * which the not_connected case relies on.
     */
    private static final String HUB = "celestialskilltree:ranger/hub";
    private static final String TRUNK = "celestialskilltree:ranger/trunk_1";
    private static final String SWIFTNESS = "celestialskilltree:ranger/swiftness_1";

    @Test
    void aRequestSyncOrARespawnBringsTheStateAndAnOutdatedClientTheTree() {
        try (TestHost game = TestHost.start(42)) {
            String fingerprint = ClientSkillState.graph().orElseThrow().fingerprint();
            // A client whose fingerprint matches the server's tree gets only the state, while a
            // mismatched one ("old") gets the graph first.
            assertEquals(List.of("state"), answers(game, () -> ClientRequests.send(new Payloads.RequestSync(fingerprint))));
            assertEquals(List.of("graph", "state"), answers(game, () -> ClientRequests.send(new Payloads.RequestSync("old"))));
            // Posting the respawn event alone makes the server resend the state.
            assertEquals(List.of("state"), answers(game,
                    () -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(game.player()))));
        }
    }

    @Test
    void learnRequestsAreRefusedWhenStaleReplayedTooLargeVetoedUnconnectedOrTooMany() {
        try (TestHost game = TestHost.start(42)) {
            game.command("/celestialskilltree points add Dev 5");
            PlayerSkillState state = game.state();
            long revision = state.stateRevision();
            int graph = SkillTreeManager.revision();
            // One id is used for the first two requests to show that ids are remembered.
            UUID spent = UUID.randomUUID();

            // A stale state revision is refused, and a fresh state is sent so the client can catch
            // up.
            assertEquals(List.of("stale_state_revision", "state"), confirm(game, spent, revision - 1, graph, HUB));
            assertEquals(List.of("duplicate_request"), confirm(game, spent, revision, graph, HUB), "an id is spent even when refused");
            // A stale graph revision brings back both the state and the graph.
            assertEquals(List.of("stale_graph_revision", "state", "graph"), confirm(game, UUID.randomUUID(), revision, graph - 1, HUB));
            // The refusal names the node that cannot be reached.
            assertEquals(List.of("not_connected " + SWIFTNESS, "state"), confirm(game, UUID.randomUUID(), revision, graph, HUB, SWIFTNESS));
            ServerConfig.MAX_BATCH_SIZE.set(1);
            try {
                // Two nodes against a limit of one; the refusal reports the size, 2, and the
                // finally restores the default for the requests that follow.
                assertEquals(List.of("request_too_large 2", "state"), confirm(game, UUID.randomUUID(), revision, graph, HUB, TRUNK));
            } finally {
                ServerConfig.MAX_BATCH_SIZE.set(ServerConfig.MAX_BATCH_SIZE.getDefault());
            }
            // The listener cancels every learn event; it is unregistered in finally so that later
            // requests are not blocked.
            Consumer<SkillEvents.NodesLearning> veto = event -> event.setCanceled(true);
            NeoForge.EVENT_BUS.addListener(SkillEvents.NodesLearning.class, veto);
            try {
                assertEquals(List.of("blocked", "state"), confirm(game, UUID.randomUUID(), revision, graph, HUB));
            } finally {
                NeoForge.EVENT_BUS.unregister(veto);
            }
            // None of the refused requests changed allocations, revision or points.
            assertTrue(state.allocations().isEmpty());
            assertEquals(revision, state.stateRevision());
            assertEquals(5, state.availablePoints());

            game.tick(20); // a new second: a full allowance of requests
            int allowed = ServerConfig.MAX_REQUESTS_PER_SECOND.get();
            // Sends allowed - 1 stale requests, each counted against the limit although refused,
            // so the next request is the last one allowed this second.
            for (int i = 1; i < allowed; i++) confirm(game, UUID.randomUUID(), revision - 1, graph, HUB);
            // The last allowed request succeeds and learns both nodes.
            assertEquals(List.of("allocated 2 1", "state"), confirm(game, UUID.randomUUID(), revision, graph, HUB, TRUNK));
            // Uses the revision updated by the success, so only the rate limit can refuse this
            // request.
            assertEquals(List.of("rate_limited"), confirm(game, UUID.randomUUID(), state.stateRevision(), graph, SWIFTNESS));
            // Only one point was spent for the two nodes learned.
            assertEquals(4, state.availablePoints());
        }
    }

    @Test
    void otherPlayersSeeWhoIsLookingAtTheTree() {
        try (TestHost game = TestHost.start(42)) {
            ServerPlayer alex = game.host().join("Alex");
            UUID dev = game.player().getUUID();
            // O opens the tree screen, and the three ticks let the open reach the server and go
            // out to the other players.
            game.client().pressKey(GLFW.GLFW_KEY_O);
            game.tick(3);
            String sector = ((SkillTreeScreen) game.screen()).viewedSectorKey();
            assertFalse(sector.isEmpty());
            assertEquals(new Payloads.TreeViewer(dev, true, sector), lastViewer(game, alex));
            // While a known sector is viewed, the name tag adds "Studying" and the sector's name.
            assertEquals("Dev Studying " + Component.translatable(sector).getString(), nameTag(game));

            ServerPlayer sam = game.host().join("Sam");
            assertEquals(new Payloads.TreeViewer(dev, true, sector), lastViewer(game, sam), "told on joining");
            // Sent by hand with a key that names no sector.
            ClientRequests.send(new Payloads.TreeViewing(true, "gui.not_a_sector"));
            game.host().deliver();
            assertEquals(new Payloads.TreeViewer(dev, true, ""), lastViewer(game, alex), "an unknown sector is not passed on");
            // With the sector blanked, the tag falls back to the general browsing text.
            assertEquals("Dev Gazing at the stars", nameTag(game));

            game.client().pressKey(GLFW.GLFW_KEY_ESCAPE);
            // Escape closes the screen, and the other players are told the tree is closed.
            game.tick(2);
            assertEquals(new Payloads.TreeViewer(dev, false, ""), lastViewer(game, sam));
            assertEquals("Dev", nameTag(game));
            game.client().pressKey(GLFW.GLFW_KEY_O);
            game.tick(3);
            assertTrue(lastViewer(game, alex).open());
            // Leaving sends the others a closed viewer payload even though no screen was closed.
            game.host().leave(game.player());
            assertEquals(new Payloads.TreeViewer(dev, false, ""), lastViewer(game, alex), "a player who leaves stops viewing");
            assertFalse(ClientSkillState.ready(), "the client forgets the tree on logout");
        }
    }

    /** What reached the player's client while {@code action} ran: result keys (and arguments), "state", "graph". */
    private static List<String> answers(TestHost game, Runnable action) {
        List<CustomPacketPayload> received = game.host().payloads(game.player());
        // The size before the action marks where new payloads start; the list is read again after
        // delivery, so the entries past this index came from the action.
        int before = received.size();
        action.run();
        game.host().deliver();
        return received.subList(before, received.size()).stream().map(payload -> switch (payload) {
            // Drops everything up to the last dot of the key and joins the arguments: a key ending
            // ".allocated" with arguments 2 and 1 gives "allocated 2 1", and trim removes the
            // trailing space when there are no arguments.
            case Payloads.TransactionResult result -> String.join(" ", result.messageKey().replaceAll(".*\\.", ""),
                    String.join(" ", result.arguments())).trim();
            case Payloads.StateSync sync -> "state";
            case Payloads.GraphSync sync -> "graph";
            // Any other payload is named by the path of its type id.
            default -> payload.type().id().getPath();
        }).toList();
    }

    private static List<String> confirm(TestHost game, UUID id, long stateRevision, int graphRevision, String... nodes) {
        return answers(game, () -> ClientRequests.send(
                new Payloads.ConfirmAllocation(id, stateRevision, graphRevision, List.of(nodes))));
    }

    private static Payloads.TreeViewer lastViewer(TestHost game, ServerPlayer to) {
        return game.host().payloads(to).stream().filter(Payloads.TreeViewer.class::isInstance)
                .map(Payloads.TreeViewer.class::cast).reduce((first, second) -> second).orElseThrow();
    }

    /** The name above the client player's head, as the renderer asks for it. */
    private static String nameTag(TestHost game) {
        // The event starts with plain "Dev" as content, and whatever the listeners set it to is
        // what gets read back.
        return NeoForge.EVENT_BUS.post(new RenderNameTagEvent(game.client().player, Component.literal("Dev")))
                .getContent().getString();
    }
}
