package io.github.cydebex.javafv.smtlib;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes aliasing between array references, as needed by {@code System.arraycopy}: the
 * element-wise copy model of {@link BulkArrayOperationEncoder} holds when source and destination
 * are different arrays ({@code src != dest}).
 *
 * <p>Array references follow the {@code <name>_ref} naming of {@link BulkArrayOperationEncoder} and
 * have the sort {@link SmtLibSort#REF}.
 */
public final class ArrayAliasingEncoder {

    /**
     * Must equal the suffix BulkArrayOperationEncoder puts on array names; otherwise this
     * condition would constrain symbols the copy model never uses.
     */
    private static final String REF_SUFFIX = "_ref";

    private final SmtLibBuilder builder;

    /**
     * Creates an aliasing encoder.
     *
     * @param builder the SMT-LIB builder used for term construction (must not be null)
     */
    public ArrayAliasingEncoder(@NonNull final SmtLibBuilder builder) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
    }

    /**
     * Returns the condition that two arrays are distinct objects: {@code (not (= a_ref b_ref))}.
     *
     * @param first the first array name
     * @param second the second array name
     * @return the no-alias condition
     */
    public @NonNull SmtLibTerm encodeDistinct(@NonNull final String first, @NonNull final String second) {
        Objects.requireNonNull(first, "first must not be null");
        Objects.requireNonNull(second, "second must not be null");
        // The same name twice gives (not (= a_ref a_ref)), which is always false, so a copy within
        // one array never meets this condition.
        final SmtLibTerm firstRef = SmtLibTerm.variable(first + REF_SUFFIX, SmtLibSort.REF);
        final SmtLibTerm secondRef = SmtLibTerm.variable(second + REF_SUFFIX, SmtLibSort.REF);
        return builder.mkNot(builder.mkEq(firstRef, secondRef));
    }
}
