package io.github.cydebex.javafv.smtlib;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSA (Static Single Assignment) Encoder for SMT-LIB.
 *
 * <p>Implements SSA-like variable versioning where each variable gets
 * versioned names (e.g., x_0, x_1, x_2) for each assignment.
 * This provides a functional view of assignments without branching.
 *
 * <p><b>Benefits of SSA:</b>
 * <ul>
 *   <li>Direct SMT-LIB encoding without complex control flow tracking</li>
 *   <li>Each version is immutable and directly encodable</li>
 *   <li>Easy composition in SMT formulas</li>
 *   <li>Natural fit for verification</li>
 * </ul>
 *
 * <p><b>Implementation Notes:</b>
 * <ul>
 *   <li><b>Not thread-safe</b>: Maintains mutable state (version counters, declarations)</li>
 *   <li>Designed for single-threaded AST traversal workflows</li>
 * </ul>
 *
 * <p><b>Phi Functions:</b>
 * <ul>
 *   <li>{@link #createPhiFunction} - Creates phi function for variable at merge point</li>
 *   <li>{@link #mergeFromBranch} - Creates all needed phi functions after if-statement</li>
 *   <li>{@link #forkForBranch} - Saves current state for else branch</li>
 * </ul>
 */
public final class SSAEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(SSAEncoder.class);

    /**
     * Maps variable names to their current version number.
     * E.g., "x" → 2 means current version is x_2.
     */
    private final Map<String, Integer> versionCounters;

    /**
     * Maps variable names to their current SSA name.
     * E.g., "x" → "x_2" (current version of x).
     */
    private final Map<String, String> currentVersions;

    /**
     * Declarations generated so far (SMT-LIB commands).
     */
    private final List<String> generatedDeclarations;

    /**
     * Loop context stack for tracking modified variables in loops.
     * Enables detection of variables that need phi functions at loop headers.
     */
    private final Deque<LoopContext> loopStack;

    /**
     * Optional live variable information for minimizing phi functions.
     * When set, phi functions are only created for live variables at merge points.
     *
     * <p>Mapping from merge point identifier (e.g., statement number or
     * loop header statement) to set of live variable names.
     */
    private @Nullable Map<Object, Set<String>> liveVariables;

    /**
     * Type map for variable sorts (needed for phi function declarations).
     * We track sorts alongside versions to ensure correct declarations.
     */
    private final Map<String, SmtLibSort> variableSorts = new HashMap<>();

    /**
     * Creates an encoder with no versioned variables.
     */
    public SSAEncoder() {
        this.versionCounters = new HashMap<>();
        this.currentVersions = new HashMap<>();
        this.generatedDeclarations = new ArrayList<>();
        this.loopStack = new ArrayDeque<>();
        this.liveVariables = null;
    }

    /**
     * Gets the current SSA version name for a variable.
     *
     * <p>If the variable has not been seen yet, it is registered with
     * version 0 and {@code name_0} is returned. Otherwise returns the
     * current {@code name_N}.
     *
     * @param varName source variable name
     * @return SSA variable name, e.g. {@code x_0}
     */
    public @NonNull String getVersion(final @NonNull String varName) {
        Objects.requireNonNull(varName, "varName must not be null");
        // A first read registers version 0 in both maps, so later nextVersion calls continue from
        // 1; no declaration is emitted for name_0 here.
        return currentVersions.computeIfAbsent(varName, k -> {
            versionCounters.put(k, 0);
            return k + "_0";
        });
    }

    /**
     * Creates the next version of a variable.
     *
     * <p>Returns a new SSA name (e.g., x_1, x_2, x_3, ...) and generates
     * the corresponding {@code (declare-const ...)} declaration.
     *
     * <p><b>Example:</b>
     * <pre>
     * nextVersion("x", INT) → "x_1"  // Second assignment
     * nextVersion("x", INT) → "x_2"  // Third assignment
     * </pre>
     *
     * @param varName source variable name
     * @param sort SMT-LIB sort
     * @return new SSA variable name
     */
    public @NonNull String nextVersion(final @NonNull String varName, final @NonNull SmtLibSort sort) {
        Objects.requireNonNull(varName, "varName must not be null");
        Objects.requireNonNull(sort, "sort must not be null");
        // An unseen variable defaults to -1, so its first nextVersion yields name_0 with a
        // declaration; after getVersion has registered 0, the next call yields name_1.
        int nextVersion = versionCounters.getOrDefault(varName, -1) + 1;
        versionCounters.put(varName, nextVersion);

        String ssaName = varName + "_" + nextVersion;
        // currentVersions must move together with versionCounters, otherwise getVersion would keep
        // handing out the older name after an assignment.
        currentVersions.put(varName, ssaName);
        // The last sort given wins; getSortFor and phi creation read it back, so a later call with
        // a different sort changes the sort used for merges.
        variableSorts.put(varName, sort);

        // Generate declaration
        String declaration = "(declare-const " + ssaName + " " + sort.toSmtLib() + ")";
        // Declarations accumulate in call order and are never deduplicated; reset is the only way
        // to clear them.
        generatedDeclarations.add(declaration);

        return ssaName;
    }

    /**
     * Gets the current SSA version name for a variable.
     *
     * <p>Alias for {@link #getVersion(String)} for interface compatibility.
     *
     * @param varName source variable name
     * @return current SSA variable name (e.g., "x_2")
     */
    public @NonNull String getCurrentVersionName(final @NonNull String varName) {
        return getVersion(varName);
    }

    /**
     * Gets the current version number for a variable.
     *
     * @param varName source variable name
     * @return current version number (0, 1, 2, ...) or 0 if never assigned
     */
    public int getCurrentVersionNumber(final @NonNull String varName) {
        Objects.requireNonNull(varName, "varName must not be null");
        // Returns 0 for both an unseen variable and one at version 0, so the two cases cannot be
        // told apart here.
        return versionCounters.getOrDefault(varName, 0);
    }

    /**
     * Gets all SMT-LIB declarations generated so far.
     *
     * @return immutable list of SMT-LIB declaration commands
     */
    public @NonNull List<String> getDeclarations() {
        // The view is read-only but live, so it reflects declarations added or replaced after it
        // was returned.
        return Collections.unmodifiableList(generatedDeclarations);
    }

    /**
     * Resets the encoder to initial state.
     *
     * <p>Clears all version counters, current versions, and declarations.
     * Use when starting a new function or analysis context.
     */
    public void reset() {
        // All six pieces of state are cleared together; clearing only some would let stale
        // versions or sorts leak into the next context.
        versionCounters.clear();
        currentVersions.clear();
        generatedDeclarations.clear();
        loopStack.clear();
        liveVariables = null;
        variableSorts.clear();
    }

    /**
     * Gets the sort for a variable.
     *
     * <p>Returns the sort that was registered for a variable via
     * nextVersion(). If the variable has not been versioned,
     * returns INT as a default.
     *
     * <p>This is needed for phi function creation to determine
     * the correct sort for the define-fun statement.
     *
     * @param varName source variable name
     * @return the SMT-LIB sort for this variable
     */
    public @NonNull SmtLibSort getSortFor(final @NonNull String varName) {
        Objects.requireNonNull(varName, "varName must not be null");
        // A variable never passed to nextVersion falls back to INT, so a phi for a Bool or Real
        // variable that was only read would be declared with the wrong sort.
        return variableSorts.getOrDefault(varName, SmtLibSort.INT);
    }

    // ===== Loop Context Management =====

    /**
     * Enter a loop context for tracking modified variables.
     *
     * <p>When entering a loop, we remember which version each variable
     * has at entry. This allows us to create phi functions at the
     * loop header for variables modified in the loop body.
     *
     * <p>Must be balanced with {@link #exitLoop()}.
     *
     * @param loopVar variable name for this loop context
     */
    public void enterLoop(final @NonNull String loopVar) {
        Objects.requireNonNull(loopVar, "loopVar must not be null");

        // Record current versions at loop entry
        Map<String, String> entryVersions = new HashMap<>(currentVersions);
        // The copy freezes entry versions, so later assignments in the body do not alter what
        // createLoopPhiFunctions compares against.
        loopStack.push(new LoopContext(loopVar, entryVersions));
    }

    /**
     * Exit the current loop context.
     *
     * <p>Must match a previous {@link #enterLoop(String)} call.
     *
     * @throws IllegalStateException if not in a loop context
     */
    public void exitLoop() {
        if (loopStack.isEmpty()) {
            throw new IllegalStateException("exitLoop called without matching enterLoop");
        }
        // Only the innermost context is discarded; nested loops must exit in reverse order of
        // entry.
        loopStack.pop();
    }

    /**
     * Check if currently in a loop context.
     *
     * @return true if in loop context
     */
    public boolean isInLoop() {
        return !loopStack.isEmpty();
    }

    /**
     * Get all currently versioned variables.
     *
     * @return immutable set of all variable names that have been versioned
     */
    public @NonNull Set<String> getVersionedVariables() {
        // Variables only read via getVersion also appear, because getVersion registers them at
        // version 0.
        return Collections.unmodifiableSet(versionCounters.keySet());
    }

    /**
     * Generate an SMT-LIB assertion for an assignment.
     *
     * <p>Creates the next version of the variable and generates an
     * assertion expressing the assignment: {@code (assert (= x_N value))}.
     *
     * @param varName variable name being assigned
     * @param sort SMT-LIB sort for the variable
     * @param value the term being assigned
     * @return SMT-LIB assertion string
     */
    public @NonNull String generateAssignmentAssertion(
            final @NonNull String varName,
            final @NonNull SmtLibSort sort,
            final @NonNull SmtLibTerm value) {
        Objects.requireNonNull(varName, "varName must not be null");
        Objects.requireNonNull(sort, "sort must not be null");
        Objects.requireNonNull(value, "value must not be null");
        // The assignment always takes a fresh version, so "x = x + 1" must build value from the
        // old name before this call.
        String ssaName = nextVersion(varName, sort);
        return "(assert (= " + ssaName + " " + value.toSmtLib() + "))";
    }

    /**
     * Create a phi function (define-fun) for a variable at a merge point.
     *
     * <p>Generates {@code (define-fun x_N () Sort (ite cond x_then x_else))}.
     * The result becomes the current version of the variable.
     *
     * @param varName variable name
     * @param sort SMT-LIB sort
     * @param condition branch condition
     * @param thenVersion SSA version from then branch
     * @param elseVersion SSA version from else branch
     * @return define-fun statement (also added to declarations)
     */
    public @NonNull String createPhiFunction(
            final @NonNull String varName,
            final @NonNull SmtLibSort sort,
            final @NonNull SmtLibTerm condition,
            final @NonNull String thenVersion,
            final @NonNull String elseVersion) {
        Objects.requireNonNull(varName, "varName must not be null");
        Objects.requireNonNull(sort, "sort must not be null");
        Objects.requireNonNull(condition, "condition must not be null");
        Objects.requireNonNull(thenVersion, "thenVersion must not be null");
        Objects.requireNonNull(elseVersion, "elseVersion must not be null");

        // Get next version for the merged result
        String phiVersion = nextVersion(varName, sort);

        // Remove the declare-const that nextVersion created, replace with define-fun
        generatedDeclarations.remove(generatedDeclarations.size() - 1);

        // Create define-fun
        String defineFun = "(define-fun " + phiVersion + " () " + sort.toSmtLib() +
                " (ite " + condition.toSmtLib() + " " + thenVersion + " " +
                elseVersion + "))";
        // The phi name also becomes the current version, since nextVersion already updated
        // currentVersions.
        generatedDeclarations.add(defineFun);

        return defineFun;
    }

    /**
     * Fork the current state for a branch.
     *
     * <p>Returns a snapshot of current versions that can be restored
     * before processing the else branch.
     *
     * @return immutable map of current versions
     */
    public @NonNull Map<String, String> forkForBranch() {
        // A copy is taken so that assignments made later in the then branch do not change the
        // snapshot.
        return Collections.unmodifiableMap(new HashMap<>(currentVersions));
    }

    /**
     * Merge state from branches and generate all needed phi functions.
     *
     * <p>Compares the variable versions from then and else branches,
     * generating phi functions for all variables that have different
     * versions.
     *
     * @param condition the branch condition
     * @param thenSnapshot snapshot of versions after then branch
     * @param elseSnapshot snapshot of versions after else branch
     * @return list of generated phi function definitions
     */
    public @NonNull List<String> mergeFromBranch(
            final @NonNull SmtLibTerm condition,
            final @NonNull Map<String, String> thenSnapshot,
            final @NonNull Map<String, String> elseSnapshot) {
        Objects.requireNonNull(condition, "condition must not be null");
        Objects.requireNonNull(thenSnapshot, "thenSnapshot must not be null");
        Objects.requireNonNull(elseSnapshot, "elseSnapshot must not be null");

        List<String> phiFunctions = new ArrayList<>();

        // Find all variables that need phi functions
        Set<String> allVars = new HashSet<>();
        // The union covers variables introduced in only one branch; the missing side falls back to
        // name_0.
        allVars.addAll(thenSnapshot.keySet());
        allVars.addAll(elseSnapshot.keySet());

        for (String varName : allVars) {
            // A variable absent from a snapshot is treated as version 0, e.g. x assigned only in
            // the then branch merges x_1 against x_0.
            String thenVersion = thenSnapshot.getOrDefault(varName, varName + "_0");
            String elseVersion = elseSnapshot.getOrDefault(varName, varName + "_0");

            // Only create phi if versions differ
            if (!thenVersion.equals(elseVersion)) {
                SmtLibSort sort = getSortFor(varName);
                // Each phi bumps the version, so iteration order over the HashSet decides nothing
                // about the names, only the order of emitted definitions.
                String phi = createPhiFunction(varName, sort, condition,
                        thenVersion, elseVersion);
                phiFunctions.add(phi);
            }
        }

        return phiFunctions;
    }

    // ===== Phi Function Reduction using Live Variable Analysis =====

    /**
     * Set live variable information for phi function reduction.
     *
     * <p>When set, phi functions are only created for live variables at merge points.
     * This eliminates phi functions for dead variables, leading to more efficient
     * SMT encoding.
     *
     * @param liveVars map from merge point identifier to set of live variable names
     */
    public void setLiveVariables(final @Nullable Map<Object, Set<String>> liveVars) {
        this.liveVariables = liveVars;
        if (liveVars != null) {
            LOGGER.debug("Live variables set for {} merge points", liveVars.size());
        } else {
            LOGGER.debug("Live variables cleared, phi pruning disabled");
        }
    }

    /**
     * Get the current live variable information.
     *
     * @return map of live variables, or null if not set
     */
    public @Nullable Map<Object, Set<String>> getLiveVariables() {
        return liveVariables;
    }

    /**
     * Check if a variable is live at a given merge point.
     *
     * <p>If no live variable information is set, returns true (conservative approach).
     *
     * @param varName variable name
     * @param mergePoint merge point identifier
     * @return true if variable is live (or if no live info available)
     */
    public boolean isVariableLive(final @NonNull String varName, final @Nullable Object mergePoint) {
        Objects.requireNonNull(varName, "varName must not be null");

        // A null merge point or no live map keeps every phi, so pruning can only drop phis, never
        // lose information silently.
        if (liveVariables == null || mergePoint == null) {
            // No live info: conservative approach - assume all live
            return true;
        }

        Set<String> liveAtPoint = liveVariables.get(mergePoint);
        // An unknown merge point is also treated as all-live rather than all-dead.
        if (liveAtPoint == null) {
            // Merge point not in live map: conservative - assume all live
            return true;
        }

        return liveAtPoint.contains(varName);
    }

    /**
     * Create phi functions for live variables only at a merge point.
     *
     * <p>This is the optimized version of {@link #mergeFromBranch} that uses
     * live variable analysis to minimize phi function creation. Only variables
     * that are live at the merge point have phi functions created.
     *
     * <p><b>Example optimization:</b>
     * <pre>
     * Before (without pruning):
     *   if (cond) { y = 1; x = 2; } else { y = 3; x = 4; }
     *   → Creates phi for both x and y
     *
     * After (with pruning, if y is dead):
     *   if (cond) { y = 1; x = 2; } else { y = 3; x = 4; }
     *   → Only creates phi for x (y is dead)
     * </pre>
     *
     * @param mergePoint merge point identifier (e.g., statement number)
     * @param condition branch condition
     * @param thenSnapshot snapshot of versions after then branch
     * @param elseSnapshot snapshot of versions after else branch
     * @return list of generated phi function definitions (only for live variables)
     */
    public @NonNull List<String> createPrunedPhiFunctions(
            final @Nullable Object mergePoint,
            final @NonNull SmtLibTerm condition,
            final @NonNull Map<String, String> thenSnapshot,
            final @NonNull Map<String, String> elseSnapshot) {
        Objects.requireNonNull(condition, "condition must not be null");
        Objects.requireNonNull(thenSnapshot, "thenSnapshot must not be null");
        Objects.requireNonNull(elseSnapshot, "elseSnapshot must not be null");

        List<String> phiFunctions = new ArrayList<>();

        // Find all variables that need phi functions
        Set<String> allVars = new HashSet<>();
        allVars.addAll(thenSnapshot.keySet());
        allVars.addAll(elseSnapshot.keySet());

        int skippedCount = 0;
        for (String varName : allVars) {
            String thenVersion = thenSnapshot.getOrDefault(varName, varName + "_0");
            String elseVersion = elseSnapshot.getOrDefault(varName, varName + "_0");

            // Only create phi if versions differ
            if (!thenVersion.equals(elseVersion)) {
                // Check if variable is live at this merge point
                if (isVariableLive(varName, mergePoint)) {
                    SmtLibSort sort = getSortFor(varName);
                    String phi = createPhiFunction(varName, sort, condition,
                            thenVersion, elseVersion);
                    phiFunctions.add(phi);
                } else {
                    skippedCount++;
                    LOGGER.trace("Skipped phi for dead variable: {} (versions: {} vs {})",
                            varName, thenVersion, elseVersion);
                }
            }
        }

        if (skippedCount > 0) {
            LOGGER.debug("Pruned {} dead variable phi functions at merge point", skippedCount);
        }

        return phiFunctions;
    }

    /**
     * Create phi functions for loop header.
     *
     * <p>At loop headers, create phi functions selecting between entry version
     * and body version for each loop-modified variable. Only creates phi functions
     * for live variables (when liveness analysis is available).
     *
     * <p>Call this after processing the loop body to generate phi functions
     * for all variables that were modified in the loop.
     *
     * @param loopHeader loop header identifier
     * @param loopCondition loop condition term
     * @param modifiedVariables variables modified in loop body
     * @return list of phi function definitions
     */
    public @NonNull List<String> createLoopPhiFunctions(
            final @Nullable Object loopHeader,
            final @NonNull SmtLibTerm loopCondition,
            final @NonNull Set<String> modifiedVariables) {
        Objects.requireNonNull(loopCondition, "loopCondition must not be null");
        Objects.requireNonNull(modifiedVariables, "modifiedVariables must not be null");

        if (loopStack.isEmpty()) {
            LOGGER.warn("createLoopPhiFunctions called outside of loop context");
            return Collections.emptyList();
        }

        // Only the innermost loop's entry versions are compared; outer loops need their own call
        // before their exitLoop.
        LoopContext context = loopStack.peek();
        Map<String, String> entryVersions = context.getEntryVersions();

        List<String> phiFunctions = new ArrayList<>();

        int skippedCount = 0;
        for (String varName : modifiedVariables) {
            // Get version at loop entry
            String entryVersion = entryVersions.getOrDefault(varName, varName + "_0");

            // Get current version (after loop body)
            String currentVersion = currentVersions.getOrDefault(varName, varName + "_0");

            // Unchanged variables were not modified in practice, so a listed-but-untouched
            // variable produces no phi.
            if (!entryVersion.equals(currentVersion)) {
                // Check if variable is live at loop header
                if (isVariableLive(varName, loopHeader)) {
                    SmtLibSort sort = getSortFor(varName);
                    // Phi function: (ite loop_cond body_version entry_version)
                    String phi = createPhiFunction(varName, sort, loopCondition,
                            currentVersion, entryVersion);
                    phiFunctions.add(phi);
                } else {
                    skippedCount++;
                    LOGGER.trace("Skipped loop phi for dead variable: {}", varName);
                }
            }
        }

        if (skippedCount > 0) {
            LOGGER.debug("Pruned {} dead variable loop phi functions", skippedCount);
        }

        return phiFunctions;
    }

    // ===== Compound Operator Support =====

    /**
     * Convert compound operator to base operator.
     *
     * <p>Converts compound assignment operators to their base arithmetic
     * operators. For example, {@code +=} becomes {@code +}.
     *
     * <p><b>Supported operators:</b>
     * <ul>
     *   <li>{@code +=} → {@code +} (addition)</li>
     *   <li>{@code -=} → {@code -} (subtraction)</li>
     *   <li>{@code *=} → {@code *} (multiplication)</li>
     *   <li>{@code /=} → {@code java_div} (Java's truncating integer division)</li>
     *   <li>{@code %=} → {@code java_rem} (Java's remainder, with the dividend's sign)</li>
     *   <li>{@code &=} → {@code java_and} (bitwise AND)</li>
     *   <li>{@code |=} → {@code java_or} (bitwise OR)</li>
     *   <li>{@code ^=} → {@code java_xor} (bitwise XOR)</li>
     * </ul>
     *
     * <p>The {@code java_} operators are Int functions defined among the
     * {@link #getDeclarations() declarations} on first use.
     *
     * @param compoundOp compound operator string (e.g., "+=")
     * @return base operator string (e.g., "+")
     * @throws IllegalArgumentException if compound operator is not recognized
     */
    public @NonNull String getCompoundOperator(final @NonNull String compoundOp) {
        Objects.requireNonNull(compoundOp, "compoundOp must not be null");
        // Each case maps to an SMT-LIB operator name; / and % map to defined functions, since
        // SMT-LIB's div and mod are Euclidean and differ from Java for negative operands; &, | and
        // ^ do too, since SMT-LIB's and, or and xor take Booleans, not Ints.
        return switch (compoundOp) {
            case "+=" -> "+";
            case "-=" -> "-";
            case "*=" -> "*";
            case "/=" -> defineJavaDivision("java_div", false);
            case "%=" -> defineJavaDivision("java_rem", true);
            case "&=" -> defineJavaBitwise("java_and", "bvand");
            case "|=" -> defineJavaBitwise("java_or", "bvor");
            case "^=" -> defineJavaBitwise("java_xor", "bvxor");
            default -> throw new IllegalArgumentException(
                    "Unknown compound operator: " + compoundOp);
        };
    }

    /**
     * Defines, once among the declarations, an Int function computing Java's {@code /} or
     * {@code %}, and returns its name.
     *
     * @param name function name
     * @param remainder true for {@code %}, false for {@code /}
     * @return the function name
     */
    private @NonNull String defineJavaDivision(final @NonNull String name, final boolean remainder) {
        final SmtLibBuilder builder = new SmtLibBuilder();
        final SmtLibTerm a = SmtLibTerm.variable("a", SmtLibSort.INT);
        final SmtLibTerm b = SmtLibTerm.variable("b", SmtLibSort.INT);
        final SmtLibTerm body = remainder ? builder.mkJavaRem(a, b) : builder.mkJavaDiv(a, b);
        final String definition = "(define-fun " + name + " ((a Int) (b Int)) Int " + body.toSmtLib() + ")";
        if (!generatedDeclarations.contains(definition)) {
            generatedDeclarations.add(definition);
        }
        return name;
    }

    /**
     * Defines, once among the declarations, an Int function computing Java's {@code &}, {@code |}
     * or {@code ^} over the 64-bit two's complement of its operands, which for int operands gives
     * the int result, and returns its name.
     *
     * @param name function name
     * @param bvOp the bit-vector operator
     * @return the function name
     */
    private @NonNull String defineJavaBitwise(final @NonNull String name, final @NonNull String bvOp) {
        final String definition = "(define-fun " + name + " ((a Int) (b Int)) Int (let ((r (" + bvOp
                + " ((_ int2bv 64) a) ((_ int2bv 64) b)))) (ite (bvslt r (_ bv0 64))"
                + " (- (bv2nat r) 18446744073709551616) (bv2nat r))))";
        if (!generatedDeclarations.contains(definition)) {
            generatedDeclarations.add(definition);
        }
        return name;
    }

    /**
     * Get a debug string representation.
     *
     * @return debug info including version counters
     */
    @Override
    public String toString() {
        return "SSAEncoder{" +
                "variables=" + versionCounters.keySet() +
                ", declarations=" + generatedDeclarations.size() +
                ", inLoop=" + isInLoop() +
                '}';
    }

    /**
     * Loop context for tracking loop-modified variables.
     *
     * <p>Records the entry version of each variable at loop entry,
     * enabling creation of phi functions at loop headers.
     */
    private static final class LoopContext {
        private final String loopVar;
        private final Map<String, String> entryVersions;

        LoopContext(final @NonNull String loopVar, final @NonNull Map<String, String> entryVersions) {
            this.loopVar = Objects.requireNonNull(loopVar);
            // Copied again so the context does not depend on the caller keeping its map unchanged.
            this.entryVersions = new HashMap<>(Objects.requireNonNull(entryVersions));
        }

        public String getLoopVar() {
            return loopVar;
        }

        public Map<String, String> getEntryVersions() {
            // Callers get a read-only view, so loop phi code cannot alter the recorded entry
            // state.
            return Collections.unmodifiableMap(entryVersions);
        }
    }
}
