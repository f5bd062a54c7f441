package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.graph.NodeType;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.network.Payloads;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends gesture animations to the player and everyone tracking them. */
public final class Gestures {

    private static final String LEARN_KEYSTONE = "learn_keystone";

    private static final String USE_ORB = "use_orb";

    private static final String POINT_AT_SKY = "point_at_sky";

    private Gestures() {
    }

    /** Plays the keystone gesture if any of the learned nodes is a keystone. */
    public static void keystonesLearned(ServerPlayer player, SkillGraphSnapshot graph, List<String> learned) {
        // One gesture per call, however many keystones were learned. Ids missing from the graph
        // are ignored.
        boolean keystone = learned.stream()
                .anyMatch(id -> graph.node(id)
                        .filter(node -> node.type() == NodeType.KEYSTONE).isPresent());
        if (keystone) show(player, LEARN_KEYSTONE);
    }

    /** Plays the gesture for using an orb. */
    public static void orbUsed(ServerPlayer player) {
        show(player, USE_ORB);
    }

    /** Plays the gesture for pointing at the sky when a star appears. */
    public static void starAppeared(ServerPlayer player) {
        show(player, POINT_AT_SKY);
    }

    private static void show(ServerPlayer player, String animation) {
        // Also sent to the player, so their own client plays it. The UUID tells receivers whose
        // model to animate.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new Payloads.Gesture(player.getUUID(), animation));
    }
}
