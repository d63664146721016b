package io.github.cydebex.javafv.smtlib;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Builder for constructing complete SMT-LIB 2.0 scripts.
 * Maintains state and tracks commands, such as the push depth.
 *
 * This is the primary class for building SMT-LIB scripts in a fluent manner.
 */
public final class SmtLibBuilder {

    private String logic;
    private final List<String> commands;
    private int pushDepth;
    private boolean hasDatatypes;

    /**
     * Creates a new SMT-LIB script builder.
     */
    public SmtLibBuilder() {
        this.commands = new ArrayList<>();
        this.pushDepth = 0;
        this.hasDatatypes = false;
    }

    /**
     * Sets the logic for the SMT-LIB script.
     *
     * @param logic the SMT-LIB logic name (e.g., "QF_AUFNIA")
     * @return this builder for method chaining
     */
    public @NonNull SmtLibBuilder setLogic(@NonNull String logic) {
        Objects.requireNonNull(logic, "logic");
        this.logic = logic;
        return this;
    }

    /**
     * Declares a constant with the given name and sort.
     *
     * @param name the constant name
     * @param sort the constant sort
     * @return this builder for method chaining
     */
    public @NonNull SmtLibBuilder declareConst(@NonNull String name, @NonNull SmtLibSort sort) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(sort, "sort");

