// Stand-in for Minecraft's MinecraftServer: only what this mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.scores.Scoreboard;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The integrated server: its levels (an overworld), players, scoreboard, advancements, tick count and task queue.
 * The host constructs it, calls {@link #tick()} once per game tick and {@link #stopServer()} at the end.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    /** Receives what reaches the server console; the host may replace it. */
    public Consumer<Component> console = message -> LOGGER.info(message.getString());
    private final WorldData worldData;
    private final Map<String, CompoundTag> savedData;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Scoreboard scoreboard = new Scoreboard();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    private final Queue<TickTask> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean stopped;

    /** A server over a world save: {@code savedData} holds the saved data of an earlier run and receives this one's. */
    public MinecraftServer(long seed, Map<String, CompoundTag> savedData) {
        WorldOptions options = new WorldOptions(seed);
        this.worldData = () -> options;
        this.savedData = savedData;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public Map<String, CompoundTag> getSavedData() { return savedData; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public WorldData getWorldData() { return worldData; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public Commands getCommands() { return commands; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public int getTickCount() { return tickCount; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public int getOperatorUserPermissionLevel() { return 4; }
    public int getProfilePermissions(UUID player) { return playerList.getOpLevel(player); }

    public void sendSystemMessage(Component message) { console.accept(message); }

    /** Runs the task now on the server thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (!isSameThread() && !stopped) {
            tell(new TickTask(tickCount, task));
        } else {
            task.run();
        }
    }

    public void tell(TickTask task) { tasks.add(task); }

    /** Runs every queued task, also those queued while running. */
    public void runAllTasks() {
        TickTask task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** One game tick: the tasks queued since the last one, then the tick count and each level's time, weather and block entities. */
    public void tick() {
        runAllTasks();
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
    }

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        levels.values().forEach(level -> level.getDataStorage().save());
        return true;
    }

    public void stopServer() {
        runAllTasks();
        saveEverything(false, true, true);
        stopped = true;
    }
}
