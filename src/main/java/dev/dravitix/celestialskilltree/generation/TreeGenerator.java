package dev.dravitix.celestialskilltree.generation;

import dev.dravitix.celestialskilltree.graph.GraphValidator;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.ValidationReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The whole pipeline: themes in, blueprint (+ the draw that produced it) out.
 *
 * <p>
 * Pure code from the {@link Catalog} and the {@link TreeDraw} handed in. It
 * never touches the game, never runs commands and never writes a file: the
 * blueprint comes back to the caller, who decides where it goes, and the draw
 * comes back with it, so it can be handed in as the previous draw of the next
 * call.
 */
public final class TreeGenerator {

    /** What the world seed means when the tree is not to vary with it. */
    private static final long SHARED_SEED = 0L;

    private TreeGenerator() {}

    /**
     * The outcome: the blueprint when it could be built. The diagnostics travel
     * either way; the draw travels too, the new one on success and the previous
     * one otherwise.
     */
    public record Result(Optional<SkillGraphSnapshot> graph, TreeDraw draw, ValidationReport report) {}

    /**
     * Builds one blueprint from the themes.
     *
     * @param treeId    the id of the tree, passed on to the assembler and the snapshot
     * @param catalog   the themes to draw
     * @param worldSeed the world's seed, used only when the catalog asks the tree to change with it
     * @param previous  the draw behind the tree as it stands
     * @return the blueprint and the draw that produced it, when both stand, and the findings met along the way
     */
    public static Result generate(String treeId, Catalog catalog, long worldSeed, TreeDraw previous) {
        ValidationReport report = new ValidationReport();

        List<ClassPool> pools = ClassPool.select(catalog);
        if (pools.isEmpty()) {
            report.error("skill_classes", "", "no class has at least "
                    + catalog.rules().minThemesForOwnClass() + " themes (min_themes_for_own_class), so the tree would be empty");
            // Nothing is drawn when no class qualifies, so the previous draw goes back unchanged
            // and can be handed in again on the next call.
            return new Result(Optional.empty(), previous, report);
        }

        TreeShape shape = shapeThatFitsTheThemes(pools, catalog.rules());
        // With varyBySeed off every world draws with seed 0, so the same catalog gives the same
        // tree whatever the world seed.
        long seed = catalog.rules().varyBySeed() ? worldSeed : SHARED_SEED;

        List<TreeDraw.ClassDraw> drawn = new ArrayList<>();
        Set<String> leaves = shape.leaves();
        for (ClassShape classShape : shape.classes()) {
            ClassPool pool = pools.get(classShape.index());
            // The previous draw is looked up by the class definition's id, not by its position in
            // the pool list.
            drawn.add(TreeDrawer.draw(pool, classShape, catalog.rules().maxCopiesPerSkill(), seed,
                    previous.of(pool.definition().id()), leaves));

            // Name any notables or keystones the class shape has no room for.
            int leftOut = TreeDrawer.notableCount(pool) - TreeDrawer.notableCapacity(classShape);
            if (leftOut > 0) {
                report.warn("skill_classes/" + pool.definition().id(), "",
                        leftOut + " notables do not fit in this class and were left out");
            }
            // This uses the same cap that budgets() applies, so the warning counts exactly the
            // keystones the shape never got a slot for.
            int keystonesLeftOut = pool.keystones().size() - TreeShapeGenerator.MAX_KEYSTONES;
            if (keystonesLeftOut > 0) {
                report.warn("skill_classes/" + pool.definition().id(), "",
                        keystonesLeftOut + " keystones do not fit in this class and were left out");
            }
        }
        // The new draw is built before assembly but is returned only if both assembly and
        // validation come through without errors.
        TreeDraw draw = new TreeDraw(List.copyOf(drawn));

        TreeAssembler.Assembled assembled = TreeAssembler.assemble(treeId, pools, shape, draw, report);
        // Assembler errors stop the build before a snapshot is made, and the previous draw is
        // kept.
        if (report.hasErrors()) {
            return new Result(Optional.empty(), previous, report);
        }

        SkillGraphSnapshot graph = new SkillGraphSnapshot(
                treeId, assembled.nodes(), assembled.connections(), assembled.sectors(), assembled.groups());
        // Validator findings join the assembler's findings in one report. Any error there also
        // throws away the new draw.
        report.addAll(new GraphValidator().validate(graph));
        return report.hasErrors()
                ? new Result(Optional.empty(), previous, report)
                : new Result(Optional.of(graph), draw, report);
    }

    /**
     * Finds the tree shape the themes really ask for.
     *
     * <p>
     * The budget names the skills each class should have, but a class is never
     * thickened beyond what its themes fill: the shape comes first, out of the
     * budgets and the portals, and a class that lands with more minor slots than
     * its minors can fill is trimmed by the excess and the tree is shaped again,
     * until every class fits.
     */
    private static TreeShape shapeThatFitsTheThemes(List<ClassPool> pools, TreeRules rules) {
        // The skills per class are the definition's own count, or nodesPerClass when it names
        // none, plus its paired keystones. For example, no count, the default 100 and 2 paired
        // keystones give 102.
        int[] skills = pools.stream()
                .mapToInt(pool -> pool.definition().skills().orElse(rules.nodesPerClass()) + pool.pairedKeystones())
                .toArray();

        // Each pass lowers only the classes that overflowed, by exactly their excess. The loop
        // returns only once a pass finds no class with excess.
        while (true) {
            TreeShape shape = TreeShapeGenerator.generate(new ShapeRequest(budgets(pools, skills), rules.portals()));

            boolean fits = true;
            for (ClassShape classShape : shape.classes()) {
                ClassPool pool = pools.get(classShape.index());
                int excess = TreeDrawer.minorSlots(pool, classShape) - MinorDeck.capacity(pool, rules.maxCopiesPerSkill());
                if (excess > 0) {
                    // Both shape.classes() and the budgets follow pool order, so
                    // classShape.index() addresses the same class in skills and pools.
                    skills[classShape.index()] -= excess;
                    fits = false;
                }
            }

            if (fits) return shape;
        }
    }

    /** What the budgets and capacities ask of the shape, class by class. */
    private static List<ShapeRequest.ClassBudget> budgets(List<ClassPool> pools, int[] skills) {
        List<ShapeRequest.ClassBudget> budgets = new ArrayList<>();
        for (int index = 0; index < pools.size(); index++) {
            // Keystones are capped at MAX_KEYSTONES here, so the shape never asks for more than
            // the crown holds.
            budgets.add(new ShapeRequest.ClassBudget(skills[index], Math.min(TreeShapeGenerator.MAX_KEYSTONES, pools.get(index).keystones().size())));
        }
        return budgets;
    }
}
