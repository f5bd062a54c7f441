/*
 * Turns a shaped tree plus its per-class draw into catalog nodes, sectors, exclusive groups and
 * connections. assemble walks each class shape, and addClass emits the root, trunk minors, rib
 * notables and minors, keystones and portals through add; hidden keystones follow, and links are
 * mapped last. Every node passes through add, which records the node's id and its class against
 * the slot key. connection later resolves link endpoints through those maps, so links must be
 * built after all nodes exist. Exclusive keystone pairs accumulate in groupMembers during class
 * assembly and become manifest groups at the end.
 */
package dev.dravitix.celestialskilltree.generation;

import dev.dravitix.celestialskilltree.graph.ExclusiveGroup;
import dev.dravitix.celestialskilltree.graph.GraphParser;
import dev.dravitix.celestialskilltree.graph.Ids;
import dev.dravitix.celestialskilltree.graph.NodeTraits;
import dev.dravitix.celestialskilltree.graph.NodeType;
import dev.dravitix.celestialskilltree.graph.Requirements;
import dev.dravitix.celestialskilltree.graph.Sector;
import dev.dravitix.celestialskilltree.graph.SkillConnection;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.graph.ValidationReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/** Renders a shaped class and its fixed hidden section into catalog nodes and links. */
final class TreeAssembler {

    /** The shared name and text of every portal. */
    private static final String PORTAL_NAME = "skill.celestialskilltree.portal.name";
    private static final String PORTAL_TEXT = "skill.celestialskilltree.portal.description";

    /** Portal artwork, alternating by class index. */
    private static final List<String> PORTAL_ICONS = List.of(
            "celestialskilltree:textures/skill_icons/portal_sun.png",
            "celestialskilltree:textures/skill_icons/portal_moon.png");

    /** Every node kind's frame. */
    private static final Map<NodeType, String> FRAMES = Map.of(
            NodeType.ROOT, "stone_medallion",
            NodeType.MINOR, "bronze_circle",
            NodeType.NOTABLE, "violet_facet",
            NodeType.KEYSTONE, "gold_ornate",
            NodeType.PORTAL, "portal_gate");

    /** The group name every "either of these two" keystone pair shares. */
    private static final String EXCLUSIVE_PAIR_NAME = "gui.celestialskilltree.exclusive_pair";

    /** Each pair takes exactly one of its two keystones (1-of-2). */
    private static final int ONE_ACTIVE = 1;

    /** The single sector every hidden keystone belongs to. */
    private static final Sector HIDDEN_SECTOR = Sector.rootless(
            "celestialskilltree:hidden", "gui.celestialskilltree.hidden");

    /** Everything one assembled tree contributes to the manifest. */
    record Assembled(List<SkillNodeDefinition> nodes, List<SkillConnection> connections,
            List<Sector> sectors, List<ExclusiveGroup> groups) {}

    /**
     * Tree id stamped on every node this assembler adds.
     */
    private final String treeId;
    private final List<SkillNodeDefinition> nodes = new ArrayList<>();
    /** Links refer to slots, so their endpoints are looked up by slot key. */
    private final Map<String, String> nodeIdBySlot = new HashMap<>();
    /**
     * Class id, or the hidden sector id, recorded per slot key; connection compares these to flag
     * links that cross classes.
     */
    private final Map<String, String> classBySlot = new HashMap<>();
    /**
     * Every id added so far; adding a repeat triggers the duplicate-id error in add.
     */
    private final Set<String> usedIds = new HashSet<>();
    private final ValidationReport report;

    /** Exclusive pairs as created, in catalog order. */
    private final Map<String, List<String>> groupMembers = new LinkedHashMap<>();

    private TreeAssembler(String treeId, ValidationReport report) {
        this.treeId = treeId;
        this.report = report;
    }

    /**
     * Expects pools indexed by each ClassShape's index and a draw for every class id; a missing
     * draw makes orElseThrow fail. Nodes are added class by class in shape order, then the hidden
     * keystones.
     */
    static Assembled assemble(String treeId, List<ClassPool> pools, TreeShape shape,
            TreeDraw draw, ValidationReport report) {
        TreeAssembler assembler = new TreeAssembler(treeId, report);
        List<Sector> sectors = new ArrayList<>();

        for (ClassShape classShape : shape.classes()) {
            ClassPool pool = pools.get(classShape.index());
            assembler.addClass(pool, classShape, draw.of(pool.definition().id()).orElseThrow());
            String classId = pool.definition().id();
            // One sector per class, rooted at its hub and named after the class.
            sectors.add(new Sector(classId, classId + CatalogEntryParser.HUB_SUFFIX, pool.definition().name()));
        }

        List<HiddenSection.Placement> hidden = HiddenSection.place(pools, shape);
        hidden.forEach(placement -> assembler.addHidden(
                pools.get(placement.owner().index()).definition().id(), placement));
        // The hidden sector is listed only when at least one hidden keystone was placed.
        if (!hidden.isEmpty()) {
            sectors.add(HIDDEN_SECTOR);
        }

        // connection reads the slot maps that add fills, so this must come after every node has
        // been added.
        List<SkillConnection> connections = shape.links().stream().map(assembler::connection).toList();
        return new Assembled(List.copyOf(assembler.nodes), connections, List.copyOf(sectors),
                assembler.groups());
    }

