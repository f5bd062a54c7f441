// Stand-in for Relics' ExperienceAddEvent: only what this mod calls.
package it.hurts.sskirillss.relics.api.events.leveling;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ExperienceAddEvent extends PlayerEvent {
    private final int amount;

    public ExperienceAddEvent(Player player, int amount) {
        super(player);
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
