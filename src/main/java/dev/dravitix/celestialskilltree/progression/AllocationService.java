package dev.dravitix.celestialskilltree.progression;

import dev.dravitix.celestialskilltree.graph.ExclusiveGroup;
import dev.dravitix.celestialskilltree.graph.RequirementCheck;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Placement of what a player picked from the tree. A request is a plain node list; it is <em>expanded</em> here into
 * the concrete placements needed to honor it, and repeated ids of a node become extra ranks. Validation leaves the
 * player's state untouched; only confirmation applies a request.
 */
public final class AllocationService {

    /** The most node ids a single request may name. */
    public static final int MAX_BATCH = 400;

    /** One placement the confirmation will make. {@code startingRoot} marks the free origin rather than a paid pick. */
    public record Accepted(String nodeId, int cost, boolean startingRoot) {
    }

    /** Why a placement was turned away. */
    public record Rejection(RejectReason reason, String nodeId, String detail) {
    }

    /**
     * Every placement honoring the request would make, in acquisition order, plus what could not be placed and why.
     */
    public record Expansion(List<Accepted> accepted, Map<String, Rejection> rejected) {

        public int totalCost() {
            return accepted.stream().mapToInt(Accepted::cost).sum();
        }

        /** Whether honoring the request places the player's starting root. */
        public boolean choosesStartingRoot() {
            return accepted.stream().anyMatch(Accepted::startingRoot);
        }
    }

    /**
     * The verdict for one request: what will be placed and charged, or which reason turned it away. A rejected result
     * carries no placements and no cost.
     */
    public record BatchResult(boolean ok, List<Accepted> accepted, int totalCost, Optional<Rejection> rejection) {

        /** The nodes this confirmation will place or rank, in acquisition order — duplicates included. */
        public List<String> nodeIds() {
            return accepted.stream().map(Accepted::nodeId).toList();
        }

        static BatchResult reject(RejectReason reason, String nodeId, String detail) {
            return reject(new Rejection(reason, nodeId, detail));
        }

        static BatchResult reject(Rejection rejection) {
            return new BatchResult(false, List.of(), 0, Optional.of(rejection));
        }
    }

    private AllocationService() {
    }

    /**
     * Checks a request without changing the state: every requested node must be placeable, extra ranks must fit and
     * the total charge must be affordable.
     */
    public static BatchResult validate(SkillGraphSnapshot graph, PlayerSkillState state, Collection<String> request) {
        // The TreeSet drops duplicate ids and sorts the rest, so the expansion sees each node once
        // and in id order. Repeated copies are counted later from the raw request as extra ranks.
        Set<String> ids = new TreeSet<>(request);
        Optional<Rejection> malformed = malformedRequest(graph, state, request, ids);
        if (malformed.isPresent()) {
            return BatchResult.reject(malformed.get());
        }
        // The expansion only makes first placements, because the Placement constructor skips ids
        // already held. Ranks are added below.
        Expansion expansion = expand(graph, state, ids);
        if (!expansion.rejected().isEmpty()) {
            // Only one rejection is reported. Rejections are keyed in node id order, so the same
            // request always reports the same node.
            return BatchResult.reject(expansion.rejected().values().iterator().next());
        }
        List<Accepted> accepted = new ArrayList<>(expansion.accepted());
        // Extra ranks go after every first placement, so in confirm a node is already allocated
        // when its extra copies are applied. Each extra rank charges the node's full cost, with no
        // portal or starting-root discount. Example: unheld a requested three times gives one
        // placement plus two ranks at cost(a) each.
        extraRanks(state, request).forEach((id, ranks) -> {
            for (int rank = 0; rank < ranks; rank++) {
                accepted.add(new Accepted(id, graph.nodes().get(id).cost(), false));
            }
        });
        // Free placements (the starting root and portal twins) count as zero here.
        int total = accepted.stream().mapToInt(Accepted::cost).sum();
        if (total > state.availablePoints()) {
            return BatchResult.reject(RejectReason.INSUFFICIENT_POINTS, "",
                    total + "/" + state.availablePoints());
        }
        // The accepted list is copied, so the result cannot change after validation.
        return new BatchResult(true, List.copyOf(accepted), total, Optional.empty());
    }

