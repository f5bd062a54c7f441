// Stand-in for Mojang brigadier's ParseResults: only what the dispatcher and the host call.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

/** How far a command line parsed: the node reached, its arguments, and the error that stopped it, if any. */
public final class ParseResults<S> {
    final S source;
    final String input;
    final CommandNode<S> node;
    final Map<String, Object> arguments;
    final int cursor;
    final CommandSyntaxException exception;

    ParseResults(S source, String input, CommandNode<S> node, Map<String, Object> arguments, int cursor,
            CommandSyntaxException exception) {
        this.source = source;
        this.input = input;
        this.node = node;
        this.arguments = arguments;
        this.cursor = cursor;
        this.exception = exception;
    }

    /** The error that ends this command line when executed, or null when it would run. */
    public CommandSyntaxException getException() {
        if (exception != null) {
            return exception;
        }
        if (node == null || node.getCommand() == null || cursor < input.length()) {
            return new CommandSyntaxException("Unknown or incomplete command", input, cursor);
        }
        return null;
    }

    int rank() {
        return exception == null && cursor == input.length() ? 0 : exception == null ? 1 : 2;
    }
}
