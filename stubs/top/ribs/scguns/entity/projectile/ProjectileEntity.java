// Stand-in for Scorched Guns' ProjectileEntity: only what this mod calls.
package top.ribs.scguns.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ProjectileEntity extends Entity {
    private final LivingEntity shooter;

    public ProjectileEntity(EntityType<?> type, Level level, LivingEntity shooter) {
        super(type, level);
        this.shooter = shooter;
        setPos(shooter.getEyePosition());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public LivingEntity getShooter() {
        return shooter;
    }
}
