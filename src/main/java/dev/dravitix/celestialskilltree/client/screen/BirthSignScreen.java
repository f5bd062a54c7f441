package dev.dravitix.celestialskilltree.client.screen;

import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.client.render.BackgroundRenderer;
import dev.dravitix.celestialskilltree.client.render.ConstellationGlyph;
import dev.dravitix.celestialskilltree.client.render.LineBatch;
import dev.dravitix.celestialskilltree.client.render.Shapes;
import dev.dravitix.celestialskilltree.config.ClientConfig;
import dev.dravitix.celestialskilltree.graph.SkillSign;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The birth sign panorama: the world's signs on a revolving wheel, each drawn as its
 * constellation figure ({@link ConstellationGlyph}), with the player's own sign highlighted
 * on the wheel and shown large at its hub.
 */
public final class BirthSignScreen extends Screen {
    private static final int NIGHT_TINT = 0xB0140A24;

    // Chosen sign: gilt stars and a breathing halo.
    private static final int OWN_COLOR = 0xFFF3D15C;
    private static final int OWN_LINE = 0xFFD28C2E;
    private static final int OTHER_COLOR = 0xFFB9C6E8;
    private static final int OTHER_LINE = 0x805B6A9A;
    private static final int HOVER_COLOR = 0xFF7FD6E8;
    private static final int RING_COLOR = 0xFF6F5BA8;
    private static final int TICK_COLOR = 0x80A977DC;
    private static final int TEXT_COLOR = 0xFFE9E3D8;

    private static final double WHEEL_FRACTION = 0.30;
    /** The figure's half-extent as a fraction of the wheel radius. */
    private static final double GLYPH_FRACTION = 0.13;
    /** The chosen sign's figure size at the hub, as a fraction of the wheel radius. */
    private static final double CENTER_GLYPH_FRACTION = 0.30;
    private static final double RING_GAP_FRACTION = 0.22;
    /** Slow drift of the tick ring, radians/second. */
    private static final double DRIFT_RADIANS_PER_SECOND = 0.05;
    /** Radial ticks around the outer ring. */
    private static final int TICKS = 72;
    private static final int BUTTON_WIDTH = 90;
    private static final int BUTTON_HEIGHT = 20;
    private static final float TITLE_SCALE = 1.5f;
    private static final int TOOLTIP_WIDTH = 200;

    // Distance of each name label below its figure, as a multiple of the figure size.
    private static final double LABEL_DROP_FRACTION = 1.25;

    private final Screen parent;
    /** When the panorama opened; its age drives the wheel's drift and the chosen halo. */
    private final long openedAt = Util.getMillis();
    /** Tooltip line layout cache, so word-wrapping is only redone when the hovered sign changes. */
    private String tooltipFor;
    private List<FormattedCharSequence> tooltipLines = List.of();

