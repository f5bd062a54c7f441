/*
 * Decides whether a JSON entry's requires_mods field is satisfied by the loaded mods. A null
 * entry, a non-object or an object without the key passes. An array passes only when every element
 * passes, and any other value is checked as a single element.
 */
package dev.dravitix.celestialskilltree.graph;

import com.google.gson.JsonElement;

import java.util.function.Predicate;

public final class ModRequirement {
    private static final String KEY = "requires_mods";

    private ModRequirement() {}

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
        // A non-string element, such as a number, counts as met and blocks nothing.
        return !named || isModLoaded.test(mod.getAsString());
    }
}
