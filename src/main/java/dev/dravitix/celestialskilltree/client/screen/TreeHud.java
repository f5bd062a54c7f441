/*
 * Builds, lays out and draws the fixed overlays around the tree view. These are a search box with
 * a filter toggle at top left, a column of tool icons below it, a bottom bar with the point count,
 * a buy button and an XP bar, and a confirm/cancel strip above that bar that shows only while a
 * selection is pending. layout must run before any other member, because it creates the widgets
 * and islands that covers, the render methods and update read. Button presses go to the Actions
 * callbacks. updateIfChanged compares a key built from ClientSkillState with the last applied key,
 * and only on a change does it recompute enablement, tooltips and the dock and pending placement.
 * renderIslands draws panel backgrounds, and renderOverlay then draws the text, the progress bar
 * and the points tooltip.
 */
package dev.dravitix.celestialskilltree.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.client.render.Palette;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.RejectReason;
import dev.dravitix.celestialskilltree.progression.XpCurve;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Screen-space chrome: search, tool dock, point pool and pending action. */
final class TreeHud {
    /**
     * Margin between the screen border and every island; it is package-visible, unlike the other
     * metrics.
     */
    static final int EDGE = 6;
    private static final int ISLAND_GAP = 4;
    private static final int PAD = 3;
    private static final int CONTROL = 13;
    /**
     * One control plus padding above and below: 13 + 3 * 2 = 19.
     */
    private static final int ISLAND_HEIGHT = CONTROL + PAD * 2;
    private static final int GAP = 2;
    private static final int SECTION_GAP = 8;
    private static final int ICON_TOP = EDGE - 1;
    private static final int TEXT_TOP = EDGE;
    private static final int CONTENT_LEFT = 5;
    private static final int TEXT_BUTTON_PADDING = 14;
    private static final int MIN_SEARCH_WIDTH = 100;
    private static final int MAX_SEARCH_WIDTH = 170;
    private static final int SEARCH_TEXT_LEFT = 18;
    /**
     * Width kept free inside the search island for the hit counter drawn just left of the filter
     * button.
     */
    private static final int COUNTER_SPACE = 30;
    private static final int ICON_TEXT_GAP = 3;
    /**
     * Only its rendered width is used, so the points section always reserves room for four digits,
     * whatever the current value.
     */
    private static final int POINTS_SAMPLE = 8888;
    private static final int XP_WIDTH = 120;
    private static final int MIN_XP_WIDTH = 50;
    private static final int TOOLTIP_WIDTH = 220;

    /**
     * Callbacks fired by the HUD's widgets. buy receives 1, or the bulk target when shift is held.
     * search receives the query on every text change and again after each filter cycle.
     */
    interface Actions {
        void buy(int amount);

        void toggleStats();

        void confirm();

        void cancel();

        void openCommunity();

        void openSign();

        void toggleHiddenRegion();

        void home();

        void fit();

        void toggleHelp();

        void search(String query);
    }

    /**
     * Half-open bounds: Island(6, 6, 100, 19) contains x from 6 up to but not including 106.
     */
    private record Island(int x, int y, int width, int height) {
        boolean contains(double x, double y) {
            return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
        }
    }

    private final Actions actions;
    private Font font;
    private SkillButton buyButton;
    private SkillButton statsButton, communityButton, signButton, hiddenButton, filterButton;
    private SkillButton confirmButton, cancelButton;
    private List<SkillButton> tools = List.of();
    private EditBox search;
    private SearchFilter filter = SearchFilter.ALL;
    private int width;
    private int height;
    private Island searchIsland;
    private Island dock;
    private Island bottomIsland;
    private Island pendingIsland;
    private int pointsWidth;
    private int xpLeft;
    private int xpRight;
    private int pointsLeft;
    private Component pointsTooltip = Component.empty();
    /**
     * Key last applied by update. The empty list can never equal a real key, which always has nine
     * elements, so resetting it forces the next updateIfChanged to run.
     */
    private List<Object> shown = List.of();

    private static MutableComponent text(String key, Object... arguments) {
        return GuiText.of(key, arguments);
    }

    TreeHud(Actions actions) {
        this.actions = actions;
    }

    EditBox search() { return search; }

    SearchFilter filter() { return filter; }

    int panelTop() {
        return EDGE;
    }

    int messageY() {
        return EDGE + 6;
    }

