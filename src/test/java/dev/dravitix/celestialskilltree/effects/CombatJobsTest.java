package dev.dravitix.celestialskilltree.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.registry.ModAttributes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

import org.junit.jupiter.api.Test;

/** Job 23: a learned build's combat modifiers, on hits made through LivingEntity.hurt as the game makes them. */
class CombatJobsTest {

    @Test
    void damageTakenAndDealtFollowTheirScopesWithTheTreesCritLifestealAndHealing() {
        try (TestHost game = TestHost.start(23, Trials.PACK)) {
            ServerPlayer player = game.player();
            // Cap lifted to 1.0: the first melee hit below crits, 4 × 1.75 × 2 = 14.
            ServerConfig.CAP_CRIT_CHANCE.set(1.0);
            Trials.learn(game, "duelist");
            Monster foe = Trials.skeleton(player, 0, 2);

            // Taken: melee +300 % less 40 % reduction (50 % capped) held at the ×3 ceiling; magic less 25 % resistance;
            // fire -90 % at the ×0.05 floor.
            taken(game, player.damageSources().mobAttack(foe), 2.0f, 6.0f);
            taken(game, player.damageSources().magic(), 4.0f, 4.0f * 0.35f);
            // 10 × 0.05 = 0.5.
            taken(game, player.damageSources().onFire(), 10.0f, 0.5f);

            // Dealt in melee with a light weapon: ×(1 + 0.5 melee + 0.25 light), then the tree's crit ×2 (on_crit: glowing);
            // lifesteal takes 10 % (capped) back, healed 50 % more.
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            float health = player.getHealth();
            // Each dealt call uses its own south offset (3, 4, 20, 5), so every victim is fresh
            // and apart. 20 blocks counts as long range.
            dealt(player, player.damageSources().playerAttack(player), 4.0f, 14.0f, 0, 3);
            // Lifesteal 14 × 0.1 = 1.4, healed 50 % more: 2.1.
            assertEquals(health + 14.0f * 0.1f * 1.5f, player.getHealth(), 1e-4);
            // Vanilla crit this tick: no tree crit on top (on_crit still fires); lifesteal waits out its cooldown.
            NeoForge.EVENT_BUS.post(new CriticalHitEvent(player, true));
            dealt(player, player.damageSources().playerAttack(player), 4.0f, 7.0f, 0, 4);
            // Still +2.1: the second hit falls inside the lifesteal cooldown.
            assertEquals(health + 2.1f, player.getHealth(), 1e-4);

            // A crossbow bolt hitting 20 blocks from where it was loosed: ×(1 + 0.5 projectile + 0.5 long range
            // + 0.25 crossbow), no crit. Magic through the #celestialskilltree:magic and magic scopes: ×2.5.
            Arrow bolt = new Arrow(player.level(), player, new ItemStack(Items.CROSSBOW));
            player.level().addFreshEntity(bolt);
            // 4 × (1 + 0.5 + 0.5 + 0.25) = 4 × 2.25 = 9.
            dealt(player, player.damageSources().arrow(bolt, player), 4.0f, 9.0f, 0, 20);
            // 4 × 2.5 = 10.
            dealt(player, player.damageSources().source(DamageTypes.MAGIC, player), 4.0f, 10.0f, 0, 5);
        }
    }

    @Test
    void aDodgeCancelsAnEvadableHitAndFiresOnDodgeWhileUnevadableDamageLands() {
        try (TestHost game = TestHost.start(24, Trials.PACK)) {
            ServerPlayer player = game.player();
            ServerConfig.CAP_MULTIPLIER.set(10.0); // lifts the dodge cap over the keystone's full chance
            Trials.learn(game, "bulwark", "avenger");
            assertEquals(1.0, player.getAttributeValue(ModAttributes.DODGE_CHANCE), 1e-9);
            Monster foe = Trials.skeleton(player, 0, 3);

            // hurt returns false because the dodge cancels the hit. This holds for the melee hit
            // and the arrow alike.
            assertFalse(player.hurt(player.damageSources().mobAttack(foe), 5.0f));
            assertFalse(player.hurt(player.damageSources().arrow(new Arrow(player.level(), foe, ItemStack.EMPTY), foe), 5.0f));
            // 16 is bulwark's lowered maximum, untouched by either dodged hit.
            assertEquals(16.0f, player.getHealth());
            // on_dodge (avenger): a blink to 1.5 blocks behind the attacker, who looks south
            assertEquals(0.0, player.position().distanceTo(foe.position().add(0, 0, -1.5)), 1e-9);

            // Fire is not evadable, so it lands despite the full dodge chance.
            assertTrue(player.hurt(player.damageSources().onFire(), 2.0f));
            // The wait lets the hurt invulnerability pass, so the next hit counts.
            game.tick(10);
            assertTrue(player.hurt(player.damageSources().source(DamageTypes.GENERIC_KILL, foe), 2.0f));
            assertTrue(player.getHealth() < 14.0f);
        }
    }

    /** The player takes the hit and loses this much health; invulnerability then wears off. */
    private static void taken(TestHost game, DamageSource source, float amount, float loss) {
        float before = game.player().getHealth();
        game.player().hurt(source, amount);
        assertEquals(before - loss, game.player().getHealth(), 1e-4);
        game.tick(10);
    }

    /** A fresh skeleton there takes the hit and loses this much health; melee hits (on_crit) make it glow. */
    private static void dealt(ServerPlayer player, DamageSource source, float amount, float loss, double east, double south) {
        LivingEntity victim = Trials.skeleton(player, east, south);
        victim.hurt(source, amount);
        // A skeleton starts with 20 health.
        assertEquals(20.0f - loss, victim.getHealth(), 1e-4);
        // Only player attacks trigger on_crit's glowing. Arrows and magic leave the victim unlit.
        assertEquals(source.is(DamageTypes.PLAYER_ATTACK), victim.hasEffect(MobEffects.GLOWING));
    }
}
