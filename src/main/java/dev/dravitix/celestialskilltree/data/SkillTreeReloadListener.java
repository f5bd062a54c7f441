/*
 * Loads skill data from data packs in two phases that pass a Prepared record between them. prepare
 * reads migration tables, sign and community files and the raw catalog sources, collecting read
 * errors. apply then narrows the catalog to loaded mods, posts CatalogLoading so listeners can
 * edit it, parses it and hands it with the errors and migrations to GeneratedTree, which generates
 * at once only when a server is already running. Signs and community tiers are parsed and
 * installed into SkillTreeManager directly. costOverrides supplies the configured per-type costs
 * that GeneratedTree applies to the generated graph, and logResult reports each install outcome.
 */
package dev.dravitix.celestialskilltree.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dravitix.celestialskilltree.CelestialSkillTree;
import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.generation.CatalogEditor;
import dev.dravitix.celestialskilltree.generation.CatalogParser;
import dev.dravitix.celestialskilltree.generation.CatalogSources;
import dev.dravitix.celestialskilltree.graph.CommunityParser;
import dev.dravitix.celestialskilltree.graph.CommunityTier;
import dev.dravitix.celestialskilltree.graph.Ids;
import dev.dravitix.celestialskilltree.graph.ModRequirement;
import dev.dravitix.celestialskilltree.graph.NodeType;
import dev.dravitix.celestialskilltree.graph.SignParser;
import dev.dravitix.celestialskilltree.graph.SkillSign;
import dev.dravitix.celestialskilltree.graph.ValidationReport;

