/*
 * Draws tooltip boxes in front of the screen in two forms. One is a plain list of lines whose
 * first line is spaced apart as a title; the other is a TooltipCard with an icon header and
 * divided sections. Both measure the box, place it beside the cursor, then draw between begin and
 * end. Those two calls push and pop the pose and toggle blending, so they must stay paired.
 * Wrapped card sections are cached in static fields keyed by card identity and width, so repeated
 * frames with the same card skip rewrapping.
 */
package dev.dravitix.celestialskilltree.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dravitix.celestialskilltree.client.render.GraphRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** Draws the themed tooltip boxes. */
public final class TooltipPanel {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("celestialskilltree", "tooltip");

    /** The soft rule dividing a card's sections. */
    private static final ResourceLocation DIVIDER =
            ResourceLocation.fromNamespaceAndPath("celestialskilltree", "tooltip/divider");

    private static final int PADDING = 7;
    private static final int LINE_HEIGHT = 10;
    private static final int TITLE_GAP = 3;
    private static final int CURSOR_OFFSET = 12;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    /** Depth that puts the tooltip in front of the rest of the screen. */
    private static final float Z = 400;

    private static final int HEADER_ICON = 18;
    private static final int HEADER_TEXT_LEFT = HEADER_ICON + 5;
    private static final int HEADER_HEIGHT = 19;
    private static final int BADGE_GAP = 10;
    /** Space above and below a section's divider rule. */
    private static final int SECTION_GAP = 4;

    private static final int DIVIDER_HEIGHT = 3;

    private static final int MARKER_SIZE = 7;
    private static final int MARKER_SPACE = MARKER_SIZE + 4;

    private record Line(Optional<TooltipCard.Marker> marker, FormattedCharSequence text) {}

    private TooltipPanel() {}

    /**
     * Width is the widest line plus padding on both sides. Height is ten per line minus one, plus
     * the title gap when there is more than one line, plus padding. For example, three lines with
     * the widest at 80 give 94 by 46.
     */
    public static void render(GuiGraphics graphics, Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int width = lines.stream().mapToInt(font::width).max().orElse(0) + PADDING * 2;
        int height = lines.size() * LINE_HEIGHT - 1 + (lines.size() > 1 ? TITLE_GAP : 0) + PADDING * 2;
        Corner corner = place(graphics, mouseX, mouseY, width, height);

        begin(graphics, corner, width, height);
        int lineY = corner.y() + PADDING;
        for (int index = 0; index < lines.size(); index++) {
            graphics.drawString(font, lines.get(index), corner.x() + PADDING, lineY, TEXT_COLOR, true);
            // The extra gap follows only the first line, setting it off as a title.
            lineY += LINE_HEIGHT + (index == 0 ? TITLE_GAP : 0);
        }
        end(graphics);
    }

    public static void render(GuiGraphics graphics, Font font, TooltipCard card, int maxWidth, int mouseX, int mouseY) {
        List<List<Line>> sections = sections(font, card, maxWidth);
        // The header needs the icon offset plus the wider of "title, gap, badge" and the subtitle.
        int headerWidth = HEADER_TEXT_LEFT + Math.max(
                font.width(card.title()) + BADGE_GAP + font.width(card.badge()), font.width(card.subtitle()));
        int bodyWidth = sections.stream()
                .flatMap(Collection::stream)
                .mapToInt(line -> MARKER_SPACE + font.width(line.text()))
                .max()
                .orElse(0);
        int innerWidth = Math.max(headerWidth, bodyWidth);

        // For example, one section of two rows gives 19 + (4 + 3 + 4 + 20) − 1 + 14 = 59. The
        // single pixel is taken off only when there is at least one section.
        int height = HEADER_HEIGHT
                + sections.stream().mapToInt(s -> sectionHeight(s.size())).sum() - (sections.isEmpty() ? 0 : 1)
                + PADDING * 2;
        int width = innerWidth + 2 * PADDING;
        Corner corner = place(graphics, mouseX, mouseY, width, height);

        begin(graphics, corner, width, height);
        int left = corner.x() + PADDING;
        int top = corner.y() + PADDING;
        drawHeader(graphics, font, card, left, top, innerWidth);

        int lineY = top + HEADER_HEIGHT;
        for (List<Line> lines : sections) {
            // Each section opens with a gap, the divider, and another gap, matching sectionHeight.
            lineY += SECTION_GAP;
            graphics.blitSprite(DIVIDER, left, lineY, innerWidth, DIVIDER_HEIGHT);
            lineY += DIVIDER_HEIGHT + SECTION_GAP;
            for (Line line : lines) {
                drawLine(graphics, font, line, left, lineY);
                lineY += LINE_HEIGHT;
            }
        }
        end(graphics);
    }

