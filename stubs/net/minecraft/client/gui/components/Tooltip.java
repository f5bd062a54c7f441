// Stand-in for Minecraft's Tooltip: only what this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    /**
     * The message is dropped here; Minecraft's tooltip keeps it for display.
     */
    public static Tooltip create(Component message) {
        return new Tooltip();
    }
}
