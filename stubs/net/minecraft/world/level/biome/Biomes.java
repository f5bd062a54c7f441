// Stand-in for Minecraft's Biomes: only what this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = register("plains", 0.8F);
    public static final ResourceKey<Biome> DESERT = register("desert", 2.0F);
    public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains", 0.0F);
    public static final ResourceKey<Biome> OCEAN = register("ocean", 0.5F);

    private Biomes() {}

    private static ResourceKey<Biome> register(String name, float temperature) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        BuiltInRegistries.registry(Registries.BIOME).register(id, new Biome(temperature));
        return ResourceKey.create(Registries.BIOME, id);
    }

    /** The registered holder of a biome key (its tags come from the biome registry's tag table). */
    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        Registry<Biome> registry = BuiltInRegistries.registry(Registries.BIOME);
        return registry.getHolderOrThrow(key);
    }
}
