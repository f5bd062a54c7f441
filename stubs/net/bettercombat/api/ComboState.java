// Stand-in for Better Combat's ComboState: only what this mod calls.
package net.bettercombat.api;

public record ComboState(int current, int total) {
}
