// Stand-in for Mojang brigadier's SuggestionsBuilder: only what the stand-ins call.
package com.mojang.brigadier.suggestion;

import java.util.concurrent.CompletableFuture;

public final class SuggestionsBuilder {
    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions());
    }
}
