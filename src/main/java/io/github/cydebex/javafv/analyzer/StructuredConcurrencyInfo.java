package io.github.cydebex.javafv.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Immutable result of structured concurrency analysis.
 *
 * <p>This class captures the structure of {@code StructuredTaskScope} usage
 * within a code block, including the scope variable, joiner policy, fork calls,
 * and join operations.
 *
 * <h3>Analysis Results</h3>
 *
 * <ul>
 *   <li>Scope variable name from try-with-resources
 *   <li>Joiner policy from the open() call
 *   <li>All fork() calls with their arguments
 *   <li>Join() or joinUntil() call
 *   <li>Nested scope detection (fork lambdas containing scopes)
 * </ul>
 *
 * <h3>Thread Safety</h3>
 *
 * <p>This class is immutable and thread-safe.
 *
 * @see StructuredConcurrencyAnalyzer
 */
public final class StructuredConcurrencyInfo {

    private final String scopeVariable;
    private final JoinerPolicy policy;
    private final List<ForkInfo> forks;
    private final JoinInfo join;
    private final StructuredConcurrencyInfo parentScope;
    private final List<StructuredConcurrencyInfo> nestedScopes;

    /**
     * Private constructor for Builder pattern.
     */
    private StructuredConcurrencyInfo(
            @Nullable String scopeVariable,
            @NonNull JoinerPolicy policy,
            @NonNull List<ForkInfo> forks,
            @Nullable JoinInfo join,
            @Nullable StructuredConcurrencyInfo parentScope,
            @NonNull List<StructuredConcurrencyInfo> nestedScopes) {
        this.scopeVariable = scopeVariable;
        this.policy = Objects.requireNonNull(policy, "policy must not be null");
        // Copies detach the result from the builder's or detector's mutable lists, so later
        // additions there do not change this result.
        this.forks = Collections.unmodifiableList(new ArrayList<>(forks));
        this.join = join;  // Can be null if missing
        this.parentScope = parentScope;
        this.nestedScopes = Collections.unmodifiableList(new ArrayList<>(nestedScopes));
    }

    /**
     * Returns true if this analysis found no structured concurrency patterns.
     */
    public boolean isEmpty() {
        // Emptiness rests only on the scope variable; forks or a join without one never make a
        // non-empty result.
        return scopeVariable == null;
    }

    /**
     * Returns the name of the scope variable from try-with-resources.
     *
     * @return the scope variable name, or null if not found
     */
    public @Nullable String scopeVariable() {
        return scopeVariable;
    }

    /**
     * Returns the detected joiner policy.
     *
     * @return the joiner policy (defaults to CUSTOM if not detected)
     */
    public @NonNull JoinerPolicy policy() {
        return policy;
    }

    /**
     * Returns all fork() calls detected in the scope.
     *
     * @return unmodifiable list of fork calls
     */
    public @NonNull List<ForkInfo> forks() {
        return forks;
    }

    /**
     * Returns the join or joinUntil call, if present.
     *
     * @return the join info
     */
    public @NonNull Optional<JoinInfo> join() {
        return Optional.ofNullable(join);
    }

    /**
     * Returns true if there are forks but no join call (potential leak).
     */
    public boolean hasMissingJoin() {
        // A scope with no forks and no join is not reported as missing a join.
        return !forks.isEmpty() && join == null;
    }

    /**
     * Returns the parent scope if this is a nested scope.
     *
     * @return the parent scope info, or empty if top-level
     */
    public @NonNull Optional<StructuredConcurrencyInfo> parentScope() {
        return Optional.ofNullable(parentScope);
    }

    /**
     * Returns nested scopes detected within fork lambdas.
     *
     * @return unmodifiable list of nested scopes
     */
    public @NonNull List<StructuredConcurrencyInfo> nestedScopes() {
        return nestedScopes;
    }

    /**
     * Creates an empty (no structured concurrency found) analysis result.
     *
     * @return empty analysis result
     */
    public static @NonNull StructuredConcurrencyInfo empty() {
        // Each call creates a new instance; compare empties with isEmpty or equals, not by
        // identity.
        return new StructuredConcurrencyInfo(
                null,
                JoinerPolicy.CUSTOM,
                Collections.emptyList(),
                null,
                null,
                Collections.emptyList());
    }

    /**
     * Creates a new builder for constructing analysis results.
     *
     * @return new builder instance
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link StructuredConcurrencyInfo}.
     */
    public static final class Builder {
        private String scopeVariable;
        private JoinerPolicy policy = JoinerPolicy.CUSTOM;
        private List<ForkInfo> forks = new ArrayList<>();
        private JoinInfo join;
        private StructuredConcurrencyInfo parentScope;
        private List<StructuredConcurrencyInfo> nestedScopes = new ArrayList<>();

        private Builder() {
        }

        public @NonNull Builder scopeVariable(@NonNull String scopeVariable) {
            // The builder rejects null, so a built result is never empty unless scopeVariable is
            // left unset.
            this.scopeVariable = Objects.requireNonNull(scopeVariable);
            return this;
        }

        public @NonNull Builder policy(@NonNull JoinerPolicy policy) {
            this.policy = Objects.requireNonNull(policy);
            return this;
        }

        public @NonNull Builder addFork(@NonNull ForkInfo fork) {
            this.forks.add(Objects.requireNonNull(fork));
            return this;
        }

        public @NonNull Builder forks(@NonNull List<ForkInfo> forks) {
            // The list is copied, so a caller mutating its own list after this call does not
            // affect the builder.
            this.forks = new ArrayList<>(Objects.requireNonNull(forks));
            return this;
        }

        public @NonNull Builder join(@Nullable JoinInfo join) {
            this.join = join;
            return this;
        }

        public @NonNull Builder parentScope(@Nullable StructuredConcurrencyInfo parentScope) {
            this.parentScope = parentScope;
            return this;
        }

        public @NonNull Builder addNestedScope(@NonNull StructuredConcurrencyInfo nested) {
            this.nestedScopes.add(Objects.requireNonNull(nested));
            return this;
        }

        public @NonNull Builder nestedScopes(@NonNull List<StructuredConcurrencyInfo> nestedScopes) {
            this.nestedScopes = new ArrayList<>(Objects.requireNonNull(nestedScopes));
            return this;
        }

        /**
         * The builder can be reused; each build copies the current lists again.
         */
        public @NonNull StructuredConcurrencyInfo build() {
            return new StructuredConcurrencyInfo(
                    scopeVariable, policy, forks, join, parentScope, nestedScopes);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StructuredConcurrencyInfo that = (StructuredConcurrencyInfo) o;
        // Parent and nested scopes are left out of equality and the hash, which also keeps parent
        // links from recursing; two results differing only in nesting compare equal.
        return Objects.equals(scopeVariable, that.scopeVariable) &&
               policy == that.policy &&
               forks.equals(that.forks) &&
               Objects.equals(join, that.join);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scopeVariable, policy, forks, join);
    }

    @Override
    public String toString() {
        return String.format(
                "StructuredConcurrencyInfo{scope='%s', policy=%s, forks=%d, hasJoin=%s, nested=%d}",
                scopeVariable, policy, forks.size(), join != null, nestedScopes.size());
    }
}
