// Stand-in for NeoForge's KeyConflictContext: only what this mod calls.
// GUI while a screen is open, IN_GAME else.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    GUI, IN_GAME;

    @Override
    public boolean isActive() {
        return (this == GUI) == (Minecraft.getInstance().screen != null);
    }
}
