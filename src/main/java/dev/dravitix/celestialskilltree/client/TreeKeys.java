/*
 * Declares the tree screen's twenty key bindings, each built by inTree with a shared
 * translation-key prefix, the GUI conflict context and one shared category. ALL gathers them in
 * declaration order. Screens test incoming key events with matches and poll keys with held.
 */
package dev.dravitix.celestialskilltree.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.lwjgl.glfw.GLFW;

/** Keybindings for the tree screen; they can be changed in the controls menu. */
public final class TreeKeys {
    /**
     * Only UNDO, REDO and SEARCH default to a Ctrl combination; every other binding defaults to no
     * modifier.
     */
    public static final KeyMapping UNDO = inTree("undo", KeyModifier.CONTROL, GLFW.GLFW_KEY_Z);
    public static final KeyMapping REDO = inTree("redo", KeyModifier.CONTROL, GLFW.GLFW_KEY_Y);
    public static final KeyMapping SEARCH = inTree("search", KeyModifier.CONTROL, GLFW.GLFW_KEY_F);
    public static final KeyMapping CONFIRM = inTree("confirm", KeyModifier.NONE, GLFW.GLFW_KEY_ENTER);
    public static final KeyMapping MARK = inTree("mark", KeyModifier.NONE, GLFW.GLFW_KEY_SPACE);
    public static final KeyMapping TOGGLE = inTree("toggle", KeyModifier.NONE, GLFW.GLFW_KEY_T);
    public static final KeyMapping HOME = inTree("home", KeyModifier.NONE, GLFW.GLFW_KEY_HOME);
    /**
     * FIT and SEARCH both default to F. SEARCH also needs Ctrl. FIT has no modifier, so matches
     * never checks modifier state for it.
     */
    public static final KeyMapping FIT = inTree("fit", KeyModifier.NONE, GLFW.GLFW_KEY_F);
    public static final KeyMapping NEXT_HIT = inTree("next_hit", KeyModifier.NONE, GLFW.GLFW_KEY_TAB);
    public static final KeyMapping HELP = inTree("help", KeyModifier.NONE, GLFW.GLFW_KEY_H);
    /** Zoom. */
    public static final KeyMapping ZOOM_IN = inTree("zoom_in", KeyModifier.NONE, GLFW.GLFW_KEY_EQUAL);
    public static final KeyMapping ZOOM_OUT = inTree("zoom_out", KeyModifier.NONE, GLFW.GLFW_KEY_MINUS);
    /** Camera panning. */
    public static final KeyMapping PAN_UP = inTree("pan_up", KeyModifier.NONE, GLFW.GLFW_KEY_W);
    public static final KeyMapping PAN_LEFT = inTree("pan_left", KeyModifier.NONE, GLFW.GLFW_KEY_A);
    public static final KeyMapping PAN_DOWN = inTree("pan_down", KeyModifier.NONE, GLFW.GLFW_KEY_S);
    public static final KeyMapping PAN_RIGHT = inTree("pan_right", KeyModifier.NONE, GLFW.GLFW_KEY_D);
    /** Arrow keys move the focus. */
    public static final KeyMapping FOCUS_UP = inTree("focus_up", KeyModifier.NONE, GLFW.GLFW_KEY_UP);
    public static final KeyMapping FOCUS_LEFT = inTree("focus_left", KeyModifier.NONE, GLFW.GLFW_KEY_LEFT);
    public static final KeyMapping FOCUS_DOWN = inTree("focus_down", KeyModifier.NONE, GLFW.GLFW_KEY_DOWN);
    public static final KeyMapping FOCUS_RIGHT = inTree("focus_right", KeyModifier.NONE, GLFW.GLFW_KEY_RIGHT);

    /**
     * ALL must stay below the binding fields, since static fields initialise top to bottom. Placed
     * earlier, it would see nulls, and List.of rejects nulls.
     */
    public static final List<KeyMapping> ALL = List.of(UNDO, REDO, SEARCH, CONFIRM, MARK, TOGGLE, HOME, FIT, NEXT_HIT,
            HELP, ZOOM_IN, ZOOM_OUT, PAN_UP, PAN_LEFT, PAN_DOWN, PAN_RIGHT, FOCUS_UP, FOCUS_LEFT, FOCUS_DOWN, FOCUS_RIGHT);

    /**
     * This is a compile-time constant, so it is inlined and already usable by inTree while the
     * bindings above initialise. A non-constant initializer here would leave it null at that
     * point.
     */
    private static final String CATEGORY = "key.categories.celestialskilltree";

    private TreeKeys() {}

    /**
     * Builds the translation key from the name, so "undo" becomes "key.celestialskilltree.undo".
     * The default key is a keyboard keysym.
     */
    private static KeyMapping inTree(String name, KeyModifier defaultModifier, int defaultKey) {
        return new KeyMapping("key.celestialskilltree." + name, KeyConflictContext.GUI,
                defaultModifier, InputConstants.Type.KEYSYM, defaultKey, CATEGORY);
    }

    /** Whether a raw key event fires this binding, honoring the required modifier. */
    public static boolean matches(KeyMapping mapping, int keyCode, int scanCode) {
        // A binding with no modifier counts as satisfied whatever modifiers are held. Otherwise
        // the modifier's isActive is asked, with no specific conflict context.
        boolean modifierHeld = mapping.getKeyModifier() == KeyModifier.NONE
                || mapping.getKeyModifier().isActive(null);
        // getKey returns the binding's current key, so keys rebound in the controls menu are
        // honoured.
        return mapping.getKey().equals(InputConstants.getKey(keyCode, scanCode)) && modifierHeld;
    }

    /** Whether the binding's keyboard key is currently held down in the given window. */
    public static boolean held(KeyMapping mapping, long windowHandle) {
        // Only modifier-free key state is polled here, so a Ctrl binding reports held even without
        // Ctrl.
        InputConstants.Key key = mapping.getKey();
        // Mouse bindings and unbound keys (UNKNOWN) return false before the window is queried.
        return key.getType() == InputConstants.Type.KEYSYM
                && key.getValue() != InputConstants.UNKNOWN.getValue()
                && InputConstants.isKeyDown(windowHandle, key.getValue());
    }
}
