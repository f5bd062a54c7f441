// Stand-in for Minecraft's Items: only what this mod calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item COBWEB = register("cobweb", new BlockItem(Blocks.COBWEB, new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    /**
     * This is a plain Item with durability only, without the attack modifiers or tool component of
     * Minecraft's iron sword.
     */
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe",
            new DiggerItem(BlockTags.MINEABLE_WITH_PICKAXE, new Item.Properties().durability(250)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)) {
        @Override
        public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BLOCK; }
    });
    public static final Item POTION = register("potion",
            new PotionItem(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    /**
     * Left at common rarity here, where Minecraft's golden apple is rare.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().component(DataComponents.FOOD,
            new FoodProperties(4, 9.6F, true, 1.6F, List.of(
                    new FoodProperties.PossibleEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1), 1.0F),
                    new FoodProperties.PossibleEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 0), 1.0F))))));

    private Items() {}

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
