/*
 * Gathers validation issues, each a source, field and message, into separate error and warning
 * lists. Checks add issues as they go, and callers then test hasErrors or read the lists. addAll
 * merges the reports from separate checks into one.
 */
package dev.dravitix.celestialskilltree.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ValidationReport {
    public record Issue(String source, String field, String message) {
        @Override
        public String toString() {
            // An empty field is left out. For example, source s, field f and message m gives "s
            // [f]: m", and with an empty field gives "s: m".
            return this.source + (this.field.isEmpty() ? "" : " [" + this.field + "]") + ": " + this.message;
        }
    }

    private final List<Issue> errors = new ArrayList<>();
    private final List<Issue> warnings = new ArrayList<>();

    public void error(String source, String field, String message) {
        this.errors.add(new Issue(source, field, message));
    }

    public void warn(String source, String field, String message) {
        this.warnings.add(new Issue(source, field, message));
    }

    /**
     * Read-only views of the live lists, so issues added later still show through a view fetched
     * earlier.
     */
    public List<Issue> errors() { return Collections.unmodifiableList(this.errors); }

    public List<Issue> warnings() { return Collections.unmodifiableList(this.warnings); }

    public boolean hasErrors() {
        return !this.errors.isEmpty();
    }

    public void addAll(ValidationReport other) {
        // Appends the other report's issues after this report's own, in their order, and leaves
        // the other report unchanged.
        this.errors.addAll(other.errors);
        this.warnings.addAll(other.warnings);
    }
}
