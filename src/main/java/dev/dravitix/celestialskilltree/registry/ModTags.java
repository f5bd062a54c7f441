/*
 * Defines tag keys the mod reads. The fixed keys cover items, damage types, blocks and entity
 * types, all in the celestialskilltree namespace. Creating a key only names a tag: which entries
 * belong to it comes from data. The four public helpers instead parse a full id string given by
 * the caller. ResourceLocation.parse fills in the minecraft namespace when none is given, and
 * throws on invalid characters.
 */
package dev.dravitix.celestialskilltree.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/** Tag keys this mod reads, plus helpers that parse arbitrary tag ids. */
public final class ModTags {
    private ModTags() {}

    public static final TagKey<Item> BONUS_HARVEST = item("bonus_harvest");

    /**
     * Built inline rather than through a helper, but it yields the same kind of key the helpers
     * would.
     */
    public static final TagKey<DamageType> MAGIC =
            TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("celestialskilltree", "magic"));
    /** Damage that counts as a projectile hit. */
    public static final TagKey<DamageType> COUNTS_AS_PROJECTILE =
            TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("celestialskilltree", "counts_as_projectile"));
    public static final TagKey<DamageType> SPELL_DAMAGE =
            TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("celestialskilltree", "spell_damage"));
    public static final TagKey<DamageType> MACHINE_DAMAGE =
            TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("celestialskilltree", "machine_damage"));

    /** Blocks counted as spawners. */
    public static final TagKey<Block> COUNTS_AS_SPAWNER =
            TagKey.create(Registries.BLOCK,
                    ResourceLocation.fromNamespaceAndPath("celestialskilltree", "counts_as_spawner"));

    /**
     * Each entity-type key goes through entityType, so all of them share the celestialskilltree
     * namespace.
     */
    public static final TagKey<EntityType<?>> NEVER_CONSTELLATED = entityType("never_constellated");
    public static final TagKey<EntityType<?>> ALWAYS_DROPS_FRAGMENT = entityType("always_drops_fragment");
    public static final TagKey<EntityType<?>> FIRST_KILL_FRAGMENT = entityType("first_kill_fragment");
    public static final TagKey<EntityType<?>> RITUAL_CONSTELLATED = entityType("ritual_constellated");
    public static final TagKey<EntityType<?>> INHERITS_TREE = entityType("inherits_tree");

    private static TagKey<EntityType<?>> entityType(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("celestialskilltree", name));
    }

    /** Parses an arbitrary entity-type tag id. */
    public static TagKey<EntityType<?>> entityTypeTag(String id) {
        // For example, "foo:bar" gives namespace foo and path bar, while plain "bar" gives
        // minecraft:bar. An id with characters ResourceLocation rejects, such as uppercase
        // letters, throws instead of returning.
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.parse(id));
    }

    /** Parses an arbitrary damage-type tag id. */
    public static TagKey<DamageType> damageTag(String id) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.parse(id));
    }

    /** Parses an arbitrary biome tag id. */
    public static TagKey<Biome> biomeTag(String id) {
        return TagKey.create(Registries.BIOME, ResourceLocation.parse(id));
    }

    /**
     * Used only for BONUS_HARVEST. Callers with a full id use itemTag instead.
     */
    private static TagKey<Item> item(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("celestialskilltree", name));
    }

    /** Parses an arbitrary item tag id. */
    public static TagKey<Item> itemTag(String id) {
        return TagKey.create(Registries.ITEM, ResourceLocation.parse(id));
    }
}
