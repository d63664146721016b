package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.ScopeBinding;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encoder for ScopedValue lifetime constraints.
 * <p>
 * <b>Responsibility:</b>
 * Manages temporal scoping semantics for ScopedValue bindings using logical clocks.
 * Enforces that scoped values are only accessible within their binding region and
 * modeles rebinding/shadowing.
 * </p>
 * <p>
 * <b>CRITICAL: Logical Clock Infrastructure (NOT Java Threads!)</b>
 * </p>
 * <p>
 * <b>Why NOT Java Threads:</b>
 * </p>
 * <ol>
 *   <li><b>SMT-LIB Limitation:</b> SMT-LIB cannot model Java thread execution semantics
 *       (no thread creation, no thread states, no synchronization primitives)</li>
 *   <li><b>Static Analysis:</b> JavaFV performs <em>static</em> analysis, not dynamic
 *       execution - we reason about program structure, not runtime behavior</li>
 *   <li><b>Scoped Value is NOT Runnable:</b> ScopedValue API allows binding in ANY code
 *       region (not just thread targets), making thread-based modeling incorrect</li>
 *   <li><b>Verification, Not Simulation:</b> We verify temporal properties (scope bounds),
 *       not simulate actual execution traces</li>
 * </ol>
 * <p>
 * <b>Logical Clock Abstraction:</b>
 * </p>
 * <ul>
 *   <li>Clocks represent <em>logical time</em> in program structure (not wall-clock time)</li>
 *   <li>Start clock: Logical time when scope begins</li>
 *   <li>End clock: Logical time when scope ends (after body execution)</li>
 *   <li>Access clock: Logical time of ScopedValue.get() call</li>
 * </ul>
 * <p>
 * <b>SMT Encoding Strategy:</b>
 * </p>
 * <pre>
 * // For each binding i of scoped value x:
 * (declare-const clock_bind_x_i_start Int)
 * (declare-const clock_bind_x_i_end Int)
 * (assert (< clock_bind_x_i_start clock_bind_x_i_end))  // Start before end
 *
 * // For each access at clock_ai:
 * (and (< clock_bind_x_i_start clock_ai)
 *      (< clock_ai clock_bind_x_i_end))  // Access within scope
 *
 * // For nested binding i inside binding j:
 * (assert (< clock_bind_x_j_start clock_bind_x_i_start))  // Outer start before inner
 * (assert (< clock_bind_x_i_end clock_bind_x_j_end))      // Inner end before outer
 *
 * // For out-of-scope access (verification condition for violation detection):
 * (or (< clock_violation clock_bind_x_i_start)
 *     (> clock_violation clock_bind_x_i_end))
 * </pre>
 * <p>
 * <b>Thread-Safety:</b> NOT thread-safe. Use one instance per encoding context.
 * </p>
 *
 */
public final class ScopedValueLifetimeEncoder {

    /**
     * Clock variable name prefix for binding start times.
     * <p>
     * Format: {@code clock_bind_<scopedValueName>_<bindingIndex>_start}
     */
    private static final String CLOCK_BIND_PREFIX = "clock_bind_";

    /**
     * Clock variable name prefix for access times.
     * <p>
     * Format: {@code clock_<accessId>}
     */
    private static final String CLOCK_ACCESS_PREFIX = "clock_";

    /**
     * The SMT-LIB builder for encoding constraints.
     */
    private final @NonNull SmtLibBuilder builder;

    /**
     * Record representing a lifetime encoding for a single binding.
     * <p>
     * Contains the symbolic start and end clock names for Z3 encoding.
     * </p>
     *
     * @param bindingId unique identifier for this binding (scoped value name + index)
     * @param scopedValueName name of the scoped value being bound
     * @param startClock symbolic start clock name (Z3 variable)
     * @param endClock symbolic end clock name (Z3 variable)
     */
    public record LifetimeEncoding(
        @NonNull String bindingId,
        @NonNull String scopedValueName,
        @NonNull String startClock,
        @NonNull String endClock
    ) {
        public LifetimeEncoding {
            Objects.requireNonNull(bindingId, "bindingId");
            Objects.requireNonNull(scopedValueName, "scopedValueName");
            Objects.requireNonNull(startClock, "startClock");
            Objects.requireNonNull(endClock, "endClock");
        }
    }

