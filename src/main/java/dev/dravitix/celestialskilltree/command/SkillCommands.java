/*
 * Builds the mod's Brigadier command tree when the command-registration event fires, then
 * registers a second, shorter root that redirects into the same tree. Each subcommand is gated by
 * one of two permission levels through the admin and owner helpers. Arguments come from shared
 * builders whose names the handlers use to read the values back; WorldCommands, for example, reads
 * PLAYER this way. Execution is handed to PlayerCommands, CharacterCommands, WorldCommands and
 * TreeCommands, and only "open" is handled here. The suggestion providers query the skill graph
 * each time suggestions are requested, so they follow whatever tree is loaded when the player
 * types.
 */
package dev.dravitix.celestialskilltree.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.DiscoveryService;
import dev.dravitix.celestialskilltree.progression.SkyEvent;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Root /celestialskilltree entry point and shared command contracts. */
@EventBusSubscriber(modid = "celestialskilltree")
public final class SkillCommands {
    /** Target player argument shared by player-targeted commands. */
    static final String PLAYER = "player";
    /** Target selector argument shared by commands accepting multiple players. */
    static final String TARGETS = "targets";
    /** Skill-node argument for unlock, refund and toggle operations. */
    static final String NODE = "node_id";

    /**
     * Registered at the end of register as a redirect to the full root, so "/celestial open"
     * reaches the same node as "/celestialskilltree open".
     */
    private static final String SHORT_ALIAS = "celestial";
    /**
     * Checked through hasPermission, which passes when the source's level is at least this value,
     * so an owner-level source also passes every admin check.
     */
    private static final int ADMIN_PERMISSION = 2;
    private static final int OWNER_PERMISSION = 3;
    /**
     * Bounds "points add" to the range -10000 through 10000, so a single add can also subtract
     * points.
     */
    private static final int MAX_GRANT = 10_000;
    /**
     * Upper bound for "points set", whose range starts at 0, so the available amount can never be
     * set negative from this command.
     */
    private static final int MAX_AVAILABLE = 100_000;
    /**
     * Caps the optional line count for "audit"; when the count is omitted, the handler receives
     * PlayerCommands.DEFAULT_AUDIT_LINES instead.
     */
    private static final int MAX_AUDIT_LINES = 100;

    /**
     * Offers every node id in the current graph; when no graph is loaded, the empty list yields no
     * suggestions instead of an error.
     */
    private static final SuggestionProvider<CommandSourceStack> NODES =
            (context, builder) -> SharedSuggestionProvider.suggest(SkillTreeManager.graph()
                    .map(graph -> graph.ids().stream().toList())
                    .orElseGet(java.util.List::of), builder);

    /**
     * Sorted so that the list of suggested discovery keys keeps a stable order between requests.
     */
    private static final SuggestionProvider<CommandSourceStack> DISCOVERY_KEYS =
            (context, builder) -> SharedSuggestionProvider.suggest(SkillTreeManager.graph()
                    .map(graph -> DiscoveryService.keys(graph).stream().sorted().toList())
                    .orElseGet(java.util.List::of), builder);

    /**
     * Each sign id string is parsed into a ResourceLocation so that suggestResource can match it
     * against what the player has typed.
     */
    private static final SuggestionProvider<CommandSourceStack> SIGNS =
            (context, builder) -> SharedSuggestionProvider.suggestResource(
                    SkillTreeManager.sortedSignIds().stream().map(ResourceLocation::parse), builder);

