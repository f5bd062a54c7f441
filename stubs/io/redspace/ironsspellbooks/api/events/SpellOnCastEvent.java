// Stand-in for Iron's Spells 'n Spellbooks' SpellOnCastEvent: only what this mod calls.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class SpellOnCastEvent extends PlayerEvent {
    private final String spellId;

    public SpellOnCastEvent(Player player, String spellId) {
        super(player);
        this.spellId = spellId;
    }

    public String getSpellId() {
        return spellId;
    }
}
