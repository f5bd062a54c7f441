/*
 * Registers one ComponentXpWallet with XpWallets that names the Hero Medallion item and
 * Reliquary's experience component as the place its experience is held.
 */
package dev.dravitix.celestialskilltree.compat.reliquary;

import dev.dravitix.celestialskilltree.server.ComponentXpWallet;
import dev.dravitix.celestialskilltree.server.XpWallets;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Reliquary stores its Experience as a component on the player's Hero Medallion. */
public final class ReliquaryCompat {
    public static final String MOD_ID = "reliquary";
    private static final ResourceLocation HERO_MEDALLION = ResourceLocation.fromNamespaceAndPath(
            MOD_ID, "hero_medallion");
    private static final ResourceLocation EXPERIENCE = ResourceLocation.fromNamespaceAndPath(
            MOD_ID, "experience");

    private ReliquaryCompat() {}

    public static void register() {
        // Math.toIntExact narrows the stored value to int and throws ArithmeticException instead
        // of wrapping when it exceeds int range.
        XpWallets.register(new ComponentXpWallet(
                MOD_ID, Set.of(HERO_MEDALLION), EXPERIENCE, Math::toIntExact));
    }
}
