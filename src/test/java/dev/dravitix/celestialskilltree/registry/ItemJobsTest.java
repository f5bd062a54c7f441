/*
 * Tests the point and combat items on a running TestHost: star fragments, living fragments that
 * grow from picked-up XP, the fallen star dropped on death and used again, the point limit, and
 * stellar ammo. Each test starts a new host and picks hub, the first root of the world's tree, and
 * trunk, a neighbour of hub that costs one point. The helpers call Item.use directly or touch an
 * orb, then call game.host().deliver() before the test reads messages or the client's mirrored
 * state. Shot counts and damage are read from persisted player data and from a fresh armor stand.
 */
package dev.dravitix.celestialskilltree.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.server.FallenStars;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 15 to 18: the items a player uses for points, the fallen star, the stellar ammo. */
class ItemJobsTest {
    private TestHost game;
    /**
     * The host's player; commands and star contents refer to this player as "Dev".
     */
    private ServerPlayer dev;
    /** A root of the world's tree and a node next to it. */
    private String hub;
    private String trunk;

    @BeforeEach
    void start() {
        game = TestHost.start(7);
        dev = game.player();
        SkillGraphSnapshot tree = SkillTreeManager.graph().orElseThrow();
        hub = tree.roots().getFirst();
        // Takes the first neighbour of hub whose cost is 1; setup fails if there is none.
        trunk = tree.neighbours(hub).stream().filter(id -> tree.node(id).orElseThrow().cost() == 1).findFirst().orElseThrow();
    }

    @AfterEach
    void close() {
        // Closes the host so the next test starts from a fresh one.
        game.close();
    }

