package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.graph.SkillEffect;
import dev.dravitix.celestialskilltree.graph.SkillSign;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.PersistedPlayerData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** The borrowed second sign, opposite the player's own in the sorted sign list. */
@EventBusSubscriber(modid = "celestialskilltree")
public final class ExtraSign {

    private static final String GRANTED_KEY = "celestialskilltree_extra_sign";

    private static final String SOURCE_PREFIX = "extra_sign/";

    /** How often, in ticks, the extra sign is rechecked. */
    private static final int CHECK_PERIOD_TICKS = 40;

    /** Last known active state per player, cleared on logout. */
    private static final Map<UUID, Boolean> LAST_SEEN = new HashMap<>();

    private ExtraSign() {
    }

    /** Whether the player has been given an extra sign out of turn. */
    public static boolean isGranted(ServerPlayer player) {
        return PersistedPlayerData.read(player).getBoolean(GRANTED_KEY);
    }

    /** Grants or revokes the extra sign and applies the change. */
    public static void setGranted(ServerPlayer player, boolean granted) {
        PersistedPlayerData.update(player, persisted -> persisted.putBoolean(GRANTED_KEY, granted));
        settle(player);
    }

    /** Whether the second sign would be in hand, by any route. */
    public static boolean isActive(ServerPlayer player) {
        // Either route is enough, so revoking the grant leaves the sign active while the player is
        // on the last life.
        return isGranted(player) || isOnLastLife(player);
    }

    /** The effects the borrowed sign adds, keyed by their source. */
    public static Map<String, List<SkillEffect>> effects(ServerPlayer player, PlayerSkillState state) {
        if (!isActive(player)) {
            return Map.of();
        }
        return of(state)
                .map(borrowed -> Map.of(SOURCE_PREFIX + borrowed.id(), borrowed.effects()))
                .orElse(Map.of());
    }

    /** The sign a player has on loan, or nothing at all. */
    public static Optional<SkillSign> of(PlayerSkillState state) {
        List<String> signs = SkillTreeManager.sortedSignIds();
        // A player with no sign, or a sign missing from the list, gets -1.
        int born = state.sign().map(signs::indexOf).orElse(-1);
        // With fewer than two signs, the opposite would be the player's own, so nothing is lent.
        if (born < 0 || signs.size() < 2) {
            return Optional.empty();
        }
        // Opposite index. With 12 signs, 3 maps to 9 and 9 maps to 3. With 5 signs, 4 maps to (4 +
        // 2) % 5 = 1.
        return SkillTreeManager.sign(signs.get((born + signs.size() / 2) % signs.size()));
    }

    private static boolean isOnLastLife(ServerPlayer player) {
        String objectiveName = ServerConfig.LAST_LIFE_OBJECTIVE.get();
        // An empty objective name turns off the last-life route.
        if (objectiveName.isEmpty()) {
            return false;
        }
        Scoreboard scoreboard = player.getScoreboard();
        Objective objective = scoreboard.getObjective(objectiveName);
        ReadOnlyScoreInfo score = objective == null ? null : scoreboard.getPlayerScoreInfo(player, objective);
        // The score must equal the configured value exactly.
        return score != null && score.value() == ServerConfig.LAST_LIFE_SCORE.get();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Rechecked every 40 ticks, about two seconds at 20 ticks per second, to pick up
        // scoreboard changes.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % CHECK_PERIOD_TICKS == 0) {
            settle(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Forgetting the state makes the next login start from inactive.
        LAST_SEEN.remove(event.getEntity().getUUID());
    }

    /** Refreshes the effects whenever the extra sign turns on or off. */
    private static void settle(ServerPlayer player) {
        boolean active = isActive(player);
        Boolean before = LAST_SEEN.put(player.getUUID(), active);
        // With no prior entry, an inactive player is left alone, but an already active player is
        // refreshed and told of the gain.
        if (before == null ? !active : before == active) {
            return;
        }
        EffectEngine.refresh(player);
        // No message is sent when there is no sign to lend.
        of(ModAttachments.state(player)).ifPresent(sign -> player.sendSystemMessage(
                Component.translatable(active
                        ? "message.celestialskilltree.extra_sign.gained"
                        : "message.celestialskilltree.extra_sign.lost",
                        Component.translatable(SkillSign.nameKey(sign.id()))).withStyle(ChatFormatting.AQUA)));
    }
}
