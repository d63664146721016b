package io.github.cydebex.javafv.smtlib;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An SMT-LIB 2 term with its sort: a variable, a constant literal, a function application
 * {@code (op a1 a2 ...)} or a prebuilt raw text (e.g. a quantifier).
 *
 * <p>Names and literals are printed verbatim; callers sanitise identifiers themselves. The only
 * rewrite is that a negative numeric literal such as {@code -1} is printed as {@code (- 1)},
 * because SMT-LIB numerals are non-negative and strict solvers reject {@code -1}.
 *
 * <p>The class is open for subclasses that supply their own text (they override
 * {@link #toSmtLib()} and {@link #getSort()}). Instances are immutable and thread-safe.
 */
public class SmtLibTerm {

    /**
     * The whole literal must match, so "-12" and "-1.5" are rewritten to "(- 12)" and "(- 1.5)",
     * while "-", "-1e3" and "--1" print unchanged.
     */
    private static final Pattern NEGATIVE_NUMERAL = Pattern.compile("-\\d+(\\.\\d+)?");

    /** How the term is printed. */
    private enum Kind { SYMBOL, CONSTANT, APPLICATION, RAW }

    private final Kind kind;
    private final String name;
    private final SmtLibSort sort;
    private final List<SmtLibTerm> arguments;

    /**
     * Creates a term named {@code name} applied to {@code args}; with no arguments the term is the
     * bare symbol {@code name}.
     *
     * @param name the symbol or operator
     * @param sort the sort of the term
     * @param args the arguments (copied)
     */
    protected SmtLibTerm(@NonNull final String name, @NonNull final SmtLibSort sort,
                         @NonNull final List<SmtLibTerm> args) {
        // The argument list decides the kind, so an empty list gives a bare symbol even when a
        // subclass passes an operator name.
        this(args.isEmpty() ? Kind.SYMBOL : Kind.APPLICATION, name, sort, args);
    }

    private SmtLibTerm(@NonNull final Kind kind, @NonNull final String name,
                       @NonNull final SmtLibSort sort, @NonNull final List<SmtLibTerm> args) {
        Objects.requireNonNull(name, "name");
        // Empty names are rejected for every kind, including constants and raw text, so toSmtLib
        // never returns an empty string.
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Term name must not be empty");
        }
        this.kind = kind;
        this.name = name;
        this.sort = Objects.requireNonNull(sort, "sort");
        // List.copyOf makes the arguments unmodifiable and throws NullPointerException on a null
        // element, so later changes to the caller's list do not reach the term.
        this.arguments = List.copyOf(args);
    }

    /**
     * Creates a variable (a declared constant or a bound variable), printed as its name.
     *
     * @param name the SMT-LIB symbol
     * @param sort the variable's sort
     * @return the variable term
     */
    public static @NonNull SmtLibTerm variable(@NonNull final String name,
                                               @NonNull final SmtLibSort sort) {
        return new SmtLibTerm(Kind.SYMBOL, name, sort, List.of());
    }

    /**
     * Creates a constant literal such as {@code true}, {@code 0} or {@code 1.5}. A negative number
     * like {@code -1} keeps {@code -1} as its name but prints as {@code (- 1)}.
     *
     * @param literal the literal text
     * @param sort the literal's sort
     * @return the constant term
     */
    public static @NonNull SmtLibTerm constant(@NonNull final String literal,
                                               @NonNull final SmtLibSort sort) {
        return new SmtLibTerm(Kind.CONSTANT, literal, sort, List.of());
    }

    /**
     * Creates the application {@code (op a1 a2 ...)}. With no arguments the term is the bare
     * {@code op}, which is how a zero-arity function is referenced.
     *
     * @param op the function symbol or operator
     * @param resultSort the sort of the application
     * @param args the arguments
     * @return the function term
     */
    public static @NonNull SmtLibTerm function(@NonNull final String op,
                                               @NonNull final SmtLibSort resultSort,
                                               @NonNull final SmtLibTerm... args) {
        Objects.requireNonNull(args, "args");
        // Arrays.asList only wraps the varargs array; the constructor copies it, so writing to the
        // array afterwards leaves the term unchanged.
        return new SmtLibTerm(args.length == 0 ? Kind.SYMBOL : Kind.APPLICATION,
            op, resultSort, Arrays.asList(args));
    }

    /**
     * Wraps prebuilt SMT-LIB text (e.g. a {@code (forall ...)}), printed verbatim.
     *
     * @param smtText the term text
     * @param sort the sort of the term
     * @return the raw term
     */
    public static @NonNull SmtLibTerm raw(@NonNull final String smtText,
                                          @NonNull final SmtLibSort sort) {
        return new SmtLibTerm(Kind.RAW, smtText, sort, List.of());
    }

    /**
     * Returns the sort of this term.
     *
     * @return the sort
     */
    public @NonNull SmtLibSort getSort() {
        return sort;
    }

    /**
     * Returns the symbol of a variable, the literal of a constant, the operator of a function
     * application, or the text of a raw term.
     *
     * @return the name
     */
    public @NonNull String getName() {
        return name;
    }

    /**
     * Returns the arguments of a function application; empty for atomic terms.
     *
     * @return unmodifiable list of arguments
     */
    public @NonNull List<SmtLibTerm> getArguments() {
        return arguments;
    }

    /**
     * Tells whether this term has no arguments (variables, constants, raw text and zero-arity
     * applications).
     *
     * @return true if the term has no arguments
     */
    public boolean isAtomic() {
        return arguments.isEmpty();
    }

    /**
     * Returns the SMT-LIB 2 text of this term.
     *
     * @return the term text
     */
    public @NonNull String toSmtLib() {
        switch (kind) {
            case CONSTANT:
                // Only constants get the "(- n)" rewrite; a variable or raw text that starts with
                // "-" prints as it is.
                return NEGATIVE_NUMERAL.matcher(name).matches()
                    ? "(- " + name.substring(1) + ")"
                    : name;
            case APPLICATION:
                final StringBuilder sb = new StringBuilder("(").append(name);
                for (SmtLibTerm arg : arguments) {
                    // Arguments print recursively with one space before each, so (+ x -1) with a
                    // constant -1 prints as "(+ x (- 1))".
                    sb.append(' ').append(arg.toSmtLib());
                }
                return sb.append(')').toString();
            default:
                // Symbols, raw text and zero-argument applications all print as the bare name.
                return name;
        }
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) {
            return true;
        }
        // Equality ignores kind and name and compares sort and printed text, so a constant "-1"
        // equals a raw "(- 1)" of the same sort; subclasses take part through their getSort and
        // toSmtLib overrides.
        return o instanceof SmtLibTerm other
            && getSort().equals(other.getSort())
            && toSmtLib().equals(other.toSmtLib());
    }

    @Override
    public int hashCode() {
        // The hash uses only the text. Equal terms have equal text, and terms that differ only by
        // sort share a hash, which the equals contract allows.
        return toSmtLib().hashCode();
    }

    @Override
    public String toString() {
        return toSmtLib();
    }
}
