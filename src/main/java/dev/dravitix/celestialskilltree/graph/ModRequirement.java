package dev.dravitix.celestialskilltree.graph;

import com.google.gson.JsonElement;

import java.util.function.Predicate;

/**
 * Whether the mods a JSON entry needs are installed. An object names them under {@code "requires_mods"}, as one mod id
 * or an array of them; an entry that names none is always met.
 */
public final class ModRequirement {
    private static final String KEY = "requires_mods";

    private ModRequirement() {}

    /** True when every mod {@code element} requires is loaded, or it requires none. */
    public static boolean isMet(JsonElement element, Predicate<String> isModLoaded) {
        if (element == null || !element.isJsonObject() || !element.getAsJsonObject().has(KEY)) {
            return true;
        }
        JsonElement required = element.getAsJsonObject().get(KEY);
        if (required.isJsonArray()) {
            for (JsonElement mod : required.getAsJsonArray()) {
                if (!isLoaded(mod, isModLoaded)) {
                    return false;
                }
            }
            return true;
        }
        return isLoaded(required, isModLoaded);
    }

    private static boolean isLoaded(JsonElement mod, Predicate<String> isModLoaded) {
        boolean named = mod.isJsonPrimitive() && mod.getAsJsonPrimitive().isString();
        return !named || isModLoaded.test(mod.getAsString());
    }
}
