// Stand-in for PlayerAnimator's KeyframeAnimation: only what this mod calls.
package dev.kosmx.playerAnim.core.data;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import net.minecraft.resources.ResourceLocation;

public record KeyframeAnimation(ResourceLocation id) {
    public KeyframeAnimationPlayer playAnimation() {
        return new KeyframeAnimationPlayer(this);
    }
}
