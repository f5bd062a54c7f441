package dev.dravitix.celestialskilltree.generation;

import dev.dravitix.celestialskilltree.graph.Vec2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lays out the hidden section: one separate row per class that has hidden keystones, below
 * the ordinary class graphs and separated from them by a large gap, with each row's
 * keystones spread evenly and centred on the vertical axis.
 */
public final class HiddenSection {

	/**
	 * How far below the ordinary tree the hidden keystones' row sits.
	 */
	public static final double DISTANCE_BELOW_TREE = 900.0D;

	/**
	 * Horizontal spacing between neighbouring keystones in the section.
	 */
	public static final double COLUMN_SPACING = 150.0D;

	/**
	 * Vertical spacing between the section's rows, one per class.
	 */
	public static final double ROW_SPACING = 190.0D;

	/**
	 * A hidden keystone with its place: the class shape it hangs from and the slot standing
	 * on the section.
	 */
	record Placement(KeystoneDefinition keystone, ClassShape owner, Slot slot) {
	}

	private HiddenSection() {
	}

	/**
	 * One row per class with hidden keystones, in the shape's class order.
	 */
	static List<Placement> place(List<ClassPool> pools, TreeShape shape) {
		// Rows start the gap below the largest y of any ordinary slot. With no slots, they start
		// at DISTANCE_BELOW_TREE.
		double top = shape.slots().stream().mapToDouble(slot -> slot.position().y()).max().orElse(0.0D)
				+ DISTANCE_BELOW_TREE;
		List<Placement> placements = new ArrayList<>();
		int row = 0;
		for (ClassShape owner : shape.classes()) {
			// owner.index() is used as the position in pools, so shape classes and pools must
			// share one order.
			List<KeystoneDefinition> hidden = pools.get(owner.index()).hidden().stream()
					.sorted(Comparator.comparing(KeystoneDefinition::id))
					.toList();
			for (int column = 0; column < hidden.size(); column++) {
				Vec2 position = new Vec2(
						(column - (hidden.size() - 1) / 2.0D) * COLUMN_SPACING,
						top + row * ROW_SPACING);
				// Keys follow hidden/row_column, for example hidden/1_0.
				Slot slot = new Slot("hidden/" + row + "_" + column, SlotKind.KEYSTONE, position);
				placements.add(new Placement(hidden.get(column), owner, slot));
			}
			// A class without hidden keystones takes no row, so the rows stay contiguous.
			row += hidden.isEmpty() ? 0 : 1;
		}
		return placements;
	}
}
