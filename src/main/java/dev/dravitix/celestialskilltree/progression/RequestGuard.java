package dev.dravitix.celestialskilltree.progression;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Per-player request admission and idempotency.
 *
 * <p>Each request carries a unique id, the player's last seen state revision
 * and graph revision. Admitted ids are remembered in a bounded map so a
 * replayed request is recognized and the map never grows without bound.</p>
 */
public final class RequestGuard {
    /** Maximum remembered ids per player. */
    public static final int CAPACITY = 64;

    /**
     * Access order is false, so eviction follows insertion. The 65th admitted id drops the first
     * one, even if that first id was replayed recently. Only the keys carry meaning, because every
     * value stored is null.
     */
    private final Map<UUID, RejectReason> recent = new LinkedHashMap<>(CAPACITY, 0.75F, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, RejectReason> e) {
            return size() > CAPACITY;
        }
    };

    /**
     * Admit a request, or reject it.
     *
     * @param requestId             the client-supplied id
     * @param expectedStateRevision the revision the client planned against
     * @param stateRevision         the player's current state revision
     * @param expectedGraphRevision the graph revision the client planned against
     * @param graphRevision         the current graph revision
     * @param graphDependent        whether the graph revision must match
     */
    public Optional<RejectReason> admit(UUID requestId, long expectedStateRevision, long stateRevision,
                                        long expectedGraphRevision, long graphRevision,
                                        boolean graphDependent) {
        if (recent.containsKey(requestId)) {
            return Optional.of(RejectReason.DUPLICATE_REQUEST);
        }
        // The id is recorded before the revision checks. A request rejected as stale becomes a
        // duplicate if it is resent with the same id, so a retry needs a fresh id.
        recent.put(requestId, null); // remember regardless — replay safety
        if (expectedStateRevision != stateRevision) {
            return Optional.of(RejectReason.STALE_STATE_REVISION);
        }
        if (graphDependent && expectedGraphRevision != graphRevision) {
            return Optional.of(RejectReason.STALE_GRAPH_REVISION);
        }
        return Optional.empty();
    }
}
