package dev.dravitix.celestialskilltree.client.screen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Attribute flattening in sum → multiply-base → multiply-total → sanitize order, detached
 * from a live {@link AttributeInstance} so values can be projected without mutating anything.
 */
public final class AttributeMath {
    private AttributeMath() {
    }

    /** The flattened result of applying {@code modifiers} to {@code base} under {@code attribute}'s sanitizing. */
    public static double compute(Holder<Attribute> attribute, double base, Collection<AttributeModifier> modifiers) {
        double x = base;
        for (AttributeModifier m : modifiers) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) x += m.amount();
        }
        // Multiply-base modifiers scale x, the sum after additions, not the running y. So two +0.5
        // base modifiers on 10 give 10 + 5 + 5 = 20, not 22.5.
        double y = x;
        for (AttributeModifier m : modifiers) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) y += x * m.amount();
        }
        double z = y;
        for (AttributeModifier m : modifiers) {
            // Multiply-total modifiers compound on each other, so two +0.5 turn 20 into 20 * 1.5 *
            // 1.5 = 45.
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) z *= 1.0 + m.amount();
        }
        return attribute.value().sanitizeValue(z);
    }

    /** {@code instance}'s value with the tree's own modifiers stripped — everything else stays. */
    public static double withoutTree(AttributeInstance instance) {
        List<AttributeModifier> kept = new ArrayList<>();
        for (AttributeModifier m : instance.getModifiers()) {
            // Tree modifiers are recognized only by their "celestialskilltree" id namespace.
            if (!m.id().getNamespace().equals("celestialskilltree")) kept.add(m);
        }
        return compute(instance.getAttribute(), instance.getBaseValue(), kept);
    }

    /** {@code instance}'s value with modifiers id-matched by {@code replacements} swapped in. */
    public static double withReplaced(AttributeInstance instance, Collection<AttributeModifier> replacements) {
        // Replacements go in first, and any live modifier sharing an id with one is dropped, so
        // each id counts once. A replacement with no live match is simply added.
        List<AttributeModifier> merged = new ArrayList<>(replacements);
        for (AttributeModifier m : instance.getModifiers()) {
            boolean replaced = replacements.stream().anyMatch(r -> r.id().equals(m.id()));
            if (!replaced) merged.add(m);
        }
        return compute(instance.getAttribute(), instance.getBaseValue(), merged);
    }
}
