// Stand-in for Minecraft's ScoreAccess: only what this mod calls.
package net.minecraft.world.scores;

public interface ScoreAccess {
    int get();

    void set(int value);
}
