// Stand-in for PlayerAnimator's AnimationStack: only what this mod calls.
package dev.kosmx.playerAnim.api.layered;

import java.util.Map;
import java.util.TreeMap;

public final class AnimationStack {
    private final Map<Integer, KeyframeAnimationPlayer> layers = new TreeMap<>();

    public void addAnimLayer(int priority, KeyframeAnimationPlayer layer) {
        layers.put(priority, layer);
    }

    public void removeLayer(int priority) {
        layers.remove(priority);
    }

    /** The animation playing at this priority, or null. */
    public KeyframeAnimationPlayer getLayer(int priority) {
        return layers.get(priority);
    }
}
