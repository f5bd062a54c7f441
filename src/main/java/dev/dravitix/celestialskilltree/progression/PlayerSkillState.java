/*
 * Holds one player's skill progression: allocations keyed by node id, a points ledger,
 * discoveries, disabled nodes, migration markers and a bounded audit log. Its balance rule is that
 * available points plus the paid cost of every active allocation equal purchased plus net granted
 * points. Restore repairs a state that breaks this rule by recomputing granted points. Public
 * methods only read or copy. Package-private mutators are called by the service classes, which
 * also bump the revision and log. Copies go through restore, so they are reordered and checked the
 * same way as loaded data.
 */
package dev.dravitix.celestialskilltree.progression;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Per-player progression record. Pure server truth — no Minecraft types.
 * The signature is only stored here.
 */
public final class PlayerSkillState {
    public static final int SCHEMA_VERSION = 1;
    /**
     * The audit deque is trimmed to this many entries on each log call, and the oldest entries are
     * dropped first.
     */
    public static final int MAX_AUDIT = 32;

    private String treeId = "celestialskilltree:main";
    private String startingRoot;
    /**
     * After restore, insertion order follows acquisition index; a rank-up replaces the entry in
     * place and keeps its position.
     */
    private final Map<String, Allocation> allocations = new LinkedHashMap<>();
    /**
     * The next acquisition index to hand out; allocate and reclaim post-increment it, so indexes
     * only rise.
     */
    private long nextAcquisition;
    private int purchasedPoints;
    /**
     * Can be negative: admin grants, forfeits, reclaims and ledger repair all move it.
     */
    private int netGrantedPoints;
    private int availablePoints;
    private long lifetimeSpent;
    private long lifetimeRefunded;
    private long stateRevision;
    private String reconciledFingerprint = "";
    private String sign;
    private final Set<String> discoveries = new TreeSet<>();
    private final Set<String> disabled = new TreeSet<>();
    private final Set<String> migrationMarkers = new TreeSet<>();
    private final Deque<String> audit = new ArrayDeque<>();

    /**
     * Not carried over by copy; a copy sets it only if its own restore finds the ledger
     * unbalanced.
     */
    private boolean repairedOnLoad;

    public static PlayerSkillState restore(String treeId, String startingRoot,
                                           Collection<Allocation> allocations, long nextAcquisition,
                                           int purchasedPoints, int netGrantedPoints, int availablePoints,
                                           long lifetimeSpent, long lifetimeRefunded, long stateRevision,
                                           String reconciledFingerprint, Collection<String> migrationMarkers,
                                           Collection<String> audit) {
        PlayerSkillState state = new PlayerSkillState();
        state.treeId = treeId;
        state.startingRoot = startingRoot;
        // Sorting by acquisition index makes the map's order match acquisition order whatever the
        // input order is. For a duplicate node id, the later-acquired allocation wins.
        allocations.stream().sorted(Comparator.comparingLong(Allocation::acquisitionIndex))
                .forEach(a -> state.allocations.put(a.nodeId(), a));
        // An index is never reused: saved indexes 0, 4 and 7 with a stored next of 5 give max(5,
        // 8) = 8. With no allocations, the stored value is kept unless it is negative, in which
        // case 0 is used.
        state.nextAcquisition = Math.max(nextAcquisition,
                allocations.stream().mapToLong(Allocation::acquisitionIndex).max().orElse(-1L) + 1);
        state.purchasedPoints = purchasedPoints;
        state.netGrantedPoints = netGrantedPoints;
        state.availablePoints = availablePoints;
        state.lifetimeSpent = lifetimeSpent;
        state.lifetimeRefunded = lifetimeRefunded;
        state.stateRevision = stateRevision;
        state.reconciledFingerprint = reconciledFingerprint == null ? "" : reconciledFingerprint;
        state.migrationMarkers.addAll(migrationMarkers);
        // Saved entries are appended as they are; trimming to MAX_AUDIT happens on the next log
        // call.
        audit.forEach(state.audit::addLast);
        // An unbalanced ledger is repaired rather than rejected, so a restored state always
        // satisfies ledgerHolds.
        if (!state.ledgerHolds()) {
            state.repairLedger();
        }
        return state;
    }

    private void repairLedger() {
        // Negative available is clamped first, so the repaired ledger also meets the non-negative
        // rule.
        availablePoints = Math.max(0, availablePoints);
        // Granted becomes the balancing term: available 5, active spend 12 and purchased 10 give
        // granted 7, so 5 + 12 = 10 + 7.
        netGrantedPoints = availablePoints + activeSpentPoints() - purchasedPoints;
        repairedOnLoad = true;
        log("ledger repaired on load");
    }

