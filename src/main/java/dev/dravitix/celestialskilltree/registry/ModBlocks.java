/*
 * Registers two experience basin blocks, a telescope, a block item for each, and one block entity
 * type shared by both basins. The two basins use the same XpBasinBlock class and the same
 * `basinProperties`, differing only in map colour. Block items are placed on ModItems.ITEMS rather
 * than on this class's registers. `register` binds the block and block entity registers and adds a
 * listener that exposes each basin's tank and output.
 */
package dev.dravitix.celestialskilltree.registry;

import dev.dravitix.celestialskilltree.block.TelescopeBlock;
import dev.dravitix.celestialskilltree.block.XpBasinBlock;
import dev.dravitix.celestialskilltree.block.XpBasinBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Блоки мода: две чаши опыта, телескоп, их предметы и общий тип блок-сущности чаш.
 */
public final class ModBlocks {
    /**
     * The block register creates blocks with the supplied properties through `registerBlock`, all
     * in the "celestialskilltree" namespace.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("celestialskilltree");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "celestialskilltree");

    /** Стелларный конденсатор опыта. */
    public static final DeferredBlock<XpBasinBlock> STELLAR_CONDENSER =
            BLOCKS.registerBlock("stellar_condenser", XpBasinBlock::new, basinProperties(MapColor.COLOR_PURPLE));

    /** Общая чаша опыта. */
    public static final DeferredBlock<XpBasinBlock> COMMUNITY_BASIN =
            BLOCKS.registerBlock("community_basin", XpBasinBlock::new, basinProperties(MapColor.COLOR_CYAN));

    /** Телескоп. */
    public static final DeferredBlock<TelescopeBlock> TELESCOPE = BLOCKS.registerBlock(
            "telescope",
            TelescopeBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(2.0F).sound(SoundType.COPPER).noOcclusion());

    /**
     * The three block items reuse each block's registry name and default item properties.
     */
    public static final DeferredItem<BlockItem> TELESCOPE_ITEM =
            ModItems.ITEMS.registerSimpleBlockItem(TELESCOPE);

    public static final DeferredItem<BlockItem> STELLAR_CONDENSER_ITEM =
            ModItems.ITEMS.registerSimpleBlockItem(STELLAR_CONDENSER);

    public static final DeferredItem<BlockItem> COMMUNITY_BASIN_ITEM =
            ModItems.ITEMS.registerSimpleBlockItem(COMMUNITY_BASIN);

    /**
     * One block entity type is valid on both basin blocks, so both share the tank and output
     * behaviour of XpBasinBlockEntity. The blocks are resolved only when the supplier runs at
     * registration. `build(null)` supplies no data fixer type.
     */
    public static final DeferredHolder<
            BlockEntityType<?>,
            BlockEntityType<XpBasinBlockEntity>> XP_BASIN_ENTITY = BLOCK_ENTITIES.register(
                    "xp_basin",
                    () -> BlockEntityType.Builder.of(
                            XpBasinBlockEntity::new,
                            STELLAR_CONDENSER.get(),
                            COMMUNITY_BASIN.get()).build(null));

    private ModBlocks() {}

    /**
     * Hardness is 3.5 and explosion resistance 6.0. `requiresCorrectToolForDrops` means the block
     * drops nothing when broken without a suitable tool. `noOcclusion` stops the block from hiding
     * its neighbours' faces.
     */
    private static BlockBehaviour.Properties basinProperties(MapColor color) {
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .strength(3.5F, 6.0F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.AMETHYST)
                .noOcclusion();
    }

    /**
     * Only the block and block entity registers are bound here; the block items depend on the
     * ModItems register being bound.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(ModBlocks::capabilities);
    }

    /** Открывает бак опыта и выходной инвентарь чаши как capabilities с любой стороны. */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Both handlers ignore the side, so the same tank and the same output inventory are
        // returned for every face, including a null side.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                XP_BASIN_ENTITY.get(),
                (be, side) -> be.tank());
        // The item capability exposes only the basin's output inventory.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                XP_BASIN_ENTITY.get(),
                (be, side) -> be.output());
    }
}
