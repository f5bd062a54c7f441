package dev.dravitix.celestialskilltree.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dravitix.celestialskilltree.client.render.Palette;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/// Sprite-framed panel with scrolling text and a row of action buttons.
final class PanelRenderer {
    private static final int LINE_HEIGHT = 10;
    private static final int PADDING = 8;
    private static final int PADDING_BOTH_SIDES = PADDING * 2;
    /// Where the text begins, below the slice border.
    private static final int TEXT_TOP = PADDING;
    /// Room reserved beyond text for one row of action buttons.
    private static final int ACTIONS_HEIGHT = 30;
    private static final int BUTTON_HEIGHT = 18;
    private static final int BUTTON_BOTTOM_GAP = 7;
    /// Pixel height of a font glyph.
    private static final int TEXT_HEIGHT = 8;
    /// Widest a docked panel may grow on its own.
    private static final int DOCKED_MAX_WIDTH = 230;
    /// Widest a centered panel may grow on its own.
    private static final int MODAL_MAX_WIDTH = 260;
    /// Room kept clear around centered panels.
    private static final int SCREEN_MARGIN = 40;

    /// Lifts the panel above the other widgets.
    private static final float ABOVE_WIDGETS = 400f;
    /// Lines moved per scroll notch.
    private static final int SCROLL_LINES = 3;

    /// Scroll hints for text clipped at either edge.
    private static final Component MORE_ABOVE = Component.literal("▲");
    private static final Component MORE_BELOW = Component.literal("▼");

    /// A clickable panel action.
    record Action(Component label, Runnable handler, boolean primary) {
    }

    /// Body text plus the actions that follow it. `dockedRight` anchors the
    /// panel to the screen's right edge instead of centering it, leaving the
    /// tree visible while it shows.
    record View(List<Component> lines, List<Action> actions, boolean dockedRight) {
    }

    /// One laid-out action, kept for hit-testing until the next frame.
    private record Button(int x, int y, int width, Action action) {
        boolean contains(double mouseX, double mouseY) {
            // Half-open bounds, so buttons that share an edge never both claim the same pixel.
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + BUTTON_HEIGHT;
        }
    }

    private final List<Button> buttons = new ArrayList<>();

    private int scrollOffset;

    /// Forgets last frame's buttons.
    void clear() {
        buttons.clear();
    }

    /// Runs the action under the cursor, if any.
    boolean click(double mouseX, double mouseY) {
        // The first hit wins, and true tells the caller the click was consumed.
        for (Button button : buttons) {
            if (button.contains(mouseX, mouseY)) {
                button.action().handler().run();
                return true;
            }
        }
        return false;
    }

    /// Fires the first non-primary action.
    void activateSafe() {
        // Only buttons laid out by the last render are considered, in left-to-right order.
        buttons.stream().map(Button::action).filter(action -> !action.primary())
                .findFirst().ifPresent(action -> action.handler().run());
    }

    /// Scrolls the text when it outgrows the panel.
    void scroll(double amount) {
        // A positive amount scrolls up by three lines, and the offset never drops below zero. The
        // upper clamp happens in render, where the line count is known.
        scrollOffset = Math.max(0, scrollOffset - (int) Math.signum(amount) * SCROLL_LINES);
    }

    /// Returns to the top of the text.
    void resetScroll() {
        scrollOffset = 0;
    }

    /// Wrapping is remembered for the same lines and width, instead of
    /// re-flowing every frame.
    private List<Component> wrappedLines = List.of();
    private int wrappedWidth;
    private List<FormattedCharSequence> wrapped = List.of();

    private List<FormattedCharSequence> wrapped(
            Font font, List<Component> lines, int textWidth) {
        // The cache key is the list's identity, not its contents. A caller that changes text must
        // pass a new list, or the old wrapping stays.
        if (lines != wrappedLines || textWidth != wrappedWidth) {
            List<FormattedCharSequence> split = new ArrayList<>();
            lines.forEach(line -> split.addAll(font.split(line, textWidth)));
            wrapped = split;
            wrappedLines = lines;
            wrappedWidth = textWidth;
        }
        return wrapped;
    }

