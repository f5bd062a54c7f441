// Stand-in for Mojang brigadier's CommandSyntaxException: only what this mod and the stand-ins call.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Stack traces are never kept here; Brigadier keeps them unless its static switch is
        // turned off.
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return super.getMessage();
        }
        int at = Math.min(input.length(), cursor);
        return super.getMessage() + " at position " + at + ": " + (at > CONTEXT_AMOUNT ? "..." : "")
                + input.substring(Math.max(0, at - CONTEXT_AMOUNT), at) + "<--[HERE]";
    }
}
