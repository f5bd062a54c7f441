/*
 * Checks bridges to mob and boss mods. The cases covered are a key-cast sunstrike, champions,
 * hostility-trait mobs and bosses kept out of elite status, node theft, familiar build swaps, and
 * keystone affixes lending nodes. Monsters join the level through spawn, which gives them a
 * natural spawn type at one spot and then ticks once. learnTwoNodes builds a two-node allocation
 * when a test needs something to steal or store. ELITE_MOB_CHANCE is set to 1.0 wherever elite
 * status is checked, so a plain mob is always elite and any exclusion stands out.
 */
package dev.dravitix.celestialskilltree.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bobmowzie.mowziesmobs.server.entity.effects.EntitySunstrike;
import com.klikli_dev.occultism.common.entity.familiar.FamiliarEntity;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.effects.CompiledBuild;
import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.effects.EliteMobs;
import dev.dravitix.celestialskilltree.effects.StolenNodes;
import dev.dravitix.celestialskilltree.graph.SkillEffect;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.progression.Allocation;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.ModItems;

import dev.shadowsoffire.apotheosis.affix.AffixHelper;
import dev.shadowsoffire.placebo.reload.DynamicHolder;
import dev.xkmc.l2hostility.content.capability.mob.MobTraitCap;
import dev.xkmc.l2hostility.content.traits.base.MobTrait;
import dev.xkmc.l2hostility.init.registrate.LHMiscs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import top.theillusivec4.champions.api.ChampionsApi;
import top.theillusivec4.champions.api.affix.AffixType;
import top.theillusivec4.champions.neoforge.registry.NeoForgeAffixTypeRegistry;

class MobBridgesTest {

    @AfterEach
    void uninstall() {
        Bridges.uninstall();
    }

    @Test
    void theBoonKeyCastsMowziesSunstrikeOnTheBlockThePlayerAimsAt() {
        try (TestHost game = Bridges.start(12, "mowziesmobs")) {
            // The sunstrike type must be registered under its public id, since the cast is checked
            // by finding entities of that class.
            assertEquals(EntitySunstrike.TYPE, BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("mowziesmobs:sunstrike")));
            Bridges.sign(game, "mowziesmobs");
            ServerPlayer player = game.player();
            // A stone block is placed four blocks along +z from the eyes, and the player is turned
            // toward its centre so the aim lands on it.
            BlockPos aimed = BlockPos.containing(player.getEyePosition().add(0.0, 0.0, 4.0));
            player.level().setBlockAndUpdate(aimed, Blocks.STONE.defaultBlockState());
            player.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(aimed.getX() + 0.5, aimed.getY() + 0.5, aimed.getZ() + 0.5));

