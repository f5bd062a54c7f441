// Stand-in for PlayerAnimator's KeyframeAnimationPlayer: only what this mod calls.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public record KeyframeAnimationPlayer(KeyframeAnimation animation) {
}
