// Stand-in for NeoForge's EntityAttributeModificationEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    private final BiPredicate<EntityType<?>, Holder<Attribute>> defaults;
    private final Map<EntityType<? extends LivingEntity>, Set<Holder<Attribute>>> added = new LinkedHashMap<>();

    /** @param defaults whether a type's default attributes (from the host) already hold an attribute */
    public EntityAttributeModificationEvent(BiPredicate<EntityType<?>, Holder<Attribute>> defaults) {
        this.defaults = defaults;
    }

    public boolean has(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        return defaults.test(type, attribute) || added.getOrDefault(type, Set.of()).contains(attribute);
    }

    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        added.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(attribute);
    }

    /** What the listeners added, per type; the host puts these (at their default values) on the types. */
    public Map<EntityType<? extends LivingEntity>, Set<Holder<Attribute>>> getAdded() {
        return added;
    }
}
