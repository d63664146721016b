package io.github.cydebex.javafv.solver;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Finds the logic and theories of an SMT-LIB2 script for routing.
 *
 * <p>The logic is the one named by {@code (set-logic X)}; without one it is inferred from the
 * tokens, e.g. {@code QF_LIA} for quantifier-free linear integer arithmetic,
 * {@code QF_AUFBV} for arrays, uninterpreted functions and bit-vectors, {@code LIA} when
 * quantifiers occur, and {@code QF_UF} for pure Boolean scripts.</p>
 *
 * <p>Never throws on malformed input; the solvers report syntax errors.</p>
 *
 * <p>Stateless utility class; thread-safe.</p>
 */
public final class FormulaAnalyzer {

    private static final Set<String> BV_TOKENS = Set.of(
        "BitVec", "concat", "extract", "bvadd", "bvsub", "bvmul", "bvudiv", "bvurem", "bvsdiv",
        "bvsrem", "bvsmod", "bvand", "bvor", "bvxor", "bvnot", "bvneg", "bvnand", "bvnor",
        "bvxnor", "bvshl", "bvlshr", "bvashr", "bvult", "bvule", "bvugt", "bvuge", "bvslt",
        "bvsle", "bvsgt", "bvsge", "bvcomp");

    private static final Set<String> FP_TOKENS = Set.of(
        "FloatingPoint", "Float16", "Float32", "Float64", "Float128", "RoundingMode", "fp");

    private static final Set<String> DIVISIONS = Set.of("/", "div", "mod");

    /**
     * Any token starting with #x or #b, or bv followed by digits as in (_ bv5 32), marks
     * bit-vectors.
     */
    private static final Pattern BV_LITERAL = Pattern.compile("#x.*|#b.*|bv\\d+");
    private static final Pattern DECIMAL = Pattern.compile("\\d+\\.\\d+");
    /**
     * Numerals, including hex and binary literals, count as constant arguments when judging
     * non-linearity.
     */
    private static final Pattern NUMERAL = Pattern.compile("\\d+(\\.\\d+)?|#x[0-9a-fA-F]+|#b[01]+");

    private FormulaAnalyzer() {
        throw new AssertionError("Utility class -- do not instantiate");
    }

    /**
     * Analyzes a script.
     *
     * @param smtLibFormula SMT-LIB2 script
     * @return its characteristics
     */
    public static @NonNull FormulaCharacteristics analyze(@NonNull String smtLibFormula) {
        String declaredLogic = null;
        boolean uf = false;
        int assertions = 0;
        for (String command : FormulaAdapter.splitSExpressions(smtLibFormula)) {
            List<String> items = FormulaAdapter.listItems(command);
            String head = items.isEmpty() ? "" : items.get(0);
            // Only a two-item (set-logic X) counts; a later one overrides an earlier one.
            if (head.equals("set-logic") && items.size() == 2) {
                declaredLogic = items.get(1);
            } else if (head.equals("assert")) {
                assertions++;
            } else if (head.equals("declare-sort")
                    || head.equals("declare-fun") && items.size() == 4
                        && !FormulaAdapter.listItems(items.get(2)).isEmpty()) {
                // && binds tighter than ||, so the four-item check applies to declare-fun only.
                // (declare-fun f (Int) Int) sets uf, while (declare-fun x () Int) does not.
                uf = true;
            }
        }

        boolean bv = false;
        boolean fp = false;
        boolean arrays = false;
        boolean ints = false;
        boolean reals = false;
        boolean quantifiers = false;
        boolean nonLinear = false;
        // One frame per open list: its head and which of its arguments are not constants.
        Deque<Frame> frames = new ArrayDeque<>();
        // Theory flags match token text anywhere, so a user symbol named select or Int also sets
        // its flag. String literals and |quoted| symbols are whole tokens and never match.
        List<String> tokens = FormulaAdapter.tokenize(smtLibFormula);
        for (String token : tokens) {
            if (token.equals("(")) {
                if (!frames.isEmpty()) {
                    // The parent's head becomes "" only when this list is its first item;
                    // otherwise the call does nothing.
                    frames.peek().takeHead("");
                }
                frames.push(new Frame());
                continue;
            }
            if (token.equals(")")) {
                if (frames.isEmpty()) {
                    continue;
                }
                Frame closed = frames.pop();
                nonLinear |= closed.isNonLinear();
                if (!frames.isEmpty()) {
                    // A closed list counts as one argument of its parent. (- 5) and (/ 1 2) count
                    // as constants, so (* 2 (- 5)) stays linear.
                    frames.peek().addArgument(closed.isConstant());
                }
                continue;
            }
            bv |= BV_TOKENS.contains(token) || BV_LITERAL.matcher(token).matches();
            fp |= FP_TOKENS.contains(token) || token.startsWith("fp.");
            arrays |= token.equals("Array") || token.equals("select") || token.equals("store");
            ints |= token.equals("Int") || token.equals("div") || token.equals("mod")
                || token.equals("abs");
            reals |= token.equals("Real") || token.equals("/") || token.equals("to_real")
                || DECIMAL.matcher(token).matches();
            quantifiers |= token.equals("forall") || token.equals("exists");
            if (!frames.isEmpty() && !frames.peek().takeHead(token)) {
                // Example: (* x y) has two non-constant arguments and is non-linear; (* 2 x) has
                // one and is not.
                frames.peek().addArgument(isNumeral(token));
            }
        }

        String effectiveLogic = declaredLogic != null && !declaredLogic.isBlank()
            ? declaredLogic
            : inferLogic(quantifiers, arrays, uf, bv, fp, ints, reals, nonLinear);
        return new FormulaCharacteristics(declaredLogic, effectiveLogic, bv, fp, arrays, ints,
            reals, quantifiers, nonLinear, uf, assertions);
    }

