package dev.dravitix.celestialskilltree.generation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

/** Draws a shaped tree from the class pools, seeded and stable against a previous draw. */
final class TreeDrawer {

    /** Multiplier mixing the run seed with the class id's hash. */
    private static final long SEED_SPREAD = 31L;

    /** Ribs with at least this many slots also take an opening notable. */
    private static final int MIN_SLOTS_TO_OPEN = 3;

    /** Ribs with at least this many slots also take a middle notable. */
    private static final int MIN_SLOTS_FOR_A_MIDDLE = 7;

    /** A set-piece notable paired with its theme's weight and black-hole status. */
    private record Candidate(TreeDraw.NotableChoice choice, int weight, boolean blackHole) {}

    private TreeDrawer() {}

    /** The stable key a rib's draw is matched by across runs. */
    static String ribKey(Rib rib) {
        // Two ribs with the same ring and side label give the same key and would share one draw
        // entry.
        return rib.ring() + rib.side().label();
    }

    /** Minor slots to fill: every trunk and rib slot, as a notable's place may stay a minor. */
    static int minorSlots(ClassPool pool, ClassShape shape) {
        // The pool is not read; the count depends on the shape alone.
        int ribSlots = shape.ribs().stream().mapToInt(rib -> rib.slots().size()).sum();
        return shape.trunk().size() + ribSlots;
    }

    /** Every rib can take a tip notable; longer ribs an opening and a middle too. */
    static int notableCapacity(ClassShape shape) {
        // Four ribs, three with at least 3 slots and one with at least 7, give 4 + 3 + 1 = 8
        // places.
        return shape.ribs().size()
                + ribsWithRoom(shape, MIN_SLOTS_TO_OPEN).size()
                + ribsWithRoom(shape, MIN_SLOTS_FOR_A_MIDDLE).size();
    }

    /** The number of theme notables the class's deck holds (themes * notables-each). */
    static int notableCount(ClassPool pool) {
        return pairs(pool).size();
    }

    /** Ribs with at least the given number of slots, in reverse rib order. */
    private static List<Rib> ribsWithRoom(ClassShape shape, int minSlots) {
        // Reversing means the last ribs draw first, so they are the ones served when candidates
        // run short.
        List<Rib> byLength = new ArrayList<>(shape.ribs().stream()
                .filter(rib -> rib.slots().size() >= minSlots).toList());
        Collections.reverse(byLength);
        return byLength;
    }

    static TreeDraw.ClassDraw draw(ClassPool pool, ClassShape shape, int maxCopies,
            long seed, Optional<TreeDraw.ClassDraw> previous, Set<String> leaves) {
        // The same seed and class id always replay the same sequence, because String.hashCode and
        // Random's algorithm are both fixed. Adding, removing or reordering any draw below shifts
        // every later result.
        Random random = new Random(seed * SEED_SPREAD + pool.definition().id().hashCode());
        Map<String, TreeDraw.RibDraw> ribsBefore = previous.map(TreeDraw.ClassDraw::ribs).orElse(Map.of());

        // The tip place runs first, then the opening and middle places over the leftover pairs.
        // Black-hole notables may only stand on tips that are leaves.
        List<Candidate> unused = pairs(pool);
        Map<String, TreeDraw.NotableChoice> notables = drawNotables(
                unused, shape.ribs(), random, ribsBefore, TreeDraw.RibDraw::notable, rib -> leaves.contains(rib.tip().key()));
        Map<String, TreeDraw.NotableChoice> openings = drawNotables(
                unused, ribsWithRoom(shape, MIN_SLOTS_TO_OPEN), random, ribsBefore, TreeDraw.RibDraw::opening, rib -> false);
        Map<String, TreeDraw.NotableChoice> middles = drawNotables(
                unused, ribsWithRoom(shape, MIN_SLOTS_FOR_A_MIDDLE), random, ribsBefore, TreeDraw.RibDraw::middle, rib -> false);
        // Keystones draw from the same Random after the notables, so their picks depend on how
        // many rolls the notables used.
        List<String> keystones = drawKeystones(pool, shape.keystones().size(), random,
                previous.map(TreeDraw.ClassDraw::keystones).orElse(List.of()));

        // Minor beds: one seeded deck keeps copies balanced across trunk and ribs.
        MinorDeck deck = new MinorDeck(pool, maxCopies, random);
        notables.values().forEach(choice -> deck.reserve(choice.theme()));
        openings.values().forEach(choice -> deck.reserve(choice.theme()));
        middles.values().forEach(choice -> deck.reserve(choice.theme()));
        // Requests the plain trunk skill at the first trunk position.
        List<String> trunk = deck.varied(shape.trunk().size(),
                Map.of(0, TreeDraw.TRUNK_SKILL), List.of(),
                previous.map(TreeDraw.ClassDraw::trunk).orElse(List.of()));
        Map<String, TreeDraw.RibDraw> ribs = new LinkedHashMap<>();
        for (Rib rib : shape.ribs()) {
            Optional<TreeDraw.NotableChoice> notable = Optional.ofNullable(notables.get(ribKey(rib)));
            Optional<TreeDraw.NotableChoice> opening = Optional.ofNullable(openings.get(ribKey(rib)));
            Optional<TreeDraw.NotableChoice> middle = Optional.ofNullable(middles.get(ribKey(rib)));
            TreeDraw.RibDraw placed = new TreeDraw.RibDraw(opening, middle, notable, List.of());
            // This is the number of minor skills to draw, not the number of slots.
            int minors = rib.slots().size() - placed.notableCount();
            List<String> before = Optional.ofNullable(ribsBefore.get(ribKey(rib)))
                    .map(TreeDraw.RibDraw::minors).orElse(List.of());
            List<String> drawn = deck.varied(minors, skillsBesideNotables(rib, placed, minors), themesOf(placed), before);
            ribs.put(ribKey(rib), new TreeDraw.RibDraw(opening, middle, notable, drawn));
        }
        return new TreeDraw.ClassDraw(pool.definition().id(), trunk, ribs, keystones);
    }

