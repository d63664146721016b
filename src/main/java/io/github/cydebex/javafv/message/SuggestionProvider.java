/*
 * Supplies fix-suggestion text for diagnostics by looking up an error code in a fixed, class-level
 * table of suggestion lists. Codes absent from the table fall back to a one-element list pointing
 * at the code's documentation URL. The location-taking overload and the primary-suggestion method
 * both route through the single-argument lookup, so that lookup decides every result. No instance
 * state is held, so any instance gives the same answers.
 */
package io.github.cydebex.javafv.message;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Maps error codes to specific, actionable fix suggestions.
 *
 * <p>This provider returns suggestions with concrete code examples to help
 * developers resolve verification issues quickly. Codes without an entry fall
 * back to a pointer to their documentation.
 *
 * @see ErrorCode
 * @see CodedDiagnostic
 */
public final class SuggestionProvider {

    /**
     * Map.ofEntries builds an unmodifiable map and rejects duplicate keys or null keys and values
     * with an exception during class initialization, so each code may appear at most once. Every
     * list here is unmodifiable and holds three entries, and their order matters because
     * getPrimarySuggestion returns index 0. Codes that the concurrency formatter uses, such as
     * E011, W011, W012 and I009 to I011, have no entry here and so get the documentation fallback.
     */
    private static final Map<ErrorCode, List<String>> SUGGESTIONS = Map.ofEntries(
        // Verification Errors (E001-E010)
        Map.entry(ErrorCode.E001, List.of(
            "Check the method logic to ensure the verification condition can be satisfied",
            "Add explicit assertions to help the verifier understand your intent",
            "Consider breaking the method into smaller, verifiable parts"
        )),

        Map.entry(ErrorCode.E002, List.of(
            "Add bounds check: if (index >= 0 && index < array.length)",
            "Use Arrays.copyOfRange() for safe subarray access",
            "Consider using List.get() with proper size checks"
        )),

        Map.entry(ErrorCode.E003, List.of(
            "Add null check: if (obj != null)",
            "Use Optional<T> to make nullability explicit",
            "Add @NonNull annotation to document non-null expectation"
        )),

        Map.entry(ErrorCode.E004, List.of(
            "Move usage before close() call",
            "Use try-with-resources to manage resource lifecycle",
            "Check isClosed() before accessing resource"
        )),

        Map.entry(ErrorCode.E005, List.of(
            "Ensure caller satisfies the method's preconditions before calling",
            "Add defensive validation at method entry",
            "Check method documentation for required preconditions"
        )),

        Map.entry(ErrorCode.E006, List.of(
            "Verify implementation satisfies documented postconditions",
            "Check all return paths establish the postcondition",
            "Add assertions before return to validate postcondition"
        )),

        Map.entry(ErrorCode.E007, List.of(
            "Ensure loop invariant is true before loop entry",
            "Verify loop body preserves the invariant",
            "Check that invariant is established by initialization"
        )),

        Map.entry(ErrorCode.E008, List.of(
            "Ensure loop variant decreases on each iteration",
            "Add explicit termination condition",
            "Consider using a for-loop with clear bounds"
        )),

        Map.entry(ErrorCode.E009, List.of(
            "Add zero check: if (divisor != 0)",
            "Use Math.divideExact() for explicit overflow handling",
            "Consider using Optional to represent division result"
        )),

        Map.entry(ErrorCode.E010, List.of(
            "Use Math.addExact() or Math.multiplyExact() for overflow detection",
            "Consider using long instead of int for larger values",
            "Add range validation before arithmetic operations"
        )),

        // Warnings (W001-W010)
        Map.entry(ErrorCode.W001, List.of(
            "Use parameterized type: List<String> instead of raw List",
            "Add @SuppressWarnings(\"unchecked\") if cast is intentional",
            "Use instanceof with pattern matching for safe casting"
        )),

        Map.entry(ErrorCode.W002, List.of(
            "Use ReentrantLock instead of synchronized",
            "Consider upgrading to JDK 24+ with improved virtual thread support",
            "Move synchronized block outside of virtual thread scope"
        )),

        Map.entry(ErrorCode.W003, List.of(
            "Increase timeout with analysisTimeoutMs option",
            "Simplify method logic to reduce verification complexity",
            "Break method into smaller, independently verifiable parts"
        )),

        Map.entry(ErrorCode.W004, List.of(
            "Verification is inconclusive - manual review recommended",
            "Add explicit assertions to guide the verifier",
            "Consider simplifying the logical conditions"
        )),

        Map.entry(ErrorCode.W005, List.of(
            "Use @TrustsReflection to acknowledge reflection access",
            "Consider alternatives to reflection for better verification",
            "Add runtime checks for reflected values"
        )),

        Map.entry(ErrorCode.W006, List.of(
            "Specify type parameters: List<String> instead of List",
            "Generic type information is erased at runtime - add explicit checks",
            "Use diamond operator: new ArrayList<>() instead of new ArrayList()"
        )),

        Map.entry(ErrorCode.W007, List.of(
            "Avoid storing varargs of parameterized types",
            "Use List.of() instead of varargs for type safety",
            "Add @SafeVarargs if method doesn't store varargs array"
        )),

        Map.entry(ErrorCode.W008, List.of(
            "Implement readObject()/writeObject() with explicit validation",
            "Use readResolve() to enforce invariants after deserialization",
            "Consider using serialization proxies for complex objects"
        )),

        Map.entry(ErrorCode.W009, List.of(
            "Simplify method by extracting helper methods",
            "Consider using @VerifySkip if verification is not needed",
            "Break complex conditionals into smaller boolean methods"
        )),

        Map.entry(ErrorCode.W010, List.of(
            "Add defensive checks after external call returns",
            "Use @TrustsExternal to acknowledge external dependency",
            "Consider wrapping external call with validation"
        )),

        // Information (I001-I008)
        Map.entry(ErrorCode.I001, List.of(
            "Consider adding explicit @Contract annotation for clarity",
            "Check if inferred contract matches your intent",
            "Add documentation to clarify expected behavior"
        )),

        Map.entry(ErrorCode.I002, List.of(
            "Check --release flag matches your target Java version",
            "See feature documentation for version requirements",
            "Consider upgrading target Java version if feature is needed"
        )),

        Map.entry(ErrorCode.I003, List.of(
            "Check if @VerifySkip annotation is intentional",
            "Consider enabling verification for this method",
            "See documentation for skip reasons"
        )),

        Map.entry(ErrorCode.I004, List.of(
            "Verify @SuppressWarnings is still appropriate",
            "Consider if the underlying issue can be fixed instead",
            "Add comment explaining why suppression is necessary"
        )),

        Map.entry(ErrorCode.I005, List.of(
            "Verify @TrustsReflection covers intended usage",
            "Consider documenting reflection patterns used",
            "Add runtime validation for reflected values"
        )),

        Map.entry(ErrorCode.I006, List.of(
            "Consider adding explicit @Contract annotation for documentation",
            "Verify inferred contract matches your intent",
            "See inferred contract in verification report"
        )),

        Map.entry(ErrorCode.I007, List.of(
            "Verification successful - no action needed",
            "See verification report for proof details",
            "Consider adding test cases for verified behavior"
        )),

        Map.entry(ErrorCode.I008, List.of(
            "Check profiling data for optimization opportunities",
            "See performance report for hotspots",
            "Consider caching repeated verification results"
        ))
    );

