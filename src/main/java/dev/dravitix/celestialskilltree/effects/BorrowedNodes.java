package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.graph.SkillEffect;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Nodes lent to a player by registered lenders. Lenders answer with node ids only; the effects behind them are
 * read from the current skill graph.
 */
public final class BorrowedNodes {

    /**
     * Prefix of the source name of a lent node's effects.
     */
    private static final String SOURCE_PREFIX = "borrowed/";

    /**
     * Copy-on-write lets lenders register while lentTo is iterating.
     */
    private static final List<Function<Player, Collection<String>>> LENDERS = new CopyOnWriteArrayList<>();

    /**
     * What each player was lent when the effects were last gathered for them.
     */
    private static final Map<UUID, Set<String>> APPLIED = new HashMap<>();

    private BorrowedNodes() {
    }

    /**
     * Registers a lender that answers which node ids a player is lent.
     */
    public static void registerLender(final Function<Player, Collection<String>> lender) {
        LENDERS.add(lender);
    }

    /**
     * Refreshes the player's effects if what they are lent differs from what was last applied.
     */
    public static void refreshIfChanged(final ServerPlayer player) {
        // With no lenders nothing is checked. A player with no record compares against an empty
        // set, so the first lent node triggers a refresh.
        final boolean changed = !LENDERS.isEmpty() && !lentTo(player).equals(APPLIED.getOrDefault(player.getUUID(), Set.of()));
        if (changed) {
            EffectEngine.refresh(player);
        }
    }

    /**
     * The effects of the nodes lent to the player, keyed by source name. Lent ids with no node behind them are
     * skipped.
     */
    static Map<String, List<SkillEffect>> effects(final SkillGraphSnapshot graph, final ServerPlayer player) {
        final Set<String> lent = lentTo(player);

        // The whole lent set is recorded before unknown ids are filtered out, so unknown ids do
        // not trigger a refresh on every check.
        APPLIED.put(player.getUUID(), lent);

        final Map<String, List<SkillEffect>> sources = new LinkedHashMap<>();
        // The linked map keeps the sorted id order. Keys look like "borrowed/" followed by the id.
        lent.forEach(id -> graph.node(id).ifPresent(node -> sources.put(SOURCE_PREFIX + id, node.effects())));

        return sources;
    }

    /**
     * Drops what was recorded for the player.
     */
    static void forget(final UUID player) {
        APPLIED.remove(player);
    }

    /**
     * The ids lent by every lender, in sorted order.
     */
    public static Set<String> lentTo(final Player player) {
        // A set removes ids given by several lenders. Set equality ignores order, so the
        // comparison in refreshIfChanged works against any set.
        final Set<String> lent = new TreeSet<>();
        LENDERS.forEach(lender -> lent.addAll(lender.apply(player)));
        return lent;
    }
}
