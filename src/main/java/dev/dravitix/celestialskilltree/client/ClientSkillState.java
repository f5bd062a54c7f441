package dev.dravitix.celestialskilltree.client;

import dev.dravitix.celestialskilltree.CelestialSkillTree;
import dev.dravitix.celestialskilltree.client.render.SkyTint;
import dev.dravitix.celestialskilltree.graph.GraphCodec;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.XpCurve;
import dev.dravitix.celestialskilltree.progression.XpMath;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;

/**
 * The single source of truth the screen reads. Server pushes overwrite it; nothing
 * is predicted. Holds only the latest authoritative copy of each synced value
 * (graph, progression state, economy, curve, world rules) plus the request/answer plumbing;
 * the offline preview feeds it a fixture instead.
 */
public final class ClientSkillState {
	/** How long client-side button locks hold before the server is presumed silent. */
	private static final long REQUEST_TIMEOUT_MILLIS = 5_000L;

	/** Options the client uses before the server's first economy push lands. */
	private static final Payloads.Economy DEFAULT_ECONOMY = new Payloads.Economy(100, 120, true, true, true, false);

	private static SkillGraphSnapshot graph;
	/**
	 * -1 means no graph has been received. The state records which graph revision it was computed
	 * against, and ready() requires the two to match.
	 */
	private static int graphRevision = -1;
	private static PlayerSkillState state;
	private static int stateGraphRevision = -1;
	/**
	 * Economy, curve and rules keep these defaults until the first StateSync arrives.
	 */
	private static Payloads.Economy economy = DEFAULT_ECONOMY;
	private static XpCurve curve = XpCurve.DEFAULT;
	private static Payloads.WorldRules worldRules = Payloads.WorldRules.NONE;
	/**
	 * Only one request is tracked at a time. Marking a new one drops the old id.
	 */
	private static UUID inFlight;
	private static long inFlightSince;
	private static String lastAnswer = "";

	private static Consumer<Payloads.TransactionResult> resultListener = result -> {};
	private static Runnable changeListener = () -> {};

	/**
	 * Offline-preview mode: the fixture below stands in for the server, and every
	 * {@code on*} server push is ignored so it cannot clobber the preview.
	 * {@link #reset} leaves this mode.
	 */
	private static boolean fixture;
	private static int fixtureLevel;
	private static float fixtureProgress;


	private ClientSkillState() {}

	public static Optional<SkillGraphSnapshot> graph() { return Optional.ofNullable(graph); }
	public static int graphRevision() { return graphRevision; }
	public static Optional<PlayerSkillState> state() { return Optional.ofNullable(state); }
	public static Payloads.Economy economy() { return economy; }
	public static XpCurve curve() { return curve; }
	public static Payloads.WorldRules worldRules() { return worldRules; }

	/** Whether the screen can render: both synced values present and mutually consistent. */
	public static boolean ready() {
		// For example, graph revision 3 may arrive while the state still says 2. The screen then
		// waits instead of drawing old progress on the new graph.
		return graph != null && state != null && stateGraphRevision == graphRevision;
	}

	public static String lastAnswer() { return lastAnswer; }

	/** Whether an answer is pending; stale requests are forgotten after a generous grace. */
	public static boolean requestInFlight() {
		// After 5000 ms the lock is released. A late answer still reaches onResult, but it no
		// longer clears anything.
		if (inFlight != null && Util.getMillis() - inFlightSince > REQUEST_TIMEOUT_MILLIS)
			inFlight = null;
		return inFlight != null;
	}

	public static void markInFlight(UUID id) {
		inFlight = id;
		inFlightSince = Util.getMillis();
	}

	/** Renders a result's {@code messageKey} + {@code arguments}; the server sent no words. */
	public static MutableComponent message(Payloads.TransactionResult result) {
		return Component.translatable(result.messageKey(), result.arguments().toArray());
	}

	/** Registers the screen's hooks; called when it opens. */
	public static void setListeners(Consumer<Payloads.TransactionResult> onResult, Runnable onChange) {
		// Only one screen's hooks are held. Calling again replaces the previous pair.
		resultListener = onResult;
		changeListener = onChange;
	}

