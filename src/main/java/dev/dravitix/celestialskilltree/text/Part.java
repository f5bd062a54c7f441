package dev.dravitix.celestialskilltree.text;

/**
 * One thing a line is made of. A {@link Phrase} is itself a part, so nested clauses are still just
 * this one type all the way down.
 */
public sealed interface Part permits Phrase, Part.Amount, Part.Named, Part.Literal {

    /** A number together with the form it is shown in. */
    record Amount(double value, Style style) implements Part {
        /**
         * The phrase building chooses the style. The renderer formats the number and then swaps in
         * the language's decimal point.
         */
        public enum Style { PLAIN, SIGNED, PERCENT, SIGNED_PERCENT }
    }

    /**
     * Something the game knows by a name: an id plus the kind that tells the renderer how to ask for
     * that name. The text layer never holds the name itself, so it never needs the registry.
     */
    record Named(Kind kind, String id) implements Part {
        /**
         * PhraseRenderer has one lookup branch per kind, so a new kind needs a branch there too.
         */
        public enum Kind { ATTRIBUTE, MOB_EFFECT, ITEM_TAG, ENTITY_TAG, TRIGGER, DAMAGE_SCOPE }
    }

    /** Text shown as it is: a roman numeral, a dimension, a biome tag. */
    record Literal(String text) implements Part {}
}
