package dev.dravitix.celestialskilltree.mixin;

import dev.dravitix.celestialskilltree.server.SkyEvents;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Darkens the day sky during a sky event that darkens the day. After vanilla updates
 * {@code skyDarken}, the server-side overworld level has it forced to the night value.
 */
@Mixin(Level.class)
public abstract class LevelMixin {

    /** The {@code skyDarken} value applied while the sky event darkens the day. */
    @Unique
    private static final int CELESTIALSKILLTREE_NIGHT_SKY_DARKEN = 11;

    @Shadow
    private int skyDarken;

    /**
     * Injected at the tail so the forced value overwrites what vanilla just computed; an earlier
     * injection point would be overwritten by vanilla's own assignment in the same call.
     */
    @Inject(method = "updateSkyBrightness", at = @At("TAIL"))
    private void celestialskilltree$darkenDuringEclipse(CallbackInfo callback) {
        Level level = (Level) (Object) this;
        // Client levels and other dimensions keep vanilla darkening. Since vanilla recomputes the
        // value on every call, the override stops as soon as darkensDay() returns false.
        if (!level.isClientSide() && level.dimension() == Level.OVERWORLD
                && SkyEvents.darkensDay()) {
            skyDarken = CELESTIALSKILLTREE_NIGHT_SKY_DARKEN;
        }
    }
}
