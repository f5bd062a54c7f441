// Stand-in for Minecraft's GameNarrator: only what this mod calls.
// Narration off headless.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class GameNarrator {
    public boolean isActive() {
        return false;
    }

    public void sayNow(Component message) {}
}
