package dev.dravitix.celestialskilltree.text;

import java.util.List;

/** A translation key and the parts that fill its holes, so "when {0}" can read "when holding #axes". */
public record Phrase(String key, List<Part> parts) implements Part {

    public static Phrase of(String key, Part... parts) {
        // List.of makes the parts unmodifiable and throws if any part is null.
        return new Phrase(key, List.of(parts));
    }
}
