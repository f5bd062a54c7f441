package dev.dravitix.celestialskilltree.data;

import dev.dravitix.celestialskilltree.graph.CommunityTier;
import dev.dravitix.celestialskilltree.graph.GraphParser;
import dev.dravitix.celestialskilltree.graph.NodeType;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.graph.SkillSign;
import dev.dravitix.celestialskilltree.graph.ValidationReport;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * The live skill-tree snapshot and its revision number, plus the signs, community tiers and
 * migrations loaded alongside it.
 *
 * <p>The revision number bumps whenever a snapshot with a different fingerprint becomes active.
 * {@link #install} adopts a snapshot only when there is one and no file errors occurred; otherwise
 * the previously active tree stays.
 */
public final class SkillTreeManager {

    /** The outcome of the last install. */
    public enum LoadResult { APPLIED, KEPT_PREVIOUS, FAILED }

    /**
     * Same string as RULES_ID in SkillTreeReloadListener.
     */
    public static final String TREE_ID = "celestialskilltree:main";

    /**
     * Readers take no lock and rely on volatile. Fields read one after another may come from
     * different installs.
     */
    private static volatile SkillGraphSnapshot active;
    /**
     * 0 until the first activation; nothing in this class resets it.
     */
    private static volatile int revision;
    private static volatile ValidationReport lastReport = new ValidationReport();
    private static volatile Map<String, String> migrations = Map.of();
    private static volatile LoadResult lastResult = LoadResult.FAILED;
    private static volatile List<String> readErrors = List.of();
    private static volatile Map<String, SkillSign> signs = Map.of();
    private static volatile List<CommunityTier> communityTiers = List.of();

    private SkillTreeManager() {
    }

    /** The active snapshot, or empty before the first successful install. */
    public static Optional<SkillGraphSnapshot> graph() {
        return Optional.ofNullable(active);
    }

    /** Revision number; starts at 1 on the first successful install. */
    public static int revision() {
        return revision;
    }

    /** The validation report from the most recent install. */
    public static ValidationReport lastReport() {
        return lastReport;
    }

    /** File-level read errors from the most recent install. */
    public static List<String> readErrors() {
        return readErrors;
    }

    /** APPLIED / KEPT_PREVIOUS / FAILED for the most recent install. */
    public static LoadResult lastResult() {
        return lastResult;
    }

    /** Community-progression tiers from the last reload. */
    public static List<CommunityTier> communityTiers() {
        return communityTiers;
    }

    /** Replaces the loaded community tiers. */
    static void installCommunityTiers(List<CommunityTier> tiers) {
        communityTiers = List.copyOf(tiers);
    }

    /** The sign registered under {@code signId}, if a loaded pack defines it. */
    public static Optional<SkillSign> sign(String signId) {
        return Optional.ofNullable(signs.get(signId));
    }

    /** Every loaded sign id, sorted. */
    public static List<String> sortedSignIds() {
        return signs.keySet().stream().sorted().toList();
    }

    /** Replaces the loaded signs, keyed by their ids. */
    static void installSigns(List<SkillSign> loaded) {
        // A TreeMap, so a later sign with a duplicate id replaces the earlier one in list order.
        Map<String, SkillSign> byId = new TreeMap<>();
        loaded.forEach(s -> byId.put(s.id(), s));
        signs = Map.copyOf(byId);
    }

    /** Migration table from the active install: old id → new id. */
    public static Map<String, String> migrations() {
        return migrations;
    }

    /**
     * Installs a parse outcome: the snapshot is adopted only when {@code fileErrors} is empty and the
     * {@link GraphParser.Outcome} carries a snapshot. Otherwise whatever was active before stays.
     */
    static synchronized LoadResult install(GraphParser.Outcome outcome,
            List<String> fileErrors, Map<String, String> newMigrations) {
        // readErrors and lastReport are updated even when the install is rejected. They describe
        // the latest attempt, not the active tree.
        readErrors = List.copyOf(fileErrors);
        lastReport = outcome.report();
        // Any file error blocks adoption, even when the snapshot itself is valid.
        if (outcome.snapshot().isPresent() && fileErrors.isEmpty()) {
            activate(outcome.snapshot().get(), newMigrations);
            lastResult = LoadResult.APPLIED;
        } else {
            // FAILED only when nothing has ever been active or reset has cleared it.
            lastResult = active != null ? LoadResult.KEPT_PREVIOUS : LoadResult.FAILED;
        }
        return lastResult;
    }

    private static void activate(SkillGraphSnapshot snapshot,
            Map<String, String> newMigrations) {
        set(snapshot);
        // Migrations change only together with an adopted snapshot, so a rejected install keeps
        // the table that matches the active tree.
        migrations = Map.copyOf(newMigrations);
    }

    /** Swaps {@code active}, bumping {@code revision} only when the fingerprint changed. */
    private static void set(SkillGraphSnapshot snapshot) {
        // Reinstalling an identical tree keeps the revision. The first install goes from 0 to 1,
        // and after reset the next activation always bumps.
        if (active == null || !active.fingerprint().equals(snapshot.fingerprint())) {
            revision++;
        }
        active = snapshot;
    }

    /**
     * Returns {@code graph} with each node re-priced to the override for its type where that override
     * is non-negative; a negative or missing override leaves the node's cost unchanged. When no
     * override is non-negative the graph is returned as-is.
     */
    public static SkillGraphSnapshot withCostOverrides(SkillGraphSnapshot graph,
            Map<NodeType, Integer> overrides) {
        // allMatch is true on an empty map, so an empty override map returns the graph unchanged.
        if (overrides.values().stream().allMatch(cost -> cost < 0)) {
            return graph;
        }
        List<SkillNodeDefinition> nodes = graph.nodes().values().stream()
                .map(node -> withCost(node, overrides.getOrDefault(node.type(), -1))).toList();
        // Only node costs differ; connections, sectors and exclusive groups are reused.
        return new SkillGraphSnapshot(graph.treeId(), nodes, graph.connections(), graph.sectors(),
                List.copyOf(graph.exclusiveGroups().values()));
    }

    private static SkillNodeDefinition withCost(SkillNodeDefinition node, int overrideCost) {
        // An equal cost keeps the original node instance.
        return overrideCost >= 0 && overrideCost != node.cost()
                ? node.withCost(overrideCost) : node;
    }

    /** Drops the active tree and its last report and result. */
    public static synchronized void reset() {
        // revision, migrations, signs, community tiers and readErrors are kept.
        active = null;
        lastReport = new ValidationReport();
        lastResult = LoadResult.FAILED;
    }
}
