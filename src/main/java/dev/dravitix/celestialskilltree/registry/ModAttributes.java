/*
 * Declares the attributes read by passive skill nodes. Each one is created through `reg`, which
 * registers a lazily built RangedAttribute and records its holder in ALL while the class
 * initialises. `register` binds the deferred register to the mod bus and adds a listener that
 * gives every attribute in ALL to the player entity type. Because ALL is filled as the static
 * fields run, field order is its iteration order.
 */
package dev.dravitix.celestialskilltree.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Атрибуты мода, на которые ссылаются пассивные узлы дерева навыков.
 *
 * <p>Все атрибуты — {@link RangedAttribute} с {@code setSyncable(true)}; игроку они добавляются
 * через {@link EntityAttributeModificationEvent}.
 */
public final class ModAttributes {
    /**
     * Attribute ids take the "celestialskilltree" namespace, matching the translation key prefix
     * built in `reg`.
     */
    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.ATTRIBUTE, "celestialskilltree");

    /** Все зарегистрированные атрибуты по имени. */
    public static final Map<String, DeferredHolder<Attribute, Attribute>> ALL = new LinkedHashMap<>();

    /** Chance of a critical hit. */
    public static final DeferredHolder<Attribute, Attribute> CRIT_CHANCE = reg("crit_chance", 0.0, 0.0, 1.0);

    /** Critical damage bonus (default 0.5). */
    public static final DeferredHolder<Attribute, Attribute> CRIT_DAMAGE = reg("crit_damage", 0.5, 0.0, 5.0);

    /** Chance to dodge a hit. */
    public static final DeferredHolder<Attribute, Attribute> DODGE_CHANCE = reg("dodge_chance", 0.0, 0.0, 1.0);

    /**
     * This and the next weapon damage fields share the range -1..10 with default 0.
     * RangedAttribute clamps the final value into its range, so modifiers totalling 12 yield 10,
     * and totalling -3 yield -1.
     */
    public static final DeferredHolder<Attribute, Attribute> LIGHT_WEAPON_DAMAGE = reg("light_weapon_damage", 0.0, -1.0, 10.0);

    public static final DeferredHolder<Attribute, Attribute> HEAVY_WEAPON_DAMAGE = reg("heavy_weapon_damage", 0.0, -1.0, 10.0);

    public static final DeferredHolder<Attribute, Attribute> PROJECTILE_DAMAGE = reg("projectile_damage", 0.0, -1.0, 10.0);

    public static final DeferredHolder<Attribute, Attribute> LONG_RANGE_DAMAGE = reg("long_range_damage", 0.0, -1.0, 10.0);

    public static final DeferredHolder<Attribute, Attribute> CROSSBOW_DAMAGE = reg("crossbow_damage", 0.0, -1.0, 10.0);

    public static final DeferredHolder<Attribute, Attribute> CHARGED_SHOT_DAMAGE = reg("charged_shot_damage", 0.0, -1.0, 10.0);

    /**
     * Unlike the damage fields, the lower bound here is -0.9, so the final value can never reach
     * -1.
     */
    public static final DeferredHolder<Attribute, Attribute> MINING_SPEED = reg("mining_speed", 0.0, -0.9, 10.0);

    /** Tool preservation. */
    public static final DeferredHolder<Attribute, Attribute> TOOL_PRESERVATION = reg("tool_preservation", 0.0, -1.0, 0.9);

    /** Potion effect duration. */
    public static final DeferredHolder<Attribute, Attribute> POTION_DURATION = reg("potion_duration", 0.0, -0.9, 5.0);

    /** Magic resistance. */
    public static final DeferredHolder<Attribute, Attribute> MAGIC_RESISTANCE = reg("magic_resistance", 0.0, -1.0, 0.9);

    /** Healing received. */
    public static final DeferredHolder<Attribute, Attribute> HEALING_RECEIVED = reg("healing_received", 0.0, -0.9, 5.0);

    /**
     * The lower bound is 0, so negative modifiers can only bring the value down to 0.
     */
    public static final DeferredHolder<Attribute, Attribute> LIFESTEAL = reg("lifesteal", 0.0, 0.0, 1.0);

    /** Damage reduction. */
    public static final DeferredHolder<Attribute, Attribute> DAMAGE_REDUCTION = reg("damage_reduction", 0.0, -1.0, 0.9);

    /** Damage bonus at low health. */
    public static final DeferredHolder<Attribute, Attribute> LOW_HEALTH_DAMAGE = reg("low_health_damage", 0.0, -1.0, 10.0);

    /** Chance of a spell echo. */
    public static final DeferredHolder<Attribute, Attribute> SPELL_ECHO_CHANCE = reg("spell_echo_chance", 0.0, 0.0, 1.0);

    /** Harvest bonus. */
    public static final DeferredHolder<Attribute, Attribute> HARVEST_BONUS = reg("harvest_bonus", 0.0, 0.0, 1.0);

    /** Borrowed keystones (0..16). */
    public static final DeferredHolder<Attribute, Attribute> BORROWED_KEYSTONES = reg("borrowed_keystones", 0.0, 0.0, 16.0);

    private ModAttributes() {
    }

    /**
     * `def` is the base value a player starts with, and `min` and `max` are the bounds the
     * attribute clamps to. Construction is deferred to the supplier, but the holder is usable at
     * once as a field value and as a map entry.
     */
    private static DeferredHolder<Attribute, Attribute> reg(String name, double def, double min, double max) {
        // The translation key is "attribute.name.celestialskilltree." plus the registry name, so
        // crit_chance reads its label from "attribute.name.celestialskilltree.crit_chance".
        // `setSyncable(true)` sends the value to the client.
        var h = ATTRIBUTES.register(
                name,
                () -> new RangedAttribute("attribute.name.celestialskilltree." + name, def, min, max).setSyncable(true));
        // The LinkedHashMap keeps declaration order, and a second `reg` with the same name would
        // replace the earlier entry in ALL.
        ALL.put(name, h);
        return h;
    }

    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        // EntityAttributeModificationEvent is fired on the mod bus, so the listener is added to
        // the same bus used for registration.
        modBus.addListener(ModAttributes::addToPlayers);
    }

    private static void addToPlayers(EntityAttributeModificationEvent event) {
        for (Holder<Attribute> h : ALL.values()) {
            // The check skips attributes the player type already has, so only missing ones are
            // added.
            if (!event.has(EntityType.PLAYER, h)) {
                event.add(EntityType.PLAYER, h);
            }
        }
    }

}
