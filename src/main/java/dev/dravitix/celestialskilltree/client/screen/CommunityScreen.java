/*
 * Draws the community progression view over the sky background and lets the player donate XP
 * toward the shared world goal. init lays out four buttons in one bottom row and registers
 * onResult with ClientSkillState, and removed clears those listeners again. Each tick reads the
 * world rules and the player's balance to enable or grey out the donation buttons and to relabel
 * the all-in button while it is armed. Each frame, render reads the same rules to light the path
 * up to CommunityProgress.pathFraction, place stars and labels through pathPoint, print a summary,
 * and show a tooltip for the hovered star. Donations are sent through ClientRequests, and their
 * results come back through onResult, which shows them for a few seconds.
 */
package dev.dravitix.celestialskilltree.client.screen;

import dev.dravitix.celestialskilltree.client.ClientRequests;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.client.render.BackgroundRenderer;
import dev.dravitix.celestialskilltree.client.render.LineBatch;
import dev.dravitix.celestialskilltree.client.render.Shapes;
import dev.dravitix.celestialskilltree.config.ClientConfig;
import dev.dravitix.celestialskilltree.graph.CommunityTier;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.CommunityProgress;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The community progression screen: a star path across the sky.
 *
 * <p>Every world-wide tier is a star on the path: reached stars shine gold with a
 * pulsing ring, the next tier to unlock is highlighted, and sparks ride the filled
 * part of the path, which grows as the community approaches the shared goal.
 *
 * <p>XP is contributed with per-press donations sent to the server; donations are
 * irreversible.
 */
public final class CommunityScreen extends Screen {

    /**
     * Colors are ARGB ints. The tint has partial alpha so the sky still shows through, and the
     * glow is faint so it only haloes the bright line drawn over it.
     */
    private static final int EMBER_TINT = 0xA61C0E04;
    private static final int UNLIT_PATH = 0xFF4A3A28;
    private static final int LIT_GLOW = 0x55F3D15C;
    private static final int LIT_PATH = 0xFFF3D15C;
    private static final int LIT_CORE = 0xFFFFF6D6;
    private static final int UNLIT_STAR = 0xFF8A7A66;
    private static final int NEXT_STAR = 0xFF7FD6E8;
    private static final int TEXT_COLOR = 0xFFE9E3D8;

    /** Resolution of the path's polyline. */
    private static final int PATH_SAMPLES = 64;

    /** Progress sparks riding the filled path. */
    private static final int MOTES = 9;
    /**
     * Fraction of the lit path a mote covers per second, so each mote laps the lit part in about
     * 8.3 seconds (1 / 0.12).
     */
    private static final double MOTE_SPEED = 0.12;

    /** Path geometry, as fractions of the screen. */
    private static final double LEFT_FRACTION = 0.13;
    /**
     * Screen y grows downward, so the path climbs from 60% of the height at its left end up to 22%
     * at its right end.
     */
    private static final double RIGHT_FRACTION = 0.87;
    private static final double BOTTOM_FRACTION = 0.60;
    private static final double TOP_FRACTION = 0.22;

    /** Star metrics, in screen pixels. */
    private static final double STAR_SIZE = 7.0;
    /**
     * Euclidean radius in pixels around a star's centre within which the cursor opens that star's
     * tooltip.
     */
    private static final double HOVER_REACH = 14.0;

    /**
     * Caps the button width; the layout in init shrinks buttons below this on narrow screens.
     * BUTTON_COUNT must match the four buttons init adds, or the row is no longer centred.
     */
    private static final int MAX_BUTTON_WIDTH = 86;
    private static final int SIDE_MARGIN = 8;
    private static final int BUTTON_COUNT = 4;
    // A second press within this window commits the all-in donation;
    // the first press only arms it.
    private static final long CONFIRM_WINDOW_MILLIS = 3000L;

    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 6;

    /** Default chunk of a single donation. */
    private static final int SMALL_DONATION = 100;
    private static final int LARGE_DONATION = 1_000;

    /** How long the last transaction result lingers below the progress readout. */
    private static final long MESSAGE_MILLIS = 4_000L;