    /**
     * Only valid after layout. The pending island counts only while the confirm button is visible,
     * so clicks there reach the tree when nothing is pending.
     */
    boolean covers(double x, double y) {
        return searchIsland.contains(x, y) || dock.contains(x, y)
                || bottomIsland.contains(x, y) || confirmButton.visible && pendingIsland.contains(x, y);
    }

    /**
     * Rebuilds every widget and island. The bottom island must precede the pending island, whose y
     * is derived from it. The search text carries over, and the filter field persists across
     * calls. shown is cleared so the fresh buttons get state on the next updateIfChanged.
     */
    void layout(Font font, int width, int height, Consumer<AbstractWidget> add) {
        this.font = font;
        this.width = width;
        this.height = height;
        addSearchIsland(add);
        addDock(add);
        addBottomIsland(add);
        addPendingIsland(add);
        shown = List.of();
    }

    private void addSearchIsland(Consumer<AbstractWidget> add) {
        // A quarter of the screen width, kept within 100..170: width 400 gives 100, width 1000
        // gives 170.
        int searchWidth = Mth.clamp(width / 4, MIN_SEARCH_WIDTH, MAX_SEARCH_WIDTH);
        searchIsland = new Island(EDGE, EDGE, searchWidth, ISLAND_HEIGHT);
        String previous = search == null ? "" : search.getValue();
        // Text starts after the magnifier icon, and its width leaves room for the counter and the
        // filter button; a 100-wide island yields 100 - 18 - 3 - 13 - 30 = 36.
        search = new EditBox(font, searchIsland.x() + SEARCH_TEXT_LEFT, EDGE + 6, searchWidth - SEARCH_TEXT_LEFT
                - ICON_TEXT_GAP - CONTROL - COUNTER_SPACE, 9, text("search"));
        search.setBordered(false);
        search.setTextColor(Palette.TEXT);
        search.setHint(text("search_hint"));
        // Runs before setResponder, so restoring the previous text does not fire actions.search.
        search.setValue(previous);
        search.setResponder(actions::search);
        add.accept(search);
        filterButton = icon(filter.icon(), "filter", this::cycleFilter, add);
        // Right-aligned inside the island: 6 + 100 - 3 - 13 = 90 for a 100-wide island.
        filterButton.setPosition(searchIsland.x() + searchWidth - ICON_TEXT_GAP - CONTROL, EDGE + PAD);
        filterButton.setTooltip(Tooltip.create(filterTooltip()));
    }

    private void addDock(Consumer<AbstractWidget> add) {
        statsButton = icon(HudSprites.STATS, "show_stats", actions::toggleStats, add);
        communityButton = icon(HudSprites.COMMUNITY, "community", actions::openCommunity, add);
        signButton = icon(HudSprites.SIGN, "sign", actions::openSign, add);
        hiddenButton = icon(HudSprites.HIDDEN, "hidden", actions::toggleHiddenRegion, add);
        // List order is the top-to-bottom order in the dock.
        tools = List.of(
                statsButton,
                communityButton,
                signButton,
                hiddenButton,
                icon(HudSprites.HOME, "home", actions::home, add),
                icon(HudSprites.FIT, "fit", actions::fit, add),
                icon(HudSprites.HELP, "help", actions::toggleHelp, add));
        arrangeDock();
    }

    /**
     * Stacks only visible tools, so a hidden one leaves no gap. The dock starts 6 + 19 + 4 = 29
     * and each button adds 13 + 2. With all seven visible the height is 7 * 13 + 6 * 2 + 3 * 2 =
     * 109, because the trailing GAP is removed and bottom padding added.
     */
    private void arrangeDock() {
        int top = EDGE + ISLAND_HEIGHT + ISLAND_GAP, y = top + PAD;
        for (Button button : tools) {
            if (button.visible) {
                button.setPosition(EDGE + PAD, y);
                y += CONTROL + GAP;
            }
        }
        dock = new Island(EDGE, top, CONTROL + PAD * 2, y - GAP + PAD - top);
    }

