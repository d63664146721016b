package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.concurrency.GuardedByConfidence;
import io.github.cydebex.javafv.analyzer.concurrency.GuardedByContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes {@link GuardedByContract} instances into SMT-LIB verification
 * condition assertions (ASSERT_GUARDED_BY).
 *
 * <p>For each GuardedByContract, generates:</p>
 * <ol>
 *   <li>{@code (declare-const accessing_FIELD_TID Bool)} -- thread accesses field</li>
 *   <li>{@code (declare-const holds_lock_LOCK_TID Bool)} -- thread holds lock</li>
 *   <li>{@code (assert (=> accessing_FIELD_TID holds_lock_LOCK_TID))} -- VC assertion</li>
 * </ol>
 *
 * @see GuardedByContract
 */
public final class GuardedByEncoder {

    private final SmtLibBuilder builder;

    /**
     * Constructs a {@code GuardedByEncoder}.
     *
     * @param builder Non-null SMT-LIB builder to emit assertions into.
     */
    public GuardedByEncoder(@NonNull final SmtLibBuilder builder) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
    }

    /**
     * Encodes a single {@link GuardedByContract} as SMT-LIB assertions.
     *
     * <p>The encoding asserts: {@code accessing -> holds_lock} for the given thread
     * variable. This is the ASSERT_GUARDED_BY condition.</p>
     *
     * @param contract  Non-null GuardedBy contract to encode.
     * @param threadVar Non-null SMT-LIB thread predicate variable name
     *                  (e.g., {@code t1} for thread t1).
     * @return Immutable list of SMT-LIB commands (declare-const, comment, assert).
     */
    @NonNull
    public List<String> encodeGuardedByVC(
            @NonNull final GuardedByContract contract,
            @NonNull final String threadVar) {
        Objects.requireNonNull(contract, "contract must not be null");
        Objects.requireNonNull(threadVar, "threadVar must not be null");

        final List<String> assertions = new ArrayList<>();

        // Sanitizing maps every character outside letters, digits and underscore to "_", so "a.b"
        // and "a_b" collide on one identifier.
        final String fieldId = sanitize(contract.fieldKey());
        final String lockId = sanitize(contract.guardLockExpression());

        // Declare "thread accesses field" predicate
        final String accessingPred = "accessing_" + fieldId + "_" + threadVar;
        assertions.add("(declare-const " + accessingPred + " Bool)");

        // Declare "thread holds lock" predicate
        final String holdsLockPred = "holds_lock_" + lockId + "_" + threadVar;
        assertions.add("(declare-const " + holdsLockPred + " Bool)");

        // If the thread accesses the field, it must hold the guarding lock
        assertions.add("; @GuardedBy VC: " + contract.fieldKey()
                + " guarded by " + contract.guardLockExpression());
        assertions.add("(assert (=> " + accessingPred + " " + holdsLockPred + "))");

        return List.copyOf(assertions);
    }

    /**
     * Encodes a list of {@link GuardedByContract} instances as a single SMT-LIB script.
     *
     * <p>Only consistently guarded contracts whose confidence is not LOW are encoded.</p>
     *
     * @param contracts Non-null list of contracts to encode.
     * @param threadVar Non-null SMT-LIB thread predicate variable name.
     * @return SMT-LIB script string, or an empty string if no contract was encoded.
     */
    @NonNull
    public String encodeAll(
            @NonNull final List<GuardedByContract> contracts,
            @NonNull final String threadVar) {
        Objects.requireNonNull(contracts, "contracts must not be null");
        Objects.requireNonNull(threadVar, "threadVar must not be null");

        // A fresh builder is created per call, so this method does not write to the builder held
        // by the instance.
        final SmtLibBuilder localBuilder = new SmtLibBuilder();
        localBuilder.setLogic("QF_LIA");

        boolean hasAssertions = false;
        final Set<String> declaredConsts = new HashSet<>();
        for (final GuardedByContract contract : contracts) {
            // Contracts that are not consistently guarded, or that have LOW confidence, are
            // skipped without output.
            if (!contract.isConsistentlyGuarded() || contract.confidence() == GuardedByConfidence.LOW) {
                continue;
            }

            final List<String> vcAssertions = encodeGuardedByVC(contract, threadVar);
            for (final String assertion : vcAssertions) {
                if (assertion.startsWith("(declare-const ") && !declaredConsts.add(assertion)) {
                    continue;
                }
                localBuilder.addRawCommand(assertion);
            }
            hasAssertions = true;
        }

        // If nothing was encoded, an empty string is returned instead of a script that has only
        // the logic declaration.
        if (!hasAssertions) {
            return "";
        }

        return localBuilder.build();
    }

    /**
     * Sanitizes a string for use as an SMT-LIB identifier.
     *
     * @param value Input string.
     * @return Sanitized identifier (alphanumeric and underscores only).
     */
    @NonNull
    private static String sanitize(@NonNull final String value) {
        // Every disallowed character becomes one underscore, e.g. "this.lock" becomes "this_lock".
        return value.replaceAll("[^a-zA-Z0-9_]", "_");
    }
}
