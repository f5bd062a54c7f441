package dev.dravitix.celestialskilltree.graph;

import java.util.List;

/**
 * A birth sign: effects a player carries for good.
 *
 * @param id             the sign's id, from its file path
 * @param descriptionKey the translation key of its description
 */
public record SkillSign(String id, String descriptionKey, List<SkillEffect> effects) {
    /** The translation key of a sign's name: {@code sign.<namespace>.<path, dotted>.name}. */
    public static String nameKey(String signId) {
        return translationKey(signId, "name");
    }

    /** The translation key of a sign's description when its file names none. */
    public static String defaultDescriptionKey(String signId) {
        return translationKey(signId, "description");
    }

    private static String translationKey(String signId, String suffix) {
        return "sign." + Ids.namespace(signId) + "." + Ids.path(signId).replace('/', '.') + "." + suffix;
    }
}
