// Stand-in for L2Hostility's MobTraitCap: only what this mod calls.
package dev.xkmc.l2hostility.content.capability.mob;

import dev.xkmc.l2hostility.content.traits.base.MobTrait;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MobTraitCap {
    public final Map<MobTrait, Integer> traits = new LinkedHashMap<>();
    public int lv;

    public int getLevel() {
        return lv;
    }
}
