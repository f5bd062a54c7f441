/*
 * Swaps skill builds between a player and their own Occultism familiar. register hooks entity
 * interactions, and onInteract filters them down to a sneaking owner holding the orb. swap then
 * checks that the skill graph is loaded and that the familiar is off cooldown, and asks
 * BuildSwapService to perform the exchange. On success, store writes the player's former build
 * onto the familiar and announce refreshes and syncs the player. The familiar's persistent data is
 * the only shared state: the build compound and the last-swap game time.
 */
package dev.dravitix.celestialskilltree.compat.occultism;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.progression.AllocationService;
import dev.dravitix.celestialskilltree.progression.BuildSwapService;
import dev.dravitix.celestialskilltree.progression.RejectReason;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.ModItems;
import dev.dravitix.celestialskilltree.server.SkillService;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Occultism: sneak-using the Orb of Reconfiguration on one's own familiar swaps the player's build with the one the
 * familiar stores.
 *
 * <p>
 * The familiar keeps its build in its persistent data, together with the game time of its last swap.</p>
 */
public final class OccultismCompat {

    public static final String MOD_ID = "occultism";

    /**
     * Interface the clicked entity must implement to count as a familiar; checked through
     * Reflection.isInstance.
     */
    private static final String FAMILIAR = "com.klikli_dev.occultism.common.entity.familiar.IFamiliar";

    /**
     * Compound under the familiar's persistent data that holds the root, nodes and disabled
     * entries.
     */
    private static final String BUILD_KEY = "celestialskilltree_build";

    private static final String ROOT_KEY = "root";

    private static final String NODES_KEY = "nodes";

    private static final String DISABLED_KEY = "disabled";

    /**
     * Game time in ticks of the last successful swap; while absent the familiar has no cooldown.
     */
    private static final String SWAPPED_AT_KEY = "celestialskilltree_build_swapped_at";

    private OccultismCompat() {
    }

    /**
     * Listen for the interaction. A missing Occultism type fails here at startup.
     */
    public static void register() {
        Reflection.requireTypes(FAMILIAR);

        NeoForge.EVENT_BUS
                .addListener(
                        PlayerInteractEvent.EntityInteract.class,
                        event -> OptionalEvents
                                .guard(
                                        MOD_ID,
                                        () -> onInteract(event)
                                )
                );
    }

