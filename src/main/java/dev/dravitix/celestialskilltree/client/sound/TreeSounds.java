package dev.dravitix.celestialskilltree.client.sound;

import dev.dravitix.celestialskilltree.config.ClientConfig;
import dev.dravitix.celestialskilltree.registry.ModSounds;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

/**
 * Centralised UI sound hooks for the skill tree. Each action that has a
 * distinct cue lives here, played at the configured UI sound volume.
 */
public final class TreeSounds {
    private static final float PITCH = 1.0F;

    private TreeSounds() {}

    /** Plays the opening sound of the skill tree. */
    public static void opened() {
        play(ModSounds.TREE_OPEN);
    }

    /** Plays the node mark cue. */
    public static void nodeMarked() {
        play(ModSounds.NODE_MARK);
    }

    /** Plays when a point is successfully bought. */
    public static void pointBought() {
        play(ModSounds.POINT_BUY);
    }

    /** Plays the confirm cue; a learned keystone layers its own cue on top. */
    public static void confirmed(boolean keystoneLearned) {
        play(ModSounds.CONFIRM);
        // The keystone cue plays alongside the confirm cue at the same volume, and it is skipped
        // by the same volume check.
        if (keystoneLearned) {
            play(ModSounds.KEYSTONE);
        }
    }

    private static void play(Supplier<SoundEvent> sound) {
        // Read on every call, so a changed config value applies to the next cue.
        float volume = ClientConfig.UI_SOUND_VOLUME.get().floatValue();
        // A volume of zero or below skips playback entirely rather than queuing a silent instance.
        if (volume <= 0.0F) {
            return;
        }
        // forUI plays the sound non-positionally at the configured volume.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(sound.get(), PITCH, volume));
    }
}
