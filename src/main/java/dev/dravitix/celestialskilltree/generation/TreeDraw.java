package dev.dravitix.celestialskilltree.generation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * One generation run's per-class draw: which skill stands in every counted slot.
 * Themed minor slots carry their theme's id as content; plain slots carry {@link #TRUNK_SKILL}.
 * No nodes, positions, links, or ids.
 */
public record TreeDraw(List<ClassDraw> classes) {

    /** The content value every plain (trunk) minor slot shares. */
    public static final String TRUNK_SKILL = "trunk";

    /**
     * of() finds no class in this draw, so every lookup returns empty.
     */
    public static final TreeDraw EMPTY = new TreeDraw(List.of());

    /** A notable picked from one of the class's themes. */
    public record NotableChoice(String theme, String notable) {}

    /** A rib's placed notables by position, plus the skills of its remaining minor slots. */
    public record RibDraw(Optional<NotableChoice> opening, Optional<NotableChoice> middle,
            Optional<NotableChoice> notable, List<String> minors) {

        /** The number of notables placed on the rib. */
        public int notableCount() {
            // Ranges from 0 to 3; the rib's minor count is its slot count minus this.
            return (opening.isPresent() ? 1 : 0) + (middle.isPresent() ? 1 : 0) + (notable.isPresent() ? 1 : 0);
        }
    }

    /**
     * @param trunk     content per trunk slot, index ascending
     * @param ribs      content by {@link TreeDrawer#ribKey(Rib) rib key}
     * @param keystones keystone ids per keystone slot, index ascending
     */
    public record ClassDraw(String classId, List<String> trunk,
            Map<String, RibDraw> ribs, List<String> keystones) {}

    /**
     * Returns the first matching class, or empty if the class was not drawn.
     */
    public Optional<ClassDraw> of(String classId) {
        return classes.stream().filter(candidate -> candidate.classId().equals(classId)).findFirst();
    }
}
