/*
 * Decides on each player death whether to drop a fallen star and, if so, turns the player's newest
 * droppable node into a glowing star item entity. The configured Mode picks between never, player
 * kills only and every death. drop returns empty when no graph is loaded, no node can be dropped,
 * or a listener vetoes the drop, and in each of those cases the player's state is left untouched.
 */
package dev.dravitix.celestialskilltree.server;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.progression.FallenStarService;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.registry.FallenStarItem;
import dev.dravitix.celestialskilltree.registry.ModAttachments;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Drops a fallen star when a player dies, as the config allows. */
@EventBusSubscriber(modid = "celestialskilltree")
public final class FallenStars {

    /**
     * OFF matches neither branch in applies, so it never drops.
     */
    public enum Mode { OFF, PVP_ONLY, ALWAYS }

    private FallenStars() {
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && applies(ServerConfig.DROP_STAR_ON_DEATH.get(), player, event.getSource())) {
            drop(player);
        }
    }

    /** The decision for a death, apart from the server it happened on. */
    static boolean applies(Mode mode, ServerPlayer victim, DamageSource source) {
        // Self-inflicted deaths and deaths with no attacking entity do not count as player kills.
        boolean killedByOtherPlayer = source.getEntity() instanceof Player killer && killer != victim;
        // ALWAYS drops on any death, PVP_ONLY only when another player is the killer, and OFF
        // never.
        return mode == Mode.ALWAYS || (mode == Mode.PVP_ONLY && killedByOtherPlayer);
    }

    /** Removes the newest droppable node and drops it as a star item, if there is one. */
    public static Optional<ItemEntity> drop(ServerPlayer player) {
        PlayerSkillState state = ModAttachments.state(player);
        return SkillTreeManager.graph()
                .flatMap(graph -> FallenStarService.newestDroppable(state, graph))
                .filter(lost -> SkillEvents.allows(new SkillEvents.FallenStarDropping(player, lost.nodeId())))
                .map(lost -> {
                    // The node is removed from the state, and NodesLost is posted, before the star
                    // entity is built.
                    FallenStarService.drop(state, lost);
                    SkillEvents.post(new SkillEvents.NodesLost(player, List.of(lost.nodeId())));
                    // The star spawns half a block above the player's feet.
                    ItemEntity star = new ItemEntity(player.level(), player.getX(), player.getY() + 0.5,
                            player.getZ(), FallenStarItem.of(player, lost));
                    star.setGlowingTag(true);
                    // The item is set never to despawn, and the glowing tag gives it an outline.
                    star.setUnlimitedLifetime();
                    player.level().addFreshEntity(star);
                    return star;
                });
    }
}
