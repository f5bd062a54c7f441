// Stand-in for Minecraft's MobEffects: only what this mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MobEffects {
    private static final MobEffectCategory B = MobEffectCategory.BENEFICIAL;
    private static final MobEffectCategory H = MobEffectCategory.HARMFUL;
    private static final MobEffectCategory N = MobEffectCategory.NEUTRAL;

    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", effect(B)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.speed"), 0.2, Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", effect(H)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.slowness"), -0.15, Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DIG_SPEED = register("haste", effect(B)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("effect.haste"), 0.1, Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", effect(B)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.strength"), 3.0, Operation.ADD_VALUE));
    /**
     * These two effects, and regeneration and poison below, are plain MobEffects here with no
     * action of their own, while Minecraft uses subclasses that heal or hurt.
     */
    public static final Holder<MobEffect> HEAL = register("instant_health", new MobEffect(B, 0, true));
    public static final Holder<MobEffect> HARM = register("instant_damage", new MobEffect(H, 0, true));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", effect(B));
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", effect(B));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", effect(B));
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", effect(B));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", effect(H)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.weakness"), -4.0, Operation.ADD_VALUE));
    public static final Holder<MobEffect> POISON = register("poison", effect(H));
    /**
     * Minecraft's absorption adds 4 maximum absorption per level, while this one carries no
     * modifier.
     */
    public static final Holder<MobEffect> ABSORPTION = register("absorption", effect(B));
    public static final Holder<MobEffect> SATURATION = register("saturation", new MobEffect(B, 0, true));
    public static final Holder<MobEffect> GLOWING = register("glowing", effect(N));
    public static final Holder<MobEffect> LUCK = register("luck", effect(B)
            .addAttributeModifier(Attributes.LUCK, id("effect.luck"), 1.0, Operation.ADD_VALUE));

    private static MobEffect effect(MobEffectCategory category) {
        // Every effect gets color 0 here, while Minecraft gives each effect its own color.
        return new MobEffect(category, 0);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), effect);
    }
}
