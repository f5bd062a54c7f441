// Stand-in for FML's ModList: only what this mod calls.
package net.neoforged.fml;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    /**
     * Fixed ids here, where the game lists the mods it found.
     */
    private final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "neoforge", "celestialskilltree"));

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public void setLoaded(Collection<String> modIds) {
        loaded.clear();
        loaded.addAll(modIds);
    }
}