        commands.add("(declare-const " + name + " " + sort.toSmtLib() + ")");
        return this;
    }

    /**
     * Declares a function with the given name, parameter sorts, and return sort.
     *
     * @param name the function name
     * @param paramSorts the parameter sorts
     * @param returnSort the return sort
     * @return this builder for method chaining
     */
    public @NonNull SmtLibBuilder declareFun(@NonNull String name,
                                              @NonNull List<SmtLibSort> paramSorts,
                                              @NonNull SmtLibSort returnSort) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(paramSorts, "paramSorts");
        Objects.requireNonNull(returnSort, "returnSort");

        String params = paramSorts.stream()
            .map(SmtLibSort::toSmtLib)
            .collect(Collectors.joining(" "));

        commands.add("(declare-fun " + name + " (" + params + ") " + returnSort.toSmtLib() + ")");
        return this;
    }

    /**
     * Defines a constant with the given name, sort, and value.
     *
     * @param name the constant name
     * @param sort the constant sort
     * @param value the constant value term
     * @return this builder for method chaining
     */
    public @NonNull SmtLibBuilder defineConst(@NonNull String name,
                                               @NonNull SmtLibSort sort,
                                               @NonNull SmtLibTerm value) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(sort, "sort");
        Objects.requireNonNull(value, "value");

        commands.add("(define-const " + name + " " + sort.toSmtLib() + " " + value.toSmtLib() + ")");
        return this;
    }

    /**
     * Adds an assertion to the script.
     *
     * @param assertion the assertion term
     * @return this builder for method chaining
     */
    public @NonNull SmtLibBuilder addAssert(@NonNull SmtLibTerm assertion) {
        Objects.requireNonNull(assertion, "assertion");

        commands.add("(assert " + assertion.toSmtLib() + ")");
        return this;
    }

    /**
     * Adds a named assertion to the script.
     *
     * @param name the assertion name
     * @param assertion the assertion term
     * @return this builder for method chaining
     */
    public @NonNull SmtLibBuilder assertNamed(@NonNull String name, @NonNull SmtLibTerm assertion) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(assertion, "assertion");

        // The ":named" annotation lets the name appear in get-unsat-core output.
        commands.add("(assert (! " + assertion.toSmtLib() + " :named " + name + "))");
        return this;
    }

    /**
     * Adds a check-sat command.
     *
     * @return this builder for method chaining
     */
    public @NonNull SmtLibBuilder checkSat() {
        commands.add("(check-sat)");
        return this;
    }

    /**
     * Adds a get-model command.
     *
     * @return this builder for method chaining
     */
    public @NonNull SmtLibBuilder getModel() {
        commands.add("(get-model)");
        return this;
    }

    /**
     * Adds a get-unsat-core command.
     *
     * @return this builder for method chaining
     */
    public @NonNull SmtLibBuilder getUnsatCore() {
        commands.add("(get-unsat-core)");
        return this;
    }

    /**
     * Pushes a new assertion stack frame.
     *
     * @return this builder for method chaining
     */
    public @NonNull SmtLibBuilder push() {
        // Each push adds exactly one frame, which keeps pushDepth equal to the number of unmatched
        // push commands emitted.
        commands.add("(push 1)");
        pushDepth++;
        return this;
    }

    /**
     * Pops the most recent assertion stack frame.
     *
     * @return this builder for method chaining
     * @throws IllegalStateException if there are no push frames to pop
     */
    public @NonNull SmtLibBuilder pop() {
        // The depth counts only frames opened by push on this builder. Raw commands are not
        // counted, so pops can never exceed pushes made through this API.
        if (pushDepth == 0) {
            throw new IllegalStateException("Cannot pop: no push frames");
        }

        commands.add("(pop 1)");
        pushDepth--;
        return this;
    }

    /**
     * Adds a comment to the script.
     *
     * @param text the comment text
     * @return this builder for method chaining
     */
    public @NonNull SmtLibBuilder comment(@NonNull String text) {
        Objects.requireNonNull(text, "text");

        // The text is emitted after ";" with no escaping. A newline in the text would end the
        // comment and start a new script line.
        commands.add("; " + text);
        return this;
    }

    /**
     * Represents a field in a datatype constructor.
     *
     * @param name the field name
     * @param sort the field sort
     */
    public record DatatypeField(@NonNull String name, @NonNull SmtLibSort sort) {
        public DatatypeField {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(sort, "sort");
        }
    }

    /**
     * Represents a constructor in a datatype declaration.
     *
     * @param name the constructor name
     * @param fields the constructor fields
     */
    public record DatatypeConstructor(@NonNull String name, @NonNull List<DatatypeField> fields) {
        public DatatypeConstructor {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(fields, "fields");
            // The copy freezes the field list, so later changes to the caller's list cannot alter
            // an already built constructor. List.copyOf also rejects null elements.
            fields = List.copyOf(fields);
        }
    }

    /**
     * Declares a datatype (ADT) with the given name and constructors.
     *
     * <p>This method generates an SMT-LIB 2.0 declare-datatype command with full
     * constructor and accessor declarations. The resulting datatype can be used
     * to represent product types (like tuples) and sum types (like Option/Result).
     *
     * <p>SMT-LIB format:
     * <pre>
     * (declare-datatype Point ((point (x Int) (y Int))))
     * (declare-datatype Result ((ok (value Int)) (error (code Int))))
     * </pre>
     *
     * <p>Example usage:
     * <pre>
     * List&lt;DatatypeConstructor&gt; constructors = List.of(
     *     new DatatypeConstructor("point", List.of(
     *         new DatatypeField("x", SmtLibSort.INT),
     *         new DatatypeField("y", SmtLibSort.INT)
     *     ))
     * );
     * builder.declareDatatype("Point", constructors);
     * </pre>
     *
     * @param typeName the datatype name
     * @param constructors the list of constructors
     * @return this builder for method chaining
     * @throws NullPointerException if typeName or constructors is null
     * @throws IllegalArgumentException if constructors is empty
     */
    public @NonNull SmtLibBuilder declareDatatype(@NonNull String typeName,
                                                   @NonNull List<DatatypeConstructor> constructors) {
        Objects.requireNonNull(typeName, "typeName");
        Objects.requireNonNull(constructors, "constructors");

        // An empty list is rejected here because the loop would otherwise emit "(declare-datatype
        // T ())".
        if (constructors.isEmpty()) {
            throw new IllegalArgumentException("Datatype must have at least one constructor");
        }

        // Build the datatype declaration command
        StringBuilder sb = new StringBuilder();
        // For example, the constructor point with fields x and y of sort Int renders as
        // (declare-datatype Point ((point (x Int) (y Int)))). A constructor with no fields renders
        // as "(name)".
        sb.append("(declare-datatype ").append(typeName).append(" (");

        for (int i = 0; i < constructors.size(); i++) {
            DatatypeConstructor ctor = constructors.get(i);
            sb.append("(").append(ctor.name());

            // Add fields/accessors
            for (DatatypeField field : ctor.fields()) {
                sb.append(" (").append(field.name()).append(" ")
                  .append(field.sort().toSmtLib()).append(")");
            }

            sb.append(")");
            // The separator goes only between constructors, so there is no trailing space before
            // the closing "))".
            if (i < constructors.size() - 1) {
                sb.append(" ");
            }
        }

        sb.append("))");

        commands.add(sb.toString());
        // This flag is what makes build swap a QF_ logic for ALL. Commands added via addRawCommand
        // never set it, even when they declare datatypes.
        hasDatatypes = true; // Mark that we have datatypes
        return this;
    }

    /**
     * Adds a raw SMT-LIB command string to the script.
     *
     * This is a low-level escape hatch for commands not directly supported by the builder.
     * The command string is added verbatim without validation.
     *
     * @param command the raw SMT-LIB command string
     * @return this builder for method chaining
     * @throws NullPointerException if command is null
     */
    public @NonNull SmtLibBuilder addRawCommand(@NonNull String command) {
        Objects.requireNonNull(command, "command");
        // The command is stored verbatim and does not update pushDepth or the datatype flag.
        commands.add(command);
        return this;
    }

    /**
     * Resets the builder to its initial state.
     *
     * @return this builder for method chaining
     */
    public @NonNull SmtLibBuilder reset() {
        // The logic becomes null again, so build throws until setLogic is called again.
        this.logic = null;
        this.commands.clear();
        this.pushDepth = 0;
        this.hasDatatypes = false;
        return this;
    }

    // ============================================================
    // SMT-LIB Helper Methods
    // ============================================================

    /**
     * Creates an AND term (conjunction).
     *
     * <p>SMT-LIB format: (and a b)
     *
     * <p>Example: mkAnd(x &gt; 0, y &lt; 10) produces (and (&gt; x 0) (&lt; y 10))
     *
     * @param terms the terms to be conjoined
     * @return an AND term
     * @throws NullPointerException if terms array is null
     */
    public @NonNull SmtLibTerm mkAnd(@NonNull SmtLibTerm... terms) {
        Objects.requireNonNull(terms, "terms");
        // An empty conjunction is the constant true, its identity element. A single term is
        // returned as is, so no one-argument "and" is ever emitted.
        if (terms.length == 0) {
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }
        if (terms.length == 1) {
            return terms[0];
        }
        return SmtLibTerm.function("and", SmtLibSort.BOOL, terms);
    }

    /**
     * Creates an OR term (disjunction).
     *
     * <p>SMT-LIB format: (or a b)
     *
     * @param terms the terms to be disjoined
     * @return an OR term
     * @throws NullPointerException if terms array is null
     */
    public @NonNull SmtLibTerm mkOr(@NonNull SmtLibTerm... terms) {
        Objects.requireNonNull(terms, "terms");
        // An empty disjunction is the constant false, its identity element. A single term is
        // returned unwrapped.
        if (terms.length == 0) {
            return SmtLibTerm.constant("false", SmtLibSort.BOOL);
        }
        if (terms.length == 1) {
            return terms[0];
        }
        return SmtLibTerm.function("or", SmtLibSort.BOOL, terms);
    }

    /**
     * Creates a NOT term (negation).
     *
     * <p>SMT-LIB format: (not a)
     *
     * @param term the term to negate
     * @return a NOT term
     * @throws NullPointerException if term is null
     */
    public @NonNull SmtLibTerm mkNot(@NonNull SmtLibTerm term) {
        Objects.requireNonNull(term, "term");
        return SmtLibTerm.function("not", SmtLibSort.BOOL, term);
    }

    /**
     * Creates an IMPLIES term (implication).
     *
     * <p>SMT-LIB format: (=&gt; a b)
     *
     * @param left the antecedent
     * @param right the consequent
     * @return an IMPLIES term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkImplies(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        return SmtLibTerm.function("=>", SmtLibSort.BOOL, left, right);
    }

    /**
     * Creates an EQUALS term (equality).
     *
     * <p>SMT-LIB format: (= a b)
     *
     * @param left the left operand
     * @param right the right operand
     * @return an EQUALS term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkEq(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        return SmtLibTerm.function("=", SmtLibSort.BOOL, left, right);
    }

    /**
     * Creates a LESS THAN term.
     *
     * <p>SMT-LIB format: (&lt; a b)
     *
     * @param left the left operand
     * @param right the right operand
     * @return a LESS THAN term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkLt(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        return SmtLibTerm.function("<", SmtLibSort.BOOL, left, right);
    }

    /**
     * Creates a LESS THAN OR EQUAL term.
     *
     * <p>SMT-LIB format: (&lt;= a b)
     *
     * @param left the left operand
     * @param right the right operand
     * @return a LESS THAN OR EQUAL term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkLe(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        return SmtLibTerm.function("<=", SmtLibSort.BOOL, left, right);
    }

    /**
     * Creates a GREATER THAN term.
     *
     * <p>SMT-LIB format: (&gt; a b)
     *
     * @param left the left operand
     * @param right the right operand
     * @return a GREATER THAN term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkGt(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        return SmtLibTerm.function(">", SmtLibSort.BOOL, left, right);
    }

    /**
     * Creates a GREATER THAN OR EQUAL term.
     *
     * <p>SMT-LIB format: (&gt;= a b)
     *
     * @param left the left operand
     * @param right the right operand
     * @return a GREATER THAN OR EQUAL term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkGe(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        return SmtLibTerm.function(">=", SmtLibSort.BOOL, left, right);
    }

    /**
     * Creates an ADD term (arithmetic addition).
     *
     * <p>SMT-LIB format: (+ a b)
     *
     * @param left the left operand
     * @param right the right operand
     * @return an ADD term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkAdd(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        // Result sort is taken from the left operand
        return SmtLibTerm.function("+", left.getSort(), left, right);
    }

    /**
     * Creates a SUB term (arithmetic subtraction).
     *
     * <p>SMT-LIB format: (- a b)
     *
     * @param left the left operand
     * @param right the right operand
     * @return a SUB term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkSub(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        // Result sort is taken from the left operand
        return SmtLibTerm.function("-", left.getSort(), left, right);
    }

    /**
     * Creates a MUL term (arithmetic multiplication).
     *
     * <p>SMT-LIB format: (* a b)
     *
     * @param left the left operand
     * @param right the right operand
     * @return a MUL term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkMul(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        // Result sort is taken from the left operand
        return SmtLibTerm.function("*", left.getSort(), left, right);
    }

    /**
     * Creates a DIV term (arithmetic division).
     *
     * <p>SMT-LIB format: (div a b)
     *
     * @param left the dividend
     * @param right the divisor
     * @return a DIV term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkDiv(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        // Result sort is taken from the left operand
        return SmtLibTerm.function("div", left.getSort(), left, right);
    }

    /**
     * Creates a MOD term (arithmetic modulo).
     *
     * <p>SMT-LIB format: (mod a b)
     *
     * @param left the dividend
     * @param right the divisor
     * @return a MOD term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkMod(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        // Result sort is taken from the left operand
        return SmtLibTerm.function("mod", left.getSort(), left, right);
    }

    /**
     * Creates Java's integer quotient, which truncates toward zero, from the Euclidean div.
     *
     * <p>SMT-LIB format: (ite (>= a 0) (div a b) (- 0 (div (- 0 a) b)))
     *
     * @param left the dividend
     * @param right the divisor
     * @return an ITE term of the left operand's sort
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkJavaDiv(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        return mkTowardZero(left, right, false);
    }

    /**
     * Creates Java's integer remainder, whose sign follows the dividend, from the Euclidean mod.
     *
     * <p>SMT-LIB format: (ite (>= a 0) (mod a b) (- 0 (mod (- 0 a) b)))
     *
     * @param left the dividend
     * @param right the divisor
     * @return an ITE term of the left operand's sort
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkJavaRem(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        return mkTowardZero(left, right, true);
    }

    /**
     * Creates a Real constant for a Java float or double literal, written as a plain decimal, so
     * 1.0E10 becomes 10000000000.0, which is SMT-LIB decimal syntax.
     *
     * @param value the literal's value
     * @return a Real constant term
     */
    public @NonNull SmtLibTerm mkRealLiteral(@NonNull Number value) {
        final String plain = new BigDecimal(value.toString()).toPlainString();
        return SmtLibTerm.constant(plain.contains(".") ? plain : plain + ".0", SmtLibSort.REAL);
    }

    /**
     * For a negative dividend the result is the negated result for its absolute value.
     */
    private @NonNull SmtLibTerm mkTowardZero(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right,
                                             boolean remainder) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        final SmtLibTerm zero = SmtLibTerm.constant("0", left.getSort());
        final SmtLibTerm negLeft = mkSub(zero, left);
        final SmtLibTerm pos = remainder ? mkMod(left, right) : mkDiv(left, right);
        final SmtLibTerm neg = remainder ? mkMod(negLeft, right) : mkDiv(negLeft, right);
        return SmtLibTerm.function("ite", left.getSort(), mkGe(left, zero), pos, mkSub(zero, neg));
    }

    /**
     * Creates a BVAND term (bitvector bitwise AND).
     *
     * <p>SMT-LIB format: (bvand a b)
     *
     * @param left the left operand
     * @param right the right operand
     * @return a BVAND term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkBvAnd(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        // Result sort is taken from the left operand
        return SmtLibTerm.function("bvand", left.getSort(), left, right);
    }

    /**
     * Creates a BVOR term (bitvector bitwise OR).
     *
     * <p>SMT-LIB format: (bvor a b)
     *
     * @param left the left operand
     * @param right the right operand
     * @return a BVOR term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkBvOr(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        // Result sort is taken from the left operand
        return SmtLibTerm.function("bvor", left.getSort(), left, right);
    }

    /**
     * Creates a BVXOR term (bitvector bitwise XOR).
     *
     * <p>SMT-LIB format: (bvxor a b)
     *
     * @param left the left operand
     * @param right the right operand
     * @return a BVXOR term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkBvXor(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        // Result sort is taken from the left operand
        return SmtLibTerm.function("bvxor", left.getSort(), left, right);
    }

    /**
     * Creates a BVNOT term (bitvector bitwise NOT).
     *
     * <p>SMT-LIB format: (bvnot a)
     *
     * @param operand the operand
     * @return a BVNOT term
     * @throws NullPointerException if operand is null
     */
    public @NonNull SmtLibTerm mkBvNot(@NonNull SmtLibTerm operand) {
        Objects.requireNonNull(operand, "operand");
        // Result sort is taken from the operand
        return SmtLibTerm.function("bvnot", operand.getSort(), operand);
    }

    /**
     * Creates a BVSHL term (bitvector shift left).
     *
     * <p>SMT-LIB format: (bvshl a b)
     *
     * @param left the value to shift
     * @param right the shift amount
     * @return a BVSHL term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkBvShl(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        // Result sort is taken from the left operand
        return SmtLibTerm.function("bvshl", left.getSort(), left, right);
    }

    /**
     * Creates a BVASHR term (bitvector arithmetic shift right).
     *
     * <p>SMT-LIB format: (bvashr a b)
     *
     * <p>Performs arithmetic shift (fills with sign bit).
     *
     * @param left the value to shift
     * @param right the shift amount
     * @return a BVASHR term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkBvAshr(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        // Result sort is taken from the left operand
        return SmtLibTerm.function("bvashr", left.getSort(), left, right);
    }

    /**
     * Creates a BVLSHR term (bitvector logical shift right).
     *
     * <p>SMT-LIB format: (bvlshr a b)
     *
     * <p>Performs logical shift (fills with zeros).
     *
     * @param left the value to shift
     * @param right the shift amount
     * @return a BVLSHR term
     * @throws NullPointerException if left or right is null
     */
    public @NonNull SmtLibTerm mkBvLshr(@NonNull SmtLibTerm left, @NonNull SmtLibTerm right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        // Result sort is taken from the left operand
        return SmtLibTerm.function("bvlshr", left.getSort(), left, right);
    }

    /**
     * Creates a SELECT term (array index access).
     *
     * <p>SMT-LIB format: (select array index)
     *
     * <p>Example: (select arr 5) accesses element at index 5 in array arr
     *
     * @param array the array term
     * @param index the index term
     * @return a SELECT term
     * @throws NullPointerException if array or index is null
     */
    public @NonNull SmtLibTerm mkSelect(@NonNull SmtLibTerm array, @NonNull SmtLibTerm index) {
        Objects.requireNonNull(array, "array");
        Objects.requireNonNull(index, "index");
        // Extract element sort from array sort representation
        SmtLibSort elementSort = extractElementSort(array.getSort());
        return SmtLibTerm.function("select", elementSort, array, index);
    }

    /**
     * Extracts the element sort from an array sort.
     * Parses the SMT-LIB representation "(Array IndexSort ElementSort)".
     *
     * @param arraySort the array sort
     * @return the element sort
     */
    private @NonNull SmtLibSort extractElementSort(@NonNull SmtLibSort arraySort) {
        String sortStr = arraySort.toSmtLib();

        // Parse format: "(Array IndexSort ElementSort)" or "(Array IndexSort (Array ...))"
        if (sortStr.startsWith("(Array ")) {
            // Locate the space after the index sort and the closing parenthesis
            int firstSpace = sortStr.startsWith("(", 7)
                ? sortStr.indexOf(')', 7) + 1 // After a parenthesized index sort
                : sortStr.indexOf(' ', 7); // After "(Array "
            int lastParen = sortStr.lastIndexOf(')');

            // Both bounds must be found and ordered, otherwise substring would throw. When they
            // are not, the method returns INT instead.
            if (firstSpace > 0 && lastParen > firstSpace) {
                String elementSortStr = sortStr.substring(firstSpace + 1, lastParen).trim();

                // Handle common element sorts
                if (elementSortStr.equals("Int")) {
                    return SmtLibSort.INT;
                } else if (elementSortStr.equals("Bool")) {
                    return SmtLibSort.BOOL;
                } else if (elementSortStr.equals("Real")) {
                    return SmtLibSort.REAL;
                } else if (elementSortStr.startsWith("(Array ")) {
                    // Nested array - create equivalent sort
                    return parseArraySort(elementSortStr);
                } else if (elementSortStr.startsWith("(_ BitVec ")) {
                    // Bitvector sort - parse width and create BitVec sort
                    // Format: "(_ BitVec ###)" where ### is the width
                    String widthStr = elementSortStr.substring("(_ BitVec ".length(),
                                                                elementSortStr.length() - 1).trim();
                    int width = Integer.parseInt(widthStr);
                    return SmtLibSort.bitvec(width);
                }
            }
        }

        // Default to Int if parsing fails
        return SmtLibSort.INT;
    }

    /**
     * Parses an array sort from its SMT-LIB representation.
     *
     * @param sortStr the SMT-LIB representation of the array sort
     * @return the parsed array sort
     */
    private @NonNull SmtLibSort parseArraySort(@NonNull String sortStr) {
        if (!sortStr.startsWith("(Array ")) {
            return SmtLibSort.INT;
        }

        int firstSpace = sortStr.indexOf(' ', 7);
        int lastParen = sortStr.lastIndexOf(')');

        if (firstSpace > 0 && lastParen > firstSpace) {
            String elementSortStr = sortStr.substring(firstSpace + 1, lastParen).trim();

            // Handle common cases
            if (elementSortStr.equals("Int")) {
                return SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);
            } else if (elementSortStr.equals("Bool")) {
                return SmtLibSort.array(SmtLibSort.INT, SmtLibSort.BOOL);
            } else if (elementSortStr.startsWith("(Array ")) {
                // Nested array
                SmtLibSort innerElement = parseArraySort(elementSortStr);
                return SmtLibSort.array(SmtLibSort.INT, innerElement);
            }
        }

        return SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);
    }

    /**
     * Creates a STORE term (array index update).
     *
     * <p>SMT-LIB format: (store array index value)
     *
     * <p>Example: (store arr 5 10) updates index 5 in array arr to value 10
     *
     * @param array the array term
     * @param index the index term
     * @param value the value to store
     * @return a STORE term
     * @throws NullPointerException if array, index, or value is null
     */
    public @NonNull SmtLibTerm mkStore(@NonNull SmtLibTerm array,
                                       @NonNull SmtLibTerm index,
                                       @NonNull SmtLibTerm value) {
        Objects.requireNonNull(array, "array");
        Objects.requireNonNull(index, "index");
        Objects.requireNonNull(value, "value");
        // Result sort is same as array sort
        return SmtLibTerm.function("store", array.getSort(), array, index, value);
    }

    /**
     * Converts the current script to SMT-LIB format.
     *
     * <p>This method validates that:
     * <ul>
     * <li>Logic has been set</li>
     * </ul>
     *
     * <p>Automatic logic adjustment:
     * <ul>
     * <li>If declare-datatype was used with a QF_* logic, the ALL logic is used instead.</li>
     * </ul>
     *
     * @return complete SMT-LIB 2.0 script as string
     * @throws IllegalStateException if logic is not set
     */
    public @NonNull String build() {
        if (logic == null) {
            throw new IllegalStateException("Logic must be set before building");
        }

        String effectiveLogic = logic;

        // Auto-adjust logic if datatypes are used with quantifier-free logics
        if (hasDatatypes && logic.startsWith("QF_")) {
            effectiveLogic = "ALL";
        }

        StringBuilder sb = new StringBuilder();

        // Add logic declaration
        sb.append("(set-logic ").append(effectiveLogic).append(")\n");

        // Add all commands
        for (String command : commands) {
            // Commands are written in insertion order, one per line, after the set-logic line.
            // Nothing checks that pushes are balanced by pops.
            sb.append(command).append("\n");
        }

        return sb.toString();
    }
}
