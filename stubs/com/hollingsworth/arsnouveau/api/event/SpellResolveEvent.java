// Stand-in for Ars Nouveau's SpellResolveEvent: only what this mod calls.
package com.hollingsworth.arsnouveau.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public abstract class SpellResolveEvent extends Event {
    public final LivingEntity shooter;

    protected SpellResolveEvent(LivingEntity shooter) {
        this.shooter = shooter;
    }

    public static class Post extends SpellResolveEvent {
        public Post(LivingEntity shooter) {
            super(shooter);
        }
    }
}
