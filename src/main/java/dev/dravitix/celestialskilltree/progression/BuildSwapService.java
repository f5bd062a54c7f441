package dev.dravitix.celestialskilltree.progression;

import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Swapping whole builds. A build keeps the allocations in the order they were learned, and swapping is a full reset
 * plus a replay of that order, so a build that cannot be placed any more is refused with the reason.
 */
public final class BuildSwapService {

    /**
     * One loadout: the starting root, the nodes learned after it in learning order (one entry per rank), and the
     * disabled nodes.
     */
    public record Build(Optional<String> startingRoot, List<String> nodes, Set<String> disabled) {

        public static final Build EMPTY = new Build(Optional.empty(), List.of(), Set.of());

        /** The live build, with the starting root set apart from the nodes learned after it. */
        public static Build of(PlayerSkillState state) {
            Optional<String> root = state.startingRoot();
            // The starting root is left out so it can be confirmed on its own first. Each rank
            // becomes one repeated id: rank 3 gives three entries, which replay as a placement
            // plus two extra ranks.
            List<String> nodes = state.orderedAllocations().stream()
                    .filter(allocation -> !root.map(allocation.nodeId()::equals).orElse(false))
                    .flatMap(allocation -> Collections.nCopies(allocation.rank(), allocation.nodeId()).stream())
                    .toList();
            return new Build(root, nodes, Set.copyOf(state.disabled()));
        }

        /** The distinct nodes a build holds. */
        public List<String> learned() {
            return nodes.stream().distinct().toList();
        }

        public int size() {
            // Counts distinct nodes, not ranks, plus the starting root.
            return learned().size() + (startingRoot.isPresent() ? 1 : 0);
        }
    }

    /**
     * The outcome of a swap: the build that was replaced, and the reject reason when the new build could not be placed.
     */
    public record Result(Build previous, Optional<AllocationService.Rejection> rejection) {

        public boolean ok() {
            return rejection.isEmpty();
        }
    }

    private BuildSwapService() {
    }

    /**
     * Resets the tree and replays {@code incoming} onto it, all or nothing: the build is first replayed against a copy
     * of the state, and the real state is only touched when that succeeds.
     */
    public static Result swap(SkillGraphSnapshot graph, PlayerSkillState state, Build incoming) {
        Build previous = Build.of(state);
        // A dry run on a copy, so a refused build leaves the live state unchanged.
        Optional<AllocationService.Rejection> problem = replace(graph, state.copy(), incoming);
        if (problem.isEmpty()) {
            // Toggles are re-applied after the replay because whether a node may be disabled is
            // judged against the new allocations. Toggles no longer allowed are dropped silently.
            replace(graph, state, incoming);
            // Carry over the disabled toggles that are still allowed.
            incoming.disabled().stream()
                    .filter(id -> ToggleService.rejection(graph, state, id).isEmpty())
                    .forEach(id -> state.setDisabled(id, true));
        }
        return new Result(previous, problem);
    }

    /** Wipes {@code state} and replays {@code incoming} onto it, reporting the first node that could not be placed. */
    private static Optional<AllocationService.Rejection> replace(SkillGraphSnapshot graph,
                                                                PlayerSkillState state, Build incoming) {
        RespecService.resetAll(state);
        // The root goes in alone first, which meets the one-starting-root rule of a first spend,
        // so later batches need no root.
        Optional<AllocationService.Rejection> problem = incoming.startingRoot()
                .flatMap(root -> AllocationService.confirm(graph, state, List.of(root)).rejection());
        // Replayed in the order they were learned, and in batches of what one confirmation may place.
        for (int from = 0; from < incoming.nodes().size() && problem.isEmpty(); from += AllocationService.MAX_BATCH) {
            // Example: 900 entries replay as batches of 400, 400 and 100, and the loop stops at
            // the first rejection. A node whose copies straddle two batches still ranks up,
            // because copies of an allocated node all count as extra ranks.
            int to = Math.min(incoming.nodes().size(), from + AllocationService.MAX_BATCH);
            problem = AllocationService.confirm(graph, state, incoming.nodes().subList(from, to)).rejection();
        }
        return problem;
    }
}
