package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.HiddenStars;
import dev.dravitix.celestialskilltree.TestHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;

/**
 * The test data pack {@value #PACK}'s class {@code effecttest:trial}: a hub, one trunk node and a keystone per job,
 * bulwark (22), duelist (23), avenger (24) and delver (25).
 */
final class Trials {
    static final String PACK = "effecttest";

    private Trials() {}

    /** Learns these keystones, and the hub and trunk node before them, through the owner's unlock command. */
    static void learn(TestHost game, String... keystones) {
        // Nodes are learned in path order, hub first, then the trunk node, then the keystones.
        List<String> path = new ArrayList<>(List.of("hub", "trunk_1"));
        path.addAll(List.of(keystones));
        for (String node : path) {
            String id = "effecttest:trial/" + node;
            // Skips nodes already allocated, so learning another keystone later does not unlock
            // the hub again.
            if (!game.state().isAllocated(id)) {
                HiddenStars.unlock(game, id);
            }
        }
    }

    /** A skeleton (no armour, 20 health) standing this far east and south of the player. */
    static Monster skeleton(ServerPlayer player, double east, double south) {
        Monster skeleton = EntityType.SKELETON.create(player.level());
        // The skeleton is placed before it is added to the level.
        skeleton.moveTo(player.position().add(east, 0, south));
        player.level().addFreshEntity(skeleton);
        return skeleton;
    }
}
