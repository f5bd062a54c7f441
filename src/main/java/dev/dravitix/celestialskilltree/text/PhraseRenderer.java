package dev.dravitix.celestialskilltree.text;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Turns a {@link Phrase} into a sentence. Knows grammar and translation keys and nothing else: the
 * facts it is asked about are supplied by the caller through a {@link Lookup}.
 */
public final class PhraseRenderer {

    /** The prefix of every key this renderer looks up. */
    public static final String KEY_PREFIX = "gui.celestialskilltree.";

    /** How the current language writes a decimal point. */
    private static final String DECIMAL_SEPARATOR_KEY = KEY_PREFIX + "decimal_separator";
    /**
     * This is used when the language has no separator of its own.
     */
    private static final String DEFAULT_DECIMAL_SEPARATOR = ".";

    private final Lookup lookup;

    public PhraseRenderer(Lookup lookup) {
        this.lookup = lookup;
    }

    /** Where the renderer gets what it cannot know itself: translations and the vanilla names. */
    public interface Lookup {
        /** The translation of {@code key}, or {@code fallback} when there is none. */
        String translate(String key, String fallback);

        String attributeName(String id);

        String mobEffectName(String id);
    }

    /** Joins already-finished clauses in the current language and closes the sentence. */
    public String sentence(List<Phrase> phrases) {
        // Clauses are joined with "; " and closed by one full stop, so an empty list renders as
        // just ".".
        return phrases.stream().map(this::render).collect(Collectors.joining("; ")) + ".";
    }

    /** One clause on its own, without the closing full stop. */
    public String line(Phrase phrase) {
        return render(phrase);
    }

    private String render(Part part) {
        return switch (part) {
            // Parts are rendered before the key is filled, so nested phrases come out as finished
            // strings. A missing translation falls back to the bare key, and any arguments are
            // then dropped.
            case Phrase phrase -> translate(KEY_PREFIX + phrase.key(), phrase.key(),
                    phrase.parts().stream().map(this::render).toArray());
            // Every "." in the formatted number is replaced, and the separator is looked up again
            // for each amount.
            case Part.Amount amount -> Numbers.format(amount).replace(
                    ".", lookup.translate(DECIMAL_SEPARATOR_KEY, DEFAULT_DECIMAL_SEPARATOR));
            case Part.Named named -> name(named);
            case Part.Literal literal -> literal.text();
        };
    }

    private String name(Part.Named named) {
        return switch (named.kind()) {
            case ATTRIBUTE -> lookup.attributeName(named.id());
            case MOB_EFFECT -> lookup.mobEffectName(named.id());
            // Untranslated tags fall back to their id with a leading #.
            case ITEM_TAG -> lookup.translate(
                    KEY_PREFIX + "item_tag." + dotted(named.id()), "#" + named.id());
            case ENTITY_TAG -> lookup.translate(
                    KEY_PREFIX + "entity_tag." + dotted(named.id()), "#" + named.id());
            case TRIGGER -> lookup.translate(
                    KEY_PREFIX + "trigger." + dotted(named.id()), named.id());
            // Unlike the other kinds, the scope id is not dotted before it goes into the key.
            case DAMAGE_SCOPE -> lookup.translate(
                    KEY_PREFIX + "damage_scope." + named.id(), named.id());
        };
    }

    private String translate(String key, String fallback, Object[] arguments) {
        // The translation is used as a String.format pattern, so its holes are format specifiers
        // and a lone "%" in a translation throws.
        return String.format(lookup.translate(key, fallback), arguments);
    }

    private static String dotted(String id) {
        // Both separators become dots, so a namespaced path such as "a:b/c" turns into "a.b.c".
        return id.replace(':', '.').replace('/', '.');
    }
}
