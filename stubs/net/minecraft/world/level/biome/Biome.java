// Stand-in for Minecraft's Biome: only what this mod calls.
package net.minecraft.world.level.biome;

public class Biome {
    private final float temperature;

    public Biome(float temperature) {
        this.temperature = temperature;
    }

    public float getBaseTemperature() { return temperature; }
}
