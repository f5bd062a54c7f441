// Stand-in for Minecraft's Font: only what this mod calls.
// Every character is CHAR_WIDTH wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures and wraps text but drops styles, so each wrapped line carries the empty style, unlike
 * the game's font.
 */
public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text(text));
    }

    /** Word-wraps at spaces (a word longer than a line breaks anywhere) and at line breaks. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int fit = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String line : text.getString().split("\n", -1)) {
            while (line.length() > fit) {
                // With maxWidth 30, fit is 5, and "ab cdefgh" wraps to "ab", "cdefg", "h".
                int space = line.lastIndexOf(' ', fit);
                int cut = space > 0 ? space : fit;
                lines.add(FormattedCharSequence.forward(line.substring(0, cut), Style.EMPTY));
                line = line.substring(space > 0 ? cut + 1 : cut);
            }
            lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
        }
        return lines;
    }

    static String text(FormattedCharSequence sequence) {
        StringBuilder text = new StringBuilder();
        sequence.accept((index, style, codePoint) -> {
            text.appendCodePoint(codePoint);
            return true;
        });
        return text.toString();
    }
}
