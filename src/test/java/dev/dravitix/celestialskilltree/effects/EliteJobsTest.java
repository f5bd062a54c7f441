/*
 * Two tests drive a test host through spawns and kills and count star fragments, both as dropped
 * item entities and as items in players' inventories. The spawn helper ticks once after each
 * spawn, so the elite roll is settled before anything is asserted. The first test covers when a
 * monster becomes constellated, and how it hits and drops. It also checks that a copied elite is
 * demoted and that a team change survives removal. The second test covers boss first-kill rewards
 * shared by every fighter, recorded per boss kind and kept across death.
 */
package dev.dravitix.celestialskilltree.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

import org.junit.jupiter.api.Test;

/** Jobs 29 and 30: constellated elite monsters; a boss's first kill. */
class EliteJobsTest {

    /**
     * The position is fixed, so every spawn in a test lands on the same spot.
     */
    private static Monster spawn(TestHost game, EntityType<Monster> type, MobSpawnType how) {
        Monster monster = type.spawn(game.player().serverLevel(), new BlockPos(3, 64, 0), how);
        game.tick(1); // with rival systems registered, the roll is settled on the next tick
        return monster;
    }

    /**
     * Counts item entities rather than stack sizes, so it measures how many drops were made.
     */
    private static long fragments(Level level) {
        return level.getAllEntities().stream().filter(entity -> entity instanceof ItemEntity item
                && item.getItem().is(ModItems.STAR_FRAGMENT.get())).count();
    }

    /**
     * Sums stack counts over the main inventory only.
     */
    private static int fragments(ServerPlayer player) {
        return player.getInventory().items.stream().filter(stack -> stack.is(ModItems.STAR_FRAGMENT.get()))
                .mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void aWildMonsterSpawnsConstellatedHitsHarderAndDropsAFragmentToAPlayersKill() {
        try (TestHost game = TestHost.start(29)) {
            ServerPlayer player = game.player();
            ServerConfig.ELITE_MOB_CHANCE.set(1.0);
            Monster elite = spawn(game, EntityType.ZOMBIE, MobSpawnType.NATURAL);
            assertTrue(EliteMobs.isElite(elite));
            assertEquals("celestialskilltree_constellated", elite.getTeam().getName());
            assertTrue(elite.getCustomName().getString().startsWith("Constellated "));
            assertTrue(elite.getMaxHealth() > 20.0 && elite.getHealth() == elite.getMaxHealth()); // a zombie has 20
            double strength = elite.getAttributeValue(Attributes.ATTACK_DAMAGE);
            assertTrue(strength > 3.0, "attack " + strength); // a zombie hits for 3

            // The player starts at 20 health, so the next assertion expects the elite's full
            // attack value to be taken off.
            player.hurt(elite.damageSources().mobAttack(elite), (float) strength);
            assertEquals(20.0 - strength, player.getHealth(), 1e-4);
            elite.hurt(player.damageSources().playerAttack(player), 1000.0F);
            // This is the first drop of the test, made by a player's kill of an elite.
            assertEquals(1, fragments(player.level()));

            // Spawner mobs, bosses and the chance's off switch stay plain; only a player's kill of an elite drops.
            assertFalse(EliteMobs.isElite(spawn(game, EntityType.ZOMBIE, MobSpawnType.SPAWNER)));
            assertFalse(EliteMobs.isElite(spawn(game, EntityType.WITHER, MobSpawnType.MOB_SUMMONED)));
            // Generic damage is not a player's kill, and a spawner skeleton is never elite, so
            // neither of these two kills adds to the single drop.
            spawn(game, EntityType.ZOMBIE, MobSpawnType.NATURAL).hurt(player.damageSources().generic(), 1000.0F);
            spawn(game, EntityType.SKELETON, MobSpawnType.SPAWNER).hurt(player.damageSources().playerAttack(player), 1000.0F);
            assertEquals(1, fragments(player.level()));
            ServerConfig.ELITE_MOB_CHANCE.set(0.0);
            assertFalse(EliteMobs.isElite(spawn(game, EntityType.ZOMBIE, MobSpawnType.NATURAL)));

            // A copy of an elite (its saved data under another UUID) is demoted when it joins.
            ServerConfig.ELITE_MOB_CHANCE.set(1.0);
            // Saving an elite and loading the data into a fresh spider copies the elite's data.
            CompoundTag saved = spawn(game, EntityType.SPIDER, MobSpawnType.NATURAL).saveWithoutId(new CompoundTag());
            Monster copy = EntityType.SPIDER.create(player.level());
            copy.load(saved);
            // A new UUID makes the copy a different entity from the saved elite, which is the case
            // that gets demoted.
            copy.setUUID(UUID.randomUUID());
            player.level().addFreshEntity(copy);
            assertFalse(EliteMobs.isElite(copy));
            assertEquals(List.of(), EliteMobs.bonuses(copy));
            // A spider's base max health is 16, so no elite bonus survives on the copy.
            assertEquals(16.0, copy.getMaxHealth(), 1e-9);

            // An elite moved to another team leaves the level; the radar team lets it go without a crash.
            Monster rival = spawn(game, EntityType.ZOMBIE, MobSpawnType.NATURAL);
            Scoreboard scoreboard = player.level().getScoreboard();
            // The monster is moved to a team other than the constellated one before it is removed.
            scoreboard.addPlayerToTeam(rival.getScoreboardName(), scoreboard.addPlayerTeam("rivals"));
            rival.discard();
            game.tick(1);
            // The removed monster keeps the team it was moved to.
            assertEquals("rivals", rival.getTeam().getName());
        }
    }

    /**
     * Two players share one fight: Alex wounds the wither, and the local player lands the kill 20
     * ticks later. The reward must reach both of them.
     */
    @Test
    void aBossFirstKillGivesEachFighterFragmentsOncePerKindEvenAfterDeath() {
        try (TestHost game = TestHost.start(30)) {
            ServerPlayer dev = game.player();
            ServerPlayer alex = game.host().join("Alex");
            Monster wither = spawn(game, EntityType.WITHER, MobSpawnType.MOB_SUMMONED);
            wither.hurt(alex.damageSources().playerAttack(alex), 10.0F);
            game.tick(20);
            wither.hurt(dev.damageSources().playerAttack(dev), 1000.0F);
            assertEquals(2, fragments(dev));
            assertEquals(2, fragments(alex));
            assertEquals("You received 2 star fragments for defeating " + wither.getDisplayName().getString() + ".",
                    game.host().messages(alex).getLast());

            // The record survives death: a second wither gives the respawned killer nothing; a warden is new.
            dev.hurt(dev.damageSources().generic(), 1000.0F);
            // Respawning hands back a new player object, so the variable is replaced and later
            // hits come from the living player.
            dev = game.host().respawn(dev);
            spawn(game, EntityType.WITHER, MobSpawnType.MOB_SUMMONED).hurt(dev.damageSources().playerAttack(dev), 1000.0F);
            spawn(game, EntityType.WARDEN, MobSpawnType.NATURAL).hurt(dev.damageSources().playerAttack(dev), 1000.0F);
            // The counts stay at 2 for both players after the second wither and the warden.
            assertEquals(2, fragments(dev));
            assertEquals(2, fragments(alex));
        }
    }
}
