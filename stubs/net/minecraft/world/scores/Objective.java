// Stand-in for Minecraft's scoreboard Objective: only what this mod calls.
package net.minecraft.world.scores;

public class Objective {
}
