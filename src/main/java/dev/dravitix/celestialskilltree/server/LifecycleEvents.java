package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.compat.Integrations;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.GeneratedTree;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.data.SkillTreeReloadListener;
import dev.dravitix.celestialskilltree.effects.CombatEvents;
import dev.dravitix.celestialskilltree.effects.ConsumptionEvents;
import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.effects.MiningEvents;
import dev.dravitix.celestialskilltree.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Wires data loading, server starts/stops, joins, deaths and respawns. */
@EventBusSubscriber(modid = "celestialskilltree")
public final class LifecycleEvents {

    private LifecycleEvents() {}

    /**
     * Repairs the player's data against the active graph and pushes fresh state.
     *
     * @param player the player to repair and sync
     */
    private static void reconcileAndSync(ServerPlayer player) {
        // Repair runs before the send, so the client receives the repaired state rather than the
        // one stored before repair.
        SkillService.reconcileAndRefresh(player);
        SkillService.sendState(player);
    }

    /** Registers the skill tree reload listener. */
    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new SkillTreeReloadListener());
    }

    /** Builds a fresh generated tree as the server starts. */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Built while the server is starting, before any player can join and ask for the graph.
        GeneratedTree.generateFor(event.getServer());
    }

    /** Reports which companion integrations are active. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        Integrations.logSummary();
    }

    /** Forgets the loaded/generated graph. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Cleared so the next server started in the same process begins without the previous
        // world's graph.
        SkillTreeManager.reset();
    }

    /** Re-pushes graph and state to clients that just (re)synced datapacks. */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        event.getRelevantPlayers().forEach(SkillService::resync);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // State is repaired and sent before the greeting and the viewer announcement go out.
            reconcileAndSync(player);
            SkyEvents.greet(player);
            TreeViewers.announceTo(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Every per-player cache keyed by this player is dropped here, so none of them keeps
            // growing across logins.
            SkillRequests.forget(player);
            TreeViewers.forget(player);
            EffectEngine.forget(player);
            CombatEvents.forget(player.getUUID());
            ConsumptionEvents.forget(player.getUUID());
            MiningEvents.forget(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Carries progress over to the respawned player when the config keeps it on death.
        if (event.isWasDeath() && ServerConfig.KEEP_ON_DEATH.get()) {
            // The copy keeps the respawned player from sharing one mutable state object with the
            // discarded entity. Clones that are not deaths are not handled here.
            ModAttachments.setState(
                    event.getEntity(),
                    ModAttachments.state(event.getOriginal()).copy());
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcileAndSync(player);
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Recompute effects for the new dimension and sync the result immediately.
        EffectEngine.refresh(player);
        SkillService.sendState(player);
    }
}
