// Stand-in for Minecraft's Blocks: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().noCollission().air()));
    public static final Block STONE = register("stone",
            new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    /**
     * This cobweb is a plain Block in this stub, while the game's cobweb is a WebBlock that slows
     * entities caught in it.
     */
    public static final Block COBWEB = register("cobweb",
            new Block(Properties.of().mapColor(MapColor.WOOL).sound(SoundType.COBWEB).noCollission().requiresCorrectToolForDrops().strength(4.0F)));
    /**
     * Unlike the game's wheat, this one is not given random ticks.
     */
    public static final Block WHEAT = register("wheat",
            new CropBlock(Properties.of().mapColor(MapColor.PLANT).noCollission().strength(0.0F).sound(SoundType.CROP)));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