    private void addBottomIsland(Consumer<AbstractWidget> add) {
        pointsWidth = HudSprites.ICON_SIZE + ICON_TEXT_GAP + font.width(String.valueOf(POINTS_SAMPLE));
        Component buyLabel = text("buy_points");
        int buyWidth = textWidth(buyLabel);
        // Content padding on both sides, the points and buy sections, and the two gaps separating
        // points, buy and XP.
        int fixedWidth = CONTENT_LEFT * 2 + pointsWidth + buyWidth + SECTION_GAP * 2;
        // The XP bar absorbs narrowing screens, from 120 down to 50. Below that, the island is
        // simply wider than the room left.
        int xpWidth = Mth.clamp(width - EDGE * 2 - fixedWidth, MIN_XP_WIDTH, XP_WIDTH);
        int islandWidth = fixedWidth + xpWidth;
        // Centred horizontally, sitting EDGE above the bottom of the screen.
        bottomIsland = new Island((width - islandWidth) / 2, height - EDGE - ISLAND_HEIGHT, islandWidth, ISLAND_HEIGHT);
        int buyX = bottomIsland.x() + CONTENT_LEFT + pointsWidth + SECTION_GAP;
        // Shift is read at press time: held, it buys up to the remaining limit; otherwise it buys
        // one point.
        buyButton = textButton(buyX, bottomIsland.y() + PAD, buyLabel, () -> actions.buy(
                Screen.hasShiftDown() ? bulkBuyTarget() : 1), SkillButton.BUY, add);
        // The bar runs from a gap past the buy button to exactly CONTENT_LEFT short of the
        // island's right edge.
        xpLeft = buyButton.getRight() + SECTION_GAP;
        xpRight = xpLeft + xpWidth;
    }

    private void addPendingIsland(Consumer<AbstractWidget> add) {
        // Placed at the origin; arrangePendingIsland positions both buttons.
        confirmButton = textButton(0, 0, text("confirm"), actions::confirm, SkillButton.PRIMARY, add);
        cancelButton = textButton(0, 0, text("cancel"), actions::cancel, SkillButton.PLAIN, add);
        arrangePendingIsland();
    }

    private void arrangePendingIsland() {
        // Confirm's label includes the pending count, so its width is recomputed here each time;
        // cancel keeps the width it was created with.
        confirmButton.setWidth(textWidth(confirmButton.getMessage()));
        int islandWidth = PAD * 2 + confirmButton.getWidth() + GAP + cancelButton.getWidth();
        // Centred, one ISLAND_GAP above the bottom island.
        pendingIsland = new Island((width - islandWidth) / 2, bottomIsland.y() - ISLAND_GAP - ISLAND_HEIGHT,
                islandWidth, ISLAND_HEIGHT);
        confirmButton.setPosition(pendingIsland.x() + PAD, pendingIsland.y() + PAD);
        cancelButton.setPosition(confirmButton.getRight() + GAP, pendingIsland.y() + PAD);
    }

    private int textWidth(Component label) {
        return font.width(label) + TEXT_BUTTON_PADDING;
    }

    private static SkillButton icon(ResourceLocation sprite, String key,
                                    Runnable action, Consumer<AbstractWidget> add) {
        // The pressed widget is ignored; only the supplied action runs.
        SkillButton button = SkillButton.icon(0, 0, CONTROL, sprite, text(key), pressed -> action.run());
        // Default tooltip key; offerWhen may later swap it for an unavailable variant.
        button.setTooltip(Tooltip.create(text(key + "_tooltip")));
        add.accept(button);
        return button;
    }

    private SkillButton textButton(int x, int y, Component label, Runnable action,
                                   WidgetSprites sprites, Consumer<AbstractWidget> add) {
        SkillButton button = new SkillButton(x, y, textWidth(label), CONTROL, label,
                pressed -> action.run(), sprites);
        add.accept(button);
        return button;
    }

    /**
     * Advances the filter, refreshes the icon and tooltip, then re-sends the current query so
     * results reflect the new filter.
     */
    private void cycleFilter() {
        filter = filter.next();
        filterButton.setIcon(filter.icon());
        filterButton.setTooltip(Tooltip.create(filterTooltip()));
        actions.search(search.getValue());
    }

