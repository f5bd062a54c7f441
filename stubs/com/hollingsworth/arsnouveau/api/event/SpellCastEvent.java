// Stand-in for Ars Nouveau's SpellCastEvent: only what this mod calls.
package com.hollingsworth.arsnouveau.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public class SpellCastEvent extends LivingEvent {
    public SpellCastEvent(LivingEntity caster) {
        super(caster);
    }
}
