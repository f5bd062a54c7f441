// Stand-in for Curios' ICuriosItemHandler (an entity's curios inventory): only what this mod calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.event.CurioChangeEvent;

/**
 * Curios declares ICuriosItemHandler as an interface, but this stub is a concrete final class with
 * one instance per wearer that keeps its stacks and slot modifiers in plain maps.
 */
public final class ICuriosItemHandler {
    private final LivingEntity wearer;
    private final Map<String, Map<Integer, ItemStack>> stacks = new LinkedHashMap<>();
    private final Map<String, Map<ResourceLocation, AttributeModifier>> slotModifiers = new LinkedHashMap<>();

    public ICuriosItemHandler(LivingEntity wearer) {
        this.wearer = wearer;
    }

    public List<SlotResult> findCurios(Predicate<ItemStack> filter) {
        List<SlotResult> found = new ArrayList<>();
        stacks.values().forEach(byIndex -> byIndex.values().forEach(stack -> {
            if (!stack.isEmpty() && filter.test(stack)) found.add(new SlotResult(stack));
        }));
        return found;
    }

    /** Puts a stack in a slot; Curios then posts the change. */
    public void setEquippedCurio(String identifier, int index, ItemStack stack) {
        stacks.computeIfAbsent(identifier, slot -> new LinkedHashMap<>()).put(index, stack);
        NeoForge.EVENT_BUS.post(new CurioChangeEvent(wearer));
    }

    public void addTransientSlotModifier(String slot, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        slotModifiers.computeIfAbsent(slot, key -> new LinkedHashMap<>()).put(id, new AttributeModifier(id, amount, operation));
    }

    public void removeSlotModifier(String slot, ResourceLocation id) {
        slotModifiers.getOrDefault(slot, new LinkedHashMap<>()).remove(id);
    }

    /** One slot of each type, changed by its modifiers as an attribute is. */
    public int getSlots(String identifier) {
        double added = 0.0;
        double base = 1.0;
        double total = 1.0;
        for (AttributeModifier modifier : slotModifiers.getOrDefault(identifier, Map.of()).values()) {
            switch (modifier.operation()) {
                case ADD_VALUE -> added += modifier.amount();
                case ADD_MULTIPLIED_BASE -> base += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> total *= 1.0 + modifier.amount();
            }
        }
        return (int) ((1.0 + added) * base * total);
    }
}
