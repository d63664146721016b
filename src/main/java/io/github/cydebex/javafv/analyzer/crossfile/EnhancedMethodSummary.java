package io.github.cydebex.javafv.analyzer.crossfile;

import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Enhanced method summary with concurrency effect tracking.
 *
 * Holds the following information about a method:
 * <ul>
 *   <li>Preconditions (from @requires JML clauses)</li>
 *   <li>Postconditions (from @ensures JML clauses)</li>
 *   <li>Modified fields (non-transitive field mutations)</li>
 *   <li>Thrown exceptions (checked and unchecked)</li>
 *   <li>Concurrency effects (VOLATILE_READ, LOCK_ACQUIRE, etc.)</li>
 *   <li>Partial flag (for recursive/cyclic methods)</li>
 *   <li>Source (JDK builtin, user-provided, inferred, conservative)</li>
 * </ul>
 *
 * The enhanced summary enables:
 * <ul>
 *   <li>Pure method detection (no mutations, no concurrency effects)</li>
 *   <li>Concurrency risk analysis (multi-threaded safety)</li>
 *   <li>Exception handling verification (all thrown exceptions covered)</li>
 * </ul>
 *
 * Immutability guaranteed via unmodifiable collections.
 */
public final class EnhancedMethodSummary {

    /**
     * Source of the method summary.
     */
    public enum SummarySource {
        /** Automatically inferred from bytecode/source analysis */
        INFERRED,

        /** Built-in JDK method with known semantics */
        JDK_BUILTIN,

        /** Explicitly provided via JML contracts */
        USER_PROVIDED,

        /** Conservative fallback (no summary available) */
        CONSERVATIVE
    }

    private final MethodFQN fqn;
    private final PreconditionInfo preconditions;
    private final PostconditionInfo postconditions;
    private final Set<String> modifiedFields;
    private final Set<String> thrownExceptions;
    private final List<ConcurrencyEffect> concurrencyEffects;
    private final boolean isPartial;
    private final SummarySource source;

    /**
     * Private constructor — use {@link #builder(MethodFQN)} to construct.
     *
     * @param fqn fully qualified method name
     * @param preconditions preconditions from @requires
     * @param postconditions postconditions from @ensures
     * @param modifiedFields non-transitive field mutations
     * @param thrownExceptions checked and unchecked exceptions
     * @param concurrencyEffects concurrency effects in execution order
     * @param isPartial true if summary is incomplete (e.g., recursive call)
     * @param source provenance of this summary
     */
    private EnhancedMethodSummary(
            @NonNull final MethodFQN fqn,
            @NonNull final PreconditionInfo preconditions,
            @NonNull final PostconditionInfo postconditions,
            @NonNull final Set<String> modifiedFields,
            @NonNull final Set<String> thrownExceptions,
            @NonNull final List<ConcurrencyEffect> concurrencyEffects,
            final boolean isPartial,
            @NonNull final SummarySource source) {
        this.fqn = Objects.requireNonNull(fqn, "fqn must not be null");
        this.preconditions = Objects.requireNonNull(preconditions, "preconditions must not be null");
        this.postconditions = Objects.requireNonNull(postconditions, "postconditions must not be null");
        // Copies the caller's set before wrapping it, so later changes to a builder's set or any
        // other source set cannot leak into this summary; a duplicate field name collapses to one
        // entry.
        this.modifiedFields = Collections.unmodifiableSet(new HashSet<>(modifiedFields));
        // Exception names are copied the same way; this set has no order, so equality ignores the
        // order they were added in.
        this.thrownExceptions = Collections.unmodifiableSet(new HashSet<>(thrownExceptions));
        // Copies into an ArrayList, which keeps execution order and duplicates, so the same effect
        // repeated twice stays as two entries.
        this.concurrencyEffects = Collections.unmodifiableList(new ArrayList<>(concurrencyEffects));
        this.isPartial = isPartial;
        this.source = Objects.requireNonNull(source, "source must not be null");
    }

    /**
     * Returns the fully qualified method name.
     *
     * @return method FQN
     */
    @NonNull
    public MethodFQN getFqn() {
        return fqn;
    }