    /** Rejects empty, oversized or unknown requests, extra ranks beyond a node's room and a missing starting root. */
    private static Optional<Rejection> malformedRequest(SkillGraphSnapshot graph, PlayerSkillState state, Collection<String> request, Set<String> ids) {
        if (request.isEmpty()) {
            return Optional.of(new Rejection(RejectReason.EMPTY_REQUEST, "", ""));
        }
        // Duplicates count toward the limit, so 400 copies of one node fill a request.
        if (request.size() > MAX_BATCH) {
            return Optional.of(new Rejection(RejectReason.REQUEST_TOO_LARGE, "", String.valueOf(request.size())));
        }
        // The graph is checked after the early returns, so every later lookup by id finds a node.
        for (String id : ids) {
            if (!graph.contains(id)) {
                return Optional.of(new Rejection(RejectReason.UNKNOWN_NODE, id, ""));
            }
        }
        // Room for an unheld node already counts the rank its first placement takes, so the check
        // runs before anything is placed.
        for (Map.Entry<String, Integer> extra : extraRanks(state, request).entrySet()) {
            if (extra.getValue() > rankRoom(graph, state, extra.getKey())) {
                return Optional.of(new Rejection(RejectReason.ALREADY_ALLOCATED, extra.getKey(), ""));
            }
        }
        // The starting-root rule applies only while the player has no starting root.
        return state.startingRoot().isEmpty() ? startingRootProblem(graph, ids) : Optional.empty();
    }

    /** A first spend must pick exactly one starting root. */
    private static Optional<Rejection> startingRootProblem(SkillGraphSnapshot graph, Set<String> ids) {
        long roots = ids.stream().filter(id -> graph.nodes().get(id).isRoot()).count();
        if (roots == 0) {
            // ids is non-empty here because an empty request was rejected above, so the first id
            // in sort order is named.
            return Optional.of(new Rejection(RejectReason.STARTING_ROOT_REQUIRED, ids.iterator().next(), ""));
        }
        if (roots > 1) {
            return Optional.of(new Rejection(RejectReason.MULTIPLE_STARTING_ROOTS, "", String.valueOf(roots)));
        }
        return Optional.empty();
    }

    /**
     * The authoritative entry point: validates and then applies, mutating {@code state} only on success.
     */
    public static BatchResult confirm(SkillGraphSnapshot graph, PlayerSkillState state, Collection<String> request) {
        BatchResult result = validate(graph, state, request);
        if (!result.ok()) {
            return result;
        }
        // Apply in acquisition order and set the starting root before allocating it. A node's
        // extra ranks follow its first placement, so they take the rankUp branch.
        for (Accepted accepted : result.accepted()) {
            if (accepted.startingRoot()) {
                state.setStartingRoot(accepted.nodeId());
            }
            if (state.isAllocated(accepted.nodeId())) {
                state.rankUp(accepted.nodeId(), accepted.cost());
            } else {
                state.allocate(accepted.nodeId(), accepted.cost());
            }
        }
        // The revision is bumped once per confirmation, however many nodes it places.
        state.bumpRevision();
        state.log("allocated " + result.accepted().size() + " node(s) for " + result.totalCost() + " point(s)");
        return result;
    }

    /**
     * Places as many of the requested nodes as possible, passing over the rest again while any pass makes progress;
     * whatever is left is reported with the reason it could not be placed.
     */
    public static Expansion expand(SkillGraphSnapshot graph, PlayerSkillState state, Collection<String> request) {
        return new Placement(graph, state, request).placeAll();
    }

    /** Whether a node already held can be ranked further. */
    public static boolean canRankUp(SkillGraphSnapshot graph, PlayerSkillState state, String id) {
        // An unknown node can never rank up.
        return state.isAllocated(id) && graph.node(id)
                .filter(node -> state.rank(id) < node.maxRank()).isPresent();
    }

    /**
     * The ranks the request asks for beyond a node's first placement, keyed by node: every copy of an allocated node,
     * and every copy after the first of a node not yet allocated.
     */
    public static Map<String, Integer> extraRanks(PlayerSkillState state, Collection<String> request) {
        Map<String, Integer> counts = new TreeMap<>();
        request.forEach(id -> counts.merge(id, 1, Integer::sum));
        Map<String, Integer> extra = new TreeMap<>();
        counts.forEach((id, count) -> {
            // Example: request [a, a, b] with a held and b not gives a→2; b is left out because
            // its one copy is its first placement.
            int ranks = state.isAllocated(id) ? count : count - 1;
            if (ranks > 0) extra.put(id, ranks);
        });
        return extra;
    }

    /** How many more ranks {@code id} can take below its max rank — zero when none, or the node does not exist. */
    public static int rankRoom(SkillGraphSnapshot graph, PlayerSkillState state, String id) {
        // An unheld node is treated as rank 1, since its first placement takes that rank. Example:
        // max rank 3, not held, gives room 2.
        int held = state.isAllocated(id) ? state.rank(id) : 1;
        return graph.node(id).map(node -> Math.max(0, node.maxRank() - held)).orElse(0);
    }

