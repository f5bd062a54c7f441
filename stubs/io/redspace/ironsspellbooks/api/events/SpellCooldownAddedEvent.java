// Stand-in for Iron's Spells 'n Spellbooks' SpellCooldownAddedEvent: only what this mod calls.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class SpellCooldownAddedEvent extends PlayerEvent {
    protected SpellCooldownAddedEvent(Player player) {
        super(player);
    }

    public static class Pre extends SpellCooldownAddedEvent implements ICancellableEvent {
        public Pre(Player player) {
            super(player);
        }
    }
}