    /** The themes of a rib's placed notables. */
    private static List<String> themesOf(TreeDraw.RibDraw placed) {
        return Stream.of(placed.opening(), placed.middle(), placed.notable())
                .flatMap(Optional::stream)
                .map(TreeDraw.NotableChoice::theme)
                .toList();
    }

    /** Minor positions next to each placed notable, mapped to that notable's theme. */
    private static Map<Integer, String> skillsBesideNotables(
            Rib rib, TreeDraw.RibDraw placed, int minors) {
        // Keys are positions in the rib's minor list, not slot indexes. For a 7-slot rib with an
        // opening, a middle at slot 3 and a tip, there are 4 minors. The opening theme goes to
        // minor 0 (slot 1), the middle theme to 3-1-1 = 1 (slot 2), and the tip theme to minor 3.
        Map<Integer, String> wanted = new HashMap<>();
        int openingSlots = placed.opening().isPresent() ? 1 : 0;
        placed.opening().ifPresent(choice -> wanted.put(0, choice.theme()));
        placed.middle().ifPresent(choice -> wanted.put(rib.middleIndex() - 1 - openingSlots, choice.theme()));
        // On short ribs this can overwrite an earlier key. With 3 slots and an opening plus a tip
        // there is 1 minor, and the tip's theme takes position 0.
        placed.notable().ifPresent(choice -> wanted.put(minors - 1, choice.theme()));
        // Drops positions that have no minor, e.g. -1 when the rib has no minors at all.
        wanted.keySet().removeIf(position -> position < 0 || position >= minors);
        return wanted;
    }

    /** One placement's draw: first the ribs keeping their previous standing notable, then draws */
    private static Map<String, TreeDraw.NotableChoice> drawNotables(List<Candidate> unused, List<Rib> ribs,
            Random random, Map<String, TreeDraw.RibDraw> previous,
            Function<TreeDraw.RibDraw, Optional<TreeDraw.NotableChoice>> placeInRib,
            Predicate<Rib> blackHoleFits) {
        Map<String, TreeDraw.NotableChoice> chosen = new HashMap<>();
        for (Rib rib : ribs) {
            Optional<TreeDraw.NotableChoice> before = Optional.ofNullable(previous.get(ribKey(rib))).flatMap(placeInRib);
            boolean blackHoleFitsHere = blackHoleFits.test(rib);
            // A previous notable is kept only if it is still unused and, for a black hole, the rib
            // still accepts one. Removing it first stops any later rib from drawing it.
            if (before.isPresent() && unused.removeIf(candidate -> candidate.choice().equals(before.get())
                    && (blackHoleFitsHere || !candidate.blackHole()))) {
                chosen.put(ribKey(rib), before.get()); // stability: same theme AND same place, or redrawn
            }
        }
        for (Rib rib : ribs) {
            // Ribs missing from the previous draw are drawn fresh; ribs that had this place empty
            // stay empty.
            if (!chosen.containsKey(ribKey(rib)) && !keptEmpty(previous, rib, placeInRib)) {
                takeFor(unused, random, blackHoleFits.test(rib))
                        .ifPresent(candidate -> chosen.put(ribKey(rib), candidate.choice()));
            }
        }
        return chosen;
    }

