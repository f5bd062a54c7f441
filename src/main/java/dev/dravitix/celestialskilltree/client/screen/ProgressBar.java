package dev.dravitix.celestialskilltree.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.client.render.Palette;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/// The points indicator: progress of the balance toward the next point.
final class ProgressBar {
    /// Longest the percentage can read, for reserving its width up front.
    static final String WIDEST_LABEL = "100%";

    /// Thickness of the gauge track.
    private static final int TRACK_HEIGHT = 5;

    /// Inset of the fill from the track.
    private static final int FILL_INSET = 1;

    /// Gap between the gauge and its percentage.
    private static final int LABEL_GAP = 4;

    /// Pixel height of a font glyph.
    private static final int TEXT_HEIGHT = 8;

    /// Wrap width for the hover breakdown.
    private static final int TOOLTIP_WIDTH = 220;

    private ProgressBar() {
    }

    /// How far through the next Point of Progress the balance has carried.
    static void render(GuiGraphics graphics, Font font, int left, int right, int centerY,
            int mouseX, int mouseY) {
        PlayerSkillState state = ClientSkillState.state().orElse(null);
        // A fixture has no local player either; its state is used as is.
        boolean hasBalance = Minecraft.getInstance().player != null
                || ClientSkillState.isFixture();
        // Nothing is drawn without a skill state, or without a player outside a fixture.
        if (state == null || !hasBalance) {
            return;
        }
        Payloads.Economy economy = ClientSkillState.economy();
        long balance = ClientSkillState.xpBalance();
        // At the point limit, the bar reads full and shows "maximum" instead of a percentage.
        boolean atLimit = state.purchasedPoints() >= economy.pointLimit();

        double fraction = atLimit
                ? 1.0
                : Math.min(1.0, (double) balance / Math.max(1, economy.nextPointCost()));
        Component progress = atLimit
                ? GuiText.of("maximum")
                : Component.literal((int) Math.floor(fraction * 100) + "%");
        // Reserving the widest label keeps the track from shifting as the percentage changes
        // width.
        int trackRight = right - font.width(WIDEST_LABEL) - LABEL_GAP;
        drawTrack(graphics, left, trackRight, centerY - TRACK_HEIGHT / 2, fraction);
        graphics.drawString(font, progress, trackRight + LABEL_GAP,
                centerY - TEXT_HEIGHT / 2, Palette.GOLD, true);

        // The hover band reaches one glyph height above and below the center line.
        boolean hovered = mouseX >= left && mouseX < right && Math.abs(mouseY - centerY) <= TEXT_HEIGHT;
        if (hovered) {
            Component tooltip = atLimit
                    ? GuiText.of("bar_tooltip_max", economy.pointLimit())
                    : GuiText.of("bar_tooltip", GuiText.number(balance),
                            GuiText.number(economy.nextPointCost()), state.purchasedPoints());
            TooltipPanel.render(graphics, font, font.split(tooltip, TOOLTIP_WIDTH), mouseX, mouseY);
        }
    }

    private static void drawTrack(GuiGraphics graphics, int left, int right, int top, double fraction) {
        RenderSystem.enableBlend();
        graphics.blitSprite(HudSprites.XP_TRACK, left, top, right - left, TRACK_HEIGHT);
        int innerWidth = right - left - FILL_INSET * 2;
        // For example, an inner width of 98 at 0.75 rounds 73.5 up to 74.
        int filled = (int) Math.round(innerWidth * fraction);
        // A zero-width fill is skipped rather than blitted.
        if (filled > 0) {
            graphics.blitSprite(HudSprites.XP_FILL,
                    left + FILL_INSET, top + FILL_INSET, filled, TRACK_HEIGHT - FILL_INSET * 2);
        }
        RenderSystem.disableBlend();
    }
}
