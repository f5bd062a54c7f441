// Stand-in for Mowzie's Mobs' EntitySunstrike: only what this mod calls.
package com.bobmowzie.mowziesmobs.server.entity.effects;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class EntitySunstrike extends Entity {
    /** Mowzie's Mobs registers the sunstrike's entity type as it loads. */
    public static final EntityType<EntitySunstrike> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            "mowziesmobs:sunstrike", new EntityType<>(EntitySunstrike::new, MobCategory.MISC, 0.1F, 0.1F, 0.0F, true));

    public EntitySunstrike(EntityType<?> type, Level level) {
        this(type, level, null, 0, 0, 0);
    }

    public EntitySunstrike(EntityType<?> type, Level level, LivingEntity caster, int x, int y, int z) {
        super(type, level);
        setPos(x + 0.5, y + 1.0, z + 0.5);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void onSummon() {
    }
}