    /** A weighted draw from the unused candidates that may stand in one rib. */
    private static Optional<Candidate> takeFor(List<Candidate> unused, Random random, boolean blackHoleFits) {
        // Black holes fill the eligible ribs before anything else stands there; elsewhere
        // they are never drawn.
        boolean blackHoleWaiting = blackHoleFits && unused.stream().anyMatch(Candidate::blackHole);
        List<Candidate> eligible = new ArrayList<>(unused.stream()
                .filter(candidate -> blackHoleWaiting ? candidate.blackHole() : !candidate.blackHole())
                .toList());
        // With nothing eligible the rib gets no notable in this place, and no Random call is made.
        if (eligible.isEmpty()) {
            return Optional.empty();
        }
        Candidate taken = take(eligible, random, Candidate::weight);
        unused.remove(taken);
        return Optional.of(taken);
    }

    /** A rib that stood empty in this place last time stays empty. */
    private static boolean keptEmpty(Map<String, TreeDraw.RibDraw> previous, Rib rib,
            Function<TreeDraw.RibDraw, Optional<TreeDraw.NotableChoice>> placeInRib) {
        return Optional.ofNullable(previous.get(ribKey(rib)))
                .filter(before -> placeInRib.apply(before).isEmpty())
                .isPresent();
    }

    private static List<Candidate> pairs(ClassPool pool) {
        List<Candidate> pairs = new ArrayList<>();
        // Themes are sorted by id so the candidate order, and with it the weighted walk, does not
        // depend on pool order.
        pool.themes().stream().sorted(Comparator.comparing(ThemeDefinition::id))
                .forEach(theme -> theme.notables()
                        .forEach(notable -> pairs.add(new Candidate(
                                new TreeDraw.NotableChoice(theme.id(), notable.id()), theme.weight(),
                                notable.traits().amplifiesNeighbours()))));
        return pairs;
    }

    /** Keystone slots draw from the class's keystone pool, keeping previous picks where possible. */
    private static List<String> drawKeystones(ClassPool pool, int count, Random random, List<String> previous) {
        // Sorted by id so a seed picks the same keystones whatever order the pool lists them in.
        List<KeystoneDefinition> unused = new ArrayList<>(pool.keystones());
        unused.sort(Comparator.comparing(KeystoneDefinition::id));
        String[] chosen = new String[count];
        // A previous pick is kept only at its same position, and only if it is still in the pool.
        for (int position = 0; position < Math.min(count, previous.size()); position++) {
            String before = previous.get(position);
            if (unused.removeIf(keystone -> keystone.id().equals(before))) {
                chosen[position] = before;
            }
        }
        for (int position = 0; position < count; position++) {
            if (chosen[position] == null) {
                // The pool must keep positive total weight for every empty position. With a zero
                // sum, nextInt throws IllegalArgumentException.
                chosen[position] = take(unused, random, KeystoneDefinition::weight).id();
            }
        }
        return List.of(chosen);
    }

    /**
     * One weighted draw, removed from the deck so a class never stands the same stone twice.
     * One Random call per pick.
     */
    private static <T> T take(List<T> candidates, Random random, ToIntFunction<T> weight) {
        // For weights 3, 1, 2 the sum is 6: rolls 0-2 pick the first, 3 the second, 4-5 the third.
        // A zero-weight entry is never picked.
        int roll = random.nextInt(candidates.stream().mapToInt(weight).sum());
        for (int index = 0; index < candidates.size(); index++) {
            roll -= weight.applyAsInt(candidates.get(index));
            if (roll < 0) {
                return candidates.remove(index);
            }
        }
        // Reached only if the weights read in the loop total less than the sum drawn above.
        throw new IllegalStateException("weights changed while drawing");
    }
}
