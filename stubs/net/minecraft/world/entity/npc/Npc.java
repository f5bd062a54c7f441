// Stand-in for Minecraft's Npc: only what this mod calls.
package net.minecraft.world.entity.npc;

public interface Npc {
}
