// Stand-in for Iron's Spells 'n Spellbooks' ChangeManaEvent: only what this mod calls.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ChangeManaEvent extends PlayerEvent {
    private final float oldMana;
    private final float newMana;

    public ChangeManaEvent(Player player, float oldMana, float newMana) {
        super(player);
        this.oldMana = oldMana;
        this.newMana = newMana;
    }

    public float getOldMana() {
        return oldMana;
    }

    public float getNewMana() {
        return newMana;
    }
}
