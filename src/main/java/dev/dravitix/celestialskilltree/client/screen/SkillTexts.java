package dev.dravitix.celestialskilltree.client.screen;

import dev.dravitix.celestialskilltree.graph.Ids;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.text.EffectPhrases;
import dev.dravitix.celestialskilltree.text.PhraseRenderer;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.PercentageAttribute;

/**
 * Node texts plus effect rendering in the active locale.
 */
public final class SkillTexts {

    private SkillTexts() {}

    /** The node's title, already translatable. */
    public static MutableComponent name(SkillNodeDefinition node) {
        return Component.translatable(node.nameKey());
    }

    /** The plain-language description, or our exact rendering when none is authored. */
    public static MutableComponent description(SkillNodeDefinition node) {
        // An empty description key means none was authored; the exact effect sentence takes its
        // place, so the result is never a translation of an empty key.
        return node.descriptionKey().isEmpty() ? exactEffects(node) : Component.translatable(node.descriptionKey());
    }

    /**
     * The exact effect rendering, present only when an authored plain description hides the
     * numbers of a node that has effects.
     */
    public static Optional<MutableComponent> numbersBehindPlainText(SkillNodeDefinition node) {
        // True only when an authored description exists and the node has effects. Without a
        // description, description() already shows the exact effects, so this stays empty rather
        // than repeat them.
        boolean plainTextHidesNumbers = !node.descriptionKey().isEmpty() && !node.effects().isEmpty();
        return plainTextHidesNumbers ? Optional.of(exactEffects(node)) : Optional.empty();
    }

    /**
     * Effects as separate lines, each carrying the tone it is shown in.
     */
    public static List<EffectLine> effectLines(SkillNodeDefinition node) {
        return node.effects().stream()
                .map(effect -> new EffectLine(
                        EffectPhrases.tone(effect),
                        Component.literal(RENDERER.line(EffectPhrases.describe(effect, SkillTexts::isFraction)))))
                .toList();
    }

    /** All effects rendered as one sentence. */
    private static MutableComponent exactEffects(SkillNodeDefinition node) {
        return Component.literal(RENDERER.sentence(EffectPhrases.describe(node.effects(), SkillTexts::isFraction)));
    }

    /**
     * Whether an attribute's values are fractions: the mod's own attributes always are, others when
     * the live registry holds them as a percentage attribute.
     */
    private static boolean isFraction(String attributeId) {
        // Ids in the mod's own namespace count as fractions without a registry lookup. Other ids
        // must parse as a resource location.
        if (Ids.namespace(attributeId).equals("celestialskilltree")) return true;
        return BuiltInRegistries.ATTRIBUTE.getOptional(ResourceLocation.parse(attributeId))
                .filter(PercentageAttribute.class::isInstance)
                .isPresent();
    }

    /**
     * The graph's keys and ids rendered in the active locale. Attribute and effect names are read
     * from the live registries, falling back to the id itself.
     */
    private static final PhraseRenderer RENDERER = new PhraseRenderer(new PhraseRenderer.Lookup() {
        @Override
        public String translate(String key, String fallback) {
            // A missing key yields the fallback instead of the key itself.
            return Language.getInstance().getOrDefault(key, fallback);
        }

        @Override
        public String attributeName(String id) {
            return BuiltInRegistries.ATTRIBUTE.getOptional(ResourceLocation.parse(id))
                    .map(attribute -> translate(attribute.getDescriptionId(), id))
                    .orElseGet(() -> translate("attribute.name." + id.replace(':', '.'), id));
        }

        @Override
        public String mobEffectName(String id) {
            return BuiltInRegistries.MOB_EFFECT.getOptional(ResourceLocation.parse(id))
                    .map(effect -> translate(effect.getDescriptionId(), id))
                    .orElse(id);
        }
    });

    /** One line of an effect summary with the sense a player reads it by. */
    public record EffectLine(EffectPhrases.Tone tone, MutableComponent text) {}
}
