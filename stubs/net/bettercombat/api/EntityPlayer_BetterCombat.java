// Stand-in for Better Combat's EntityPlayer_BetterCombat (its mixin adds this to the player): only what this mod calls.
package net.bettercombat.api;

public interface EntityPlayer_BetterCombat {
    AttackHand getCurrentAttack();
}
