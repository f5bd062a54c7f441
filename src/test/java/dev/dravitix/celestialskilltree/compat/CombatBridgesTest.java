/*
 * Checks that the combat bridges turn gun, damage-number, melee-combo and mob-combat activity into
 * skill-tree behaviour. Each test opens a TestHost through Bridges.start with its own number and
 * the mod ids to enable. It then posts mod events or hurts entities, and checks either the trigger
 * ids collected in Bridges.FIRED or the state left on the entities. Try-with-resources closes the
 * host, and Bridges.uninstall runs after every test, including failed ones, so setup from one test
 * does not carry into the next.
 */
package dev.dravitix.celestialskilltree.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bmc_re.better_mob_combat.api.MobCombatState;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.effects.EliteMobs;
import dev.dravitix.celestialskilltree.effects.WeaponClasses;
import dev.dravitix.celestialskilltree.registry.ModAttributes;

import java.util.List;
import java.util.UUID;

import net.bettercombat.api.AttackHand;
import net.bettercombat.api.ComboState;
import net.bettercombat.api.EntityPlayer_BetterCombat;
import net.bettercombat.api.WeaponAttributes;
import net.bettercombat.logic.WeaponRegistry;
import net.mehvahdjukaar.dummmmmmy.common.ModEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import top.ribs.scguns.entity.projectile.ProjectileEntity;
import top.ribs.scguns.event.GunProjectileHitEvent;
import top.ribs.scguns.event.GunReloadEvent;
import top.ribs.scguns.util.math.ExtendedEntityRayTraceResult;

class CombatBridgesTest {

    /**
     * JUnit runs this after every test, even one that fails, so whatever Bridges.start set up is
     * undone before the next test begins.
     */
    @AfterEach
    void uninstall() {
        Bridges.uninstall();
    }

    @Test
    void aScorchedGunsReloadAndHeadshotFireTheirTriggersOnTheVictimAndBulletsRememberWhereTheyFlewFrom() {
        try (TestHost game = Bridges.start(4, "scguns")) {
            // The sign has to be applied before any event is posted, because the FIRED check below
            // expects both the reload and the headshot trigger to be recorded.
            Bridges.sign(game, "scguns");
            ServerPlayer player = game.player();
            // The reload is posted before any bullet exists, which is why on_reload is the first
            // entry in FIRED.
            NeoForge.EVENT_BUS.post(new GunReloadEvent.Post(player));
            ProjectileEntity bullet = new ProjectileEntity(EntityType.ARROW, player.level(), player);
            player.level().addFreshEntity(bullet);
            // The origin tag is checked only after addFreshEntity, the point where the bullet
            // joins the level.
            assertTrue(bullet.getPersistentData().contains("celestialskilltree_origin"));

            Monster victim = EntityType.ZOMBIE.create(player.level());
            // A body hit, with the headshot flag false, must fire nothing and apply no glowing.
            // Only the second hit, with the flag true, does both, so FIRED ends as exactly reload
            // then headshot.
            NeoForge.EVENT_BUS.post(new GunProjectileHitEvent(new ExtendedEntityRayTraceResult(victim, false), bullet));
            assertFalse(victim.hasEffect(MobEffects.GLOWING));
            NeoForge.EVENT_BUS.post(new GunProjectileHitEvent(new ExtendedEntityRayTraceResult(victim, true), bullet));
            assertEquals(List.of("celestialskilltree:on_reload", "celestialskilltree:on_headshot"), Bridges.FIRED);
            assertTrue(victim.hasEffect(MobEffects.GLOWING));
        }
    }

    @Test
    void theTreesCriticalHitIsShownOnDummmmmmy() {
        try (TestHost game = Bridges.start(5, "dummmmmmy")) {
            ServerPlayer player = game.player();
            // A base crit chance of 1.0 makes the tree's critical hit certain, so the value
            // Dummmmmmy records is predictable.
            player.getAttribute(ModAttributes.CRIT_CHANCE).setBaseValue(1.0);
            Monster dummy = EntityType.ZOMBIE.create(player.level());
            dummy.hurt(player.damageSources().playerAttack(player), 2.0F);
            // The recorded value must be 1 plus the player's CRIT_DAMAGE; for example, a
            // CRIT_DAMAGE of 0.5 must show as 1.5.
            assertEquals(1.0F + (float) player.getAttributeValue(ModAttributes.CRIT_DAMAGE), ModEvents.CRITICAL_HITS.get(dummy));
        }
    }

