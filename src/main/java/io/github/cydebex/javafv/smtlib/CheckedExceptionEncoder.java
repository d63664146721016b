package io.github.cydebex.javafv.smtlib;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes a checked exception that may leave a method (EXC-02) as raw SMT-LIB commands.
 *
 * <p>For an exception {@code E} raised under the path condition {@code pc} the encoder returns:
 * <ol>
 *   <li>the <b>seed</b>: {@code (declare-const exc_E_k Bool)}, the flag telling that {@code E}
 *       propagates out of the method;</li>
 *   <li>the <b>propagation</b> axiom: {@code (assert (=> pc exc_E_k))}, i.e. whenever the path
 *       condition holds, the exception is signalled to the caller.</li>
 * </ol>
 *
 * <p>The same exception can be encoded several times into one script (a {@code throws} clause and
 * each {@code throw} of it), so every call gets a fresh suffix {@code k}; the declarations never
 * clash. The instance holds no per-script state and may be shared.
 */
public final class CheckedExceptionEncoder {

    /** Source of the unique suffixes; shared so that names stay unique across instances too. */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * Creates a checked-exception encoder.
     */
    public CheckedExceptionEncoder() {
        // No state.
    }

    /**
     * Encodes one checked exception raised under a path condition.
     *
     * @param exceptionSimpleName the simple name of the exception type, e.g. {@code IOException}
     * @param pathConditionSmt the SMT-LIB text of the path condition, e.g. {@code true}
     * @return the seed declaration (index 0) and the propagation axiom (index 1); never fewer than two
     * @throws NullPointerException if an argument is null
     */
    public @NonNull List<String> encode(@NonNull final String exceptionSimpleName,
                                        @NonNull final String pathConditionSmt) {
        Objects.requireNonNull(exceptionSimpleName, "exceptionSimpleName must not be null");
        Objects.requireNonNull(pathConditionSmt, "pathConditionSmt must not be null");

        // Generic or qualified spellings are reduced to a legal SMT-LIB symbol.
        final String symbol = exceptionSimpleName.replaceAll("[^A-Za-z0-9_]", "_");
        // The counter is incremented before use, so suffixes start at 1: encoding IOException
        // first gives exc_IOException_1. Spellings that reduce to the same symbol, such as List<A>
        // and List_A_, still get different suffixes.
        final String flag = "exc_" + symbol + "_" + SEQUENCE.incrementAndGet();
        // A blank or whitespace-only condition becomes true, so the flag is then asserted
        // unconditionally.
        final String condition = pathConditionSmt.isBlank() ? "true" : pathConditionSmt;

        // The declaration comes first because SMT-LIB requires the constant to be declared before
        // the assertion uses it.
        return List.of(
            "(declare-const " + flag + " Bool)",
            "(assert (=> " + condition + " " + flag + "))");
    }
}