    public BirthSignScreen(Screen parent) {
        super(GuiText.of("sign.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(new SkillButton(
                (width - BUTTON_WIDTH) / 2, height - BUTTON_HEIGHT - 8,
                BUTTON_WIDTH, BUTTON_HEIGHT,
                GuiText.of("back"), b -> onClose()));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Open-relative clock feeding the drift and halo; frozen under reduced motion. */
    private double seconds() {
        // Returning 0 stops the tick drift and fixes the halo at half breath.
        return ClientConfig.REDUCED_MOTION.get()
                ? 0
                : (Util.getMillis() - openedAt) / 1000.0;
    }

    /** Vertical center of the wheel, slightly below the screen's middle. */
    private double centerY() {
        // Two pixels below the middle.
        return height / 2.0 + 2;
    }

    private double wheelRadius() {
        // 30% of the shorter side: a 320x240 screen gives a radius of 72.
        return Math.min(width, height) * WHEEL_FRACTION;
    }

    // ---- the wheel's contents ----

    private static Optional<String> ownSign() {
        return ClientSkillState.state().flatMap(PlayerSkillState::sign);
    }

    /** One wheel entry: a sign transported to its screen position. */
    private record Placed(String signId, double x, double y) {
    }

    /** Wheel positions for the world's signs, rotated so the player's own sign sits at the top. */
    private List<Placed> placedSigns() {
        List<String> signs = ClientSkillState.worldRules().signIds();
        // indexOf gives -1 for a sign missing from the list; clamping to 0 puts the first sign on
        // top then, as it does when no sign is chosen.
        int own = Math.max(0, ownSign().map(signs::indexOf).orElse(0));
        List<Placed> placed = new ArrayList<>();
        for (int i = 0; i < signs.size(); i++) {
            // -π/2 is straight up because screen y grows downward. With 4 signs and own = 1, sign
            // 1 sits at the top and sign 2 at angle 0, on the right. An empty list skips the loop,
            // so the division never runs with size 0.
            double angle = -Math.PI / 2 + (i - own) * 2 * Math.PI / signs.size();
            placed.add(new Placed(
                    signs.get(i),
                    width / 2.0 + Math.cos(angle) * wheelRadius(),
                    centerY() + Math.sin(angle) * wheelRadius()));
        }
        return placed;
    }

    private Optional<Placed> hovered(List<Placed> placed, int mouseX, int mouseY) {
        // Reach is 1.3 times the figure's half-extent; where reaches overlap, the closest centre
        // wins.
        double reach = wheelRadius() * GLYPH_FRACTION * 1.3;
        return placed.stream()
                .filter(p -> Math.hypot(mouseX - p.x(), mouseY - p.y()) <= reach)
                .min(Comparator.comparingDouble(p -> Math.hypot(mouseX - p.x(), mouseY - p.y())));
    }

    // ---- rendering ----

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        BackgroundRenderer.render(graphics, width, height, 0, 0, seconds());
        graphics.fill(0, 0, width, height, NIGHT_TINT);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn here first, so the wheel, labels and tooltip paint over them.
        super.render(graphics, mouseX, mouseY, partialTick);

        List<Placed> placed = placedSigns();
        Optional<Placed> hovered = hovered(placed, mouseX, mouseY);

        graphics.drawCenteredString(font,
                title.copy().withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                width / 2, 8, TEXT_COLOR);
        graphics.drawCenteredString(font,
                GuiText.of("sign.permanent").withStyle(ChatFormatting.GRAY),
                width / 2, 8 + 12, TEXT_COLOR);

        drawWheel(graphics, placed, hovered);
        drawLabels(graphics, placed);
        drawCenter(graphics);

        // The tooltip comes last so it stays above the wheel and the hub.
        hovered.ifPresent(p -> TooltipPanel.render(graphics, font, tooltipLines(p.signId()), mouseX, mouseY));
    }

    /** Each wheel figure's name below it; yours in gold, the others in gray. */
    private void drawLabels(GuiGraphics graphics, List<Placed> placed) {
        String own = ownSign().orElse("");
        // With radius 72 the drop is 72 * 0.13 * 1.25 = 11.7, truncated to 11 px.
        int dropPx = (int) (wheelRadius() * GLYPH_FRACTION * LABEL_DROP_FRACTION);
        for (Placed p : placed) {
            boolean chosen = p.signId().equals(own);
            graphics.drawCenteredString(font,
                    Component.translatable(SkillSign.nameKey(p.signId()))
                            .withStyle(chosen ? ChatFormatting.GOLD : ChatFormatting.GRAY),
                    (int) p.x(), (int) p.y() + dropPx, TEXT_COLOR);
        }
    }

    private List<FormattedCharSequence> tooltipLines(String signId) {
        // The cache is keyed on the sign id alone, so lines re-wrap only when a different sign is
        // hovered.
        if (!signId.equals(tooltipFor)) {
            tooltipFor = signId;
            tooltipLines = font.split(tooltip(signId), TOOLTIP_WIDTH);
        }
        return tooltipLines;
    }

