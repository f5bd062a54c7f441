/*
 * Passes each decoded server-to-client payload on to the client-side code that acts on it,
 * unpacking fields where the receiver takes plain values. NetworkSetup registers these methods as
 * the client-bound handlers and drops the packet context, so no handler here sees it.
 */
package dev.dravitix.celestialskilltree.network;

import dev.dravitix.celestialskilltree.client.ClientScreens;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.client.ClientViewers;
import dev.dravitix.celestialskilltree.client.PlayerGestures;

/** Client-side packet handlers. */
final class ClientHandlers {

    private ClientHandlers() {}

    static void graph(Payloads.GraphSync sync) {
        ClientSkillState.onGraph(sync);
    }

    static void state(Payloads.StateSync sync) {
        ClientSkillState.onState(sync);
    }

    /**
     * Only the community XP total is passed on, so this update leaves the rest of the synced
     * client state as it was.
     */
    static void community(Payloads.CommunityProgressSync progress) {
        ClientSkillState.onCommunityProgress(progress.communityXp());
    }

    static void result(Payloads.TransactionResult result) {
        ClientSkillState.onResult(result);
    }

    static void gesture(Payloads.Gesture gesture) {
        PlayerGestures.play(gesture.player(), gesture.animation());
    }

    static void stargaze() {
        ClientScreens.stargaze();
    }

    static void viewer(Payloads.TreeViewer viewer) {
        ClientViewers.set(viewer.player(), viewer.open(), viewer.sectorKey());
    }

    static void open(Payloads.OpenScreen open) {
        ClientSkillState.onOpen(open);
    }
}
