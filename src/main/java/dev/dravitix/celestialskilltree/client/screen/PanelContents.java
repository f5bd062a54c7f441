/*
 * Builds the ordered, styled text lines shown in the tree screen's panels: the controls help, the
 * full reset preview, a single-node refund plan, the discard prompt and the notice about dependent
 * nodes. Most builders follow the same shape: a gold title, a body line carrying counts, a grey
 * bulleted node list capped at ten entries, then optional orb and eclipse notes. Node labels come
 * from each node's name key in the graph snapshot. The eclipse note reads the client's current
 * world rules, so the same inputs can give different lines when the sky event changes.
 */
package dev.dravitix.celestialskilltree.client.screen;

import dev.dravitix.celestialskilltree.client.ClientSetup;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.client.TreeKeys;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.Allocation;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.RefundService;
import dev.dravitix.celestialskilltree.progression.RespecService;
import dev.dravitix.celestialskilltree.progression.SkyEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/// @see dev.dravitix.celestialskilltree.client.TreeKeys
final class PanelContents {
    /// List cap used for removal lists.
    private static final int MAX_LISTED_NODES = 10;

    /**
     * Each entry becomes a "help.<control>" key, and this order is the order of the help lines.
     */
    private static final List<String> MOUSE_CONTROLS = List.of(
            "click", "shift_click", "right_click", "drag", "scroll");

    private PanelContents() {
    }

    /**
     * Lines come out as the title, one line per mouse control, one per tree key mapping, then the
     * open key with a note that it also closes the screen.
     */
    static List<Component> help() {
        List<Component> lines = new ArrayList<>();
        lines.add(GuiText.of("help.title").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        MOUSE_CONTROLS.forEach(control -> lines.add(GuiText.of("help." + control)));
        TreeKeys.ALL.forEach(mapping -> lines.add(keyLine(mapping)));
        lines.add(keyLine(ClientSetup.OPEN_KEY).append(GuiText.of("help.closes").withStyle(ChatFormatting.GRAY)));
        return lines;
    }

    /**
     * Shows the currently bound key in yellow, two spaces, then the mapping's translated action
     * name, so rebinding a key changes the help text.
     */
    private static MutableComponent keyLine(KeyMapping mapping) {
        return Component.empty()
                .append(mapping.getTranslatedKeyMessage().copy().withStyle(ChatFormatting.YELLOW))
                .append("  ")
                .append(Component.translatable(mapping.getName()));
    }

    /**
     * The refund amount and removed nodes come from the respec preview of the player's state, not
     * from anything queued on the client.
     */
    static List<Component> reset(SkillGraphSnapshot graph, PlayerSkillState state, Payloads.Economy economy) {
        RespecService.Preview preview = RespecService.preview(state);
        List<Component> lines = new ArrayList<>();
        lines.add(GuiText.of("reset.title").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        lines.add(GuiText.of("reset.refund", preview.refund(), preview.removed().size()));
        lines.add(GuiText.of("reset.keeps").withStyle(ChatFormatting.GRAY));
        listNodes(lines, preview.removed(), id -> nodeName(graph, id));
        if (economy.orbRequired()) {
            lines.add(GuiText.of("reset.orb").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        addEclipseNote(lines);
        return lines;
    }

    /**
     * Unlike the reset list, each removed node here is shown with what was paid for it. The red
     * chain warning appears only when the plan removes more than the target node.
     */
    static List<Component> refund(SkillGraphSnapshot graph, PlayerSkillState state,
            RefundService.Plan plan, Payloads.Economy economy) {
        List<Component> lines = new ArrayList<>();
        lines.add(GuiText.of("refund.title", nodeName(graph, plan.target()))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        lines.add(GuiText.of("refund.body", plan.refund(), plan.removed().size()));
        if (plan.chained()) {
            lines.add(GuiText.of("refund.chain").withStyle(ChatFormatting.RED));
        }
        listNodes(lines, plan.removed(), id -> nodeName(graph, id)
                .append(" (" + paidCost(state, id) + ")"));
        lines.add(GuiText.of("refund.keeps").withStyle(ChatFormatting.GRAY));
        if (economy.orbRequiredForNodeRefund()) {
            lines.add(GuiText.of("refund.orb").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        addEclipseNote(lines);
        return lines;
    }

    static List<Component> discard(int pendingCount, int pendingCost) {
        return List.of(
                GuiText.of("discard.title").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                GuiText.of("discard.body", pendingCount, pendingCost));
    }

    /// Notice shown before removing a node that other nodes still need.
    static List<Component> dependents(SkillGraphSnapshot graph, String removedId, Collection<String> dependents) {
        List<Component> lines = new ArrayList<>();
        lines.add(GuiText.of("dependents.title", nodeName(graph, removedId)).withStyle(ChatFormatting.GOLD));
        dependents.stream().limit(MAX_LISTED_NODES)
                .forEach(id -> lines.add(listed(nodeName(graph, id))));
        // The count and total include the removed node itself. For example, removing a node of
        // cost 1 with dependents of cost 2 and 3 reports 3 nodes and 6 released. These costs are
        // looked up directly in the graph's node map, while the names use the fallback lookup.
        int released = dependents.stream()
                .mapToInt(id -> graph.nodes().get(id).cost()).sum()
                + graph.nodes().get(removedId).cost();
        lines.add(GuiText.of("dependents.cost", dependents.size() + 1, released));
        return lines;
    }

    private static void addEclipseNote(List<Component> lines) {
        // The note is added only while the client's world rules report an eclipse.
        if (ClientSkillState.worldRules().skyEvent() == SkyEvent.ECLIPSE) {
            lines.add(GuiText.of("eclipse.no_orb").withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    /// Appends a bulleted node list with a trimmed `"more"` tail past the cap.
    private static void listNodes(List<Component> lines, List<String> ids,
            Function<String, MutableComponent> label) {
        // With 13 ids this adds 10 bullets and then one "reset.more" line carrying 3. The refund
        // list reuses the same key.
        ids.stream().limit(MAX_LISTED_NODES).forEach(id -> lines.add(listed(label.apply(id))));
        if (ids.size() > MAX_LISTED_NODES) {
            lines.add(GuiText.of("reset.more", ids.size() - MAX_LISTED_NODES)
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private static Component listed(MutableComponent label) {
        // Grey is set on the outer component after the label is appended, so it shows on any part
        // of the label without a colour of its own.
        return Component.literal(" - ").append(label).withStyle(ChatFormatting.GRAY);
    }

    private static MutableComponent nodeName(SkillGraphSnapshot graph, String id) {
        // An id the graph doesn't know is used as the translation key itself, so the raw id is
        // shown.
        return Component.translatable(graph.node(id).map(SkillNodeDefinition::nameKey).orElse(id));
    }

    private static int paidCost(PlayerSkillState state, String id) {
        // A node with no allocation in the state reports a paid cost of 0.
        return Optional.ofNullable(state.allocations().get(id))
                .map(Allocation::paidCost).orElse(0);
    }
}
