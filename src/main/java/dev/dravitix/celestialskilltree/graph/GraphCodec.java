/*
 * Converts a skill graph snapshot to a deflate-compressed binary form and back. encode writes a
 * format number and the tree id, then four counted sections in a fixed order: sectors, exclusive
 * groups, nodes and connections. decode reads them back in that same order, because the stream has
 * no field tags, so each writeX/readX pair must stay in step field by field. Optional strings are
 * written as "", and any "" read back becomes an empty Optional. Decoding bounds the compressed
 * size, the inflated size through LimitedStream, and every count, and throws IOException when a
 * bound is passed.
 */
package dev.dravitix.celestialskilltree.graph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class GraphCodec {
    /**
     * Written as the first int of every payload; decode rejects any other value, so a change to
     * the layout needs a new number.
     */
    public static final int FORMAT = 3;
    /**
     * Compressed-size cap checked before any inflation, 900 * 1024 = 921,600 bytes.
     */
    public static final int MAX_BYTES = 900 * 1024;
    /**
     * Cap on decompressed bytes, 16 * 1024 * 1024 = 16,777,216, enforced by LimitedStream so a
     * small payload cannot expand without bound.
     */
    private static final int MAX_INFLATED = 16 * 1024 * 1024;
    private static final int MAX_SECTORS = 64;
    private static final int MAX_GROUPS = 1024;
    /**
     * Also serves as the node-count cap in decode, as well as the cap on each string list.
     */
    private static final int MAX_STRINGS = 4096;
    /**
     * Per-condition parameter cap, checked only when reading.
     */
    private static final int MAX_CONDITION_PARAMETERS = 16;

    private GraphCodec() {}

    /**
     * IOException cannot normally come from the in-memory target, so it is rethrown unchecked; a
     * string over writeUTF's 65,535-byte limit would surface here as UncheckedIOException.
     */
    public static byte[] encode(SkillGraphSnapshot graph) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            out.writeInt(FORMAT);
            out.writeUTF(graph.treeId());
            writeAll(out, graph.sectors(), GraphCodec::writeSector);
            writeAll(out, graph.exclusiveGroups().values(), GraphCodec::writeGroup);
            writeAll(out, graph.nodes().values(), GraphCodec::writeNode);
            writeAll(out, graph.connections(), GraphCodec::writeConnection);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        // Runs after the try block has closed the stream, which finishes the deflater; reading the
        // buffer inside the block would give truncated compressed data.
        return bytes.toByteArray();
    }

    public static SkillGraphSnapshot decode(byte[] data) throws IOException {
        if (data.length > MAX_BYTES) throw new IOException("graph payload too large: " + data.length);
        InputStream inflated = new LimitedStream(new InflaterInputStream(new ByteArrayInputStream(data)), MAX_INFLATED);
        try (DataInputStream in = new DataInputStream(inflated)) {
            // The format int is checked before anything else is read, so a payload in another
            // format fails fast.
            if (in.readInt() != FORMAT) throw new IOException("unsupported graph format");
            String treeId = in.readUTF();
            List<Sector> sectors = readAll(in, MAX_SECTORS, GraphCodec::readSector);
            List<ExclusiveGroup> groups = readAll(in, MAX_GROUPS, GraphCodec::readGroup);
            // Nodes are capped at MAX_STRINGS, that is 4096.
            List<SkillNodeDefinition> nodes = readAll(in, MAX_STRINGS, GraphCodec::readNode);
            List<SkillConnection> connections = readAll(in, GraphParser.MAX_CONNECTIONS, GraphCodec::readConnection);
            // The constructor takes nodes and connections before sectors and groups, unlike the
            // wire order.
            return new SkillGraphSnapshot(treeId, nodes, connections, sectors, groups);
        }
    }

    /**
     * Writes an int count and then each element in the collection's iteration order, which becomes
     * the order on the wire.
     */
    private static <T> void writeAll(DataOutputStream out, Collection<T> values, Writer<T> writer) throws IOException {
        out.writeInt(values.size());
        for (T value : values) writer.write(out, value);
    }

    /**
     * The count is checked before any element is read: with max 64, a count of 5 reads five
     * entries, while -1 or 65 throws. The result is an unmodifiable copy.
     */
    private static <T> List<T> readAll(DataInputStream in, int max, Reader<T> reader) throws IOException {
        int size = in.readInt();
        if (size < 0 || size > max) throw new IOException("collection size out of range: " + size);
        List<T> values = new ArrayList<>();
        for (int i = 0; i < size; i++) values.add(reader.read(in));
        return List.copyOf(values);
    }

    private static void writeStrings(DataOutputStream out, Collection<String> values) throws IOException {
        writeAll(out, values, DataOutputStream::writeUTF);
    }

    /**
     * Every string list read here is capped at MAX_STRINGS entries.
     */
    private static List<String> readStrings(DataInputStream in) throws IOException {
        return readAll(in, MAX_STRINGS, input -> input.readUTF());
    }

    private static Optional<String> optional(String value) {
        return value.isEmpty() ? Optional.empty() : Optional.of(value);
    }

    private static void writeSector(DataOutputStream out, Sector sector) throws IOException {
        out.writeUTF(sector.id());
        out.writeUTF(sector.root());
        out.writeUTF(sector.nameKey());
    }

    private static Sector readSector(DataInputStream in) throws IOException {
        // Java evaluates arguments left to right, so the three readUTF calls take id, root and
        // nameKey in the order writeSector wrote them.
        return new Sector(in.readUTF(), in.readUTF(), in.readUTF());
    }

    private static void writeGroup(DataOutputStream out, ExclusiveGroup group) throws IOException {
        out.writeUTF(group.id());
        out.writeUTF(group.nameKey());
        out.writeInt(group.maxActive());
        writeStrings(out, group.members());
    }

    private static ExclusiveGroup readGroup(DataInputStream in) throws IOException {
        // Arguments are evaluated left to right, matching the write order: id, nameKey, maxActive,
        // members.
        return new ExclusiveGroup(in.readUTF(), in.readUTF(), in.readInt(), readStrings(in));
    }

    private static void writeNode(DataOutputStream out, SkillNodeDefinition node) throws IOException {
        out.writeUTF(node.id());
        out.writeUTF(node.tree());
        out.writeUTF(node.sector());
        // The type is stored as its ordinal, so reordering or inserting NodeType constants changes
        // what stored bytes decode to.
        out.writeByte(node.type().ordinal());
        writePoint(out, node.position());
        out.writeUTF(node.nameKey());
        out.writeUTF(node.descriptionKey());
        out.writeUTF(node.icon());
        out.writeUTF(node.frame());
        out.writeInt(node.cost());
        out.writeInt(node.maxRank());
        writeStrings(out, node.requirements().allOf());
        writeStrings(out, node.requirements().anyOf());
        out.writeInt(node.requirements().minimumSectorPoints());
        writeAll(out, node.effects(), GraphCodec::writeEffect);
        writeStrings(out, node.tags());
        out.writeUTF(node.cluster());
        // Absence of a group is written as "", which readNode turns back into Optional.empty().
        out.writeUTF(node.exclusiveGroup().orElse(""));
        out.writeDouble(node.traits().neighbourMultiplier());
        out.writeUTF(node.traits().hiddenUntil().orElse(""));
        out.writeBoolean(node.traits().toggleable());
    }

    private static SkillNodeDefinition readNode(DataInputStream in) throws IOException {
        // Fields go into locals in exactly the order writeNode emitted them, before the
        // constructor takes them in its own order.
        String id = in.readUTF();
        String tree = in.readUTF();
        String sector = in.readUTF();
        NodeType type = readNodeType(in);
        Vec2 position = readPoint(in);
        String nameKey = in.readUTF();
        String descriptionKey = in.readUTF();
        String icon = in.readUTF();
        String frame = in.readUTF();
        int cost = in.readInt();
        int maxRank = in.readInt();
        // Left-to-right evaluation reads allOf, then anyOf, then the sector-point minimum,
        // matching the write order.
        Requirements requirements = new Requirements(readStrings(in), readStrings(in), in.readInt());
        List<SkillEffect> effects = readAll(in, GraphParser.MAX_EFFECTS, GraphCodec::readEffect);
        // A TreeSet sorts the tags and collapses duplicates, so the decoded set can be smaller
        // than the written count.
        Set<String> tags = Collections.unmodifiableSet(new TreeSet<>(readStrings(in)));
        String cluster = in.readUTF();
        Optional<String> exclusiveGroup = optional(in.readUTF());
        NodeTraits traits = new NodeTraits(in.readDouble(), optional(in.readUTF()), in.readBoolean());
        return new SkillNodeDefinition(
                id, tree, sector, type, position, nameKey, descriptionKey, icon, frame, cost, maxRank,
                requirements, effects, tags, cluster, exclusiveGroup, traits);
    }

    private static NodeType readNodeType(DataInputStream in) throws IOException {
        // readByte is signed, giving -128 to 127; a negative value or one at or past the number of
        // constants is rejected, so with three constants a byte of 3 throws.
        int value = in.readByte();
        if (value < 0 || value >= NodeType.values().length) throw new IOException("bad node type");
        return NodeType.values()[value];
    }

    /**
     * Two doubles, x then y, 16 bytes per point.
     */
    private static void writePoint(DataOutputStream out, Vec2 point) throws IOException {
        out.writeDouble(point.x());
        out.writeDouble(point.y());
    }

    private static Vec2 readPoint(DataInputStream in) throws IOException {
        return new Vec2(in.readDouble(), in.readDouble());
    }

    private static void writeConnection(DataOutputStream out, SkillConnection connection) throws IOException {
        out.writeUTF(connection.id());
        out.writeUTF(connection.a());
        out.writeUTF(connection.b());
        out.writeBoolean(connection.directed());
        out.writeUTF(connection.style());
        writeAll(out, connection.points(), GraphCodec::writePoint);
        out.writeBoolean(connection.bridge());
        out.writeUTF(connection.corridor().orElse(""));
    }

    private static SkillConnection readConnection(DataInputStream in) throws IOException {
        // The point list is read between the direction flag and the bridge flag, in wire order,
        // and is capped at GraphParser.MAX_POINTS (32).
        return new SkillConnection(
                in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean(), in.readUTF(),
                readAll(in, GraphParser.MAX_POINTS, GraphCodec::readPoint), in.readBoolean(), optional(in.readUTF()));
    }

    private static void writeEffect(DataOutputStream out, SkillEffect effect) throws IOException {
        // This string is the discriminator that readEffect switches on; only "attribute",
        // "conditional_attribute", "damage_modifier" and "trigger" decode.
        out.writeUTF(effect.type());
        switch (effect) {
            case SkillEffect.Attribute attribute -> {
                out.writeUTF(attribute.attribute());
                out.writeUTF(attribute.operation());
                out.writeDouble(attribute.amount());
            }
            case SkillEffect.ConditionalAttribute conditional -> {
                out.writeUTF(conditional.attribute());
                out.writeUTF(conditional.operation());
                out.writeDouble(conditional.amount());
                writeCondition(out, conditional.condition());
            }
            case SkillEffect.DamageModifier damage -> {
                out.writeBoolean(damage.dealt());
                out.writeUTF(damage.scope());
                out.writeDouble(damage.amount());
                // A presence flag precedes the optional condition so the reader knows whether
                // condition bytes follow.
                out.writeBoolean(damage.condition().isPresent());
                if (damage.condition().isPresent()) writeCondition(out, damage.condition().get());
            }
            case SkillEffect.Trigger trigger -> {
                out.writeUTF(trigger.trigger());
                out.writeInt(trigger.cooldownTicks());
                // On the wire the cooldown comes before the action, while the Trigger constructor
                // takes the action first; readEffect reads into locals to bridge this.
                writeAction(out, trigger.action());
                out.writeBoolean(trigger.condition().isPresent());
                if (trigger.condition().isPresent()) writeCondition(out, trigger.condition().get());
            }
        }
    }

    private static SkillEffect readEffect(DataInputStream in) throws IOException {
        String type = in.readUTF();
        return switch (type) {
            case "attribute" -> new SkillEffect.Attribute(in.readUTF(), in.readUTF(), in.readDouble());
            case "conditional_attribute" -> new SkillEffect.ConditionalAttribute(
                    in.readUTF(), in.readUTF(), in.readDouble(), readCondition(in));
            case "damage_modifier" -> {
                boolean dealt = in.readBoolean();
                String scope = in.readUTF();
                double amount = in.readDouble();
                Optional<Condition> condition = in.readBoolean()
                        ? Optional.of(readCondition(in)) : Optional.empty();
                yield new SkillEffect.DamageModifier(dealt, scope, amount, condition);
            }
            case "trigger" -> {
                String trigger = in.readUTF();
                int cooldown = in.readInt();
                SkillEffect.Action action = readAction(in);
                Optional<Condition> condition = in.readBoolean()
                        ? Optional.of(readCondition(in)) : Optional.empty();
                yield new SkillEffect.Trigger(trigger, action, cooldown, condition);
            }
            // An unrecognised discriminator throws, since the remaining bytes of the effect cannot
            // be interpreted.
            default -> throw new IOException("unknown effect type " + type);
        };
    }

    private static void writeAction(DataOutputStream out, SkillEffect.Action action) throws IOException {
        out.writeUTF(action.type());
        out.writeDouble(action.amount());
        out.writeUTF(action.effect());
        out.writeInt(action.durationTicks());
        out.writeInt(action.amplifier());
    }

    private static SkillEffect.Action readAction(DataInputStream in) throws IOException {
        return new SkillEffect.Action(in.readUTF(), in.readDouble(), in.readUTF(), in.readInt(), in.readInt());
    }

    private static void writeCondition(DataOutputStream out, Condition condition) throws IOException {
        out.writeUTF(condition.type());
        // The count is not checked against MAX_CONDITION_PARAMETERS here, so a condition with 17
        // parameters encodes but fails to decode.
        out.writeInt(condition.params().size());
        // Parameters are copied into a TreeMap so keys are written in sorted order, making the
        // bytes independent of the source map's iteration order.
        for (Map.Entry<String, Object> parameter : new TreeMap<>(condition.params()).entrySet()) {
            out.writeUTF(parameter.getKey());
            // Only Double values keep their type: true plus a double. Any other value is written
            // as false plus its String.valueOf text, so an Integer 3 decodes as the String "3".
            if (parameter.getValue() instanceof Double number) {
                out.writeBoolean(true);
                out.writeDouble(number);
            } else {
                out.writeBoolean(false);
                out.writeUTF(String.valueOf(parameter.getValue()));
            }
        }
    }

    private static Condition readCondition(DataInputStream in) throws IOException {
        String type = in.readUTF();
        int size = in.readInt();
        if (size < 0 || size > MAX_CONDITION_PARAMETERS) throw new IOException("collection size out of range: " + size);
        Map<String, Object> parameters = new TreeMap<>();
        for (int i = 0; i < size; i++) {
            String key = in.readUTF();
            parameters.put(key, in.readBoolean() ? in.readDouble() : in.readUTF());
        }
        // The decoded map is an unmodifiable view over a key-sorted TreeMap.
        return new Condition(type, Collections.unmodifiableMap(parameters));
    }

    /**
     * These own interfaces exist because the java.util.function types cannot throw the checked
     * IOException that stream calls raise.
     */
    private interface Writer<T> { void write(DataOutputStream out, T value) throws IOException; }

    private interface Reader<T> { T read(DataInputStream in) throws IOException; }

    /**
     * Counts bytes handed out by the inflater and throws once the budget is spent, bounding how
     * much decompressed data decode will ever read.
     */
    private static final class LimitedStream extends FilterInputStream {
        private long remaining;

        LimitedStream(InputStream inputStream, long limit) {
            super(inputStream);
            this.remaining = limit;
        }

        @Override
        public int read() throws IOException {
            // The check comes before the read, so the call after the last allowed byte throws
            // instead of returning data.
            requireRemaining();
            remaining--;
            return super.read();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            requireRemaining();
            // The requested length is clamped to what remains, so one bulk read can never cross
            // the limit; once remaining reaches 0, the next call throws even if the stream has
            // ended.
            int read = super.read(buffer, offset, (int) Math.min(length, remaining));
            if (read > 0) remaining -= read;
            return read;
        }

        private void requireRemaining() throws IOException {
            if (remaining <= 0) throw new IOException("inflated graph exceeds limit");
        }
    }
}
