// Stand-in for Minecraft's ReadOnlyScoreInfo: only what this mod calls.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
}
