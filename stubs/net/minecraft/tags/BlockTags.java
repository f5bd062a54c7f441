// Stand-in for Minecraft's BlockTags: only what this mod calls.
package net.minecraft.tags;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Each tag comes with the members vanilla's built-in data pack gives it (of the blocks this stand-in has). */
public interface BlockTags {
    TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe", "stone");

    /**
     * This fills the tag with its members in code, while vanilla only creates the key and takes
     * the members from loaded data packs.
     */
    private static TagKey<Block> create(String name, String... builtIn) {
        TagKey<Block> tag = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
        BuiltInRegistries.BLOCK.addBuiltInTagEntries(tag, List.of(builtIn).stream().map(id -> "minecraft:" + id).toList());
        return tag;
    }
}
