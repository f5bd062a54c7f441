package dev.dravitix.celestialskilltree.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

/**
 * Pluggable stores that experience can be paid from, besides the player's own levels.
 */
public final class XpWallets {
    private XpWallets() {
    }

    /** One pluggable XP store. */
    public interface Wallet {

        /** Experience this wallet holds; negative values count as zero. */
        long stored(ServerPlayer player);

        /** Attempts to withdraw {@code amount}; returns what was taken. */
        long take(ServerPlayer player, long amount);
    }

    /**
     * Copy-on-write lets wallets register while another thread is iterating.
     */
    private static final List<Wallet> WALLETS = new CopyOnWriteArrayList<>();

    /** Registers a store. */
    public static void register(Wallet wallet) {
        WALLETS.add(wallet);
    }

    /** Sum across every registered wallet. */
    public static long stored(ServerPlayer player) {
        long total = 0;
        for (Wallet wallet : WALLETS) {
            // A negative balance adds nothing rather than lowering the total.
            total += Math.max(0, wallet.stored(player));
        }
        return total;
    }

    /**
     * Takes up to {@code amount} across the wallets in registration order and reports what was
     * actually taken, which may be short of {@code amount}.
     */
    public static long take(ServerPlayer player, long amount) {
        long remaining = amount;
        for (Wallet wallet : WALLETS) {
            // When amount is zero or negative, no wallet is called and 0 is returned.
            if (remaining <= 0) {
                break;
            }
            // Each wallet is asked only for what is still missing: with 100 asked and the first
            // wallet giving 30, the second is asked for 70. A negative return counts as nothing
            // taken.
            remaining -= Math.max(0, wallet.take(player, remaining));
        }
        return amount - remaining;
    }
}
