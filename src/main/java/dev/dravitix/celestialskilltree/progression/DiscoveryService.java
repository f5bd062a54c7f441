package dev.dravitix.celestialskilltree.progression;

import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Discovery gating. A node with a {@code hiddenUntil} key cannot be placed until the player has discovered that key.
 * The keys come from the loaded graph.
 */
public final class DiscoveryService {

    private DiscoveryService() {
    }

    /** The snapshot the cached keys were collected from. */
    private static SkillGraphSnapshot keysOf;

    private static Set<String> keys = Set.of();

    /** Every discovery key the graph declares, cached per snapshot. */
    public static synchronized Set<String> keys(SkillGraphSnapshot graph) {
        // The comparison is by identity, so a new snapshot object always recollects the keys.
        // Synchronization keeps keys and keysOf matched.
        if (graph != keysOf) {
            keys = graph.nodes().values().stream()
                    .flatMap(n -> n.traits().hiddenUntil().stream())
                    .collect(Collectors.toUnmodifiableSet());
            keysOf = graph;
        }
        return keys;
    }

    /**
     * Records that a player earned {@code key}, bumping the revision; returns whether this call newly discovered it.
     */
    public static boolean discover(PlayerSkillState state, SkillGraphSnapshot graph, String key) {
        // Keys the graph does not declare are ignored. The revision is bumped only when the key
        // was newly recorded.
        if (!keys(graph).contains(key) || !state.discover(key)) {
            return false;
        }
        state.bumpRevision();
        state.log("discovered " + key);
        return true;
    }

    /**
     * Forgets every discovery; returns whether there were any.
     */
    public static boolean forgetAll(PlayerSkillState state) {
        if (state.discoveries().isEmpty()) {
            return false;
        }
        state.forgetDiscoveries();
        state.bumpRevision();
        state.log("forgot every discovery");
        return true;
    }

    /**
     * Discovers every declared key the player has already earned; returns whether anything was newly discovered.
     */
    public static boolean discoverAll(PlayerSkillState state, SkillGraphSnapshot graph, Predicate<String> alreadyEarned) {
        boolean changed = false;
        for (String key : keys(graph)) {
            if (alreadyEarned.test(key)) {
                // Each new discovery bumps the revision and logs separately.
                changed |= discover(state, graph, key);
            }
        }
        return changed;
    }
}
