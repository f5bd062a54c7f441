/*
 * Holds one class's slots in the shape, flattening them in a fixed order, counting skills as every
 * slot except portals, and finding a rib by ring and side.
 */
package dev.dravitix.celestialskilltree.generation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * One class within the shape: its hub, trunk, ribs, keystones and portals.
 */
public record ClassShape(
		int index,
		Slot hub,
		List<Slot> trunk,
		List<Rib> ribs,
		List<Slot> keystones,
		List<Slot> portals
) {

	public List<Slot> slots() {
		var all = new ArrayList<Slot>();
		all.add(this.hub);
		all.addAll(this.trunk);
		this.ribs.forEach(rib -> all.addAll(rib.slots()));
		all.addAll(this.keystones);
		all.addAll(this.portals);
		return all;
	}

	/**
	 * For example, 1 hub, 3 trunk, 4 rib, 2 keystone and 2 portal slots give 10 skills.
	 */
	public int skillCount() {
		return slots().size() - this.portals.size();
	}

	public Optional<Rib> rib(int ring, Rib.Side side) {
		return this.ribs.stream().filter(rib -> rib.ring() == ring && rib.side() == side).findFirst();
	}
}