    /** Builds a logic name in SMT-LIB order: QF_, A, UF, BV, FP, then L/N with IA, RA or IRA. */
    private static @NonNull String inferLogic(boolean quantifiers, boolean arrays, boolean uf,
            boolean bv, boolean fp, boolean ints, boolean reals, boolean nonLinear) {
        StringBuilder theories = new StringBuilder();
        if (arrays) {
            theories.append('A');
        }
        if (uf) {
            theories.append("UF");
        }
        if (bv) {
            theories.append("BV");
        }
        if (fp) {
            theories.append("FP");
        }
        if (ints || reals) {
            theories.append(nonLinear ? 'N' : 'L')
                .append(ints && reals ? "IRA" : ints ? "IA" : "RA");
        }
        if (theories.isEmpty()) {
            theories.append("UF");
        }
        // Examples: arrays and bit-vectors without quantifiers give QF_ABV, and a product of
        // integer variables gives QF_NIA. No theory at all gives QF_UF, and quantified reals give
        // LRA.
        return (quantifiers ? "" : "QF_") + theories;
    }

    private static boolean isNumeral(@NonNull String token) {
        return NUMERAL.matcher(token).matches();
    }

    /** An open list while scanning tokens. */
    private static final class Frame {
        /** Null until the first item is seen; empty when the first item is a list. */
        private String head;
        private int arguments;
        private int nonConstantArguments;
        private boolean nonConstantDivisor;

        /** Records the first item of the list as its head; false if the head is already set. */
        boolean takeHead(@NonNull String item) {
            if (head != null) {
                return false;
            }
            head = item;
            return true;
        }

        void addArgument(boolean constant) {
            if (!constant) {
                nonConstantArguments++;
                // A non-constant argument after the first marks a non-constant divisor: (div x y)
                // and (/ 1 x) do, (/ x 2) does not.
                nonConstantDivisor |= arguments > 0;
            }
            arguments++;
        }

        /** A negated or divided constant such as {@code (- 5)} or {@code (/ 1 2)}. */
        boolean isConstant() {
            // (- x) is not constant, and neither is (-) with no arguments.
            return ("-".equals(head) || "/".equals(head)) && arguments > 0 && nonConstantArguments == 0;
        }

        boolean isNonLinear() {
            return "*".equals(head) && nonConstantArguments >= 2
                || head != null && DIVISIONS.contains(head) && nonConstantDivisor;
        }
    }
}
