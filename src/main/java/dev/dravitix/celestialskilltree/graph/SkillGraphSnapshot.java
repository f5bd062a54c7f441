/*
 * An immutable view of one skill tree, with lookup indexes built once in the constructor. The
 * indexes are: neighbours in both directions for every connection, access (the nodes each node can
 * be entered from, which respects directed links), portal destinations, and the group of each
 * member. GraphValidator and RequirementCheck read the graph only through these accessors. The
 * constructor ends by computing a SHA-256 fingerprint over the tree's content, so every field must
 * be set before digest runs.
 */
package dev.dravitix.celestialskilltree.graph;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class SkillGraphSnapshot {
    private final String treeId;
    private final Map<String, SkillNodeDefinition> nodes;
    private final List<SkillConnection> connections;
    private final List<Sector> sectors;
    private final Map<String, ExclusiveGroup> exclusiveGroups;
    /**
     * For each node, every node it shares a connection with, whichever way the connection points.
     */
    private final Map<String, Set<String>> neighbours = new LinkedHashMap<>();
    /**
     * For each node, the nodes it can be entered from.
     */
    private final Map<String, Set<String>> access = new LinkedHashMap<>();
    /**
     * For each portal end, the node at the other end of its first portal link.
     */
    private final Map<String, String> portals = new LinkedHashMap<>();
    /**
     * For each node id, the first group that lists it.
     */
    private final Map<String, ExclusiveGroup> groupByMember = new LinkedHashMap<>();
    private final List<String> roots;
    private final Set<String> ids;
    private final String fingerprint;

    public SkillGraphSnapshot(String treeId, List<SkillNodeDefinition> nodes, List<SkillConnection> connections,
                              List<Sector> sectors, List<ExclusiveGroup> exclusiveGroups) {
        this.treeId = treeId;
        Map<String, SkillNodeDefinition> byId = new LinkedHashMap<>();
        // A repeated id replaces the earlier node's value, but the entry keeps the first one's
        // place in iteration order.
        nodes.forEach(node -> byId.put(node.id(), node));
        this.nodes = Collections.unmodifiableMap(byId);
        this.connections = List.copyOf(connections);
        this.sectors = List.copyOf(sectors);
        Map<String, ExclusiveGroup> groups = new LinkedHashMap<>();
        exclusiveGroups.forEach(group -> groups.put(group.id(), group));
        this.exclusiveGroups = Collections.unmodifiableMap(groups);
        for (SkillConnection connection : this.connections) {
            link(this.neighbours, connection.a(), connection.b());
            link(this.neighbours, connection.b(), connection.a());
            // b can always be entered from a; a can be entered from b only when the link is
            // undirected. For example, a directed link from x to y gives access[y] = {x} and does
            // not add y to x's set.
            link(this.access, connection.b(), connection.a());
            if (!connection.directed()) {
                link(this.access, connection.a(), connection.b());
            }
            if (connection.isPortal()) {
                // putIfAbsent keeps a node's first portal link; GraphValidator reports a second
                // one.
                this.portals.putIfAbsent(connection.a(), connection.b());
                this.portals.putIfAbsent(connection.b(), connection.a());
            }
        }
        this.exclusiveGroups.values().forEach(group -> group.members()
                .forEach(member -> this.groupByMember.putIfAbsent(member, group)));
        // Roots keep the declaration order of nodes.
        this.roots = this.nodes.values().stream().filter(SkillNodeDefinition::isRoot)
                .map(SkillNodeDefinition::id).toList();
        // Sorted, unlike the insertion order of nodes().
        this.ids = Collections.unmodifiableSet(new TreeSet<>(this.nodes.keySet()));
        // Must come last, because digest reads every field set above.
        this.fingerprint = digest();
    }

    private static void link(Map<String, Set<String>> index, String from, String to) {
        index.computeIfAbsent(from, ignored -> new LinkedHashSet<>()).add(to);
    }

    public String treeId() { return this.treeId; }

    public Map<String, SkillNodeDefinition> nodes() { return this.nodes; }

    public List<SkillConnection> connections() { return this.connections; }

    public List<Sector> sectors() { return this.sectors; }

    public Map<String, ExclusiveGroup> exclusiveGroups() { return this.exclusiveGroups; }

    public Optional<SkillNodeDefinition> node(String id) {
        return Optional.ofNullable(this.nodes.get(id));
    }

    public boolean contains(String id) {
        return this.nodes.containsKey(id);
    }

    public Set<String> neighbours(String id) {
        // An unknown id, or a node with no links, gives an empty set.
        return Collections.unmodifiableSet(this.neighbours.getOrDefault(id, Set.of()));
    }

    // The nodes id can be entered from: its neighbours, except across a link directed away from it.
    public Set<String> accessFrom(String id) {
        return Collections.unmodifiableSet(this.access.getOrDefault(id, Set.of()));
    }

    public List<String> roots() { return this.roots; }

    public Optional<String> portalDestination(String id) {
        return Optional.ofNullable(this.portals.get(id));
    }

    public Optional<ExclusiveGroup> groupOf(String id) {
        return Optional.ofNullable(this.groupByMember.get(id));
    }

    public Set<String> ids() { return this.ids; }

    public String fingerprint() { return this.fingerprint; }

    // Covers everything GraphCodec carries, costs included: any change gives another fingerprint.
    private String digest() {
        try {
            // Every Java platform is required to provide SHA-256, so the NoSuchAlgorithmException
            // branch is not expected to run.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The bytes go only into the digest and are then thrown away; nothing is stored.
            Content out = new Content(new DigestOutputStream(OutputStream.nullOutputStream(), sha));
            out.text(this.treeId);
            // Each section is prefixed with its count, so a change in how many entries there are
            // also changes the bytes that follow.
            out.writeInt(this.sectors.size());
            for (Sector sector : this.sectors) {
                out.texts(sector.id(), sector.root(), sector.nameKey());
            }
            out.writeInt(this.exclusiveGroups.size());
            for (ExclusiveGroup group : this.exclusiveGroups.values()) {
                out.texts(group.id(), group.nameKey());
                out.writeInt(group.maxActive());
                out.texts(group.members());
            }
            out.writeInt(this.nodes.size());
            for (SkillNodeDefinition node : this.nodes.values()) {
                node(out, node);
            }
            out.writeInt(this.connections.size());
            for (SkillConnection connection : this.connections) {
                out.texts(connection.id(), connection.a(), connection.b(), connection.style(),
                        connection.corridor().orElse(""));
                out.writeBoolean(connection.directed());
                out.writeBoolean(connection.bridge());
                out.writeInt(connection.points().size());
                for (Vec2 point : connection.points()) {
                    out.point(point);
                }
            }
            out.flush();
            // Lowercase hex of the 32-byte digest, which is 64 characters.
            return HexFormat.of().formatHex(sha.digest());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void node(Content out, SkillNodeDefinition node) throws IOException {
        out.texts(node.id(), node.tree(), node.sector(), node.nameKey(), node.descriptionKey(),
                node.icon(), node.frame(), node.cluster(), node.exclusiveGroup().orElse(""),
                node.traits().hiddenUntil().orElse(""));
        // The type is written by its ordinal, so reordering NodeType changes every fingerprint.
        out.writeInt(node.type().ordinal());
        out.point(node.position());
        out.writeInt(node.cost());
        out.writeInt(node.maxRank());
        // Requirement terms are written in their declared order, so reordering them changes the
        // fingerprint; tags are sorted first, so their order does not.
        out.texts(node.requirements().allOf());
        out.texts(node.requirements().anyOf());
        out.writeInt(node.requirements().minimumSectorPoints());
        out.texts(new TreeSet<>(node.tags()));
        out.writeDouble(node.traits().neighbourMultiplier());
        out.writeBoolean(node.traits().toggleable());
        out.writeInt(node.effects().size());
        for (SkillEffect effect : node.effects()) {
            effect(out, effect);
        }
    }

    private static void effect(Content out, SkillEffect effect) throws IOException {
        // The type name comes first, then the fields of that kind in a fixed order, which is part
        // of the digest.
        out.text(effect.type());
        switch (effect) {
            case SkillEffect.Attribute attribute -> {
                out.texts(attribute.attribute(), attribute.operation());
                out.writeDouble(attribute.amount());
            }
            case SkillEffect.ConditionalAttribute conditional -> {
                out.texts(conditional.attribute(), conditional.operation());
                out.writeDouble(conditional.amount());
                // Wrapped in Optional.of so that an always-present condition still gets the same
                // presence-flag layout as the optional ones.
                out.condition(Optional.of(conditional.condition()));
            }
            case SkillEffect.DamageModifier damage -> {
                out.writeBoolean(damage.dealt());
                out.text(damage.scope());
                out.writeDouble(damage.amount());
                out.condition(damage.condition());
            }
            case SkillEffect.Trigger trigger -> {
                SkillEffect.Action action = trigger.action();
                out.texts(trigger.trigger(), action.type(), action.effect());
                out.writeInt(trigger.cooldownTicks());
                out.writeDouble(action.amount());
                out.writeInt(action.durationTicks());
                out.writeInt(action.amplifier());
                out.condition(trigger.condition());
            }
        }
    }

    // Every string is length-prefixed, so no two contents feed the digest the same bytes.
    private static final class Content extends DataOutputStream {
        Content(OutputStream out) {
            super(out);
        }

        void text(String value) throws IOException {
            // String.valueOf writes a null text as the four characters "null" instead of throwing.
            byte[] bytes = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
            // The length prefix keeps boundaries apart: ("ab", "c") writes 2,ab,1,c while ("a",
            // "bc") writes 1,a,2,bc.
            writeInt(bytes.length);
            write(bytes);
        }

        void texts(String... values) throws IOException {
            texts(Arrays.asList(values));
        }

        void texts(Collection<String> values) throws IOException {
            writeInt(values.size());
            for (String value : values) {
                text(value);
            }
        }

        void point(Vec2 point) throws IOException {
            writeDouble(point.x());
            writeDouble(point.y());
        }

        void condition(Optional<Condition> condition) throws IOException {
            writeBoolean(condition.isPresent());
            if (condition.isEmpty()) {
                return;
            }
            text(condition.get().type());
            // The TreeMap sorts parameters by key, so the order of the condition's own map does
            // not affect the digest.
            Map<String, Object> parameters = new TreeMap<>(condition.get().params());
            writeInt(parameters.size());
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                text(parameter.getKey());
                // Only Double values are flagged as numbers; every other value is written as its
                // String.valueOf text, so an Integer 3 and a String "3" give identical bytes.
                writeBoolean(parameter.getValue() instanceof Double);
                if (parameter.getValue() instanceof Double number) {
                    writeDouble(number);
                } else {
                    text(String.valueOf(parameter.getValue()));
                }
            }
        }
    }
}
