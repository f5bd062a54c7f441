// Stand-in for Mojang brigadier's StringReader: only what this mod's argument types call.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        return (int) readNumber("integer", Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public long readLong() throws CommandSyntaxException {
        return readNumber("long", Long.MIN_VALUE, Long.MAX_VALUE);
    }

    private long readNumber(String kind, long min, long max) throws CommandSyntaxException {
        int start = cursor;
        // Unlike Brigadier, which also takes '.' into the number token and then reports "1.5" as
        // an invalid integer, this stub stops before the dot, so "1.5" reads as 1 and leaves ".5"
        // unread.
        while (canRead() && (peek() >= '0' && peek() <= '9' || peek() == '-')) {
            skip();
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw new CommandSyntaxException("Expected " + kind, string, start);
        }
        try {
            long value = Long.parseLong(number);
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        cursor = start;
        throw new CommandSyntaxException("Invalid " + kind + " '" + number + "'", string, start);
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        // Only unquoted text here; Brigadier reads booleans with readString, which also accepts a
        // quoted "true".
        String value = readUnquotedString();
        if (value.isEmpty()) {
            throw new CommandSyntaxException("Expected bool", string, start);
        }
        if (value.equals("true") || value.equals("false")) {
            return value.equals("true");
        }
        cursor = start;
        throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + value + "'", string, start);
    }
}
