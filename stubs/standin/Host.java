// Stand-in for NeoForge's mod loader and the game's integrated server: one world's session (DESIGN.md steps 5 to 7).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.netty.buffer.Unpooled;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An integrated server over one world with the mod loaded, and the client of its operator player, joined by a loopback
 * on which payloads cross through their StreamCodecs. Payloads and chat wait on the loopback until {@link #deliver()}
 * (the receiving side handling its packets between ticks); {@link #tick()} is one game tick on both sides.
 */
public final class Host implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("Host");
    private static Host current;

    /** A world save kept in memory: its seed, saved data and players' NBT; start a host on it again to restart. */
    public static final class World {
        public final long seed;
        public final Map<String, CompoundTag> savedData = new HashMap<>();
        public final Map<UUID, CompoundTag> players = new HashMap<>();
        /** The data packs put in the world (folders each holding data/), read on top of the classpath's. */
        public List<java.nio.file.Path> packs = List.of();

        public World(long seed) {
            this.seed = seed;
        }
    }

    public final ModLoader mod;
    public final World world;
    public final MinecraftServer server;
    public final Minecraft minecraft = new Minecraft();
    private ServerPlayer player;
    /** Receives every line that reaches the client's screen (chat, action bar) or the server console. */
    public Consumer<String> out = line -> {};
    private final Queue<Runnable> toServer = new ArrayDeque<>();
    private final Queue<Runnable> toClient = new ArrayDeque<>();
    private final Map<UUID, List<String>> messages = new HashMap<>();
    private final Map<UUID, List<CustomPacketPayload>> payloads = new HashMap<>();
    private final List<String> shown = new ArrayList<>();
    private final List<String> console = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();
    private boolean stopped;

    /** Starts a new world with this seed and logs its operator in on the client. */
    public static Host start(long seed, String playerName) {
        return start(new World(seed), playerName);
    }

    /** Starts a server on the world (stopping the one running, if any) and logs its operator in on the client. */
    public static synchronized Host start(World world, String playerName) {
        if (current != null) current.stop();
        current = new Host(ModLoader.get(), world, playerName);
        return current;
    }

    private Host(ModLoader mod, World world, String playerName) {
        this.mod = mod;
        this.world = world;
        server = new MinecraftServer(world.seed, world.savedData);
        server.console = message -> show(console, "[Server] " + message.getString());
        PacketDistributor.sink = new PacketDistributor.Sink() {
            @Override
            public void toClient(ServerPlayer to, CustomPacketPayload payload) {
                sendToClient(to, payload);
            }

            @Override
            public void toServer(CustomPacketPayload payload) {
                sendToServer(payload);
            }
        };
        ServerPlayer.setMessageListener((to, message, overlay) -> {
            messages.computeIfAbsent(to.getUUID(), id -> new ArrayList<>()).add(message.getString());
            if (to == this.player) toClient.add(() -> minecraft.player.displayClientMessage(message, overlay));
        });
        CommandSourceStack.setListener((source, message, failure) -> {
            Component shownText = failure ? Component.empty().append(message).withStyle(ChatFormatting.RED) : message;
            if (source.getPlayer() != null) source.getPlayer().sendSystemMessage(shownText);
            else server.sendSystemMessage(shownText);
        });
        LocalPlayer.setMessageListener((message, overlay) -> show(shown, (overlay ? "[action bar] " : "") + message.getString()));

        // 5. The data packs on the classpath: commands, tags, the reload listeners; then the server starts.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        load(world.packs);
        ServerLifecycleHooks.setCurrentServer(server);
        mod.loadConfigs(ModConfig.Type.SERVER);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // 6. The operator logs in on the client.
        login(playerName, true);
    }

    /** Fills the tag tables from the classpath's packs and these folders on top, then runs the reload listeners. */
    private static void load(List<java.nio.file.Path> folders) {
        java.net.URL[] urls = new java.net.URL[folders.size()];
        try {
            for (int i = 0; i < urls.length; i++) urls[i] = folders.get(i).toUri().toURL();
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        ResourceManager packs = new MultiPackResourceManager(PackType.SERVER_DATA,
                new java.net.URLClassLoader(urls, Thread.currentThread().getContextClassLoader()));
        BuiltInRegistries.REGISTRY.forEach(registry -> loadTags(registry, packs));
        for (PreparableReloadListener listener : NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners()) {
            listener.reload(CompletableFuture::completedFuture, packs, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE,
                    Runnable::run, Runnable::run).join();
        }
    }

    /** Fills a registry's tag table from data/<ns>/tags/<registry path>/*.json ("replace" honoured; '#' entries kept). */
    private static <T> void loadTags(Registry<T> registry, ResourceManager packs) {
        registry.clearTags();
        String dir = Registries.tagsDirPath(registry.key());
        packs.listResourceStacks(dir, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            String path = file.getPath();
            TagKey<T> tag = TagKey.create(registry.key(),
                    ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(dir.length() + 1, path.length() - 5)));
            List<String> entries = new ArrayList<>();
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        entries.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            registry.addTagEntries(tag, entries);
        });
    }

    /**
     * Reloads the data packs as /reload does: the classpath's, then these pack folders (each holding data/) on top; they
     * stay the world's packs, read again when a server starts on it.
     */
    public void reload(java.nio.file.Path... packs) {
        world.packs = List.of(packs);
        load(world.packs);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), null));
        deliver();
    }

    /** The server side of the client's player. */
    public ServerPlayer player() {
        return player;
    }

    /** Logs in another player, on the server only (no client of theirs is simulated). */
    public ServerPlayer join(String name) {
        return login(name, false);
    }

    private ServerPlayer login(String name, boolean withClient) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer joining = new ServerPlayer(server, server.overworld(), id, name);
        CompoundTag saved = world.players.get(id);
        if (saved != null) joining.load(saved);
        new ServerGamePacketListenerImpl(joining);
        if (withClient) {
            player = joining;
            server.getPlayerList().op(id);
            ClientLevel level = new ClientLevel(Level.OVERWORLD);
            minecraft.level = level;
            minecraft.player = new LocalPlayer(level, id, name, new ClientPacketListener());
            level.addFreshEntity(minecraft.player);
        }
        server.getPlayerList().placeNewPlayer(joining);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), joining));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joining));
        deliver();
        return joining;
    }

    /**
     * A dead player respawns as the game's PlayerList.respawn does: a new ServerPlayer takes over the connection with
     * the copyOnDeath attachments, Clone (wasDeath) is posted, it replaces the dead one, then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer dead) {
        ServerPlayer born = new ServerPlayer(server, dead.serverLevel(), dead.getUUID(), dead.getScoreboardName());
        dead.copyAttachmentsTo(born, true);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(born, dead, true));
        server.getPlayerList().remove(dead);
        new ServerGamePacketListenerImpl(born);
        if (dead == player) player = born;
        server.getPlayerList().placeNewPlayer(born);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(born));
        deliver();
        return born;
    }

    /** Logs a player out: its data (attachments included) is saved to the world through NBT. */
    public void leave(ServerPlayer leaving) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(leaving));
        world.players.put(leaving.getUUID(), leaving.saveWithoutId(new CompoundTag()));
        server.getPlayerList().remove(leaving);
        if (leaving == player && minecraft.player != null) {
            deliver(); // what the server sent meanwhile (to the other players too) still arrives
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
            minecraft.setScreen(null);
            minecraft.player = null;
            minecraft.level = null;
        }
    }

    // --- the loopback ---------------------------------------------------------------------------------------------

    private record Context(Player player) implements IPayloadContext {
    }

    private <T extends CustomPacketPayload> Runnable cross(T payload, PayloadRegistrar.Flow flow, Consumer<T> received) {
        @SuppressWarnings("unchecked")
        PayloadRegistrar.Registration<T> registration = PayloadRegistrar.get((CustomPacketPayload.Type<T>) payload.type());
        if (registration == null || registration.flow() != flow) {
            throw new IllegalStateException("No " + flow + " payload registered for " + payload.type());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        registration.codec().encode(buffer, payload);
        return () -> {
            T decoded = registration.codec().decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new IllegalStateException(buffer.readableBytes() + " bytes left unread by " + payload.type());
            }
            received.accept(decoded);
        };
    }

    private void sendToClient(ServerPlayer to, CustomPacketPayload payload) {
        Runnable arrive = cross(payload, PayloadRegistrar.Flow.TO_CLIENT, decoded -> {
            payloads.computeIfAbsent(to.getUUID(), id -> new ArrayList<>()).add(decoded);
            if (to == player && minecraft.player != null) handle(decoded, minecraft.player);
        });
        toClient.add(arrive);
    }

    private void sendToServer(CustomPacketPayload payload) {
        ServerPlayer from = player;
        if (from == null) return;
        toServer.add(cross(payload, PayloadRegistrar.Flow.TO_SERVER, decoded -> {
            if (!from.isRemoved()) handle(decoded, from);
        }));
    }

    private <T extends CustomPacketPayload> void handle(T payload, Player receiver) {
        @SuppressWarnings("unchecked")
        PayloadRegistrar.Registration<T> registration = PayloadRegistrar.get((CustomPacketPayload.Type<T>) payload.type());
        registration.handler().handle(payload, new Context(receiver));
    }

    /** Handles what waits on the loopback, both ways, until nothing does (packets handled between ticks). */
    public void deliver() {
        for (int round = 0; round < 1000 && !(toServer.isEmpty() && toClient.isEmpty()); round++) {
            drain(toServer);
            drain(toClient);
        }
    }

    private void drain(Queue<Runnable> queue) {
        for (int n = queue.size(); n > 0; n--) {
            try {
                queue.remove().run();
            } catch (RuntimeException e) {
                // The game would drop the connection; here the error is kept and the session goes on.
                LOGGER.error("Packet handling failed", e);
                errors.add(e);
            }
        }
    }

    // --- commands and ticks ---------------------------------------------------------------------------------------

    /** Runs a command line as the player (with its operator level), then delivers what it sent. */
    public int command(ServerPlayer as, String line) {
        CommandSourceStack source = new CommandSourceStack(server, as.serverLevel(), as.position(), as,
                server.getProfilePermissions(as.getUUID()), as.getScoreboardName());
        int result = server.getCommands().performPrefixedCommand(source, line);
        deliver();
        return result;
    }

    /** Runs a command line as the client's player. */
    public int command(String line) {
        return command(player, line);
    }

    /** One game tick: the server's (tasks, time, entities, events), then the client's. */
    public void tick() {
        drain(toServer);
        server.tick();
        for (ServerLevel level : server.getAllLevels()) {
            tickEntities(level);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        drain(toClient);
        if (minecraft.player != null) {
            ServerLevel overworld = server.overworld();
            minecraft.level.setGameTime(overworld.getGameTime());
            minecraft.level.setDayTime(overworld.getDayTime());
            minecraft.level.setRainLevel(overworld.getRainLevel(1.0F));
            minecraft.level.setThunderLevel(overworld.getThunderLevel(1.0F));
            minecraft.player.experienceLevel = player.experienceLevel;
            minecraft.player.experienceProgress = player.experienceProgress;
            minecraft.player.totalExperience = player.totalExperience;
            minecraft.player.getAttributes().assignAllValues(player.getAttributes()); // the attribute update packet
            tickEntities(minecraft.level);
        }
        minecraft.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    private static void tickEntities(Level level) {
        for (Entity entity : List.copyOf(level.getAllEntities())) {
            if (entity.isRemoved()) continue;
            entity.tickCount++;
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            if (entity instanceof Player ticked) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(ticked));
        }
    }

    /** Logs everyone out, saves and stops the server; the world keeps what was saved. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        deliver();
        List.copyOf(server.getPlayerList().getPlayers()).forEach(this::leave);
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        synchronized (Host.class) {
            if (current == this) current = null;
        }
    }

    @Override
    public void close() {
        stop();
    }

    // --- what was seen --------------------------------------------------------------------------------------------

    private void show(List<String> list, String line) {
        list.add(line);
        out.accept(line);
    }

    /** Every message sent to the player on the server (chat and action bar), oldest first. */
    public List<String> messages(ServerPlayer to) {
        return messages.getOrDefault(to.getUUID(), List.of());
    }

    /** Every payload that reached the player's connection, decoded. */
    public List<CustomPacketPayload> payloads(ServerPlayer to) {
        return payloads.getOrDefault(to.getUUID(), List.of());
    }

    /** What the client showed: chat lines, and action-bar lines marked "[action bar] ". */
    public List<String> shown() {
        return shown;
    }

    public List<String> console() {
        return console;
    }

    /** Exceptions thrown by payload handlers. */
    public List<Throwable> errors() {
        return errors;
    }
}
