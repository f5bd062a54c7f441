package dev.dravitix.celestialskilltree.compat.arsnouveau;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.effects.Triggers;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

/**
 * Ars Nouveau integration: player spell casts and spell resolutions fire skill triggers,
 * with the events looked up by class name.
 */
public final class ArsNouveauCompat {

    public static final String MOD_ID = "ars_nouveau";

    private static final String EVENTS = "com.hollingsworth.arsnouveau.api.event.";

    private ArsNouveauCompat() {
    }

    public static void register() {
        // Events are found by class name. The nested Post class needs its binary name, with '$'
        // and not '.'.
        OptionalEvents.listen(MOD_ID, EVENTS + "SpellCastEvent",
                ArsNouveauCompat::onGlyphCast);
        OptionalEvents.listen(MOD_ID, EVENTS + "SpellResolveEvent$Post",
                ArsNouveauCompat::onSpellResolve);
    }

    /** Fires only for casts by server-side players. */
    private static void onGlyphCast(LivingEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // No target entity goes with a cast trigger.
            Triggers.fire(player, "celestialskilltree:on_glyph_cast", null);
        }
    }

    /**
     * Fires {@code on_spell_resolve} when the resolving spell's {@code shooter} is a
     * server-side player. The field is read reflectively.
     */
    private static void onSpellResolve(Event event) {
        // The shooter is read reflectively. The pattern also rejects a null shooter, so non-player
        // or missing casters fire nothing.
        if (Reflection.field(event, "shooter") instanceof ServerPlayer player) {
            Triggers.fire(player, "celestialskilltree:on_spell_resolve", null);
        }
    }
}
