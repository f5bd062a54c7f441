package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.registry.ModTags;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.world.item.ItemStack;

/**
 * Light and heavy melee weapon classes, backed by item tags whose ids come
 * from the server config. Modules with their own weapon families add {@link
 * #registerClassifier classifiers} instead of filling the item tags.
 */
public final class WeaponClasses {
    /** The two classifiable melee weapon classes. */
    public enum WeaponClass {
        LIGHT,
        HEAVY
    }

    /**
     * Copy-on-write, so a registration during a classify lookup does not disturb the iteration.
     */
    private static final List<Function<ItemStack, Optional<WeaponClass>>> CLASSIFIERS =
            new CopyOnWriteArrayList<>();

    private WeaponClasses() {}

    /** Plugins classify additional items; the first non-empty answer wins. */
    public static void registerClassifier(Function<ItemStack, Optional<WeaponClass>> classifier) {
        // Registration order matters, because classify returns the first classifier with an
        // answer.
        CLASSIFIERS.add(classifier);
    }

    public static boolean isLight(ItemStack stack) {
        return matches(stack, ServerConfig.LIGHT_WEAPON_TAG.get());
    }

    public static boolean isHeavy(ItemStack stack) {
        return matches(stack, ServerConfig.HEAVY_WEAPON_TAG.get());
    }

    /** Either weapon class. */
    public static boolean isWeapon(ItemStack stack) {
        // An item may be both light and heavy, for example when it carries both tags.
        return isLight(stack) || isHeavy(stack);
    }

    /** Whether the stack carries the tag or, for a weapon-class tag, is classified so by a plugin. */
    public static boolean matches(ItemStack stack, String tagId) {
        // A tag match always wins. A tag id that is neither weapon-class tag is answered by the
        // tag alone.
        if (stack.is(ModTags.itemTag(tagId))) {
            return true;
        }
        // A plugin class only classifies items the players did NOT tag by hand:
        // a hand-made tag is an explicit choice and overrides the registration.
        return classAskedBy(tagId)
                .filter(asked -> !isTagged(stack) && classify(stack).filter(asked::equals).isPresent())
                .isPresent();
    }

    /** The class a tag id stands for, if it is one of the weapon-class tags. */
    private static Optional<WeaponClass> classAskedBy(String tagId) {
        // Reads the config on every call, so a changed tag id takes effect at once.
        if (tagId.equals(ServerConfig.LIGHT_WEAPON_TAG.get())) {
            return Optional.of(WeaponClass.LIGHT);
        }
        return tagId.equals(ServerConfig.HEAVY_WEAPON_TAG.get()) ? Optional.of(WeaponClass.HEAVY) : Optional.empty();
    }

    private static boolean isTagged(ItemStack stack) {
        return stack.is(ModTags.itemTag(ServerConfig.LIGHT_WEAPON_TAG.get()))
                || stack.is(ModTags.itemTag(ServerConfig.HEAVY_WEAPON_TAG.get()));
    }

    private static Optional<WeaponClass> classify(ItemStack stack) {
        // Empty when no classifier answers. Otherwise it is the first answer in registration
        // order.
        return CLASSIFIERS.stream().flatMap(classifier -> classifier.apply(stack).stream()).findFirst();
    }
}
