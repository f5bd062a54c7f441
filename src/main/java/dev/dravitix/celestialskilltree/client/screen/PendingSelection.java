package dev.dravitix.celestialskilltree.client.screen;

import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.progression.AllocationService;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// The client-side queue of nodes and extra ranks awaiting confirmation.
///
/// **Undo/redo history.** The last 64 edits are kept; each is one snapshot.
/// `clear` is itself undoable; `forget` discards the queue and its history.
final class PendingSelection {
    /// Newest edits kept for undo; the oldest fall off the far end.
    private static final int HISTORY_LIMIT = 64;

    /// An entire structural state at one point in the edit history.
    private record Snapshot(Set<String> nodes, Map<String, Integer> ranks) {
    }

    /// Queued nodes, in insertion order.
    private final Set<String> nodes = new LinkedHashSet<>();

    /// Additional ranks queued per node.
    private final Map<String, Integer> ranks = new LinkedHashMap<>();

    /// States undone past and still redoable; cleared by every fresh edit.
    private final Deque<Snapshot> undone = new ArrayDeque<>();

    /// States that preceded each edit, newest first.
    private final Deque<Snapshot> history = new ArrayDeque<>();

    boolean isEmpty() {
        return nodes.isEmpty() && ranks.isEmpty();
    }

    /// Drops every edit but keeps history, so the discard is undoable.
    void clear() {
        // An empty clear records nothing, so undo never lands on an identical state.
        if (!isEmpty()) {
            remember();
            nodes.clear();
            ranks.clear();
        }
    }

    /// Drops every edit together with the undo and redo history.
    void forget() {
        nodes.clear();
        ranks.clear();
        history.clear();
        undone.clear();
    }

    boolean contains(String nodeId) {
        return nodes.contains(nodeId);
    }

    /// Unmodifiable view over insertion order.
    Set<String> nodes() {
        return Collections.unmodifiableSet(nodes);
    }

    void add(String nodeId) {
        // Every edit snapshots before it mutates, even a duplicate add, which still costs one undo
        // step.
        remember();
        nodes.add(nodeId);
    }

    void addAll(Collection<String> nodeIds) {
        remember();
        nodes.addAll(nodeIds);
    }

    /**
     * Removing a node also drops the extra ranks queued for it.
     */
    void remove(String nodeId) {
        remember();
        nodes.remove(nodeId);
        ranks.remove(nodeId);
    }

    void removeAll(Collection<String> nodeIds) {
        remember();
        nodes.removeAll(nodeIds);
        ranks.keySet().removeAll(nodeIds);
    }

    /// Extra paid ranks queued beyond the node's own open.
    int extraRanks(String nodeId) {
        return ranks.getOrDefault(nodeId, 0);
    }

    void addRank(String nodeId) {
        remember();
        ranks.merge(nodeId, 1, Integer::sum);
    }

    void clearRanks(String nodeId) {
        remember();
        ranks.remove(nodeId);
    }

    int marked(String nodeId) {
        return (nodes.contains(nodeId) ? 1 : 0) + extraRanks(nodeId);
    }

    /// The coalesced request: one entry per open, then each node's extra ranks.
    List<String> request() {
        // For example, nodes {a, b} with ranks {a: 2} give [a, b, a, a].
        List<String> request = new ArrayList<>(nodes);
        ranks.forEach((nodeId, count) ->
                request.addAll(Collections.nCopies(count, nodeId)));
        return request;
    }

    /// Drops what no longer applies: nodes the graph doesn't have, nodes the
    /// authoritative state already holds, and ranks beyond what is allocated
    /// plus the queue's own.
    void retainValid(SkillGraphSnapshot graph, PlayerSkillState state) {
        // These drops are not recorded in the history. A rank entry survives only for an allocated
        // or queued node, within its rank room.
        nodes.removeIf(id -> !graph.contains(id) || state.isAllocated(id));
        ranks.entrySet().removeIf(marked -> !graph.contains(marked.getKey())
                || (!state.isAllocated(marked.getKey()) && !nodes.contains(marked.getKey()))
                || marked.getValue() > AllocationService.rankRoom(graph, state, marked.getKey()));
    }

    /// Steps to the previous edit; the undone state becomes redoable. Returns
    /// whether there was anything to undo.
    boolean undo() {
        return travel(history, undone);
    }

    /// Steps forward again (a fresh edit would have discarded it). Returns
    /// whether there was anything to redo.
    boolean redo() {
        return travel(undone, history);
    }

    private boolean travel(Deque<Snapshot> from, Deque<Snapshot> to) {
        if (from.isEmpty()) {
            return false;
        }
        // The current state is saved on the opposite stack first, so undo and redo mirror each
        // other.
        to.push(snapshot());
        Snapshot target = from.pop();
        nodes.clear();
        nodes.addAll(target.nodes());
        ranks.clear();
        ranks.putAll(target.ranks());
        return true;
    }

    private void remember() {
        history.push(snapshot());
        // push adds at the head, so removeLast drops the oldest of more than 64 entries.
        if (history.size() > HISTORY_LIMIT) {
            history.removeLast();
        }
        // New edit: any pending redo can no longer be applied.
        undone.clear();
    }

    private Snapshot snapshot() {
        // Copies, so later edits to the live queue leave stored snapshots unchanged.
        return new Snapshot(new LinkedHashSet<>(nodes), new LinkedHashMap<>(ranks));
    }
}
