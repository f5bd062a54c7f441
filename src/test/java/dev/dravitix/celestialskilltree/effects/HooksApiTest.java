/*
 * One test class registers a hook of each kind through the mod's static register methods before
 * any host starts, then checks in a single test that each hook changes the job that reads it. A
 * catalog-loading listener adds effects to the warrior hub that point at those hooks: a namespaced
 * attribute, two conditional attributes and a trigger action. The hooks report back through the
 * static fields below, which the test sets to turn conditions, loans, claims, slots and the wallet
 * on and off. The register and unregister methods must run in that order. Unregister refills each
 * hook collection from the snapshot taken first, because the collections outlive the test class.
 */
package dev.dravitix.celestialskilltree.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.registry.LivingFragmentItem;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.ModItems;
import dev.dravitix.celestialskilltree.registry.WornItems;
import dev.dravitix.celestialskilltree.server.XpWallets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Another mod's Java hooks, registered as at its construction (before the catalog loads), each used by the job that
 * reads it. The mod's hook lists live for the JVM: they are put back as they were after this class.
 */
class HooksApiTest {
    /**
     * This is the allocated node that carries the added effects, and the node whose neighbour is
     * lent.
     */
    private static final String HUB = "celestialskilltree:warrior/hub";
    /**
     * These are the static hook fields, looked up by name through reflection, on each class that
     * reads them.
     */
    private static final Map<Class<?>, List<String>> HOOKS = Map.of(
            EffectEngine.class, List.of("ATTRIBUTE_TARGETS", "EXTRA_CONDITIONS"), Triggers.class, List.of("EXTRA_ACTIONS"),
            WeaponClasses.class, List.of("CLASSIFIERS"), BorrowedNodes.class, List.of("LENDERS"),
            EliteMobs.class, List.of("RIVAL_CLAIMS", "NODE_BONUSES"), WornItems.class, List.of("EXTRA_SOURCES"),
            XpWallets.class, List.of("WALLETS"));
    /**
     * This is a snapshot of each hook field's contents, taken before anything is registered here.
     */
    private static final Map<Field, Object> before = new HashMap<>();
    /**
     * Calls on the apitest attribute target are recorded here, one string for each apply or clear.
     */
    private static final List<String> applied = new ArrayList<>();
    private static final List<Double> mana = new ArrayList<>();
    /**
     * The registered has_curio condition reads this flag.
     */
    private static boolean charmWorn;
    /**
     * Node ids here are returned by the lender as borrowed nodes.
     */
    private static final Set<String> lent = new HashSet<>();
    /**
     * Monsters here are claimed by the rival hook, so they must not become elite.
     */
    private static final Set<Monster> claimed = new HashSet<>();
    /**
     * The worn-items source returns this stack, read at each call.
     */
    private static ItemStack charmSlot = ItemStack.EMPTY;
    /**
     * This is the balance of the test wallet, lowered by each take.
     */
    private static long wallet;
    /** A pack's edit: the warrior hub grants a provider attribute, two conditional ones and a mod's action. */
    private static final Consumer<SkillEvents.CatalogLoading> catalog = event -> {
        // The deep copy is edited so that the catalog's source object is not changed before
        // addClass.
        JsonObject warrior = event.getCatalog().sources().classes().get("celestialskilltree:warrior").getAsJsonObject().deepCopy();
        JsonArray effects = warrior.getAsJsonObject("hub").getAsJsonArray("effects");
        // Gson's parseString is lenient, which allows the unquoted keys and single quotes.
        effects.add(JsonParser.parseString("{type:attribute,attribute:'apitest:focus',operation:add_value,amount:2}"));
        effects.add(JsonParser.parseString("{type:conditional_attribute,attribute:'minecraft:generic.armor',operation:add_value,"
                + "amount:3,condition:{type:has_curio,tag:'apitest:charms'}}"));
        effects.add(JsonParser.parseString("{type:conditional_attribute,attribute:'minecraft:generic.attack_damage',"
                + "operation:add_value,amount:5,condition:{type:holding,tag:'celestialskilltree:light_weapons'}}"));
        effects.add(JsonParser.parseString("{type:trigger,trigger:'celestialskilltree:on_boon_key',action:{type:restore_mana,amount:7}}"));
        event.getCatalog().addClass("celestialskilltree:warrior", warrior);
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
    @BeforeAll
    static void register() throws ReflectiveOperationException {
        for (Map.Entry<Class<?>, List<String>> owner : HOOKS.entrySet()) {
            for (String name : owner.getValue()) {
                Field field = owner.getKey().getDeclaredField(name);
                field.setAccessible(true);
                // The contents are copied so that the registrations below do not change the
                // snapshot. Each field is taken to be a Map or a List.
                before.put(field, field.get(null) instanceof Map map ? new HashMap(map) : new ArrayList((List) field.get(null)));
            }
        }
        // The apitest namespace matches the apitest:focus attribute the catalog adds, so that
        // attribute comes here instead of to a vanilla attribute.
        EffectEngine.registerAttributeTarget("apitest", new EffectEngine.AttributeTarget() {
            @Override
            public void apply(ServerPlayer player, String attributeId, AttributeModifier modifier) {
                applied.add(attributeId + " " + modifier.amount());
            }

            @Override
            public void clear(ServerPlayer player) {
                applied.add("clear");
            }

            @Override
            public void forget(UUID player) {
            }
        });
        // This holds only while charmWorn is set and the condition's tag is apitest:charms.
        EffectEngine.registerCondition("has_curio", (player, condition) -> charmWorn
                && condition.string("tag").equals("apitest:charms"));
        Triggers.registerAction("restore_mana", (player, action) -> mana.add(action.amount()));
        // An iron pickaxe counts as a light weapon, which matches the holding condition on
        // light_weapons.
        WeaponClasses.registerClassifier(stack -> stack.is(Items.IRON_PICKAXE)
                ? Optional.of(WeaponClasses.WeaponClass.LIGHT) : Optional.empty());
        BorrowedNodes.registerLender(player -> Set.copyOf(lent));
        EliteMobs.registerRival(claimed::contains);
        // Every monster gets a bonus of 5, so the elite node count seen by events is
        // ELITE_MOB_NODES + 5.
        EliteMobs.registerNodeBonus(monster -> 5);
        WornItems.registerSource(player -> List.of(charmSlot));
        // take gives at most the balance: with 1000 stored, a take of 100 returns 100 and leaves
        // 900.
        XpWallets.register(new XpWallets.Wallet() {
            @Override
            public long stored(ServerPlayer player) {
                return wallet;
            }

            @Override
            public long take(ServerPlayer player, long amount) {
                long taken = Math.min(wallet, amount);
                wallet -= taken;
                return taken;
            }
        });
        // Added before any host starts, so the first catalog load already sees the edit.
        NeoForge.EVENT_BUS.addListener(SkillEvents.CatalogLoading.class, catalog);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @AfterAll
    static void unregister() throws ReflectiveOperationException {
        // The hook collections are refilled in place from the snapshot, not replaced, so the
        // objects the mod holds are kept.
        NeoForge.EVENT_BUS.unregister(catalog);
        for (Map.Entry<Field, Object> hook : before.entrySet()) {
            if (hook.getKey().get(null) instanceof Map map) {
                map.clear();
                map.putAll((Map) hook.getValue());
            } else {
                ((List) hook.getKey().get(null)).clear();
                ((List) hook.getKey().get(null)).addAll((List) hook.getValue());
            }
        }
    }

    @Test
    void eachRegisteredHookIsUsedByTheJobThatReadsIt() {
        try (TestHost game = TestHost.start(11)) {
            ServerPlayer player = game.player();
            // Only the calls made by the allocation below are counted.
            applied.clear();
            // The current state and catalog revisions are sent, so the allocation is not turned
            // away as stale.
            game.send(new Payloads.ConfirmAllocation(UUID.randomUUID(),
                    ModAttachments.state(player).stateRevision(), SkillTreeManager.revision(), List.of(HUB)));
            assertTrue(ModAttachments.state(player).isAllocated(HUB));
            // Clear comes first, and then the hub's apitest:focus at 2.0.
            assertEquals(List.of("clear", "apitest:focus 2.0"), applied, "the provider's namespace goes to its target");

            double armor = player.getAttributeValue(Attributes.ARMOR);
            charmWorn = true;
            // The conditional armor shows up within 10 ticks after the flag is set.
            game.tick(10);
            assertEquals(armor + 3, player.getAttributeValue(Attributes.ARMOR), "a registered condition type holds");
            double damage = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
            game.tick(1);
            // Without the classifier, the pickaxe would not meet the light-weapon condition and
            // the +5 would not show.
            assertEquals(damage + 5, player.getAttributeValue(Attributes.ATTACK_DAMAGE), "a classified light weapon counts");

            game.send(new Payloads.UseBoon());
            assertEquals(List.of(7.0), mana, "the boon key ran the mod's action");

            float health = player.getMaxHealth();
            // The first neighbour of the hub is lent through the lender hook. Its health is
            // expected to add 1.
            lent.add(SkillTreeManager.graph().orElseThrow().neighbours(HUB).iterator().next());
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            game.tick(1);
            assertEquals(health + 1, player.getMaxHealth(), "a lent trunk node's health counts");

            ServerConfig.ELITE_MOB_CHANCE.set(1.0);
            List<Integer> nodeCounts = new ArrayList<>();
            Consumer<SkillEvents.EliteSpawning> spawning = event -> nodeCounts.add(event.getNodeCount());
            NeoForge.EVENT_BUS.addListener(SkillEvents.EliteSpawning.class, spawning);
            Monster rivals = EntityType.ZOMBIE.spawn(player.serverLevel(), player.blockPosition(), MobSpawnType.NATURAL);
            Monster ours = EntityType.ZOMBIE.spawn(player.serverLevel(), player.blockPosition(), MobSpawnType.NATURAL);
            claimed.add(rivals);
            // The monster is claimed after the spawn but before this tick, which is the tick that
            // settles the elite roll.
            game.tick(1);
            NeoForge.EVENT_BUS.unregister(spawning);
            assertFalse(EliteMobs.isElite(rivals), "a rival's claim keeps its monster");
            assertTrue(EliteMobs.isElite(ours));
            // Exactly one EliteSpawning event fires, for the unclaimed zombie only.
            assertEquals(List.of(ServerConfig.ELITE_MOB_NODES.get() + 5), nodeCounts, "the node bonus adds to the constellation");

            charmSlot = new ItemStack(ModItems.LIVING_FRAGMENT.get());
            // An orb worth one fragment level of XP is touched by the player while the fragment
            // sits in the hooked slot.
            new ExperienceOrb(player.serverLevel(), player.getX(), player.getY(), player.getZ(),
                    ServerConfig.LIVING_FRAGMENT_XP_PER_LEVEL.get()).playerTouch(player);
            assertEquals(1, LivingFragmentItem.level(charmSlot), "a fragment in another mod's slot is fed");

            wallet = 1000;
            // At zero levels the player's own XP cannot pay, so the point must be bought from the
            // wallet.
            player.setExperienceLevels(0);
            game.send(new Payloads.BuyPoint(UUID.randomUUID(), ModAttachments.state(player).stateRevision(), 1));
            assertEquals(1, ModAttachments.state(player).purchasedPoints(), "the wallet pays for the point");
            // The point cost 100 of the 1000 in the wallet.
            assertEquals(900, wallet);
        }
    }
}
