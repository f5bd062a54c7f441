package dev.dravitix.celestialskilltree.progression;

/**
 * One placed skill node. {@code rank} is how many ranks of the node are held, {@code paidCost} is what the node was
 * charged when it was placed (its portal twin charges {@code 0}), and {@code acquisitionIndex} orders allocations by
 * when they were acquired.
 */
public record Allocation(String nodeId, int rank, int paidCost, long acquisitionIndex) {
}
