/*
 * Holds the schema version and size limits for graphs, several of which GraphCodec also uses when
 * decoding, together with the Outcome result type and derivedId, which builds an edge id from two
 * node ids.
 */
package dev.dravitix.celestialskilltree.graph;

import java.util.Optional;

public final class GraphParser {
    public static final int SUPPORTED_SCHEMA = 1;
    public static final int MAX_NODES = 4096;
    public static final int MAX_CONNECTIONS = 16384;
    public static final int MAX_EFFECTS = 16;
    public static final int MAX_TAGS = 16;
    public static final int MAX_POINTS = 32;
    public static final int MAX_TEXT = 256;
    public static final int MAX_NODE_ID = 64;
    public static final int MAX_COST = 100;
    public static final double MAX_COORDINATE = 100_000.0;

    /**
     * failed builds an outcome that holds only the report and no snapshot.
     */
    public record Outcome(Optional<SkillGraphSnapshot> snapshot, ValidationReport report) {
        static Outcome failed(ValidationReport report) { return new Outcome(Optional.empty(), report); }
    }

    private GraphParser() {}

    /**
     * The two ids are ordered first, so derivedId(a, b) and derivedId(b, a) give the same string;
     * the namespace comes from the smaller id, and slashes in each path become dots.
     */
    public static String derivedId(String a, String b) {
        String first = a.compareTo(b) <= 0 ? a : b;
        String second = a.compareTo(b) <= 0 ? b : a;
        return Ids.namespace(first) + ":edge/" + Ids.path(first).replace('/', '.') + "--" + Ids.path(second).replace('/', '.');
    }
}