    /**
     * Creates a new ScopedValueLifetimeEncoder with the given SMT-LIB builder.
     *
     * @param builder the SMT-LIB builder for constraint generation (non-null)
     */
    public ScopedValueLifetimeEncoder(final @NonNull SmtLibBuilder builder) {
        this.builder = Objects.requireNonNull(builder, "builder");
    }

    /**
     * Encodes lifetime constraints for a ScopedValue binding.
     * <p>
     * <b>Algorithm:</b>
     * </p>
     * <ol>
     *   <li>Create unique binding ID: {@code scopedValueName_bindingIndex}</li>
     *   <li>Declare symbolic start clock: {@code clock_bind_<id>_start}</li>
     *   <li>Declare symbolic end clock: {@code clock_bind_<id>_end}</li>
     *   <li>Assert start &lt; end (well-formedness constraint)</li>
     *   <li>Return LifetimeEncoding with clock variable names</li>
     * </ol>
     * <p>
     * <b>Z3 Encoding Example:</b>
     * </p>
     * <pre>
     * (declare-const clock_bind_userId_0_start Int)
     * (declare-const clock_bind_userId_0_end Int)
     * (assert (< clock_bind_userId_0_start clock_bind_userId_0_end))
     * </pre>
     *
     * @param binding the scope binding to encode (non-null)
     * @param bindingIndex index of this binding (0, 1, 2, ... for nested bindings)
     * @return lifetime encoding with clock variable names
     * @throws NullPointerException if binding is null
     */
    public @NonNull LifetimeEncoding encodeBindingLifetime(
            final @NonNull ScopeBinding binding,
            final int bindingIndex) {
        Objects.requireNonNull(binding, "binding");

        // Create unique binding ID: scopedValueName_index
        final String scopedValueName = binding.scopedValueName();
        // The id joins name and index with "_", so distinct pairs can collide, e.g. name "a_1"
        // index 0 and name "a" index 10 both give "a_10"; the clock names below share this.
        final String bindingId = scopedValueName + "_" + bindingIndex;

        // Declare symbolic clock variables
        final String startClock = CLOCK_BIND_PREFIX + scopedValueName + "_" + bindingIndex + "_start";
        final String endClock = CLOCK_BIND_PREFIX + scopedValueName + "_" + bindingIndex + "_end";

        // Declare clock variables in Z3
        builder.declareConst(startClock, SmtLibSort.INT);
        builder.declareConst(endClock, SmtLibSort.INT);

        // Assert start < end (well-formedness)
        // This ensures that every binding has a non-empty scope
        final SmtLibTerm startTerm = SmtLibTerm.variable(startClock, SmtLibSort.INT);
        final SmtLibTerm endTerm = SmtLibTerm.variable(endClock, SmtLibSort.INT);
        // Strict inequality means every binding spans at least two distinct clock values, e.g.
        // start 0 and end 1.
        builder.addAssert(builder.mkLt(startTerm, endTerm));

        return new LifetimeEncoding(bindingId, scopedValueName, startClock, endClock);
    }

    /**
     * Encodes access within scope constraint.
     * <p>
     * Generates a Z3 term stating that an access at a specific logical clock
     * occurs between the binding's start and end clocks.
     * </p>
     * <p>
     * <b>Constraint:</b>
     * </p>
     * <pre>
     * (and (< clock_bind_x_i_start clock_access)
     *      (< clock_access clock_bind_x_i_end))
     * </pre>
     *
     * @param lifetime the binding's lifetime encoding (non-null)
     * @param accessId unique identifier for this access (e.g., "access_42")
     * @return SMT-LIB term representing the access constraint
     * @throws NullPointerException if lifetime or accessId is null
     */
    public @NonNull SmtLibTerm encodeAccessWithinScope(
            final @NonNull LifetimeEncoding lifetime,
            final @NonNull String accessId) {
        Objects.requireNonNull(lifetime, "lifetime");
        Objects.requireNonNull(accessId, "accessId");

        // Declare access clock variable
        final String accessClock = CLOCK_ACCESS_PREFIX + accessId;
        builder.declareConst(accessClock, SmtLibSort.INT);

        // Build constraint: start < access < end
        final SmtLibTerm startTerm = SmtLibTerm.variable(lifetime.startClock(), SmtLibSort.INT);
        final SmtLibTerm accessTerm = SmtLibTerm.variable(accessClock, SmtLibSort.INT);
        final SmtLibTerm endTerm = SmtLibTerm.variable(lifetime.endClock(), SmtLibSort.INT);

        final SmtLibTerm startLtAccess = builder.mkLt(startTerm, accessTerm);
        final SmtLibTerm accessLtEnd = builder.mkLt(accessTerm, endTerm);

        // Return conjunction: start < access AND access < end
        return builder.mkAnd(startLtAccess, accessLtEnd);
    }

