package dev.dravitix.celestialskilltree.generation;

import java.util.Collections;
import java.util.List;

/**
 * The shape to build: one budget per class, and whether portals are placed.
 */
public record ShapeRequest(List<ShapeRequest.ClassBudget> classes, boolean portals) {

	public record ClassBudget(int skills, int keystones) {
	}

	/**
	 * A request in which every class has the same budget.
	 */
	public static ShapeRequest uniform(int classCount, int skillsPerClass, int keystonesPerClass,
									   boolean portals) {
		// Every class shares the one budget instance. classCount must not be negative, or nCopies
		// throws.
		return new ShapeRequest(Collections.nCopies(classCount,
				new ClassBudget(skillsPerClass, keystonesPerClass)), portals);
	}
}