    private Component filterTooltip() {
        return text("filter_tooltip", text("filter." + filter.key()).withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Blend is enabled around the sprite blits and disabled afterwards. The search panel uses the
     * highlighted sprite while the box has focus.
     */
    void renderIslands(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        boolean typing = search != null && search.isFocused();
        panel(graphics, searchIsland, typing ? HudSprites.PANEL_HIGHLIGHTED : HudSprites.PANEL);
        panel(graphics, dock, HudSprites.PANEL);
        panel(graphics, bottomIsland, HudSprites.PANEL);
        if (confirmButton.visible) panel(graphics, pendingIsland, HudSprites.PANEL);
        // Both static icons sit CONTENT_LEFT in from their island's top-left corner.
        graphics.blitSprite(HudSprites.SEARCH, searchIsland.x() + CONTENT_LEFT, searchIsland.y() + CONTENT_LEFT, HudSprites.ICON_SIZE, HudSprites.ICON_SIZE);
        graphics.blitSprite(HudSprites.POINT, bottomIsland.x() + CONTENT_LEFT, bottomIsland.y() + CONTENT_LEFT, HudSprites.ICON_SIZE, HudSprites.ICON_SIZE);
        RenderSystem.disableBlend();
    }

    private static void panel(GuiGraphics graphics, Island island, ResourceLocation sprite) {
        graphics.blitSprite(sprite, island.x(), island.y(), island.width(), island.height());
    }

    void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY,
                       int hitIndex, int hitCount, boolean searching) {
        renderSearchCounter(graphics, hitIndex, hitCount, searching);
        int pointsX = bottomIsland.x() + CONTENT_LEFT;
        // Gold when points remain; dim at zero or below. The value goes negative when pending cost
        // exceeds available points.
        graphics.drawString(font, String.valueOf(pointsLeft), pointsX + HudSprites.ICON_SIZE + ICON_TEXT_GAP,
                bottomIsland.y() + TEXT_TOP, pointsLeft > 0 ? Palette.GOLD : Palette.textDim(), true);
        ProgressBar.render(graphics, font, xpLeft, xpRight, bottomIsland.y() + 9, mouseX, mouseY);
        // Hover is limited to the points section horizontally, and to the bottom island
        // vertically.
        boolean overPoints = mouseX >= pointsX && mouseX < pointsX + pointsWidth
                && bottomIsland.contains(mouseX, mouseY);
        if (overPoints) {
            TooltipPanel.render(graphics, font, font.split(pointsTooltip, TOOLTIP_WIDTH), mouseX, mouseY);
        }
    }

    private void renderSearchCounter(GuiGraphics graphics, int hitIndex, int hitCount, boolean searching) {
        if (!searching) return;
        // No hits shows red none text. A negative hitIndex with 12 hits shows "12", and hitIndex 2
        // shows "3/12". The counter ends GAP left of the filter button.
        Component counter = hitCount == 0 ? text("search_none").withStyle(ChatFormatting.RED)
                : Component.literal(hitIndex < 0 ? String.valueOf(hitCount) : (hitIndex + 1) + "/" + hitCount);
        graphics.drawString(font, counter, filterButton.getX() - GAP - font.width(counter),
                searchIsland.y() + TEXT_TOP, Palette.textDim(), false);
    }

    void updateIfChanged(PendingSelection pending, NodeStates nodeStates) {
        if (!key(pending, nodeStates).equals(shown)) update(pending, nodeStates);
    }

    /**
     * The pending selection enters only through its size, and the other values are compared with
     * their own equals. When there is no player state the revision is -1.
     */
    private static List<Object> key(PendingSelection pending, NodeStates nodeStates) {
        long stateRevision = ClientSkillState.state().map(PlayerSkillState::stateRevision).orElse(-1L);
        return List.of(ClientSkillState.ready(), ClientSkillState.requestInFlight(), stateRevision, nodeStates,
                ClientSkillState.xpBalance(), ClientSkillState.economy(), ClientSkillState.curve(),
                ClientSkillState.worldRules(), pending.request().size());
    }

    void update(PendingSelection pending, NodeStates nodeStates) {
        // Before layout no buttons exist, so nothing is applied and shown stays as it was.
        if (confirmButton == null) return;
        shown = key(pending, nodeStates);
        boolean ready = ClientSkillState.ready(), busy = ClientSkillState.requestInFlight();
        PlayerSkillState state = ClientSkillState.state().orElse(null);
        int available = state == null ? 0 : state.availablePoints();
        int pendingCost = nodeStates.pendingCost();
        // Available points minus what the pending nodes would cost; this can be negative.
        pointsLeft = available - pendingCost;
        pointsTooltip = text("points_left", pointsLeft).withStyle(ChatFormatting.GOLD)
                .append("\n")
                .append(text("points_tooltip", available, pendingCost).withStyle(ChatFormatting.GRAY));

        // Buying needs a loaded state with no request in flight.
        updateBuyButton(ready && !busy, state == null ? 0 : state.purchasedPoints());
        updatePendingIsland(pending, pendingCost, busy, ready, available);
        statsButton.active = ready;
        // Community is offered when world rules list any community tiers, and hidden when the
        // graph has any hidden nodes. Both stay in the dock but are disabled otherwise, whereas
        // sign is removed entirely.
        offerWhen(communityButton, !ClientSkillState.worldRules().communityTiers().isEmpty(), "community");
        offerWhen(hiddenButton, ClientSkillState.graph().flatMap(TreeRegion::hidden).isPresent(), "hidden");
        signButton.visible = state != null && state.sign().isPresent();
        // Sign visibility may have changed, so the dock is re-stacked to close or open its slot.
        arrangeDock();
    }

    private static void offerWhen(SkillButton button, boolean available, String key) {
        button.active = available;
        // The unavailable variant explains why the button is disabled.
        button.setTooltip(Tooltip.create(text(available ? key + "_tooltip" : key + "_unavailable_tooltip")));
    }

    private void updatePendingIsland(PendingSelection pending, int pendingCost, boolean busy,
                                     boolean ready, int available) {
        // Both buttons show for any non-empty selection, but confirm is clickable only when idle
        // and the cost fits within the available points.
        boolean hasPending = !pending.isEmpty();
        confirmButton.visible = hasPending;
        cancelButton.visible = hasPending;
        confirmButton.active = ready && !busy && pendingCost <= available;
        confirmButton.setMessage(text("confirm_count", pending.request().size()));
        confirmButton.setTooltip(Tooltip.create(confirmTooltip(pending, pendingCost, busy, available)));
        cancelButton.setTooltip(Tooltip.create(text("cancel_tooltip")));
        // Re-centres the island, since the confirm label width follows the count.
        arrangePendingIsland();
    }

    private static Component confirmTooltip(PendingSelection pending, int pendingCost,
                                            boolean busy, int available) {
        // Busy wins over the cost check, so an over-budget selection shows the busy text while a
        // request is out.
        if (busy) return text("confirm_tooltip_busy");
        return pendingCost > available
                ? text("confirm_tooltip_cost", pendingCost, available)
                : text("confirm_tooltip", pending.request().size(), pendingCost);
    }

    private void updateBuyButton(boolean idle, int purchased) {
        Payloads.Economy economy = ClientSkillState.economy();
        long balance = ClientSkillState.xpBalance();
        int cost = economy.nextPointCost();
        boolean atLimit = purchased >= economy.pointLimit();
        // Disabled at the limit, with purchase turned off, while busy, or when the balance cannot
        // cover the next single point.
        buyButton.active = idle && economy.xpPurchaseEnabled() && !atLimit && balance >= cost;
        buyButton.setTooltip(Tooltip.create(buyTooltip(economy, balance, purchased, atLimit)));
    }

    private static Component buyTooltip(Payloads.Economy economy, long balance,
                                        int purchased, boolean atLimit) {
        // Precedence is loading, then purchase disabled, then at limit, then the cost breakdown.
        if (!ClientSkillState.ready()) return text("loading");
        if (!economy.xpPurchaseEnabled()) {
            return Component.translatable(RejectReason.PROGRESSION_DISABLED.translationKey());
        }
        if (atLimit) return text("buy_tooltip_max", economy.pointLimit());

        int cost = economy.nextPointCost();
        MutableComponent tooltip = text("buy_point").withStyle(ChatFormatting.GOLD)
                .append("\n").append(text("buy_tooltip", GuiText.number(cost), GuiText.number(balance),
                        GuiText.number(Math.max(0L, balance - cost))));
        if (balance < cost) {
            tooltip.append("\n").append(text("buy_tooltip_short", GuiText.number(cost - balance))
                    .withStyle(ChatFormatting.RED));
        }
        XpCurve curve = ClientSkillState.curve();
        // Counts points affordable from the current purchase count, capped at the bulk target; the
        // bulk line appears only when at least two are affordable.
        int affordable = curve.affordableCount(purchased, balance, bulkBuyTarget());
        if (affordable > 1) {
            tooltip.append("\n").append(text("buy_tooltip_bulk", affordable,
                    GuiText.number(curve.totalCost(purchased, affordable))).withStyle(ChatFormatting.AQUA));
        }
        return tooltip;
    }

    /**
     * Points left before the limit, at least 1: limit 10 with 7 bought gives 3, and with 10 bought
     * gives max(1, 0) = 1.
     */
    private static int bulkBuyTarget() {
        int purchased = ClientSkillState.state().map(PlayerSkillState::purchasedPoints).orElse(0);
        return Math.max(1, ClientSkillState.economy().pointLimit() - purchased);
    }
}
