// Stand-in for Minecraft's LanguageManager: only what this mod calls.
// Plus the setter the host uses.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }
}
