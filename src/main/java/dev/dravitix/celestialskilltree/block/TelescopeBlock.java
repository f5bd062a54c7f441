package dev.dravitix.celestialskilltree.block;

import dev.dravitix.celestialskilltree.network.Payloads;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The telescope: looking through it opens the skill tree under the real sky.
 */
public final class TelescopeBlock extends Block {
  /**
   * A telescope with the given properties.
   */
  public TelescopeBlock(Properties properties) {
    super(properties);
  }

  /**
   * Right-click: the server tells the player's client to start the stargaze view. The screen
   * is not opened here, as this class also loads on a dedicated server.
   */
  @Override
  protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
      Player player, BlockHitResult hit) {
    if (player instanceof ServerPlayer serverPlayer) {
      PacketDistributor.sendToPlayer(serverPlayer, new Payloads.Stargaze());
    }
    return InteractionResult.sidedSuccess(level.isClientSide());
  }
}
