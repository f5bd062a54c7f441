/*
 * Keeps tagged, owned pets carrying a share of their owner's attribute modifiers on six stats. On
 * a server-side tick once every 100 ticks, the pet's earlier pet-kind modifiers on those stats are
 * removed. The owner's compiled build sums for the same stats are then scaled by the configured
 * share and added back as permanent modifiers, and the pet's health is rescaled to its old ratio.
 * Clearing before adding keeps repeated runs from stacking copies.
 */
package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.registry.ModTags;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Every few seconds an owned pet of a tagged type copies a configured share of
 * its owner's build modifiers for a few stats as {@code pet} sources.
 *
 * Throttled to one run per pet every 100 ticks.
 */
@EventBusSubscriber(modid = "celestialskilltree")
public final class PetInheritance {
    /**
     * Kind passed to EffectEngine both when building modifier ids and when recognising them for
     * removal, so the two uses must agree.
     */
    private static final String MODIFIER_KIND = "pet";
    private static final int REFRESH_PERIOD_TICKS = 100;

    /** The stat subset a pet inherits — offense, durability and mobility. */
    private static final Set<String> INHERITED = Set.of(
            "minecraft:generic.max_health",
            "minecraft:generic.attack_damage",
            "minecraft:generic.armor",
            "minecraft:generic.armor_toughness",
            "minecraft:generic.movement_speed",
            "minecraft:generic.knockback_resistance"
    );

    private PetInheritance() {}

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        // Passes only when tickCount % 100 == 1, so an entity is refreshed at its tick counts 1,
        // 101, 201 and so on.
        if (!(event.getEntity() instanceof LivingEntity pet)
                || pet.level().isClientSide()
                || pet.tickCount % REFRESH_PERIOD_TICKS != 1) {
            return;
        }
        // The cheap tests run first, so the ownership and tag checks only happen on the one tick
        // in a hundred that passes them.
        if (!(pet instanceof OwnableEntity ownable) || !pet.getType().is(ModTags.INHERITS_TREE)) {
            return;
        }
        // Nothing happens when the owner is absent or is not a server player, so the pet keeps the
        // modifiers it was last given.
        if (ownable.getOwner() instanceof ServerPlayer owner) {
            inherit(pet, owner);
        }
    }

    private static void inherit(LivingEntity pet, ServerPlayer owner) {
        double share = ServerConfig.PET_TREE_SHARE.get();
        // Changing max health would distort the current hit points,
        // so the pet keeps its health *ratio* across the swap.
        float healthBefore = pet.getHealth() / pet.getMaxHealth();
        // Every pet-kind modifier is removed from all six stats before adding, so a stat the owner
        // no longer boosts ends up with none.
        INHERITED.forEach(attributeId -> clearInherited(instanceOf(pet, attributeId)));

        EffectEngine.build(owner).attributeSums().forEach((key, sum) -> {
            if (INHERITED.contains(key.attribute())) {
                // Example: a scaled sum of 4.0 with a share of 0.25 adds a modifier of 1.0, using
                // the key's own operation.
                apply(pet, key, EffectEngine.scaled(sum) * share);
            }
        });
        // Example: a pet at 10 of 20 health (ratio 0.5) whose maximum rises to 30 is set to 15.
        // The min caps the result at the new maximum.
        pet.setHealth(Math.min(pet.getMaxHealth(), healthBefore * pet.getMaxHealth()));
    }

    private static void clearInherited(AttributeInstance instance) {
        if (instance == null) {
            return;
        }
        // Copy first: removing inside the live modifier set would throw CME.
        List.copyOf(instance.getModifiers()).stream()
                .map(AttributeModifier::id)
                .filter(id -> EffectEngine.isOwnModifier(id, MODIFIER_KIND))
                .forEach(instance::removeModifier);
    }

    private static void apply(LivingEntity pet, CompiledBuild.AttributeKey key, double amount) {
        AttributeInstance instance = instanceOf(pet, key.attribute());
        // Zero amounts are skipped so no empty modifier is added. A stat the pet lacks yields a
        // null instance and is skipped too.
        if (instance == null || amount == 0.0D) {
            return;
        }
        // The id is built from the kind and the key id, which is what clearInherited matches on
        // the next refresh.
        ResourceLocation id = EffectEngine.modifierId(MODIFIER_KIND, key.id());
        instance.addPermanentModifier(new AttributeModifier(id, amount, EffectEngine.op(key.operation())));
    }

    private static AttributeInstance instanceOf(LivingEntity pet, String attributeId) {
        Holder<Attribute> attribute = BuiltInRegistries.ATTRIBUTE
                .getHolder(ResourceLocation.parse(attributeId))
                .orElse(null);
        // Null when the id is not a registered attribute, or when the pet has no instance of it.
        return attribute == null ? null : pet.getAttribute(attribute);
    }
}
