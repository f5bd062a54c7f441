// Stand-in for Minecraft's LanguageManager: only what this mod calls.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private final String selected = "en_us";

    public String getSelected() {
        return selected;
    }
}
