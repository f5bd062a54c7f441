package dev.dravitix.celestialskilltree.generation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Decides which minor skill each trunk and rib slot of one class gets.
 *
 * <p>The class's trunk skill stands among the theme minors with weight
 * {@link #TRUNK_WEIGHT}, and every skill has a capped number of copies.
 */
final class MinorDeck {

	/**
	 * Against themes of weight 5, the trunk skill is twice as likely among equally used
	 * candidates.
	 */
	private static final int TRUNK_WEIGHT = 10;

	/**
	 * Insertion order, trunk first and then themes by id, fixes the order in which skills() lists
	 * candidates. With a seeded Random, that keeps draws repeatable.
	 */
	private final Map<String, Integer> copiesLeft = new LinkedHashMap<>();
	private final Map<String, Integer> reserved = new HashMap<>();
	private final Map<String, Integer> timesUsed = new HashMap<>();
	private final Map<String, Integer> weights = new LinkedHashMap<>();
	private final Random random;

	MinorDeck(ClassPool pool, int maxCopies, Random random) {
		this.random = random;
		add(TreeDraw.TRUNK_SKILL, TRUNK_WEIGHT, maxCopies);
		pool.themes().stream().sorted(Comparator.comparing(ThemeDefinition::id))
				.forEach(theme -> add(theme.id(), theme.weight(), maxCopies));
	}

	/**
	 * The most minor slots this class can fill.
	 */
	static int capacity(ClassPool pool, int maxCopies) {
		// The +1 is the trunk skill. For example, 4 themes with 3 copies each give 15 slots.
		return (pool.themes().size() + 1) * maxCopies;
	}

	/**
	 * Sets one copy of a skill aside until a run releases it. Does nothing when the skill
	 * is unknown or spent.
	 */
	void reserve(String skill) {
		if (hasCopies(skill)) {
			this.copiesLeft.merge(skill, -1, Integer::sum);
			this.reserved.merge(skill, 1, Integer::sum);
		}
	}

	/**
	 * Returns the skill for each of {@code length} positions. A skill wanted at a position
	 * is taken there when it is new to the sequence and has copies left; otherwise the skill
	 * {@code previous} held at that position stays when it may, and else the least used
	 * skill is drawn by weight. The reservations in {@code reservedForThisRun} are released
	 * first.
	 */
	List<String> varied(int length, Map<Integer, String> wantedAt, List<String> reservedForThisRun,
						List<String> previous) {
		// Released before filling, so this run can place the copies set aside for it.
		reservedForThisRun.forEach(this::release);
		List<String> sequence = new ArrayList<>();
		for (int position = 0; position < length; position++) {
			// An effectively final copy of position for the lambda below.
			int current = position;
			String before = position < previous.size() ? previous.get(position) : null;
			// Whatever some later position is asked for stays free up to its turn.
			Set<String> keptForLater = new HashSet<>();
			wantedAt.forEach((wantedPosition, skill) -> {
				if (wantedPosition > current) {
					keptForLater.add(skill);
				}
			});
			String chosen = pick(before, wantedAt.get(position), sequence, keptForLater);
			// Every branch of pick returns a skill with copies left, so this never drops below
			// zero.
			this.copiesLeft.merge(chosen, -1, Integer::sum);
			this.timesUsed.merge(chosen, 1, Integer::sum);
			sequence.add(chosen);
		}
		return List.copyOf(sequence);
	}

	private void add(String skill, int weight, int maxCopies) {
		this.copiesLeft.put(skill, maxCopies);
		this.weights.put(skill, weight);
	}

	private void release(String skill) {
		if (this.reserved.getOrDefault(skill, 0) > 0) {
			this.reserved.merge(skill, -1, Integer::sum);
			this.copiesLeft.merge(skill, 1, Integer::sum);
		}
	}

	/**
	 * Order of preference: the wanted skill, then the previous skill at this position, then a
	 * weighted draw.
	 */
	private String pick(String before, String wanted, List<String> sequence, Set<String> keptForLater) {
		if (isNewIn(wanted, sequence)) {
			return wanted;
		}
		return staysFrom(before, sequence, keptForLater) ? before : leastUsed(sequence, keptForLater);
	}

	private boolean staysFrom(String before, List<String> sequence, Set<String> keptForLater) {
		// The previous skill at this position is not kept if it would repeat the skill just
		// placed.
		boolean repeatsNeighbour = !sequence.isEmpty() && sequence.get(sequence.size() - 1).equals(before);
		return before != null && hasCopies(before) && !repeatsNeighbour && !keptForLater.contains(before);
	}

	private boolean isNewIn(String skill, List<String> sequence) {
		return skill != null && !sequence.contains(skill) && hasCopies(skill);
	}

	private boolean hasCopies(String skill) {
		return this.copiesLeft.getOrDefault(skill, 0) > 0;
	}

	private String leastUsed(List<String> sequence, Set<String> keptForLater) {
		// New skills first, then skills that do not repeat the last one; skills wanted later
		// are spared as long as anything else is left.
		String last = sequence.isEmpty() ? null : sequence.get(sequence.size() - 1);
		List<String> allowed = firstNonEmpty(
				skills(skill -> isNewIn(skill, sequence) && !keptForLater.contains(skill)),
				skills(skill -> hasCopies(skill) && !skill.equals(last) && !keptForLater.contains(skill)),
				skills(skill -> hasCopies(skill) && !skill.equals(last)),
				skills(this::hasCopies));
		// allowed is empty only when no skill has copies left, which means length exceeded
		// capacity.
		int fewestUses = allowed.stream().mapToInt(this::timesUsed).min()
				.orElseThrow(() -> new IllegalStateException(
						"the class has more minor skills than its themes allow"));
		List<String> candidates = allowed.stream().filter(skill -> timesUsed(skill) == fewestUses).toList();
		// With candidates A (10) and B (5), roll is in [0,15): 0–9 picks A and 10–14 picks B. The
		// weight sum must be positive, or nextInt throws.
		int roll = this.random.nextInt(candidates.stream().mapToInt(this.weights::get).sum());
		for (String candidate : candidates) {
			roll -= this.weights.get(candidate);
			if (roll < 0) {
				return candidate;
			}
		}
		return candidates.get(candidates.size() - 1);
	}

	private int timesUsed(String skill) {
		return this.timesUsed.getOrDefault(skill, 0);
	}

	private List<String> skills(Predicate<String> accepted) {
		return this.copiesLeft.keySet().stream().filter(accepted).toList();
	}

	@SafeVarargs
	private static List<String> firstNonEmpty(List<String>... choices) {
		for (List<String> choice : choices) {
			if (!choice.isEmpty()) {
				return choice;
			}
		}
		return List.of();
	}
}