    /** The title's draw scale (applied around its anchor point). */
    private static final float TITLE_SCALE = 1.5F;
    /**
     * Wrap width in pixels handed to font.split for the tier tooltip.
     */
    private static final int TOOLTIP_WIDTH = 200;

    /**
     * Screen-pixel position on the path.
     */
    private record Point(double x, double y) {}

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Start of the animation clock read by seconds().
     */
    private final long openedAt = Util.getMillis();
    /**
     * The three donate buttons, the all-in one included but not Back, so tick can switch them on
     * and off together.
     */
    private final List<Button> donationButtons = new ArrayList<>();
    private Button donateAllButton;

    // Deadline until which a press of the all-in button commits; zero while disarmed.
    private long donateAllArmedUntil;
    /**
     * Last transaction result; null until the first result arrives.
     */
    private Component message;
    /**
     * Until this time drawSummary shows message in place of the irreversibility warning.
     */
    private long messageUntil;

    public CommunityScreen(Screen parent) {
        super(GuiText.of("community.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Results go to onResult; the second listener is a no-op.
        ClientSkillState.setListeners(this::onResult, () -> { });
        // Cleared so that running init again rebuilds the list from scratch and keeps no buttons
        // from an earlier layout.
        donationButtons.clear();

        // Example at width 400: (400 - 16 - 18) / 4 = 91, capped to 86. At width 300: 266 / 4 =
        // 66.
        int buttonWidth = Math.min(MAX_BUTTON_WIDTH, (width - SIDE_MARGIN * 2 - BUTTON_GAP * 3) / BUTTON_COUNT);
        int step = buttonWidth + BUTTON_GAP;
        // The row spans step * 4 minus the trailing gap. At width 400 that is 92 * 4 - 6 = 362, so
        // left = (400 - 362) / 2 = 19.
        int left = (width - (step * BUTTON_COUNT - BUTTON_GAP)) / 2;
        int y = height - BUTTON_HEIGHT - SIDE_MARGIN;
        addDonationButton(left, y, buttonWidth,
                GuiText.of("community.donate", GuiText.number(SMALL_DONATION)), SMALL_DONATION);
        addDonationButton(left + step, y, buttonWidth,
                GuiText.of("community.donate", GuiText.number(LARGE_DONATION)), LARGE_DONATION);
        // Third slot. Its press goes through donateAll, so the first click only arms it.
        donateAllButton = addRenderableWidget(new SkillButton(left + step * 2, y, buttonWidth, BUTTON_HEIGHT,
                GuiText.of("community.donate_all"), button -> donateAll()));
        donateAllButton.setTooltip(Tooltip.create(GuiText.of("community.donate_all_tooltip")));
        // Listed with the donate buttons so tick greys it out under the same conditions.
        donationButtons.add(donateAllButton);
        Button back = addRenderableWidget(new SkillButton(left + step * 3, y, buttonWidth, BUTTON_HEIGHT,
                GuiText.of("back"), button -> onClose()));
        back.setTooltip(Tooltip.create(GuiText.of("back_tooltip")));
    }

    /**
     * Adds one fixed-amount donate button with a tooltip naming the amount, and records it for
     * tick.
     */
    private void addDonationButton(int x, int y, int buttonWidth, Component label, int amount) {
        Button button = addRenderableWidget(
                new SkillButton(x, y, buttonWidth, BUTTON_HEIGHT, label, btn -> donate(amount)));
        button.setTooltip(Tooltip.create(
                GuiText.of("community.donate_tooltip", GuiText.number(amount))));
        donationButtons.add(button);
    }

    /**
     * Two-press confirm. A press at t=10000 arms the button until 13000; a second press at 12000
     * disarms it and sends Integer.MAX_VALUE as the amount. A press at 13500 finds the window
     * lapsed and re-arms the button until 16500 instead of committing.
     */
    private void donateAll() {
        if (Util.getMillis() < donateAllArmedUntil) {
            donateAllArmedUntil = 0L;
            donate(Integer.MAX_VALUE);
        } else {
            donateAllArmedUntil = Util.getMillis() + CONFIRM_WINDOW_MILLIS;
        }
    }

    @Override
    public void removed() {
        // Detaches onResult so results stop reaching this screen once it is gone.
        ClientSkillState.clearListeners();
        super.removed();
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing the GUI.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Sends the irreversible per-press donation to the server. */
    void donate(int amount) {
        // Sends nothing while another request awaits its result. When ClientSkillState has no
        // state, the Optional is empty and nothing is sent either.
        if (ClientSkillState.requestInFlight()) {
            return;
        }
        ClientSkillState.state().ifPresent(state ->
                ClientRequests.send(new Payloads.DonateXp(ClientRequests.newRequest(), state.stateRevision(), amount)));
    }

    private void onResult(Payloads.TransactionResult result) {
        // Green on success, red otherwise; the result stays visible for MESSAGE_MILLIS.
        message = ClientSkillState.message(result)
                .withStyle(result.ok() ? ChatFormatting.GREEN : ChatFormatting.RED);
        messageUntil = Util.getMillis() + MESSAGE_MILLIS;
    }

    @Override
    public void tick() {
        super.tick();
        var rules = ClientSkillState.worldRules();
        // Donating needs no request in flight, a positive balance, and community XP still below
        // the goal.
        boolean canDonate = !ClientSkillState.requestInFlight()
                && ClientSkillState.xpBalance() > 0
                && rules.communityXp() < CommunityProgress.goal(rules.thresholds());
        // Reaching the goal also greys out the all-in button.
        donationButtons.forEach(button -> button.active = canDonate);

        // The button relabels while armed and reverts when the window lapses unclicked.
        boolean armed = Util.getMillis() < donateAllArmedUntil;
        // Yellow confirm label while armed. Once the deadline passes, the next tick restores the
        // plain label.
        donateAllButton.setMessage(GuiText.of(armed ? "community.donate_all_confirm" : "community.donate_all")
                .withStyle(armed ? ChatFormatting.YELLOW : ChatFormatting.RESET));
    }

    /**
     * Under reduced motion the clock stays at 0, which freezes every animation at its first frame;
     * for example, star pulse = 0.5 + 0.5 * sin(0) = 0.5.
     */
    private double seconds() {
        return ClientConfig.REDUCED_MOTION.get()
                ? 0.0
                : (Util.getMillis() - openedAt) / 1000.0;
    }

    /**
     * x moves linearly with the fraction, while y follows rise = 1 - (1 - f)^2. At f = 0.5 on a
     * 400x240 screen: x = 400 * (0.13 + 0.74 * 0.5) = 200, rise = 0.75, and y = 240 * (0.60 - 0.38
     * * 0.75) = 75.6.
     */
    private Point pathPoint(double fraction) {
        double x = width * (LEFT_FRACTION + (RIGHT_FRACTION - LEFT_FRACTION) * fraction);
        double rise = 1.0 - (1.0 - fraction) * (1.0 - fraction); // ease-out climb
        return new Point(x, height * (BOTTOM_FRACTION - (BOTTOM_FRACTION - TOP_FRACTION) * rise));
    }

    /** Where tier {@code index} lands on the path (the i-th star of n). */
    private Point tierPoint(int index, int tierCount) {
        // Uses (index + 1) / n so the last tier ends the path and no star sits on the origin
        // sparkle. With 4 tiers the fractions are 0.25, 0.5, 0.75 and 1.0.
        return pathPoint((index + 1) / (double) tierCount);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        BackgroundRenderer.render(graphics, width, height, 0.0, 0.0, seconds());
        // Warm tint laid over the animated background.
        graphics.fill(0, 0, width, height, EMBER_TINT);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Everything drawn after this lands on top of what super.render painted, the buttons
        // included.
        super.render(graphics, mouseX, mouseY, partialTick);

        var rules = ClientSkillState.worldRules();
        List<Payloads.TierInfo> tiers = rules.communityTiers();
        double filled = CommunityProgress.pathFraction(rules.thresholds(), rules.communityXp());

        drawTitle(graphics);
        // With no tiers, only the title and a notice appear; the path, summary and tooltip are
        // skipped.
        if (tiers.isEmpty()) {
            graphics.drawCenteredString(font, GuiText.of("community.none"), width / 2, height / 2, TEXT_COLOR);
            return;
        }

        drawPath(graphics, tiers, rules.communityXp(), filled);
        drawLabels(graphics, tiers, rules.communityXp());
        drawSummary(graphics, rules);
        // Drawn last so the tooltip covers the stars and labels.
        drawTierTooltip(graphics, tiers, mouseX, mouseY);
    }

    private void drawTitle(GuiGraphics graphics) {
        // Push and pop keep the translate and scale from affecting later draws. The string is
        // drawn at 0,0 so it centres on the anchor (width / 2, 10) and scales around it.
        graphics.pose().pushPose();
        graphics.pose().translate(width / 2.0F, 10, 0);
        graphics.pose().scale(TITLE_SCALE, TITLE_SCALE, 1);
        graphics.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD), 0, 0, TEXT_COLOR);
        graphics.pose().popPose();
    }

    private void drawPath(GuiGraphics graphics, List<Payloads.TierInfo> tiers, long communityXp, double filled) {
        // Every shape is queued in this batch, and nothing shows until batch.draw() at the end.
        LineBatch batch = new LineBatch(graphics);

        // The path: a dim base line, with a glow and a bright line over the filled part.
        for (int i = 0; i < PATH_SAMPLES; i++) {
            double start = i / (double) PATH_SAMPLES;
            double end = (i + 1) / (double) PATH_SAMPLES;
            Point a = pathPoint(start);
            Point b = pathPoint(end);
            batch.segment(a.x(), a.y(), b.x(), b.y(), 2.0F, UNLIT_PATH);
            if (start < filled) {
                Point fillEnd = pathPoint(Math.min(end, filled));
                batch.segment(a.x(), a.y(), fillEnd.x(), fillEnd.y(), 7.0F, LIT_GLOW);
                batch.segment(a.x(), a.y(), fillEnd.x(), fillEnd.y(), 3.0F, LIT_PATH);
            }
        }

        // Spark motes riding the filled path.
        drawMotes(batch, filled);

        // A sparkle marks the start of the path.
        Point origin = pathPoint(0);
        Shapes.sparkle(batch, origin.x(), origin.y(), 4.2, LIT_PATH);

        for (int i = 0; i < tiers.size(); i++) {
            // Reached when community XP meets the tier's requirement. The star whose index equals
            // unlockedCount is flagged next; if a star is both reached and next, drawTierStar's
            // reached branch wins.
            drawTierStar(batch, tierPoint(i, tiers.size()),
                    communityXp >= tiers.get(i).xpRequired(),
                    i == CommunityProgress.unlockedCount(ClientSkillState.worldRules().thresholds(), communityXp));
        }

        batch.draw();
    }

    private void drawMotes(LineBatch batch, double filled) {
        // No motes while nothing is lit or under reduced motion.
        if (filled <= 0 || ClientConfig.REDUCED_MOTION.get()) {
            return;
        }
        for (int i = 0; i < MOTES; i++) {
            // Motes start 1/9 of a lap apart and are scaled by filled so they stay on the lit
            // part. Example at 5 s for mote 3: 0.6 + 0.333 gives 0.933 of the lit length.
            double travel = (seconds() * MOTE_SPEED + i / (double) MOTES) % 1.0;
            Point at = pathPoint(travel * filled);
            // Staggered twinkle above the path.
            double bob = Math.sin(seconds() * 3.0 + i * 2.1) * 3.0;
            Shapes.sparkle(batch, at.x(), at.y() - 5.0 + bob, 1.8, LIT_CORE);
        }
    }

    private void drawTierStar(LineBatch batch, Point point, boolean reached, boolean next) {
        // Oscillates between 0 and 1 with a period of about 2.6 s (2π / 2.4).
        double pulse = 0.5 + 0.5 * Math.sin(seconds() * 2.4);
        if (reached) {
            // A pulsing ring, plus a bright core.
            Shapes.ring(batch, point.x(), point.y(), STAR_SIZE * (1.7 + 0.25 * pulse), 2.0F,
                    Shapes.withAlpha(LIT_PATH, 0.35 + 0.30 * pulse));
            Shapes.sparkle(batch, point.x(), point.y(), STAR_SIZE * 1.5, LIT_PATH);
            Shapes.sparkle(batch, point.x(), point.y(), STAR_SIZE * 0.7, LIT_CORE);
        } else {
            // The next star pulses cyan between alpha 0.6 and 1.0, while other unreached stars
            // stay static grey.
            int color = next
                    ? Shapes.withAlpha(NEXT_STAR, 0.6 + 0.4 * pulse)
                    : UNLIT_STAR;
            Shapes.ring(batch, point.x(), point.y(), STAR_SIZE, 1.5F, color);
            Shapes.sparkle(batch, point.x(), point.y(), STAR_SIZE * 0.45, color);
        }
    }

    private void drawLabels(GuiGraphics graphics, List<Payloads.TierInfo> tiers, long communityXp) {
        for (int i = 0; i < tiers.size(); i++) {
            Payloads.TierInfo tier = tiers.get(i);
            Point point = tierPoint(i, tiers.size());
            boolean reached = communityXp >= tier.xpRequired();
            // Name 16 px below the star's centre and required XP 27 px below, gold and green once
            // reached.
            graphics.drawCenteredString(font,
                    Component.translatable(CommunityTier.nameKey(tier.id()))
                            .withStyle(reached ? ChatFormatting.GOLD : ChatFormatting.GRAY),
                    (int) point.x(), (int) point.y() + 16, TEXT_COLOR);
            graphics.drawCenteredString(font,
                    GuiText.of("community.xp_amount", grouped(tier.xpRequired()))
                            .withStyle(reached ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY),
                    (int) point.x(), (int) point.y() + 27, TEXT_COLOR);
        }
    }

    private void drawSummary(GuiGraphics graphics, Payloads.WorldRules rules) {
        var thresholds = rules.thresholds();
        int top = (int) (height * BOTTOM_FRACTION) + 46;
        graphics.drawCenteredString(font,
                GuiText.of("community.progress", grouped(rules.communityXp()),
                        grouped(CommunityProgress.goal(thresholds)),
                        CommunityProgress.unlockedCount(thresholds, rules.communityXp()),
                        thresholds.size()),
                width / 2, top, TEXT_COLOR);
        graphics.drawCenteredString(font,
                GuiText.of("community.balance", grouped(ClientSkillState.xpBalance()))
                        .withStyle(ChatFormatting.YELLOW),
                width / 2, top + 11, TEXT_COLOR);
        // The last result replaces the irreversibility warning only while it is fresh.
        boolean showMessage = message != null && Util.getMillis() < messageUntil;
        graphics.drawCenteredString(font,
                showMessage ? message : GuiText.of("community.irreversible").withStyle(ChatFormatting.RED),
                width / 2, top + 22, TEXT_COLOR);
    }

    private void drawTierTooltip(GuiGraphics graphics, List<Payloads.TierInfo> tiers, int mouseX, int mouseY) {
        for (int i = 0; i < tiers.size(); i++) {
            Point point = tierPoint(i, tiers.size());
            // The first star within reach wins, and the return below keeps it to at most one
            // tooltip.
            if (Math.hypot(mouseX - point.x(), mouseY - point.y()) <= HOVER_REACH) {
                Payloads.TierInfo tier = tiers.get(i);
                Component tooltip = Component.empty()
                        .append(Component.translatable(CommunityTier.nameKey(tier.id())).withStyle(ChatFormatting.GOLD))
                        .append("\n")
                        .append(Component.translatable(CommunityTier.descriptionKey(tier.id())).withStyle(ChatFormatting.GREEN))
                        .append("\n")
                        .append(GuiText.of("community.tier_at", grouped(tier.xpRequired())).withStyle(ChatFormatting.GRAY));
                TooltipPanel.render(graphics, font, font.split(tooltip, TOOLTIP_WIDTH), mouseX, mouseY);
                return;
            }
        }
    }

    /** Formats an XP amount for display. */
    private static String grouped(long amount) {
        return GuiText.number(amount);
    }
}
