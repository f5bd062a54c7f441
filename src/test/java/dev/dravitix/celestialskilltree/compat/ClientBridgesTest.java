/*
 * Checks the client-side bridges to Supplementaries globes, Enhanced Boss Bars styles, Player
 * Animator gestures and the Apothic and Pufferfish attributes. Each test starts its world through
 * Bridges.start, which names the given mods as loaded, and the AfterEach leaves the mod list
 * naming the base mods only. The last test starts with no extra mods and checks that the globe,
 * boss bar, gesture and attribute hooks all stay off and that the host logs no errors.
 */
package dev.dravitix.celestialskilltree.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nakuring.enhancedbossbars.BossBars;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.effects.AttributeAliases;
import dev.dravitix.celestialskilltree.registry.ModAttributes;
import dev.dravitix.celestialskilltree.registry.ModItems;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.List;
import java.util.Map;

import net.mehvahdjukaar.supplementaries.client.GlobeManager;
import net.mehvahdjukaar.supplementaries.client.GlobeRenderData;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientBridgesTest {
    /**
     * The animation layer index where the orb's gesture is looked for; both orb checks read this
     * same layer.
     */
    private static final int GESTURE_LAYER = 4200;

    /**
     * Bridges registers each bridge only once per JVM, so resetting the mod list is what keeps a
     * later test from running with this test's mods.
     */
    @AfterEach
    void uninstall() {
        Bridges.uninstall();
    }

    @Test
    void aGlobeNamedCelestialFollowsTheSkyEventAndComesBackAfterSupplementariesReloads() {
        try (TestHost game = Bridges.start(17, "supplementaries")) {
            // The globe is only looked up after 100 ticks, which gives the bridge time to add it.
            game.tick(100);
            GlobeRenderData globe = GlobeManager.byName("Celestial");
            assertEquals(GlobeManager.Model.GLOBE, globe.getModel());
            assertEquals(globeTexture("celestial"), globe.getTexture());
            game.command("/celestialskilltree eclipse start");
            game.tick(1);
            // The eclipse texture is read through other names that the test expects to reach the
            // same globe.
            assertEquals(globeTexture("celestial_eclipse"), GlobeManager.byName("globo celeste").getTexture());

            // Refreshing drops the globes as a Supplementaries reload would; after another 100
            // ticks the bridge has added the globe back.
            GlobeManager.refresh();
            game.tick(100);
            assertEquals(globeTexture("celestial_eclipse"), GlobeManager.byName("celeste").getTexture());
        }
    }

    @Test
    void enhancedBossBarsGetsTheConstellatedStyleWhenLoadingCompletes() {
        try (TestHost game = Bridges.start(18, "enhancedbossbars")) {
            // Posting the load-complete event on the mod bus is what makes the bridge add its
            // style.
            game.host().mod.modBus.post(new FMLLoadCompleteEvent());
            BossBars style = BossBars.BossBarsMap.get("Constellated");
            assertEquals(BossBars.BossBarColors.get("purple"), style.progress());
            assertEquals(ResourceLocation.parse("celestialskilltree:textures/gui/boss_bars/constellated.png"), style.overlay());
            // The name-to-translation map is only reachable by reflection, so it is read through a
            // hidden static field.
            Map<String, String> names = Reflection.hiddenStaticField("com.nakuring.enhancedbossbars.EnhancedBossBars",
                    "BossNametoTranslatable");
            assertEquals("bossbar.celestialskilltree.constellated", names.get("Constellated"));
        }
    }

    @Test
    void usingTheOrbPlaysItsGestureThroughPlayerAnimator() {
        try (TestHost game = Bridges.start(19, "playeranimator")) {
            // The orb is used on the server, and deliver carries the resulting packets to the
            // client before the layer is read.
            ModItems.ORB_OF_RECONFIGURATION.get().use(game.player().level(), game.player(), InteractionHand.MAIN_HAND);
            game.host().deliver();
            KeyframeAnimationPlayer playing = PlayerAnimationAccess.getPlayerAnimLayer(game.client().player).getLayer(GESTURE_LAYER);
            assertEquals(ResourceLocation.parse("celestialskilltree:use_orb"), playing.animation().id());
            // While the gesture plays the usual arm swing is off; with no animator mod the last
            // test sees the swing instead.
            assertFalse(game.client().player.swinging);
        }
    }

    @Test
    void withApothicAndPufferfishAttributesTheTreesStatsRaiseTheirAttributes() {
        // The attributes are registered before the world starts, so players created in it carry
        // them.
        Holder<Attribute> apothicCrit = attribute("apothic_attributes:crit_chance");
        Holder<Attribute> puffishRanged = attribute("puffish_attributes:ranged_damage");
        try (TestHost game = Bridges.start(20, "apothic_attributes", "puffish_attributes")) {
            Bridges.sign(game, "apothic_attributes");
            ServerPlayer player = game.player();
            // With the bridges on, the sign's crit bonus goes to Apothic's attribute and the mod's
            // own stays at 0.
            assertEquals(0.1, player.getAttributeValue(apothicCrit), 1e-9);
            assertEquals(0.0, player.getAttributeValue(ModAttributes.CRIT_CHANCE));
            // The ranged bonus goes to Pufferfish's attribute as a multiplier of the base value,
            // and the mod's own projectile stat stays at 0.
            AttributeModifier ranged = player.getAttribute(puffishRanged).getModifiers().iterator().next();
            assertEquals(AttributeModifier.Operation.ADD_MULTIPLIED_BASE, ranged.operation());
            assertEquals(0.0, player.getAttributeValue(ModAttributes.PROJECTILE_DAMAGE));
            // Apothic Attributes wins over Pufferfish's where both have the stat.
            assertEquals("apothic_attributes:mining_speed", AttributeAliases.resolve("celestialskilltree:mining_speed"));
        }
    }

    @Test
    void withoutTheirModsTheBridgesStayOffAndNothingBreaks() {
        // The globe and boss bar state is cleared first so that leftovers from earlier tests in
        // the same JVM cannot pass the checks below.
        GlobeManager.refresh();
        BossBars.BossBarsMap.clear();
        try (TestHost game = Bridges.start(21)) {
            assertEquals(List.of("0 integrations installed:"), game.command("/celestialskilltree integrations"));
            assertTrue(SkillTreeManager.sortedSignIds().stream().noneMatch(sign -> sign.startsWith("bridgetest:")));
            // With no bridge loaded, an alias resolves to the mod's own attribute id.
            assertEquals("celestialskilltree:crit_chance", AttributeAliases.resolve("celestialskilltree:crit_chance"));
            game.tick(100);
            assertNull(GlobeManager.byName("celestial"));
            game.host().mod.modBus.post(new FMLLoadCompleteEvent());
            assertTrue(BossBars.BossBarsMap.isEmpty());
            ModItems.ORB_OF_RECONFIGURATION.get().use(game.player().level(), game.player(), InteractionHand.MAIN_HAND);
            game.host().deliver();
            assertTrue(game.client().player.swinging);
            assertNull(PlayerAnimationAccess.getPlayerAnimLayer(game.client().player).getLayer(GESTURE_LAYER));
            assertTrue(game.host().errors().isEmpty());
        }
    }

    private static ResourceLocation globeTexture(String name) {
        return ResourceLocation.fromNamespaceAndPath("celestialskilltree", "textures/entity/globes/" + name + ".png");
    }

    /** An attribute as its mod registers it and gives it to players. */
    private static Holder<Attribute> attribute(String id) {
        // The registry keeps entries between tests, so an existing holder is reused and a new
        // attribute, default 0 and range -10 to 10, is registered only the first time.
        ResourceLocation key = ResourceLocation.parse(id);
        Holder<Attribute> holder = BuiltInRegistries.ATTRIBUTE.getHolder(key).<Holder<Attribute>>map(found -> found)
                .orElseGet(() -> BuiltInRegistries.ATTRIBUTE.register(key, new RangedAttribute(id, 0.0, -10.0, 10.0)));
        // The player's default attributes are rebuilt from the current set plus this holder, so
        // players spawned afterwards get it.
        DefaultAttributes.put(EntityType.PLAYER,
                new AttributeSupplier.Builder(DefaultAttributes.getSupplier(EntityType.PLAYER)).add(holder).build());
        return holder;
    }
}
