// Stand-in for Minecraft's block state Property: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public abstract Collection<T> getPossibleValues();

    public abstract Class<T> getValueClass();

    @Override
    public String toString() { return name; }
}
