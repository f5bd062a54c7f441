// Stand-in for Minecraft's AdvancementProgress: only what this mod calls.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> required = new LinkedHashSet<>();
    private final Set<String> granted = new LinkedHashSet<>();

    public void update(Advancement advancement) {
        required.clear();
        required.addAll(advancement.criteria());
    }

    public boolean grantProgress(String criterion) {
        return required.contains(criterion) && granted.add(criterion);
    }

    /**
     * All criteria needed; Minecraft needs one per requirement group.
     */
    public boolean isDone() {
        return !required.isEmpty() && granted.containsAll(required);
    }
}
