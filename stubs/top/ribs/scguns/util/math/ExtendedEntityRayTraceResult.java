// Stand-in for Scorched Guns' ExtendedEntityRayTraceResult: only what this mod calls.
package top.ribs.scguns.util.math;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

public class ExtendedEntityRayTraceResult extends EntityHitResult {
    private final boolean headshot;

    public ExtendedEntityRayTraceResult(Entity entity, boolean headshot) {
        super(entity);
        this.headshot = headshot;
    }

    public boolean isHeadshot() {
        return headshot;
    }
}
