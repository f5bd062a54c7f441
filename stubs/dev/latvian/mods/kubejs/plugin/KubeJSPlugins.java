// Stand-in for KubeJS's plugin loading (KubeJSPlugins): only what the host and tests call.
package dev.latvian.mods.kubejs.plugin;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads every kubejs.plugins.txt on the class path and creates each listed class. It then calls
 * init, registerEvents and registerBindings on all plugins, in that order. Words after a class
 * name are ignored here, where KubeJS treats them as mod ids that must be loaded. Bindings come
 * only from one server registry.
 */
public final class KubeJSPlugins {
    private static final List<KubeJSPlugin> PLUGINS = new ArrayList<>();
    private static final Map<String, EventGroup> GROUPS = new LinkedHashMap<>();
    private static final Map<String, Object> BINDINGS = new LinkedHashMap<>();

    private KubeJSPlugins() {
    }

    public static void load() {
        PLUGINS.clear();
        GROUPS.clear();
        BINDINGS.clear();
        ClassLoader loader = KubeJSPlugins.class.getClassLoader();
        try {
            for (URL list : Collections.list(loader.getResources("kubejs.plugins.txt"))) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(list.openStream(), StandardCharsets.UTF_8))) {
                    for (String line : in.lines().map(String::strip).filter(l -> !l.isEmpty() && !l.startsWith("#")).toList()) {
                        Class<?> type = Class.forName(line.split("\\s+")[0], true, loader);
                        PLUGINS.add((KubeJSPlugin) type.getConstructor().newInstance());
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException failure) {
            throw new IllegalStateException("cannot load KubeJS plugins", failure);
        }
        BindingRegistry server = new BindingRegistry() {
            @Override
            public ScriptType type() {
                return ScriptType.SERVER;
            }

            @Override
            public void add(String name, Object value) {
                BINDINGS.put(name, value);
            }
        };
        PLUGINS.forEach(KubeJSPlugin::init);
        PLUGINS.forEach(plugin -> plugin.registerEvents(group -> GROUPS.put(group.name(), group)));
        PLUGINS.forEach(plugin -> plugin.registerBindings(server));
    }

    public static List<KubeJSPlugin> getAll() {
        return Collections.unmodifiableList(PLUGINS);
    }

    public static EventGroup group(String name) {
        return GROUPS.get(name);
    }

    public static Object binding(String name) {
        return BINDINGS.get(name);
    }
}
