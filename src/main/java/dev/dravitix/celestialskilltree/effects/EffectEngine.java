package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.data.WorldSkillData;
import dev.dravitix.celestialskilltree.graph.Condition;
import dev.dravitix.celestialskilltree.graph.Ids;
import dev.dravitix.celestialskilltree.graph.SkillEffect;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.ModTags;
import dev.dravitix.celestialskilltree.server.ExtraSign;
import dev.dravitix.celestialskilltree.server.SkyEvents;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Compiles the player's build into a {@link CompiledBuild} on every refresh, then rewrites the
 * player's attribute modifiers — permanent effects become transient modifiers, conditional effects
 * toggle as their condition flips.
 */
public final class EffectEngine {
    /**
     * Modifier id prefixes: tree marks permanent sums, cond marks conditional effects (see
     * modifierId and isOwnModifier).
     */
    private static final String TREE_KIND = "tree";
    private static final String CONDITIONAL_KIND = "cond";
    // Runtime build cache per player; rebuilt on every refresh.
    private static final Map<UUID, CompiledBuild> BUILDS = new HashMap<>();
    /**
     * Keys of conditional effects currently applied per player. updateConditionals toggles only on
     * a mismatch with this set.
     */
    private static final Map<UUID, Set<String>> ACTIVE_CONDITIONALS = new HashMap<>();
    /** Attribute modifiers this engine added, so a refresh can remove exactly those. An entry may
     * no longer be present on the instance, hence the null-guard on removal. */
    private static final Map<UUID, Set<OwnedModifier>> OWNED = new HashMap<>();

    /**
     * Record equality on attribute and id lets removal from the owned set match a freshly built
     * instance.
     */
    private record OwnedModifier(Holder<Attribute> attribute, ResourceLocation id) {
    }

    /**
     * Pluggable application sink for a non-vanilla attribute namespace. Providers register one
     * target owning all of their attribute ids; the engine delegates removal and application to it
     * on every refresh.
     */
    public interface AttributeTarget {
        /** Applies {@code modifier} for the attribute to this player. */
        void apply(ServerPlayer player, String attributeId, AttributeModifier modifier);

        /** Removes every modifier this target owns from the player. */
        void clear(ServerPlayer player);

        /** Drops runtime state for a player. */
        void forget(UUID player);
    }

    // Caps for additive stacking of these attributes; movement speed is capped separately on
    // add_multiplied_base.
    private static final Map<String, Supplier<Double>> ADDITIVE_CAPS = Map.of(
            "celestialskilltree:crit_chance", ServerConfig.CAP_CRIT_CHANCE,
            "celestialskilltree:dodge_chance", ServerConfig.CAP_DODGE_CHANCE,
            "celestialskilltree:lifesteal", ServerConfig.CAP_LIFESTEAL,
            "celestialskilltree:damage_reduction", ServerConfig.CAP_DAMAGE_REDUCTION,
            "celestialskilltree:magic_resistance", ServerConfig.CAP_MAGIC_RESISTANCE);
    // Attribute namespaces claimed by a provider; their attributes are handed to the provider's
    // target instead of the vanilla attribute registry.
    private static final Map<String, AttributeTarget> ATTRIBUTE_TARGETS = new ConcurrentHashMap<>();
    // Additional condition predicates keyed by type, checked for any type the built-in switch
    // doesn't recognize.
    private static final Map<String, BiPredicate<Player, Condition>> EXTRA_CONDITIONS =
            new ConcurrentHashMap<>();

    /** Claims {@code namespace} as a provider-owned attribute value sink. */
    public static void registerAttributeTarget(String namespace, AttributeTarget target) {
        // A later registration for the same namespace replaces the earlier target.
        ATTRIBUTE_TARGETS.put(namespace, target);
    }

    /** Whether a provider has claimed the given attribute's namespace. */
    public static boolean hasAttributeTarget(String attributeId) {
        // Only the namespace of the id is checked.
        return ATTRIBUTE_TARGETS.containsKey(Ids.namespace(attributeId));
    }

    /** Registers additional conditions evaluated against the player's current game state. */
    public static void registerCondition(String type,
                                         BiPredicate<Player, Condition> test) {
        EXTRA_CONDITIONS.put(type, test);
    }

    private EffectEngine() {
    }

    /** The player's cached build, or an empty one. */
    public static CompiledBuild build(Player player) {
        // Never null. Players without a refresh get the empty build.
        return BUILDS.getOrDefault(player.getUUID(), CompiledBuild.EMPTY);
    }

