// Stand-in for Minecraft's ClientLevel: only what this mod calls.
// The client's copy of a level.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final Scoreboard scoreboard = new Scoreboard();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true, RandomSource.create());
    }

    /** The server's game time, as its time packets bring it. */
    public void setGameTime(long time) {
        gameTime = time;
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }
}
