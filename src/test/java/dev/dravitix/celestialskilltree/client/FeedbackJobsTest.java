/*
 * One test learns the hidden heart keystone by sending a ConfirmAllocation from the client, the
 * way the screen would. It then checks that a Gesture payload naming Dev reaches another joined
 * player and that the local player swings the main arm. It also posts item tooltip events for
 * several items and compares the added lines with the bonuses of the learned nodes. The tooltip
 * helper returns only the lines that event handlers add, since it starts from an empty list.
 */
package dev.dravitix.celestialskilltree.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.HiddenStars;
import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.network.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.junit.jupiter.api.Test;

/** Job 33: the keystone gesture; tree bonuses on item and food tooltips. */
class FeedbackJobsTest {

    /**
     * The event is posted on the NeoForge bus with an empty line list, so the result holds only
     * the handlers' bonus lines, as plain strings.
     */
    private static List<String> tooltip(Item item, Player player) {
        List<Component> lines = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(item), player, lines));
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void learningAKeystoneGesturesToEveryoneNearAndTooltipsNameTheTreesBonuses() {
        try (TestHost game = TestHost.start(33)) {
            ServerPlayer alex = game.host().join("Alex");
            // The hub and Fleet Foot are learned first; the three extra points and the revealed
            // heart then let the heart keystone be allocated.
            game.learn("celestialskilltree:ranger/hub", "celestialskilltree:ranger/fleet_foot");
            game.command("/celestialskilltree points add Dev 3");
            game.command("/celestialskilltree discoveries reveal Dev " + HiddenStars.HEART_KEY);
            Player client = game.client().player;
            assertFalse(client.swinging);

            // The request carries the client's state and graph revisions as mirrored at this
            // moment, for the server to check.
            ClientRequests.send(new Payloads.ConfirmAllocation(ClientRequests.newRequest(),
                    ClientSkillState.state().orElseThrow().stateRevision(), ClientSkillState.graphRevision(),
                    List.of(HiddenStars.HEART)));
            // One tick carries the request to the server and its broadcasts back out.
            game.tick(1);
            Payloads.Gesture gesture = new Payloads.Gesture(game.player().getUUID(), "learn_keystone");
            // The gesture sent to Alex names Dev's UUID, so the nearby player sees whose keystone
            // it was.
            assertTrue(game.host().payloads(alex).contains(gesture));
            assertEquals(InteractionHand.MAIN_HAND, client.swingingArm); // no PlayerAnimator: an arm swing

            // The hub's 5 % and three Marksman minors' 3 % on the route; Fleet Foot's 10 % to effects, mining and tools.
            assertEquals(List.of("+14.0% Projectile Damage from your tree"), tooltip(Items.CROSSBOW, client));
            assertEquals(List.of("+10% effect duration from your tree"), tooltip(Items.GOLDEN_APPLE, client));
            assertEquals(List.of("+10.0% Mining Speed from your tree", "+10.0% Tool Preservation from your tree"),
                    tooltip(Items.IRON_PICKAXE, client));
            assertEquals(List.of(), tooltip(Items.POTION, client)); // a potion without effects
            // A null player gets no lines, even for an item that has a bonus with a player.
            assertEquals(List.of(), tooltip(Items.GOLDEN_APPLE, null));
        }
    }
}
