// Stand-in for L2Core's GeneralCapabilityHolder (data attached to entities): only what this mod calls.
package dev.xkmc.l2core.capability.attachment;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import net.minecraft.world.entity.Entity;

public final class GeneralCapabilityHolder<T> {
    private final Map<Entity, T> attached = new WeakHashMap<>();
    private final Supplier<T> factory;

    public GeneralCapabilityHolder(Supplier<T> factory) {
        this.factory = factory;
    }

    public GeneralCapabilityHolder<T> type() {
        return this;
    }

    /** The entity's data, attached on first use. */
    public synchronized T getOrCreate(Entity entity) {
        return attached.computeIfAbsent(entity, key -> factory.get());
    }

    public synchronized Optional<T> getExisting(Entity entity) {
        return Optional.ofNullable(attached.get(entity));
    }
}
