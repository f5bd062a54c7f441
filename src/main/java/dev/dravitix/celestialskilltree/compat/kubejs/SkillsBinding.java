package dev.dravitix.celestialskilltree.compat.kubejs;

import dev.dravitix.celestialskilltree.effects.EliteMobs;
import dev.dravitix.celestialskilltree.effects.Triggers;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.server.ExtraSign;
import dev.dravitix.celestialskilltree.server.SkyEvents;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The {@code CelestialSkillTree} binding exposed to KubeJS server scripts
 * (queries over the player's skill state plus a few actions).
 */
public final class SkillsBinding {
    private SkillsBinding() {}

    public static boolean hasNode(ServerPlayer player, String nodeId) {
        return ModAttachments.state(player).isAllocated(nodeId);
    }

    public static List<String> learnedNodes(ServerPlayer player) {
        // List.copyOf returns an immutable snapshot of the allocated node ids. Script edits throw,
        // and later learning does not show up in it.
        return List.copyOf(ModAttachments.state(player).allocations().keySet());
    }

    public static int availablePoints(ServerPlayer player) {
        return ModAttachments.state(player).availablePoints();
    }

    public static String sign(ServerPlayer player) {
        // Returns null rather than an Optional when no sign is set, so scripts must null-check the
        // result.
        return ModAttachments.state(player).sign().orElse(null);
    }

    /** Whether this player currently has the extra-sign reward active. */
    public static boolean hasExtraSign(ServerPlayer player) {
        return ExtraSign.isActive(player);
    }

    /** Grants (or revokes) the extra-sign reward. */
    public static void setExtraSign(ServerPlayer player, boolean granted) {
        ExtraSign.setGranted(player, granted);
    }

    /** Whether a living entity is currently an elite/constellated mob. */
    public static boolean isConstellated(LivingEntity entity) {
        return EliteMobs.isElite(entity);
    }

    /** The currently active sky event id (also delivered via the SkyEventChanged event). */
    public static String skyEvent() {
        // Read fresh on each call, so it agrees with the latest SkyEventChanged event.
        return SkyEvents.current().id();
    }

    /** Programmatically fires a trigger-node effect for a player (e.g. from a KubeJS event). */
    public static void fireTrigger(ServerPlayer player, String trigger) {
        // The null target is for triggers that involve no entity. Use the three-argument overload
        // for kill or hit triggers.
        Triggers.fire(player, trigger, null);
    }

    /** As {@link #fireTrigger(ServerPlayer, String)}, with a target (for kill / hit triggers). */
    public static void fireTrigger(ServerPlayer player, String trigger, LivingEntity target) {
        Triggers.fire(player, trigger, target);
    }
}
