package dev.dravitix.celestialskilltree.data;

import dev.dravitix.celestialskilltree.effects.EffectEngine;
import dev.dravitix.celestialskilltree.graph.Ids;
import dev.dravitix.celestialskilltree.graph.KnownIds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * {@link KnownIds} backed by the game's registries. Attributes also include the ids the effect
 * engine reports via {@link EffectEngine#hasAttributeTarget}.
 */
public final class McKnownIds implements KnownIds {

    /**
     * Stateless and shared by the catalog, sign and community parsers.
     */
    public static final McKnownIds INSTANCE = new McKnownIds();

    @Override
    public boolean isAttribute(String id) {
        // The short-circuit keeps ResourceLocation.parse from seeing ids that failed Ids.isValid;
        // parse throws on malformed ids.
        return Ids.isValid(id)
                && (BuiltInRegistries.ATTRIBUTE.containsKey(ResourceLocation.parse(id))
                        || EffectEngine.hasAttributeTarget(id));
    }

    @Override
    public boolean isMobEffect(String id) {
        return Ids.isValid(id)
                && BuiltInRegistries.MOB_EFFECT.containsKey(ResourceLocation.parse(id));
    }
}
