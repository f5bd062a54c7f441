/*
 * Registers every custom packet with NeoForge under one protocol version string. Requests from the
 * client are routed to server handlers in SkillRequests and TreeViewers, and packets from the
 * server are routed through ClientHandlers. Each registration pairs a payload type with its stream
 * codec from Payloads, so both sides read and write each packet the same way.
 */
package dev.dravitix.celestialskilltree.network;

import dev.dravitix.celestialskilltree.server.SkillRequests;
import dev.dravitix.celestialskilltree.server.TreeViewers;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Packet registration: protocol version and handlers for both directions. */
public final class NetworkSetup {

    /** Protocol version. */
    public static final String VERSION = "10";

    private NetworkSetup() {}

    /**
     * The registrar is created with VERSION, and NeoForge compares that string between client and
     * server. A change to any codec in Payloads needs a new VERSION, or builds that disagree on
     * the wire format would still be allowed to connect.
     */
    public static void register(RegisterPayloadHandlersEvent e) {
        PayloadRegistrar r = e.registrar(VERSION);

        // Client to server requests.
        r.playToServer(Payloads.RequestSync.TYPE, Payloads.RequestSync.CODEC, SkillRequests::onRequestSync);
        r.playToServer(Payloads.BuyPoint.TYPE, Payloads.BuyPoint.CODEC, SkillRequests::onBuyPoint);
        r.playToServer(Payloads.ConfirmAllocation.TYPE, Payloads.ConfirmAllocation.CODEC, SkillRequests::onConfirm);
        r.playToServer(Payloads.RequestReset.TYPE, Payloads.RequestReset.CODEC, SkillRequests::onReset);
        r.playToServer(Payloads.RequestRefund.TYPE, Payloads.RequestRefund.CODEC, SkillRequests::onRefund);
        r.playToServer(Payloads.ToggleNode.TYPE, Payloads.ToggleNode.CODEC, SkillRequests::onToggle);
        r.playToServer(Payloads.DonateXp.TYPE, Payloads.DonateXp.CODEC, SkillRequests::onDonate);
        // Each server-bound handler is a method reference that receives the decoded payload and
        // its context. Tree viewing goes to TreeViewers, while every other request goes to
        // SkillRequests.
        r.playToServer(Payloads.TreeViewing.TYPE, Payloads.TreeViewing.CODEC, TreeViewers::onViewing);
        r.playToServer(Payloads.UseBoon.TYPE, Payloads.UseBoon.CODEC, SkillRequests::onUseBoon);

        // Server to client packets.
        r.playToClient(Payloads.TreeViewer.TYPE, Payloads.TreeViewer.CODEC, (p, c) -> ClientHandlers.viewer(p));
        // The client-bound lambdas ignore the context c and pass only the payload, or nothing for
        // Stargaze, because the ClientHandlers methods take no context.
        r.playToClient(Payloads.Gesture.TYPE, Payloads.Gesture.CODEC, (p, c) -> ClientHandlers.gesture(p));
        r.playToClient(Payloads.Stargaze.TYPE, Payloads.Stargaze.CODEC, (p, c) -> ClientHandlers.stargaze());
        r.playToClient(Payloads.GraphSync.TYPE, Payloads.GraphSync.CODEC, (p, c) -> ClientHandlers.graph(p));
        r.playToClient(Payloads.StateSync.TYPE, Payloads.StateSync.CODEC, (p, c) -> ClientHandlers.state(p));
        r.playToClient(Payloads.CommunityProgressSync.TYPE, Payloads.CommunityProgressSync.CODEC, (p, c) -> ClientHandlers.community(p));
        r.playToClient(Payloads.TransactionResult.TYPE, Payloads.TransactionResult.CODEC, (p, c) -> ClientHandlers.result(p));
        r.playToClient(Payloads.OpenScreen.TYPE, Payloads.OpenScreen.CODEC, (p, c) -> ClientHandlers.open(p));
    }
}
