// Stand-in for L2Hostility's LHMiscs: only what this mod calls.
package dev.xkmc.l2hostility.init.registrate;

import dev.xkmc.l2core.capability.attachment.GeneralCapabilityHolder;
import dev.xkmc.l2hostility.content.capability.mob.MobTraitCap;

public final class LHMiscs {
    public static final GeneralCapabilityHolder<MobTraitCap> MOB = new GeneralCapabilityHolder<>(MobTraitCap::new);

    private LHMiscs() {
    }
}