    private void addClass(ClassPool pool, ClassShape shape, TreeDraw.ClassDraw draw) {
        ClassDefinition definition = pool.definition();
        String classId = definition.id();
        // The class's root node at its hub.
        add(shape.hub(), classId, classId + CatalogEntryParser.HUB_SUFFIX, NodeType.ROOT, definition.hub(), NodeTraits.NONE, classId);

        Map<String, Integer> copies = new HashMap<>(); // trunk and each theme's duplicate counter over ALL its skills
        // Trunk position i uses the draw's trunk entry i, so the drawn trunk list must be at least
        // as long as the shape's trunk.
        for (int position = 0; position < shape.trunk().size(); position++) {
            addMinor(pool, shape.trunk().get(position), draw.trunk().get(position), copies);
        }
        for (Rib rib : shape.ribs()) {
            addRib(pool, rib, draw.ribs().get(TreeDrawer.ribKey(rib)), copies);
        }
        Map<String, String> pairOf = exclusivePairs(pool, draw.keystones());
        for (int position = 0; position < shape.keystones().size(); position++) {
            // Keystone slots and drawn keystone ids align by position; an id missing from the pool
            // makes orElseThrow fail.
            KeystoneDefinition keystone = pool.keystone(draw.keystones().get(position)).orElseThrow();
            Optional<String> group = Optional.ofNullable(pairOf.get(keystone.id()));
            // Members join their pair in slot order, and the first member to arrive fixes the
            // group's place in groupMembers.
            group.ifPresent(name -> groupMembers.computeIfAbsent(name, ignored -> new ArrayList<>()).add(keystone.id()));
            add(shape.keystones().get(position), classId, keystone.id(), NodeType.KEYSTONE,
                    keystone.skill(), keystone.traits(), classId, ONE_ACTIVE, group);
        }
        for (int number = 0; number < shape.portals().size(); number++) {
            // The first portal takes the bare suffix and later ones are numbered: three portals
            // give classId plus suffix, then plus _2, then plus _3.
            String id = classId + CatalogEntryParser.PORTAL_SUFFIX + (number == 0 ? "" : "_" + (number + 1));
            add(shape.portals().get(number), classId, id, NodeType.PORTAL,
                    portalTemplate(shape.index() + number), NodeTraits.NONE, classId);
        }
    }

    /** Class-local partner lookup: an exclusive pair forms only when both keystones were drawn. */
    private static Map<String, String> exclusivePairs(ClassPool pool, List<String> drawn) {
        Map<String, String> groupOf = new HashMap<>();
        // A drawn keystone whose exclusiveWith partner was not also drawn gets no group.
        for (String id : drawn) {
            Optional<String> partnerId = pool.keystone(id)
                    .flatMap(KeystoneDefinition::exclusiveWith)
                    .filter(drawn::contains);
            partnerId.ifPresent(partner -> {
                // Ordering the two ids makes both visits produce the same key: keystones b and a
                // both yield a|b, and the second visit just rewrites equal entries.
                String group = id.compareTo(partner) < 0 ? id + "|" + partner : partner + "|" + id;
                groupOf.put(id, group);
                groupOf.put(partner, group);
            });
        }
        return groupOf;
    }

    /** The pairs as manifest data. */
    private List<ExclusiveGroup> groups() {
        // Groups come out in first-insertion order, each allowing one active member out of its
        // list.
        return groupMembers.entrySet().stream()
                .map(entry -> new ExclusiveGroup(entry.getKey(), EXCLUSIVE_PAIR_NAME,
                        ONE_ACTIVE, List.copyOf(entry.getValue())))
                .toList();
    }

    /** A hidden keystone: placed in the hidden sector, clustered under its owning class. */
    private void addHidden(String classId, HiddenSection.Placement placement) {
        KeystoneDefinition keystone = placement.keystone();
        // The sector argument is the hidden sector, so classBySlot records that id and a link from
        // a class slot to a hidden keystone counts as crossing classes. The cluster still names
        // the owning class.
        add(placement.slot(), HIDDEN_SECTOR.id(), keystone.id(), NodeType.KEYSTONE,
                keystone.skill(), keystone.traits(), classId);
    }

    private void addRib(ClassPool pool, Rib rib, TreeDraw.RibDraw drawn, Map<String, Integer> copies) {
        Map<Slot, TreeDraw.NotableChoice> notables = new HashMap<>();
        // If two places map to the same slot, the later put wins, so the tip overrides an opening
        // or middle on that slot.
        drawn.opening().ifPresent(choice -> notables.put(rib.slots().get(0), choice));
        drawn.middle().ifPresent(choice -> notables.put(rib.slots().get(rib.middleIndex()), choice));
        drawn.notable().ifPresent(choice -> notables.put(rib.tip(), choice));

        int nextMinor = 0; // the drawn minors fill the remaining slots in order
        for (Slot slot : rib.slots()) {
            if (notables.containsKey(slot)) {
                addNotable(pool, slot, notables.get(slot));
            } else {
                // Example: a five-slot rib with opening and tip notables puts minors 0 to 2 on
                // slots 1 to 3. The draw must hold one minor per non-notable slot.
                addMinor(pool, slot, drawn.minors().get(nextMinor++), copies);
            }
        }
    }

