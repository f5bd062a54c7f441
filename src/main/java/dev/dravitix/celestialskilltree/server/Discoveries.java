/*
 * Turns earned advancements and player kills into discovery keys and reveals whatever those keys
 * discover in the loaded skill graph. Each new discovery posts a DiscoveriesRevealed event, shows
 * an action-bar notice and sends the player their state. syncFromAdvancements catches up in bulk
 * by testing candidate keys against the advancements the player has finished, and reports only the
 * keys that were newly added. When no graph is loaded, nothing is discovered.
 */
package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.effects.BossRewards;
import dev.dravitix.celestialskilltree.progression.DiscoveryService;
import dev.dravitix.celestialskilltree.registry.ModAttachments;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;

/** Reveals discoveries from earned advancements and kills. */
@EventBusSubscriber(modid = "celestialskilltree")
public final class Discoveries {

    /** Namespace of the mod's own kill triggers. */
    public static final String KILL_PREFIX = "celestialskilltree:kill/";

    private Discoveries() {
    }

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The advancement id in its namespace:path form is used as the discovery key.
            reveal(player, event.getAdvancement().id().toString());
        }
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        // The cast to ServerPlayer on the next lines relies on this isRealPlayer check of the
        // killer.
        if (BossRewards.isRealPlayer(event.getSource().getEntity())) {
            ResourceLocation slain = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
            // Killing a minecraft:zombie gives the key celestialskilltree:kill/minecraft/zombie.
            reveal((ServerPlayer) event.getSource().getEntity(), KILL_PREFIX + slain.getNamespace() + "/" + slain.getPath());
        }
    }

    /** Reveals whatever the key discovers and tells the player about it. */
    public static void reveal(ServerPlayer player, String key) {
        // discover changes the player's state as it runs inside the filter. The result is true
        // only if a graph is loaded and discover reports a change.
        boolean discovered = SkillTreeManager.graph()
                .filter(graph -> DiscoveryService.discover(ModAttachments.state(player), graph, key))
                .isPresent();
        if (discovered) {
            SkillEvents.post(new SkillEvents.DiscoveriesRevealed(player, Set.of(key)));
            announce(player);
            SkillService.sendState(player);
        }
    }

    /** Catches up on discoveries from advancements the player has already earned. */
    static void syncFromAdvancements(ServerPlayer player) {
        // A copy is taken before discoverAll adds to the live set, so the difference gives just
        // the newly revealed keys.
        Set<String> before = Set.copyOf(ModAttachments.state(player).discoveries());
        boolean discovered = SkillTreeManager.graph()
                .filter(graph -> DiscoveryService.discoverAll(ModAttachments.state(player), graph,
                        key -> hasEarned(player, key)))
                .isPresent();
        if (discovered) {
            Set<String> revealed = new HashSet<>(ModAttachments.state(player).discoveries());
            revealed.removeAll(before);
            // The event lists only the newly revealed keys, not everything the player knows.
            SkillEvents.post(new SkillEvents.DiscoveriesRevealed(player, revealed));
            announce(player);
        }
    }

    /**
     * An id with no loaded advancement counts as not earned.
     */
    private static boolean hasEarned(ServerPlayer player, String advancementId) {
        AdvancementHolder advancement = player.server.getAdvancements()
                .get(ResourceLocation.parse(advancementId));
        return advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    private static void announce(ServerPlayer player) {
        // Passing true shows the message on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable("message.celestialskilltree.constellation_revealed")
                .withStyle(ChatFormatting.AQUA), true);
    }
}
