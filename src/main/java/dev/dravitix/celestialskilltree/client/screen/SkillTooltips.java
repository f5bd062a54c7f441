/*
 * Assembles the hover card for one skill node from the graph snapshot, the player's state and the
 * ids marked for allocation but not yet confirmed. build wraps these three inputs and the node in
 * a Subject, which answers the questions several rows share: whether a term is held, the node's
 * current price, its neighbours and a held black hole beside it. The card is then filled with
 * frame and icon textures, a bold coloured name, a sector and type subtitle, a cost badge and
 * three row groups: what the node does, its special rules and its status. Pending ids count as
 * held in most checks, so the card previews the tree as if marked picks were already confirmed.
 */
package dev.dravitix.celestialskilltree.client.screen;

import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.client.render.GraphRenderer;
import dev.dravitix.celestialskilltree.effects.BorrowedNodes;
import dev.dravitix.celestialskilltree.graph.ExclusiveGroup;
import dev.dravitix.celestialskilltree.graph.Sector;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.progression.AllocationService;
import dev.dravitix.celestialskilltree.progression.PathFinder;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Builds the tooltip card shown when hovering a skill node: title, subtitle, cost badge, what the
 * node does, its special rules and its current status.
 */
public final class SkillTooltips {

    /** How close a value must be to a whole number to be printed without decimals. */
    private static final double WHOLE_NUMBER_TOLERANCE = 1e-6;
    /** How many node names a list shows before summarising the rest. */
    private static final int NAMES_SHOWN = 3;

    /** Everything a row may need to know, bundled so rows stay small named methods. */
    private record Subject(
            SkillGraphSnapshot graph,
            PlayerSkillState state,
            Collection<String> pending,
            SkillNodeDefinition node) {

        /**
         * A plain id is held when allocated or pending. A term starting with "#" names a tag and
         * is held when any allocated or pending node carries it, so "#fire" is met once one held
         * node has the tag "fire". Held ids the graph cannot resolve are skipped by the filter.
         */
        boolean holds(String term) {
            if (!term.startsWith("#")) return state.isAllocated(term) || pending.contains(term);
            String tag = term.substring(1);
            return Stream.concat(state.allocations().keySet().stream(), pending.stream())
                    .anyMatch(id -> graph.node(id)
                            .filter(held -> held.tags().contains(tag))
                            .isPresent());
        }

        /**
         * Tag terms read as "any tagged" plus the tag. An id missing from the graph shows as an
         * unknown skill with a readable form of the id, so the card still renders.
         */
        Component termLabel(String term) {
            if (term.startsWith("#")) return GuiText.of("any_tagged", term.substring(1));
            return graph.node(term)
                    .<Component>map(SkillTexts::name)
                    .orElse(GuiText.of("unknown_skill", readable(term)));
        }

        /**
         * Finds the node's sector in the graph's sector list and returns its name key. When no
         * sector matches, the raw sector id is returned and later used directly as a translation
         * key.
         */
        String sectorKey() {
            return graph.sectors().stream()
                    .filter(sector -> sector.id().equals(node.sector()))
                    .map(Sector::nameKey)
                    .findFirst()
                    .orElse(node.sector());
        }

        /**
         * The current price with the free start taken into account, given the pending picks; both
         * the badge and the affordability check read it.
         */
        int cost() {
            return AllocationService.priceWithFreeStart(graph, state, pending, node);
        }

        /**
         * Neighbour ids that do not resolve to a node are dropped rather than failing.
         */
        List<SkillNodeDefinition> neighbours() {
            return graph.neighbours(node.id()).stream()
                    .flatMap(id -> graph.node(id).stream())
                    .toList();
        }

        /** A held black-hole neighbour of this node, if any. */
        Optional<SkillNodeDefinition> blackHoleNextTo() {
            // Pending neighbours count as held here too; when several black holes qualify, the
            // first in neighbour order is reported.
            return neighbours().stream()
                    .filter(neighbour -> neighbour.traits().amplifiesNeighbours() && holds(neighbour.id()))
                    .findFirst();
        }
    }

