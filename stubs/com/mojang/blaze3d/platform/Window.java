// Stand-in for Blaze3D's Window: only what this mod calls.
// Plus the held keys the host sets.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private final Set<Integer> heldKeys = new HashSet<>();
    /**
     * Size, scale and getWindow's handle are fixed here, while Blaze3D's come from the live GLFW
     * window.
     */
    private final int width = 854;
    private final int height = 480;
    private final double guiScale = 2.0;

    public long getWindow() {
        return 1L;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    public boolean isKeyDown(int key) {
        return heldKeys.contains(key);
    }

    public void setKeyDown(int key, boolean down) {
        if (down) heldKeys.add(key);
        else heldKeys.remove(key);
    }
}
