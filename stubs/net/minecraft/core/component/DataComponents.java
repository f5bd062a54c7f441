// Stand-in for Minecraft's DataComponents: only what this mod calls.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    /**
     * These four types get no codec here, so they are not persistent, while Minecraft saves each
     * of them with the item.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<FoodProperties> FOOD = register("food");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", com.mojang.serialization.Codec.INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", com.mojang.serialization.Codec.INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", com.mojang.serialization.Codec.INT);
    public static final DataComponentType<net.minecraft.world.item.Rarity> RARITY = register("rarity");

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name),
                DataComponentType.<T>builder().build());
    }

    private static <T> DataComponentType<T> register(String name, com.mojang.serialization.Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name),
                DataComponentType.<T>builder().persistent(codec).build());
    }
}