    private SkillTooltips() {}

    public static TooltipCard build(
            SkillGraphSnapshot graph,
            PlayerSkillState state,
            Collection<String> pending,
            SkillNodeDefinition node,
            NodeState nodeState,
            int pendingCost,
            Optional<PathFinder.Route> route,
            boolean detailed) {
        // Built once, so every row of the card reads the same snapshot, state and pending set.
        Subject subject = new Subject(graph, state, pending, node);
        return new TooltipCard(
                GraphRenderer.frameTex(node.frame()),
                GraphRenderer.iconTex(node.icon()),
                SkillTexts.name(node).withStyle(nameColor(node), ChatFormatting.BOLD),
                subtitle(subject),
                badge(subject),
                List.of(
                        whatItDoes(subject, detailed),
                        specialRules(subject),
                        status(subject, nodeState, pendingCost, route)));
    }

    /** Name colour by node type; black-hole notables get a darker purple than other notables. */
    private static ChatFormatting nameColor(SkillNodeDefinition node) {
        // The switch expression has no default, so a new node type stops it compiling until it
        // gets a colour.
        return switch (node.type()) {
            case KEYSTONE -> ChatFormatting.GOLD;
            case NOTABLE -> node.traits().amplifiesNeighbours() ? ChatFormatting.DARK_PURPLE : ChatFormatting.LIGHT_PURPLE;
            case MINOR -> ChatFormatting.WHITE;
            case ROOT -> ChatFormatting.AQUA;
            case PORTAL -> ChatFormatting.DARK_AQUA;
        };
    }

    private static Component subtitle(Subject subject) {
        // Black holes replace their node type in the subtitle, giving "type.black_hole" instead
        // of, say, "type.notable"; other keys come from the type's serialized name.
        String type = subject.node().traits().amplifiesNeighbours()
                ? "type.black_hole"
                : "type." + subject.node().type().serializedName();
        return Component.translatable(subject.sectorKey())
                .append(" \u00b7 ")
                .append(GuiText.of(type))
                .withStyle(ChatFormatting.GRAY);
    }

    private static Component badge(Subject subject) {
        SkillNodeDefinition node = subject.node();
        // An owned node shows the price it was paid, not its current price.
        boolean owned = subject.state().isAllocated(node.id());
        // Only confirmed allocations carry a paid cost; a pending node is not allocated yet and so
        // shows its current price.
        int cost = owned
                ? subject.state().allocations().get(node.id()).paidCost()
                : subject.cost();
        return GuiText.of("cost", cost).withStyle(ChatFormatting.YELLOW);
    }