    /**
     * Returns the preconditions for this method.
     *
     * @return preconditions from @requires JML clauses
     */
    @NonNull
    public PreconditionInfo getPreconditions() {
        return preconditions;
    }

    /**
     * Returns the postconditions for this method.
     *
     * @return postconditions from @ensures JML clauses
     */
    @NonNull
    public PostconditionInfo getPostconditions() {
        return postconditions;
    }

    /**
     * Returns the set of fields modified by this method (non-transitive).
     *
     * This includes only direct field assignments in the method itself,
     * not transitive mutations from callees.
     *
     * @return unmodifiable set of modified field names
     */
    @NonNull
    public Set<String> getModifiedFields() {
        return modifiedFields;
    }

    /**
     * Returns the set of exceptions thrown by this method.
     *
     * Includes both checked and unchecked exceptions.
     *
     * @return unmodifiable set of thrown exception type names
     */
    @NonNull
    public Set<String> getThrownExceptions() {
        return thrownExceptions;
    }

    /**
     * Returns the concurrency effects for this method in execution order.
     *
     * Concurrency effects model synchronization operations (volatile reads/writes,
     * lock acquisitions, memory fences) for multi-threaded safety analysis.
     *
     * @return unmodifiable list of concurrency effects
     */
    @NonNull
    public List<ConcurrencyEffect> getConcurrencyEffects() {
        return concurrencyEffects;
    }

    /**
     * Returns whether this summary is partial (incomplete information),
     * e.g. for recursive methods.
     *
     * @return true if summary is partial
     */
    public boolean isPartial() {
        return isPartial;
    }

    /**
     * Returns the source of this summary.
     *
     * @return summary source (INFERRED, JDK_BUILTIN, USER_PROVIDED, CONSERVATIVE)
     */
    @NonNull
    public SummarySource getSource() {
        return source;
    }

    /**
     * Checks if this method is pure (no mutations, no concurrency effects).
     *
     * A pure method has:
     * <ul>
     *   <li>No modified fields</li>
     *   <li>No concurrency effects</li>
     *   <li>Complete (not partial) summary</li>
     * </ul>
     *
     * @return true if method is pure
     */
    public boolean isPure() {
        // A partial summary is never pure, even with no fields and no effects, because its sets
        // may be incomplete. Thrown exceptions do not affect purity.
        return modifiedFields.isEmpty()
            && concurrencyEffects.isEmpty()
            && !isPartial;
    }

    /**
     * Creates a new builder for constructing an EnhancedMethodSummary.
     *
     * @param fqn fully qualified method name (required)
     * @return builder instance
     */
    @NonNull
    public static Builder builder(@NonNull final MethodFQN fqn) {
        return new Builder(fqn);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final EnhancedMethodSummary that = (EnhancedMethodSummary) o;
        // Compares every component, including source and the partial flag, so two summaries of the
        // same method from different sources are not equal. Effects compare by order, while fields
        // and exceptions compare as sets.
        return isPartial == that.isPartial
                && fqn.equals(that.fqn)
                && preconditions.equals(that.preconditions)
                && postconditions.equals(that.postconditions)
                && modifiedFields.equals(that.modifiedFields)
                && thrownExceptions.equals(that.thrownExceptions)
                && concurrencyEffects.equals(that.concurrencyEffects)
                && source == that.source;
    }

    @Override
    public int hashCode() {
        // Hashes the same components that equals compares, keeping equal summaries in the same
        // hash bucket.
        return Objects.hash(fqn, preconditions, postconditions, modifiedFields,
                thrownExceptions, concurrencyEffects, isPartial, source);
    }

    @Override
    public String toString() {
        // Prints only counts of clauses, fields, exceptions and effects, not their contents, so
        // the output stays short for large summaries.
        return String.format(
            "EnhancedMethodSummary{%s, pre=%d, post=%d, mutations=%d, exceptions=%d, concurrency=%d, partial=%s, source=%s}",
            fqn.toKey(),
            preconditions.getRequiresClauses().size(),
            postconditions.getEnsuresClauses().size(),
            modifiedFields.size(),
            thrownExceptions.size(),
            concurrencyEffects.size(),
            isPartial,
            source
        );
    }

    /**
     * Builder for constructing EnhancedMethodSummary instances.
     *
     * Builder pattern ensures immutability of the resulting summary.
     */
    public static final class Builder {