    private SkillCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // register returns the built root node, which is kept so the short alias can redirect to
        // it. Optional trailing pieces become separate executes: "unlock <player> <node>" passes
        // false, while adding "grant_cost" passes true. "regenerate" on its own only warns, and
        // only "regenerate confirm" rebuilds the tree.
        var root = event.getDispatcher().register(literal("celestialskilltree")
                .then(literal("open").executes(SkillCommands::open))
                .then(admin("inspect").then(player().executes(PlayerCommands::inspect)))
                .then(admin("audit")
                        .then(player().executes(context -> PlayerCommands.audit(context, PlayerCommands.DEFAULT_AUDIT_LINES))
                                .then(argument("lines", IntegerArgumentType.integer(1, MAX_AUDIT_LINES))
                                        .executes(context -> PlayerCommands.audit(
                                                context, IntegerArgumentType.getInteger(context, "lines"))))))
                .then(owner("points")
                        .then(literal("add").then(targets().then(pointsArgument("amount", -MAX_GRANT, MAX_GRANT, true))))
                        .then(literal("set").then(targets().then(
                                pointsArgument("available_amount", 0, MAX_AVAILABLE, false)))))
                .then(owner("unlock").then(player().then(node()
                        .executes(context -> PlayerCommands.unlock(context, false))
                        .then(literal("grant_cost")
                                .executes(context -> PlayerCommands.unlock(context, true))))))
                .then(owner("refund").then(player().then(node().executes(PlayerCommands::refund))))
                .then(owner("toggle").then(player().then(node().executes(PlayerCommands::toggle))))
                .then(owner("reset").then(targets().executes(PlayerCommands::reset)))
                .then(owner("cooldowns").then(literal("clear").then(targets().executes(CharacterCommands::clearCooldowns))))
                .then(owner("discoveries")
                        .then(literal("reveal").then(targets().then(argument("key", ResourceLocationArgument.id())
                                .suggests(DISCOVERY_KEYS).executes(CharacterCommands::reveal))))
                        .then(literal("clear").then(targets().executes(CharacterCommands::forget))))
                .then(owner("sign")
                        .then(literal("set").then(targets().then(argument("sign", ResourceLocationArgument.id())
                                .suggests(SIGNS).executes(CharacterCommands::setSign))))
                        .then(literal("reroll").then(targets().executes(CharacterCommands::rerollSign))))
                .then(owner("extrasign").then(targets().then(argument("granted", BoolArgumentType.bool())
                        .executes(CharacterCommands::extraSign))))
                .then(admin("star").then(player().executes(WorldCommands::star)))
                .then(admin("constellate").executes(WorldCommands::constellate))
                .then(owner("community")
                        .then(literal("set").then(argument("xp", LongArgumentType.longArg(0))
                                .executes(context -> WorldCommands.community(context, false))))
                        .then(literal("add").then(argument("xp", LongArgumentType.longArg(0))
                                .executes(context -> WorldCommands.community(context, true)))))
                .then(admin("eclipse")
                        .then(literal("start").executes(context -> WorldCommands.skyEvent(
                                context, SkyEvent.ECLIPSE, true)))
                        .then(literal("stop").executes(context -> WorldCommands.skyEvent(
                                context, SkyEvent.ECLIPSE, false))))
                .then(admin("shower")
                        .then(literal("start").executes(context -> WorldCommands.skyEvent(
                                context, SkyEvent.STAR_SHOWER, true)))
                        .then(literal("stop").executes(context -> WorldCommands.skyEvent(
                                context, SkyEvent.STAR_SHOWER, false))))
                .then(admin("validate").executes(TreeCommands::validate))
                .then(admin("integrations").executes(TreeCommands::integrations))
                .then(owner("regenerate").executes(TreeCommands::regenerateWarning)
                        .then(literal("confirm").executes(TreeCommands::regenerate))));
        // The short root is a second Brigadier registration pointing at the same parsed tree, not a text alias.
        event.getDispatcher().register(literal(SHORT_ALIAS).redirect(root));
    }

    /**
     * The requires predicate is checked against each source, and a source that fails it can
     * neither run nor see this branch or anything below it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> admin(String name) {
        return literal(name).requires(source -> source.hasPermission(ADMIN_PERMISSION));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> owner(String name) {
        return literal(name).requires(source -> source.hasPermission(OWNER_PERMISSION));
    }

    /**
     * Accepts a selector that must resolve to exactly one player, stored under PLAYER so that
     * handlers can read it back by that name.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, EntitySelector> player() {
        return argument(PLAYER, EntityArgument.player());
    }

    /**
     * Accepts a selector that may match several players, stored under TARGETS.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, EntitySelector> targets() {
        return argument(TARGETS, EntityArgument.players());
    }

    /**
     * The suggestions are only hints: any syntactically valid id parses here, whether or not it
     * names a node in the graph.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> node() {
        return argument(NODE, ResourceLocationArgument.id()).suggests(NODES);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, Integer> pointsArgument(
            String name, int min, int max, boolean add) {
        return argument(name, IntegerArgumentType.integer(min, max))
                .executes(context -> PlayerCommands.points(context, name, add, false))
                .then(argument("override_limit", BoolArgumentType.bool())
                        .executes(context -> PlayerCommands.points(context, name, add,
                                BoolArgumentType.getBool(context, "override_limit"))));
    }

    /**
     * getPlayerOrException throws a CommandSyntaxException when the source is not a player, such
     * as the console, and Brigadier reports it as a command error.
     */
    private static int open(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        PacketDistributor.sendToPlayer(
                context.getSource().getPlayerOrException(), new Payloads.OpenScreen(false));
        // Returns 1 once the payload has been sent; whether the client actually opens the screen
        // does not change the result.
        return 1;
    }

}
