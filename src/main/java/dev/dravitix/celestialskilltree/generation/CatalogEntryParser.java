package dev.dravitix.celestialskilltree.generation;

import com.google.gson.JsonArray;

import dev.dravitix.celestialskilltree.graph.EffectParser;
import dev.dravitix.celestialskilltree.graph.GraphParser;
import dev.dravitix.celestialskilltree.graph.JsonFields;
import dev.dravitix.celestialskilltree.graph.KnownIds;
import dev.dravitix.celestialskilltree.graph.SkillEffect;
import dev.dravitix.celestialskilltree.graph.TraitsParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Turns one file, already identified and opened, into its class, theme or keystone definition.
 */
final class CatalogEntryParser {
    /**
     * The suffixes and infixes appended to class and theme ids to form the ids of the nodes
     * derived from them.
     */
    static final String HUB_SUFFIX = "/hub";
    static final String PORTAL_SUFFIX = "/portal";
    static final String TRUNK_INFIX = "/trunk_";
    static final String MINOR_INFIX = "_";

    /**
     * Room left for a numeric index after an infix. The longest derived class node id,
     * {@code <classId>/trunk_<index>}, caps the class id.
     */
    private static final int LARGEST_INDEX_DIGITS = 3;
    /**
     * "/trunk_" is 7 characters, so a class id may be at most MAX_NODE_ID - 10 characters, and a
     * theme id at most MAX_NODE_ID - 4. This leaves room for indexes up to 999.
     */
    private static final int MAX_CLASS_ID = GraphParser.MAX_NODE_ID - TRUNK_INFIX.length() - LARGEST_INDEX_DIGITS;

    /** Minor node ids are {@code <themeId>_<index>}, which caps the theme id. */
    private static final int MAX_THEME_ID = GraphParser.MAX_NODE_ID - MINOR_INFIX.length() - LARGEST_INDEX_DIGITS;

    private static final int MAX_NOTABLES = 32;

    private static final int MAX_PRIORITY = 1000;

    private static final int DEFAULT_WEIGHT = 10;

    private static final int MAX_WEIGHT = 1000;

    private static final Pattern LOCAL_ID = Pattern.compile("[a-z0-9_]+");

    private final EffectParser effects;

    CatalogEntryParser(KnownIds known) {
        this.effects = new EffectParser(known);
    }

    ClassDefinition classDefinition(String id, JsonFields file) {
        requireIdWithin(file, id, MAX_CLASS_ID);
        String name = file.text("name");
        String icon = file.id("icon");

        // Defaults to 0; allowed values run from -1000 to 1000.
        int priority = file.integerWithin("priority", 0, -MAX_PRIORITY, MAX_PRIORITY);

        // Without "nodes" the count stays empty. When present, it must lie within the per-class
        // bounds in TreeRules.
        Optional<Integer> skills = file.has("nodes")
                ? Optional.of(file.integerWithin("nodes", 0,
                        TreeRules.MIN_NODES_PER_CLASS, TreeRules.MAX_NODES_PER_CLASS))
                : Optional.empty();

        // The hub takes the class's name and icon when it sets none; a missing "hub" object gives
        // null.
        SkillTemplate hub = nested(file, "hub", name, icon);
        // The trunk inherits no name.
        SkillTemplate trunk = nested(file, "trunk", null, icon);

        return new ClassDefinition(id, priority, file.optionalId("fallback_class"), skills, hub, trunk);
    }

    ThemeDefinition theme(String id, JsonFields file) {
        requireIdWithin(file, id, MAX_THEME_ID);
        String classId = file.id("class");
        String name = file.text("name");
        String icon = file.id("icon");

        SkillTemplate minor = nested(file, "minor", name, icon);
        return new ThemeDefinition(id, classId, weight(file), minor, notables(file, id, icon));
    }

    KeystoneDefinition keystone(String id, JsonFields file, Map<String, ClassDefinition> classes) {
        // Keystone ids get no suffix, so they may use the full length.
        requireIdWithin(file, id, GraphParser.MAX_NODE_ID);
        String classId = file.id("class");
        if (!file.has("text")) {
            file.error("text", "a keystone must describe itself in plain words");
        }

        // Without an icon of its own, a keystone takes the icon of its class's hub.
        String classIcon = Optional.ofNullable(classes.get(classId)).map(found -> found.hub().icon()).orElse(null);
        SkillTemplate skill = skill(file, file.text("name"), classIcon);

        return new KeystoneDefinition(id, classId, weight(file), skill,
                TraitsParser.parse(file), file.optionalId("exclusive_with"));
    }

