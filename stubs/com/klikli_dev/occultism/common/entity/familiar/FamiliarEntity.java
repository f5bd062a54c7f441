// Stand-in for Occultism's FamiliarEntity: only what this mod calls.
package com.klikli_dev.occultism.common.entity.familiar;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class FamiliarEntity extends PathfinderMob implements IFamiliar {
    private LivingEntity owner;

    public FamiliarEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public LivingEntity getFamiliarOwner() {
        return owner;
    }

    public void setFamiliarOwner(LivingEntity owner) {
        this.owner = owner;
    }
}
