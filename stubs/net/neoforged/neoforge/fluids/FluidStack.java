// Stand-in for NeoForge's FluidStack: only what this mod calls.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0);

    private final Fluid fluid;
    private final int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    /**
     * Null for EMPTY here, and the stored fluid even at zero amount; the game returns the empty
     * fluid for any empty stack.
     */
    public Fluid getFluid() {
        return fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public boolean isEmpty() {
        return fluid == null || amount <= 0;
    }

    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && BuiltInRegistries.FLUID.wrapAsHolder(fluid).is(tag);
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public FluidStack copyWithAmount(int amount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : amount + " mb " + BuiltInRegistries.FLUID.getKey(fluid);
    }
}
