// Stand-in for Minecraft's EntityBoundSoundInstance: only what this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public class EntityBoundSoundInstance implements SoundInstance {
    protected boolean looping;
    protected int delay;

    /**
     * Drops every argument; Minecraft's instance keeps them.
     */
    public EntityBoundSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, Entity entity,
            long seed) {}
}
