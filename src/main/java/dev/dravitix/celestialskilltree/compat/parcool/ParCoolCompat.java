package dev.dravitix.celestialskilltree.compat.parcool;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.effects.Triggers;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/**
 * ParCool is reduced to three evaluator triggers. The trigger is selected by the simple class
 * name of the started action, so no ParCool action class has to be referenced directly.
 */
public final class ParCoolCompat {
    public static final String MOD_ID = "parcool";
    private static final String ACTION_STARTED =
            "com.alrex.parcool.api.action.ParCoolActionEvent$Start$Post";
    private static final Map<String, String> TRIGGER_BY_ACTION = Map.of(
            "WallJump", "celestialskilltree:on_wall_jump",
            "Breakfall", "celestialskilltree:on_roll",
            "Dodge", "celestialskilltree:on_dodge");

    private ParCoolCompat() {}

    public static void register() {
        Reflection.requireTypes(ACTION_STARTED);
        OptionalEvents.listen(MOD_ID, ACTION_STARTED, ParCoolCompat::onActionStarted);
    }

    private static void onActionStarted(Event event) {
        // The key is the action's simple class name, so renaming a ParCool action class stops its
        // trigger without error. Actions not in the map fire nothing.
        String trigger = TRIGGER_BY_ACTION.get(
                Reflection.call(event, "getAction").getClass().getSimpleName());
        // Only a server-side player fires a trigger. A client player or a non-player falls
        // through.
        if (trigger != null && Reflection.call(event, "getPlayer") instanceof ServerPlayer player) {
            Triggers.fire(player, trigger, null);
        }
    }
}
