/*
 * Holds a sign's effects and description key, and builds the sign's name and default description
 * translation keys from its id.
 */
package dev.dravitix.celestialskilltree.graph;

import java.util.List;

public record SkillSign(String id, String descriptionKey, List<SkillEffect> effects) {
    public static String nameKey(String signId) {
        return translationKey(signId, "name");
    }

    public static String defaultDescriptionKey(String signId) {
        return translationKey(signId, "description");
    }

    private static String translationKey(String signId, String suffix) {
        // If Ids gives namespace a and path b/c, the name key is sign.a.b.c.name; only slashes in
        // the path become dots.
        return "sign." + Ids.namespace(signId) + "." + Ids.path(signId).replace('/', '.') + "." + suffix;
    }
}
