/*
 * Exposes the Xpetrified Orbs a player carries as an XP wallet registered with XpWallets. Both the
 * stored total and the amount released read each orb's experience essence through reflective calls
 * on the Forbidden Arcanus essence helper. Releasing breaks orbs by shrinking their stacks. Each
 * wallet call runs through OptionalEvents.guarded with 0 as its fallback value.
 */
package dev.dravitix.celestialskilltree.compat.forbiddenarcanus;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.registry.WornItems;
import dev.dravitix.celestialskilltree.server.XpWallets;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Forbidden &amp; Arcanus presence: item-backed XP wallets. A carried Xpetrified Orb
 * is broken on demand and releases the experience essence stored inside.
 *
 * The orb's essence api is reached reflectively, since the mod is an optional dependency.
 */
public final class ForbiddenArcanusCompat {
	public static final String MOD_ID = "forbidden_arcanus";

	private static final ResourceLocation XPETRIFIED_ORB =
			ResourceLocation.fromNamespaceAndPath(MOD_ID, "xpetrified_orb");

	private static final String ESSENCE_HELPER =
			"com.stal111.forbidden_arcanus.common.essence.EssenceHelper";
	private static final String ESSENCE_TYPE =
			"com.stal111.forbidden_arcanus.common.block.entity.forge.essence.EssenceType";

	private ForbiddenArcanusCompat() {
	}

	public static void register() {
		Reflection.requireTypes(ESSENCE_HELPER, ESSENCE_TYPE);
		XpWallets.register(new OrbWallet());
	}

	/** Xpetrified Orbs among the items the player carries. */
	private static final class OrbWallet implements XpWallets.Wallet {
		@Override
		public long stored(ServerPlayer player) {
			// Each stack's essence is read once and multiplied by its count, so a stack of three
			// orbs holding 100 each gives 300.
			return OptionalEvents.guarded(MOD_ID, 0L, () -> orbs(player).stream()
					.mapToLong(orb -> xpIn(orb) * orb.getCount()).sum());
		}

		@Override
		public long take(ServerPlayer player, long amount) {
			return OptionalEvents.guarded(MOD_ID, 0L, () -> breakOrbs(player, amount));
		}

		/**
		 * Orbs are broken whole, one at a time and stack by stack, until the released total
		 * reaches amount, so the result can pass it: asking for 50 from orbs of 30 breaks two orbs
		 * and returns 60. Orbs that report no essence are left intact.
		 */
		private long breakOrbs(ServerPlayer player, long amount) {
			long released = 0;
			for (ItemStack orb : orbs(player)) {
				while (released < amount && !orb.isEmpty() && xpIn(orb) > 0) {
					released += xpIn(orb);
					orb.shrink(1);
				}
			}
			return released;
		}

		private List<ItemStack> orbs(ServerPlayer player) {
			return WornItems.carriedBy(player).stream()
					.filter(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(XPETRIFIED_ORB)).toList();
		}

		private long xpIn(ItemStack orb) {
			return (int) Reflection.callStatic(ESSENCE_HELPER, "getEssenceAmount", orb,
					Reflection.staticField(ESSENCE_TYPE, "EXPERIENCE"));
		}
	}
}
