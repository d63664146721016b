package io.github.cydebex.javafv.smtlib;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An SMT-LIB 2 sort, such as {@code Int}, {@code (Array Int Int)} or {@code (_ BitVec 32)}.
 *
 * <p>The four basic sorts are singletons ({@link #INT}, {@link #BOOL}, {@link #REAL},
 * {@link #REF}), so callers may compare them with {@code ==}. Composite sorts are built anew by
 * the factory methods; two sorts are equal when their SMT-LIB text is equal.
 *
 * <p>{@link SmtLibBuilder} parses the text of array and bit-vector sorts, so that text must stay
 * exactly {@code (Array <index> <element>)} and {@code (_ BitVec <width>)}.
 *
 * <p>This class is immutable and thread-safe.
 */
public final class SmtLibSort {

    /** Mathematical integers. */
    public static final SmtLibSort INT = new SmtLibSort("Int");

    /** Booleans. */
    public static final SmtLibSort BOOL = new SmtLibSort("Bool");

    /** Real numbers. */
    public static final SmtLibSort REAL = new SmtLibSort("Real");

    /** Uninterpreted sort of object references, declared as {@code (declare-sort Ref 0)}. */
    public static final SmtLibSort REF = new SmtLibSort("Ref");

    /**
     * Text is the sole identity used by equals and hashCode.
     */
    private final String smtLib;

    /**
     * Not null-checked here. Every caller in this class passes non-null text.
     */
    private SmtLibSort(@NonNull final String smtLib) {
        this.smtLib = smtLib;
    }

    /**
     * Returns the array sort {@code (Array index element)}.
     *
     * @param index the index sort
     * @param element the element sort (may itself be an array sort)
     * @return the array sort
     */
    public static @NonNull SmtLibSort array(@NonNull final SmtLibSort index,
                                            @NonNull final SmtLibSort element) {
        Objects.requireNonNull(index, "index");
        Objects.requireNonNull(element, "element");
        // Element text is embedded verbatim. For example, array(INT, array(INT, BOOL)) gives
        // "(Array Int (Array Int Bool))". Each call makes a new instance, so compare with equals,
        // not ==.
        return new SmtLibSort("(Array " + index.smtLib + " " + element.smtLib + ")");
    }

    /**
     * Returns the bit-vector sort {@code (_ BitVec width)}.
     *
     * @param width the bit width, at least 1
     * @return the bit-vector sort
     * @throws IllegalArgumentException if width is not positive
     */
    public static @NonNull SmtLibSort bitvec(final int width) {
        // Zero and negative widths are rejected. bitvec(32) gives "(_ BitVec 32)".
        if (width < 1) {
            throw new IllegalArgumentException("Bit-vector width must be positive: " + width);
        }
        return new SmtLibSort("(_ BitVec " + width + ")");
    }

    /**
     * Returns a declared (datatype or uninterpreted) sort referred to by its bare name.
     *
     * @param name the sort name, e.g. {@code String}
     * @return the named sort
     */
    public static @NonNull SmtLibSort datatype(@NonNull final String name) {
        Objects.requireNonNull(name, "name");
        // Only null and blank names are rejected. datatype("Int") is equal to INT but is a
        // different instance.
        if (name.isBlank()) {
            throw new IllegalArgumentException("Sort name must not be blank");
        }
        return new SmtLibSort(name);
    }

    /**
     * Returns the sort of a reference to the given Java type. All references share the
     * uninterpreted sort {@link #REF}; the type itself is tracked by type predicates.
     *
     * @param typeName the Java type name (not part of the sort)
     * @return {@link #REF}
     */
    public static @NonNull SmtLibSort ref(@NonNull final String typeName) {
        Objects.requireNonNull(typeName, "typeName");
        // The type name is only null-checked, and every call returns the same REF instance, so ==
        // holds.
        return REF;
    }

    /**
     * Returns the SMT-LIB 2 text of this sort.
     *
     * @return the sort text, e.g. {@code (Array Int Bool)}
     */
    public @NonNull String toSmtLib() {
        return smtLib;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        return this == o || (o instanceof SmtLibSort other && smtLib.equals(other.smtLib));
    }

    @Override
    public int hashCode() {
        return smtLib.hashCode();
    }

    @Override
    public String toString() {
        return smtLib;
    }
}
