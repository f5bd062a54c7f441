// Stand-in for Minecraft's ClientPacketListener: only what this mod calls (the client's connection exists).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
