/*
 * Handles the tree-wide admin commands: a two-step regenerate, a listing of integrations and a
 * report on the last validation. Regenerate rebuilds the tree first, then resyncs online players,
 * then reports the node count. The returned ints are Brigadier result values, where 0 marks
 * failure, and output is capped so that a badly broken tree cannot flood chat.
 */
package dev.dravitix.celestialskilltree.command;

import com.mojang.brigadier.context.CommandContext;

import dev.dravitix.celestialskilltree.compat.Integrations;
import dev.dravitix.celestialskilltree.data.GeneratedTree;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.graph.ValidationReport;
import dev.dravitix.celestialskilltree.server.SkillService;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/** Global tree administration commands with confirmation and bounded diagnostics. */
final class TreeCommands {
    /**
     * Applied separately to read errors and to graph errors, so up to 20 error lines can be listed
     * in total.
     */
    static final int MAX_LISTED_ERRORS = 10;
    static final int MAX_LISTED_WARNINGS = 5;

    private TreeCommands() {}

    /** The lightweight first step deliberately mutates nothing. */
    static int regenerateWarning(CommandContext<CommandSourceStack> context) {
        // Sent as a failure and returning 0, so a bare "regenerate" counts as unsuccessful while
        // leaving the tree untouched.
        context.getSource().sendFailure(
                Component.translatable("command.celestialskilltree.regenerate_warning"));
        return 0;
    }

    static int regenerate(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Must finish before the resync loop below, so that each player is resynced against the
        // regenerated state.
        GeneratedTree.regenerateFor(source.getServer());
        // Resync every online player after the tree was regenerated.
        source.getServer().getPlayerList().getPlayers().forEach(SkillService::resync);
        // Falls back to 0 when no graph is present after regeneration; the success message is
        // still broadcast with that count.
        int nodes = SkillTreeManager.graph().map(graph -> graph.nodes().size()).orElse(0);
        source.sendSuccess(() -> Component.translatable("command.celestialskilltree.regenerated", nodes), true);
        // The result is 1 only when a graph is actually present after regeneration.
        return SkillTreeManager.graph().isPresent() ? 1 : 0;
    }

    static int integrations(CommandContext<CommandSourceStack> context) {
        Map<String, Boolean> installed = Integrations.installed();
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> Component.translatable(
                "command.celestialskilltree.integrations", installed.size()), false);
        // Each entry's boolean chooses both the translation key suffix ("active" or "disabled")
        // and the color, green or red.
        installed.forEach((mod, present) -> source.sendSuccess(() -> Component.translatable(
                        "command.celestialskilltree.integrations." + (present ? "active" : "disabled"), mod)
                .withStyle(present ? ChatFormatting.GREEN : ChatFormatting.RED), false));
        // Returns the total number of entries listed, whether or not they are active.
        return installed.size();
    }

    static int validate(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ValidationReport report = SkillTreeManager.lastReport();
        List<String> readErrors = SkillTreeManager.readErrors();
        // The header count combines both error sources. With 2 read errors and 3 graph errors, the
        // header shows 5 and lists all 5; with 15 of each, it shows 30 but lists only 20.
        int errors = report.errors().size() + readErrors.size();
        source.sendSuccess(() -> Component.translatable("command.celestialskilltree.validate",
                SkillTreeManager.lastResult().name(),
                SkillTreeManager.graph().map(g -> g.nodes().size()).orElse(0),
                SkillTreeManager.revision(), errors, report.warnings().size()), false);
        // Read errors are listed before graph errors, and each group is truncated independently.
        readErrors.stream().limit(MAX_LISTED_ERRORS).forEach(error -> source.sendFailure(Component.literal(error)));
        report.errors().stream().limit(MAX_LISTED_ERRORS).forEach(issue ->
                source.sendFailure(Component.literal(issue.toString())));
        report.warnings().stream().limit(MAX_LISTED_WARNINGS).forEach(issue ->
                source.sendSuccess(() -> Component.literal(issue.toString()), false));
        // Warnings are shown but never affect the result; only errors turn it into 0.
        return errors > 0 ? 0 : 1;
    }
}