    /**
     * Encodes nested rebinding constraint.
     * <p>
     * For nested bindings of the same scoped value:
     * <ul>
     *   <li>Outer binding: {@code x = 1}</li>
     *   <li>Inner binding: {@code x = 2}</li>
     * </ul>
     * Inner binding shadows outer, with the inner lifetime nested inside the outer one.
     * </p>
     * <p>
     * <b>Constraints:</b>
     * </p>
     * <pre>
     * // Outer starts before inner
     * (assert (< clock_bind_x_outer_start clock_bind_x_inner_start))
     *
     * // Inner ends before outer
     * (assert (< clock_bind_x_inner_end clock_bind_x_outer_end))
     * </pre>
     *
     * @param outer outer binding lifetime (non-null)
     * @param inner inner binding lifetime (non-null)
     */
    public void encodeNestedRebinding(
            final @NonNull LifetimeEncoding outer,
            final @NonNull LifetimeEncoding inner) {
        Objects.requireNonNull(outer, "outer");
        Objects.requireNonNull(inner, "inner");

        // Assert outer starts before inner
        final SmtLibTerm outerStart = SmtLibTerm.variable(outer.startClock(), SmtLibSort.INT);
        final SmtLibTerm outerEnd = SmtLibTerm.variable(outer.endClock(), SmtLibSort.INT);
        final SmtLibTerm innerStart = SmtLibTerm.variable(inner.startClock(), SmtLibSort.INT);
        final SmtLibTerm innerEnd = SmtLibTerm.variable(inner.endClock(), SmtLibSort.INT);

        // Both bounds are strict, so inner and outer cannot share a start or end clock.
        builder.addAssert(builder.mkLt(outerStart, innerStart));

        // Assert inner ends before outer
        builder.addAssert(builder.mkLt(innerEnd, outerEnd));
    }

    /**
     * Encodes out-of-scope access violation condition.
     * <p>
     * Returns a Z3 boolean term that is TRUE if an access at the given
     * symbolic clock lies before the binding's start or after its end.
     * </p>
     * <p>
     * <b>Violation Condition:</b>
     * </p>
     * <pre>
     * (or (< clock_access clock_start) (> clock_access clock_end))
     * </pre>
     * <p>
     * This is used in verification conditions to detect lifetime violations.
     * </p>
     *
     * @param lifetime the binding's lifetime encoding (non-null)
     * @param accessId unique identifier for this access (e.g., "access_42")
     * @return SMT-LIB term representing the violation condition
     * @throws NullPointerException if lifetime or accessId is null
     */
    public @NonNull SmtLibTerm encodeOutOfScopeViolation(
            final @NonNull LifetimeEncoding lifetime,
            final @NonNull String accessId) {
        Objects.requireNonNull(lifetime, "lifetime");
        Objects.requireNonNull(accessId, "accessId");

        // Declare access clock variable
        final String accessClock = CLOCK_ACCESS_PREFIX + accessId;
        builder.declareConst(accessClock, SmtLibSort.INT);

        // Build violation condition: access < start OR access > end
        final SmtLibTerm startTerm = SmtLibTerm.variable(lifetime.startClock(), SmtLibSort.INT);
        final SmtLibTerm accessTerm = SmtLibTerm.variable(accessClock, SmtLibSort.INT);
        final SmtLibTerm endTerm = SmtLibTerm.variable(lifetime.endClock(), SmtLibSort.INT);

        final SmtLibTerm accessLtStart = builder.mkLt(accessTerm, startTerm);
        // Strict comparisons mean an access equal to start or end satisfies neither this violation
        // nor the within-scope term.
        final SmtLibTerm accessGtEnd = builder.mkGt(accessTerm, endTerm);

        // Return disjunction: access < start OR access > end
        return builder.mkOr(accessLtStart, accessGtEnd);
    }
}
