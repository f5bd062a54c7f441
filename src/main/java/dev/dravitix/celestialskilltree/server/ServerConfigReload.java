package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.CelestialSkillTree;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.GeneratedTree;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Re-applies the server tuning when the server config is reloaded: rebuilds the generated tree
 * and resyncs everyone, so what players see and what the server will charge come from the same
 * config.
 */
@EventBusSubscriber(modid = "celestialskilltree")
public final class ServerConfigReload {

    private ServerConfigReload() {}

    @SubscribeEvent
    public static void onReload(ModConfigEvent.Reloading event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Other mod configs are ignored. With no running server there is nothing to rebuild.
        if (event.getConfig().getSpec() != ServerConfig.SPEC || server == null) return;

        // Do the work on the server thread so the graph is never swapped out from under a purchase.
        server.execute(() -> apply(server));
    }

    /** Rebuilds the graph and resyncs every connected client. Must run on the server thread. */
    private static void apply(MinecraftServer server) {
        GeneratedTree.generateFor(server);
        // Resync runs after the rebuild, so clients receive the new graph and not the one it
        // replaced.
        server.getPlayerList().getPlayers().forEach(SkillService::resync);
        CelestialSkillTree.LOGGER.info(
                "Server config reloaded: skill prices, caps and tuning re-applied to {} player(s)",
                server.getPlayerList().getPlayerCount());
    }
}
