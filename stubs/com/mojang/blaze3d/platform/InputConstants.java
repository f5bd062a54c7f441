// Stand-in for Blaze3D's InputConstants: only what this mod calls.
// Key state comes from the host's Window.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {}

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /**
     * Ignores the window handle and reads the held keys the host sets; Blaze3D asks GLFW for that
     * window's key state.
     */
    public static boolean isKeyDown(long window, int key) {
        return Minecraft.getInstance().getWindow().isKeyDown(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /**
         * Uses fixed English literals; Blaze3D asks GLFW for a printable key's name and otherwise
         * gives a translatable name.
         */
        public Component getDisplayName() {
            String name = switch (value) {
                case -1 -> "Not Bound";
                case GLFW.GLFW_KEY_ENTER -> "Enter";
                case GLFW.GLFW_KEY_SPACE -> "Space";
                case GLFW.GLFW_KEY_TAB -> "Tab";
                case GLFW.GLFW_KEY_HOME -> "Home";
                case GLFW.GLFW_KEY_UP -> "Up Arrow";
                case GLFW.GLFW_KEY_DOWN -> "Down Arrow";
                case GLFW.GLFW_KEY_LEFT -> "Left Arrow";
                case GLFW.GLFW_KEY_RIGHT -> "Right Arrow";
                default -> type == Type.KEYSYM && value > 32 && value < 97
                        ? String.valueOf((char) value) : type.name().toLowerCase() + "." + value;
            };
            return Component.literal(name);
        }
    }
}
