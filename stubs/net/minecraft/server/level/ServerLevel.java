// Stand-in for Minecraft's ServerLevel: only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;

/** A server level: {@link #tick()} advances its weather and time and ticks its block entities; the host ticks its entities. */
public class ServerLevel extends Level {
    private static final int SIMULATION_DISTANCE_CHUNKS = 10;
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, RandomSource.create(server.getWorldData().worldGenOptions().seed() ^ dimension.location().hashCode()));
        this.server = server;
        String prefix = dimension == OVERWORLD ? "" : dimension.location().getPath() + "/";
        this.dataStorage = new DimensionDataStorage(server.getSavedData(), prefix, server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public Scoreboard getScoreboard() { return server.getScoreboard(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public void tick() {
        advanceWeatherCycle();
        updateSkyBrightness();
        gameTime++;
        // Day time and weather advance every tick here; Minecraft skips each when the matching
        // daylight-cycle or weather-cycle game rule is off.
        dayTime++;
        tickBlockEntities();
        removeDiscarded();
    }

    // --- weather ---

    private void advanceWeatherCycle() {
        if (thunderTime > 0) {
            if (--thunderTime == 0) thundering = !thundering;
        } else {
            thunderTime = thundering ? between(3600, 15600) : between(12000, 180000);
        }
        if (rainTime > 0) {
            if (--rainTime == 0) raining = !raining;
        } else {
            rainTime = raining ? between(12000, 24000) : between(12000, 180000);
        }
        oThunderLevel = thunderLevel;
        thunderLevel = Math.clamp(thunderLevel + (thundering ? 0.01F : -0.01F), 0.0F, 1.0F);
        oRainLevel = rainLevel;
        rainLevel = Math.clamp(rainLevel + (raining ? 0.01F : -0.01F), 0.0F, 1.0F);
    }

    private int between(int min, int max) { return min + random.nextInt(max - min + 1); }

    // --- players and entities ---

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        return players().stream().filter(filter).toList();
    }

    public Entity getEntity(UUID id) {
        return getAllEntities().stream().filter(e -> e.getUUID().equals(id)).findFirst().orElse(null);
    }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntity(player);
    }

    /** Entities tick in chunks within the simulation distance of a player. */
    public boolean isPositionEntityTicking(BlockPos pos) {
        for (ServerPlayer player : players()) {
            BlockPos at = player.blockPosition();
            int dx = Math.abs((at.getX() >> 4) - (pos.getX() >> 4));
            int dz = Math.abs((at.getZ() >> 4) - (pos.getZ() >> 4));
            // Minecraft decides this from chunk ticket levels, not a fixed square of chunks around
            // players.
            if (Math.max(dx, dz) <= SIMULATION_DISTANCE_CHUNKS) return true;
        }
        return false;
    }

    // --- particles: nothing is drawn headless ---

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Always 0 here; Minecraft's returns how many players the particles were sent to.
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Always false here; Minecraft's returns whether the particles were sent to that player.
        return false;
    }
}
