/*
 * Supplies test data without a running game: `shipped` walks one classpath data folder into a
 * sorted map of ids to parsed JSON, `shippedSources` bundles four such folders for the catalog
 * parser, and `shippedTree` parses them with `ANY` and generates a tree from a seed. `smallTree`,
 * `node` and `link` hand-build a tiny one-sector graph whose shape the javadoc on `smallTree`
 * describes. `player` makes a fresh skill state to allocate against that graph.
 */
package dev.dravitix.celestialskilltree;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.dravitix.celestialskilltree.generation.CatalogParser;
import dev.dravitix.celestialskilltree.generation.CatalogSources;
import dev.dravitix.celestialskilltree.generation.TreeDraw;
import dev.dravitix.celestialskilltree.generation.TreeGenerator;
import dev.dravitix.celestialskilltree.graph.ExclusiveGroup;
import dev.dravitix.celestialskilltree.graph.GraphParser;
import dev.dravitix.celestialskilltree.graph.KnownIds;
import dev.dravitix.celestialskilltree.graph.NodeTraits;
import dev.dravitix.celestialskilltree.graph.NodeType;
import dev.dravitix.celestialskilltree.graph.Requirements;
import dev.dravitix.celestialskilltree.graph.Sector;
import dev.dravitix.celestialskilltree.graph.SkillConnection;
import dev.dravitix.celestialskilltree.graph.SkillEffect;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.graph.Vec2;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/** The shipped catalog read from the classpath, and a small hand-made tree. */
public final class Fixtures {
    /** Every attribute and mob effect counts as registered. */
    public static final KnownIds ANY = new KnownIds() {
        // Both checks return true for every id, so the parser's registry checks never reject an
        // attribute or mob effect id and parsing needs no game registries.
        @Override
        public boolean isAttribute(String id) {
            return true;
        }

        @Override
        public boolean isMobEffect(String id) {
            return true;
        }
    };

    private Fixtures() {}

    /** The shipped files of one {@code data/celestialskilltree} folder, keyed by id as the reload listener keys them. */
    public static Map<String, JsonElement> shipped(String folder) {
        // A `TreeMap` keeps the ids sorted, so iteration order is the same whatever order the file
        // walk yields.
        Map<String, JsonElement> files = new TreeMap<>();
        try {
            // A missing folder makes `getResource` return null, so the call throws and the catch
            // below rethrows it as an `IllegalStateException`.
            Path dir = Path.of(Fixtures.class.getClassLoader().getResource("data/celestialskilltree/" + folder).toURI());
            try (Stream<Path> paths = Files.walk(dir)) {
                // `Files.walk` also descends into subfolders, so a nested file keeps its subpath
                // in its id.
                for (Path file : paths.filter(path -> path.toString().endsWith(".json")).toList()) {
                    // Backslashes become slashes so the id is the same on every platform, e.g.
                    // `warrior\hub.json` gives `warrior/hub.json`.
                    String relative = dir.relativize(file).toString().replace('\\', '/');
                    // Dropping the last five characters removes ".json": `warrior/hub.json`
                    // becomes the key `celestialskilltree:warrior/hub`.
                    files.put("celestialskilltree:" + relative.substring(0, relative.length() - 5),
                            JsonParser.parseString(Files.readString(file)));
                }
            }
        } catch (Exception exception) {
            // Any walk, read, URI or JSON failure ends the test setup at once.
            throw new IllegalStateException(exception);
        }
        return files;
    }

    public static CatalogSources shippedSources() {
        // The rules come from the single file `main`. If it is absent, `get` returns null and
        // `Optional.of` throws.
        return new CatalogSources(shipped("skill_classes"), shipped("skill_themes"), shipped("skill_keystones"),
                Optional.of(shipped("skill_rules").get("celestialskilltree:main")));
    }

    public static SkillGraphSnapshot shippedTree(long seed) {
        // Both `orElseThrow` calls make a parse or generation failure surface as an exception in
        // the test. The same seed with an empty draw gives the same tree.
        CatalogParser.Outcome catalog = new CatalogParser(ANY).parse(shippedSources());
        return TreeGenerator.generate("celestialskilltree:main", catalog.catalog().orElseThrow(), seed, TreeDraw.EMPTY)
                .graph().orElseThrow();
    }

    /**
     * A small tree in one sector: r (root) - a - b - c (notable, cost 2), b - q (needs any held keystone),
     * a - k1 and a - k2 (keystones, cost 3, one of the two). {@code aId} renames a; {@code withB} false drops b.
     */
    public static SkillGraphSnapshot smallTree(String aId, boolean withB, List<SkillEffect> effects) {
        // The list is mutable so the b branch can be appended below.
        List<SkillNodeDefinition> nodes = new ArrayList<>(List.of(
                node("t:r", NodeType.ROOT, Requirements.NONE, Optional.empty(), List.of()),
                node(aId, NodeType.MINOR, Requirements.NONE, Optional.empty(), effects),
                node("t:c", NodeType.NOTABLE, Requirements.NONE, Optional.empty(), List.of()),
                node("t:q", NodeType.MINOR, new Requirements(List.of("#keystone"), List.of(), 0), Optional.empty(), List.of()),
                node("t:k1", NodeType.KEYSTONE, Requirements.NONE, Optional.of("t:g"), List.of()),
                node("t:k2", NodeType.KEYSTONE, Requirements.NONE, Optional.of("t:g"), List.of())));
        List<SkillConnection> links = new ArrayList<>(List.of(link("t:r", aId), link(aId, "t:k1"), link(aId, "t:k2")));
        // Without b, nodes c and q stay in the graph with no link to the rest.
        if (withB) {
            nodes.add(node("t:b", NodeType.MINOR, Requirements.NONE, Optional.empty(), List.of()));
            links.addAll(List.of(link(aId, "t:b"), link("t:b", "t:c"), link("t:b", "t:q")));
        }
        // The single sector starts at t:r. The exclusive group t:g lists only k1 and k2 with a
        // limit of 1.
        return new SkillGraphSnapshot("t:tree", nodes, links, List.of(new Sector("t:s", "t:r", "sector.t")),
                List.of(new ExclusiveGroup("t:g", "group.t", 1, List.of("t:k1", "t:k2"))));
    }

    public static SkillGraphSnapshot smallTree() {
        return smallTree("t:a", true, List.of());
    }

    public static SkillNodeDefinition node(String id, NodeType type, Requirements requirements,
                                           Optional<String> group, List<SkillEffect> effects) {
        // The x coordinate is the id's length, so ids of different lengths sit at different
        // places. The cost is the type's default. The only tag is the type's serialized name, so a
        // tag term such as q's `#keystone` matches by node type.
        return new SkillNodeDefinition(id, "t:tree", "t:s", type, new Vec2(id.length(), 0.5), id + ".name", "",
                "minecraft:textures/item/stick.png", "frame", type.defaultCost(), 1, requirements, effects,
                Set.of(type.serializedName()), "t:s", group, NodeTraits.NONE);
    }

    public static SkillConnection link(String a, String b) {
        // The id is derived from the two endpoint ids, so each pair gets its own connection id.
        return new SkillConnection(GraphParser.derivedId(a, b), a, b, false, "path", List.of(), false, Optional.empty());
    }

    /** A fresh player with {@code points} granted points and nothing allocated. */
    public static PlayerSkillState player(int points) {
        // `points` is passed in two argument positions. Every other count is zero and every list
        // is empty.
        return PlayerSkillState.restore("t:tree", null, List.of(), 0, 0, points, points, 0, 0, 0, "", List.of(), List.of());
    }
}