    private void drawWheel(GuiGraphics graphics, List<Placed> placed, Optional<Placed> hovered) {
        double radius = wheelRadius();
        double cx = width / 2.0;
        double spin = seconds() * DRIFT_RADIANS_PER_SECOND;

        LineBatch batch = new LineBatch(graphics);
        Shapes.ring(batch, cx, centerY(), radius * (1 + RING_GAP_FRACTION), 1.5f, RING_COLOR);
        Shapes.ring(batch, cx, centerY(), radius * (1 - RING_GAP_FRACTION), 1.0f, RING_COLOR);

        // Ticks on the outer ring — every sixth one longer — turning with the drift.
        for (int i = 0; i < TICKS; i++) {
            double angle = spin + i * Math.PI * 2 / TICKS;
            // i % 6 == 0 lengthens 12 of the 72 ticks, one every 30 degrees.
            double extra = i % 6 == 0 ? 0.06 : 0.025;
            Shapes.spoke(batch, cx, centerY(), angle,
                    radius * (1 + RING_GAP_FRACTION),
                    radius * (1 + RING_GAP_FRACTION + extra),
                    1.0f, TICK_COLOR);
        }

        String own = ownSign().orElse("");
        for (Placed p : placed) {
            boolean isOwn = p.signId().equals(own);
            // Placed is a record, so this matches by value, not identity.
            boolean isHover = hovered.filter(p::equals).isPresent();
            int lineColor = isOwn ? OWN_LINE : OTHER_LINE;
            // The own colour wins over hover, so hovering your own figure does not recolour it.
            int starColor = isOwn ? OWN_COLOR : (isHover ? HOVER_COLOR : OTHER_COLOR);
            if (isOwn) {
                // breathe swings 0..1 with a period of π seconds. The halo radius runs 1.45–1.53
                // half-extents and its alpha runs 0.5–0.9.
                double breathe = 0.5 + 0.5 * Math.sin(seconds() * 2.0);
                Shapes.ring(batch, p.x(), p.y(),
                        radius * GLYPH_FRACTION * (1.45 + 0.08 * breathe), 2.0f,
                        Shapes.withAlpha(OWN_COLOR, 0.5 + 0.4 * breathe));
            }
            ConstellationGlyph.of(p.signId()).draw(batch, p.x(), p.y(),
                    radius * GLYPH_FRACTION, lineColor, starColor, seconds());
        }
        // Rings, ticks, halo and figures all go out in this one flush.
        batch.draw();
    }

    private void drawCenter(GuiGraphics graphics) {
        Optional<String> own = ownSign();
        int cx = width / 2;
        int y = (int) centerY();
        if (own.isEmpty()) {
            graphics.drawCenteredString(font, GuiText.of("sign.none"), cx, y, TEXT_COLOR);
            return;
        }
        // The chosen figure stands large at the wheel's hub; name in gold, description beneath.
        LineBatch batch = new LineBatch(graphics);
        double glyphRadius = wheelRadius() * CENTER_GLYPH_FRACTION;
        // The figure is raised 0.55 of its size above the hub, and the name sits the same distance
        // below it.
        ConstellationGlyph.of(own.get()).draw(batch, cx, y - glyphRadius * 0.55,
                glyphRadius, OWN_LINE, OWN_COLOR, seconds());
        batch.draw();
        int textY = (int) (y + glyphRadius * 0.55);
        graphics.pose().pushPose();
        // Translating before scaling keeps the 1.5x name centred on cx. Scaling first would also
        // push it away from the origin.
        graphics.pose().translate(cx, textY, 0);
        graphics.pose().scale(TITLE_SCALE, TITLE_SCALE, 1f);
        graphics.drawCenteredString(font,
                Component.translatable(SkillSign.nameKey(own.get())).withStyle(ChatFormatting.GOLD),
                0, 0, TEXT_COLOR);
        graphics.pose().popPose();
        // 16 px clears the scaled name, which is about 9 * 1.5 = 13.5 px tall.
        graphics.drawCenteredString(font, description(own.get()), cx, textY + 16, TEXT_COLOR);
    }

    private static Component tooltip(String signId) {
        boolean own = ownSign().filter(signId::equals).isPresent();
        return Component.empty()
                .append(Component.translatable(SkillSign.nameKey(signId))
                        .withStyle(own ? ChatFormatting.GOLD : ChatFormatting.AQUA))
                .append("\n").append(description(signId))
                .append("\n").append(GuiText.of(own ? "sign.yours" : "sign.other")
                        .withStyle(ChatFormatting.GRAY));
    }

    private static Component description(String signId) {
        return Component.translatable(ClientSkillState.worldRules().signDescriptionKey(signId))
                .withStyle(ChatFormatting.GREEN);
    }
}
