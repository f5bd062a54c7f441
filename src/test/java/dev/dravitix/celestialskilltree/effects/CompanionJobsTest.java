/*
 * Two tests each start a test host with the hidden-stars pack, learn the same two nodes, then tick
 * the game and compare attributes against worked numbers. The first shows that only a tamed wolf
 * takes a quarter of its owner's tree bonuses, that the share is set again on a 100-tick cycle
 * without stacking, and that it follows a refund and the config. The second steals nodes through
 * StolenNodes for a number of seconds and checks that their effects leave and come back on time
 * while the allocation stays.
 */
package dev.dravitix.celestialskilltree.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.HiddenStars;
import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.registry.ModAttachments;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** Jobs 26 and 27: pets inherit a share of the owner's tree; stolen nodes return. */
class CompanionJobsTest {

    @Test
    void aTamedPetOfTheTaggedKindsTakesAShareOfItsOwnersTreeAndFollowsItsChanges() {
        try (TestHost game = TestHost.start(26, HiddenStars.PACK)) {
            HiddenStars.learn(game, HiddenStars.CROWN, HiddenStars.BANE); // +2 +4 health, +1 attack
            ServerPlayer owner = game.player();
            TamableAnimal wolf = EntityType.WOLF.spawn(owner.serverLevel(), new BlockPos(2, 64, 0), MobSpawnType.SPAWN_EGG);
            TamableAnimal stray = EntityType.WOLF.spawn(owner.serverLevel(), new BlockPos(4, 64, 0), MobSpawnType.SPAWN_EGG);
            wolf.tame(owner);
            wolf.setHealth(4.0F);
            // A player's base attack damage is 1.0, so this leaves only the bonus that the learned
            // nodes add.
            double ownerDamage = owner.getAttributeValue(Attributes.ATTACK_DAMAGE) - 1.0; // the tree's and the sign's
            // The share is first applied on a tick, so one tick must pass before the wolf is
            // checked.
            game.tick(1);

            // A wolf's base max health is 8 (the stray proves it), and the tree adds 2 + 4 = 6, so
            // the result is 8 + 0.25 × 6 = 9.5.
            assertEquals(8.0 + 0.25 * 6.0, wolf.getMaxHealth(), 1e-6); // petTreeShare 0.25
            assertEquals(4.0 + 0.25 * ownerDamage, wolf.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
            // The wolf was at 4 of 8 before the share, so it must now be at 4.75 of 9.5.
            assertEquals(wolf.getMaxHealth() / 2, wolf.getHealth(), 1e-6); // the health ratio is kept
            assertEquals(8.0, stray.getMaxHealth(), 1e-6);

            // Every 100 ticks the share is taken again, never stacked; a refund and the config follow through.
            game.command("/celestialskilltree refund " + TestHost.PLAYER + " " + HiddenStars.BANE);
            game.tick(100);
            // A stacked share would give 8 + 1.5 + 1.5 = 11, so 9.5 shows the bonus is replaced.
            // Refunding the node leaves the health share as it was.
            assertEquals(9.5, wolf.getMaxHealth(), 1e-6);
            assertEquals(4.0 + 0.25 * (ownerDamage - 1.0), wolf.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
            // A share of 0 must bring the wolf back to its bare 8 health on the next 100-tick
            // pass.
            ServerConfig.PET_TREE_SHARE.set(0.0);
            game.tick(100);
            assertEquals(8.0, wolf.getMaxHealth(), 1e-6);
        }
    }

    @Test
    void aStolenNodeLosesItsEffectUntilItsTimeIsUpThenReturns() {
        try (TestHost game = TestHost.start(27, HiddenStars.PACK)) {
            HiddenStars.learn(game, HiddenStars.CROWN, HiddenStars.BANE);
            ServerPlayer player = game.player();
            double full = player.getAttributeValue(Attributes.ATTACK_DAMAGE);

            // Champions' astral affix steals the newest node; a second steal takes the next, never the root.
            assertTrue(StolenNodes.stealNewest(player, 2));
            assertEquals(full - 1.0, player.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
            assertTrue(StolenNodes.stealNewest(player, 5));
            // A third steal fails once both learned nodes are taken.
            assertFalse(StolenNodes.stealNewest(player, 5));
            assertEquals(Set.of(HiddenStars.BANE, HiddenStars.CROWN), StolenNodes.of(player));
            assertEquals(22.0, player.getMaxHealth(), 1e-6);
            // The steal message is only delivered on a tick.
            game.tick(1);
            assertTrue(game.messages().contains("Creeper Bane was stolen from you for 2 seconds!"), game.messages().toString());

            // 40 ticks is 2 seconds at 20 ticks a second, so only the 2-second steal has run out.
            game.tick(40);
            assertEquals(Set.of(HiddenStars.CROWN), StolenNodes.of(player));
            assertEquals(full, player.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
            assertTrue(game.messages().contains("Your stolen skill has returned."));
            // The 5-second steal needs 100 ticks, and 1 + 40 + 60 = 101 have now passed.
            game.tick(60);
            assertTrue(StolenNodes.of(player).isEmpty());
            assertEquals(26.0, player.getMaxHealth(), 1e-6);
            assertTrue(ModAttachments.state(player).isAllocated(HiddenStars.CROWN)); // never lost from the build
        }
    }
}
