package dev.dravitix.celestialskilltree.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 24: the avenger keystone's triggers run their actions when the game posts the events behind them. */
class TriggerJobsTest {

    @Test
    void triggersRunTheirActionsOnHurtKillLowHealthShieldBlockAndTheBoonKey() {
        try (TestHost game = TestHost.start(24, Trials.PACK)) {
            ServerPlayer player = game.player();
            Level level = player.level();
            Trials.learn(game, "avenger");
            Monster foe = Trials.skeleton(player, 0, 2);
            // Two blocks east of the foe, close enough for the kill burst and the slowness around
            // the player.
            Monster other = Trials.skeleton(player, 2, 2);

            // on_hurt: speed II for the player, weakness and fire for the attacker; the heal waits for health under half.
            player.hurt(player.damageSources().mobAttack(foe), 4.0f);
            assertEquals(1, player.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier());
            assertTrue(foe.hasEffect(MobEffects.WEAKNESS) && foe.isOnFire());
            // 4 damage from 20 leaves 16, above half, so no heal.
            assertEquals(16.0f, player.getHealth());

            // on_kill: a heal, a burst that hurts the foe beside the fallen one, a tamed wolf raised there.
            foe.hurt(player.damageSources().playerAttack(player), 100.0f);
            // The kill's heal restores full health.
            assertEquals(20.0f, player.getHealth());
            // The burst takes 5 of the other skeleton's 20.
            assertEquals(15.0f, other.getHealth());
            // The raised wolf is the only tamable animal within 8 blocks.
            TamableAnimal wolf = level.getEntitiesOfClass(TamableAnimal.class, player.getBoundingBox().inflate(8)).getFirst();
            assertTrue(wolf.getType() == EntityType.WOLF && wolf.isOwnedBy(player) && wolf.hasEffect(MobEffects.DAMAGE_BOOST));

            // on_low_health, as a hit takes the bar under 30 %: resistance for the player, slowness around; the on_hurt heal.
            game.tick(10);
            player.hurt(player.damageSources().mobAttack(other), 16.0f);
            // 16 of 20 leaves 4, under 30 %; the on_hurt heal then brings it to 5, and resistance
            // comes only after this hit.
            assertEquals(5.0f, player.getHealth());
            assertEquals(0, player.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
            assertTrue(other.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));

            // on_block: a raised shield stops the hit; the attacker in front is launched, smitten and webbed.
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
            player.startUsingItem(InteractionHand.OFF_HAND);
            Monster front = Trials.skeleton(player, 0, 3);
            player.hurt(player.damageSources().mobAttack(front), 5.0f);
            // The shield takes the whole hit, so health stays at 5.
            assertEquals(5.0f, player.getHealth());
            assertEquals(1.5, front.getDeltaMovement().y, 1e-9);
            // The smite takes 3 of the attacker's 20 health.
            assertEquals(17.0f, front.getHealth());
            assertEquals(1, level.getEntitiesOfClass(LightningBolt.class, front.getBoundingBox().inflate(1)).size());
            assertEquals(Blocks.COBWEB, level.getBlockState(front.blockPosition()).getBlock());

            // celestialskilltree:on_boon_key, from the boon key on the client: a gust throws the foes nearby away.
            player.stopUsingItem();
            game.client().pressKey(GLFW.GLFW_KEY_G);
            game.tick(2);
            // The other skeleton stands south-east of the player, so being thrown away means
            // positive x and z.
            assertTrue(other.getDeltaMovement().x > 0 && other.getDeltaMovement().z > 0);
        }
    }

    @Test
    void cooldownsHoldActionsBackEffectsStackToTheirCapAndTheFatalBlowIsCheatedOncePerCooldown() {
        try (TestHost game = TestHost.start(25, Trials.PACK)) {
            ServerPlayer player = game.player();
            Trials.learn(game, "avenger");
            Monster foe = Trials.skeleton(player, 0, 2);

            // on_hurt's speed: 40 ticks of cooldown, cleared by the owner's command.
            hit(game, foe, 1.0f);
            assertTrue(player.removeEffect(MobEffects.MOVEMENT_SPEED));
            game.tick(20);
            hit(game, foe, 1.0f);
            assertFalse(player.hasEffect(MobEffects.MOVEMENT_SPEED));
            game.tick(10);
            hit(game, foe, 1.0f);
            assertTrue(player.removeEffect(MobEffects.MOVEMENT_SPEED));
            game.command("/celestialskilltree cooldowns clear " + TestHost.PLAYER);
            // Only 10 ticks after the last speed, so without the clear the cooldown would still
            // hold.
            hit(game, foe, 1.0f);
            assertTrue(player.hasEffect(MobEffects.MOVEMENT_SPEED));

            // Each fall under 30 % stacks resistance one level, up to the action's amplifier (II).
            for (float amount : new float[] {16.0f, 20.0f, 27.0f}) { // 16 after resistance I and II
                player.heal(20.0f);
                hit(game, foe, amount);
                assertEquals(4.8f, player.getHealth(), 0.21f);
            }
            // Three falls, yet the amplifier stops at 1, which is level II.
            assertEquals(1, player.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());

            // celestialskilltree:on_fatal_blow: a killing hit leaves 6 health and no death; the next within 200 ticks kills.
            List<LivingEntity> deaths = new ArrayList<>();
            // The lowest priority with cancelled events skipped records only deaths that actually
            // go ahead.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, death -> deaths.add(death.getEntity()));
            player.heal(20.0f);
            hit(game, foe, 100.0f);
            assertEquals(6.0f, player.getHealth());
            assertEquals(List.of(), deaths);
            // With the hit's own 10 ticks this is 40 ticks after the cheated blow, well inside the
            // 200-tick cooldown.
            game.tick(30);
            hit(game, foe, 100.0f);
            assertEquals(List.of(player), deaths);
        }
    }

    /** The foe hits the player; the player's invulnerability then wears off. */
    private static void hit(TestHost game, Monster foe, float amount) {
        game.player().hurt(game.player().damageSources().mobAttack(foe), amount);
        game.tick(10);
    }
}
