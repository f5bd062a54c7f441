/*
 * Checks the bridges that let worn accessories, relic experience, stored-XP items and a cursed
 * ring feed the skill tree. Each test starts a TestHost with the mods involved and places items in
 * Curios slots or the inventory. It then checks slot counts, conditions, compiled builds,
 * experience, point purchases and allocations. The item and component helpers create mod items and
 * data components on demand when their ids are not registered yet, so the tests only depend on
 * those ids existing. Bridges.uninstall runs after each test.
 */
package dev.dravitix.celestialskilltree.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;
import com.stal111.forbidden_arcanus.common.block.entity.forge.essence.EssenceType;
import com.stal111.forbidden_arcanus.common.essence.EssenceHelper;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.client.ClientRequests;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.effects.BorrowedNodes;
import dev.dravitix.celestialskilltree.effects.CompiledBuild;
import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.graph.Condition;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.XpMath;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.ModItems;
import dev.dravitix.celestialskilltree.registry.WornItems;
import dev.dravitix.celestialskilltree.server.XpWallets;

import dev.xkmc.pandora.content.base.IPandoraHolder;

import it.hurts.sskirillss.relics.api.events.leveling.ExperienceAddEvent;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

class ItemBridgesTest {

    @AfterEach
    void uninstall() {
        Bridges.uninstall();
    }