    /// Spreads the actions across a fixed row near the panel's bottom edge,
    /// starting from the panel's left side.
    private void layoutButtons(List<Action> actions, int left, int y, int panelWidth) {
        // The width fits two buttons with padding at both ends and between them. For example, a
        // 276-wide panel gives (276 - 24) / 2 = 126.
        int buttonWidth = (panelWidth - PADDING * 3) / 2;
        for (int i = 0; i < actions.size(); i++) {
            buttons.add(new Button(left + PADDING + i * (buttonWidth + PADDING),
                    y, buttonWidth, actions.get(i)));
        }
    }

    /// `controlsBottom` is where the screen's controls end; the panel stays
    /// below them.
    void render(GuiGraphics graphics, Font font, View view, int screenWidth, int screenHeight,
            int controlsBottom, int mouseX, int mouseY) {
        // Hit-testing only ever sees buttons drawn this frame.
        buttons.clear();
        // A docked panel takes at most half the screen; a centered one keeps a margin.
        int textWidth = view.dockedRight()
                ? Math.min(DOCKED_MAX_WIDTH, screenWidth / 2 - 20)
                : Math.min(MODAL_MAX_WIDTH, screenWidth - SCREEN_MARGIN);
        List<FormattedCharSequence> wrapped =
                wrapped(font, view.lines(), textWidth);
        int actionsHeight = view.actions().isEmpty() ? 0 : ACTIONS_HEIGHT;
        // The panel grows with its text but never past the room below the controls. For example,
        // 12 lines with actions ask for 120 + 16 + 30 = 166.
        int height = Math.min(screenHeight - controlsBottom - SCREEN_MARGIN,
                wrapped.size() * LINE_HEIGHT + PADDING_BOTH_SIDES + actionsHeight);
        int width = textWidth + PADDING_BOTH_SIDES;
        int left = view.dockedRight()
                ? screenWidth - width - PADDING
                : (screenWidth - width) / 2;
        // A centered panel is vertically centered, but never above the controls plus 4.
        int top = view.dockedRight()
                ? controlsBottom + 2
                : Math.max(controlsBottom + PADDING / 2, (screenHeight - height) / 2);
        // Lifted so the panel draws over the other widgets.
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, ABOVE_WIDGETS);
        RenderSystem.enableBlend();
        graphics.blitSprite(HudSprites.PANEL, left, top, width, height);
        RenderSystem.disableBlend();
        // The panel can end up shorter than its text, which then scrolls.
        int visibleLines = Math.min((height - PADDING_BOTH_SIDES - actionsHeight) / LINE_HEIGHT,
                wrapped.size());
        // Keeps the offset from scrolling past the last full page when the text or the height
        // shrinks.
        scrollOffset = Math.min(scrollOffset, wrapped.size() - visibleLines);
        for (int i = 0; i < visibleLines; i++) {
            graphics.drawString(font, wrapped.get(scrollOffset + i), left + PADDING,
                    top + TEXT_TOP + i * LINE_HEIGHT, Palette.TEXT, true);
        }
        int markX = left + width - PADDING;
        if (scrollOffset > 0) {
            graphics.drawString(font, MORE_ABOVE, markX, top + TEXT_TOP, Palette.GOLD, true);
        }
        if (scrollOffset + visibleLines < wrapped.size()) {
            // The last line, not a fresh row below it: a centered panel has
            // used every row the height allows.
            graphics.drawString(font, MORE_BELOW, markX,
                    top + TEXT_TOP + (visibleLines - 1) * LINE_HEIGHT, Palette.GOLD, true);
        }
        // The row sits 7 pixels above the panel's bottom edge, in the reserved actions height.
        layoutButtons(view.actions(), left, top + height - BUTTON_HEIGHT - BUTTON_BOTTOM_GAP, width);
        buttons.forEach(button -> drawButton(graphics, font, button, mouseX, mouseY));
        // The pose must be popped so the lift does not carry into later draws.
        graphics.pose().popPose();
    }

    private static void drawButton(GuiGraphics graphics, Font font, Button button, int mouseX, int mouseY) {
        WidgetSprites sprites = button.action().primary()
                ? SkillButton.PRIMARY : SkillButton.PLAIN;
        RenderSystem.enableBlend();
        graphics.blitSprite(sprites.get(true, button.contains(mouseX, mouseY)),
                button.x(), button.y(), button.width(), BUTTON_HEIGHT);
        RenderSystem.disableBlend();
        graphics.drawCenteredString(font, button.action().label(),
                button.x() + button.width() / 2, button.y() + 5, Palette.TEXT);
    }
}