    private List<NotableDefinition> notables(JsonFields theme, String themeId, String themeIcon) {
        if (!theme.has("notables")) {
            return List.of();
        }
        JsonArray array = theme.array("notables").orElseGet(JsonArray::new);
        // Too many notables is reported, but every entry is still parsed so its errors are
        // reported too.
        if (array.size() > MAX_NOTABLES) {
            theme.error("notables", "at most " + MAX_NOTABLES + " notables");
        }

        List<NotableDefinition> notables = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < array.size(); i++) {
            // A non-object element throws here; CatalogParser.read catches it and reports the
            // whole file as unreadable.
            JsonFields notable = theme.child(array.get(i).getAsJsonObject(), "notables[" + i + "].");
            String notableId = notableId(notable, themeId, seen);

            SkillTemplate skill = skill(notable, notable.text("name"), themeIcon);
            warnWhenHardToRead(notable, skill);

            // Defaults to 1, limited to 1 through 5.
            int maxRank = notable.integerWithin("max_rank", 1, 1, 5);
            notables.add(new NotableDefinition(notableId, skill, maxRank,
                    TraitsParser.blackHoleOnly(notable)));
        }
        return List.copyOf(notables);
    }

    private static String notableId(JsonFields notable, String themeId, Set<String> seen) {
        String id = notable.text("id");
        if (id == null) {
            // A missing id is returned as null, with no pattern, duplicate or length check.
            return null;
        }
        if (!LOCAL_ID.matcher(id).matches()) {
            notable.error("id", "use only lowercase letters, digits and underscores, got '" + id + "'");
        } else if (!seen.add(id)) {
            notable.error("id", "duplicate notable '" + id + "' in this theme");
        } else if (notableNodeId(themeId, id).length() > GraphParser.MAX_NODE_ID) {
            notable.error("id", "the theme's folder plus the notable id must fit in 64 characters");
        }
        return id;
    }

    /** The node id of a notable: the theme's folder followed by the notable id. */
    static String notableNodeId(String themeId, String notableId) {
        // For example, "a:stars/fire" ends its folder at index 7, so notable "comet" becomes
        // "a:stars/comet". "a:fire" keeps "a:". An id with neither '/' nor ':' keeps nothing.
        int folderEnd = Math.max(themeId.lastIndexOf('/'), themeId.indexOf(':'));
        return themeId.substring(0, folderEnd + 1) + notableId;
    }

    private SkillTemplate nested(JsonFields owner, String key, String inheritedName, String inheritedIcon) {
        Optional<JsonFields> fields = owner.object(key);
        if (fields.isEmpty()) {
            return null;
        }
        // The inherited name is used only when the nested object sets no name. With nothing
        // inherited, as for the trunk, the object's own "name" is read.
        String name = inheritedName != null && !fields.get().has("name") ? inheritedName : fields.get().text("name");
        SkillTemplate skill = skill(fields.get(), name, inheritedIcon);
        warnWhenHardToRead(fields.get(), skill);
        return skill;
    }

    private SkillTemplate skill(JsonFields fields, String name, String inheritedIcon) {
        // Without an icon of its own, a skill takes the inherited one when there is one.
        String icon = !fields.has("icon") && inheritedIcon != null ? inheritedIcon : fields.id("icon");

        // An explicitly empty effects array is reported here.
        boolean declaredEmpty = fields.has("effects")
                && fields.json().get("effects").isJsonArray()
                && fields.json().getAsJsonArray("effects").isEmpty();
        if (declaredEmpty) {
            fields.error("effects", "needs at least one effect");
        }

        List<SkillEffect> parsed = effects.parseAll(fields);
        return new SkillTemplate(name, icon, parsed, fields.optionalText("text"));
    }

    /**
     * Warns about a skill that {@link SkillTemplate#isHardToRead()} flags but that has no
     * plain-language text.
     */
    private static void warnWhenHardToRead(JsonFields fields, SkillTemplate skill) {
        // Only a warning; readAll drops entries for errors, not warnings.
        if (skill.isHardToRead() && skill.text().isEmpty()) {
            fields.warn("text", "combines a trigger with other effects, or has three or more effects, but has no plain-language text");
        }
    }

    private static int weight(JsonFields file) {
        return file.integerWithin("weight", DEFAULT_WEIGHT, 1, MAX_WEIGHT);
    }

    private static void requireIdWithin(JsonFields file, String id, int maxLength) {
        if (id.length() > maxLength) {
            // The error is filed under "id" although the id comes from the file path.
            file.error("id", "the id from the file path may have at most " + maxLength + " characters: '" + id + "'");
        }
    }
}
