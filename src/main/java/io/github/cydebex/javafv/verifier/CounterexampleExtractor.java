/*
 * Turns a Z3 model for a failed proof obligation into a Counterexample holding variable values, a
 * text explanation and a list of suggested fixes. extract reads every constant the model
 * interprets and converts each Z3 value to an Integer, BigInteger, Boolean or String. It then
 * hands the map, the lowercased obligation type name and the description to the string-keyed path
 * that extractFromVariableMap also exposes. That path picks an explanation template and a fix list
 * by type string, falls back to generic text for unknown types, and adds hints drawn from the
 * values for preconditions and assertions. Besides its logger the class holds no state, so calls
 * need no particular order.
 */
package io.github.cydebex.javafv.verifier;

import com.microsoft.z3.Expr;
import com.microsoft.z3.FuncDecl;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.Model;
import com.microsoft.z3.RatNum;

import io.github.cydebex.javafv.verify.Z3ProofObligation;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts counterexamples from Z3 models.
 *
 * <h3>Algorithm:</h3>
 * <ol>
 *   <li>Extract variable values from Z3 model</li>
 *   <li>Map Z3 values to Java values</li>
 *   <li>Generate explanation for violation</li>
 *   <li>Suggest potential fixes based on obligation type</li>
 * </ol>
 *
 * <h3>Returns:</h3>
 * <ul>
 *   <li>{@link Counterexample} - Immutable counterexample data</li>
 *   <li>Variable assignments at violation point</li>
 *   <li>Human-readable explanation</li>
 *   <li>Suggested fixes</li>
 * </ul>
 *
 * @see Counterexample
 */
public final class CounterexampleExtractor {

    /**
     * Only debug-level messages are written: the obligation type, the number of model constants
     * and each interpreted value.
     */
    private static final Logger logger = LoggerFactory.getLogger(CounterexampleExtractor.class);

    /**
     * Extracts a counterexample from a Z3 model.
     *
     * @param model the Z3 model containing the satisfying assignment
     * @param obligation the proof obligation that was violated
     * @return a Counterexample with variable values and explanation
     * @throws NullPointerException if model or obligation is null
     */
    public @NonNull Counterexample extract(@NonNull Model model, @NonNull Z3ProofObligation obligation) {
        // Both checks run before any logging or model access, so a null argument fails with this
        // message rather than deeper inside the Z3 or logging calls.
        Objects.requireNonNull(model, "model must not be null");
        Objects.requireNonNull(obligation, "obligation must not be null");

        // The type is later passed on as its enum constant name in lowercase, so
        // LOOP_INVARIANT_INIT reaches the string switches as "loop_invariant_init". This means
        // extract goes through generateExplanationFromString and suggestFixesFromString rather
        // than the enum-keyed methods.
        logger.debug("Extracting counterexample for obligation: {}", obligation.getType());

        // Extract variable assignments from model
        Map<String, Object> variableValues = extractVariableValues(model);

        // Generate explanation based on obligation type
        return extractFromVariableMap(
            variableValues,
            obligation.getType().name().toLowerCase(),
            obligation.getDescription()
        );
    }

    /**
     * Builds a counterexample from pre-extracted variable values.
     *
     * @param variableValues map of variable names to their interpreted values
     * @param obligationType type of obligation (e.g., "loop_invariant_init", "precondition")
     * @param description human-readable description of what failed
     * @return a counterexample with explanation and suggested fixes
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull Counterexample extractFromVariableMap(@NonNull Map<String, Object> variableValues,
                                                           @NonNull String obligationType,
                                                           @NonNull String description) {
        // All three arguments must be non-null. An empty map is allowed and produces the "(no
        // variable assignments)" line in the explanation.
        Objects.requireNonNull(variableValues, "variableValues must not be null");
        Objects.requireNonNull(obligationType, "obligationType must not be null");
        Objects.requireNonNull(description, "description must not be null");

        logger.debug("Extracting counterexample from variable map for type: {}", obligationType);

        // Generate explanation
        String explanation = generateExplanationFromString(obligationType, description, variableValues);

        // Suggest fixes based on type
        List<String> suggestedFixes = suggestFixesFromString(obligationType, variableValues);

        // Both helpers only read the map, so building the explanation before the fixes carries no
        // dependency. The same map instance is then handed to Counterexample.create.
        return Counterexample.create(variableValues, explanation, suggestedFixes);
    }

    /**
     * Builds a counterexample from pre-extracted variable values with minimal context.
     * This is a convenience method for cases where obligation information is not available.
     *
     * @param variableValues map of variable names to their interpreted values
     * @return a counterexample with generic explanation
     * @throws NullPointerException if variableValues is null
     */
    public @NonNull Counterexample extractFromVariableMap(@NonNull Map<String, Object> variableValues) {
        Objects.requireNonNull(variableValues, "variableValues must not be null");

        logger.debug("Extracting counterexample from variable map with generic explanation");

        // Build generic explanation with variable values
        StringBuilder explanation = new StringBuilder();
        explanation.append("Counterexample found by solver:\n");
        // The header line is followed by one indented line per variable, or by the placeholder
        // line if the map is empty.
        appendVariableValues(explanation, variableValues);

        // Without an obligation type there is no basis for hints, so the fix list is always empty
        // here.
        return Counterexample.create(variableValues, explanation.toString(), List.of());
    }

