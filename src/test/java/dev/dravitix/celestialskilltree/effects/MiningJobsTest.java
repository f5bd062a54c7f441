package dev.dravitix.celestialskilltree.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

/** Job 25: the delver keystone's mining speed and tool preservation, harvest bonus and longer potions and meals. */
class MiningJobsTest {

    @Test
    void miningHarvestAndConsumptionFollowTheBuild() {
        try (TestHost game = TestHost.start(25, Trials.PACK)) {
            ServerPlayer player = game.player();
            ServerLevel level = player.serverLevel();
            Trials.learn(game, "delver");
            ItemStack pickaxe = new ItemStack(Items.IRON_PICKAXE);
            player.setItemSlot(EquipmentSlot.MAINHAND, pickaxe);
            BlockState stone = Blocks.STONE.defaultBlockState();
            // The delver keystone raises a pickaxe's speed on stone by half: 6 becomes 9.
            assertEquals(9.0f, NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(player, stone, 6.0f)).getNewSpeed());
            BlockState unripe = Blocks.WHEAT.defaultBlockState(); // not a pickaxe's block
            // Wheat is not a pickaxe block, so its speed stays at 6.
            assertEquals(6.0f, NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(player, unripe, 6.0f)).getNewSpeed());

            // Stone broken 200 times, the pickaxe worn by each as the game wears it: 9 in 10 wears are undone
            // (each settled at the next break or tick); on_block_break gives haste.
            for (int x = 0; x < 200; x++) {
                BlockPos pos = new BlockPos(x, 60, 5);
                level.setBlockAndUpdate(pos, stone);
                NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, stone, player));
                level.removeBlock(pos, false);
                // Wears the tool after the break event, in the same order the game does.
                pickaxe.hurtAndBreak(1, level, player, item -> {});
            }
            // Settles the wear from the last break, which no later break settles.
            game.tick(1);
            assertTrue(pickaxe.getDamageValue() > 0 && pickaxe.getDamageValue() < 60, "worn " + pickaxe.getDamageValue());
            assertTrue(player.hasEffect(MobEffects.DIG_SPEED));

            // A ripe crop the player breaks drops one more of its first #bonus_harvest drop; an unripe one does not.
            BlockState ripe = ((CropBlock) Blocks.WHEAT).getStateForAge(7);
            for (BlockState crop : List.of(ripe, unripe)) {
                // A single wheat drop; the ripe crop's bonus adds one more, giving 2.
                List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(level, 0, 60, 0, new ItemStack(Items.WHEAT))));
                NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, player.blockPosition(), crop, drops, player));
                assertEquals(crop == ripe ? 2 : 1, drops.size());
                assertTrue(drops.getLast().getItem().is(Items.WHEAT));
            }

            // A drunk potion: its beneficial lasting effect lasts half again as long, the harmful one not; on_potion.
            ItemStack potion = new ItemStack(Items.POTION);
            potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.empty(), Optional.empty(), List.of(
                    new MobEffectInstance(MobEffects.REGENERATION, 900), new MobEffectInstance(MobEffects.POISON, 200))));
            // Posting Finish does not drink the potion, so its effects are applied here by hand
            // first.
            potion.get(DataComponents.POTION_CONTENTS).getAllEffects().forEach(effect -> player.addEffect(new MobEffectInstance(effect)));
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(player, potion));
            // 900 ticks lengthened by half gives 1350; poison is harmful and stays at 200.
            assertEquals(1350, player.getEffect(MobEffects.REGENERATION).getDuration());
            assertEquals(200, player.getEffect(MobEffects.POISON).getDuration());
            assertTrue(player.hasEffect(MobEffects.LUCK));

            // A golden apple eaten: the effects it gave while eaten last half again as long; on_eat gives night vision.
            player.removeAllEffects();
            ItemStack apple = new ItemStack(Items.GOLDEN_APPLE);
            // Start comes before the effects are given, so the effects applied while eating are
            // the ones lengthened.
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(player, apple));
            apple.get(DataComponents.FOOD).effects().forEach(effect -> player.addEffect(effect.effect()));
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(player, apple));
            // The golden apple's 100 ticks of regeneration lengthened by half give 150.
            assertEquals(150, player.getEffect(MobEffects.REGENERATION).getDuration());
            // Its 2400 ticks of absorption lengthened by half give 3600.
            assertEquals(3600, player.getEffect(MobEffects.ABSORPTION).getDuration());
            assertTrue(player.hasEffect(MobEffects.NIGHT_VISION));
        }
    }
}
