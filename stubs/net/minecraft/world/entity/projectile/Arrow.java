// Stand-in for Minecraft's Arrow: only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /** An arrow shot by the owner from the weapon, starting at the owner's eyes. */
    public Arrow(Level level, LivingEntity owner, ItemStack weapon) {
        this(EntityType.ARROW, level);
        setPos(owner.getX(), owner.getEyePosition().y - 0.1, owner.getZ());
        setOwner(owner);
        setWeaponItem(weapon);
    }
}
