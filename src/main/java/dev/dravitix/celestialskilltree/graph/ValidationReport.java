package dev.dravitix.celestialskilltree.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Collects the errors and warnings met while reading skill files or checking a tree, with where they come from. */
public final class ValidationReport {
    /**
     * One finding.
     *
     * @param source the file or node it concerns, e.g. {@code skill_classes/ns:warrior}
     * @param field  the field path within it, or {@code ""}
     */
    public record Issue(String source, String field, String message) {
        /** A readable line: {@code source [field]: message}. */
        @Override
        public String toString() {
            return this.source + (this.field.isEmpty() ? "" : " [" + this.field + "]") + ": " + this.message;
        }
    }

    private final List<Issue> errors = new ArrayList<>();
    private final List<Issue> warnings = new ArrayList<>();

    /** Records an error. */
    public void error(String source, String field, String message) {
        this.errors.add(new Issue(source, field, message));
    }

    /** Records a warning. */
    public void warn(String source, String field, String message) {
        this.warnings.add(new Issue(source, field, message));
    }

    /** The errors, in the order they were found. */
    public List<Issue> errors() {
        return Collections.unmodifiableList(this.errors);
    }

    /** The warnings, in the order they were found. */
    public List<Issue> warnings() {
        return Collections.unmodifiableList(this.warnings);
    }

    /** Whether any error was recorded. */
    public boolean hasErrors() {
        return !this.errors.isEmpty();
    }

    /** Appends every error and warning of {@code other}. */
    public void addAll(ValidationReport other) {
        this.errors.addAll(other.errors);
        this.warnings.addAll(other.warnings);
    }
}
