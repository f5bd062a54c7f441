// Stand-in for NeoForge's KeyModifier: only what this mod calls.
// A modifier is active while its key is held.
package net.neoforged.neoforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.Supplier;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public enum KeyModifier {
    CONTROL("Ctrl"), SHIFT("Shift"), ALT("Alt"), NONE("");

    private final String label;

    KeyModifier(String label) {
        this.label = label;
    }

    public boolean isActive(IKeyConflictContext context) {
        return switch (this) {
            case CONTROL -> Screen.hasControlDown();
            case SHIFT -> Screen.hasShiftDown();
            case ALT -> Screen.hasAltDown();
            // Always true here; the game's NONE can report false while another modifier is held,
            // depending on the context.
            case NONE -> true;
        };
    }

    public Component getCombinedName(InputConstants.Key key, Supplier<Component> defaultLogic) {
        return this == NONE ? defaultLogic.get() : Component.literal(label + " + " + defaultLogic.get().getString());
    }
}
