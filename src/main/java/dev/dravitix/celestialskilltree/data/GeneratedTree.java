package dev.dravitix.celestialskilltree.data;

import dev.dravitix.celestialskilltree.CelestialSkillTree;
import dev.dravitix.celestialskilltree.generation.Catalog;
import dev.dravitix.celestialskilltree.generation.CatalogParser;
import dev.dravitix.celestialskilltree.generation.TreeDraw;
import dev.dravitix.celestialskilltree.generation.TreeGenerator;
import dev.dravitix.celestialskilltree.graph.GraphParser;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.ValidationReport;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

/**
 * Generates the active skill tree from the parsed catalog and the world seed, and installs it into
 * {@link SkillTreeManager} once a server with an overworld is available.
 */
public final class GeneratedTree {

    /** The catalog outcome waiting to be generated, handed over by the reload listener. */
    private record Pending(CatalogParser.Outcome catalog, List<String> readErrors,
            Map<String, String> migrations) {}

    /**
     * Latest catalog from the reload listener. It is never cleared, so every later generateFor
     * call regenerates from the same catalog until the next reload.
     */
    private static volatile Pending pending;

    private GeneratedTree() {
    }

    /** Stores the parsed catalog (or its failure) until a server can generate the tree. */
    static void accept(CatalogParser.Outcome catalog, List<String> readErrors,
            Map<String, String> migrations) {
        // Immutable copies, so the caller can't change the pending state after handing it over.
        // List.copyOf and Map.copyOf reject null elements, keys and values.
        pending = new Pending(catalog, List.copyOf(readErrors), Map.copyOf(migrations));
    }

    /**
     * Generates the tree for {@code server} from the pending catalog and installs it, logging the
     * validation report. Does nothing while no catalog is pending or the overworld is missing.
     */
    public static void generateFor(MinecraftServer server) {
        // Read the field once so a concurrent accept can't swap the catalog partway through.
        Pending current = pending;
        if (current == null || server.overworld() == null) {
            return;
        }
        // When the catalog failed to parse, the outcome has no snapshot. install then keeps the
        // previous tree, but the catalog report is still logged.
        GraphParser.Outcome outcome = current.catalog().catalog()
                .map(catalog -> generate(catalog, current.catalog().report(), server))
                .orElseGet(() -> new GraphParser.Outcome(Optional.empty(),
                        current.catalog().report()));
        SkillTreeManager.LoadResult result =
                SkillTreeManager.install(outcome, current.readErrors(), current.migrations());
        outcome.report().errors().forEach(e -> CelestialSkillTree.LOGGER.error("[skill tree] {}", e));
        outcome.report().warnings().forEach(w -> CelestialSkillTree.LOGGER.warn("[skill tree] {}", w));
        SkillTreeReloadListener.logResult(result);
    }

    /** Clears the stored tree draw and generates the tree again from the catalog alone. */
    public static void regenerateFor(MinecraftServer server) {
        // Clearing the draw first means generate passes TreeDraw.EMPTY to the generator instead of
        // the stored draw.
        WorldSkillData.of(server).setTreeDraw(TreeDraw.EMPTY);
        generateFor(server);
    }

    private static GraphParser.Outcome generate(Catalog catalog, ValidationReport catalogReport,
            MinecraftServer server) {
        WorldSkillData data = WorldSkillData.of(server);
        long seed = server.getWorldData().worldGenOptions().seed();
        TreeGenerator.Result result =
                TreeGenerator.generate(SkillTreeManager.TREE_ID, catalog, seed, data.treeDraw());
        ValidationReport report = new ValidationReport();
        // Catalog messages come first, then the generator's, and they are logged in that order.
        report.addAll(catalogReport);
        report.addAll(result.report());
        if (result.graph().isPresent()) {
            // Store the draw only when a graph came out, so a failed generation leaves the stored
            // draw untouched.
            data.setTreeDraw(result.draw());
        }
        // Apply the configured per-type node costs to the generated graph.
        Optional<SkillGraphSnapshot> priced = result.graph().map(
                graph -> SkillTreeManager.withCostOverrides(
                        graph, SkillTreeReloadListener.costOverrides()));
        return new GraphParser.Outcome(priced, report);
    }
}
