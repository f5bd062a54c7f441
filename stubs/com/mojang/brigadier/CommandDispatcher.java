// Stand-in for Mojang brigadier's CommandDispatcher: only what this mod and the host call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns whatever node root now holds under that name; Brigadier returns the node it just
        // built.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        CommandSyntaxException error = parse.getException();
        if (error != null) {
            throw error;
        }
        // Runs the reached node's command once, without the redirect modifiers or forks that
        // Brigadier applies.
        return parse.node.getCommand().run(new CommandContext<>(parse.source, parse.arguments));
    }

    public ParseResults<S> parse(String input, S source) {
        return parseChildren(root, new StringReader(input), source, new LinkedHashMap<>());
    }

    private ParseResults<S> parseChildren(CommandNode<S> parent, StringReader reader, S source,
            Map<String, Object> arguments) {
        int start = reader.getCursor();
        String input = reader.getString();
        ParseResults<S> best = null;
        for (CommandNode<S> child : relevantChildren(parent, reader, source)) {
            StringReader childReader = new StringReader(reader);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            ParseResults<S> result;
            try {
                child.parse(childReader, childArguments);
                if (childReader.canRead() && childReader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            input, childReader.getCursor());
                }
                if (childReader.canRead()) {
                    childReader.skip();
                    CommandNode<S> next = child.getRedirect() != null ? child.getRedirect() : child;
                    result = childReader.canRead() ? parseChildren(next, childReader, source, childArguments)
                            : new ParseResults<>(source, input, null, childArguments, childReader.getCursor(), null);
                } else {
                    result = new ParseResults<>(source, input, child, childArguments, childReader.getCursor(), null);
                }
            } catch (CommandSyntaxException e) {
                result = new ParseResults<>(source, input, null, arguments, start, e);
            }
            // Ties on rank go to the result that read further; Brigadier keeps the earlier
            // candidate.
            if (best == null || result.rank() < best.rank()
                    || result.rank() == best.rank() && result.cursor > best.cursor) {
                best = result;
            }
        }
        if (best != null) {
            return best;
        }
        String message = input.isBlank() ? "Unknown or incomplete command"
                : parent == root ? "Unknown command" : "Incorrect argument for command";
        return new ParseResults<>(source, input, null, arguments, start, new CommandSyntaxException(message, input, start));
    }

    private List<CommandNode<S>> relevantChildren(CommandNode<S> parent, StringReader reader, S source) {
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(' ');
        CommandNode<S> literal = parent.getChild(space < 0 ? remaining : remaining.substring(0, space));
        // A literal the source can't use makes this stub fall back to the argument children;
        // Brigadier picks the literal by name alone and then skips it if it is unusable.
        if (literal instanceof LiteralCommandNode<S> && literal.canUse(source)) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?> && child.canUse(source)) {
                arguments.add(child);
            }
        }
        return arguments;
    }
}
