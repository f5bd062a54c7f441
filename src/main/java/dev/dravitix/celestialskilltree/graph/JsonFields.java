/*
 * Wraps one JSON object together with a report, a source and a key prefix, so that each read
 * either returns the field's value or records an error under the source and prefix plus key.
 * object and child build nested readers that share the same report and source and extend the
 * prefix, so errors in a nested object are named like "outer.inner". The optional readers give
 * empty results when a key is absent, but they still report a present value of the wrong type.
 */
package dev.dravitix.celestialskilltree.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Optional;

// A required field that cannot be read reports an error and gives null, NaN or an empty optional;
// the caller drops the entry because its reading added errors.
public final class JsonFields {
    private static final String SCHEMA_VERSION = "schema_version";
    /**
     * Bound used by requireBounded, in both directions.
     */
    private static final double MAX_MAGNITUDE = 1_000_000.0;

    private final JsonObject json;
    private final String source;
    private final String prefix;
    private final ValidationReport report;

    public JsonFields(JsonObject json, String source, String prefix, ValidationReport report) {
        this.json = json;
        this.source = source;
        this.prefix = prefix;
        this.report = report;
    }

    public JsonObject json() { return this.json; }

    /**
     * A missing version is accepted. A present one must be an integer equal to SUPPORTED_SCHEMA;
     * 1.0 counts as the integer 1.
     */
    public void checkSchemaVersion() {
        JsonElement version = this.json.get(SCHEMA_VERSION);
        if (version != null && (!isInteger(version) || version.getAsInt() != GraphParser.SUPPORTED_SCHEMA)) {
            error(SCHEMA_VERSION, "unsupported schema version " + version + " (supported: "
                    + GraphParser.SUPPORTED_SCHEMA + ")");
        }
    }

    public boolean has(String key) {
        return this.json.has(key);
    }

    public String text(String key) {
        JsonElement value = this.json.get(key);
        if (value == null) {
            error(key, "missing required text");
            return null;
        }
        if (!isString(value)) {
            error(key, "must be a string");
            return null;
        }
        return value.getAsString();
    }

    /**
     * Never reports: a missing or non-string value simply gives the fallback.
     */
    public String rawText(String key, String fallback) {
        JsonElement value = this.json.get(key);
        return value != null && isString(value) ? value.getAsString() : fallback;
    }

    public Optional<String> optionalText(String key) {
        // A present key is read through text, so a present non-string value reports an error and
        // then yields empty.
        return has(key) ? Optional.ofNullable(text(key)) : Optional.empty();
    }

    /**
     * A missing or non-string value has already been reported by text; only a malformed id is
     * reported here, and both cases return null.
     */
    public String id(String key) {
        String id = text(key);
        if (id != null && !Ids.isValid(id)) {
            error(key, "invalid id '" + id + "'");
            return null;
        }
        return id;
    }

    public Optional<String> optionalId(String key) {
        return has(key) ? Optional.ofNullable(id(key)) : Optional.empty();
    }

    public double number(String key) {
        JsonElement value = this.json.get(key);
        if (value == null) {
            error(key, "missing required number");
            return Double.NaN;
        }
        // Besides non-numbers, this rejects a numeric literal whose double value is infinite.
        if (!isNumber(value) || !Double.isFinite(value.getAsDouble())) {
            error(key, "must be a finite number");
            return Double.NaN;
        }
        return value.getAsDouble();
    }

    // The fallback must lie within min..max too: one outside the range makes the key required.
    public int integerWithin(String key, int fallback, int min, int max) {
        JsonElement value = this.json.get(key);
        // A non-integer such as 2.5 returns the fallback at once, without the range check.
        if (value != null && !isInteger(value)) {
            error(key, "must be an integer");
            return fallback;
        }
        // Example: with fallback 0, min 1 and max 10, an absent key reads 0 and reports "missing,
        // needs an integer within 1..10", yet 0 is still returned.
        int read = value == null ? fallback : value.getAsInt();
        if (read < min || read > max) {
            error(key, (value == null ? "missing, needs an integer" : "must be") + " within " + min + ".." + max);
        }
        return read;
    }

    public boolean flag(String key, boolean fallback) {
        JsonElement value = this.json.get(key);
        if (value == null) {
            return fallback;
        }
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            error(key, "must be true or false");
            return fallback;
        }
        return value.getAsBoolean();
    }

    public Optional<JsonArray> array(String key) {
        JsonElement value = this.json.get(key);
        if (value == null) {
            return Optional.empty();
        }
        if (!value.isJsonArray()) {
            error(key, "must be an array");
            return Optional.empty();
        }
        return Optional.of(value.getAsJsonArray());
    }

    public Optional<JsonFields> object(String key) {
        JsonElement value = this.json.get(key);
        // Unlike array, a missing object is an error.
        if (value == null || !value.isJsonObject()) {
            error(key, value == null ? "missing required object" : "must be an object");
            return Optional.empty();
        }
        return Optional.of(child(value.getAsJsonObject(), key + "."));
    }

    public JsonFields child(JsonObject json, String childPrefix) {
        return new JsonFields(json, this.source, this.prefix + childPrefix, this.report);
    }

    /**
     * Only reports; the caller keeps the value either way.
     */
    public void requireBounded(String key, double value) {
        if (Double.isInfinite(value) || Math.abs(value) > MAX_MAGNITUDE) {
            error(key, "must be within -" + MAX_MAGNITUDE + ".." + MAX_MAGNITUDE);
        }
    }

    public void error(String key, String message) {
        this.report.error(this.source, this.prefix + key, message);
    }

    public void warn(String key, String message) {
        this.report.warn(this.source, this.prefix + key, message);
    }

    private static boolean isString(JsonElement value) {
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
    }

    private static boolean isNumber(JsonElement value) {
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
    }

    /**
     * A whole-valued double inside the int range passes: 3.0 passes, 3.5 and 3e10 fail. getAsInt
     * then reads 3.0 as 3.
     */
    private static boolean isInteger(JsonElement value) {
        if (!isNumber(value)) {
            return false;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        double number = primitive.getAsDouble();
        return number == Math.rint(number) && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE;
    }
}