    @Test
    void usingAStarFragmentGrantsAPointThatTheClientSees() {
        dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.STAR_FRAGMENT.get(), 3));
        use(dev);
        assertEquals(1, points(dev));
        // Using the item consumes one fragment out of the stack of three.
        assertEquals(2, dev.getMainHandItem().getCount());
        // The client's mirrored state sees the new point after deliver().
        assertEquals(1, ClientSkillState.state().orElseThrow().availablePoints());
        assertTrue(game.messages().contains("[action bar] Gained a skill point (1 available)."));
    }

    @Test
    void aLivingFragmentGrowsFromPickedUpXpAndGrownGrantsItsPoints() {
        ItemStack fragment = new ItemStack(ModItems.LIVING_FRAGMENT.get());
        dev.getInventory().setItem(5, fragment);
        dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COBWEB));
        // 1000 XP brings the fragment in slot 5 to level 2; the message below shows that it grows
        // fully at 2500.
        pickUpOrb(1000);
        assertEquals(2, LivingFragmentItem.level(fragment));
        assertEquals(1000, dev.totalExperience, "the orb's experience still goes to the player");
        assertTrue(game.messages().contains("[action bar] Living Fragment level 2/5."));

        // Selecting slot 5 puts the growing fragment in the main hand.
        dev.getInventory().selected = 5;
        use(dev);
        assertEquals(0, points(dev));
        assertEquals(1, fragment.getCount(), "a growing fragment is not used up");
        assertTrue(game.messages().contains("[action bar] The fragment is still growing: 1000/2500."));

        // 5000 more XP takes it past 2500, so it is grown.
        pickUpOrb(5000);
        assertTrue(LivingFragmentItem.isGrown(fragment));
        ItemStack second = new ItemStack(ModItems.LIVING_FRAGMENT.get());
        dev.getInventory().setItem(6, second);
        // The grown fragment no longer takes XP, but 500 XP leaves the second fragment at level 1.
        pickUpOrb(500);
        assertEquals(1, LivingFragmentItem.level(second), "XP goes to the first fragment still growing");
        // Slot 5 is still selected, so this uses the grown fragment: two points, and the stack is
        // emptied.
        use(dev);
        assertEquals(2, points(dev));
        assertTrue(fragment.isEmpty());
        assertTrue(game.messages().contains("[action bar] Gained 2 skill points (2 available)."));
    }

    @Test
    void aFallenStarDropsOnDeathWithTheNewestSkillAndItsOwnerRelearnsIt() {
        ServerConfig.DROP_STAR_ON_DEATH.set(FallenStars.Mode.ALWAYS);
        learnHubAndTrunk();
        // 1000 generic damage kills the player.
        dev.hurt(dev.damageSources().generic(), 1000);

        assertTrue(dev.isDeadOrDying());
        // The newest skill, trunk, leaves the dead player's allocations, while hub stays.
        assertFalse(ModAttachments.state(dev).isAllocated(trunk));
        assertTrue(ModAttachments.state(dev).isAllocated(hub), "a starting root never drops");
        ItemEntity star = stars().getFirst();
        assertTrue(star.isCurrentlyGlowing());
        FallenStarItem.Contents contents = FallenStarItem.contents(star.getItem()).orElseThrow();
        // The contents hold the owner's UUID and name, the skill id and 1, which matches the one
        // point the recovery message reports.
        assertEquals(new FallenStarItem.Contents(dev.getUUID(), "Dev", trunk, 1), contents);

        // Respawning gives a new player object, so the later checks use respawned and not dev.
        ServerPlayer respawned = game.host().respawn(dev);
        respawned.setItemInHand(InteractionHand.MAIN_HAND, star.getItem());
        use(respawned);
        assertTrue(ModAttachments.state(respawned).isAllocated(trunk));
        assertTrue(respawned.getMainHandItem().isEmpty());
        assertTrue(ClientSkillState.state().orElseThrow().isAllocated(trunk));
        assertTrue(game.messages().contains("[action bar] You recovered your skill (1 points)."));
    }

    @Test
    void theDeathSettingDecidesWhoseDeathDropsAStarAndAnotherPlayerGetsItsPoints() {
        learnHubAndTrunk();
        ServerPlayer rival = game.host().join("Rival");
        dev.setHealth(0); // LivingDeathEvent as die() posts it, once for each way to die
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(dev, dev.damageSources().playerAttack(rival)));
        assertTrue(stars().isEmpty(), "OFF by default");

        ServerConfig.DROP_STAR_ON_DEATH.set(FallenStars.Mode.PVP_ONLY);
        // A death by one's own attack and a generic death both count as not PvP.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(dev, dev.damageSources().playerAttack(dev)));
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(dev, dev.damageSources().generic()));
        assertTrue(stars().isEmpty(), "PVP_ONLY: no star for a death of one's own or of the world");
        // Only a kill by another player drops a star under PVP_ONLY.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(dev, dev.damageSources().playerAttack(rival)));
        ItemStack star = stars().getFirst().getItem();

        rival.setItemInHand(InteractionHand.MAIN_HAND, star);
        use(rival);
        assertEquals(1, points(rival));
        assertTrue(star.isEmpty());
        // Someone other than the owner gets the points, not the skill.
        assertFalse(ModAttachments.state(rival).isAllocated(trunk));
        assertTrue(game.host().messages(rival).contains("You claimed 1 points from the fallen star."));

        // Its owner, holding the skill again, gets the points back instead.
        game.command("/celestialskilltree unlock Dev " + trunk);
        // Dev already holds trunk again, so a star made from that allocation cannot be placed and
        // returns its point instead.
        dev.setItemInHand(InteractionHand.MAIN_HAND, FallenStarItem.of(dev, ModAttachments.state(dev).allocations().get(trunk)));
        int before = points(dev);
        use(dev);
        assertEquals(before + 1, points(dev));
        assertTrue(game.messages().contains("[action bar] The skill could not be placed; 1 points returned instead."));
    }

    @Test
    void atThePointLimitNoItemGrantsPointsAndNoneIsUsedUp() {
        ServerPlayer rival = game.host().join("Rival");
        // At 10000 points the rival is at the limit, as the checks below show: no item adds any
        // points.
        game.command("/celestialskilltree points set Rival 10000");
        ItemStack fragment = new ItemStack(ModItems.STAR_FRAGMENT.get());
        ItemStack living = new ItemStack(ModItems.LIVING_FRAGMENT.get());
        rival.getInventory().setItem(1, living);
        // Feeding 2500 XP grows the living fragment in slot 1.
        LivingFragmentItem.feed(rival, 2500);
        learnHubAndTrunk();
        // The star belongs to Dev, so for the rival it can only be claimed as points.
        ItemStack star = FallenStarItem.of(dev, ModAttachments.state(dev).allocations().get(trunk));
        for (ItemStack stack : List.of(fragment, living, star)) {
            rival.setItemInHand(InteractionHand.MAIN_HAND, stack);
            use(rival);
            // Each refused item keeps its single count.
            assertEquals(1, stack.getCount(), stack.toString());
        }
        assertEquals(10000, points(rival));
        assertTrue(game.host().messages(rival).contains("The fallen star's 1 points could not be claimed."));
    }

    @Test
    void stellarAmmoLoadsShotsThatAddDamageToProjectileHits() {
        // Tags arrow damage as projectile damage, so arrow hits use up stellar shots.
        BuiltInRegistries.registry(Registries.DAMAGE_TYPE).addTagEntries(ModTags.COUNTS_AS_PROJECTILE, List.of("minecraft:arrow"));
        dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.STELLAR_AMMO.get(), 2));
        use(dev);
        // One ammo item is used up and loads 24 shots.
        assertEquals(1, dev.getMainHandItem().getCount());
        assertTrue(game.messages().contains("[action bar] Stellar ammo loaded: 24 empowered shots."));

        Arrow arrow = new Arrow(dev.level(), dev, ItemStack.EMPTY);
        // A shot raises 4 damage to 6 and uses up one of the 24 shots.
        assertEquals(6.0F, damageTaken(dev.damageSources().arrow(arrow, dev), 4.0F), 1e-4);
        assertEquals(23, shots(dev));
        assertEquals(4.0F, damageTaken(dev.damageSources().playerAttack(dev), 4.0F), 1e-4, "a melee hit is not a shot");
        assertEquals(23, shots(dev));

        // Setting 9990 shots and loading another 24 would give 10014, which is capped at 10000.
        PersistedPlayerData.update(dev, data -> data.putInt("celestialskilltree_stellar_shots", 9990));
        use(dev);
        assertEquals(10_000, shots(dev), "the loaded pool is capped");
        // With one shot left, the first arrow uses it and the second deals its plain 4 damage.
        PersistedPlayerData.update(dev, data -> data.putInt("celestialskilltree_stellar_shots", 1));
        damageTaken(dev.damageSources().arrow(arrow, dev), 4.0F);
        assertEquals(4.0F, damageTaken(dev.damageSources().arrow(arrow, dev), 4.0F), 1e-4, "no shot left");
        assertTrue(game.messages().contains("[action bar] Your stellar ammo is spent."));
    }

    /** The damage a fresh armor stand takes from the hit. */
    private float damageTaken(DamageSource source, float amount) {
        // A fresh stand for each call keeps earlier damage and hurt cooldown out of the reading.
        LivingEntity target = EntityType.ARMOR_STAND.create(dev.level());
        dev.level().addFreshEntity(target);
        target.hurt(source, amount);
        game.host().deliver();
        return target.getMaxHealth() - target.getHealth();
    }

    private void learnHubAndTrunk() {
        game.command("/celestialskilltree points add Dev 5");
        game.command("/celestialskilltree unlock Dev " + hub);
        game.command("/celestialskilltree unlock Dev " + trunk);
    }

    private void pickUpOrb(int value) {
        ExperienceOrb orb = new ExperienceOrb(dev.level(), dev.getX(), dev.getY(), dev.getZ(), value);
        dev.level().addFreshEntity(orb);
        // Touching the orb directly hands its XP over without waiting for it to move.
        orb.playerTouch(dev);
        game.host().deliver();
    }

    private List<ItemEntity> stars() {
        // Fallen star item entities within two blocks of dev.
        return dev.level().getEntitiesOfClass(ItemEntity.class, dev.getBoundingBox().inflate(2),
                item -> item.getItem().is(ModItems.FALLEN_STAR.get()));
    }

    private void use(ServerPlayer player) {
        // Calls the item's use directly instead of going through a player interaction.
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        game.host().deliver();
    }

    private static int points(ServerPlayer player) {
        return ModAttachments.state(player).availablePoints();
    }

    private static int shots(ServerPlayer player) {
        // CompoundTag.getInt gives 0 when the key is absent, so a player who never loaded ammo
        // reads as 0 shots.
        return PersistedPlayerData.read(player).getInt("celestialskilltree_stellar_shots");
    }
}
