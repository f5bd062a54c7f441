package dev.dravitix.celestialskilltree.client.screen;

/**
 * The display state of a skill node.
 *
 * <ul>
 *   <li>{@link #LOCKED} — discovered but not currently allocatable.</li>
 *   <li>{@link #AVAILABLE} — can be allocated.</li>
 *   <li>{@link #ALLOCATED} — permanently allocated by this player.</li>
 *   <li>{@link #PENDING} — marked in the draft set or part of its expansion.</li>
 *   <li>{@link #CONFLICTING} — blocked by an exclusive conflict.</li>
 *   <li>{@link #SEALED} — blocked because it has been consumed.</li>
 *   <li>{@link #HIDDEN} — not yet discovered.</li>
 * </ul>
 */
public enum NodeState {
    /**
     * NodeStates.of falls back to LOCKED for any node id it holds no state for.
     */
    LOCKED,
    AVAILABLE,
    ALLOCATED,
    PENDING,
    CONFLICTING,
    SEALED,
    HIDDEN
}
