package dev.dravitix.celestialskilltree.generation;

import java.util.List;

/**
 * One rib of a class.
 *
 * @param reachesBoundary whether the rib connects to the outer ring node on its side.
 */
public record Rib(
		int ring,
		Rib.Side side,
		List<Slot> slots,
		boolean reachesBoundary
) {

	/**
	 * Which way a rib runs around the tree.
	 */
	public enum Side {

		/**
		 * direction gives the sign of travel around the tree, -1 or +1. label is the letter used
		 * for this side.
		 */
		COUNTER_CLOCKWISE(-1, "a"),

		CLOCKWISE(1, "b");

		private final int direction;
		private final String label;

		Side(int direction, String label) {
			this.direction = direction;
			this.label = label;
		}

		public int direction() {
			return this.direction;
		}

		/**
		 * The short letter naming this side.
		 */
		public String label() {
			return this.label;
		}
	}

	/**
	 * The tip is the last slot, so a rib with no slots throws here.
	 */
	public Slot tip() {
		return this.slots.get(this.slots.size() - 1);
	}

	/**
	 * 5 slots give 2. 4 slots give 2, the upper of the two middles.
	 */
	public int middleIndex() {
		return this.slots.size() / 2;
	}
}