    @Test
    void aCuriosSlotTakesTheTreesAttributeAndWornCuriosCountAsCarriedMeetHasCurioAndRecheckBorrowedNodes() {
        // The lender is registered before the host starts. It lends bridgetest:charm only while a
        // golden apple is worn in an extra slot, and the last part of the test relies on that to
        // see the build recompiled.
        BorrowedNodes.registerLender(player -> WornItems.inExtraSlots(player).stream()
                .anyMatch(stack -> stack.is(Items.GOLDEN_APPLE)) ? List.of("bridgetest:charm") : List.of());
        try (TestHost game = Bridges.start(8, "curios")) {
            ServerPlayer player = game.player();
            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).orElseThrow();
            // The ring slot count goes from one, to two after the curios sign, and back to one
            // after switching to the_hare. This shows the extra slot comes from the sign's
            // attribute and leaves with it.
            assertEquals(1, curios.getSlots("ring"));
            Bridges.sign(game, "curios");
            assertEquals(2, curios.getSlots("ring"));
            game.command("/celestialskilltree sign set " + TestHost.PLAYER + " celestialskilltree:the_hare");
            assertEquals(1, curios.getSlots("ring"));

            Condition wearsALightWeapon = new Condition("has_curio", Map.of("tag", "celestialskilltree:light_weapons"));
            // The has_curio condition fails while the ring slot is empty. It holds once an iron
            // sword sits there, and that same stack must also appear in carriedBy.
            assertFalse(EffectEngine.holds(player, wearsALightWeapon, null));
            ItemStack sword = new ItemStack(Items.IRON_SWORD);
            curios.setEquippedCurio("ring", 0, sword);
            assertTrue(EffectEngine.holds(player, wearsALightWeapon, null));
            assertTrue(WornItems.carriedBy(player).contains(sword));

            CompiledBuild before = EffectEngine.build(player);
            curios.setEquippedCurio("charm", 0, new ItemStack(Items.GOLDEN_APPLE));
            // assertNotSame compares identity. Equipping the apple in the charm slot must make
            // build return a new CompiledBuild, which shows the borrowed nodes were rechecked.
            assertNotSame(before, EffectEngine.build(player));
        }
    }

    @Test
    void charmsInsideAPandoraHolderOnACuriosSlotCountAsWorn() {
        try (TestHost game = Bridges.start(9, "curios", "pandora")) {
            ItemStack charm = new ItemStack(Items.GOLDEN_APPLE);
            ItemStack holder = new ItemStack(Items.SHIELD);
            // The charm is listed in the holder's ITEMS component, and the holder goes in the
            // pandora slot. inExtraSlots must look inside the holder and return the charm stack
            // itself.
            holder.set(IPandoraHolder.ITEMS, List.of(charm));
            CuriosApi.getCuriosInventory(game.player()).orElseThrow().setEquippedCurio("pandora", 0, holder);
            assertTrue(WornItems.inExtraSlots(game.player()).contains(charm));
        }
    }

    @Test
    void experienceARelicGainsIsSharedWithItsBearerAndFeedsALivingFragment() {
        try (TestHost game = Bridges.start(10, "relics")) {
            ServerPlayer player = game.player();
            ItemStack fragment = new ItemStack(ModItems.LIVING_FRAGMENT.get());
            player.getInventory().setItem(0, fragment);
            NeoForge.EVENT_BUS.post(new ExperienceAddEvent(player, 10)); // a quarter: 2, and half a point carried over
            // A quarter of 2 is 0.5, which joins the carried 0.5 to make one more point, so the
            // total is 2 + 1 = 3.
            NeoForge.EVENT_BUS.post(new ExperienceAddEvent(player, 2));
            assertEquals(3, player.totalExperience);
            // The fragment sits in inventory slot 0, and its growth must count the same 3 the
            // bearer gained.
            assertEquals(3, fragment.get(DataComponents.CUSTOM_DATA).copyTag().getInt("growth"));
        }
    }

    @Test
    void enigmaticScrollsReliquaryMedallionsAndXpetrifiedOrbsPayForPoints() {
        try (TestHost game = Bridges.start(11, "enigmaticlegacyplus", "reliquary", "forbidden_arcanus")) {
            ServerPlayer player = game.player();
            ItemStack scroll = new ItemStack(item("enigmaticlegacyplus:xp_scroll"));
            scroll.set(component("enigmaticlegacyplus:xp_stored", Codec.LONG), 40L);
            ItemStack medallion = new ItemStack(item("reliquary:hero_medallion"));
            medallion.set(component("reliquary:experience", Codec.INT), 40);
            // The wallet totals 40 from the scroll, 40 from the medallion and 3 × 30 from the
            // orbs, giving 170. Orb essence therefore counts once per item in the stack.
            ItemStack orbs = new ItemStack(item("forbidden_arcanus:xpetrified_orb"), 3);
            orbs.set(EssenceHelper.ESSENCE_DATA, Map.of(EssenceType.EXPERIENCE, 30));
            List.of(scroll, medallion, orbs).forEach(player.getInventory()::add);
            long stored = XpWallets.stored(player);
            assertEquals(170, stored);

            // The purchase goes through the client request path with the current state revision.
            // It takes effect only once the host delivers it.
            ClientRequests.send(new Payloads.BuyPoint(ClientRequests.newRequest(),
                    ClientSkillState.state().orElseThrow().stateRevision(), 1));
            game.host().deliver();
            assertEquals(1, ModAttachments.state(player).purchasedPoints());
            // The spent amount is the XP that left the items beyond what remains in the player's
            // own balance. It must be positive and below 170, meaning the point was paid from the
            // items without draining all of them.
            long spent = stored - XpWallets.stored(player) - XpMath.balance(player.experienceLevel, player.experienceProgress);
            assertTrue(spent > 0 && spent < stored, "paid " + spent);
        }
    }

    @Test
    void wearingTheCursedRingLendsPointsAndTakingItOffTakesThemBackResettingASpentBuild() {
        try (TestHost game = Bridges.start(12, "enigmaticlegacyplus", "curios")) {
            ServerPlayer player = game.player();
            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).orElseThrow();
            curios.setEquippedCurio("ring", 0, new ItemStack(item("enigmaticlegacyplus:cursed_ring")));
            // Twenty ticks after the ring is equipped, the lent points must show as exactly
            // CURSED_RING_POINTS available.
            game.tick(20);
            PlayerSkillState state = ModAttachments.state(player);
            assertEquals(ServerConfig.CURSED_RING_POINTS.get(), state.availablePoints());
            SkillGraphSnapshot graph = SkillTreeManager.graph().orElseThrow();
            game.host().command("/celestialskilltree unlock " + TestHost.PLAYER + " " + graph.roots().getFirst());
            // The stream is lazy, so takeWhile rechecks the points before each unlock command.
            // Unlocks stop right after the first command that spends a point.
            graph.ids().stream().sorted().takeWhile(node -> state.availablePoints() == ServerConfig.CURSED_RING_POINTS.get())
                    .forEach(node -> game.host().command("/celestialskilltree unlock " + TestHost.PLAYER + " " + node));
            assertTrue(state.availablePoints() < ServerConfig.CURSED_RING_POINTS.get());

            // Removing the ring and ticking again must take the lent points back to zero. Because
            // they were spent, every allocation must also be cleared.
            curios.setEquippedCurio("ring", 0, ItemStack.EMPTY);
            game.tick(20);
            assertEquals(0, state.availablePoints());
            assertTrue(state.orderedAllocations().isEmpty());
        }
    }

    /**
     * Returns the item already registered under the id, or registers a plain item there. A second
     * call with the same id returns that first item.
     */
    private static Item item(String id) {
        ResourceLocation key = ResourceLocation.parse(id);
        return BuiltInRegistries.ITEM.getOptional(key)
                .orElseGet(() -> Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties())));
    }

    @SuppressWarnings("unchecked")
    private static <T> DataComponentType<T> component(String id, Codec<T> codec) {
        ResourceLocation key = ResourceLocation.parse(id);
        return (DataComponentType<T>) BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(key).orElseGet(() -> Registry.register(
                BuiltInRegistries.DATA_COMPONENT_TYPE, key, DataComponentType.<T>builder().persistent(codec).build()));
    }
}
