/*
 * Builds the skill payloads for one player and sends each only to a client that registered its
 * channel. resync first reconciles the player's state against the current graph, assigns a sign,
 * syncs discoveries and refreshes effects, then sends the graph, then sends the state built from
 * that updated attachment. The encoded graph is cached in two static fields shared by every player
 * and rebuilt only when the graph fingerprint changes. The point cost comes from the progression
 * curve at the purchased-point count, and orb charges are waived while an eclipse is in effect.
 */
package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.CelestialSkillTree;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.data.WorldSkillData;
import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.graph.GraphCodec;
import dev.dravitix.celestialskilltree.graph.SkillSign;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.Reconciler;
import dev.dravitix.celestialskilltree.progression.SignService;
import dev.dravitix.celestialskilltree.progression.WorldClock;
import dev.dravitix.celestialskilltree.registry.ModAttachments;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Builds, encodes and sends the skill tree state to the owning client. */
public final class SkillService {
    private SkillService() {
    }

    /**
     * Cached encoding of the graph, shared by all players; it stays null until sendGraph first
     * runs with a graph loaded, and it pairs with encodedFingerprint below.
     */
    private static byte[] encodedGraph;
    private static String encodedFingerprint = "";

    /**
     * The next point's cost is the curve evaluated at purchasedPoints. Wallet XP is not filled in
     * here; sendState adds it through withWalletXp.
     */
    public static Payloads.Economy economy(PlayerSkillState state) {
        var settings = ServerConfig.progression();
        return new Payloads.Economy(settings.curve().cost(state.purchasedPoints()), settings.pointLimit(),
                settings.xpPurchaseEnabled(),
                orbNeeded(ServerConfig.ORB_REQUIRED_FOR_RESET.get()),
                ServerConfig.ALLOW_NODE_REFUNDS.get(),
                orbNeeded(ServerConfig.ORB_REQUIRED_FOR_NODE_REFUND.get()));
    }

    /**
     * Whether an orb is charged for a reset or node refund: only while the orb gate is turned on,
     * and never during an eclipse.
     */
    static boolean orbNeeded(boolean orbRequired) {
        return orbRequired && !SkyEvents.isEclipse();
    }

    /** The world-wide rules every player shares. */
    private static Payloads.WorldRules worldRules(ServerPlayer player) {
        // Tiers keep the order from communityTiers and are cut off after MAX_TIERS entries.
        List<Payloads.TierInfo> tiers = SkillTreeManager.communityTiers().stream().limit(Payloads.WorldRules.MAX_TIERS)
                .map(tier -> new Payloads.TierInfo(tier.id(), tier.xpRequired()))
                .toList();
        // Sign ids are capped at MAX_SIGNS before lookup. Ids whose lookup comes back empty are
        // dropped, so the list can hold fewer entries than the cap.
        List<Payloads.SignInfo> signs = SkillTreeManager.sortedSignIds().stream().limit(Payloads.WorldRules.MAX_SIGNS)
                .flatMap(id -> SkillTreeManager.sign(id).stream())
                .map(sign -> new Payloads.SignInfo(sign.id(), sign.descriptionKey()))
                .toList();
        return new Payloads.WorldRules(SkyEvents.current(), WorldSkillData.of(player.server).communityXp(),
                tiers, signs);
    }

    /** Sends only if the client registered this payload. */
    static void send(ServerPlayer player, CustomPacketPayload packet) {
        // A packet is skipped when there is no connection or the client lacks the channel. Nothing
        // is queued, so a skipped packet is not sent again later.
        if (player.connection != null && player.connection.hasChannel(packet)) {
            PacketDistributor.sendToPlayer(player, packet);
        }
    }

    public static void sendState(ServerPlayer player) {
        PlayerSkillState state = ModAttachments.state(player);
        // Adds the total held by all registered XP wallets to the economy figures.
        Payloads.Economy economy = economy(state).withWalletXp(XpWallets.stored(player));
        send(player, new Payloads.StateSync(SkillTreeManager.revision(), state.forClient(), economy,
                ServerConfig.progression().curve(), worldRules(player)));
    }

    /** Sends the encoded graph, re-encoding only when its fingerprint has changed. */
    public static void sendGraph(ServerPlayer player) {
        var snapshot = SkillTreeManager.graph();
        // With no graph loaded, nothing is sent and the cache is left as it was.
        if (snapshot.isEmpty()) {
            return;
        }
        // Re-encodes on the first call, or when the graph changes. For example, if the cache holds
        // fingerprint A and the graph now reports B, the graph is encoded once and B is stored.
        // Later calls reuse those bytes for every player.
        if (encodedGraph == null || !encodedFingerprint.equals(snapshot.get().fingerprint())) {
            encodedGraph = GraphCodec.encode(snapshot.get());
            encodedFingerprint = snapshot.get().fingerprint();
        }
        send(player, new Payloads.GraphSync(SkillTreeManager.revision(), encodedGraph));
    }

    /** Full resync: reconcile + sign assignment first, then graph, then state. */
    public static void resync(ServerPlayer player) {
        // Reconciling first means the graph and state sent next already reflect any migrated,
        // removed or refunded nodes.
        reconcileAndRefresh(player);
        sendGraph(player);
        sendState(player);
    }

    /** Reconciles the player against the current graph, then refreshes them. */
    public static void reconcileAndRefresh(ServerPlayer player) {
        SkillTreeManager.graph().ifPresent(graph -> {
            PlayerSkillState state = ModAttachments.state(player);
            // Skips reconciling when the stored fingerprint matches the current graph.
            if (graph.fingerprint().equals(state.reconciledFingerprint())) {
                return;
            }
            Reconciler.Report report = Reconciler.reconcile(state, graph, SkillTreeManager.migrations());
            // Logs only when the report says something changed; otherwise the reconcile is silent.
            if (report.changed()) {
                CelestialSkillTree.LOGGER.info("Reconciled {}: migrated {}, removed {}, refunded {} point(s)",
                        player.getScoreboardName(), report.migrated().size(), report.removed().size(), report.refunded());
            }
        });
        // These three steps run even when no graph is loaded or the fingerprint already matched.
        assignSign(player);
        Discoveries.syncFromAdvancements(player);
        EffectEngine.refresh(player);
    }

    private static void assignSign(ServerPlayer player) {
        // Derives the day from the player's current level. Together with the UUID, it goes to
        // assignIfMissing. A chat message is sent only when a new sign id comes back and that id
        // resolves to a known sign.
        long worldDay = WorldClock.day(player.serverLevel().getDayTime());
        SignService.assignIfMissing(ModAttachments.state(player), SkillTreeManager.sortedSignIds(),
                        worldDay, player.getUUID())
                .flatMap(SkillTreeManager::sign)
                .ifPresent(sign -> player.sendSystemMessage(Component.translatable(
                        "message.celestialskilltree.sign_assigned",
                        Component.translatable(SkillSign.nameKey(sign.id())),
                        Component.translatable(sign.descriptionKey()))));
    }

}
