package dev.dravitix.celestialskilltree;

import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.progression.PathFinder;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.registry.ModAttachments;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import standin.Host;

/**
 * The mod on the stand-in host, started as the README's start does: an integrated server and one operator player,
 * {@value #PLAYER}, on a client. Job tests drive it as the game would: commands, ticks, the client's screen.
 */
public final class TestHost implements AutoCloseable {
    /** The name of the player on the client. */
    public static final String PLAYER = "Dev";

    private final Host host;

    private TestHost(Host host) {
        this.host = host;
    }

    /** Starts a new world with this seed, logs the player in and, as /reload does, reads these test packs in it. */
    public static TestHost start(long seed, String... packs) {
        // The world is created with this seed, and the player is logged in before any pack is
        // read.
        TestHost game = new TestHost(Host.start(seed, PLAYER));
        // With no packs, no reload runs, and the world keeps only the shipped data.
        if (packs.length > 0) {
            game.host.reload(Stream.of(packs).map(TestHost::pack).toArray(Path[]::new));
        }
        return game;
    }

    /** The folder of a test data pack, src/test/resources/packs/{@code name} (holding data/). */
    public static Path pack(String name) {
        try {
            // Test packs must be directories on disk. A missing pack fails with a
            // NullPointerException before the catch.
            return Path.of(TestHost.class.getClassLoader().getResource("packs/" + name).toURI());
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Stops the server and starts it again on what its world saved; the player logs in again. */
    public TestHost restart() {
        // The host is stopped first so its world is saved. Then a new host starts on that saved
        // world.
        host.stop();
        // Callers must go on with the returned TestHost; this one's host is stopped.
        return new TestHost(Host.start(host.world, PLAYER));
    }

    /** The host itself, for what this helper does not cover (other players, payloads, the console). */
    public Host host() {
        return host;
    }

    /** The integrated server. */
    public MinecraftServer server() {
        return host.server;
    }

    /** The server side of the player. */
    public ServerPlayer player() {
        return host.player();
    }

    /** The player's skill state on the server. */
    public PlayerSkillState state() {
        return ModAttachments.state(host.player());
    }

    /** Sends a payload to the server as the client does, and lets it and the answers cross the loopback. */
    public void send(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
        // Without this delivery the payload and any answers stay queued and nothing changes on
        // either side.
        host.deliver();
    }

    /** The text of a translation key with its arguments, as the player's language shows it. */
    public static String text(String key, Object... arguments) {
        return Component.translatable(key, arguments).getString();
    }

    /** The client. */
    public Minecraft client() {
        return host.minecraft;
    }

    /** Runs a command as the player; returns the lines that reached the player's screen meanwhile. */
    public List<String> command(String line) {
        // Only lines added after this point are returned; earlier lines are skipped by their
        // count.
        int before = host.shown().size();
        host.command(line);
        // The lines are copied, because a subList view would break once later lines are shown.
        return List.copyOf(host.shown().subList(before, host.shown().size()));
    }

    /** Unlocks, as an admin at no cost, this root and every node on the cheapest route from it to {@code target}. */
    public void learn(String root, String target) {
        // The root is held before routing, so the route starts from it and lists only nodes not
        // yet held.
        command("/celestialskilltree unlock " + PLAYER + " " + root);
        PathFinder.route(SkillTreeManager.graph().orElseThrow(), state(), List.of(), target).orElseThrow().newNodes()
                .forEach(node -> command("/celestialskilltree unlock " + PLAYER + " " + node + " grant_cost"));
    }

    /** Runs this many game ticks on the server and the client. */
    public void tick(int ticks) {
        host.tick(ticks);
    }

    /** Every line the client has shown the player (chat, and action-bar lines marked "[action bar] "). */
    public List<String> messages() {
        return host.shown();
    }

    /** The screen open on the client, or null. */
    public Screen screen() {
        return host.minecraft.screen;
    }

    /** The text the open screen draws, in drawing order. */
    public List<String> screenText() {
        return host.minecraft.render().drawnText();
    }

    /** Stops the server (the player logs out and the world saves). */
    @Override
    public void close() {
        host.stop();
    }
}