    private void addNotable(ClassPool pool, Slot slot, TreeDraw.NotableChoice choice) {
        // Both the theme and the notable must exist in the pool, or orElseThrow fails. The node is
        // clustered under the theme and keeps the notable's max rank.
        ThemeDefinition theme = pool.theme(choice.theme()).orElseThrow();
        NotableDefinition notable = theme.notables().stream()
                .filter(candidate -> candidate.id().equals(choice.notable()))
                .findFirst().orElseThrow();
        add(slot, pool.definition().id(), CatalogEntryParser.notableNodeId(theme.id(), notable.id()),
                NodeType.NOTABLE, notable.skill(), notable.traits(), theme.id(), notable.maxRank(), Optional.empty());
    }

    private void addMinor(ClassPool pool, Slot slot, String skill, Map<String, Integer> copies) {
        String classId = pool.definition().id();
        // Ranks count per skill across the whole class through the shared map: the third trunk
        // minor seen gets rank 3 even if themed minors came in between.
        int rank = copies.merge(skill, 1, Integer::sum);
        // The trunk marker is checked before any theme lookup.
        if (skill.equals(TreeDraw.TRUNK_SKILL)) {
            // Cluster is the class id when a slot has no theme: e.g. alpha_class/trunk_1.
            add(slot, classId, classId + CatalogEntryParser.TRUNK_INFIX + rank, NodeType.MINOR,
                    pool.definition().trunk(), NodeTraits.NONE, classId);
            return;
        }
        ThemeDefinition theme = pool.theme(skill).orElseThrow();
        // Themed minors are numbered per theme, so a theme's second minor gets rank 2, and they
        // cluster under that theme.
        add(slot, classId, theme.id() + CatalogEntryParser.MINOR_INFIX + rank, NodeType.MINOR, theme.minor(),
                NodeTraits.NONE, theme.id());
    }

    /** The shared portal name and text, with artwork chosen by index. */
    private static SkillTemplate portalTemplate(int classIndex) {
        return new SkillTemplate(PORTAL_NAME, PORTAL_ICONS.get(classIndex % PORTAL_ICONS.size()),
                List.of(), Optional.of(PORTAL_TEXT));
    }

    private void add(Slot slot, String classId, String id, NodeType type, SkillTemplate skill,
            NodeTraits traits, String cluster) {
        // Simple nodes default to max rank 1 and no exclusive group.
        add(slot, classId, id, type, skill, traits, cluster, 1, Optional.empty());
    }

    private void add(Slot slot, String classId, String id, NodeType type, SkillTemplate skill,
            NodeTraits traits, String cluster, int maxRank, Optional<String> exclusiveGroup) {
        // Duplicate or over-long ids are reported, but the node is still added.
        if (!usedIds.add(id)) {
            report.error("skill_nodes/" + id, "id", "two catalog entries produce this skill id");
        }
        if (id.length() > GraphParser.MAX_NODE_ID) {
            report.error("skill_nodes/" + id, "id", "skill id longer than 64 characters");
        }
        // A later node on the same slot key replaces the earlier one in both slot maps, so links
        // resolve to the last node added there.
        nodeIdBySlot.put(slot.key(), id);
        classBySlot.put(slot.key(), classId);
        // The sorted set drops repeats: for a trunk minor, class and cluster are the same id,
        // which leaves two tags.
        Set<String> tags = new TreeSet<>(List.of(type.serializedName(), Ids.path(classId), Ids.path(cluster)));
        // Cost comes from the node type, requirements are always none, and a missing text becomes
        // the empty string.
        nodes.add(new SkillNodeDefinition(id, treeId, classId, type, slot.position(), skill.name(), skill.text().orElse(""),
                skill.icon(), FRAMES.get(type), type.defaultCost(), maxRank,
                Requirements.NONE, skill.effects(), tags, cluster, exclusiveGroup, traits));
    }

    /** A link's style comes from its kind in the shape. */
    private SkillConnection connection(TreeShape.Link link) {
        String a = nodeIdBySlot.get(link.a());
        String b = nodeIdBySlot.get(link.b());
        // Compares the recorded class ids of both endpoints; a hidden keystone's recorded id is
        // the hidden sector's.
        boolean crossesClasses = !classBySlot.get(link.a()).equals(classBySlot.get(link.b()));
        String style = link.kind() == TreeShape.LinkKind.PORTAL ? "portal" : "path";
        // The connection id is derived from the two endpoint node ids.
        return new SkillConnection(GraphParser.derivedId(a, b), a, b, false, style, List.of(), crossesClasses, Optional.empty());
    }
}