    @Test
    void betterCombatCategoriesClassifyWeaponsAndTheLastHitOfAComboFiresTheFinisher() {
        try (TestHost game = Bridges.start(6, "bettercombat")) {
            // The pickaxe is registered as a claymore and the wheat as a dagger. The checks then
            // show that heavy and light follow the Better Combat category rather than what the
            // item is.
            WeaponRegistry.register(BuiltInRegistries.ITEM.getKey(Items.IRON_PICKAXE), new WeaponAttributes("claymore"));
            WeaponRegistry.register(BuiltInRegistries.ITEM.getKey(Items.WHEAT), new WeaponAttributes("dagger"));
            assertTrue(WeaponClasses.isHeavy(new ItemStack(Items.IRON_PICKAXE)) && !WeaponClasses.isLight(new ItemStack(Items.IRON_PICKAXE)));
            assertTrue(WeaponClasses.isLight(new ItemStack(Items.WHEAT)));

            // A ComboPlayer is used instead of game.player() because the combo is read through
            // EntityPlayer_BetterCombat. The sign is set on it by name through the command.
            ComboPlayer fighter = ComboPlayer.join(game.server());
            game.command("/celestialskilltree sign set " + ComboPlayer.NAME + " bridgetest:bettercombat");
            Monster victim = EntityType.ZOMBIE.create(fighter.level());
            // The three hits are combo 1 of 3, 3 of 3 and 1 of 1, and exactly one finisher entry
            // is expected across all of them.
            for (ComboState combo : List.of(new ComboState(1, 3), new ComboState(3, 3), new ComboState(1, 1))) {
                fighter.attack = new AttackHand(combo);
                // Resetting invulnerableTime lets every hurt call land; otherwise the damage
                // immunity after the first hit would swallow the next two.
                victim.invulnerableTime = 0;
                victim.hurt(fighter.damageSources().playerAttack(fighter), 1.0F);
            }
            assertEquals(List.of("celestialskilltree:on_combo_finisher"), Bridges.FIRED);
        }
    }

    @Test
    void betterMobCombatEliteMobsWithAWeaponAttackFaster() {
        try (TestHost game = Bridges.start(7, "better_mob_combat_reimagined")) {
            // A chance of 1.0 makes both naturally spawned brutes elite, so the sword is the only
            // difference between them.
            ServerConfig.ELITE_MOB_CHANCE.set(1.0);
            Level level = game.player().level();
            Brute elite = new Brute(level);
            Brute bareHanded = new Brute(level);
            elite.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            for (Brute brute : List.of(elite, bareHanded)) {
                // Both brutes get the same spawn type and spot before joining the level.
                brute.setSpawnType(MobSpawnType.NATURAL);
                brute.moveTo(0.5, 80.0, 0.5, 0.0F, 0.0F);
                level.addFreshEntity(brute);
            }
            // Four ticks let spawn handling finish before the checks run.
            game.tick(4);
            assertTrue(EliteMobs.isElite(elite) && EliteMobs.isElite(bareHanded));
            // Only the armed elite drops from the default 10 to 8; the bare-handed elite keeps 10,
            // so elite status alone does not speed attacks.
            assertEquals(8, elite.cooldown);
            assertEquals(10, bareHanded.cooldown);
        }
    }

    /** A player as Better Combat's mixin makes it: it knows the attack it is in. */
    static final class ComboPlayer extends ServerPlayer implements EntityPlayer_BetterCombat {
        /**
         * The same name is used to build the profile and to target the sign command.
         */
        static final String NAME = "Fighter";
        /**
         * The test sets this directly before each hit, and getCurrentAttack returns it unchanged.
         */
        AttackHand attack;

        private ComboPlayer(MinecraftServer server) {
            super(server, server.overworld(), UUID.randomUUID(), NAME);
        }

        static ComboPlayer join(MinecraftServer server) {
            ComboPlayer player = new ComboPlayer(server);
            // The listener is not kept. The player is then placed in the player list and the login
            // event is posted, so login-time handlers run as they would for a real join.
            new ServerGamePacketListenerImpl(player);
            server.getPlayerList().placeNewPlayer(player);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            return player;
        }

        @Override
        public AttackHand getCurrentAttack() {
            return attack;
        }
    }

    /** A monster as Better Mob Combat's mixin makes it: it keeps an attack cooldown. */
    static final class Brute extends Monster implements MobCombatState {
        /**
         * It starts at 10, the value the bare-handed assertion expects; the bridge changes it only
         * through bmc$setAttackCooldown.
         */
        int cooldown = 10;

        Brute(Level level) {
            super(EntityType.ZOMBIE, level);
        }

        @Override
        public int bmc$getAttackCooldown() {
            return cooldown;
        }

        @Override
        public void bmc$setAttackCooldown(int ticks) {
            cooldown = ticks;
        }
    }
}
