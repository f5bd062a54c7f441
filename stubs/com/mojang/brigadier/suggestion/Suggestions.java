// Stand-in for Mojang brigadier's Suggestions: only the type this mod's suggestion providers return.
package com.mojang.brigadier.suggestion;

public final class Suggestions {
}