        private final MethodFQN fqn;
        private PreconditionInfo preconditions;
        private PostconditionInfo postconditions;
        private Set<String> modifiedFields;
        private Set<String> thrownExceptions;
        private List<ConcurrencyEffect> concurrencyEffects;
        private boolean isPartial;
        private SummarySource source;

        /**
         * Private constructor — use {@link EnhancedMethodSummary#builder(MethodFQN)}.
         *
         * @param fqn fully qualified method name
         */
        private Builder(@NonNull final MethodFQN fqn) {
            // Only fqn is required. Every other component starts at an empty or neutral value, so
            // build() works without any setter being called.
            this.fqn = Objects.requireNonNull(fqn, "fqn must not be null");
            this.preconditions = PreconditionInfo.empty();
            this.postconditions = PostconditionInfo.empty();
            this.modifiedFields = new HashSet<>();
            this.thrownExceptions = new HashSet<>();
            this.concurrencyEffects = new ArrayList<>();
            this.isPartial = false;
            // When no source is set, the summary counts as INFERRED.
            this.source = SummarySource.INFERRED;
        }

        /**
         * Sets the preconditions.
         *
         * @param preconditions preconditions from @requires
         * @return this builder
         */
        @NonNull
        public Builder withPreconditions(@NonNull final PreconditionInfo preconditions) {
            this.preconditions = Objects.requireNonNull(preconditions, "preconditions must not be null");
            return this;
        }

        /**
         * Sets the postconditions.
         *
         * @param postconditions postconditions from @ensures
         * @return this builder
         */
        @NonNull
        public Builder withPostconditions(@NonNull final PostconditionInfo postconditions) {
            this.postconditions = Objects.requireNonNull(postconditions, "postconditions must not be null");
            return this;
        }

        /**
         * Sets the modified fields.
         *
         * @param fields set of modified field names
         * @return this builder
         */
        @NonNull
        public Builder withModifiedFields(@NonNull final Set<String> fields) {
            Objects.requireNonNull(fields, "fields must not be null");
            // Replaces the whole set rather than adding to it, so a second call discards fields
            // from the first call. The builder keeps its own copy.
            this.modifiedFields = new HashSet<>(fields);
            return this;
        }

        /**
         * Sets the thrown exceptions.
         *
         * @param exceptions set of exception type names
         * @return this builder
         */
        @NonNull
        public Builder withThrownExceptions(@NonNull final Set<String> exceptions) {
            Objects.requireNonNull(exceptions, "exceptions must not be null");
            // Replaces any earlier exceptions and copies, the same way withModifiedFields does.
            this.thrownExceptions = new HashSet<>(exceptions);
            return this;
        }

        /**
         * Sets the concurrency effects.
         *
         * @param effects list of concurrency effects in execution order
         * @return this builder
         */
        @NonNull
        public Builder withConcurrencyEffects(@NonNull final List<ConcurrencyEffect> effects) {
            Objects.requireNonNull(effects, "effects must not be null");
            // Replaces any earlier effects. The list is copied in the given order, since order is
            // meaningful here.
            this.concurrencyEffects = new ArrayList<>(effects);
            return this;
        }

        /**
         * Sets whether the summary is partial.
         *
         * @param partial true if summary is incomplete
         * @return this builder
         */
        @NonNull
        public Builder withPartial(final boolean partial) {
            this.isPartial = partial;
            return this;
        }

        /**
         * Sets the summary source.
         *
         * @param source summary provenance
         * @return this builder
         */
        @NonNull
        public Builder withSource(@NonNull final SummarySource source) {
            this.source = Objects.requireNonNull(source, "source must not be null");
            return this;
        }

        /**
         * Builds the EnhancedMethodSummary.
         *
         * @return immutable summary instance
         */
        @NonNull
        public EnhancedMethodSummary build() {
            // The constructor copies every collection again, so using this builder after build()
            // cannot change summaries it already produced.
            return new EnhancedMethodSummary(
                fqn,
                preconditions,
                postconditions,
                modifiedFields,
                thrownExceptions,
                concurrencyEffects,
                isPartial,
                source
            );
        }
    }
}