    private static List<TooltipCard.Row> whatItDoes(Subject subject, boolean detailed) {
        SkillNodeDefinition node = subject.node();
        List<TooltipCard.Row> rows = new ArrayList<>();
        // An authored description, when present, always comes first.
        boolean written = !node.descriptionKey().isEmpty();
        if (written) {
            rows.add(TooltipCard.Row.plain(Component.translatable(node.descriptionKey()).withStyle(ChatFormatting.WHITE)));
        }
        List<SkillTexts.EffectLine> effects = SkillTexts.effectLines(node);
        // With a written description and no detail requested, the exact effect lines collapse into
        // one hold-shift hint, shown only if there are effects to reveal. Without a description,
        // or in detailed mode, every effect line is listed.
        if (written && !detailed) {
            if (!effects.isEmpty()) {
                rows.add(TooltipCard.Row.plain(GuiText.of("hold_shift")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)));
            }
        } else {
            effects.forEach(line -> rows.add(effectRow(line)));
        }
        // Ranked nodes also show their current rank.
        if (node.ranked()) {
            rows.add(TooltipCard.Row.of(TooltipCard.Marker.RANK, rankLine(subject).withStyle(ChatFormatting.YELLOW)));
        }
        return rows;
    }

    private static TooltipCard.Row effectRow(SkillTexts.EffectLine line) {
        // The tone picks both marker and colour: gains green, costs red, neutral effects gold.
        return switch (line.tone()) {
            case GAIN -> TooltipCard.Row.of(TooltipCard.Marker.GAIN, line.text().withStyle(ChatFormatting.GREEN));
            case COST -> TooltipCard.Row.of(TooltipCard.Marker.COST, line.text().withStyle(ChatFormatting.RED));
            case NEUTRAL -> TooltipCard.Row.of(TooltipCard.Marker.EFFECT, line.text().withStyle(ChatFormatting.GOLD));
        };
    }

    private static MutableComponent rankLine(Subject subject) {
        SkillNodeDefinition node = subject.node();
        // A rank lent to the player is added to the displayed rank only.
        int rank = subject.state().rank(node.id()) + (lentRanks(node) > 0 ? 1 : 0);
        // Each occurrence of the id in the pending collection marks one more rank, so two entries
        // give the pending form of the rank line with 2 marked.
        int marked = Collections.frequency(subject.pending(), node.id());
        return marked > 0
                ? GuiText.of("rank_pending", rank, node.maxRank(), marked)
                : GuiText.of("rank", rank, node.maxRank());
    }

    /** 1 while this node is lent to the local player, otherwise 0. */
    private static int lentRanks(SkillNodeDefinition node) {
        // The local player is null when no world is loaded; then nothing counts as lent.
        net.minecraft.world.entity.player.Player player =
                net.minecraft.client.Minecraft.getInstance().player;
        return player != null && BorrowedNodes.lentTo(player).contains(node.id()) ? 1 : 0;
    }

    /** Portal, black-hole, exclusive-group and requirement rows. */
    private static List<TooltipCard.Row> specialRules(Subject subject) {
        SkillNodeDefinition node = subject.node();
        List<TooltipCard.Row> rows = new ArrayList<>();
        // A portal row appears only when the destination id resolves to a node in the graph.
        subject.graph().portalDestination(node.id())
                .flatMap(subject.graph()::node)
                .ifPresent(destination -> rows.add(TooltipCard.Row.of(
                        TooltipCard.Marker.PORTAL,
                        GuiText.of("portal_destination", SkillTexts.name(destination)).withStyle(ChatFormatting.AQUA))));
        // A black hole describes its own amplification. Other nodes mention a boosting black hole
        // only once they are confirmed allocated; pending does not count for that check.
        if (node.traits().amplifiesNeighbours()) {
            addBlackHole(rows, subject);
        } else if (subject.state().isAllocated(node.id())) {
            subject.blackHoleNextTo().ifPresent(blackHole -> rows.add(TooltipCard.Row.of(
                    TooltipCard.Marker.BLACK_HOLE,
                    GuiText.of("black_hole.boosted_by", multiplier(blackHole), SkillTexts.name(blackHole))
                            .withStyle(ChatFormatting.LIGHT_PURPLE))));
        }
        // Nodes in an exclusive group list the other members they compete with.
        subject.graph().groupOf(node.id()).ifPresent(group ->
                rows.add(TooltipCard.Row.of(TooltipCard.Marker.PAIR, exclusiveChoice(subject, group))));
        addRequirements(rows, subject);
        return rows;
    }

    private static void addBlackHole(List<TooltipCard.Row> rows, Subject subject) {
        rows.add(TooltipCard.Row.of(TooltipCard.Marker.BLACK_HOLE,
                GuiText.of("amplifier", multiplier(subject.node())).withStyle(ChatFormatting.LIGHT_PURPLE)));
        // Before the black hole itself is held, only its multiplier is shown. Once held, held
        // neighbours are listed as boosted and all others as sealed.
        if (!subject.holds(subject.node().id())) return;
        List<SkillNodeDefinition> boosted = subject.neighbours().stream()
                .filter(neighbour -> subject.holds(neighbour.id())).toList();
        List<SkillNodeDefinition> sealed = subject.neighbours().stream()
                .filter(neighbour -> !subject.holds(neighbour.id())).toList();
        if (!boosted.isEmpty()) {
            rows.add(TooltipCard.Row.of(TooltipCard.Marker.GAIN,
                    GuiText.of("black_hole.boosts", names(boosted)).withStyle(ChatFormatting.LIGHT_PURPLE)));
        }
        if (!sealed.isEmpty()) {
            rows.add(TooltipCard.Row.of(TooltipCard.Marker.SEALED,
                    GuiText.of("black_hole.seals", names(sealed)).withStyle(ChatFormatting.DARK_PURPLE)));
        }
    }

    /**
     * Trailing zeros are stripped and toPlainString avoids exponent notation, so 2.0 prints "2"
     * and 1.50 prints "1.5".
     */
    private static String multiplier(SkillNodeDefinition blackHole) {
        return java.math.BigDecimal.valueOf(blackHole.traits().neighbourMultiplier())
                .stripTrailingZeros().toPlainString();
    }

    private static Component names(List<SkillNodeDefinition> nodes) {
        MutableComponent joined = Component.empty();
        // A separator goes before every name except the first, judged by whether the component
        // already has children. With five nodes, three names are joined and an "and more" part
        // carries 2.
        nodes.stream().limit(NAMES_SHOWN).forEach(node -> joined
                .append(joined.getSiblings().isEmpty() ? Component.empty() : Component.literal(", "))
                .append(SkillTexts.name(node)));
        if (nodes.size() > NAMES_SHOWN) {
            joined.append(GuiText.of("and_more", nodes.size() - NAMES_SHOWN));
        }
        return joined;
    }

    /** The other members of the exclusive group, the ones already taken shown in red. */
    private static Component exclusiveChoice(Subject subject, ExclusiveGroup group) {
        MutableComponent others = Component.empty();
        // The hovered node itself is skipped and the remaining members are joined by " / ", each
        // red when held and white when still free.
        group.members().stream()
                .filter(member -> !member.equals(subject.node().id()))
                .forEach(member -> {
                    boolean taken = subject.holds(member);
                    others.append(others.getSiblings().isEmpty() ? Component.empty() : Component.literal(" / "))
                            .append(SkillTexts.name(subject.graph().nodes().get(member))
                                    .withStyle(taken ? ChatFormatting.RED : ChatFormatting.WHITE));
                });
        return GuiText.of("exclusive", others).withStyle(ChatFormatting.GOLD);
    }

    private static void addRequirements(List<TooltipCard.Row> rows, Subject subject) {
        SkillNodeDefinition node = subject.node();
        // Each all-of term gets its own row, dark green when held and red otherwise.
        for (String term : node.requirements().allOf()) {
            rows.add(TooltipCard.Row.of(
                    TooltipCard.Marker.REQUIREMENT,
                    GuiText.of("requires_all", subject.termLabel(term)).withStyle(metColor(subject.holds(term)))));
        }
        List<String> anyOf = node.requirements().anyOf();
        // All any-of terms share one row, met as soon as one of them is held.
        if (!anyOf.isEmpty()) {
            MutableComponent line = GuiText.of("requires_any");
            for (int i = 0; i < anyOf.size(); i++) {
                line.append(i == 0 ? " " : " / ").append(subject.termLabel(anyOf.get(i)));
            }
            rows.add(TooltipCard.Row.of(
                    TooltipCard.Marker.REQUIREMENT,
                    line.withStyle(metColor(anyOf.stream().anyMatch(subject::holds)))));
        }
        int minimumSectorPoints = node.requirements().minimumSectorPoints();
        // The sector point threshold is shown in grey without checking whether the player has
        // reached it.
        if (minimumSectorPoints > 0) {
            rows.add(TooltipCard.Row.of(
                    TooltipCard.Marker.REQUIREMENT,
                    GuiText.of("requires_sector_points", minimumSectorPoints, Component.translatable(subject.sectorKey()))
                            .withStyle(ChatFormatting.GRAY)));
        }
    }

    private static ChatFormatting metColor(boolean met) {
        return met ? ChatFormatting.DARK_GREEN : ChatFormatting.RED;
    }

    private static List<TooltipCard.Row> status(
            Subject subject,
            NodeState nodeState,
            int pendingCost,
            Optional<PathFinder.Route> route) {
        List<TooltipCard.Row> rows = new ArrayList<>();
        // Exactly one branch runs for the node's display state; allocated and locked nodes may add
        // more than one row.
        switch (nodeState) {
            case ALLOCATED -> addAllocatedStatus(rows, subject);
            case PENDING -> rows.add(TooltipCard.Row.of(TooltipCard.Marker.CHECK,
                    GuiText.of("status.pending").withStyle(ChatFormatting.AQUA)));
            case AVAILABLE -> rows.add(availableStatus(subject, pendingCost));
            case CONFLICTING -> rows.add(TooltipCard.Row.of(TooltipCard.Marker.PAIR,
                    GuiText.of("status.conflict").withStyle(ChatFormatting.RED)));
            case SEALED -> rows.add(TooltipCard.Row.of(TooltipCard.Marker.SEALED, sealedStatus(subject)));
            case LOCKED -> addLockedStatus(rows, subject, route);
        }
        return rows;
    }

    private static Component sealedStatus(Subject subject) {
        return subject.blackHoleNextTo()
                .<Component>map(blackHole -> GuiText.of("status.sealed_by", SkillTexts.name(blackHole)))
                .orElse(GuiText.of("status.consumed"))
                .copy().withStyle(ChatFormatting.DARK_PURPLE);
    }

    private static void addAllocatedStatus(List<TooltipCard.Row> rows, Subject subject) {
        // A disabled node is still allocated but is shown with a lock instead of a check.
        boolean disabled = subject.state().isDisabled(subject.node().id());
        rows.add(disabled
                ? TooltipCard.Row.of(TooltipCard.Marker.LOCK, GuiText.of("status.disabled").withStyle(ChatFormatting.RED))
                : TooltipCard.Row.of(TooltipCard.Marker.CHECK, GuiText.of("status.allocated").withStyle(ChatFormatting.GREEN)));
        // The toggle hint offers the opposite of the current state: enable when disabled, disable
        // when active.
        if (subject.node().traits().toggleable()) {
            rows.add(TooltipCard.Row.of(TooltipCard.Marker.CLICK, GuiText.of(disabled
                    ? "status.toggle_on"
                    : "status.toggle_off").withStyle(ChatFormatting.YELLOW)));
        }
        // Computed before the ranked check because the refund hint below also depends on it.
        boolean canRankUp = AllocationService.canRankUp(subject.graph(), subject.state(), subject.node().id());
        if (subject.node().ranked()) {
            rows.add(rankStatus(subject, canRankUp));
        }
        if (ClientSkillState.economy().nodeRefundsEnabled()) {
            // True only when this node is the player's starting root.
            boolean startingRoot = subject.state().startingRoot()
                    .filter(subject.node().id()::equals)
                    .isPresent();
            // The starting root gets its own refund hint.
            String refund = startingRoot ? "status.root_reset_only"
                    : canRankUp ? "status.refundable_shift" : "status.refundable";
            rows.add(TooltipCard.Row.of(TooltipCard.Marker.CLICK, GuiText.of(refund).withStyle(ChatFormatting.GRAY)));
        }
    }

    private static TooltipCard.Row rankStatus(Subject subject, boolean canRankUp) {
        String id = subject.node().id();
        int marked = Collections.frequency(subject.pending(), id);
        // Checks run in order: maximum rank, marked ranks filling the room, some ranks marked, and
        // otherwise an offer of the next rank at the node's base cost rather than the priced cost.
        if (!canRankUp) {
            return TooltipCard.Row.of(TooltipCard.Marker.RANK, GuiText.of("status.max_rank").withStyle(ChatFormatting.GOLD));
        }
        // The marked ranks already fill all the room left for ranking up.
        if (marked >= AllocationService.rankRoom(subject.graph(), subject.state(), id)) {
            return TooltipCard.Row.of(TooltipCard.Marker.CLICK, GuiText.of("status.rank_pending_full").withStyle(ChatFormatting.AQUA));
        }
        if (marked > 0) {
            return TooltipCard.Row.of(TooltipCard.Marker.CLICK, GuiText.of("status.rank_pending", marked).withStyle(ChatFormatting.AQUA));
        }
        return TooltipCard.Row.of(
                TooltipCard.Marker.CLICK,
                GuiText.of("status.rank_up", subject.state().rank(id) + 1, subject.node().cost()).withStyle(ChatFormatting.YELLOW));
    }

    private static TooltipCard.Row availableStatus(Subject subject, int pendingCost) {
        // Points already promised to pending picks are subtracted first. With 5 available, 3
        // pending and a cost of 4, pointsLeft is 2, so the row reads unaffordable with 4 and 2; a
        // negative balance is shown as 0.
        int pointsLeft = subject.state().availablePoints() - pendingCost;
        int cost = subject.cost();
        return pointsLeft < cost
                ? TooltipCard.Row.of(
                        TooltipCard.Marker.LOCK,
                        GuiText.of("status.unaffordable", cost, Math.max(0, pointsLeft)).withStyle(ChatFormatting.RED))
                : TooltipCard.Row.of(TooltipCard.Marker.CLICK, GuiText.of("status.available").withStyle(ChatFormatting.YELLOW));
    }

    private static void addLockedStatus(
            List<TooltipCard.Row> rows,
            Subject subject,
            Optional<PathFinder.Route> route) {
        // The reason comes from the eligibility check including pending picks; without one, a
        // generic locked text is shown.
        Component reason = AllocationService
                .eligibility(subject.graph(), subject.state(), subject.pending(), subject.node().id())
                .<Component>map(why -> Component.translatable(why.reason().translationKey()))
                .orElse(GuiText.of("status.locked"));
        rows.add(TooltipCard.Row.of(TooltipCard.Marker.LOCK, reason.copy().withStyle(ChatFormatting.RED)));
        // A route hint is appended whenever the path finder produced a route, valid or not.
        route.ifPresent(found -> rows.add(routeHint(found)));
    }

    /** A valid route's cost and size, or the reason the route cannot be taken. */
    private static TooltipCard.Row routeHint(PathFinder.Route route) {
        if (route.valid()) {
            return TooltipCard.Row.of(
                    TooltipCard.Marker.CLICK,
                    GuiText.of("route.hint", route.cost(), route.newNodes().size()).withStyle(ChatFormatting.YELLOW));
        }
        // An invalid route must carry an unresolved step, or orElseThrow throws here.
        Component problem = Component.translatable(route.unresolved().orElseThrow().reason().translationKey());
        return TooltipCard.Row.of(
                TooltipCard.Marker.LOCK,
                GuiText.of("route.unresolved", problem).withStyle(ChatFormatting.DARK_RED));
    }

    private static String readable(String nodeId) {
        // Drops everything up to the first colon and turns underscores into spaces, so
        // "mod:quick_step" becomes "quick step"; with no colon, indexOf gives -1 and the whole id
        // is kept.
        return nodeId.substring(nodeId.indexOf(':') + 1).replace('_', ' ');
    }

    /** Formats a number in the player's locale, either as a percentage or as a plain number. */
    static String format(double value, boolean percent) {
        // Percentages are scaled by 100 with one decimal, so 0.125 becomes "12.5%" with the
        // locale's decimal separator.
        if (percent) return String.format(GuiText.locale(), "%.1f%%", value * 100.0);
        // Values within 1e-6 of a whole number print without decimals, so 3.0000004 gives "3"
        // while 2.5 gives "2.50".
        boolean whole = Math.abs(value - Math.rint(value)) < WHOLE_NUMBER_TOLERANCE;
        return String.format(GuiText.locale(), whole ? "%.0f" : "%.2f", value);
    }

}
