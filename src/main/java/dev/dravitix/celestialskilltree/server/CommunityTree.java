/*
 * Keeps the world's shared community XP total and unlocks community tiers as it crosses their
 * thresholds. Players donate their own experience through donate, other code pays overflow in
 * through contribute, and both go through setProgress, as does any direct set. setProgress counts
 * the unlocked tiers before and after writing the total, posts an event and broadcasts a gold chat
 * line for each newly passed tier, then updates every online player. Thresholds are read from the
 * loaded tier list on each call.
 */
package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.data.WorldSkillData;
import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.graph.CommunityTier;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.CommunityProgress;
import dev.dravitix.celestialskilltree.progression.RejectReason;
import dev.dravitix.celestialskilltree.progression.XpMath;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The operations every community source shares. */
public final class CommunityTree {

    private CommunityTree() {
    }

    /** XP thresholds of the tiers. */
    static List<Long> thresholds() {
        // Thresholds keep the tier list's order, so an unlocked count from CommunityProgress can
        // index straight into communityTiers() as setProgress does.
        return SkillTreeManager.communityTiers().stream().map(CommunityTier::xpRequired).toList();
    }

    /** Moves XP from a player into the community total. */
    public static CommunityProgress.Donation donate(ServerPlayer player, long requested) {
        // With the community switched off, nothing changes and the donation reports zero accepted
        // with PROGRESSION_DISABLED.
        if (!ServerConfig.COMMUNITY_ENABLED.get()) {
            return new CommunityProgress.Donation(0, Optional.of(RejectReason.PROGRESSION_DISABLED));
        }
        WorldSkillData world = WorldSkillData.of(player.server);
        // The player's whole experience is turned into one point balance, so donations are counted
        // in points rather than levels.
        long balance = XpMath.balance(player.experienceLevel, player.experienceProgress);
        CommunityProgress.Donation donation =
                CommunityProgress.donate(thresholds(), world.communityXp(), balance, requested);
        if (donation.ok()) {
            // Only an accepted donation changes anything: the player is set to the reduced balance
            // first, then the total goes through setProgress so that tier unlocks and syncing
            // happen.
            PlayerExperience.set(player, balance - donation.accepted());
            setProgress(player.server, world.communityXp() + donation.accepted());
        }
        return donation;
    }

    /** The room the community total has left before the final tier. */
    public static long remaining(MinecraftServer server) {
        // A null server or a disabled community leaves no room, so contribute takes nothing.
        // Math.max keeps an overshoot at zero: goal 1000 and total 1200 gives 0, not -200.
        boolean open = server != null && ServerConfig.COMMUNITY_ENABLED.get();
        return open ? Math.max(0, CommunityProgress.goal(thresholds()) - WorldSkillData.of(server).communityXp()) : 0;
    }

    /** Pays excess XP into the community pot, up to the room that's left, returning what it took. */
    public static long contribute(MinecraftServer server, long experience) {
        // Negative input counts as 0, and the result is capped by the room left. For example,
        // experience 500 with 200 room left accepts 200, and the caller keeps the other 300.
        long accepted = Math.min(Math.max(0, experience), remaining(server));
        if (accepted > 0) {
            setProgress(server, WorldSkillData.of(server).communityXp() + accepted);
        }
        return accepted;
    }

    /** Sets the community total outright. */
    public static void setProgress(MinecraftServer server, long communityXp) {
        WorldSkillData world = WorldSkillData.of(server);
        // Unlocked counts are taken on both sides of the write. If the total drops, the loop below
        // does not run because before exceeds now, but the counts still differ, so players get a
        // full refresh.
        int unlockedBefore = CommunityProgress.unlockedCount(thresholds(), world.communityXp());
        world.setCommunityXp(communityXp);
        int unlockedNow = CommunityProgress.unlockedCount(thresholds(), world.communityXp());

        List<CommunityTier> tiers = SkillTreeManager.communityTiers();
        // Each tier between the old count and the new one is announced in order. For example,
        // going from 1 to 3 unlocked announces the tiers at index 1 and 2.
        for (int tier = unlockedBefore; tier < unlockedNow; tier++) {
            SkillEvents.post(new SkillEvents.CommunityTierUnlocked(server, tiers.get(tier).id()));
            server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.celestialskilltree.community_unlocked",
                            Component.translatable(CommunityTier.nameKey(tiers.get(tier).id())),
                            Component.translatable(CommunityTier.descriptionKey(tiers.get(tier).id())))
                            .withStyle(ChatFormatting.GOLD),
                    false);
        }

        Payloads.CommunityProgressSync progress = new Payloads.CommunityProgressSync(world.communityXp());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // A change in unlocked tiers needs effects recomputed and the full state resent.
            // Otherwise only the new total goes out in the smaller progress payload.
            if (unlockedNow != unlockedBefore) {
                EffectEngine.refresh(player);
                SkillService.sendState(player);
            } else {
                SkillService.send(player, progress);
            }
        }
    }
}
