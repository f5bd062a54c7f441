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
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", effect(H)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("effect.mining_fatigue"), -0.1, Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", effect(B)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.strength"), 3.0, Operation.ADD_VALUE));
    public static final Holder<MobEffect> HEAL = register("instant_health", new MobEffect(B, 0, true));
    public static final Holder<MobEffect> HARM = register("instant_damage", new MobEffect(H, 0, true));
    public static final Holder<MobEffect> JUMP = register("jump_boost", effect(B));
    public static final Holder<MobEffect> CONFUSION = register("nausea", effect(H));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", effect(B));
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", effect(B));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", effect(B));
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", effect(B));
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", effect(B));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", effect(H));
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", effect(B));
    public static final Holder<MobEffect> HUNGER = register("hunger", effect(H));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", effect(H)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.weakness"), -4.0, Operation.ADD_VALUE));
    public static final Holder<MobEffect> POISON = register("poison", effect(H));
    public static final Holder<MobEffect> WITHER = register("wither", effect(H));
    public static final Holder<MobEffect> HEALTH_BOOST = register("health_boost", effect(B)
            .addAttributeModifier(Attributes.MAX_HEALTH, id("effect.health_boost"), 4.0, Operation.ADD_VALUE));
    public static final Holder<MobEffect> ABSORPTION = register("absorption", effect(B));
    public static final Holder<MobEffect> SATURATION = register("saturation", new MobEffect(B, 0, true));
    public static final Holder<MobEffect> GLOWING = register("glowing", effect(N));
    public static final Holder<MobEffect> LEVITATION = register("levitation", effect(H));
    public static final Holder<MobEffect> LUCK = register("luck", effect(B)
            .addAttributeModifier(Attributes.LUCK, id("effect.luck"), 1.0, Operation.ADD_VALUE));
    public static final Holder<MobEffect> UNLUCK = register("unluck", effect(H)
            .addAttributeModifier(Attributes.LUCK, id("effect.unluck"), -1.0, Operation.ADD_VALUE));
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", effect(B));
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power", effect(B));
    public static final Holder<MobEffect> DOLPHINS_GRACE = register("dolphins_grace", effect(B));
    public static final Holder<MobEffect> BAD_OMEN = register("bad_omen", effect(N));
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register("hero_of_the_village", effect(B));
    public static final Holder<MobEffect> DARKNESS = register("darkness", effect(H));

    private static MobEffect effect(MobEffectCategory category) {
        return new MobEffect(category, 0);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), effect);
    }
}
