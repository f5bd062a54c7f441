/*
 * Registers the falling star entity type on its own deferred register, and `register` binds that
 * register to the mod bus.
 */
package dev.dravitix.celestialskilltree.registry;

import dev.dravitix.celestialskilltree.entity.FallingStar;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Типы сущностей мода. Падающая звезда — {@link MobCategory#MISC}, размер 0.5×0.5,
 * невосприимчива к огню.
 */
public final class ModEntities {
    private static final String FALLING_STAR_NAME = "falling_star";
    /**
     * The client tracking range is measured in chunks, so clients keep the star in view up to 16
     * chunks away.
     */
    private static final int FALLING_STAR_TRACKING_CHUNKS = 16;

    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "celestialskilltree");

    /**
     * `updateInterval(1)` sends position updates every tick. The same name string serves as the
     * registry id and as the builder's id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FallingStar>> FALLING_STAR =
            TYPES.register(FALLING_STAR_NAME, () -> EntityType.Builder.<FallingStar>of(FallingStar::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(FALLING_STAR_TRACKING_CHUNKS)
                    .updateInterval(1)
                    .fireImmune()
                    .build(FALLING_STAR_NAME));

    private ModEntities() {}

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }
}
