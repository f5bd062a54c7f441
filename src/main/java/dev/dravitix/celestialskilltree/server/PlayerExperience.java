package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.progression.XpMath;

import net.minecraft.server.level.ServerPlayer;

/**
 * Writes a player's experience bar. {@code setExperiencePoints} alone leaves the cached
 * {@code totalExperience} stale.
 */
public final class PlayerExperience {

    private PlayerExperience() {}

    /**
     * Sets the player's total experience, recomputing level, bar progress and cached total
     * together.
     */
    public static void set(ServerPlayer player, long total) {
        // Level comes from the clamped total. The bar holds the remainder above that level's
        // floor, and totalExperience is updated so all three agree.
        XpMath.LevelState level = XpMath.fromTotal(Math.max(0L, total));
        player.setExperienceLevels(level.level());
        player.setExperiencePoints((int) (total - XpMath.totalForLevel(level.level())));
        player.totalExperience = level.total();
    }
}
