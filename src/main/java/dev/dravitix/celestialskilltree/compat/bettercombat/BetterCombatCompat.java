package dev.dravitix.celestialskilltree.compat.bettercombat;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.effects.Triggers;
import dev.dravitix.celestialskilltree.effects.WeaponClasses;

import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Better Combat integration: a weapon-class source behind the core's
 * {@link WeaponClasses} seam. This bridge maps the category from
 * {@code WeaponRegistry.getAttributes} onto the core's LIGHT/HEAVY vocabulary and
 * fires the combo finisher from Better Combat's own in-progress attack state.
 * A missing registry type fails setup; runtime calls are guarded per mod.
 */
public final class BetterCombatCompat {

    public static final String MOD_ID = "bettercombat";

    private static final String WEAPON_REGISTRY = "net.bettercombat.logic.WeaponRegistry";

    /**
     * Categories must match exactly. LIGHT is checked first, so a name in both sets would count as
     * LIGHT.
     */
    private static final Set<String> LIGHT_CATEGORIES = Set.of("sword", "cutlass", "dagger", "rapier",
            "sickle", "claw", "fist", "katana", "twin_blade", "soul_knife", "coral_blade");
    private static final Set<String> HEAVY_CATEGORIES = Set.of("claymore", "hammer", "mace", "axe",
            "double_axe", "heavy_axe", "halberd", "glaive", "scythe", "spear", "lance", "trident",
            "anchor", "battlestaff");

    private BetterCombatCompat() {
    }

    public static void register() {
        Reflection.requireTypes(WEAPON_REGISTRY);
        // If the lookup fails, the classifier falls back to Optional.empty(), meaning no weapon
        // class.
        WeaponClasses.registerClassifier(stack -> OptionalEvents.guarded(
                MOD_ID, Optional.empty(), () -> classOf(stack)));
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class,
                event -> OptionalEvents.guard(MOD_ID, () -> onDamageDealt(event)));
    }

    /**
     * Fires the combo finisher trigger when a player's direct melee hit that dealt damage
     * ends a combo.
     */
    private static void onDamageDealt(LivingDamageEvent.Post event) {
        DamageSource source = event.getSource();
        // A player attack whose damage ended at zero is not a melee hit for the finisher.
        boolean meleeHit = source.is(DamageTypes.PLAYER_ATTACK) && event.getNewDamage() > 0.0f;
        if (meleeHit && source.getDirectEntity() instanceof ServerPlayer player && finishesCombo(player)) {
            Triggers.fire(player, "celestialskilltree:on_combo_finisher", event.getEntity());
        }
    }

    private static Optional<WeaponClasses.WeaponClass> classOf(ItemStack stack) {
        Object attributes = Reflection.callStatic(WEAPON_REGISTRY, "getAttributes", stack);
        // The (Object) cast picks String.valueOf(Object) and not the char[] overload. A null
        // category becomes "null" and null attributes become "". Neither is in either set, so both
        // give Optional.empty().
        String category = attributes == null ? "" : String.valueOf((Object) Reflection.call(attributes, "category"));
        if (LIGHT_CATEGORIES.contains(category)) {
            return Optional.of(WeaponClasses.WeaponClass.LIGHT);
        }
        if (HEAVY_CATEGORIES.contains(category)) {
            return Optional.of(WeaponClasses.WeaponClass.HEAVY);
        }
        return Optional.empty();
    }

    /**
     * Reads Better Combat's current attack combo: the attack finishes the combo when its
     * {@code current} hit equals the {@code total}. The {@code total > 1} guard keeps a
     * single-hit attack from also being its own finisher.
     */
    private static boolean finishesCombo(ServerPlayer player) {
        Object attack = Reflection.call(player, "getCurrentAttack");
        // There is no attack in progress, so nothing can be finished.
        if (attack == null) {
            return false;
        }
        Object combo = Reflection.call(attack, "combo");
        int total = Reflection.call(combo, "total");
        // With total 3 and current 3, the attack finishes the combo. With total 1 and current 1,
        // it does not.
        return total > 1 && (int) Reflection.call(combo, "current") == total;
    }
}
