/*
 * Reads sign files into SkillSign values, each identified by its file key, and reports problems to
 * the shared report. Files are handled in sorted key order. Each file's effects array is first
 * filtered by requires_mods, and then its fields are read through JsonFields and EffectParser. A
 * sign is kept only if reading it added no errors. A RuntimeException from one file is reported
 * against that file so the remaining files still parse.
 */
package dev.dravitix.celestialskilltree.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

public final class SignParser {
    private static final String EFFECTS = "effects";
    private static final int MAX_ID = 64;
    private static final int MAX_SYNCED = 64;

    private final EffectParser effectParser;
    private final Predicate<String> isModLoaded;

    public SignParser(KnownIds known, Predicate<String> isModLoaded) {
        this.effectParser = new EffectParser(known);
        this.isModLoaded = isModLoaded;
    }

    public List<SkillSign> parse(Map<String, JsonElement> files, ValidationReport report) {
        List<SkillSign> signs = new ArrayList<>();
        // The TreeMap copy sorts the keys, so the order of signs and messages does not depend on
        // the order of the given map.
        for (Map.Entry<String, JsonElement> entry : new TreeMap<>(files).entrySet()) {
            String source = "skill_signs/" + entry.getKey();
            try {
                sign(entry.getKey(), entry.getValue(), source, report).ifPresent(signs::add);
            } catch (RuntimeException exception) {
                report.error(source, "", "unreadable sign: " + exception.getMessage());
            }
        }
        // Only warns: every valid sign is still returned, and the list is not cut at MAX_SYNCED
        // here.
        if (signs.size() > MAX_SYNCED) {
            report.warn("skill_signs", "", "only the first " + MAX_SYNCED + " of " + signs.size()
                    + " signs are offered to players");
        }
        return List.copyOf(signs);
    }

    private Optional<SkillSign> sign(String id, JsonElement element, String source, ValidationReport report) {
        if (!element.isJsonObject()) {
            report.error(source, "", "sign file must be a JSON object");
            return Optional.empty();
        }
        // Validity means this sign added no errors, found by comparing the error count before and
        // after; warnings do not count.
        int errorsBefore = report.errors().size();
        JsonFields sign = new JsonFields(withAvailableEffects(element.getAsJsonObject()), source, "", report);
        sign.checkSchemaVersion();
        if (!Ids.isValid(id) || id.length() > MAX_ID) {
            sign.error("id", "invalid id derived from path, or longer than " + MAX_ID + ": '" + id + "'");
        }
        // Without a "description" text, the key derived from the id is used.
        String descriptionKey = sign.optionalText("description").orElse(SkillSign.defaultDescriptionKey(id));
        List<SkillEffect> effects = this.effectParser.parseAll(sign);

        boolean valid = report.errors().size() == errorsBefore;
        return valid ? Optional.of(new SkillSign(id, descriptionKey, effects)) : Optional.empty();
    }

    /**
     * Filters on a deep copy, so the caller's JSON is left unchanged. When effects is missing or
     * not an array, the object is returned as it is.
     */
    private JsonObject withAvailableEffects(JsonObject sign) {
        if (!(sign.get(EFFECTS) instanceof JsonArray all)) {
            return sign;
        }
        JsonArray available = new JsonArray();
        all.asList().stream().filter(effect -> ModRequirement.isMet(effect, this.isModLoaded)).forEach(available::add);
        JsonObject copy = sign.deepCopy();
        copy.add(EFFECTS, available);
        return copy;
    }
}