    /** The points the request spends on extra ranks, counting only ranks that fit. */
    public static int rankUpCost(SkillGraphSnapshot graph, PlayerSkillState state, Collection<String> request) {
        // Ranks beyond the room are not charged. Example: 4 requested, room 2, cost 3 gives 6.
        return extraRanks(state, request).entrySet().stream()
                .mapToInt(extra -> Math.min(extra.getValue(), rankRoom(graph, state, extra.getKey()))
                        * graph.nodes().get(extra.getKey()).cost()).sum();
    }

    /**
     * What placing {@code node} on top of {@code state} and everything already {@code pending} is charged: free when
     * it can still stand as the starting root, otherwise its {@link #priceOf price}.
     */
    public static int priceWithFreeStart(SkillGraphSnapshot graph, PlayerSkillState state,
                                         Collection<String> pending, SkillNodeDefinition node) {
        // Free only while no starting root is held and no pending pick is a root. A second pending
        // root pays full price.
        return node.isRoot() && freeStartOpen(graph, state, pending) ? 0 : priceOf(graph, node, state::isAllocated);
    }

    /** Whether a pending pick can still stand as the free starting root. */
    public static boolean freeStartOpen(SkillGraphSnapshot graph, PlayerSkillState state, Collection<String> pending) {
        return state.startingRoot().isEmpty()
                && pending.stream().noneMatch(id -> graph.node(id).filter(SkillNodeDefinition::isRoot).isPresent());
    }

    /**
     * What placing {@code node} costs when {@code held} names what the player owns: free when its portal destination
     * is held, otherwise the node's cost.
     */
    public static int priceOf(SkillGraphSnapshot graph, SkillNodeDefinition node, Predicate<String> held) {
        // A node whose portal destination is already held is charged nothing.
        return graph.portalDestination(node.id()).filter(held).isPresent() ? 0 : node.cost();
    }

    /**
     * What the player holds once every placement in {@code expansion} is added to what they have.
     */
    public static Holdings holdingsAfter(SkillGraphSnapshot graph, PlayerSkillState state, Expansion expansion) {
        Holdings holdings = Holdings.of(graph, state);
        expansion.accepted().forEach(accepted -> holdings.add(accepted.nodeId(), accepted.cost()));
        return holdings;
    }

    /**
     * Why {@code node} cannot be placed over what a player holds, or empty when it can: it must be discovered, not
     * sealed by an amplifier, within its exclusive group's limit, connected unless it stands alone, and its
     * requirements must be met.
     */
    public static Optional<Rejection> rejectionOf(SkillGraphSnapshot graph, SkillNodeDefinition node, Holdings holdings) {
        // The order of these checks decides which reason is reported when several apply.
        if (!holdings.hasDiscovered(node)) {
            return Optional.of(new Rejection(RejectReason.UNDISCOVERED, node.id(), node.traits().hiddenUntil().orElse("")));
        }
        Optional<String> sealer = holdings.amplifierSealing(node.id());
        if (sealer.isPresent()) {
            return Optional.of(new Rejection(RejectReason.CONSUMED, node.id(), sealer.get()));
        }
        Optional<ExclusiveGroup> group = graph.groupOf(node.id());
        if (group.isPresent()) {
            List<String> active = group.get().members().stream().filter(holdings::contains).toList();
            if (active.size() >= group.get().maxActive()) {
                return Optional.of(new Rejection(RejectReason.EXCLUSIVE_CONFLICT, node.id(), active.get(0)));
            }
        }
        // Nodes that stand alone skip the connection check and only need their requirements met.
        if (!node.traits().standsAlone() && graph.accessFrom(node.id()).stream().noneMatch(holdings::contains)) {
            return Optional.of(new Rejection(RejectReason.NOT_CONNECTED, node.id(), ""));
        }
        String unmet = RequirementCheck.firstUnmet(graph, node, holdings.nodeIds(), holdings.pointsIn(node.sector()));
        // firstUnmet yields null when every requirement is met.
        return Optional.ofNullable(unmet)
                .map(term -> new Rejection(RejectReason.REQUIREMENT_UNMET, node.id(), term));
    }

