// Stand-in for Champions' AttackEvent: only what this mod calls.
package top.theillusivec4.champions.api.affix.handler.event;

import net.minecraft.world.entity.Entity;

public record AttackEvent(Entity target) {
}