    /**
     * Extracts all variable assignments from the Z3 model.
     */
    private @NonNull Map<String, Object> extractVariableValues(@NonNull Model model) {
        // LinkedHashMap keeps the order in which the model lists its constants, so explanation
        // lines and value-driven hints follow that order rather than hash order.
        Map<String, Object> values = new LinkedHashMap<>();

        // Get all constant declarations in the model
        FuncDecl<?>[] decls = model.getConstDecls();
        logger.debug("Model contains {} constant declarations", decls.length);

        for (FuncDecl<?> decl : decls) {
            // The symbol's printed name becomes the key. If two declarations print the same name,
            // the later value overwrites the earlier one.
            String name = decl.getName().toString();
            Expr<?> value = model.getConstInterp(decl);

            // Constants with no interpretation are skipped rather than stored as null, so maps
            // built on this path contain no null values.
            if (value != null) {
                Object javaValue = interpretValue(value);
                values.put(name, javaValue);
                logger.debug("  {} = {}", name, javaValue);
            }
        }

        return values;
    }

    /**
     * Converts a Z3 value to a Java object.
     */
    private @NonNull Object interpretValue(@NonNull Expr<?> expr) {
        // Integer numerals first, then booleans and reals
        if (expr.isIntNum()) {
            IntNum intNum = (IntNum) expr;
            // Numerals that fit in a Java int are returned as Integer. A model value outside that
            // range is returned as a BigInteger.
            BigInteger big = intNum.getBigInteger();
            // bitLength excludes the sign bit, so this test accepts exactly the int range. For
            // example, 2147483647 has bitLength 31 and becomes an Integer, 2147483648 has
            // bitLength 32 and stays a BigInteger, and -2147483648 has bitLength 31 and becomes an
            // Integer.
            if (big.bitLength() < 32) {
                return big.intValue();
            }
            // Values returned here are not Integers, so the negativity and zero checks in the fix
            // hints pass over them.
            return big;
        }

        // This is tested only after the numeral check. A boolean model value maps to true when
        // isTrue holds and to false otherwise.
        if (expr.isBool()) {
            return expr.isTrue();
        }

        if (expr.isRatNum()) {
            RatNum ratNum = (RatNum) expr;
            // Rationals come back as a String rendered at decimal precision 2, not as a number. As
            // a result, the Integer-based negativity and zero hints never fire on real-valued
            // variables.
            return ratNum.toDecimalString(2);
        }

        // Arrays and every remaining sort are returned as Z3's printed form of the expression, so
        // their map values are Strings.
        if (expr.isArray()) {
            // For arrays, return string representation
            return expr.toString();
        }

        // For other types, return string representation
        return expr.toString();
    }

    /**
     * Generates human-readable explanation for the violation.
     */
    private @NonNull String generateExplanation(Z3ProofObligation.@NonNull Type type,
                                                 @NonNull String description,
                                                 @NonNull Map<String, Object> values) {
        // A switch expression over an enum with no default must name every constant to compile, so
        // adding a Type constant forces a new case here.
        return switch (type) {
            case LOOP_INVARIANT_INIT -> generateLoopInvariantInitExplanation(description, values);
            case LOOP_INVARIANT_PRESERVE -> generateLoopInvariantPreserveExplanation(description, values);
            case LOOP_VARIANT_DECREASES -> generateLoopVariantDecreasesExplanation(description, values);
            case LOOP_VARIANT_BOUNDED -> generateLoopVariantBoundedExplanation(description, values);
            case PRECONDITION -> generatePreconditionExplanation(description, values);
            case POSTCONDITION -> generatePostconditionExplanation(description, values);
            case ASSERTION -> generateAssertionExplanation(description, values);
        };
    }

