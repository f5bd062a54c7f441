/*
 * Drives one test world through three ways a hidden node gets discovered, checking each step
 * against the server's attachment state and the client's synced copy. An unlock command for the
 * heart node first fails because that node is still undiscovered. Awarding a hand-built
 * advancement then reveals it and shows the action-bar notice. A creeper killed by fire and one
 * killed by the player show that only the player's kill adds the bane discovery, and a worn
 * telescope adds the crown only once ticks pass. Discoveries are then cleared and the player dies,
 * so the respawned copy regains only what its earned advancement still implies.
 */
package dev.dravitix.celestialskilltree.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.HiddenStars;
import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.ModBlocks;

import java.util.Optional;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Job 28: hidden nodes revealed by an advancement, a kill and a worn item. */
class DiscoveryJobsTest {

    @Test
    void anAdvancementAKillAndAWornItemRevealTheirHiddenNodesAndEarnedAdvancementsAreCaughtUp() {
        // The try-with-resources closes the host even when an assertion fails midway.
        try (TestHost game = TestHost.start(28, HiddenStars.PACK)) {
            ServerPlayer player = game.player();
            HiddenStars.unlock(game, HiddenStars.HUB);
            assertTrue(game.command("/celestialskilltree unlock Dev " + HiddenStars.HEART).getLast().contains("not been discovered"));

            // The advancement is added to the server's list before it is awarded, and the
            // criterion name passed to award matches its one entry, "diamond".
            AdvancementHolder diamonds = new AdvancementHolder(ResourceLocation.parse(HiddenStars.HEART_KEY),
                    new Advancement(Optional.empty(), Set.of("diamond")));
            game.server().getAdvancements().add(diamonds);
            player.getAdvancements().award(diamonds, "diamond");
            // Client state is read only after delivery, since the discovery reaches the client
            // copy through a delivered payload.
            game.host().deliver();
            assertEquals(Set.of(HiddenStars.HEART_KEY), ClientSkillState.state().orElseThrow().discoveries());
            assertEquals("[action bar] A hidden constellation has been revealed!", game.messages().getLast());
            HiddenStars.unlock(game, HiddenStars.HEART);

            // Only a player's kill counts; wearing the item counts at the next check (every 40 ticks).
            Monster burnt = EntityType.CREEPER.spawn(player.serverLevel(), new BlockPos(3, 64, 0), MobSpawnType.NATURAL);
            burnt.hurt(player.damageSources().onFire(), 100.0F);
            Monster slain = EntityType.CREEPER.spawn(player.serverLevel(), new BlockPos(3, 64, 0), MobSpawnType.NATURAL);
            // Checked between the two kills, so the fire death alone is shown not to add the bane
            // discovery.
            assertFalse(ModAttachments.state(player).discoveries().contains(HiddenStars.BANE_KEY));
            slain.hurt(player.damageSources().playerAttack(player), 100.0F);
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModBlocks.TELESCOPE_ITEM.get()));
            // Server state holds bane right after the player's kill but not yet the crown, because
            // the worn item is only noticed on the timed check.
            assertEquals(Set.of(HiddenStars.HEART_KEY, HiddenStars.BANE_KEY), ModAttachments.state(player).discoveries());
            game.tick(40);
            assertEquals(Set.of(HiddenStars.HEART_KEY, HiddenStars.BANE_KEY, HiddenStars.CROWN_KEY),
                    ClientSkillState.state().orElseThrow().discoveries());

            // Forgotten discoveries: on respawn the earned advancement is caught up, the others are not.
            game.command("/celestialskilltree discoveries clear Dev");
            player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            // The player has to die so that the respawn runs the catch-up of earned advancements.
            player.hurt(player.damageSources().generic(), 100.0F);
            ServerPlayer respawned = game.host().respawn(player);
            assertEquals(Set.of(HiddenStars.HEART_KEY), ModAttachments.state(respawned).discoveries());
        }
    }
}
