// Stand-in for Minecraft's DiggerItem: only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DiggerItem extends Item {
    private final TagKey<Block> mineable;

    public DiggerItem(TagKey<Block> mineable, Properties properties) {
        super(properties);
        this.mineable = mineable;
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Only the tag is checked in this stub; the game also requires the tool's tier to suit the
        // block.
        return state.is(mineable);
    }
}
