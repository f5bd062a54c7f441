package dev.dravitix.celestialskilltree.graph;

import java.util.regex.Pattern;

/** Helpers for the {@code namespace:path} ids every skill file, node, attribute and tag is named by. */
public final class Ids {
    private static final Pattern VALID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final String DEFAULT_NAMESPACE = "minecraft";

    private Ids() {}

    /** Whether {@code id} is a namespaced id the game accepts: lower-case namespace and path joined by one colon. */
    public static boolean isValid(String id) {
        return id != null && VALID.matcher(id).matches();
    }

    /** The part before the colon; {@code minecraft} when there is none. */
    public static String namespace(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? DEFAULT_NAMESPACE : id.substring(0, colon);
    }

    /** The part after the colon; the whole id when there is none. */
    public static String path(String id) {
        return id.substring(id.indexOf(':') + 1);
    }
}
