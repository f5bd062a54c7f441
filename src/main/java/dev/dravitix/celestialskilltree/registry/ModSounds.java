/*
 * Registers the mod's sound events. The sound helper builds each one so that its path serves both
 * as the registry name and as the sound id. register must be given the mod event bus, or the
 * holders never resolve.
 */
package dev.dravitix.celestialskilltree.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** UI and event sounds of the mod. */
public final class ModSounds {
    private ModSounds() {}

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "celestialskilltree");

    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_FALLING =
            sound("entity.falling_star.falling");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_IMPACT =
            sound("entity.falling_star.impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> ECLIPSE_START =
            sound("event.eclipse.start");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_SHOWER_START =
            sound("event.star_shower.start");

    public static final DeferredHolder<SoundEvent, SoundEvent> TREE_OPEN = sound("ui.tree_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> NODE_MARK = sound("ui.node_mark");
    public static final DeferredHolder<SoundEvent, SoundEvent> POINT_BUY = sound("ui.point_buy");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONFIRM = sound("ui.confirm");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEYSTONE = sound("ui.keystone");

    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }

    /**
     * For example, "ui.confirm" becomes the entry celestialskilltree:ui.confirm. A variable-range
     * event's audible distance scales with the volume it is played at, instead of using a fixed
     * range.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("celestialskilltree", path);
        return SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(id));
    }
}
