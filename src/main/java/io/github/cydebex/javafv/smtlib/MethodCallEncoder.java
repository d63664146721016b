package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.MethodSummary;
import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes inter-procedural method calls using contracts and frame conditions.
 * <p>
 * MethodCallEncoder converts method calls into SMT-LIB constraints using method
 * contracts (preconditions and postconditions) and frame conditions to maintain
 * heap consistency across calls.
 * </p>
 *
 * @see MethodSummary
 * @see PreconditionInfo
 * @see PostconditionInfo
 */
public final class MethodCallEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodCallEncoder.class);
    private static final String RESULT_PREFIX = "_result_";

    private final SmtLibBuilder builder;
    private final SSAEncoder ssaEncoder;
    private final HeapEncoder heapEncoder;
    private int resultCounter = 0;

    /**
     * Creates a new MethodCallEncoder.
     *
     * @param builder SMT-LIB builder for term construction
     * @param ssaEncoder SSA encoder for version tracking
     * @param heapEncoder Heap encoder for field operations
     * @throws NullPointerException if any parameter is null
     */
    public MethodCallEncoder(@NonNull SmtLibBuilder builder,
                             @NonNull SSAEncoder ssaEncoder,
                             @NonNull HeapEncoder heapEncoder) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.ssaEncoder = Objects.requireNonNull(ssaEncoder, "ssaEncoder must not be null");
        this.heapEncoder = Objects.requireNonNull(heapEncoder, "heapEncoder must not be null");
        LOGGER.debug("MethodCallEncoder created");
    }

    /**
     * Encodes a complete method call with contracts.
     * <p>
     * This is the main entry point that orchestrates:
     * 1. Precondition checks (verify contract satisfaction)
     * 2. Fresh result variable creation
     * 3. Postcondition assumptions (trust contract guarantees)
     * </p>
     *
     * @param summary the method's contract summary
     * @param actuals map of parameter names to actual argument terms
     * @param returnSort the SMT-LIB sort of the return value
     * @return the result variable name, or null for void methods
     * @throws NullPointerException if summary, actuals, or returnSort is null
     */
    public @Nullable String encodeMethodCall(@NonNull MethodSummary summary,
                                              @NonNull Map<String, SmtLibTerm> actuals,
                                              @NonNull SmtLibSort returnSort) {
        Objects.requireNonNull(summary, "summary must not be null");
        Objects.requireNonNull(actuals, "actuals must not be null");
        Objects.requireNonNull(returnSort, "returnSort must not be null");

        LOGGER.debug("Encoding method call: {}", summary.getMethodName());

        // Step 1: Encode precondition checks
        encodePreconditionChecks(summary, actuals);

        // Step 2: Create fresh result variable
        String resultVar = createFreshResultVariable(summary, returnSort);

        // Step 3: Encode postcondition assumptions
        encodePostconditionAssumptions(summary, actuals, resultVar, returnSort);

        LOGGER.debug("Encoded method call {} with result variable: {}",
            summary.getMethodName(), resultVar);

        return resultVar;
    }

    /**
     * Encodes precondition checks (verify at call site).
     * <p>
     * Checks each @requires clause by refutation: its negation is asserted in its
     * own push/pop frame followed by check-sat, so unsat proves the clause holds
     * at this call and sat means the call violates it. After its frame the clause
     * is assumed for the rest of the path.
     * </p>
     *
     * @param summary the method's contract summary
     * @param actuals map of parameter names to actual argument terms
     * @throws NullPointerException if summary or actuals is null
     */
    public void encodePreconditionChecks(@NonNull MethodSummary summary,
                                          @NonNull Map<String, SmtLibTerm> actuals) {
        Objects.requireNonNull(summary, "summary must not be null");
        Objects.requireNonNull(actuals, "actuals must not be null");

        PreconditionInfo preconditions = summary.getPreconditions();

        // Check each @requires clause in its own frame, so the negation does not stay asserted
        for (String clause : preconditions.getRequiresClauses()) {
            SmtLibTerm preconditionTerm = parseContractClause(clause, actuals);
            if (preconditionTerm != null) {
                builder.push();
                builder.addAssert(builder.mkNot(preconditionTerm));
                builder.checkSat();
                builder.pop();
                builder.addAssert(preconditionTerm);
                LOGGER.trace("Encoded precondition: {}", clause);
            }
        }
    }

    /**
     * Encodes receiver non-null check.
     * <p>
     * Adds an assertion that the receiver (this) is non-null, if the
     * actuals map contains a receiver.
     * </p>
     *
     * @param actuals map of parameter names to actual argument terms
     * @throws NullPointerException if actuals is null
     */
    public void encodeReceiverNonNullCheck(@NonNull Map<String, SmtLibTerm> actuals) {
        Objects.requireNonNull(actuals, "actuals must not be null");

        // This is not part of encodeMethodCall, so callers must invoke it themselves for instance
        // calls.
        SmtLibTerm receiver = actuals.get("this");
        if (receiver != null) {
            // "null" is referenced as a Ref symbol of that name, the same one parseSimpleTerm
            // produces for the literal null.
            SmtLibTerm nullTerm = SmtLibTerm.variable("null", SmtLibSort.REF);
            SmtLibTerm notNull = builder.mkNot(builder.mkEq(receiver, nullTerm));
            builder.addAssert(notNull);
            LOGGER.trace("Encoded receiver non-null check");
        }
    }

    /**
     * Creates a fresh result variable for the return value.
     * <p>
     * Creates a unique constant of the appropriate sort to represent the
     * return value of the method. Returns null for void methods.
     * </p>
     *
     * @param summary the method's contract summary
     * @param returnSort the SMT-LIB sort of the return value
     * @return the result variable name, or null for void methods
     */
    public @Nullable String createFreshResultVariable(@NonNull MethodSummary summary,
                                                       @NonNull SmtLibSort returnSort) {
        Objects.requireNonNull(summary, "summary must not be null");
        Objects.requireNonNull(returnSort, "returnSort must not be null");

        // Void methods don't have result variables
        if (!summary.hasReturnValue()) {
            return null;
        }

        // Generate unique result variable name: methodName_result_N
        resultCounter++;
        // Uniqueness rests on the counter alone. After reset(), names from an earlier session
        // repeat and would be declared again on the same builder.
        String resultVar = summary.getMethodName() + RESULT_PREFIX + resultCounter;

        // Declare the result variable
        builder.declareConst(resultVar, returnSort);

        LOGGER.trace("Created fresh result variable: {} of sort {}", resultVar, returnSort);

        return resultVar;
    }

    /**
     * Encodes postcondition assumptions.
     * <p>
     * Converts @ensures clauses to assumptions that can be trusted after
     * the method call. These represent the contract's guarantees.
     * </p>
     *
     * @param summary the method's contract summary
     * @param actuals map of parameter names to actual argument terms
     * @param resultVar the result variable name (null for void methods)
     * @param returnSort the SMT-LIB sort of the return value
     * @throws NullPointerException if summary, actuals, or returnSort is null
     */
    public void encodePostconditionAssumptions(@NonNull MethodSummary summary,
                                                @NonNull Map<String, SmtLibTerm> actuals,
                                                @Nullable String resultVar,
                                                @NonNull SmtLibSort returnSort) {
        Objects.requireNonNull(summary, "summary must not be null");
        Objects.requireNonNull(actuals, "actuals must not be null");
        Objects.requireNonNull(returnSort, "returnSort must not be null");

        PostconditionInfo postconditions = summary.getPostconditions();

        // Create extended actuals map with result (if not void)
        Map<String, SmtLibTerm> extendedActuals = new HashMap<>(actuals);
        if (resultVar != null) {
            // The key is the contract spelling "\result", so an @ensures clause like "\result >=
            // 0" binds to the fresh variable.
            extendedActuals.put("\\result", SmtLibTerm.variable(resultVar, returnSort));
        }

        // Encode each @ensures clause as an assumption
        for (String clause : postconditions.getEnsuresClauses()) {
            SmtLibTerm postconditionTerm = parseContractClause(clause, extendedActuals);
            if (postconditionTerm != null) {
                builder.addAssert(postconditionTerm);
                LOGGER.trace("Encoded postcondition: {}", clause);
            }
        }
    }

    /**
     * Encodes frame conditions for a method call.
     * <p>
     * First encodes the method's effect on the heap (advancing heap version if
     * the method modifies any fields), then applies frame conditions to all
     * fields not modified by the method.
     * </p>
     * <p>
     * Frame conditions assert that unmodified fields have the same value before
     * and after the method call. This is crucial for preserving heap state.
     * </p>
     * <p>
     * <b>Order of Operations:</b>
     * <ol>
     * <li>Capture heap version BEFORE method effect</li>
     * <li>If method modifies fields, advance heap version AFTER this point</li>
     * <li>Capture heap version AFTER method effect</li>
     * <li>Apply frame conditions: unmodified fields heap_before == heap_after</li>
     * </ol>
     * </p>
     *
     * @param summary the method's contract summary
     * @param actuals map of parameter names to actual argument terms
     * @param allFields the set of all field names in the heap
     * @throws NullPointerException if summary, actuals, or allFields is null
     */
    public void encodeFrameConditions(@NonNull MethodSummary summary,
                                       @NonNull Map<String, SmtLibTerm> actuals,
                                       @NonNull Set<String> allFields) {
        Objects.requireNonNull(summary, "summary must not be null");
        Objects.requireNonNull(actuals, "actuals must not be null");
        Objects.requireNonNull(allFields, "allFields must not be null");

        Set<String> modifiedFields = summary.getModifiedFields();

        SmtLibTerm receiver = actuals.get("this");
        // Without a "this" entry no heap version is advanced and no frame is asserted, even if the
        // method lists modified fields.
        if (receiver == null) {
            LOGGER.trace("No receiver for frame conditions");
            return;
        }

        String receiverVar = receiver.getName();

        // Capture heap version BEFORE method effect
        int heapBefore = heapEncoder.getHeapVersion();

        // Advance heap version if method modifies fields (AFTER capturing before version)
        if (!modifiedFields.isEmpty()) {
            advanceHeapForMethodEffect(modifiedFields.size());
        }

        // Capture heap version AFTER method effect
        int heapAfter = heapEncoder.getHeapVersion();

        // Apply frame conditions: all unmodified fields unchanged
        for (String field : allFields) {
            if (!modifiedFields.contains(field)) {
                encodeFieldUnchanged(receiverVar, field, heapBefore, heapAfter);
            }
        }

        LOGGER.debug("Encoded frame conditions: {} total fields, {} modified, {} unchanged",
            allFields.size(), modifiedFields.size(), allFields.size() - modifiedFields.size());
    }

    /**
     * Encodes a single field unchanged assertion between two heap versions.
     * <p>
     * Creates assertion: heap_before[receiver][field] == heap_after[receiver][field]
     * </p>
     *
     * @param receiverVar the receiver object variable name
     * @param fieldName the field name
     * @param heapBefore heap version before state
     * @param heapAfter heap version after state
     */
    private void encodeFieldUnchanged(String receiverVar, String fieldName,
                                       int heapBefore, int heapAfter) {
        // Read field from heap at before version
        SmtLibTerm beforeValue = encodeFieldReadAtVersion(receiverVar, fieldName, heapBefore);

        // Read field from heap at after version
        SmtLibTerm afterValue = encodeFieldReadAtVersion(receiverVar, fieldName, heapAfter);

        // Assert they are equal (frame condition)
        SmtLibTerm unchanged = builder.mkEq(beforeValue, afterValue);
        builder.addAssert(unchanged);

        LOGGER.trace("Encoded field unchanged: {}.{} (heap_{} == heap_{})",
            receiverVar, fieldName, heapBefore, heapAfter);
    }

    /**
     * Encodes a field read at a specific heap version.
     * <p>
     * Generates: (select (select heap_N receiver) field)
     * </p>
     *
     * @param receiverVar the receiver object variable name
     * @param fieldName the field name
     * @param heapVersion the heap version to read from
     * @return SmtLibTerm representing the field read
     */
    private SmtLibTerm encodeFieldReadAtVersion(String receiverVar, String fieldName,
                                                 int heapVersion) {
        // Create heap sort: (Array Ref (Array Int Int))
        SmtLibSort innerArraySort = SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);
        // The layout must match the one declared in advanceHeapForMethodEffect. For example,
        // heap_2 reads as (select (select heap_2 r) f), an Int.
        SmtLibSort heapSort = SmtLibSort.array(SmtLibSort.REF, innerArraySort);

        // Reference heap at specific version
        SmtLibTerm heapTerm = SmtLibTerm.variable("heap_" + heapVersion, heapSort);

        // Reference receiver object
        SmtLibTerm receiverTerm = SmtLibTerm.variable(receiverVar, SmtLibSort.REF);

        // Create field name constant
        SmtLibTerm fieldTerm = SmtLibTerm.variable(fieldName, SmtLibSort.INT);

        // (select heap receiver)
        SmtLibTerm innerSelect = builder.mkSelect(heapTerm, receiverTerm);

        // (select (select heap receiver) field)
        return SmtLibTerm.function("select", SmtLibSort.INT, innerSelect, fieldTerm);
    }

    /**
     * Advances the heap version to represent the effect of a method call.
     * <p>
     * When a method modifies any fields, the heap state changes. This is
     * represented by creating a new heap version (heap_N+1) and updating
     * the HeapEncoder's internal state.
     * </p>
     *
     * @param modifiedFieldCount the number of fields the method modifies
     */
    private void advanceHeapForMethodEffect(int modifiedFieldCount) {
        int oldVersion = heapEncoder.getHeapVersion();
        // The version always moves by exactly one, whatever the number of modified fields. The
        // count is used only for logging.
        int newVersion = oldVersion + 1;

        // Create heap sort: (Array Ref (Array Int Int))
        SmtLibSort innerArraySort = SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);
        SmtLibSort heapSort = SmtLibSort.array(SmtLibSort.REF, innerArraySort);

        // Declare the new heap version as a nullary function
        builder.declareFun("heap_" + newVersion, List.of(), heapSort);

        // Update the HeapEncoder's version tracking
        heapEncoder.setHeapVersion(newVersion);

        LOGGER.debug("Advanced heap version for method effect: heap_{} -> heap_{} ({} fields modified)",
            oldVersion, newVersion, modifiedFieldCount);
    }

    /**
     * Complete method call encoding with frame conditions.
     * <p>
     * This is the full encoding that includes precondition checks,
     * result variable creation, frame conditions, and postcondition assumptions.
     * </p>
     *
     * @param summary the method's contract summary
     * @param actuals map of parameter names to actual argument terms
     * @param returnSort the SMT-LIB sort of the return value
     * @param allFields the set of all field names in the heap
     * @return the result variable name, or null for void methods
     */
    public @Nullable String encodeMethodCallWithFrameConditions(@NonNull MethodSummary summary,
                                                                 @NonNull Map<String, SmtLibTerm> actuals,
                                                                 @NonNull SmtLibSort returnSort,
                                                                 @NonNull Set<String> allFields) {
        Objects.requireNonNull(summary, "summary must not be null");
        Objects.requireNonNull(actuals, "actuals must not be null");
        Objects.requireNonNull(returnSort, "returnSort must not be null");
        Objects.requireNonNull(allFields, "allFields must not be null");

        LOGGER.debug("Encoding method call with frame conditions: {}", summary.getMethodName());

        // Step 1: Encode precondition checks
        encodePreconditionChecks(summary, actuals);

        // Step 2: Create fresh result variable
        String resultVar = createFreshResultVariable(summary, returnSort);

        // Step 3: Encode frame conditions (BEFORE postcondition to update heap)
        encodeFrameConditions(summary, actuals, allFields);

        // Step 4: Encode postcondition assumptions
        encodePostconditionAssumptions(summary, actuals, resultVar, returnSort);

        LOGGER.debug("Encoded method call with frame conditions {} with result variable: {}",
            summary.getMethodName(), resultVar);

        return resultVar;
    }

    /**
     * Encodes a static method call (no receiver).
     * <p>
     * Similar to instance method calls but without receiver non-null check
     * or frame conditions.
     * </p>
     *
     * @param summary the method's contract summary
     * @param actuals map of parameter names to actual argument terms
     * @param returnSort the SMT-LIB sort of the return value
     * @return the result variable name, or null for void methods
     */
    public @Nullable String encodeStaticMethodCall(@NonNull MethodSummary summary,
                                                    @NonNull Map<String, SmtLibTerm> actuals,
                                                    @NonNull SmtLibSort returnSort) {
        Objects.requireNonNull(summary, "summary must not be null");
        Objects.requireNonNull(actuals, "actuals must not be null");
        Objects.requireNonNull(returnSort, "returnSort must not be null");

        LOGGER.debug("Encoding static method call: {}", summary.getMethodName());

        // For static calls, use encodeMethodCall without frame conditions
        return encodeMethodCall(summary, actuals, returnSort);
    }

    /**
     * Gets the heap version delta introduced by encoding this method call.
     * <p>
     * If the method modifies fields, it creates a new heap version.
     * Returns [previous_version, new_version] array.
     * </p>
     *
     * @param summary the method's contract summary
     * @return heap version delta [before, after]
     */
    public int[] getHeapVersionDelta(@NonNull MethodSummary summary) {
        Objects.requireNonNull(summary, "summary must not be null");

        // This only predicts the delta and changes no state. It matches encodeFrameConditions only
        // when a receiver is present, since without one that method never advances the heap.
        int heapBefore = heapEncoder.getHeapVersion();
        int heapAfter = summary.getModifiedFields().isEmpty() ? heapBefore : heapBefore + 1;

        return new int[] {heapBefore, heapAfter};
    }

    /**
     * Substitutes actual arguments in a term.
     * <p>
     * Replaces formal parameter names with actual argument terms throughout
     * the term tree. This is essential for instantiating contracts with
     * concrete values.
     * </p>
     * <p>
     * The algorithm:
     * 1. For atomic terms: check if the name is in actuals map, replace if found
     * 2. For compound terms: recursively substitute all sub-terms
     * </p>
     *
     * @param term the term containing formal parameter references
     * @param actuals map of parameter names to actual argument terms
     * @return substituted term with actual arguments
     * @throws NullPointerException if term or actuals is null
     */
    public @NonNull SmtLibTerm substitute(@NonNull SmtLibTerm term, @NonNull Map<String, SmtLibTerm> actuals) {
        Objects.requireNonNull(term, "term must not be null");
        Objects.requireNonNull(actuals, "actuals must not be null");

        // Atomic term (constant or variable)
        if (term.isAtomic()) {
            // Check if this is a parameter reference
            SmtLibTerm replacement = actuals.get(term.getName());
            if (replacement != null) {
                return replacement; // Substitute with actual
            }
            return term; // Non-parameter atomic term - unchanged
        }

        // Compound term - recursively substitute arguments
        List<SmtLibTerm> newArgs = new ArrayList<>();
        boolean changed = false;

        for (SmtLibTerm arg : term.getArguments()) {
            SmtLibTerm newArg = substitute(arg, actuals);
            newArgs.add(newArg);
            // The comparison is by identity, so an unchanged sub-term keeps the original object.
            // This lets the parent be returned as is, with no rebuild.
            if (newArg != arg) {
                changed = true;
            }
        }

        // If no arguments changed, return original term (avoid unnecessary allocation)
        if (!changed) {
            return term;
        }

        // Create new term with substituted arguments
        return SmtLibTerm.function(term.getName(), term.getSort(), newArgs.toArray(new SmtLibTerm[0]));
    }

    /**
     * Parses a contract clause string into an SmtLibTerm.
     * <p>
     * Handles common patterns:
     * - x > 0 → (> x 0)
     * - x >= y → (>= x y)
     * - balance <= 10000 → (<= balance 10000)
     * - obj != null → (not (= obj null))
     * - count == this.count → (= count this.count)
     * </p>
     * <p>
     * Unparseable clauses resolve to a matching actual, or to {@code true}.
     * </p>
     *
     * @param clause the contract clause string
     * @param actuals map of parameter names to actual argument terms
     * @return SmtLibTerm representing the clause, or null if the clause is null or empty
     */
    private @Nullable SmtLibTerm parseContractClause(String clause, Map<String, SmtLibTerm> actuals) {
        // A null or empty clause yields null, and callers then add no assertion for it.
        if (clause == null || clause.isEmpty()) {
            return null;
        }

        // Binary comparison operators
        String[] compOps = {">=", "<=", "!=", "==", ">", "<"};
        for (String op : compOps) {
            int idx = clause.indexOf(op);
            // The check is idx > 0, so an operator at position 0 (such as "<x") is not split, and
            // a missing operator (-1) is skipped too.
            if (idx > 0) {
                String left = clause.substring(0, idx).trim();
                String right = clause.substring(idx + op.length()).trim();

                SmtLibTerm leftTerm = parseSimpleTerm(left, actuals);
                SmtLibTerm rightTerm = parseSimpleTerm(right, actuals);

                // If either side is null, the loop goes on to the next operator. parseSimpleTerm
                // never returns null, so in practice the first matching operator decides the
                // result.
                if (leftTerm != null && rightTerm != null) {
                    // Map operator to SMT-LIB
                    String smtOp = translateOperator(op);
                    if ("!=".equals(op)) {
                        // Encode != as negated equality
                        return builder.mkNot(builder.mkEq(leftTerm, rightTerm));
                    } else if ("==".equals(op)) {
                        return builder.mkEq(leftTerm, rightTerm);
                    } else {
                        return SmtLibTerm.function(smtOp, SmtLibSort.BOOL, leftTerm, rightTerm);
                    }
                }
            }
        }

        // No comparison found: use the clause as a known term if present in actuals
        SmtLibTerm term = actuals.get(clause.trim());
        if (term != null) {
            return term;
        }

        // Otherwise fall back to true so the clause does not constrain anything
        LOGGER.warn("Unable to parse contract clause: {}", clause);
        return SmtLibTerm.constant("true", SmtLibSort.BOOL);
    }

    /**
     * Parses a simple term (null, integer constant, actual, or variable).
     *
     * @param term the term string
     * @param actuals map of parameter names to actual argument terms
     * @return SmtLibTerm for the term
     */
    private @Nullable SmtLibTerm parseSimpleTerm(String term, Map<String, SmtLibTerm> actuals) {
        String trimmed = term.trim();

        // Check for null constant
        if ("null".equals(trimmed)) {
            return SmtLibTerm.variable("null", SmtLibSort.REF);
        }

        // Check for integer constant
        if (trimmed.matches("-?\\d+")) {
            return SmtLibTerm.constant(trimmed, SmtLibSort.INT);
        }

        // Check if it's in actuals map (parameter reference)
        SmtLibTerm actual = actuals.get(trimmed);
        if (actual != null) {
            return actual;
        }

        // Assume it's a variable
        return SmtLibTerm.variable(trimmed, SmtLibSort.INT);
    }

    /**
     * Translates comparison operator to SMT-LIB.
     */
    private String translateOperator(String op) {
        switch (op) {
            case ">=": return ">=";
            case "<=": return "<=";
            case ">": return ">";
            case "<": return "<";
            case "==": return "=";
            case "!=": return "distinct";
            default: return op;
        }
    }

    /**
     * Returns the SMT-LIB builder used by this encoder.
     *
     * @return the SmtLibBuilder instance
     */
    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    /**
     * Returns the SSA encoder used by this encoder.
     *
     * @return the SSAEncoder instance
     */
    public @NonNull SSAEncoder getSsaEncoder() {
        return ssaEncoder;
    }

    /**
     * Returns the heap encoder used by this encoder.
     *
     * @return the HeapEncoder instance
     */
    public @NonNull HeapEncoder getHeapEncoder() {
        return heapEncoder;
    }

    /**
     * Resets result counter for new encoding session.
     * <p>
     * Useful for testing or multiple verification passes.
     * </p>
     */
    public void reset() {
        // Only the result counter is reset. Heap versions in the HeapEncoder and terms already
        // added to the builder are left as they are.
        resultCounter = 0;
        LOGGER.debug("MethodCallEncoder reset");
    }

    @Override
    public String toString() {
        return "MethodCallEncoder{" +
               "resultCounter=" + resultCounter +
               '}';
    }
}