    /**
     * Per-hit context for damage conditions. A negative {@code shotDistance} means the hit was not
     * a shot.
     */
    public record DamageContext(LivingEntity target, double shotDistance) {
        boolean hasShot() {
            // Zero counts as a shot; only negative values mean no shot.
            return shotDistance >= 0.0;
        }
    }

    /** Drops runtime state for a player. */
    public static void forget(Player player) {
        // Every per-player store is cleared here, including BorrowedNodes and every provider
        // target.
        BUILDS.remove(player.getUUID());
        ACTIVE_CONDITIONALS.remove(player.getUUID());
        OWNED.remove(player.getUUID());
        BorrowedNodes.forget(player.getUUID());
        ATTRIBUTE_TARGETS.values().forEach(target -> target.forget(player.getUUID()));
    }

    /**
     * Builds a {@code celestialskilltree:<kind>/<key>} modifier id, with {@code :}, {@code |} and
     * {@code #} in the key turned into dots.
     */
    public static ResourceLocation modifierId(String kind, String key) {
        // Example: kind "tree", key "minecraft:generic.armor|add_value" gives path
        // "tree/minecraft.generic.armor.add_value".
        String path = kind + "/" + key.replace(':', '.').replace('|', '.').replace('#', '.');
        return ResourceLocation.fromNamespaceAndPath("celestialskilltree", path);
    }

    /** The attribute's current value, 0 if the entity doesn't even carry it. */
    public static double attributeValue(LivingEntity entity, Holder<Attribute> attribute) {
        // Entities lacking the attribute read as 0 instead of being asked for a value they do not
        // carry.
        return entity.getAttributes().hasAttribute(attribute) ? entity.getAttributeValue(attribute) : 0.0;
    }

    /** Whether the modifier id belongs to this mod and the given kind. */
    public static boolean isOwnModifier(ResourceLocation modifierId, String kind) {
        // The slash is part of the prefix, so a kind only matches its own ids and not longer kinds
        // starting with the same letters.
        return modifierId.getNamespace().equals("celestialskilltree")
                && modifierId.getPath().startsWith(kind + "/");
    }

    /**
     * Order matters. The build is stored first because updateConditionals and toggleConditional
     * read it. Old modifiers are removed before the new ones are applied. Health is clamped last
     * because max health may have dropped.
     */
    public static void refresh(ServerPlayer player) {
        CompiledBuild build = SkillTreeManager.graph()
                .map(graph -> EffectEngine.compile(graph, player))
                .orElse(CompiledBuild.EMPTY);
        BUILDS.put(player.getUUID(), build);
        removeOwnedModifiers(player);
        // removeOwnedModifiers also removed the conditional modifiers, so the active set is reset
        // and every conditional is re-evaluated from scratch.
        ACTIVE_CONDITIONALS.remove(player.getUUID());
        build.attributeSums().forEach((key, sum) -> applyPermanent(player, key, sum));
        updateConditionals(player);
        clampHealth(player);
    }

    private static CompiledBuild compile(SkillGraphSnapshot graph, ServerPlayer player) {
        PlayerSkillState state = ModAttachments.state(player);
        long communityXp = WorldSkillData.of(player.server).communityXp();
        // Extra effects from outside the tree's own nodes are merged into the build.
        Map<String, List<SkillEffect>> extras = ExtraEffects.of(state, communityXp);
        // putAll means a later source replaces an earlier list under the same key: ExtraSign over
        // BorrowedNodes over ExtraEffects.
        extras.putAll(BorrowedNodes.effects(graph, player));
        extras.putAll(ExtraSign.effects(player, state));
        return CompiledBuild.compile(graph, state, extras, StolenNodes.of(player));
    }