    /** True when the loaded ledger was inconsistent and has been repaired to balance. */
    public boolean repairedOnLoad() {
        return repairedOnLoad;
    }

    /** Copy for client sync; audit and migration markers are server-only forensics. */
    public PlayerSkillState forClient() {
        // The sign, discoveries and disabled nodes remain in the client copy.
        PlayerSkillState view = copy();
        view.audit.clear();
        view.migrationMarkers.clear();
        return view;
    }

    public PlayerSkillState copy() {
        // Restore sorts allocations, recomputes the next index and repairs an unbalanced ledger.
        // Sign, discoveries and disabled nodes are not restore parameters, so they are copied
        // afterwards.
        PlayerSkillState copy = restore(treeId, startingRoot, allocations.values(), nextAcquisition,
                purchasedPoints, netGrantedPoints, availablePoints, lifetimeSpent, lifetimeRefunded,
                stateRevision, reconciledFingerprint, migrationMarkers, audit);
        copy.sign = sign;
        copy.discoveries.addAll(discoveries);
        copy.disabled.addAll(disabled);
        return copy;
    }

    public PlayerSkillState withRestoredSign(Optional<String> restoredSign) {
        // An empty optional clears any sign held so far.
        this.sign = restoredSign.orElse(null);
        return this;
    }

    public Optional<String> sign() {
        return Optional.ofNullable(sign);
    }

    public PlayerSkillState withRestoredDiscoveries(Collection<String> restored) {
        // Adds to the existing discoveries rather than replacing them.
        this.discoveries.addAll(restored);
        return this;
    }

    public Set<String> discoveries() {
        return Collections.unmodifiableSet(discoveries);
    }

    /**
     * Must run after allocations are restored, since entries for nodes not yet allocated are
     * dropped.
     */
    public PlayerSkillState withRestoredDisabled(Collection<String> restored) {
        // Only allocated nodes can be disabled; drop any stale entries on load.
        restored.stream().filter(allocations::containsKey).forEach(disabled::add);
        return this;
    }

    public Set<String> disabled() {
        return Collections.unmodifiableSet(disabled);
    }

    public boolean isDisabled(String nodeId) {
        return disabled.contains(nodeId);
    }

    public String treeId() {
        return treeId;
    }

    public Optional<String> startingRoot() {
        return Optional.ofNullable(startingRoot);
    }

    public Map<String, Allocation> allocations() {
        return Collections.unmodifiableMap(allocations);
    }

    public boolean isAllocated(String nodeId) {
        return allocations.containsKey(nodeId);
    }

    public int rank(String nodeId) {
        Allocation allocation = allocations.get(nodeId);
        // An unallocated node reports rank 0; a new allocation starts at rank 1.
        return allocation == null ? 0 : allocation.rank();
    }

    public List<Allocation> orderedAllocations() {
        List<Allocation> ordered = new ArrayList<>(allocations.values());
        // Node id breaks ties, so the order is fixed even if two allocations share an index.
        ordered.sort(Comparator.comparingLong(Allocation::acquisitionIndex)
                .thenComparing(Allocation::nodeId));
        return ordered;
    }

    public int purchasedPoints() {
        return purchasedPoints;
    }

    public int netGrantedPoints() {
        return netGrantedPoints;
    }

    public int availablePoints() {
        return availablePoints;
    }

    public int activeSpentPoints() {
        // Summed from paid costs on each call; it is derived, not stored.
        return allocations.values().stream().mapToInt(Allocation::paidCost).sum();
    }

    public int totalPoints() {
        return purchasedPoints + netGrantedPoints;
    }

    public long lifetimeSpent() {
        return lifetimeSpent;
    }

    public long lifetimeRefunded() {
        return lifetimeRefunded;
    }

    public long stateRevision() {
        return stateRevision;
    }

    public long nextAcquisition() {
        return nextAcquisition;
    }

    public String reconciledFingerprint() {
        return reconciledFingerprint;
    }

    public Set<String> migrationMarkers() {
        return Collections.unmodifiableSet(migrationMarkers);
    }

    public List<String> audit() {
        return List.copyOf(audit);
    }

    /** available + active spend must equal purchased + granted, with available not negative. */
    public boolean ledgerHolds() {
        return availablePoints >= 0
                && availablePoints + activeSpentPoints() == purchasedPoints + netGrantedPoints;
    }

    // --- mutations: package-private, for the service layer ---

