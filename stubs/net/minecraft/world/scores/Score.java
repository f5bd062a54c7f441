// Stand-in for Minecraft's Score: only what this mod calls.
package net.minecraft.world.scores;

public class Score implements ReadOnlyScoreInfo {
    private int value;
    private boolean locked = true;

    @Override public int value() { return value; }
    public void value(int value) { this.value = value; }
    @Override public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
}
