package dev.dravitix.celestialskilltree.block;

import com.mojang.serialization.MapCodec;

import dev.dravitix.celestialskilltree.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * An XP basin: the Stellar Condenser and the Community Basin share this block. Its
 * {@link XpBasinBlockEntity} tells the two apart by the block it sits in.
 */
public final class XpBasinBlock extends BaseEntityBlock {
  /**
   * The block's codec: a basin has no fields beyond its properties.
   */
  public static final MapCodec<XpBasinBlock> CODEC = simpleCodec(XpBasinBlock::new);

  /**
   * A basin with the given properties.
   */
  public XpBasinBlock(Properties properties) {
    super(properties);
  }

  @Override
  protected MapCodec<? extends BaseEntityBlock> codec() {
    return CODEC;
  }

  /**
   * Drawn with its block model (an entity block is invisible by default).
   */
  @Override
  protected RenderShape getRenderShape(BlockState state) {
    return RenderShape.MODEL;
  }

  /**
   * A fresh, empty basin state.
   */
  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new XpBasinBlockEntity(pos, state);
  }

  /**
   * On the server the basin ticks through {@link XpBasinBlockEntity#serverTick}; the client
   * has nothing to tick.
   */
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
      BlockEntityType<T> type) {
    return level.isClientSide()
        ? null
        : createTickerHelper(type, ModBlocks.XP_BASIN_ENTITY.get(), XpBasinBlockEntity::serverTick);
  }

  /**
   * Right-click: the server hands over the fragments or shows the basin's state.
   */
  @Override
  protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
      Player player, BlockHitResult hit) {
    if (!level.isClientSide() && level.getBlockEntity(pos) instanceof XpBasinBlockEntity basin) {
      basin.collect(player);
    }
    return InteractionResult.sidedSuccess(level.isClientSide());
  }

  /**
   * When the basin is really replaced (not just its state), its fragments drop at the block.
   */
  @Override
  protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
      boolean movedByPiston) {
    if (!state.is(newState.getBlock())
        && level.getBlockEntity(pos) instanceof XpBasinBlockEntity basin) {
      basin.dropContents();
    }
    super.onRemove(state, level, pos, newState, movedByPiston);
  }
}