	/** Releases the screen's hooks; called when it closes. */
	public static void clearListeners() {
		resultListener = result -> {};
		changeListener = () -> {};
	}

	/** Injects offline-preview data and freezes the server-push path (see {@link #fixture}). */
	public static void loadFixture(SkillGraphSnapshot graph, PlayerSkillState state,
			Payloads.Economy economy, int fixtureLevel, float fixtureProgress) {
		ClientSkillState.graph = graph;
		// Both revisions are set to 1 so that ready() holds immediately.
		ClientSkillState.graphRevision = 1;
		ClientSkillState.state = state;
		ClientSkillState.stateGraphRevision = 1;
		ClientSkillState.economy = economy;
		ClientSkillState.curve = XpCurve.DEFAULT;
		ClientSkillState.worldRules = Payloads.WorldRules.NONE;
		ClientSkillState.inFlight = null;
		ClientSkillState.fixture = true;
		ClientSkillState.fixtureLevel = fixtureLevel;
		ClientSkillState.fixtureProgress = fixtureProgress;
		changeListener.run();
	}

	public static boolean isFixture() { return fixture; }

	/** The XP balance the XP row draws on: the fixture's in preview mode, else the player's plus the wallet. */
	public static long xpBalance() {
		// Preview mode ignores the real player and the wallet.
		if (fixture) return XpMath.balance(fixtureLevel, fixtureProgress);
		Player player = Minecraft.getInstance().player;
		// With no player the balance is 0. Otherwise the wallet XP is added to the XP the player
		// carries.
		return player == null ? 0 : XpMath.balance(player.experienceLevel, player.experienceProgress)
				+ economy.walletXp();
	}

	public static void reset() {
		// Leaving preview mode and dropping every synced value makes ready() false until fresh
		// server pushes arrive.
		fixture = false;
		graph = null;
		graphRevision = -1;
		state = null;
		stateGraphRevision = -1;
		economy = DEFAULT_ECONOMY;
		curve = XpCurve.DEFAULT;
		worldRules = Payloads.WorldRules.NONE;
		inFlight = null;
		// The last sector's colors must not persist into the next login.
		SkyTint.clear();
	}

	public static void onGraph(Payloads.GraphSync sync) {
		if (fixture) return;
		try {
			// The graph is decoded before either field is assigned. If decoding throws, the graph
			// and its revision stay paired.
			graph = GraphCodec.decode(sync.data());
			graphRevision = sync.revision();
			changeListener.run();
		} catch (Exception error) {
			// Keep the last good graph.
			CelestialSkillTree.LOGGER.error("Rejected malformed skill graph from server", error);
		}
	}

	public static void onState(Payloads.StateSync sync) {
		if (fixture) return;
		// State, economy, curve and rules are all replaced from the same packet, so they never mix
		// sources.
		state = sync.state();
		stateGraphRevision = sync.graphRevision();
		economy = sync.economy();
		curve = sync.curve();
		worldRules = sync.worldRules();
		changeListener.run();
	}

	public static void onCommunityProgress(long communityXp) {
		if (fixture) return;
		// Only the community XP changes. The other world rules stay as last synced.
		worldRules = worldRules.withCommunityXp(communityXp);
		changeListener.run();
	}

	public static void onResult(Payloads.TransactionResult result) {
		// A result for an older or unknown request does not release the current lock.
		if (result.requestId().equals(inFlight)) inFlight = null;
		// A key "a" with arguments ["1","2"] is stored as "a 1/2".
		lastAnswer = result.messageKey() + " " + String.join("/", result.arguments());
		resultListener.accept(result);
		// Action-bar notice when the screen is closed; the screen renders its own text.
		if (Minecraft.getInstance().screen == null && Minecraft.getInstance().player != null)
			Minecraft.getInstance().player.displayClientMessage(message(result)
					.withStyle(result.ok() ? ChatFormatting.GREEN : ChatFormatting.RED), true);
	}

	/** Opens the screen at the server's request, optionally in reset mode. */
	public static void onOpen(Payloads.OpenScreen open) {
		ClientScreens.open(open.resetMode());
	}
}
