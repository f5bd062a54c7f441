/*
 * Turns a map of JSON community tier files, keyed by tier id, into an immutable list of
 * CommunityTier values and records problems in a ValidationReport. parse visits the files in key
 * order and hands each one to tier, which reads it through JsonFields and an EffectParser. A tier
 * is kept only if reading it added no errors to the report. The final list is ordered by
 * xp_required, then by id.
 */
package dev.dravitix.celestialskilltree.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public final class CommunityParser {
    private static final int MAX_XP_REQUIRED = 1_000_000_000;

    private final EffectParser effectParser;

    public CommunityParser(KnownIds known) {
        this.effectParser = new EffectParser(known);
    }

    public List<CommunityTier> parse(Map<String, JsonElement> files, ValidationReport report) {
        List<CommunityTier> tiers = new ArrayList<>();
        // Copying into a TreeMap visits files in key order, so errors are reported in the same
        // order whatever map the caller passes.
        for (Map.Entry<String, JsonElement> entry : new TreeMap<>(files).entrySet()) {
            String source = "skill_community/" + entry.getKey();
            try {
                tier(entry.getKey(), entry.getValue(), source, report).ifPresent(tiers::add);
            } catch (RuntimeException exception) {
                report.error(source, "", "unreadable community tier: " + exception.getMessage());
            }
        }
        // Tiers with equal xp fall back to id order, so two tiers both at 500 sort alphabetically.
        tiers.sort(Comparator.comparingLong(CommunityTier::xpRequired).thenComparing(CommunityTier::id));
        return List.copyOf(tiers);
    }

    private Optional<CommunityTier> tier(String id, JsonElement element, String source, ValidationReport report) {
        if (!element.isJsonObject()) {
            report.error(source, "", "community tier file must be a JSON object");
            return Optional.empty();
        }
        // Any error added after this point drops the tier at the end, including errors from effect
        // parsing. Errors from earlier files are already counted in the baseline.
        int errorsBefore = report.errors().size();
        JsonFields tier = new JsonFields(element.getAsJsonObject(), source, "", report);
        tier.checkSchemaVersion();
        if (!Ids.isValid(id)) {
            tier.error("id", "invalid id derived from path: '" + id + "'");
        }
        int xpRequired = tier.integerWithin("xp_required", 0, 1, MAX_XP_REQUIRED);

        List<SkillEffect> effects = new ArrayList<>();
        JsonArray array = tier.array("effects").orElseGet(JsonArray::new);
        // An oversized array is reported, but every entry is still parsed, so each entry's own
        // errors also appear.
        if (array.size() > GraphParser.MAX_EFFECTS) {
            tier.error("effects", "at most 16 effects");
        }
        for (int index = 0; index < array.size(); index++) {
            JsonFields effect = tier.child(array.get(index).getAsJsonObject(), "effects[" + index + "].");
            this.effectParser.parse(effect).ifPresent(effects::add);
        }

        boolean valid = report.errors().size() == errorsBefore;
        return valid ? Optional.of(new CommunityTier(id, xpRequired, List.copyOf(effects))) : Optional.empty();
    }
}
