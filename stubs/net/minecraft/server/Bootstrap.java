// Stand-in for Minecraft's Bootstrap: only what this mod calls.
package net.minecraft.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** Fills the built-in registries: each vanilla content class registers its constants when it is first touched. */
public final class Bootstrap {
    private static volatile boolean isBootstrapped;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (isBootstrapped) return;
        isBootstrapped = true;
        // Only loads these content classes; Minecraft's bootStrap also sets up the built-in
        // registries and freezes them, among other startup work.
        for (Class<?> content : new Class<?>[] {DataComponents.class, SoundEvents.class, ParticleTypes.class,
                Attributes.class, MobEffects.class, DamageTypes.class, Fluids.class, Blocks.class, Items.class, EntityType.class, Biomes.class}) {
            try {
                Class.forName(content.getName(), true, content.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
