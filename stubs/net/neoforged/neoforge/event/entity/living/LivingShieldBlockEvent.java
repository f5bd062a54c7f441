// Stand-in for NeoForge's LivingShieldBlockEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingShieldBlockEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;
    private final boolean blocked;

    public LivingShieldBlockEvent(LivingEntity entity, DamageSource source, boolean blocked) {
        super(entity);
        this.source = source;
        this.blocked = blocked;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    public boolean getBlocked() {
        return blocked;
    }
}
