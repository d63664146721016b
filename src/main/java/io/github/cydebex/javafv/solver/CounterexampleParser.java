package io.github.cydebex.javafv.solver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the model text a process solver prints after {@code sat} into variable values for
 * {@link io.github.cydebex.javafv.verifier.Counterexample#fromVariableMap(Map)}.
 *
 * <p>Accepts the forms {@code ( (define-fun x () Int 1) ... )} (cvc5, z3, Yices),
 * {@code (model (define-fun x () Int 3))}, and bare {@code (define-fun ...)} entries. Values are
 * converted like {@code verifier.CounterexampleExtractor} does for Z3 models:</p>
 * <ul>
 *   <li>Int: {@link Integer}, or {@link Long} / {@link BigInteger} when too large;
 *       {@code (- 5)} is -5</li>
 *   <li>Bool: {@link Boolean}</li>
 *   <li>Real: decimal string, e.g. {@code (/ 1 2)} gives "0.5"</li>
 *   <li>any other sort (bit-vectors, arrays, datatypes): the value term as text</li>
 * </ul>
 * <p>Functions with arguments are skipped. Model order is kept.</p>
 *
 * <p>Stateless utility class; thread-safe.</p>
 */
public final class CounterexampleParser {

    private static final Logger logger = LoggerFactory.getLogger(CounterexampleParser.class);

    /** Digits kept after the point when a rational value has no finite decimal form. */
    private static final int REAL_SCALE = 10;

    private CounterexampleParser() {
        throw new AssertionError("Utility class -- do not instantiate");
    }

    /**
     * Parses a model into variable values.
     *
     * @param modelText model S-expression printed by the solver
     * @return variable name to value, in model order; empty if nothing could be parsed. Never
     *         throws.
     */
    public static @NonNull Map<String, Object> parseModel(@NonNull String modelText) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Entries parsed before a failure stay in the map, so a partly malformed model still
        // yields its leading values.
        try {
            collect(FormulaAdapter.splitSExpressions(modelText), values);
        } catch (RuntimeException e) {
            logger.debug("Could not parse model: {}", e.getMessage());
        }
        return values;
    }

    /** Adds every constant {@code define-fun} among the items, descending into wrapper lists. */
    private static void collect(@NonNull List<String> items, @NonNull Map<String, Object> values) {
        for (String item : items) {
            List<String> parts = FormulaAdapter.listItems(item);
            if (parts.isEmpty()) {
                continue;
            }
            if (parts.get(0).equals("define-fun")) {
                addDefinition(parts, values);
            } else {
                // Lists that are not definitions, such as the outer list or (model ...), are
                // searched recursively.
                collect(parts, values);
            }
        }
    }

    /** Handles {@code define-fun name () Sort value}; definitions with arguments are skipped. */
    private static void addDefinition(@NonNull List<String> parts, @NonNull Map<String, Object> values) {
        // Expects exactly define-fun, name, argument list, sort and value. An atom in the argument
        // slot also has no items, so the "(" check is what restricts this to ().
        if (parts.size() != 5 || !FormulaAdapter.listItems(parts.get(2)).isEmpty()
                || !parts.get(2).startsWith("(")) {
            return;
        }
        String name = unquote(parts.get(1));
        String sort = parts.get(3);
        // Collapses line breaks and indentation so multi-line terms become single-line text.
        String term = parts.get(4).replaceAll("\\s+", " ");
        Object value = switch (sort) {
            case "Int" -> integerValue(term);
            case "Bool" -> term.equals("true") || term.equals("false") ? Boolean.valueOf(term) : null;
            case "Real" -> realValue(term);
            default -> null;
        };
        // Unconvertible values are kept as text. If a name repeats, the later value wins but the
        // first position is kept.
        values.put(name, value != null ? value : term);
    }

    private static @Nullable Object integerValue(@NonNull String term) {
        BigDecimal number = number(term);
        if (number == null) {
            return null;
        }
        BigInteger big;
        try {
            // A non-integral Int term, such as (/ 1 2), is kept as text.
            big = number.toBigIntegerExact();
        } catch (ArithmeticException e) {
            return null;
        }
        // A bit length below 32 includes -2147483648. The value 2147483648 has bit length 32, so
        // it becomes a Long.
        if (big.bitLength() < Integer.SIZE) {
            return big.intValue();
        }
        return big.bitLength() < Long.SIZE ? (Object) big.longValue() : big;
    }

    private static @Nullable String realValue(@NonNull String term) {
        BigDecimal number = number(term);
        // Gives "2.5" for 2.50, and "100" rather than "1E+2" for 100.
        return number == null ? null : number.stripTrailingZeros().toPlainString();
    }

    /** Evaluates a numeral, decimal, {@code (- t)} or {@code (/ t u)}; null for anything else. */
    private static @Nullable BigDecimal number(@NonNull String term) {
        List<String> parts = FormulaAdapter.listItems(term);
        if (parts.isEmpty()) {
            // Only unsigned numerals match; negatives arrive as (- t), and "-3" or "1e5" give
            // null.
            return term.matches("\\d+(\\.\\d+)?") ? new BigDecimal(term) : null;
        }
        if (parts.size() == 2 && parts.get(0).equals("-")) {
            BigDecimal operand = number(parts.get(1));
            return operand == null ? null : operand.negate();
        }
        if (parts.size() == 3 && parts.get(0).equals("/")) {
            BigDecimal dividend = number(parts.get(1));
            BigDecimal divisor = number(parts.get(2));
            // A zero divisor gives null, so the term is kept as text instead of throwing.
            if (dividend == null || divisor == null || divisor.signum() == 0) {
                return null;
            }
            try {
                return dividend.divide(divisor);
            } catch (ArithmeticException nonTerminating) {
                // (/ 1 3) has no exact decimal form and becomes 0.3333333333.
                return dividend.divide(divisor, REAL_SCALE, RoundingMode.HALF_EVEN);
            }
        }
        return null;
    }

    private static @NonNull String unquote(@NonNull String symbol) {
        // The length check keeps a lone "|" unchanged.
        return symbol.length() >= 2 && symbol.startsWith("|") && symbol.endsWith("|")
            ? symbol.substring(1, symbol.length() - 1)
            : symbol;
    }
}
