// Stand-in for Minecraft's KeyMapping (with NeoForge's modifier and context): only what this mod calls.
// Plus the press path the host's key input takes (click, as the game's keyboard handler does with no screen open).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final String name;
    private final IKeyConflictContext conflictContext;
    private final KeyModifier keyModifier;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
            String category) {
        this(name, conflictContext, KeyModifier.NONE, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, KeyModifier keyModifier,
            InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.keyModifier = keyModifier;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    /** The mappings a press of this key fires: those whose modifier is held, else those that need none. */
    private static List<KeyMapping> fired(InputConstants.Key key) {
        List<KeyMapping> bound = ALL.stream()
                .filter(mapping -> mapping.key == key && mapping.conflictContext.isActive()).toList();
        List<KeyMapping> modified = bound.stream()
                .filter(mapping -> mapping.keyModifier != KeyModifier.NONE && mapping.keyModifier.isActive(null))
                .toList();
        return modified.isEmpty()
                ? bound.stream().filter(mapping -> mapping.keyModifier == KeyModifier.NONE).toList() : modified;
    }

    public static void click(InputConstants.Key key) {
        fired(key).forEach(mapping -> mapping.clickCount++);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public KeyModifier getKeyModifier() {
        return keyModifier;
    }

    public Component getTranslatedKeyMessage() {
        return keyModifier.getCombinedName(key, key::getDisplayName);
    }
}
