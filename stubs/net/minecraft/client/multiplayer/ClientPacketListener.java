// Stand-in for Minecraft's ClientPacketListener: only what this mod calls.
// The client's connection exists.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
