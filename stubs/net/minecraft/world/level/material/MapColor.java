// Stand-in for Minecraft's MapColor: only what this mod calls.
package net.minecraft.world.level.material;

/**
 * These are bare markers in this stub, with no id or colour value as the game's have.
 */
public final class MapColor {
    public static final MapColor PLANT = new MapColor();
    public static final MapColor WOOL = new MapColor();
    public static final MapColor STONE = new MapColor();
    public static final MapColor COLOR_ORANGE = new MapColor();
    public static final MapColor COLOR_CYAN = new MapColor();
    public static final MapColor COLOR_PURPLE = new MapColor();

    private MapColor() {}
}
