// Stand-in for Occultism's IFamiliar: only what this mod calls.
package com.klikli_dev.occultism.common.entity.familiar;

import net.minecraft.world.entity.LivingEntity;

public interface IFamiliar {
    LivingEntity getFamiliarOwner();
}
