// Stand-in for ParCool's ParCoolActionEvent: only what this mod calls.
package com.alrex.parcool.api.action;

import com.alrex.parcool.common.action.Action;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class ParCoolActionEvent extends Event {
    private final Player player;
    private final Action action;

    protected ParCoolActionEvent(Player player, Action action) {
        this.player = player;
        this.action = action;
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    public static final class Start {
        private Start() {
        }

        public static class Post extends ParCoolActionEvent {
            public Post(Player player, Action action) {
                super(player, action);
            }
        }
    }
}
