// Stand-in for Minecraft's Biomes: only what this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = register("plains");

    private Biomes() {}

    private static ResourceKey<Biome> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // Minecraft only creates the key; biomes load from data.
        BuiltInRegistries.registry(Registries.BIOME).register(id, new Biome());
        return ResourceKey.create(Registries.BIOME, id);
    }

    /** The registered holder of a biome key (its tags come from the biome registry's tag table). */
    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        Registry<Biome> registry = BuiltInRegistries.registry(Registries.BIOME);
        return registry.getHolderOrThrow(key);
    }
}