    /**
     * Whether {@code id} could be placed on top of what the player owns plus the rest of the {@code pending} picks.
     */
    public static Optional<Rejection> eligibility(SkillGraphSnapshot graph, PlayerSkillState state, Collection<String> pending, String id) {
        SkillNodeDefinition node = graph.nodes().get(id);
        if (node == null) {
            return Optional.of(new Rejection(RejectReason.UNKNOWN_NODE, id, ""));
        }
        if (state.isAllocated(id)) {
            return Optional.of(new Rejection(RejectReason.ALREADY_ALLOCATED, id, ""));
        }
        // Expand the rest of the pending picks, without this node.
        Set<String> otherPending = new TreeSet<>(pending);
        otherPending.remove(id);
        // Expanding the others first lets the node be judged against holdings they would connect
        // or seal.
        Expansion expansion = expand(graph, state, otherPending);
        // With no root held or chosen by the other picks, only a root can come next. A root passes
        // with no further checks, just as tryPlace takes a starting root.
        if (state.startingRoot().isEmpty() && !expansion.choosesStartingRoot()) {
            return node.isRoot() ? Optional.empty()
                    : Optional.of(new Rejection(RejectReason.STARTING_ROOT_REQUIRED, id, ""));
        }
        return rejectionOf(graph, node, holdingsAfter(graph, state, expansion));
    }

    /**
     * The pending nodes that can no longer be placed once {@code removed} is taken out of {@code pending}.
     */
    public static Set<String> dependentsOfPendingRemoval(SkillGraphSnapshot graph, PlayerSkillState state,
                                                         Collection<String> pending, String removed) {
        Set<String> rest = new TreeSet<>(pending);
        rest.remove(removed);
        // This returns every pending node that fails without removed, including any that already
        // failed before it was taken out.
        return new TreeSet<>(expand(graph, state, rest).rejected().keySet());
    }

    /**
     * Expansion of one request, incremental: each placement joins the holdings before the next node is judged, so an
     * exclusive conflict, a consumed amplifier or a new connection from an earlier placement applies to the rest.
     */
    private static final class Placement {

        private final SkillGraphSnapshot graph;
        private final Holdings holdings;
        private final Set<String> remaining;
        private final List<Accepted> accepted = new ArrayList<>();
        private boolean needsStartingRoot;

        Placement(SkillGraphSnapshot graph, PlayerSkillState state, Collection<String> request) {
            this.graph = graph;
            this.holdings = Holdings.of(graph, state);
            this.needsStartingRoot = state.startingRoot().isEmpty();
            this.remaining = new TreeSet<>(request);
            // Held ids are dropped, so they are neither placed again nor reported as rejected.
            this.remaining.removeAll(holdings.nodeIds());
        }

        Expansion placeAll() {
            boolean progressed = true;
            // Passes repeat until one places nothing. This catches a node whose connection comes
            // from a later id in sort order. Each productive pass removes at least one id, so the
            // loop ends.
            while (progressed && !remaining.isEmpty()) {
                progressed = false;
                // Iterate a copy, because accept removes ids from remaining during the pass.
                for (String id : List.copyOf(remaining)) {
                    progressed |= tryPlace(id);
                }
            }
            return new Expansion(List.copyOf(accepted), rejections());
        }

        private boolean tryPlace(String id) {
            SkillNodeDefinition node = graph.nodes().get(id);
            if (node == null || holdings.contains(id)) {
                return false;
            }
            // The starting root skips rejectionOf entirely, so discovery, exclusivity, connection
            // and requirements do not apply to it.
            boolean asStartingRoot = needsStartingRoot && node.isRoot();
            if (!asStartingRoot && rejectionOf(graph, node, holdings).isPresent()) {
                return false;
            }
            accept(id, asStartingRoot ? 0 : priceOf(graph, node, holdings::contains), asStartingRoot);
            // The portal twin is placed right after its node at no cost and leaves remaining, so
            // it is never charged on its own.
            graph.portalDestination(id)
                    .filter(twin -> !holdings.contains(twin))
                    .ifPresent(twin -> accept(twin, 0, false));
            // Only the first root placed becomes the starting root; later roots go through the
            // normal checks.
            needsStartingRoot &= !asStartingRoot;
            return true;
        }

        private void accept(String id, int cost, boolean asStartingRoot) {
            accepted.add(new Accepted(id, cost, asStartingRoot));
            holdings.add(id, cost);
            remaining.remove(id);
        }

        /** In node id order, so the first rejection a batch reports is stable. */
        private Map<String, Rejection> rejections() {
            Map<String, Rejection> rejected = new LinkedHashMap<>();
            for (String id : remaining) {
                Rejection rejection = graph.node(id)
                        .map(node -> rejectionOf(graph, node, holdings)
                                .orElse(new Rejection(RejectReason.NOT_CONNECTED, id, "")))
                        .orElse(new Rejection(RejectReason.UNKNOWN_NODE, id, ""));
                rejected.put(id, rejection);
            }
            return rejected;
        }
    }
}
