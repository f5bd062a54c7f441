// Stand-in for Minecraft's DamageTypes: only what this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = register("in_fire");
    ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt");
    ResourceKey<DamageType> ON_FIRE = register("on_fire");
    ResourceKey<DamageType> LAVA = register("lava");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world");
    ResourceKey<DamageType> GENERIC = register("generic");
    ResourceKey<DamageType> MAGIC = register("magic");
    ResourceKey<DamageType> MOB_ATTACK = register("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack");
    ResourceKey<DamageType> ARROW = register("arrow");
    ResourceKey<DamageType> TRIDENT = register("trident");
    ResourceKey<DamageType> MOB_PROJECTILE = register("mob_projectile");
    ResourceKey<DamageType> THROWN = register("thrown");
    ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic");
    ResourceKey<DamageType> EXPLOSION = register("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion");
    ResourceKey<DamageType> GENERIC_KILL = register("generic_kill");

    /**
     * In Minecraft these are only keys and the damage types come from data, but this stub also
     * registers an empty DamageType under each name as the interface loads.
     */
    private static ResourceKey<DamageType> register(String name) {
        Registry<DamageType> registry = BuiltInRegistries.registry(Registries.DAMAGE_TYPE);
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        registry.register(id, new DamageType());
        return ResourceKey.create(Registries.DAMAGE_TYPE, id);
    }
}
