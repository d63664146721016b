package io.github.cydebex.javafv.smtlib;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes the index bounds of {@code java.util.List} accesses ({@code get}, {@code set},
 * {@code remove(int)}): the index must satisfy {@code 0 <= index < size}, otherwise the call throws
 * {@code IndexOutOfBoundsException}.
 *
 * <p>The check is added to the shared builder as an assertion, in the same way as the other JDK
 * summaries that {@link MethodCallTranslator} emits, so the solver reasons under the assumption
 * that the access is in bounds.
 */
public final class CollectionBoundsEncoder {

    /**
     * The array translator is given this same builder, so both write into one script.
     */
    private final SmtLibBuilder builder;
    /** The index check is the one array accesses use, with the list size as the length. */
    private final ArrayTranslator arrayTranslator;

    /**
     * Creates an encoder writing into the given builder.
     *
     * @param builder the SMT-LIB builder (must not be null)
     */
    public CollectionBoundsEncoder(@NonNull final SmtLibBuilder builder) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        // This runs after the null check above, so the translator never receives a null builder.
        this.arrayTranslator = new ArrayTranslator(builder);
    }

    /**
     * Adds the bounds check {@code (and (>= index 0) (< index size))} for an indexed list access.
     *
     * @param list the list reference (named in the comment only)
     * @param index the index term
     * @param size the term holding the list size
     * @return the bounds-check term that was asserted
     */
    public @NonNull SmtLibTerm encodeListGet(@NonNull final SmtLibTerm list,
                                             @NonNull final SmtLibTerm index,
                                             @NonNull final SmtLibTerm size) {
        // The list only supplies the comment text, but toSmtLib is called on it below, so a null
        // list is rejected up front.
        Objects.requireNonNull(list, "list must not be null");
        Objects.requireNonNull(index, "index must not be null");
        Objects.requireNonNull(size, "size must not be null");

        final SmtLibTerm inBounds = arrayTranslator.generateBoundsCheck(index, size);
        builder.comment("Bounds check: 0 <= index < size for list " + list.toSmtLib());
        // The check is asserted, not proved, so states with an out-of-range index are excluded for
        // the solver. This method models no IndexOutOfBoundsException path.
        builder.addAssert(inBounds);
        // The returned term is the same instance that was just asserted.
        return inBounds;
    }
}
