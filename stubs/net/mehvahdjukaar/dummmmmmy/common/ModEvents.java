// Stand-in for Dummmmmmy's ModEvents: only what this mod calls.
package net.mehvahdjukaar.dummmmmmy.common;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class ModEvents {
    /** The critical multiplier each target was last shown with. */
    public static final Map<Entity, Float> CRITICAL_HITS = new WeakHashMap<>();

    private ModEvents() {
    }

    public static void onEntityCriticalHit(Player attacker, Entity target, float multiplier) {
        CRITICAL_HITS.put(target, multiplier);
    }
}
