// Stand-in for Minecraft's FoodProperties: only what this mod calls.
package net.minecraft.world.food;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds,
        List<PossibleEffect> effects) {

    public record PossibleEffect(MobEffectInstance effectTemplate, float probability) {
        public MobEffectInstance effect() {
            return new MobEffectInstance(effectTemplate);
        }
    }
}
