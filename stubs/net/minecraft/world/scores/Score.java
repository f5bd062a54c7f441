// Stand-in for Minecraft's Score: only what this mod calls.
package net.minecraft.world.scores;

public class Score implements ReadOnlyScoreInfo {
    private int value;

    @Override public int value() { return value; }
    public void value(int value) { this.value = value; }
}
