package dev.dravitix.celestialskilltree.generation;

import java.util.List;
import java.util.Map;

/**
 * Every definition from the skill files, keyed by id, together with the tree rules.
 */
public record Catalog(Map<String, ClassDefinition> classes,
                      Map<String, ThemeDefinition> themes,
                      Map<String, KeystoneDefinition> keystones,
                      TreeRules rules) {

    /**
     * An unknown class id gives an empty list. The order follows the map's iteration order.
     */
    public List<ThemeDefinition> themesOf(String classId) {
        return themes.values().stream().filter(theme -> theme.classId().equals(classId)).toList();
    }

    public List<KeystoneDefinition> keystonesOf(String classId) {
        return keystones.values().stream().filter(keystone -> keystone.classId().equals(classId)).toList();
    }
}
