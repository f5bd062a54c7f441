// Stand-in for Scorched Guns' GunReloadEvent: only what this mod calls.
package top.ribs.scguns.event;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class GunReloadEvent extends PlayerEvent {
    protected GunReloadEvent(Player player) {
        super(player);
    }

    public static class Post extends GunReloadEvent {
        public Post(Player player) {
            super(player);
        }
    }
}
