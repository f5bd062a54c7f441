/*
 * Learns trial keystones from the test pack and reads the resulting attribute values off the
 * player: fixed amounts, caps, a conditional bonus that follows the main-hand item, and how the
 * server config's multipliers scale amounts and caps. It also checks that a reset removes only the
 * tree's modifiers, leaving another mod's in place. Finally, after a restart, the modifiers are
 * applied again at login.
 */
package dev.dravitix.celestialskilltree.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.registry.ModAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Job 22: the build's attribute modifiers on the player. */
class AttributeJobsTest {

    @Test
    void aLearnedKeystonesAttributesAreOnThePlayerCappedAndItsConditionalFollowsTheHeldItem() {
        try (TestHost game = TestHost.start(22, Trials.PACK)) {
            ServerPlayer player = game.player();
            Trials.learn(game, "bulwark");

            // Max health drops from the player's base of 20 to 16.
            assertEquals(16.0, player.getAttributeValue(Attributes.MAX_HEALTH), 1e-9);
            assertEquals(16.0f, player.getHealth()); // clamped down to the lowered maximum
            assertEquals(3.0, player.getAttributeValue(Attributes.ARMOR), 1e-9);
            // The tree's modifier id is built from the attribute's id, with dots for the path
            // separator, and the operation.
            assertNotNull(player.getAttribute(Attributes.ARMOR)
                    .getModifier(ResourceLocation.parse("celestialskilltree:tree/minecraft.generic.armor.add_value")));
            assertEquals(0.3, player.getAttributeValue(ModAttributes.DODGE_CHANCE), 1e-9); // 1.0 capped at dodgeChance
            assertEquals(0.1 * 1.5, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9); // +80 % capped at +50 %

            // The baseline is read before the sword is equipped; each change of held item is
            // followed by a tick before the value is read.
            double unarmed = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD)); // a light weapon
            game.tick(1);
            assertEquals(unarmed + 3.0, player.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
            player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            game.tick(1);
            assertEquals(unarmed, player.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
        }
    }

    @Test
    void theConfigScalesAmountsAndCapsAResetTakesOffOnlyTheTreesModifiersAndALoginPutsThemBack() {
        try (TestHost game = TestHost.start(23, Trials.PACK)) {
            ServerPlayer player = game.player();
            // A transient modifier from another namespace, which the reset must leave alone.
            AttributeModifier foreign = new AttributeModifier(ResourceLocation.parse("othermod:plate"), 2.0,
                    AttributeModifier.Operation.ADD_VALUE);
            player.getAttribute(Attributes.ARMOR).addTransientModifier(foreign);
            // Halving amounts and doubling caps gives: max health 20 - 4×0.5 = 18, armor 3×0.5 + 2
            // foreign = 3.5, and dodge 1.0×0.5 = 0.5, under the doubled 0.6 cap.
            ServerConfig.ATTRIBUTE_MULTIPLIER.set(0.5);
            ServerConfig.CAP_MULTIPLIER.set(2.0);
            Trials.learn(game, "bulwark");
            assertEquals(18.0, player.getMaxHealth(), 1e-6);
            assertEquals(3.5, player.getAttributeValue(Attributes.ARMOR), 1e-9);
            assertEquals(0.5, player.getAttributeValue(ModAttributes.DODGE_CHANCE), 1e-9); // under the doubled cap
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            game.tick(1);
            // The conditional modifier's id is derived from a cond prefix and the node's effect
            // reference, here the effect at index 4 of the bulwark node.
            assertNotNull(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(EffectEngine.modifierId("cond",
                    "effecttest:trial/bulwark#4")));

            // After the reset, max health is back to 20, armor is 2 from the foreign modifier
            // alone, dodge is 0, and the conditional modifier is gone.
            game.command("/celestialskilltree reset " + TestHost.PLAYER);
            assertEquals(20.0, player.getMaxHealth(), 1e-6);
            assertEquals(2.0, player.getAttributeValue(Attributes.ARMOR), 1e-9);
            assertEquals(0.0, player.getAttributeValue(ModAttributes.DODGE_CHANCE), 1e-9);
            assertNull(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(EffectEngine.modifierId("cond",
                    "effecttest:trial/bulwark#4")));

            Trials.learn(game, "bulwark");
            try (TestHost again = game.restart()) { // transient modifiers, applied anew at login (configs at defaults)
                // These equal the first test's unscaled values, showing that login applied the
                // whole build again.
                assertEquals(3.0, again.player().getAttributeValue(Attributes.ARMOR), 1e-9);
                assertEquals(0.3, again.player().getAttributeValue(ModAttributes.DODGE_CHANCE), 1e-9);
            }
        }
    }
}
