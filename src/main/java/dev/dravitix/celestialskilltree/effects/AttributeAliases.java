package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.config.ServerConfig;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.ModList;

/**
 * Redirects this mod's neutral attribute names onto the attributes of Apothic Attributes, L2DamageTracker or
 * Puffish Attributes when one of them is loaded and the redirect is enabled in the server config. Sources are
 * tried in priority order: L2DamageTracker, then Apothic Attributes, then Puffish Attributes.
 */
public final class AttributeAliases {

    public static final String APOTHIC_ATTRIBUTES = "apothic_attributes";
    public static final String L2_DAMAGE_TRACKER = "l2damagetracker";
    public static final String PUFFISH_ATTRIBUTES = "puffish_attributes";

    /**
     * Base offsets of targets that hold a fraction (starting at zero) or a multiplier (starting at one).
     */
    private static final double FRACTION_BASE = 0.0;
    private static final double MULTIPLIER_BASE = 1.0;
    /**
     * Base offset of L2DamageTracker's crit damage attribute.
     */
    private static final double L2_CRIT_DAMAGE_BASE = 0.5;

    /**
     * Targets are either fractions that start at zero or multipliers that start at one, so each
     * carries the matching base offset.
     */
    private static final Map<String, Alias> APOTHIC = Map.of(
            "celestialskilltree:crit_chance",
                    Alias.direct("apothic_attributes:crit_chance", FRACTION_BASE),
            "celestialskilltree:crit_damage",
                    Alias.direct("apothic_attributes:crit_damage", MULTIPLIER_BASE),
            "celestialskilltree:dodge_chance",
                    Alias.direct("apothic_attributes:dodge_chance", FRACTION_BASE),
            "celestialskilltree:lifesteal",
                    Alias.direct("apothic_attributes:life_steal", FRACTION_BASE),
            "celestialskilltree:mining_speed",
                    Alias.direct("apothic_attributes:mining_speed", MULTIPLIER_BASE),
            "celestialskilltree:healing_received",
                    Alias.direct("apothic_attributes:healing_received", MULTIPLIER_BASE));

    /**
     * Only crit names are mapped here. Any other name falls through to the next source in priority
     * order.
     */
    private static final Map<String, Alias> L2 = Map.of(
            "celestialskilltree:crit_chance",
                    Alias.direct("l2damagetracker:crit_rate", FRACTION_BASE),
            "celestialskilltree:crit_damage",
                    Alias.direct("l2damagetracker:crit_damage", L2_CRIT_DAMAGE_BASE));

    /**
     * Every target here scales another value, so these aliases have a zero base offset and get
     * their operation rewritten.
     */
    private static final Map<String, Alias> PUFFISH = Map.of(
            "celestialskilltree:lifesteal", Alias.scaling("puffish_attributes:life_steal"),
            "celestialskilltree:mining_speed", Alias.scaling("puffish_attributes:mining_speed"),
            "celestialskilltree:healing_received", Alias.scaling("puffish_attributes:healing"),
            "celestialskilltree:projectile_damage", Alias.scaling("puffish_attributes:ranged_damage"));

    /**
     * Order decides the winner: the first source that maps the name and is enabled is used. For
     * example, crit_chance goes to L2DamageTracker rather than Apothic Attributes when both are
     * on.
     */
    private static final List<Source> BY_PRIORITY = List.of(
            new Source(L2_DAMAGE_TRACKER, L2),
            new Source(APOTHIC_ATTRIBUTES, APOTHIC),
            new Source(PUFFISH_ATTRIBUTES, PUFFISH));

    private record Source(String mod, Map<String, Alias> aliases) {
    }

    /**
     * The attribute a neutral name is redirected to, its base offset, and whether it scales another value.
     */
    public record Alias(String target, double baseOffset, boolean scalesAnotherValue) {

        static Alias direct(final String target, final double baseOffset) {
            return new Alias(target, baseOffset, false);
        }

        static Alias scaling(final String target) {
            return new Alias(target, 0.0, true);
        }

        /**
         * The operation to use on the alias. A scaling target multiplies other numbers, so "add_value" becomes
         * "add_multiplied_base" there. Anything else passes straight through.
         */
        public String operation(final String original) {
            // Only "add_value" is rewritten. For example, add_value 0.1 on a scaling target
            // becomes add_multiplied_base 0.1; other operations keep their name.
            return scalesAnotherValue && original.equals("add_value") ? "add_multiplied_base" : original;
        }
    }

    private AttributeAliases() {
    }

    public static Optional<Alias> of(final String attribute,
                                     final Predicate<String> isModEnabled) {
        for (final Source source : BY_PRIORITY) {
            final Alias alias = source.aliases.get(attribute);
            // The map lookup runs first, so the predicate is only asked about sources that map
            // this name.
            if (alias != null && isModEnabled.test(source.mod)) {
                return Optional.of(alias);
            }
        }
        // Empty when no enabled source maps the name, including names this class does not know.
        return Optional.empty();
    }

    public static Optional<Alias> active(final String attribute) {
        return of(attribute, AttributeAliases::isEnabled);
    }

    public static String resolve(final String attribute) {
        // With no active alias the neutral name is returned unchanged.
        return active(attribute).map(Alias::target).orElse(attribute);
    }

    public static String operation(final String attribute, final String operation) {
        return active(attribute).map(alias -> alias.operation(operation)).orElse(operation);
    }

    private static boolean isEnabled(final String mod) {
        // The config flag is read first, so the loaded-mod check is skipped when the redirect is
        // off.
        return isWanted(mod).get() && ModList.get().isLoaded(mod);
    }

    private static Supplier<Boolean> isWanted(final String mod) {
        return switch (mod) {
            case APOTHIC_ATTRIBUTES -> ServerConfig.REDIRECT_TO_APOTHIC_ATTRIBUTES;
            case L2_DAMAGE_TRACKER -> ServerConfig.REDIRECT_TO_L2_DAMAGE_TRACKER;
            // Every name other than the two above reads the Puffish flag. Only the three source
            // names reach here from the priority list.
            default -> ServerConfig.REDIRECT_TO_PUFFISH_ATTRIBUTES;
        };
    }
}
