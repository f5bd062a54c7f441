// Stand-in for Minecraft's SoundType: only what this mod calls.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType COPPER = new SoundType();
    public static final SoundType AMETHYST = new SoundType();
    public static final SoundType CROP = new SoundType();
    public static final SoundType COBWEB = new SoundType();
}
