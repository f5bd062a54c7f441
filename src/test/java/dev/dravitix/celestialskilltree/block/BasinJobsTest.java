/*
 * These tests place the XP basin blocks and the telescope at AT in a live test world and use them
 * as a player would. Liquid experience goes in through the block's fluid capability, the server is
 * ticked, and the tests check the tank, the output slot, saved data, drops and chat lines.
 * Interaction goes through use(), which right-clicks the block and then delivers queued payloads
 * to the client. start() registers a foreign liquid experience fluid, tags it as experience and
 * sets the condenser rate; close() shuts the host after each test.
 */
package dev.dravitix.celestialskilltree.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.client.screen.SkillTreeScreen;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.WorldSkillData;
import dev.dravitix.celestialskilltree.registry.ModBlocks;
import dev.dravitix.celestialskilltree.registry.ModItems;
import dev.dravitix.celestialskilltree.server.CommunityTree;
import dev.dravitix.celestialskilltree.server.FluidXpWallet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 19 and 20: the XP basins and the telescope, placed in the world and used as a player would. */
class BasinJobsTest {
    /** Another mod's liquid experience, in {@code #c:experience} as its data pack would put it. */
    private static final ResourceLocation LIQUID_XP = ResourceLocation.fromNamespaceAndPath("create", "experience");
    /**
     * The fluid is looked up first and only registered when absent, so loading the class where the
     * fluid already exists does not register the same id a second time.
     */
    private static final Fluid XP = BuiltInRegistries.FLUID.getOptional(LIQUID_XP)
            .orElseGet(() -> Registry.register(BuiltInRegistries.FLUID, LIQUID_XP, new Fluid() { }));
    /**
     * Every test places its block here; use() aims at this block's top-face centre, x 2.5, y 0.5,
     * z 0.5.
     */
    private static final BlockPos AT = new BlockPos(2, 0, 0);

    private TestHost game;
    private ServerPlayer dev;
    private ServerLevel level;

    @BeforeEach
    void start() {
        // Each test gets a fresh host, which close() shuts down afterwards.
        game = TestHost.start(11);
        dev = game.player();
        level = dev.serverLevel();
        // Only tagged fluids count as experience. Water stays untagged, so the condenser refuses
        // it in the second test.
        BuiltInRegistries.FLUID.addTagEntries(FluidXpWallet.EXPERIENCE, List.of(LIQUID_XP.toString()));
        ServerConfig.CONDENSER_XP_PER_FRAGMENT.set(10); // 200 mB a fragment: ten ticks at 20 mB a tick
    }

    @AfterEach
    void close() {
        game.close();
    }

    @Test
    void liquidXpPouredIntoTheCondenserBecomesStarFragmentsThatUsingItHandsOver() {
        XpBasinBlockEntity condenser = place(ModBlocks.STELLAR_CONDENSER.get());
        // fill returns the amount accepted; all 1000 mB fit in the tank.
        assertEquals(1000, tank(condenser).fill(new FluidStack(XP, 1000), IFluidHandler.FluidAction.EXECUTE));
        // 50 ticks at 20 mB a tick drain 1000 mB, and 1000 / 200 mB a fragment gives exactly five
        // fragments with nothing left over.
        game.tick(50);
        assertEquals(5, condenser.output().getStackInSlot(0).getCount());
        assertEquals(0, tank(condenser).getFluidInTank(0).getAmount());

        // An empty-handed use moves the whole output stack into the player's inventory and empties
        // the slot.
        use();
        assertEquals(5, count(ModItems.STAR_FRAGMENT.get().getDefaultInstance()));
        assertTrue(condenser.output().getStackInSlot(0).isEmpty());
        // With the output empty, a use reports status instead. It shows 0 absorbed because the
        // 1000 mB split evenly into fragments.
        use();
        assertTrue(game.messages().contains(
                "[action bar] Absorbed 0 points; a fragment forms every 10 XP; the tank holds 0 points."));
    }

