package dev.dravitix.celestialskilltree.client.screen;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The screens' strings: translation keys under one prefix, and numbers written the way
 * the player's language writes them.
 */
public final class GuiText {
    /** The prefix every screen string's translation key shares. */
    private static final String KEY_PREFIX = "gui.celestialskilltree.";

    private GuiText() {}

    /** The translatable screen string {@code gui.celestialskilltree.<key>} with its arguments. */
    public static MutableComponent of(String key, Object... arguments) {
        return Component.translatable(KEY_PREFIX + key, arguments);
    }

    /** A count with the digit grouping of the player's locale, e.g. "12,500". */
    public static String number(long value) {
        return NumberFormat.getIntegerInstance(locale()).format(value);
    }

    /** The locale of the selected game language ({@code en_us} is en-US); the root locale before the client is up. */
    public static Locale locale() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getLanguageManager() == null) return Locale.ROOT;
        return Locale.forLanguageTag(minecraft.getLanguageManager().getSelected().replace('_', '-'));
    }
}
