// Stand-in for Better Combat's AttackHand: only what this mod calls.
package net.bettercombat.api;

public record AttackHand(ComboState combo) {
}
