// Stand-in for Scorched Guns' GunProjectileHitEvent: only what this mod calls.
package top.ribs.scguns.event;

import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.Event;
import top.ribs.scguns.entity.projectile.ProjectileEntity;

public class GunProjectileHitEvent extends Event {
    private final HitResult rayTrace;
    private final ProjectileEntity projectile;

    public GunProjectileHitEvent(HitResult rayTrace, ProjectileEntity projectile) {
        this.rayTrace = rayTrace;
        this.projectile = projectile;
    }

    public HitResult getRayTrace() {
        return rayTrace;
    }

    public ProjectileEntity getProjectile() {
        return projectile;
    }
}