    /**
     * Each template writes a fixed heading, a "Description:" line, a sentence on what the
     * obligation demands, and then the value lines from appendVariableValues. All templates share
     * that shape.
     */
    private @NonNull String generateLoopInvariantInitExplanation(@NonNull String description,
                                                                  @NonNull Map<String, Object> values) {
        StringBuilder sb = new StringBuilder();
        sb.append("Loop invariant does not hold at initialization.\n");
        sb.append("Description: ").append(description).append("\n");
        sb.append("The invariant must be true before the loop starts, but counterexample shows:\n");
        appendVariableValues(sb, values);
        return sb.toString();
    }

    private @NonNull String generateLoopInvariantPreserveExplanation(@NonNull String description,
                                                                      @NonNull Map<String, Object> values) {
        StringBuilder sb = new StringBuilder();
        sb.append("Loop invariant is not preserved by loop iteration.\n");
        sb.append("Description: ").append(description).append("\n");
        sb.append("The invariant must remain true after each loop iteration, but counterexample shows:\n");
        appendVariableValues(sb, values);
        return sb.toString();
    }

    private @NonNull String generateLoopVariantDecreasesExplanation(@NonNull String description,
                                                                     @NonNull Map<String, Object> values) {
        StringBuilder sb = new StringBuilder();
        sb.append("Loop variant does not strictly decrease.\n");
        sb.append("Description: ").append(description).append("\n");
        // The requirement sentence is split over two appends but prints as one line ending in the
        // colon before the values.
        sb.append("The variant must decrease on each iteration to ensure termination, ");
        sb.append("but counterexample shows:\n");
        appendVariableValues(sb, values);
        return sb.toString();
    }

    private @NonNull String generateLoopVariantBoundedExplanation(@NonNull String description,
                                                                   @NonNull Map<String, Object> values) {
        StringBuilder sb = new StringBuilder();
        sb.append("Loop variant is not bounded below.\n");
        sb.append("Description: ").append(description).append("\n");
        // The wording states the bound as non-negative, so the template reports zero as the lower
        // limit regardless of the description.
        sb.append("The variant must remain non-negative, but counterexample shows:\n");
        appendVariableValues(sb, values);
        return sb.toString();
    }

    private @NonNull String generatePreconditionExplanation(@NonNull String description,
                                                             @NonNull Map<String, Object> values) {
        StringBuilder sb = new StringBuilder();
        sb.append("Precondition is not satisfied.\n");
        sb.append("Description: ").append(description).append("\n");
        sb.append("The method requires certain conditions to be met before it is called, ");
        sb.append("but counterexample shows:\n");
        appendVariableValues(sb, values);
        return sb.toString();
    }

    private @NonNull String generatePostconditionExplanation(@NonNull String description,
                                                              @NonNull Map<String, Object> values) {
        StringBuilder sb = new StringBuilder();
        sb.append("Postcondition is not satisfied.\n");
        sb.append("Description: ").append(description).append("\n");
        sb.append("The method must establish certain conditions on exit, ");
        sb.append("but counterexample shows:\n");
        appendVariableValues(sb, values);
        return sb.toString();
    }

    private @NonNull String generateAssertionExplanation(@NonNull String description,
                                                          @NonNull Map<String, Object> values) {
        StringBuilder sb = new StringBuilder();
        sb.append("Assertion failed.\n");
        sb.append("Description: ").append(description).append("\n");
        sb.append("The assertion must hold at this program point, ");
        sb.append("but counterexample shows:\n");
        appendVariableValues(sb, values);
        return sb.toString();
    }