    /**
     * Gets generic suggestions for an error code.
     *
     * @param code the error code
     * @return non-null list of suggestions
     */
    public @NonNull List<String> getSuggestions(@NonNull ErrorCode code) {
        // The fallback list is built as an argument before the lookup, so code.getDocUrl() runs
        // even when the code has an entry; a null code therefore throws NullPointerException right
        // here. For example, E004 returns its three lifecycle hints, while E011 returns a single
        // string, "See documentation: " followed by its doc URL.
        return SUGGESTIONS.getOrDefault(code, List.of("See documentation: " + code.getDocUrl()));
    }

    /**
     * Gets suggestions for an error code at a source location.
     *
     * <p>The location is currently ignored; the generic suggestions for the
     * code are returned.</p>
     *
     * @param code the error code
     * @param location source location (currently unused)
     * @return non-null list of suggestions
     */
    public @NonNull List<String> getSuggestions(
            @NonNull ErrorCode code,
            @Nullable Object location) {
        // The location plays no part in the result, so this overload returns exactly what
        // getSuggestions(code) returns for any location, including null.
        return getSuggestions(code);
    }

    /**
     * Gets the most relevant (primary) suggestion for an error code.
     *
     * @param code the error code
     * @return the primary suggestion, or default message if none exists
     */
    public @NonNull String getPrimarySuggestion(@NonNull ErrorCode code) {
        // The single-argument lookup does the work here, so a mapped code yields its table list
        // and an unmapped code yields the one-element documentation list.
        List<String> suggestions = getSuggestions(code);
        // For E009 this returns "Add zero check: if (divisor != 0)". For an unmapped code, element
        // 0 of the fallback list is the same "See documentation: " text that the empty branch
        // would build, so the caller sees one consistent message either way.
        return suggestions.isEmpty()
            ? "See documentation: " + code.getDocUrl()
            : suggestions.get(0);
    }
}
