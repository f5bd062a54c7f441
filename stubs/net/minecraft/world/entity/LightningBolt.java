// Stand-in for Minecraft's LightningBolt: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    /** Strikes once: entities within reach burn and take 5 damage, unless the bolt is only for show. */
    @Override
    public void tick() {
        super.tick();
        if (life == 2 && !visualOnly && !level().isClientSide()) {
            AABB reach = new AABB(getX() - 3, getY() - 3, getZ() - 3, getX() + 3, getY() + 9, getZ() + 3);
            for (Entity hit : level().getEntities(this, reach, Entity::isAlive)) {
                hit.igniteForTicks(160);
                hit.hurt(damageSources().source(DamageTypes.LIGHTNING_BOLT), 5.0F);
            }
        }
        if (--life < 0) {
            discard();
        }
    }
}
