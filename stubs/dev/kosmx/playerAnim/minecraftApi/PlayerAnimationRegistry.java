// Stand-in for PlayerAnimator's PlayerAnimationRegistry: only what this mod calls.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationRegistry {
    private PlayerAnimationRegistry() {
    }

    /** The animation a resource pack ships at assets/<namespace>/player_animation/<path>.json, or null. */
    public static KeyframeAnimation getAnimation(ResourceLocation id) {
        String file = "assets/" + id.getNamespace() + "/player_animation/" + id.getPath() + ".json";
        return Thread.currentThread().getContextClassLoader().getResource(file) == null ? null : new KeyframeAnimation(id);
    }
}
