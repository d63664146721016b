package io.github.cydebex.javafv.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable container holding detected ScopedValue patterns in a method.
 *
 * <p><b>Structure:</b>
 * <ul>
 *   <li>{@code bindings} - Map of scoped value names to list of their binding contexts</li>
 *   <li>{@code violations} - List of out-of-scope access attempts (.get() outside where blocks)</li>
 *   <li>{@code shadowingWarnings} - List of nested scope shadowing warnings (not errors)</li>
 * </ul>
 *
 * <p><b>Empty State:</b>
 * When a method contains no ScopedValue usage, all collections are empty and
 * {@link #isEmpty()} returns true.
 *
 * <p><b>Thread Safety:</b>
 * This class is immutable - all collections are defensively copied to unmodifiable views.
 * Safe to share across threads without synchronization.
 *
 *
 * @see ScopeBinding
 * @see OutOfScopeAccess
 */
public final class ScopedValueInfo {

    private final Map<String, List<ScopeBinding>> bindings;
    private final List<OutOfScopeAccess> violations;
    private final List<String> shadowingWarnings;

    private ScopedValueInfo(
            @NonNull Map<String, List<ScopeBinding>> bindings,
            @NonNull List<OutOfScopeAccess> violations,
            @NonNull List<String> shadowingWarnings) {

        // Defensive copies to unmodifiable views
        Map<String, List<ScopeBinding>> bindingsCopy = new HashMap<>();
        for (Map.Entry<String, List<ScopeBinding>> entry : bindings.entrySet()) {
            bindingsCopy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        this.bindings = Collections.unmodifiableMap(bindingsCopy);
        this.violations = Collections.unmodifiableList(new ArrayList<>(violations));
        this.shadowingWarnings = Collections.unmodifiableList(new ArrayList<>(shadowingWarnings));
    }

    /**
     * Checks if no ScopedValue usage was detected.
     *
     * @return true if bindings, violations, and warnings are all empty
     */
    public boolean isEmpty() {
        // A method whose where calls could not be read still counts as empty, because nothing was
        // recorded for it.
        return bindings.isEmpty() && violations.isEmpty() && shadowingWarnings.isEmpty();
    }

    /**
     * Returns the scoped value bindings detected in the method.
     *
     * <p>Maps scoped value names (e.g., "CONTEXT", "USER") to their binding contexts.
     * Each scoped value may have multiple bindings (e.g., nested where blocks).
     *
     * @return unmodifiable map of scoped value names to their bindings
     */
    public @NonNull Map<String, List<ScopeBinding>> bindings() {
        return bindings;
    }

    /**
     * Returns out-of-scope access violations detected in the method.
     *
     * <p>An access violation occurs when {@code .get()} is called on a scoped value
     * outside any ScopedValue.where() block.
     *
     * @return unmodifiable list of access violations
     */
    public @NonNull List<OutOfScopeAccess> violations() {
        return violations;
    }

    /**
     * Returns shadowing warnings for nested scoped value bindings.
     *
     * <p>Shadowing occurs when a nested where() block binds the same scoped value
     * as an outer block. Not an error, but may indicate programmer confusion.
     *
     * @return unmodifiable list of shadowing warning messages
     */
    public @NonNull List<String> shadowingWarnings() {
        return shadowingWarnings;
    }

    /**
     * Creates an empty ScopedValueInfo with no bindings, violations, or warnings.
     *
     * @return empty ScopedValueInfo instance
     */
    public static @NonNull ScopedValueInfo empty() {
        // Each call builds a new instance, so compare results with equals rather than identity.
        return new ScopedValueInfo(
                Collections.emptyMap(),
                Collections.emptyList(),
                Collections.emptyList()
        );
    }

    /**
     * Creates a new ScopedValueInfo with the given parameters.
     *
     * <p>All collections are defensively copied to unmodifiable views to ensure immutability.
     *
     * @param bindings         map of scoped value names to binding contexts, must not be null
     * @param violations       list of access violations, must not be null
     * @param shadowingWarnings list of shadowing warnings, must not be null
     * @return new immutable ScopedValueInfo instance
     * @throws NullPointerException if any parameter is null
     */
    public static @NonNull ScopedValueInfo of(
            @NonNull Map<String, List<ScopeBinding>> bindings,
            @NonNull List<OutOfScopeAccess> violations,
            @NonNull List<String> shadowingWarnings) {

        // Passing null for any argument fails with a NullPointerException when the constructor
        // copies it.
        return new ScopedValueInfo(bindings, violations, shadowingWarnings);
    }

    /**
     * Creates a new builder for ScopedValueInfo.
     *
     * @return new builder instance, never null
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * Builder for constructing ScopedValueInfo instances.
     *
     */
    public static final class Builder {
        private final Map<String, List<ScopeBinding>> bindings;
        private final List<OutOfScopeAccess> violations;
        private final List<String> shadowingWarnings;

        private Builder() {
            this.bindings = new HashMap<>();
            this.violations = new ArrayList<>();
            this.shadowingWarnings = new ArrayList<>();
        }

        /**
         * Adds a scoped value binding.
         *
         * @param scopedValueName the scoped value name, must not be null
         * @param binding         the binding context, must not be null
         * @return this builder for chaining
         * @throws NullPointerException if any parameter is null
         */
        public @NonNull Builder addBinding(
                @NonNull String scopedValueName,
                @NonNull ScopeBinding binding) {

            Objects.requireNonNull(scopedValueName, "scopedValueName must not be null");
            Objects.requireNonNull(binding, "binding must not be null");
            bindings.computeIfAbsent(scopedValueName, k -> new ArrayList<>()).add(binding);
            return this;
        }

        /**
         * Sets all bindings at once.
         *
         * @param bindings map of scoped value names to binding lists, must not be null
         * @return this builder for chaining
         * @throws NullPointerException if bindings is null
         */
        public @NonNull Builder bindings(@NonNull Map<String, List<ScopeBinding>> bindings) {
            // This replaces every binding added before it, and each list is copied so the caller's
            // lists stay separate.
            this.bindings.clear();
            for (Map.Entry<String, List<ScopeBinding>> entry : bindings.entrySet()) {
                this.bindings.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            return this;
        }

        /**
         * Adds an access violation.
         *
         * @param violation the violation to add, must not be null
         * @return this builder for chaining
         * @throws NullPointerException if violation is null
         */
        public @NonNull Builder addViolation(@NonNull OutOfScopeAccess violation) {
            Objects.requireNonNull(violation, "violation must not be null");
            violations.add(violation);
            return this;
        }

        /**
         * Sets all violations at once.
         *
         * @param violations list of violations, must not be null
         * @return this builder for chaining
         * @throws NullPointerException if violations is null
         */
        public @NonNull Builder violations(@NonNull List<OutOfScopeAccess> violations) {
            this.violations.clear();
            // The list is cleared before the null check, so a null argument throws and leaves the
            // builder already emptied.
            this.violations.addAll(Objects.requireNonNull(violations));
            return this;
        }

        /**
         * Adds a shadowing warning.
         *
         * @param warning the warning message, must not be null
         * @return this builder for chaining
         * @throws NullPointerException if warning is null
         */
        public @NonNull Builder addShadowingWarning(@NonNull String warning) {
            Objects.requireNonNull(warning, "warning must not be null");
            shadowingWarnings.add(warning);
            return this;
        }

        /**
         * Sets all shadowing warnings at once.
         *
         * @param warnings list of warning messages, must not be null
         * @return this builder for chaining
         * @throws NullPointerException if warnings is null
         */
        public @NonNull Builder shadowingWarnings(@NonNull List<String> warnings) {
            this.shadowingWarnings.clear();
            // Like the violations setter, a null argument throws only after the existing warnings
            // are cleared.
            this.shadowingWarnings.addAll(Objects.requireNonNull(warnings));
            return this;
        }

        /**
         * Builds the ScopedValueInfo instance.
         *
         * @return immutable ScopedValueInfo instance, never null
         */
        public @NonNull ScopedValueInfo build() {
            // The constructor copies the builder's collections, so the builder can be reused
            // without changing instances already built.
            return new ScopedValueInfo(bindings, violations, shadowingWarnings);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ScopedValueInfo that = (ScopedValueInfo) o;
        // Equality compares the content of the bindings, violations and warnings, which makes it
        // depend on equals in ScopeBinding and OutOfScopeAccess.
        return bindings.equals(that.bindings)
                && violations.equals(that.violations)
                && shadowingWarnings.equals(that.shadowingWarnings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bindings, violations, shadowingWarnings);
    }

    @Override
    public String toString() {
        // Only the counts are printed, so two unequal instances can print the same text.
        return String.format("ScopedValueInfo{bindings=%d scoped values, violations=%d, warnings=%d}",
                bindings.size(), violations.size(), shadowingWarnings.size());
    }
}