import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Reads the skill data from data packs: migrations, signs, community tiers and the catalog files
 * ({@code skill_rules}, {@code skill_classes}, {@code skill_themes}, {@code skill_keystones}).
 *
 * <p>{@link #prepare} reads the JSON files; {@link #apply} parses the catalog, hands it to
 * {@link GeneratedTree} and installs signs and community tiers into {@link SkillTreeManager}.
 */
public final class SkillTreeReloadListener extends SimplePreparableReloadListener<SkillTreeReloadListener.Prepared> {

    /**
     * errors carries only migration and catalog read errors; SkillTreeManager.install keeps the
     * previous tree whenever this list is non-empty, so one unreadable catalog or migration file
     * blocks the whole reload.
     */
    public record Prepared(Map<String, String> migrations, List<String> errors,
                           Map<String, JsonElement> signFiles,
                           Map<String, JsonElement> communityFiles,
                           CatalogSources catalog) {}

    private static final String JSON_SUFFIX = ".json";
    /**
     * Only the skill_rules file with this id is used; rules files under any other id are read but
     * dropped in readCatalog.
     */
    private static final String RULES_ID = "celestialskilltree:main";

    @Override
    protected Prepared prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        List<String> errors = new ArrayList<>();
        Map<String, String> migrations = new TreeMap<>();
        read(resourceManager, "skill_migrations", errors).forEach((fileId, json) ->
                readMigrations("skill_migrations/" + fileId, json, migrations, errors));
        // Sign and community read errors go to a separate list that is only logged, so a broken
        // sign or community file never stops the tree from installing.
        List<String> signReadErrors = new ArrayList<>();
        Map<String, JsonElement> signFiles = read(resourceManager, "skill_signs", signReadErrors);
        Map<String, JsonElement> communityFiles = read(resourceManager, "skill_community", signReadErrors);
        signReadErrors.forEach(e -> CelestialSkillTree.LOGGER.error("[skill signs] {}", e));
        return new Prepared(migrations, errors, signFiles, communityFiles,
                readCatalog(resourceManager, errors));
    }

    private static void readMigrations(String source, JsonElement file,
            Map<String, String> migrations, List<String> errors) {
        try {
            // A file that is not an object, a missing migrations object or a non-string value
            // throws here; the catch below records it and skips the rest of that file.
            JsonObject table = file.getAsJsonObject().getAsJsonObject("migrations");
            for (Map.Entry<String, JsonElement> entry : table.entrySet()) {
                String oldId = entry.getKey();
                String target = entry.getValue().getAsString();
                // An invalid pair is reported and skipped while the remaining entries of the same
                // table still load.
                if (!Ids.isValid(oldId) || !Ids.isValid(target)) {
                    errors.add(source + ": invalid id in '" + oldId + "' -> '" + target + "'");
                    continue;
                }
                migrations.put(oldId, target);
            }
        } catch (RuntimeException e) {
            // Entries put before the failure stay in migrations.
            errors.add(source + ": " + e.getMessage());
        }
    }

    private static CatalogSources readCatalog(ResourceManager resourceManager, List<String> errors) {
        // Catalog files are read regardless of loaded mods; applyCatalog narrows them later.
        Predicate<String> anyMod = modId -> true;
        // When no rules file has RULES_ID, rules is empty rather than an error.
        Optional<JsonElement> rules = Optional.ofNullable(
                read(resourceManager, "skill_rules", errors, anyMod).get(RULES_ID));
        return new CatalogSources(read(resourceManager, "skill_classes", errors, anyMod),
                read(resourceManager, "skill_themes", errors, anyMod),
                read(resourceManager, "skill_keystones", errors, anyMod), rules);
    }

    private static Map<String, JsonElement> read(ResourceManager resourceManager, String basePath,
            List<String> errors) {
        // This overload keeps only files whose ModRequirement is met by the currently loaded mods,
        // used for migrations, signs and community files.
        return read(resourceManager, basePath, errors, ModList.get()::isLoaded);
    }

    /**
     * Reads every JSON file under {@code basePath}, keyed by {@code namespace:relative/path}. Files
     * whose {@link ModRequirement} is not met by {@code modFilter} are skipped; unreadable files are
     * reported to {@code errors}.
     */
    private static Map<String, JsonElement> read(ResourceManager resourceManager, String basePath,
            List<String> errors, Predicate<String> modFilter) {
        Map<String, JsonElement> result = new HashMap<>();
        Map<ResourceLocation, Resource> resources = resourceManager.listResources(basePath,
                location -> location.getPath().endsWith(JSON_SUFFIX));
        resources.forEach((location, resource) -> {
            String path = location.getPath();
            // The id drops the base folder and the .json suffix: for
            // celestialskilltree:skill_signs/fire/ember.json and basePath skill_signs, the
            // substring runs from index 12 (11 + 1 for the slash) to length minus 5, giving
            // celestialskilltree:fire/ember.
            String id = location.getNamespace() + ":"
                    + path.substring(basePath.length() + 1,
                            path.length() - JSON_SUFFIX.length());
            try (Reader reader = resource.openAsReader()) {
                JsonElement file = JsonParser.parseReader(reader);
                // A file whose mod requirement fails is dropped without adding an error.
                if (ModRequirement.isMet(file, modFilter)) {
                    result.put(id, file);
                }
            } catch (Exception e) {
                errors.add(basePath + "/" + id + " (pack " + resource.sourcePackId()
                        + "): unreadable JSON: " + e.getMessage());
            }
        });
        return result;
    }

    @Override
    protected void apply(Prepared prepared, ResourceManager resourceManager,
            ProfilerFiller profiler) {
        // The tree is generated and installed inside applyCatalog, before this reload's signs and
        // community tiers replace the old ones.
        applyCatalog(prepared);
        installSigns(prepared.signFiles());
        installCommunityTiers(prepared.communityFiles());
    }

    /**
     * Narrows the catalog to loaded mods, lets listeners edit it through
     * {@link SkillEvents.CatalogLoading}, parses it and hands the result to {@link GeneratedTree}.
     */
    private static void applyCatalog(Prepared prepared) {
        // The catalog was read with every file accepted; this is where files for absent mods are
        // removed, before listeners see it.
        Predicate<String> modFilter = ModList.get()::isLoaded;
        CatalogEditor editor = new CatalogEditor(
                prepared.catalog().availableWith(modFilter), modFilter);
        // Posted before parsing so edits made through the editor are included in editor.sources().
        SkillEvents.post(new SkillEvents.CatalogLoading(editor));
        GeneratedTree.accept(new CatalogParser(McKnownIds.INSTANCE).parse(editor.sources()),
                prepared.errors(), prepared.migrations());
        prepared.errors().forEach(e -> CelestialSkillTree.LOGGER.error("[skill tree] {}", e));
        // Generate right away when a server is already running.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server the parsed catalog only stays pending in GeneratedTree until
        // generateFor is called.
        if (server != null) {
            GeneratedTree.generateFor(server);
        }
    }

    private static void installCommunityTiers(Map<String, JsonElement> communityFiles) {
        ValidationReport report = new ValidationReport();
        List<CommunityTier> tiers = new CommunityParser(McKnownIds.INSTANCE)
                .parse(communityFiles, report);
        report.errors().forEach(e -> CelestialSkillTree.LOGGER.error("[skill community] {}", e));
        // Tiers are installed even when the report holds errors, so a partly valid set replaces
        // the previous one.
        SkillTreeManager.installCommunityTiers(tiers);
        CelestialSkillTree.LOGGER.info("Community tiers loaded: {}", tiers.size());
    }

    private static void installSigns(Map<String, JsonElement> signFiles) {
        ValidationReport report = new ValidationReport();
        List<SkillSign> signs = new SignParser(
                McKnownIds.INSTANCE, ModList.get()::isLoaded).parse(signFiles, report);
        report.errors().forEach(e -> CelestialSkillTree.LOGGER.error("[skill signs] {}", e));
        SkillTreeManager.installSigns(signs);
        CelestialSkillTree.LOGGER.info("Skill signs loaded: {}", signs.size());
    }

    static void logResult(SkillTreeManager.LoadResult result) {
        // Each of the three LoadResult constants has its own branch; APPLIED reports 0 nodes if no
        // graph is active.
        switch (result) {
            case APPLIED -> CelestialSkillTree.LOGGER.info(
                    "Skill tree loaded: {} nodes, revision {}",
                    SkillTreeManager.graph().map(graph -> graph.nodes().size()).orElse(0),
                    SkillTreeManager.revision());
            case KEPT_PREVIOUS -> CelestialSkillTree.LOGGER.error(
                    "Skill tree reload rejected; keeping the last valid tree (revision {})",
                    SkillTreeManager.revision());
            case FAILED -> CelestialSkillTree.LOGGER.error(
                    "No valid skill tree available; skill features are disabled until a valid tree loads");
        }
    }

    /**
     * Per-type node costs from {@link ServerConfig}; empty while the config is not loaded yet, so
     * nothing is re-priced then.
     */
    static Map<NodeType, Integer> costOverrides() {
        Map<NodeType, Integer> overrides = new EnumMap<>(NodeType.class);
        // While the config is unloaded the map stays empty, and withCostOverrides returns the
        // graph unchanged because allMatch on an empty stream is true.
        if (ServerConfig.SPEC.isLoaded()) {
            // A negative configured value leaves that type's costs as generated; for example
            // COST_MINOR = -1 with COST_KEYSTONE = 5 re-prices only keystones.
            overrides.put(NodeType.MINOR, ServerConfig.COST_MINOR.get());
            overrides.put(NodeType.NOTABLE, ServerConfig.COST_NOTABLE.get());
            overrides.put(NodeType.KEYSTONE, ServerConfig.COST_KEYSTONE.get());
            overrides.put(NodeType.ROOT, ServerConfig.COST_ROOT.get());
        }
        return overrides;
    }
}
