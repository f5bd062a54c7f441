/*
 * Checks and splits namespaced ids written as namespace:path.
 */
package dev.dravitix.celestialskilltree.graph;

import java.util.regex.Pattern;

public final class Ids {
    /**
     * Lowercase only; the namespace may not contain '/', and both halves need at least one
     * character.
     */
    private static final Pattern VALID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final String DEFAULT_NAMESPACE = "minecraft";

    private Ids() {}

    public static boolean isValid(String id) {
        return id != null && VALID.matcher(id).matches();
    }

    public static String namespace(String id) {
        int colon = id.indexOf(':');
        // With no colon the namespace is minecraft, and path returns the whole string because -1 +
        // 1 is 0.
        return colon < 0 ? DEFAULT_NAMESPACE : id.substring(0, colon);
    }

    public static String path(String id) {
        return id.substring(id.indexOf(':') + 1);
    }
}
