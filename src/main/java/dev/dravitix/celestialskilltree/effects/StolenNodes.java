/*
 * Records temporarily stolen nodes per player as a map from node id to the game time it returns,
 * held in a player attachment. stealNewest picks the most recent allocation that is neither the
 * starting root nor already stolen, stores its return time and refreshes the player's effects. A
 * once-per-second player tick removes entries whose time has come and refreshes again. The
 * player's effects are refreshed after each change to the map.
 */
package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.progression.Allocation;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.registry.ModAttachments;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Temporary node theft: a player loses the effects of their newest earned
 * node until the duration lapses, then gets it back.
 */
@EventBusSubscriber(modid = "celestialskilltree")
public final class StolenNodes {
    private StolenNodes() {}

    /**
     * Returns a snapshot of the stolen ids, or an empty set without creating the attachment when
     * the player has none.
     */
    public static Set<String> of(ServerPlayer player) {
        return player.getExistingData(ModAttachments.STOLEN_NODES)
                .map(stolen -> Set.copyOf(stolen.keySet()))
                .orElse(Set.of());
    }

    /** Steals the newest earned node; returns false if there is none to steal. */
    public static boolean stealNewest(ServerPlayer player, int seconds) {
        Optional<String> newest = newestHeld(player);
        newest.ifPresent(node -> {
            // There are 20 ticks per second, and the long cast keeps large second counts from
            // overflowing int. Example: a node stolen at game time 1000 for 30 seconds returns at
            // 1600.
            long returnsAt = player.serverLevel().getGameTime() + (long) seconds * 20L;
            player.getData(ModAttachments.STOLEN_NODES).put(node, returnsAt);
            EffectEngine.refresh(player);
            player.sendSystemMessage(Component.translatable(
                    "message.celestialskilltree.node_stolen", nameOf(node), seconds)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        });
        // False when every allocation is the root or already stolen, in which case nothing was
        // changed or sent.
        return newest.isPresent();
    }

    /** Newest = latest allocation that is neither the root nor already stolen. */
    private static Optional<String> newestHeld(ServerPlayer player) {
        PlayerSkillState state = ModAttachments.state(player);
        Set<String> stolen = of(player);
        // Filtering out stolen ids makes repeated steals walk back to progressively older
        // allocations. The last remaining element is taken as the newest.
        List<String> oldestFirst = state.orderedAllocations().stream()
                .map(Allocation::nodeId)
                .filter(id -> !stolen.contains(id))
                .filter(id -> !state.startingRoot().map(id::equals).orElse(false))
                .toList();
        return oldestFirst.isEmpty() ? Optional.empty()
                : Optional.of(oldestFirst.get(oldestFirst.size() - 1));
    }

    private static Component nameOf(String nodeId) {
        // Falls back to the raw node id when no graph is loaded or the node is unknown.
        return SkillTreeManager.graph()
                .flatMap(graph -> graph.node(nodeId))
                .map(SkillNodeDefinition::nameKey)
                .map(Component::translatable)
                .orElse(Component.literal(nodeId));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Checks once every 20 player ticks. Reading with getExistingData means players with no
        // thefts never get an attachment created.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % 20 != 0
                || player.getExistingData(ModAttachments.STOLEN_NODES)
                        .filter(stolen -> !stolen.isEmpty()).isEmpty()) {
            return;
        }
        returnDueNodes(player);
    }

    private static void returnDueNodes(ServerPlayer player) {
        Map<String, Long> stolen = player.getData(ModAttachments.STOLEN_NODES);
        long now = player.serverLevel().getGameTime();
        // Removing through the values view drops whole entries. The refresh and the single message
        // happen only if at least one node came back, however many did. A return can lag its due
        // time by up to 19 ticks because of the 20-tick check.
        if (stolen.values().removeIf(returnsAt -> returnsAt <= now)) {
            EffectEngine.refresh(player);
            player.sendSystemMessage(Component.translatable(
                    "message.celestialskilltree.node_returned")
                    .withStyle(ChatFormatting.AQUA));
        }
    }
}