    private static void applyPermanent(ServerPlayer player, CompiledBuild.AttributeKey key, double sum) {
        // Scaled and capped once, here.
        double amount = capped(key.attribute(), key.operation(), scaled(sum));
        if (amount == 0.0) {
            return; // a zero modifier changes nothing — don't attach one
        }
        AttributeModifier modifier = new AttributeModifier(
                modifierId(TREE_KIND, key.id()), amount, operationFor(key.attribute(), key.operation()));
        // Provider-owned attributes are not recorded in OWNED; they are removed through the
        // target's clear on the next refresh.
        AttributeTarget target = ATTRIBUTE_TARGETS.get(Ids.namespace(key.attribute()));
        if (target != null) {
            target.apply(player, key.attribute(), modifier);
            return;
        }
        holder(key.attribute()).ifPresent(attribute -> {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance != null) {
                instance.addTransientModifier(modifier); // transient: never written to disk
                owned(player).add(new OwnedModifier(attribute, modifier.id()));
            }
        });
    }

    /** Applies the config-driven potency multiplier to a summed attribute effect. */
    public static double scaled(double amount) {
        return amount * ServerConfig.ATTRIBUTE_MULTIPLIER.get();
    }

    /** Caps an attribute sum: movement speed's add_multiplied_base and the additive stats in
     * {@code ADDITIVE_CAPS} are limited from above by their scaled config caps. */
    public static double capped(String attribute, String operation, double amount) {
        // Only add_multiplied_base on movement speed is capped; other operations on it pass
        // unchanged.
        if (attribute.equals("minecraft:generic.movement_speed") && operation.equals("add_multiplied_base")) {
            return Math.min(amount, scaledCap(ServerConfig.CAP_MOVEMENT_SPEED));
        }
        Supplier<Double> cap = ADDITIVE_CAPS.get(attribute);
        // Caps limit only from above, so negative sums pass through. Listed stats are capped only
        // for add_value.
        return cap != null && operation.equals("add_value") ? Math.min(amount, scaledCap(cap)) : amount;
    }

    private static double scaledCap(Supplier<Double> cap) {
        // Example: cap 0.5 with cap multiplier 1.2 gives 0.6.
        return cap.get() * ServerConfig.CAP_MULTIPLIER.get();
    }

    public static void updateConditionals(ServerPlayer player) {
        CompiledBuild build = build(player);
        // With no conditionals there is nothing to toggle, and health is not clamped here either.
        if (build.conditional().isEmpty()) {
            return;
        }
        Set<String> active = ACTIVE_CONDITIONALS.computeIfAbsent(player.getUUID(), ignored -> new HashSet<>());
        for (CompiledBuild.Keyed<SkillEffect.ConditionalAttribute> keyed : build.conditional()) {
            // No damage context is given, so target and shot conditions never hold for attribute
            // conditionals.
            boolean shouldApply = holds(player, keyed.effect().condition(), null);
            if (shouldApply == active.contains(keyed.key())) {
                continue; // no toggle needed
            }
            // An attribute id missing from the registry is skipped without touching the active
            // set, so it is checked again on every call.
            holder(keyed.effect().attribute()).ifPresent(attribute ->
                    toggleConditional(player, attribute, keyed, shouldApply, active));
        }
        clampHealth(player);
    }

    /**
     * Applies or removes one conditional modifier on the attribute and records it in the active set.
     * Applying uses {@code addOrUpdateTransientModifier}, so re-applying replaces rather than stacks.
     */
    private static void toggleConditional(ServerPlayer player, Holder<Attribute> attribute,
                                          CompiledBuild.Keyed<SkillEffect.ConditionalAttribute> keyed,
                                          boolean apply, Set<String> active) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return; // attribute not present on this entity
        }
        ResourceLocation id = modifierId(CONDITIONAL_KIND, keyed.key());
        if (apply) {
            SkillEffect.ConditionalAttribute effect = keyed.effect();
            // The amount is the part of the effect that still fits under the cap on top of the
            // permanent sum. Example: cap 0.5, permanent 0.4, effect 0.3 gives 0.5 - 0.4 = 0.1. A
            // permanent sum already at or over the cap gives 0.
            double permanent = scaled(build(player).attributeSums()
                    .getOrDefault(CompiledBuild.sumKey(effect.attribute(), effect.operation()), 0.0));
            double amount = capped(effect.attribute(), effect.operation(), permanent + scaled(effect.amount()))
                    - capped(effect.attribute(), effect.operation(), permanent);
            instance.addOrUpdateTransientModifier(new AttributeModifier(
                    id, amount, operationFor(effect.attribute(), effect.operation())));
            owned(player).add(new OwnedModifier(attribute, id));
            active.add(keyed.key());
        } else {
            // Removing an id that is not on the instance changes nothing.
            instance.removeModifier(id);
            owned(player).remove(new OwnedModifier(attribute, id));
            active.remove(keyed.key());
        }
    }

    /** Clamps health down to the (possibly just-lowered) maximum. */
    private static void clampHealth(ServerPlayer player) {
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    private static void removeOwnedModifiers(ServerPlayer player) {
        // Every provider target is cleared on each refresh, whether or not the player has owned
        // vanilla modifiers.
        ATTRIBUTE_TARGETS.values().forEach(target -> target.clear(player));
        // The set is taken out of the map, so owned(player) starts a fresh one during
        // re-application.
        Set<OwnedModifier> owned = OWNED.remove(player.getUUID());
        if (owned == null) {
            return;
        }
        for (OwnedModifier modifier : owned) {
            AttributeInstance instance = player.getAttribute(modifier.attribute());
            if (instance != null) {
                instance.removeModifier(modifier.id());
            }
        }
    }

    private static Set<OwnedModifier> owned(ServerPlayer player) {
        return OWNED.computeIfAbsent(player.getUUID(), ignored -> new HashSet<>());
    }

    private static Optional<Holder.Reference<Attribute>> holder(String attributeId) {
        // Aliases are resolved before lookup. ResourceLocation.parse throws on a malformed id.
        return BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(AttributeAliases.resolve(attributeId)));
    }

    public static AttributeModifier.Operation operationFor(String attribute, String operation) {
        return op(AttributeAliases.operation(attribute, operation));
    }

    public static AttributeModifier.Operation op(String operation) {
        // Any other string, including an unknown one, becomes ADD_VALUE.
        return switch (operation) {
            case "add_multiplied_base" -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
            case "add_multiplied_total" -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
            default -> AttributeModifier.Operation.ADD_VALUE;
        };
    }

    /** Whether the player wears any item of the tag in the armor slots. */
    private static boolean wears(Player player, TagKey<Item> tag) {
        // Only armor slots are checked; held items do not count.
        for (ItemStack armor : player.getArmorSlots()) {
            if (armor.is(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the player (and optional damage context) currently satisfies the condition. Target and
     * shot conditions only hold when a context carrying that information is given.
     */
    public static boolean holds(Player player,
                                Condition condition, DamageContext context) {
        return switch (condition.type()) {
            case "sprinting" -> player.isSprinting();
            case "sneaking" -> player.isShiftKeyDown();
            case "wearing" -> wears(player, ModTags.itemTag(condition.string("tag")));
            case "dual_wielding" -> WeaponClasses.isWeapon(player.getMainHandItem())
                    && WeaponClasses.isWeapon(player.getOffhandItem());
            // Strict comparison: standing exactly at y does not count.
            case "below_y" -> player.getY() < condition.number("y");
            case "in_dimension" -> player.level().dimension().location()
                    .toString().equals(condition.string("dimension"));
            case "in_biome_tag" -> player.level().getBiome(player.blockPosition())
                    .is(ModTags.biomeTag(condition.string("tag")));
            case "sky_event" -> player.level().dimension() == Level.OVERWORLD
                    && SkyEvents.current().id().equals(condition.string("event"));
            case "shot_distance_over" -> context != null && context.hasShot()
                    && context.shotDistance() > condition.number("blocks");
            // over is strict and under includes the boundary, so every shot distance satisfies
            // exactly one of them for the same blocks value.
            case "shot_distance_under" -> context != null && context.hasShot()
                    && context.shotDistance() <= condition.number("blocks");
            case "holding" -> WeaponClasses.matches(player.getMainHandItem(), condition.string("tag"));
            // Example: fraction 0.5 with max health 20 holds below 10 health.
            case "health_below" -> player.getHealth() < player.getMaxHealth() * condition.number("fraction");
            // The victim's health as a fraction of its max, read from this hit's context.
            case "target_health_above" -> context != null && context.target() != null
                    && context.target().getHealth() > context.target().getMaxHealth() * condition.number("fraction");
            case "wet" -> player.isInWaterOrRain();
            case "target_type" -> context != null && context.target() != null
                    && context.target().getType().is(ModTags.entityTypeTag(condition.string("tag")));
            case "blocking" -> player.isBlocking();
            // The id is used as written, without alias resolution. An unknown attribute never
            // holds; an attribute the player lacks reads as 0.
            case "attribute_at_least" -> BuiltInRegistries.ATTRIBUTE
                    .getHolder(ResourceLocation.parse(condition.string("attribute")))
                    .filter(attribute -> attributeValue(player, attribute) >= condition.number("value"))
                    .isPresent();
            default -> {
                // Types registered via registerCondition; unknown types never hold.
                var extra = EXTRA_CONDITIONS.get(condition.type());
                // Extra predicates are consulted only for types the switch does not handle, so
                // registering a built-in type name has no effect.
                yield extra != null && extra.test(player, condition);
            }
        };
    }
}
