package dev.dravitix.celestialskilltree.client.screen;

import dev.dravitix.celestialskilltree.graph.SkillConnection;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.graph.Vec2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** The connection-by-connection spark routes for a set of just-confirmed unlocks. */
final class SparkRoutes {
    private SparkRoutes() {}

    /** One spark path per confirmed node that joins an already-lit node, walked through the lit set as it grows. */
    static List<List<Vec2>> of(SkillGraphSnapshot graph, Set<String> litBefore, List<String> confirmed) {
        // A copy, so the caller's set is left alone. It grows as each node is confirmed, so a
        // later node in the same batch can take its spark from an earlier one.
        Set<String> lit = new HashSet<>(litBefore);
        List<List<Vec2>> routes = new ArrayList<>();
        for (String nodeId : confirmed) {
            // A confirmed node with no lit neighbour gets no route, so there can be fewer routes
            // than confirmed nodes.
            litConnection(graph, lit, nodeId).ifPresent(connection -> routes.add(path(graph, connection, nodeId)));
            // The node is lit only after its own route is chosen, so the order of confirmed
            // decides which end each spark starts from.
            lit.add(nodeId);
        }
        return routes;
    }

    /** The ordinary connection joining a confirmed node to one already lit, if any. */
    private static Optional<SkillConnection> litConnection(
            SkillGraphSnapshot graph, Set<String> lit, String nodeId) {
        // Portal connections never carry a spark. When several lit neighbours qualify, the first
        // connection in the graph's order wins.
        return graph.connections().stream()
                .filter(connection -> !connection.isPortal())
                .filter(connection -> connection.otherEnd(nodeId).filter(lit::contains).isPresent())
                .findFirst();
    }

    /** The connection's full line, oriented to travel from its lit end toward the confirmed node. */
    private static List<Vec2> path(SkillGraphSnapshot graph, SkillConnection connection, String target) {
        List<Vec2> path = new ArrayList<>();
        path.add(graph.nodes().get(connection.a()).position());
        path.addAll(connection.points());
        path.add(graph.nodes().get(connection.b()).position());
        // The path is built from a to b and reversed when the target is a, so it always ends on
        // the confirmed node.
        return connection.b().equals(target) ? path : path.reversed();
    }

    /** The point the given fraction of the way along the polyline. */
    static Vec2 along(List<Vec2> path, double fraction) {
        // Clamping pins fractions outside 0..1 to the endpoints. For example, the path
        // (0,0),(3,4),(3,10) is 11 long, so 0.5 gives 5.5 to walk: 5 goes on the first segment,
        // and the point is (3,4.5).
        double remaining = Math.clamp(fraction, 0.0, 1.0) * length(path);
        for (int i = 1; i < path.size(); i++) {
            Vec2 from = path.get(i - 1);
            Vec2 to = path.get(i);
            double step = from.distanceTo(to);
            // The step > 0 test skips zero-length segments between repeated points, so the
            // division below never divides by zero.
            if (remaining <= step && step > 0) {
                double t = remaining / step;
                return new Vec2(from.x() + (to.x() - from.x()) * t, from.y() + (to.y() - from.y()) * t);
            }
            remaining -= step;
        }
        // Reached when rounding leaves a small remainder past the last segment, or when every
        // segment has zero length.
        return path.getLast();
    }

    private static double length(List<Vec2> path) {
        double total = 0;
        for (int i = 1; i < path.size(); i++) {
            total += path.get(i - 1).distanceTo(path.get(i));
        }
        return total;
    }
}
