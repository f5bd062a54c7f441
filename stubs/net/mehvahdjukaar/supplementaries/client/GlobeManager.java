// Stand-in for Supplementaries' GlobeManager: only what this mod calls.
package net.mehvahdjukaar.supplementaries.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class GlobeManager {
    private static final Map<String, GlobeRenderData> NAME_CACHE = new HashMap<>();

    private GlobeManager() {
    }

    /** What the globe renderer draws for a globe with this custom name, if anything special. */
    public static GlobeRenderData byName(String name) {
        return NAME_CACHE.get(name.toLowerCase(Locale.ROOT));
    }

    /** A resource reload empties the cache. */
    public static void refresh() {
        NAME_CACHE.clear();
    }

    public enum Model {
        GLOBE
    }
}
