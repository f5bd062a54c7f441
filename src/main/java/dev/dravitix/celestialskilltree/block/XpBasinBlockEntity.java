package dev.dravitix.celestialskilltree.block;

import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.registry.ModBlocks;
import dev.dravitix.celestialskilltree.registry.ModItems;
import dev.dravitix.celestialskilltree.server.CommunityTree;
import dev.dravitix.celestialskilltree.server.FluidXpWallet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The XP basin's state: a liquid XP tank, an output slot, and the absorbed counter.
 *
 * <p>Each server tick drains the tank into the counter ({@link ServerConfig#LIQUID_XP_MB_PER_POINT}
 * mb are a single XP point). A community basin donates the counter to the community tree; any
 * other basin condenses it into star fragments.
 */
public final class XpBasinBlockEntity extends BlockEntity {
  /**
   * Tank capacity: four buckets.
   */
  private static final int TANK_CAPACITY_MB = 4_000;

  /**
   * How often a {@link ModBlocks#COMMUNITY_BASIN} donates to the community tree: every five
   * seconds, not every tick.
   */
  private static final int DONATION_PERIOD_TICKS = 100;

  private static final String TANK_KEY = "tank";
  private static final String OUTPUT_KEY = "output";
  private static final String ABSORBED_KEY = "absorbed_mb";

  /**
   * The tank accepts only the mod's liquid XP, so a fill with any other fluid is refused.
   */
  private final FluidTank tank = new FluidTank(TANK_CAPACITY_MB,
      fluid -> fluid.is(FluidXpWallet.EXPERIENCE)) {
    @Override
    protected void onContentsChanged() {
      // This marks the block entity dirty so that the new tank contents get saved.
      setChanged();
    }
  };

  /**
   * One slot, extraction only: insertion is refused.
   */
  private final ItemStackHandler output = new ItemStackHandler(1) {
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
      // Handing back the whole stack means nothing was inserted. Extraction still works, and
      // setStackInSlot goes around this, which lets condense grow the stack.
      return stack;
    }

    @Override
    protected void onContentsChanged(int slot) {
      setChanged();
    }
  };

  /**
   * This holds millibuckets already drained from the tank but not yet turned into a fragment or
   * donated. It is saved with the block.
   */
  private long absorbedMb;

  public XpBasinBlockEntity(BlockPos pos, BlockState state) {
    super(ModBlocks.XP_BASIN_ENTITY.get(), pos, state);
  }

  public FluidTank tank() {
    return tank;
  }

  public IItemHandler output() {
    return output;
  }

  public long absorbedMb() {
    return absorbedMb;
  }

  // --- Logic ----------------------------------------------------------------

  public static void serverTick(Level level, BlockPos pos, BlockState state, XpBasinBlockEntity basin) {
    int perPoint = ServerConfig.LIQUID_XP_MB_PER_POINT.get();
    // A value of zero switches the basin off entirely. It also keeps donate from dividing by zero.
    if (perPoint == 0) {
      return;
    }

    if (basin.donates()) {
      basin.donate(level, perPoint);
    } else {
      basin.condense(perPoint);
    }
  }

  /**
   * Drain the tank into the absorbed counter and turn a fragment's worth of it into a star
   * fragment in the output slot. Stops draining while the slot is full.
   */
  private void condense(int perPoint) {
    // The cast to long comes before the multiply so the product cannot overflow int. For example,
    // 30 XP per fragment at 20 mb per point needs 600 mb.
    long neededMb = (long) ServerConfig.CONDENSER_XP_PER_FRAGMENT.get() * perPoint;
    boolean hasRoom = output.getStackInSlot(0).getCount() < output.getSlotLimit(0);
    if (neededMb == 0 || !hasRoom) {
      return; // nothing condenses, XP stays liquid
    }

    // drain returns what it actually removed, so an empty tank adds nothing.
    absorbedMb += tank.drain(ServerConfig.BASIN_MB_PER_TICK.get(), IFluidHandler.FluidAction.EXECUTE)
        .getAmount();
    // At most one fragment forms per tick, and any surplus carries over to later ticks.
    if (absorbedMb >= neededMb) {
      absorbedMb -= neededMb;
      ItemStack grown = output.getStackInSlot(0).isEmpty()
          ? new ItemStack(ModItems.STAR_FRAGMENT.get())
          : output.getStackInSlot(0).copyWithCount(output.getStackInSlot(0).getCount() + 1);
      output.setStackInSlot(0, grown);
    }
  }

  /**
   * Whether this is a community basin, which donates instead of condensing.
   */
  public boolean donates() {
    return getBlockState().is(ModBlocks.COMMUNITY_BASIN.get());
  }

  /**
   * Drain the tank only while the community tree still needs more than is absorbed, and
   * contribute the absorbed points every {@link #DONATION_PERIOD_TICKS} ticks.
   */
  private void donate(Level level, int perPoint) {
    // The tank drains only while the tree's remaining need is above what is already absorbed. For
    // example, with 10 points left at 20 mb per point, draining stops at 200 mb and the rest stays
    // liquid.
    if (CommunityTree.remaining(level.getServer()) * perPoint > absorbedMb) {
      absorbedMb += tank.drain(ServerConfig.BASIN_MB_PER_TICK.get(),
          IFluidHandler.FluidAction.EXECUTE).getAmount();
    }
    // Donation happens on a game-time boundary, so it is shared by all basins, and only once at
    // least one whole point has been absorbed.
    boolean donatesNow = level.getGameTime() % DONATION_PERIOD_TICKS == 0 && absorbedMb >= perPoint;
    if (donatesNow) {
      // Only the points the tree accepted are subtracted, and any leftover below one point stays
      // absorbed. For example, 250 mb at 20 mb per point offers 12 points, and if all are taken 10
      // mb remain.
      absorbedMb -= CommunityTree.contribute(level.getServer(), absorbedMb / perPoint) * perPoint;
      setChanged();
    }
  }

  /**
   * Right-click interaction: hand over the fragments if any wait, show the current state
   * otherwise.
   */
  void collect(Player player) {
    // This takes the whole output stack at once.
    ItemStack fragments = output.extractItem(0, output.getSlotLimit(0), false);
    if (!fragments.isEmpty()) {
      ItemHandlerHelper.giveItemToPlayer(player, fragments);
      return;
    }
    // Clamping to at least 1 avoids dividing by zero when processing is switched off.
    int perPoint = Math.max(1, ServerConfig.LIQUID_XP_MB_PER_POINT.get());
    // The count covers liquid still in the tank as well as what has already been absorbed.
    long waiting = (tank.getFluidAmount() + absorbedMb) / perPoint;
    Component status = donates()
        ? Component.translatable(
            "message.celestialskilltree.community_basin.status", waiting)
        : Component.translatable(
            "message.celestialskilltree.stellar_condenser.status", absorbedMb / perPoint,
            ServerConfig.CONDENSER_XP_PER_FRAGMENT.get(), tank.getFluidAmount() / perPoint);
    player.displayClientMessage(status, true);
  }

  /**
   * Drop the output slot's contents at the block.
   */
  void dropContents() {
    if (level != null) {
      // Only the output slot is dropped; the tank fluid and the absorbed counter are lost with the
      // block.
      Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
          output.getStackInSlot(0));
    }
  }

  // --- NBT persistence ------------------------------------------------------

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    tag.put(TANK_KEY, tank.writeToNBT(registries, new CompoundTag()));
    tag.put(OUTPUT_KEY, output.serializeNBT(registries));
    // Saving the counter keeps partial progress toward a fragment or a donation across reloads.
    tag.putLong(ABSORBED_KEY, absorbedMb);
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    // getCompound yields an empty tag when the key is absent, which leaves the tank empty.
    tank.readFromNBT(registries, tag.getCompound(TANK_KEY));
    output.deserializeNBT(registries, tag.getCompound(OUTPUT_KEY));
    // getLong yields 0 for a missing key, so older saves start with nothing absorbed.
    absorbedMb = tag.getLong(ABSORBED_KEY);
  }

}