            // The key press starts on the client; the tick and deliver steps carry the resulting
            // request to the server.
            game.client().pressKey(GLFW.GLFW_KEY_G);
            game.tick(1);
            game.host().deliver();
            List<?> strikes = player.level().getAllEntities().stream().filter(EntitySunstrike.class::isInstance).toList();
            assertEquals(List.of("celestialskilltree:on_boon_key"), Bridges.FIRED);
            assertEquals(1, strikes.size());
            // Exactly one sunstrike must appear, standing in the block above the aimed one.
            assertEquals(aimed.above(), ((EntitySunstrike) strikes.getFirst()).blockPosition());
        }
    }

    @Test
    void aChampionIsNeverConstellatedAndItsAstralHitStealsTheNewestNode() {
        try (TestHost game = Bridges.start(13, "champions")) {
            Registry<AffixType<?>> affixes = BuiltInRegistries.registry(NeoForgeAffixTypeRegistry.REGISTRY_KEY);
            // The astral affix is looked up in the Champions registry under the tree's namespace
            // and then given to the champion at level 2.
            AffixType<?> astral = affixes.get(ResourceLocation.parse("celestialskilltree:astral"));
            ServerConfig.ELITE_MOB_CHANCE.set(1.0);
            Monster champion = EntityType.ZOMBIE.create(game.player().level());
            ChampionsApi.get().makeChampion(champion, Map.of(astral, 2));
            Monster plain = EntityType.ZOMBIE.create(game.player().level());
            // With the chance at 1.0, only the champion's exclusion keeps it from being elite,
            // while the plain zombie becomes elite.
            spawn(game, champion, plain);
            assertFalse(EliteMobs.isElite(champion));
            assertTrue(EliteMobs.isElite(plain));

            // getLast gives the node unlocked most recently. The champion's hit must steal that
            // one and only that one.
            String newest = learnTwoNodes(game).getLast();
            game.player().hurt(champion.damageSources().mobAttack(champion), 1.0F);
            assertEquals(Set.of(newest), StolenNodes.of(game.player()));
        }
    }

    @Test
    void monstersWithHostilityTraitsAreNeverConstellatedTheirLevelAddsNodesAndTheirKillRevealsEachTrait() {
        Map<Monster, Integer> nodes = new HashMap<>();
        // The listener is added to the global bus before the host starts, so it captures the node
        // count each EliteSpawning event carries, keyed by monster.
        NeoForge.EVENT_BUS.addListener(SkillEvents.EliteSpawning.class, event -> nodes.put(event.getMonster(), event.getNodeCount()));
        try (TestHost game = Bridges.start(14, "l2hostility")) {
            ServerConfig.ELITE_MOB_CHANCE.set(1.0);
            Monster hostile = EntityType.ZOMBIE.create(game.player().level());
            MobTraitCap traits = LHMiscs.MOB.getOrCreate(hostile);
            // A single trait is enough to exclude a mob. The levelled zombie has no traits, only
            // level 50.
            traits.traits.put(new MobTrait(ResourceLocation.parse("l2hostility:regenerate")), 1);
            Monster levelled = EntityType.ZOMBIE.create(game.player().level());
            LHMiscs.MOB.getOrCreate(levelled).lv = 50;
            spawn(game, hostile, levelled);
            assertFalse(EliteMobs.isElite(hostile));
            // The expected count is the base nodes plus 50 divided by levels per node, using
            // integer division. For example, with 10 levels per node and 3 base nodes it is 3 + 5
            // = 8, while 15 levels per node would add only 3.
            assertEquals(ServerConfig.ELITE_MOB_NODES.get() + 50 / ServerConfig.L2HOSTILITY_LEVELS_PER_NODE.get(), nodes.get(levelled));

            // A hit of 1000 kills the mob. The kill must record one discovery per trait, named
            // kill/l2hostility/ followed by the trait path.
            hostile.hurt(game.player().damageSources().playerAttack(game.player()), 1000.0F);
            assertTrue(game.state().discoveries().contains("celestialskilltree:kill/l2hostility/regenerate"));
        }
    }

    @Test
    void sneakUsingTheOrbOnOnesOwnFamiliarSwapsBuildsWithACooldown() {
        try (TestHost game = Bridges.start(15, "occultism")) {
            ServerPlayer player = game.player();
            List<String> build = learnTwoNodes(game);
            // Both familiars share the same type, and only the first gets the player as owner.
            // Interacting with the stranger must not be cancelled.
            FamiliarEntity familiar = new FamiliarEntity(EntityType.CAT, player.level());
            FamiliarEntity stranger = new FamiliarEntity(EntityType.CAT, player.level());
            familiar.setFamiliarOwner(player);
            // The swap needs the player sneaking with the orb in the main hand.
            player.setShiftKeyDown(true);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ORB_OF_RECONFIGURATION.get()));

            assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, stranger)).isCanceled());
            // A cancelled interaction means the bridge took it. The player's allocations are
            // emptied and the build is stored on the familiar as a root string plus a node list,
            // which joined together give back the learned order.
            assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, familiar)).isCanceled());
            assertTrue(ModAttachments.state(player).orderedAllocations().isEmpty());
            CompoundTag stored = familiar.getPersistentData().getCompound("celestialskilltree_build");
            assertEquals(build, Stream.concat(Stream.of(stored.getString("root")),
                    stored.getList("nodes", Tag.TAG_STRING).stream().map(Tag::getAsString)).toList());

            // An immediate second use must be refused: allocations stay empty and the last message
            // must contain 600.
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, familiar));
            assertTrue(ModAttachments.state(player).orderedAllocations().isEmpty());
            assertTrue(game.host().messages(player).getLast().contains("600"), game.host().messages(player).getLast());
            // With the cooldown set to 0, the third use goes through and restores the stored build
            // in its original order.
            ServerConfig.FAMILIAR_SWAP_COOLDOWN_SECONDS.set(0);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, familiar));
            assertEquals(build, ModAttachments.state(player).orderedAllocations().stream().map(Allocation::nodeId).toList());
        }
    }

    @Test
    void apotheosisBossesAreNeverConstellatedAndKeystoneAffixesLendTheirNode() {
        try (TestHost game = Bridges.start(16, "apotheosis")) {
            ServerConfig.ELITE_MOB_CHANCE.set(1.0);
            Monster boss = EntityType.ZOMBIE.create(game.player().level());
            // The apoth.boss flag in persistent data is what marks this zombie as a boss.
            boss.getPersistentData().putBoolean("apoth.boss", true);
            Monster plain = EntityType.ZOMBIE.create(game.player().level());
            spawn(game, boss, plain);
            assertFalse(EliteMobs.isElite(boss));
            assertTrue(EliteMobs.isElite(plain));

            ServerPlayer player = game.player();
            // The first node with an Attribute effect is picked, so its contribution can be seen
            // as an attributeSums key made of that attribute and operation.
            SkillNodeDefinition node = SkillTreeManager.graph().orElseThrow().nodes().values().stream()
                    .filter(candidate -> candidate.effects().stream().anyMatch(SkillEffect.Attribute.class::isInstance))
                    .findFirst().orElseThrow();
            SkillEffect.Attribute effect = (SkillEffect.Attribute) node.effects().stream()
                    .filter(SkillEffect.Attribute.class::isInstance).findFirst().orElseThrow();
            CompiledBuild.AttributeKey cell = new CompiledBuild.AttributeKey(effect.attribute(), effect.operation());
            ResourceLocation id = ResourceLocation.parse(node.id());
            ItemStack sword = new ItemStack(Items.IRON_SWORD);
            // The affix id is keystone/ followed by the node's path, in the node's namespace; for
            // example, node celestialskilltree:foo gives celestialskilltree:keystone/foo.
            sword.set(AffixHelper.AFFIXES, Map.of(new DynamicHolder<>(
                    ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "keystone/" + id.getPath())), 1.0F));
            // The cell must be absent before the sword is equipped and present one tick after,
            // showing the keystone lent the node.
            assertFalse(EffectEngine.build(player).attributeSums().containsKey(cell));
            player.setItemSlot(EquipmentSlot.MAINHAND, sword);
            game.tick(1);
            assertTrue(EffectEngine.build(player).attributeSums().containsKey(cell));
        }
    }

    private static void spawn(TestHost game, Monster... monsters) {
        // All monsters get the same spawn type and position before joining the level, and then a
        // single tick runs for all of them.
        for (Monster monster : monsters) {
            monster.setSpawnType(MobSpawnType.NATURAL);
            monster.moveTo(0.5, 80.0, 0.5, 0.0F, 0.0F);
            game.player().level().addFreshEntity(monster);
        }
        game.tick(1);
    }

    /** Unlocks a root and a node next to it; returns them in the order learned. */
    private static List<String> learnTwoNodes(TestHost game) {
        // Unlocks are sent as commands with grant_cost. Neighbours are tried in sorted order until
        // a command returns 1, and orElseThrow fails the test if none succeeds.
        SkillGraphSnapshot graph = SkillTreeManager.graph().orElseThrow();
        String root = graph.roots().getFirst();
        game.host().command("/celestialskilltree unlock " + TestHost.PLAYER + " " + root + " grant_cost");
        graph.neighbours(root).stream().sorted()
                .filter(next -> game.host().command("/celestialskilltree unlock " + TestHost.PLAYER + " " + next + " grant_cost") == 1)
                .findFirst().orElseThrow();
        // The result comes from the player's allocations rather than the ids tried, so it reflects
        // the order actually held.
        return game.state().orderedAllocations().stream().map(Allocation::nodeId).toList();
    }
}
