/*
 * Maps each slot kind to the node type placed on it; trunk and plain rib slots both carry minors,
 * and rib ends carry notables.
 */
package dev.dravitix.celestialskilltree.generation;

import dev.dravitix.celestialskilltree.graph.NodeType;

/**
 * What may stand on a slot.
 */
public enum SlotKind {

	HUB(NodeType.ROOT),
	TRUNK(NodeType.MINOR),
	RIB(NodeType.MINOR),
	RIB_END(NodeType.NOTABLE),
	KEYSTONE(NodeType.KEYSTONE),
	PORTAL(NodeType.PORTAL);

	private final NodeType nodeType;

	SlotKind(NodeType nodeType) {
		this.nodeType = nodeType;
	}

	public NodeType nodeType() {
		return this.nodeType;
	}
}