    void allocate(String nodeId, int paidCost) {
        // Rank starts at 1, and the paid cost moves from available into active spend, which keeps
        // the balance rule.
        allocations.put(nodeId, new Allocation(nodeId, 1, paidCost, nextAcquisition++));
        availablePoints -= paidCost;
        lifetimeSpent += paidCost;
    }

    /** Ranks up in place, keeping the acquisition index. */
    void rankUp(String nodeId, int extraCost) {
        // The node must already be allocated, since current is used without a null check.
        Allocation current = allocations.get(nodeId);
        allocations.put(nodeId, new Allocation(nodeId, current.rank() + 1,
                current.paidCost() + extraCost, current.acquisitionIndex()));
        availablePoints -= extraCost;
        lifetimeSpent += extraCost;
    }

    /** @return the spend returned to the available pool. */
    int refund(String nodeId) {
        // Refunding an unallocated id changes nothing and returns 0.
        Allocation removed = allocations.remove(nodeId);
        if (removed == null) {
            return 0;
        }
        disabled.remove(nodeId); // disabled implies allocated
        // The paid cost goes back to available, so the balance still holds; lifetime refunded
        // grows by the same amount.
        availablePoints += removed.paidCost();
        lifetimeRefunded += removed.paidCost();
        if (nodeId.equals(startingRoot)) {
            startingRoot = null; // the starting root is gone
        }
        return removed.paidCost();
    }

    /** Removes an allocation and takes its paid cost out of the granted ledger. */
    void forfeit(String nodeId) {
        Allocation removed = allocations.remove(nodeId);
        if (removed != null) {
            disabled.remove(nodeId); // disabled implies allocated
            // Unlike refund, available stays the same and granted drops instead: a cost of 3
            // lowers both active spend and granted by 3, so the balance holds.
            netGrantedPoints -= removed.paidCost();
            if (nodeId.equals(startingRoot)) {
                startingRoot = null; // the starting root is gone
            }
        }
    }

    /** Re-adds an allocation, granting its paid cost. */
    void reclaim(String nodeId, int rank, int paidCost) {
        // Gets a fresh acquisition index, so a reclaimed node sorts after existing ones; granted
        // rises by the paid cost to match the new spend.
        allocations.put(nodeId, new Allocation(nodeId, rank, paidCost, nextAcquisition++));
        netGrantedPoints += paidCost;
    }

    /** Moves an allocation to a new node id, preserving its cost and order. */
    void rename(String fromId, String toId) {
        Allocation existing = allocations.remove(fromId);
        if (existing != null) {
            // The acquisition index is kept. The renamed entry moves to the end of the map's
            // insertion order, but orderedAllocations sorts by index, so its order is unchanged.
            allocations.put(toId, new Allocation(toId, existing.rank(), existing.paidCost(),
                    existing.acquisitionIndex()));
            if (fromId.equals(startingRoot)) {
                startingRoot = toId;
            }
            if (disabled.remove(fromId)) {
                disabled.add(toId); // keep a migrated node disabled
            }
        }
    }

    void setStartingRoot(String nodeId) {
        this.startingRoot = nodeId;
    }

    void addPurchasedPoints(int amount) {
        // Purchased and available rise together, which keeps the balance rule.
        purchasedPoints += amount;
        availablePoints += amount;
    }

    void adjustGranted(int delta) {
        // A negative delta lowers both; LedgerService checks beforehand that available stays
        // non-negative.
        netGrantedPoints += delta;
        availablePoints += delta;
    }

    /** @return true when newly discovered. */
    boolean discover(String nodeId) {
        // Set.add returns false for a duplicate, so a repeated discovery reports false.
        return discoveries.add(nodeId);
    }

    void forgetDiscoveries() {
        discoveries.clear();
    }

    void setDisabled(String nodeId, boolean value) {
        if (value) {
            disabled.add(nodeId);
        } else {
            disabled.remove(nodeId);
        }
    }

    void setSign(String sign) {
        this.sign = sign;
    }

    void bumpRevision() {
        stateRevision++;
    }

    void setReconciledFingerprint(String fingerprint) {
        this.reconciledFingerprint = fingerprint;
    }

    void addMarker(String marker) {
        migrationMarkers.add(marker);
    }

    void log(String entry) {
        audit.addLast(entry);
        // A loop rather than a single removal, so an audit restored longer than MAX_AUDIT is cut
        // back to the limit on the next entry.
        while (audit.size() > MAX_AUDIT) {
            audit.removeFirst();
        }
    }
}
