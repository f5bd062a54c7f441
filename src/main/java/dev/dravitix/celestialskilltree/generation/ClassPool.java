package dev.dravitix.celestialskilltree.generation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * One class and the things it rolls for: its themes and its keystones.
 */
public record ClassPool(

		ClassDefinition definition,

		List<ThemeDefinition> themes,

		List<KeystoneDefinition> keystones,

		List<KeystoneDefinition> hidden
) {

	/**
	 * Chooses which classes enter the tree. Only those with enough themes to deserve a
	 * subtree keep it; the rest hand their themes and keystones down their fallback chain,
	 * and lose them when no class on it enters.
	 */
	public static List<ClassPool> select(Catalog catalog) {
		// Only these classes get a pool. Every other class feeds one of them or nothing.
		var kept = enteringClasses(catalog);
		Map<String, List<ThemeDefinition>> themes = new TreeMap<>();
		Map<String, List<KeystoneDefinition>> keystones = new TreeMap<>();
		// A theme or keystone whose fallback chain reaches no entering class has no home, and it
		// is left out of every pool.
		catalog.themes().values().forEach(theme -> home(theme.classId(), kept, catalog)
				.ifPresent(home -> themes.computeIfAbsent(home, id -> new ArrayList<>()).add(theme)));
		catalog.keystones().values().forEach(keystone -> home(keystone.classId(), kept, catalog)
				.ifPresent(home -> keystones.computeIfAbsent(home, id -> new ArrayList<>()).add(keystone)));
		// kept is a HashSet, so sorting fixes the pool order as id order, not priority order.
		return kept.stream()
				.sorted()
				.map(id -> new ClassPool(catalog.classes().get(id),
						List.copyOf(themes.getOrDefault(id, List.of())),
						keystonesOf(keystones, id, false),
						keystonesOf(keystones, id, true)))
				.toList();
	}

	/**
	 * A keystone with hiddenUntil present goes to the hidden list. All others go to the visible
	 * keystones.
	 */
	private static List<KeystoneDefinition> keystonesOf(
			Map<String, List<KeystoneDefinition>> byClass, String classId, boolean hidden) {
		return byClass.getOrDefault(classId, List.of()).stream()
				.filter(keystone -> keystone.traits().hiddenUntil().isPresent() == hidden)
				.toList();
	}

	public Optional<ThemeDefinition> theme(String id) {
		return this.themes.stream().filter(theme -> theme.id().equals(id)).findFirst();
	}

	/**
	 * How many of its keystones are exclusive with another keystone of this pool.
	 */
	public int pairedKeystones() {
		// Only partners among this pool's visible keystones count, so a partner that is hidden or
		// in another pool does not. A mutual pair counts 2.
		return (int) this.keystones.stream()
				.filter(keystone -> keystone.exclusiveWith().flatMap(this::keystone).isPresent())
				.count();
	}

	public Optional<KeystoneDefinition> keystone(String id) {
		return this.keystones.stream().filter(keystone -> keystone.id().equals(id)).findFirst();
	}

	private static Set<String> enteringClasses(Catalog catalog) {
		// Highest priority first, with ties broken by id so the maxClasses cut is deterministic.
		var byWantedness = Comparator.comparingInt(ClassDefinition::priority).reversed()
				.thenComparing(ClassDefinition::id);
		Set<String> kept = new HashSet<>();
		// A class below the theme minimum never enters, even when fewer than maxClasses remain.
		catalog.classes().values().stream()
				.filter(candidate -> catalog.themesOf(candidate.id()).size()
						>= catalog.rules().minThemesForOwnClass())
				.sorted(byWantedness)
				.limit(catalog.rules().maxClasses())
				.forEach(candidate -> kept.add(candidate.id()));
		return kept;
	}

	/**
	 * The class that takes in a class's skills: itself, or the first entering class up its
	 * fallback chain.
	 */
	private static Optional<String> home(String classId, Set<String> entering, Catalog catalog) {
		// visited stops a fallback cycle: A→B→A with neither entering gives empty. A class missing
		// from the catalog ends the chain.
		Set<String> visited = new HashSet<>();
		var next = Optional.of(classId);
		while (next.isPresent() && visited.add(next.get()) && !entering.contains(next.get())) {
			next = Optional.ofNullable(catalog.classes().get(next.get()))
					.flatMap(ClassDefinition::fallbackClass);
		}
		// The loop can also stop on a cycle or a missing class, where next is not an entering
		// class.
		return next.filter(entering::contains);
	}
}
