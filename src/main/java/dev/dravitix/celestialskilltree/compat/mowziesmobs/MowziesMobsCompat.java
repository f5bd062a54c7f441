package dev.dravitix.celestialskilltree.compat.mowziesmobs;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.effects.Triggers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Mowzie's Mobs: give the Sunstrike skill its action.
 *
 * <p>
 * The sunstrike effect entity is constructed and spawned directly via reflection.</p>
 */
public final class MowziesMobsCompat {

    public static final String MOD_ID = "mowziesmobs";

    /** Mowzie's Mobs sunstrike effect entity class. */
    private static final String SUNSTRIKE = "com.bobmowzie.mowziesmobs.server.entity.effects.EntitySunstrike";

    /** Entity type id of the sunstrike, looked up when the action fires. */
    private static final ResourceLocation SUNSTRIKE_TYPE = ResourceLocation.fromNamespaceAndPath(
            MOD_ID,
            "sunstrike"
    );

    private MowziesMobsCompat() {
    }

    /**
     * Register the action. A missing Mowzie's Mobs type fails here at startup rather than at run time.
     */
    public static void register() {
        Reflection.requireTypes(SUNSTRIKE);
        // The action's amount is used as the reach, in blocks, of the aim ray.
        Triggers
                .registerAction(
                        "sunstrike",
                        (
                                player,
                                action
                        ) -> OptionalEvents
                                .guard(
                                        MOD_ID,
                                        () -> callSunstrike(
                                                player,
                                                action.amount()
                                        )
                                )
        );
    }

    /** Strikes the block the player aims at within range; aiming at air does nothing. */
    private static void callSunstrike(ServerPlayer player, double range) {
        // Passing false means fluids are not hit, so the ray goes through water to the block
        // behind it.
        Object hit = player.pick(range, 1.0f, false);
        // A miss still returns a hit result, with type MISS, so the type is checked as well as the
        // class.
        if (!(hit instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK)) {
            return;
        }
        BlockPos at = block.getBlockPos();
        // The arguments must match the sunstrike constructor in number and order (type, level,
        // caster, x, y, z), or the reflective lookup fails.
        Entity strike = (Entity) Reflection
                .construct(
                        SUNSTRIKE,
                        BuiltInRegistries.ENTITY_TYPE.get(SUNSTRIKE_TYPE),
                        player.level(),
                        player,
                        at.getX(),
                        at.getY(),
                        at.getZ()
                );
        // This runs before the entity is added to the world, so the entity joins with that call
        // already made.
        Reflection.call(strike, "onSummon");
        player.level().addFreshEntity(strike);
    }

}