    /**
     * Writes one indented "name = value" line per entry in map order. StringBuilder.append(Object)
     * prints a null value as "null".
     */
    private void appendVariableValues(@NonNull StringBuilder sb, @NonNull Map<String, Object> values) {
        if (values.isEmpty()) {
            // With no entries, a single placeholder line is written so the explanation does not
            // end on a bare colon.
            sb.append("  (no variable assignments)\n");
        } else {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                sb.append("  ").append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
            }
        }
    }

    /**
     * Suggests potential fixes based on obligation type and violation values.
     */
    private @NonNull List<String> suggestFixes(Z3ProofObligation.@NonNull Type type,
                                                @NonNull Map<String, Object> values) {
        List<String> fixes = new ArrayList<>();

        // This is a switch statement rather than an expression, so the compiler does not require
        // every Type constant to appear. A constant with no case would leave the list empty.
        switch (type) {
            case LOOP_INVARIANT_INIT -> {
                fixes.add("Strengthen the precondition to ensure the invariant holds initially");
                fixes.add("Initialize variables to satisfy the invariant before the loop");
                fixes.add("Weaken the invariant to make it easier to establish");
            }
            case LOOP_INVARIANT_PRESERVE -> {
                fixes.add("Check if the invariant is too weak - it may need to be strengthened");
                fixes.add("Verify that loop body maintains all parts of the invariant");
                fixes.add("Add assertions in the loop body to debug which part fails");
            }
            case LOOP_VARIANT_DECREASES -> {
                fixes.add("Ensure the loop counter is properly incremented/decremented");
                fixes.add("Check that the variant expression actually decreases in the loop body");
                fixes.add("Consider using a different variant expression");
            }
            case LOOP_VARIANT_BOUNDED -> {
                fixes.add("Add a check to ensure the variant cannot become negative");
                fixes.add("Use a different variant that is guaranteed to be non-negative");
                fixes.add("Add bounds checking in the loop condition");
            }
            case PRECONDITION -> {
                fixes.add("Add validation at call sites to ensure precondition is met");
                fixes.add("Weaken the precondition if it's too restrictive");
                fixes.add("Add defensive checks at the beginning of the method");
                // Hints drawn from the values are appended after the three fixed ones, so the
                // general advice always comes first in the list.
                suggestPreconditionFixes(fixes, values);
            }
            case POSTCONDITION -> {
                fixes.add("Verify that the method implementation establishes the postcondition");
                fixes.add("Check if the postcondition is too strong for what the method does");
                fixes.add("Add intermediate assertions to debug where the postcondition fails");
            }
            case ASSERTION -> {
                fixes.add("Review the logic leading to this assertion");
                fixes.add("Check if the assertion is correct or needs to be weakened");
                fixes.add("Add preconditions to ensure the assertion can be met");
                // Assertion hints look at which variable names are present and which values are
                // zero, as opposed to negative values.
                suggestAssertionFixes(fixes, values);
            }
        }

        return fixes;
    }

    /**
     * Each map entry is checked on its own, so one variable can add up to two hints and the list
     * may contain repeated texts.
     */
    private void suggestPreconditionFixes(@NonNull List<String> fixes, @NonNull Map<String, Object> values) {
        // Look for common precondition violations in values
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();

            // If value is negative, suggest non-negativity check
            if (value instanceof Integer && ((Integer) value) < 0) {
                // Only Integer values below zero get a hint. Name tests are case-sensitive
                // substring matches, except i and j, which must match as whole names. For example,
                // arr_length = -1 yields "Ensure arr_length is non-negative (current value: -1)".
                if (name.contains("length") || name.contains("size") || name.contains("count")) {
                    fixes.add(String.format("Ensure %s is non-negative (current value: %d)", name, value));
                } else if (name.contains("index") || name.equals("i") || name.equals("j")) {
                    fixes.add(String.format("Ensure index %s is non-negative (current value: %d)", name, value));
                } else {
                    // A negative Integer whose name matches none of the patterns still gets a
                    // generic constraint hint carrying its value.
                    fixes.add(String.format("Ensure %s meets required constraint (current value: %d)", name, value));
                }
            }

            // An index alongside a length suggests an upper bound check
            if (name.contains("index") && values.containsKey("length")) {
                // This runs for every key containing "index", whether its value is negative or
                // not, and requires a key named exactly "length". Keys index and length give this
                // hint once; index1, index2 and length give it twice.
                fixes.add("Add bounds check: index < length");
            }
        }
    }

    private void suggestAssertionFixes(@NonNull List<String> fixes, @NonNull Map<String, Object> values) {
        // Check for common assertion failures
        boolean hasIndex = values.keySet().stream().anyMatch(k -> k.contains("index") || k.equals("i") || k.equals("j"));
        // Unlike the precondition hints, a name containing "count" is not treated as a length
        // here. As before, i and j count as indexes only as whole names.
        boolean hasLength = values.keySet().stream().anyMatch(k -> k.contains("length") || k.contains("size"));

        if (hasIndex && hasLength) {
            // This bounds hint is added at most once, however many index-like and length-like
            // names exist.
            fixes.add("Add array bounds check before accessing element");
        }

        // Zero values may be divisors
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // The literal 0 boxes to Integer, so only Integer zeros match, while Boolean false and
            // String values never do. One hint is added per zero-valued variable, in map order.
            if (entry.getValue().equals(0)) {
                fixes.add(String.format("Check for division by zero (variable %s = 0)", entry.getKey()));
            }
        }
    }

    /**
     * String-based overload of generateExplanation.
     */
    private @NonNull String generateExplanationFromString(@NonNull String obligationType,
                                                          @NonNull String description,
                                                          @NonNull Map<String, Object> values) {
        // Lowercasing makes the match case-insensitive, so "PRECONDITION" and "precondition" pick
        // the same template. Any string not listed falls to the generic explanation.
        return switch (obligationType.toLowerCase()) {
            case "loop_invariant_init" -> generateLoopInvariantInitExplanation(description, values);
            case "loop_invariant_preserve" -> generateLoopInvariantPreserveExplanation(description, values);
            case "loop_variant_decreases" -> generateLoopVariantDecreasesExplanation(description, values);
            case "loop_variant_bounded" -> generateLoopVariantBoundedExplanation(description, values);
            case "precondition" -> generatePreconditionExplanation(description, values);
            case "postcondition" -> generatePostconditionExplanation(description, values);
            case "assertion" -> generateAssertionExplanation(description, values);
            default -> generateGenericExplanation(description, values);
        };
    }

    /**
     * String-based overload of suggestFixes.
     */
    private @NonNull List<String> suggestFixesFromString(@NonNull String obligationType,
                                                         @NonNull Map<String, Object> values) {
        List<String> fixes = new ArrayList<>();

        // These texts repeat those in suggestFixes. extract reaches this version, so its callers
        // see only the wording written here.
        switch (obligationType.toLowerCase()) {
            case "loop_invariant_init" -> {
                fixes.add("Strengthen the precondition to ensure the invariant holds initially");
                fixes.add("Initialize variables to satisfy the invariant before the loop");
                fixes.add("Weaken the invariant to make it easier to establish");
            }
            case "loop_invariant_preserve" -> {
                fixes.add("Check if the invariant is too weak - it may need to be strengthened");
                fixes.add("Verify that loop body maintains all parts of the invariant");
                fixes.add("Add assertions in the loop body to debug which part fails");
            }
            case "loop_variant_decreases" -> {
                fixes.add("Ensure the loop counter is properly incremented/decremented");
                fixes.add("Check that the variant expression actually decreases in the loop body");
                fixes.add("Consider using a different variant expression");
            }
            case "loop_variant_bounded" -> {
                fixes.add("Add a check to ensure the variant cannot become negative");
                fixes.add("Use a different variant that is guaranteed to be non-negative");
                fixes.add("Add bounds checking in the loop condition");
            }
            case "precondition" -> {
                fixes.add("Add validation at call sites to ensure precondition is met");
                fixes.add("Weaken the precondition if it's too restrictive");
                fixes.add("Add defensive checks at the beginning of the method");
                // The same value-driven precondition hints as in the enum version are appended
                // after the fixed lines.
                suggestPreconditionFixes(fixes, values);
            }
            case "postcondition" -> {
                fixes.add("Verify that the method implementation establishes the postcondition");
                fixes.add("Check if the postcondition is too strong for what the method does");
                fixes.add("Add intermediate assertions to debug where the postcondition fails");
            }
            case "assertion" -> {
                fixes.add("Review the logic leading to this assertion");
                fixes.add("Check if the assertion is correct or needs to be weakened");
                fixes.add("Add preconditions to ensure the assertion can be met");
                suggestAssertionFixes(fixes, values);
            }
            // Unrecognised types get two general hints and no hints drawn from the values.
            default -> {
                fixes.add("Review the verification condition and ensure it matches the code's intent");
                fixes.add("Add assertions to narrow down where the verification fails");
            }
        }

        // The list is always fresh, and for the recognised types it is non-empty, holding at least
        // the fixed lines of that case.
        return fixes;
    }

    /**
     * Generic explanation for unknown obligation types.
     */
    private @NonNull String generateGenericExplanation(@NonNull String description,
                                                       @NonNull Map<String, Object> values) {
        // This is reached only for type strings that match none of the cases in
        // generateExplanationFromString. Its heading and layout carry no requirement sentence.
        StringBuilder sb = new StringBuilder();
        sb.append("Verification failed.\n");
        sb.append("Description: ").append(description).append("\n");
        sb.append("Counterexample:\n");
        appendVariableValues(sb, values);
        return sb.toString();
    }
}
