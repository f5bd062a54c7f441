// Stand-in for Minecraft's DamageTypeTags: only what this mod calls.
package net.minecraft.tags;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** Each tag comes with the members vanilla's built-in data pack gives it (of the damage types this stand-in has). */
public interface DamageTypeTags {
    TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability", "out_of_world", "generic_kill");
    TagKey<DamageType> IS_FIRE = create("is_fire", "in_fire", "on_fire", "lava");
    TagKey<DamageType> IS_PROJECTILE = create("is_projectile", "arrow", "trident", "mob_projectile", "thrown");

    /**
     * This fills the tag with its members in code, while vanilla only creates the key and takes
     * the members from loaded data packs.
     */
    private static TagKey<DamageType> create(String name, String... builtIn) {
        TagKey<DamageType> tag = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
        BuiltInRegistries.registry(Registries.DAMAGE_TYPE).addBuiltInTagEntries(tag,
                List.of(builtIn).stream().map(id -> "minecraft:" + id).toList());
        return tag;
    }
}
