package dev.dravitix.celestialskilltree.client.sound;

import dev.dravitix.celestialskilltree.entity.FallingStar;
import dev.dravitix.celestialskilltree.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Client sounds for falling stars. Driven from the entity-tick event: once a
 * star reaches its start tick on the client, a looping sound bound to it is played.
 */
@EventBusSubscriber(modid = "celestialskilltree", value = Dist.CLIENT)
public final class StarSounds {
    private StarSounds() {}

    private static final int START_TICK = 2;

    private static final float FALLING_VOLUME = 4.0F;

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        // Fires only on the client, and only on the one tick where tickCount equals START_TICK, so
        // each star starts its loop exactly once.
        if (!entity.level().isClientSide()
                || entity.tickCount != START_TICK
                || !(entity instanceof FallingStar)) {
            return;
        }
        Minecraft.getInstance().getSoundManager().play(
                new Loop(entity, ModSounds.STAR_FALLING.get(), FALLING_VOLUME));
    }

    /** Entity-bound, looping sound with no start delay. */
    private static final class Loop extends EntityBoundSoundInstance {
        private Loop(Entity entity, SoundEvent sound, float volume) {
            // Pitch is fixed at 1.0. The entity id is passed as the sound instance's random seed.
            super(sound, SoundSource.AMBIENT, volume, 1.0F, entity, entity.getId());
            // Looping with no delay repeats the sound without a gap for as long as the bound star
            // exists.
            this.looping = true;
            this.delay = 0;
        }
    }
}
