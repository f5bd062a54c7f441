// Stand-in for Minecraft's Language: only what this mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;

public final class Language {
    private static volatile Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = Map.copyOf(table);
    }

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = load();
                }
            }
        }
        return instance;
    }

    /** Every assets/NAMESPACE/lang/en_us.json on the class path, merged. */
    private static Language load() {
        Map<String, String> table = new LinkedHashMap<>();
        new MultiPackResourceManager(PackType.CLIENT_RESOURCES, Language.class.getClassLoader())
                .listResourceStacks("lang", id -> id.getPath().equals("lang/en_us.json"))
                .values().forEach(stack -> stack.forEach(resource -> read(resource, table)));
        return new Language(table);
    }

    private static void read(Resource resource, Map<String, String> table) {
        try (Reader in = resource.openAsReader()) {
            JsonParser.parseReader(in).getAsJsonObject().entrySet()
                    .forEach(entry -> table.put(entry.getKey(), text(entry.getValue())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String text(JsonElement value) {
        // A non-string value is kept as its JSON text here; Minecraft's loader rejects it and also
        // rewrites format codes such as %d to %s, which this stub does not.
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }
}
