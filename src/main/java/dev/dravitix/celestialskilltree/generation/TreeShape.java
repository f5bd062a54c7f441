package dev.dravitix.celestialskilltree.generation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The tree's skeleton: every class's hub, trunk, ribs, keystones and portals,
 * the links between the slots, and the positions of everything.
 *
 * <p>
 * Pure geometry: no themes, no items, no pools. The shape is fully determined by
 * the {@link ShapeRequest}, so re-dealing the themes can never move a node.
 */
public record TreeShape(List<ClassShape> classes, List<TreeShape.Link> links) {

    public enum LinkKind {
        /** A trunk, rib or portal segment, or a keystone spoke. */
        PATH,
        /** The stub through which two neighbouring classes meet. */
        BRIDGE,
        /** Joins the portals of two paired classes. */
        PORTAL
    }

    /** A link between two slot keys. */
    public record Link(String a, String b, LinkKind kind) {}

    /** Every slot key that appears in exactly one link. */
    public Set<String> leaves() {
        // Each link counts once for each endpoint, so a key's count is its degree. Keys that
        // appear in no link never show up here.
        return links.stream()
                .flatMap(link -> Stream.of(link.a(), link.b()))
                .collect(Collectors.groupingBy(key -> key, Collectors.counting()))
                .entrySet().stream()
                .filter(degree -> degree.getValue() == 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /** Every placed slot of every class, class by class. */
    public List<Slot> slots() {
        // The order is the order of classes, then the order of each class's own slots.
        return classes.stream()
                .flatMap(classShape -> classShape.slots().stream())
                .toList();
    }
}
