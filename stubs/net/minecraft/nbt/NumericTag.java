// Stand-in for Minecraft's NumericTag: only what this mod calls.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();

    @Override
    default Tag copy() {
        return this;
    }

    @Override
    default String getAsString() {
        return getAsNumber().toString();
    }

    default long getAsLong() {
        return getAsNumber().longValue();
    }

    default int getAsInt() {
        return getAsNumber().intValue();
    }

    default byte getAsByte() {
        return getAsNumber().byteValue();
    }

    default double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    default float getAsFloat() {
        return getAsNumber().floatValue();
    }
}