    private static void drawHeader(GuiGraphics graphics, Font font, TooltipCard card,
                                   int left, int top, int innerWidth) {
        // The icon sits inside its frame at a smaller radius.
        double center = HEADER_ICON / 2.0;
        GraphRenderer.draw(graphics, card.frame(), left + center, top + center, center);
        GraphRenderer.draw(graphics, card.icon(), left + center, top + center, center * 0.6);

        graphics.drawString(font, card.title(), left + HEADER_TEXT_LEFT, top, TEXT_COLOR, true);
        graphics.drawString(font, card.subtitle(), left + HEADER_TEXT_LEFT, top + LINE_HEIGHT, TEXT_COLOR, true);
        // The badge is right-aligned to the inner width on the title row.
        graphics.drawString(font, card.badge(), left + innerWidth - font.width(card.badge()), top, TEXT_COLOR, true);
    }

    private static void drawLine(GuiGraphics graphics, Font font, Line line, int left, int top) {
        line.marker().ifPresent(marker ->
                graphics.blitSprite(marker.sprite(), left, top, MARKER_SIZE, MARKER_SIZE));
        // Text is always shifted by the marker space, so rows with and without a glyph stay
        // aligned.
        graphics.drawString(font, line.text(), left + MARKER_SPACE, top, TEXT_COLOR, true);
    }

    /**
     * The last card's wrapped sections, reused while the card and width stay the same.
     * Empty sections are skipped.
     */
    private static TooltipCard wrappedCard;
    private static int wrappedWidth;
    private static List<List<Line>> wrappedSections = List.of();

    private static List<List<Line>> sections(Font font, TooltipCard card, int maxWidth) {
        // The card is compared by reference, so an equal but new card rewraps. The font is not
        // part of the cache key.
        if (card != wrappedCard || maxWidth != wrappedWidth) {
            wrappedSections = card.sections().stream()
                    .filter(rows -> !rows.isEmpty())
                    .map(rows -> wrap(font, rows, maxWidth - MARKER_SPACE))
                    .toList();
            wrappedCard = card;
            wrappedWidth = maxWidth;
        }
        return wrappedSections;
    }

    /** A row's glyph rides its first line only; the rest hang under the text, not the marker. */
    private static List<Line> wrap(Font font, List<TooltipCard.Row> rows, int width) {
        List<Line> lines = new ArrayList<>();
        for (TooltipCard.Row row : rows) {
            List<FormattedCharSequence> parts = font.split(row.text(), width);
            for (int index = 0; index < parts.size(); index++) {
                lines.add(new Line(index == 0 ? row.marker() : Optional.empty(), parts.get(index)));
            }
        }
        return lines;
    }

    private static int sectionHeight(int rows) {
        // Must match the increments in the card drawing loop, or the background will not fit the
        // drawn lines.
        return SECTION_GAP + DIVIDER_HEIGHT + SECTION_GAP + rows * LINE_HEIGHT;
    }

    private record Corner(int x, int y) {}

    /** Beside the cursor, flipping to the left side rather than running off the screen. */
    private static Corner place(GuiGraphics graphics, int mouseX, int mouseY, int width, int height) {
        // The box goes right of the cursor unless it would pass the screen's right edge. Then it
        // goes left, clamped to zero. For example, mouseX 300, width 100 and screen 400 give 412 >
        // 400, so x = 300 − 12 − 100 = 188.
        int x = mouseX + CURSOR_OFFSET + width <= graphics.guiWidth()
                ? mouseX + CURSOR_OFFSET
                : Math.max(0, mouseX - CURSOR_OFFSET - width);
        // The top starts twelve above the cursor and is clamped onto the screen; a box taller than
        // the screen is pinned to the top.
        int y = Mth.clamp(mouseY - CURSOR_OFFSET, 0, Math.max(0, graphics.guiHeight() - height));
        return new Corner(x, y);
    }

    private static void end(GuiGraphics graphics) {
        // Reverses begin: blending off, then the pose pushed there is popped.
        RenderSystem.disableBlend();
        graphics.pose().popPose();
    }

    private static void begin(GuiGraphics graphics, Corner corner, int width, int height) {
        // Pushing the pose and moving it to depth 400 draws the box over the rest of the screen.
        // Blending lets the background sprite, stretched to the whole box, show translucency.
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, Z);
        RenderSystem.enableBlend();
        graphics.blitSprite(BACKGROUND, corner.x(), corner.y(), width, height);
    }
}
