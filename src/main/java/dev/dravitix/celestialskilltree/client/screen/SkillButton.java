package dev.dravitix.celestialskilltree.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dravitix.celestialskilltree.client.render.Palette;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/// A nine-slice button: the frame sprite is drawn stretched, so one set of
/// assets serves every size.
final class SkillButton extends Button {
    static final WidgetSprites PLAIN =
            new WidgetSprites(
                    HudSprites.BUTTON, HudSprites.BUTTON_DISABLED, HudSprites.BUTTON_HIGHLIGHTED);
    static final WidgetSprites PRIMARY =
            new WidgetSprites(
                    HudSprites.BUTTON_PRIMARY, HudSprites.BUTTON_DISABLED, HudSprites.BUTTON_PRIMARY_HIGHLIGHTED);

    /// The variant for buying points.
    static final WidgetSprites BUY =
            new WidgetSprites(
                    HudSprites.BUTTON_BUY, HudSprites.BUTTON_BUY_DISABLED, HudSprites.BUTTON_BUY_HIGHLIGHTED);

    /// Pixel height of a font glyph.
    private static final int TEXT_HEIGHT = 8;

    /// How far an inactive button's glyph is dimmed.
    private static final float INACTIVE_ICON_SHADE = 0.45f;

    private final WidgetSprites sprites;

    /// When set, the button is drawn as this bitmap instead of its message.
    private ResourceLocation icon;

    SkillButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        // Defaults to the plain sprite set.
        this(x, y, width, height, message, onPress, PLAIN);
    }

    SkillButton(int x, int y, int width, int height, Component message, OnPress onPress,
            WidgetSprites sprites) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.sprites = sprites;
    }

    /// A square button that carries a bitmap instead of a label.
    static SkillButton icon(int x, int y, int size, ResourceLocation icon, Component tip,
            OnPress onPress) {
        // The tip becomes the message, which is not drawn while an icon is set but is still what
        // the button reports.
        SkillButton button = new SkillButton(x, y, size, size, tip, onPress);
        button.icon = icon;
        return button;
    }

    /// Swaps the bitmap the button shows in place.
    void setIcon(ResourceLocation icon) {
        // Passing null makes the button draw its message again.
        this.icon = icon;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        RenderSystem.enableBlend();
        // The sprite set picks its disabled or highlighted frame from active and hover or focus.
        graphics.blitSprite(sprites.get(active, isHoveredOrFocused()), getX(), getY(), width, height);
        if (icon == null) {
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(),
                    getX() + width / 2, getY() + (height - TEXT_HEIGHT) / 2,
                    active ? Palette.TEXT : Palette.textDim());
        } else {
            // An inactive glyph is dimmed.
            float shade = active ? 1f : INACTIVE_ICON_SHADE;
            // The tint applies to every blit until reset, so it must wrap only the icon.
            graphics.setColor(shade, shade, shade, 1f);
            graphics.blitSprite(icon, getX() + (width - HudSprites.ICON_SIZE) / 2,
                    getY() + (height - HudSprites.ICON_SIZE) / 2,
                    HudSprites.ICON_SIZE, HudSprites.ICON_SIZE);
            // Resets the tint so later draws are not dimmed.
            graphics.setColor(1f, 1f, 1f, 1f);
        }
        RenderSystem.disableBlend();
    }
}
