// Stand-in for Mojang brigadier's Suggestion: only what the stand-ins and the host call.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() {
        return text;
    }
}
