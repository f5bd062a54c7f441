// Stand-in for Minecraft's DeltaTracker: only what this mod calls.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