    /** Sneak, and hand the familiar the Orb: that is the whole offer. */
    private static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // The checks short-circuit in order, so the reflective ownership lookup runs only for a
        // sneaking server player holding the orb.
        boolean asksForSwap = event.getEntity() instanceof ServerPlayer player
                && player.isShiftKeyDown()
                && event.getItemStack().is(ModItems.ORB_OF_RECONFIGURATION.get())
                && isOwnFamiliar(
                        event.getTarget(),
                        player
                );
        if (asksForSwap) {
            swap(
                    (ServerPlayer) event.getEntity(),
                    event.getTarget()
            );
            // This runs whenever a swap was requested, including one that was rejected or cooling
            // down, so the click is consumed either way.
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    /** A stranger's familiar is untouchable, orb or no. */
    private static boolean isOwnFamiliar(Entity target, ServerPlayer player) {
        // Reference equality: the owner must be this exact player object.
        return Reflection.isInstance(FAMILIAR, target) && Reflection.call(target, "getFamiliarOwner") == player;
    }

    /** Exchanges the player's build with the familiar's; the cooldown starts only after a successful swap. */
    private static void swap(ServerPlayer player, Entity familiar) {
        long now = player.serverLevel().getGameTime();
        // The cooldown is converted from seconds to ticks at 20 per second; for example, a last
        // swap at 1000 with a 30-second setting gives readyAt 1600.
        long readyAt = familiar.getPersistentData().getLong(SWAPPED_AT_KEY)
                + ServerConfig.FAMILIAR_SWAP_COOLDOWN_SECONDS.get() * 20L;
        Optional<SkillGraphSnapshot> graph = SkillTreeManager.graph();
        // getLong reads 0 for a missing key, so the contains check keeps a familiar that never
        // swapped from looking rested until the cooldown has passed.
        boolean resting = familiar.getPersistentData().contains(SWAPPED_AT_KEY) && now < readyAt;
        // The missing-graph message takes precedence over the cooldown message.
        if (graph.isEmpty()) {
            player.sendSystemMessage(
                    Component
                            .translatable(
                                    RejectReason.TREE_UNAVAILABLE.translationKey()
                            )
            );
            return;
        }
        if (resting) {
            // Integer division rounds the remaining time down, and the floor of 1 avoids showing
            // 0; for example, readyAt 1600 and now 1590 gives 10 / 20 = 0, so 1 is shown.
            player.sendSystemMessage(
                    Component
                            .translatable(
                                    "message.celestialskilltree.familiar_swap.cooldown",
                                    Math.max(
                                            1,
                                            (readyAt - now) / 20
                                    )
                            )
            );
            return;
        }
        // The familiar's stored build is offered; result.previous() is the build the player held
        // before the swap.
        BuildSwapService.Result result = BuildSwapService
                .swap(
                        graph.get(),
                        ModAttachments.state(player),
                        stored(familiar)
                );
        if (!result.ok()) {
            // A result that is not ok is expected to carry a rejection.
            AllocationService.Rejection why = result.rejection().orElseThrow();
            player.sendSystemMessage(
                    Component
                            .translatable(
                                    "message.celestialskilltree.familiar_swap.rejected",
                                    Component.translatable(
                                            why.reason().translationKey(),
                                            why.nodeId()
                                    )
                            )
            );
            return;
        }
        // The player's former build replaces the familiar's, and the swap time is stamped, which
        // starts the cooldown.
        store(
                familiar,
                result.previous(),
                now
        );
        announce(
                player,
                result.previous()
        );
    }

    /** Refreshes effects, posts the reset and learn events, syncs state and reports both build sizes. */
    private static void announce(ServerPlayer player, BuildSwapService.Build given) {
        EffectEngine.refresh(player);
        // Read after the swap, so this is the build that came from the familiar.
        BuildSwapService.Build taken = BuildSwapService.Build.of(ModAttachments.state(player));
        // The given-away nodes are posted as reset and the taken nodes as learned, both before the
        // state is sent to the client.
        SkillEvents.post(new SkillEvents.BuildReset(player, given.learned(), 0));
        SkillEvents.post(new SkillEvents.NodesLearned(player, taken.learned()));
        SkillService.sendState(player);
        player.sendSystemMessage(
                Component
                        .translatable(
                                "message.celestialskilltree.familiar_swap.done",
                                given.size(),
                                taken.size()
                        )
        );
    }

    /** An empty root string is no root. */
    private static BuildSwapService.Build stored(Entity familiar) {
        CompoundTag saved = familiar.getPersistentData().getCompound(BUILD_KEY);
        // store writes "" for an absent root, so an empty string reads back as no root.
        Optional<String> root = Optional.of(saved.getString(ROOT_KEY)).filter(id -> !id.isEmpty());
        // Nodes keep their saved order as a list; Set.copyOf collapses any duplicate disabled ids.
        return new BuildSwapService.Build(
                root,
                strings(
                        saved,
                        NODES_KEY
                ),
                Set.copyOf(
                        strings(
                                saved,
                                DISABLED_KEY
                        )
                )
        );
    }

    /** A missing key reads as an empty list. */
    private static List<String> strings(CompoundTag saved, String key) {
        // getList also returns an empty list when the key holds a list of some other tag type.
        return saved.getList(
                key,
                Tag.TAG_STRING
        ).stream()
                .map(Tag::getAsString)
                .toList();
    }

    /**
     * Wraps each string in a StringTag, in the collection's iteration order.
     */
    private static ListTag stringList(Collection<String> values) {
        ListTag list = new ListTag();
        values.forEach(value -> list.add(StringTag.valueOf(value)));
        return list;
    }

    private static void store(Entity familiar, BuildSwapService.Build build, long now) {
        // A fresh compound replaces the old one whole, so nothing from the previously stored build
        // survives.
        CompoundTag saved = new CompoundTag();
        saved.putString(
                ROOT_KEY,
                build.startingRoot().orElse("")
        );
        saved.put(
                NODES_KEY,
                stringList(build.nodes())
        );
        saved.put(
                DISABLED_KEY,
                stringList(build.disabled())
        );
        familiar.getPersistentData().put(
                BUILD_KEY,
                saved
        );
        familiar.getPersistentData().putLong(
                SWAPPED_AT_KEY,
                now
        );
    }

}