    @Test
    void theCondenserTakesOnlyExperienceGivesOnlyFragmentsKeepsItsStateAndDropsThemWhenBroken() {
        XpBasinBlockEntity condenser = place(ModBlocks.STELLAR_CONDENSER.get());
        // Water is not in the experience tag, so fill accepts 0 mB.
        assertEquals(0, tank(condenser).fill(new FluidStack(net.minecraft.world.level.material.Fluids.WATER, 1000),
                IFluidHandler.FluidAction.EXECUTE));
        // Of 9000 mB offered, 4000 are taken, which is the tank's capacity.
        assertEquals(4000, tank(condenser).fill(new FluidStack(XP, 9000), IFluidHandler.FluidAction.EXECUTE));
        // The output slot is reached from below, while the tank is reached from above.
        IItemHandler output = Capabilities.ItemHandler.BLOCK.getCapability(condenser, Direction.DOWN);
        ItemStack offered = new ItemStack(ModItems.STAR_FRAGMENT.get());
        // insertItem hands back the whole stack as its remainder, which shows nothing was
        // accepted.
        assertEquals(offered, output.insertItem(0, offered, false), "the output slot takes nothing in");

        // 35 ticks at 20 mB drain 700 mB. That makes three fragments (600 mB) with 100 mB toward
        // the next, and leaves 4000 - 700 = 3300 mB in the tank.
        game.tick(35);
        // A new entity loaded from a full save checks that the tank, the output and the partial
        // progress all survive a save and load.
        XpBasinBlockEntity loaded = new XpBasinBlockEntity(AT, condenser.getBlockState());
        loaded.loadWithComponents(condenser.saveWithFullMetadata(game.server().registryAccess()), game.server().registryAccess());
        assertEquals(List.of(3300, 3, 100L), List.of(loaded.tank().getFluidAmount(),
                loaded.output().getStackInSlot(0).getCount(), loaded.absorbedMb()), "saved with the world and read back");

        // Removing the block spills the output stack as an item entity, which is then searched for
        // within one block of AT.
        level.removeBlock(AT, false);
        List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(AT).inflate(1));
        assertEquals(3, dropped.getFirst().getItem().getCount());
        assertTrue(dropped.getFirst().getItem().is(ModItems.STAR_FRAGMENT.get()));
    }

    @Test
    void theCommunityBasinFeedsTheCommunityProgressUpToItsGoal() {
        XpBasinBlockEntity basin = place(ModBlocks.COMMUNITY_BASIN.get());
        // The community total is set 100 points short of the goal, so the basin needs to supply
        // only those 100.
        long goal = CommunityTree.remaining(game.server());
        game.command("/celestialskilltree community set " + (goal - 100));
        tank(basin).fill(new FluidStack(XP, 4000), IFluidHandler.FluidAction.EXECUTE);
        // At 20 mB a point, the 100 missing points use 2000 mB of the 4000. Once the goal is
        // reached, the basin stops draining.
        game.tick(200);

        assertEquals(goal, WorldSkillData.of(game.server()).communityXp());
        // The client's mirror of the world rules must show the same total as the server's saved
        // data.
        assertEquals(goal, ClientSkillState.worldRules().communityXp());
        assertEquals(2000, tank(basin).getFluidInTank(0).getAmount(), "the basin leaves what the goal does not need");
        assertTrue(game.messages().stream().anyMatch(line -> line.startsWith("The community tree reached")),
                game.messages().toString());
        use();
        // The 2000 mB left is reported as 100 points, again at 20 mB a point.
        assertTrue(game.messages().contains("[action bar] The basin holds 100 points waiting for the community tree."));
    }

    @Test
    void usingTheTelescopeOpensTheTreeUnderTheRealSky() {
        place(ModBlocks.TELESCOPE.get());
        // A pitch of 10 is set so the test can see the telescope tilt the head to -70 and then
        // restore it on close.
        game.client().player.setXRot(10.0F);
        use();
        assertInstanceOf(SkillTreeScreen.class, game.screen());
        assertEquals(-70.0F, game.client().player.getXRot());
        assertTrue(game.screenText().size() > 3, "the chart draws over the sky");
        game.client().pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertEquals(null, game.screen());
        assertEquals(10.0F, game.client().player.getXRot(), "the head comes down again");
    }

    private XpBasinBlockEntity place(Block block) {
        level.setBlockAndUpdate(AT, block.defaultBlockState());
        // Returns null when the block entity is not a basin; the telescope test ignores the
        // result.
        return level.getBlockEntity(AT) instanceof XpBasinBlockEntity basin ? basin : null;
    }

    /** A right-click on the block's top with an empty hand. */
    private void use() {
        level.getBlockState(AT).useWithoutItem(level, dev, new BlockHitResult(new Vec3(2.5, 0.5, 0.5), Direction.UP, AT, false));
        // Delivers queued payloads so that action-bar and chat lines reach the recorded messages.
        game.host().deliver();
    }

    private static IFluidHandler tank(XpBasinBlockEntity basin) {
        // The fluid capability is queried on the top face, matching how liquid is poured in.
        return Capabilities.FluidHandler.BLOCK.getCapability(basin, Direction.UP);
    }

    private int count(ItemStack kind) {
        int count = 0;
        for (int slot = 0; slot < dev.getInventory().getContainerSize(); slot++) {
            ItemStack stack = dev.getInventory().getItem(slot);
            // isSameItem compares only the item type, so fragment stacks in any slot are summed.
            if (ItemStack.isSameItem(stack, kind)) count += stack.getCount();
        }
        return count;
    }
}
