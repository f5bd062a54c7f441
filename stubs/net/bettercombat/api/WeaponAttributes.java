// Stand-in for Better Combat's WeaponAttributes: only what this mod calls.
package net.bettercombat.api;

public record WeaponAttributes(String category) {
}
