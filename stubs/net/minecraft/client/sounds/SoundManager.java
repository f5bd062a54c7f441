// Stand-in for Minecraft's SoundManager: only what this mod calls.
// Playback: no-op.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {}
}
