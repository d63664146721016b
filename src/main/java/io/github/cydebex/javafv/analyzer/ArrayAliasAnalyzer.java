package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.NewArrayTree;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Analyzes whether two array variables may alias (reference the same array).
 *
 * <p>Conservative: "may alias" for anything that cannot be shown separate.</p>
 *
 * <h2>Aliasing Scenarios</h2>
 * <table border="1">
 *   <tr><th>Case</th><th>Example</th><th>Result</th></tr>
 *   <tr><td>Same variable</td><td>a1 == a1</td><td>MUST_ALIAS</td></tr>
 *   <tr><td>Assignment</td><td>a2 = a1</td><td>MAY_ALIAS</td></tr>
 *   <tr><td>Different allocations</td><td>new int[10] vs new int[10]</td><td>SEPARATED</td></tr>
 *   <tr><td>Array parameters</td><td>foo(int[] a, int[] b)</td><td>SEPARATED</td></tr>
 *   <tr><td>Field or method return involved</td><td>this.arr, getArr()</td><td>MAY_ALIAS</td></tr>
 * </table>
 *
 * <h2>Integration</h2>
 * <ul>
 *   <li>Works with {@link DataflowInfo} definitions</li>
 *   <li>Supports multi-array analysis (all pairs checked)</li>
 * </ul>
 */
public final class ArrayAliasAnalyzer {

    /**
     * Result of aliasing analysis.
     *
     * <p>Represents conservative three-valued logic:</p>
     * <ul>
     *   <li>MUST_ALIAS: definitely the same array</li>
     *   <li>MAY_ALIAS: uncertain (treat as aliasing for safety)</li>
     *   <li>SEPARATED: considered different arrays</li>
     * </ul>
     */
    public enum AliasingResult {
        /** Definitely the same array - MUST alias. */
        MUST_ALIAS,

        /** Uncertain or conservative - MAY alias. */
        MAY_ALIAS,

        /** Different arrays - separation holds. */
        SEPARATED
    }

    /**
     * Checks whether two array variables may alias (reference the same array).
     *
     * <p><b>Algorithm:</b></p>
     * <ol>
     *   <li>Check if same variable name → MUST_ALIAS</li>
     *   <li>Extract origin/allocation for each variable from dataflow</li>
     *   <li>If either is assigned from the other, or both from the same variable → MAY_ALIAS</li>
     *   <li>If both are new allocations → SEPARATED</li>
     *   <li>If both are parameters → SEPARATED</li>
     *   <li>If either is field/method return → MAY_ALIAS</li>
     *   <li>If one is a parameter and the other a new allocation → SEPARATED</li>
     *   <li>Otherwise → MAY_ALIAS (conservative default)</li>
     * </ol>
     *
     * @param arr1     first array variable name
     * @param arr2     second array variable name
     * @param dataflow dataflow analysis result
     * @return aliasing relationship: MUST_ALIAS, MAY_ALIAS, or SEPARATED
     * @throws NullPointerException if arr1, arr2, or dataflow is null
     */
    public @NonNull AliasingResult checkAliasing(@NonNull String arr1,
                                                 @NonNull String arr2,
                                                 @NonNull DataflowInfo dataflow) {
        Objects.requireNonNull(arr1, "arr1 must not be null");
        Objects.requireNonNull(arr2, "arr2 must not be null");
        Objects.requireNonNull(dataflow, "dataflow must not be null");

        // Rule 1: Same variable → MUST_ALIAS
        if (arr1.equals(arr2)) {
            return AliasingResult.MUST_ALIAS;
        }

        // Remaining rules: trace origins and classify
        Optional<ArrayOrigin> origin1 = getArrayOrigin(arr1, dataflow);
        Optional<ArrayOrigin> origin2 = getArrayOrigin(arr2, dataflow);

        // If we can't trace origins, be conservative
        if (origin1.isEmpty() || origin2.isEmpty()) {
            return AliasingResult.MAY_ALIAS;
        }

        // Both origins are always present here: getArrayOrigin never returns empty, so the isEmpty
        // check above is never taken, and a name with no definition is read as a parameter.
        ArrayOrigin o1 = origin1.get();
        ArrayOrigin o2 = origin2.get();

        // Check if they have the same source
        if (o1.hasSameSource(o2)) {
            return AliasingResult.MAY_ALIAS;
        }

        // Both new allocations → separated
        if (o1.isNewAllocation() && o2.isNewAllocation()) {
            return AliasingResult.SEPARATED;
        }

        // Both parameters → treated as separate
        if (o1.isParameter() && o2.isParameter()) {
            // This rule is not sound: two parameters can receive the same array from the caller.
            // The result depends on the caller treating distinct parameters as separate.
            return AliasingResult.SEPARATED;  // Different parameters are likely separate
        }

        // Field vs anything → cannot be sure they don't alias externally
        if (o1.isField() || o2.isField()) {
            return AliasingResult.MAY_ALIAS;
        }

        // Method return vs anything → conservative (might be same return value)
        if (o1.isMethodReturn() || o2.isMethodReturn()) {
            return AliasingResult.MAY_ALIAS;
        }

        // One parameter, one new allocation → separated (allocation is fresh)
        if ((o1.isParameter() && o2.isNewAllocation()) || (o1.isNewAllocation() && o2.isParameter())) {
            return AliasingResult.SEPARATED;
        }

        // Default: be conservative
        return AliasingResult.MAY_ALIAS;
    }

    /**
     * Checks if two array variables may alias (convenience method).
     *
     * <p>Returns true if result is MUST_ALIAS or MAY_ALIAS; false if SEPARATED.</p>
     *
     * @param arr1     first array variable name
     * @param arr2     second array variable name
     * @param dataflow dataflow analysis result
     * @return true if result is MUST_ALIAS or MAY_ALIAS
     * @throws NullPointerException if arr1, arr2, or dataflow is null
     */
    public boolean mayAlias(@NonNull String arr1,
                            @NonNull String arr2,
                            @NonNull DataflowInfo dataflow) {
        AliasingResult result = checkAliasing(arr1, arr2, dataflow);
        // MUST_ALIAS counts as aliasing as well, so only SEPARATED gives false.
        return result == AliasingResult.MUST_ALIAS || result == AliasingResult.MAY_ALIAS;
    }

    /**
     * Checks if two array variables must alias (definitely the same array).
     *
     * <p>This is a strict check - only MUST_ALIAS results return true.
     * Use {@link #mayAlias} for conservative checks.</p>
     *
     * @param arr1     first array variable name
     * @param arr2     second array variable name
     * @param dataflow dataflow analysis result
     * @return true if result is MUST_ALIAS only
     * @throws NullPointerException if arr1, arr2, or dataflow is null
     */
    public boolean mustAlias(@NonNull String arr1,
                             @NonNull String arr2,
                             @NonNull DataflowInfo dataflow) {
        AliasingResult result = checkAliasing(arr1, arr2, dataflow);
        return result == AliasingResult.MUST_ALIAS;
    }

    /**
     * Analyzes all pairs of arrays for aliasing relationships.
     *
     * <p>Checks each pair (a1, a2), (a1, a3), ..., (a2, a3), ... and identifies
     * pairs that may alias.</p>
     *
     * @param arrays   collection of array variable names to analyze
     * @param dataflow dataflow analysis result
     * @return set of pairs that may alias (as map entries)
     * @throws NullPointerException if arrays or dataflow is null
     */
    public @NonNull Set<Map.Entry<String, String>> getAliasingPairs(
            @NonNull Collection<String> arrays,
            @NonNull DataflowInfo dataflow) {
        Objects.requireNonNull(arrays, "arrays must not be null");
        Objects.requireNonNull(dataflow, "dataflow must not be null");

        // An empty collection, or one with a single name, returns an empty set.
        Set<Map.Entry<String, String>> aliasingPairs = new HashSet<>();
        // Copying into an array fixes an order so that each unordered pair is checked once, with i
        // < j. Duplicate names in the collection are compared with each other and give MUST_ALIAS,
        // so they are reported as a pair.
        String[] arrayList = arrays.toArray(new String[0]);

        // Check all pairs
        for (int i = 0; i < arrayList.length; i++) {
            for (int j = i + 1; j < arrayList.length; j++) {
                String a1 = arrayList[i];
                String a2 = arrayList[j];

                if (mayAlias(a1, a2, dataflow)) {
                    // Each entry keeps the order in which the collection iterates, so (a1, a2) is
                    // stored without its mirror (a2, a1). Look-ups need to try both orders.
                    aliasingPairs.add(new AbstractMap.SimpleImmutableEntry<>(a1, a2));
                }
            }
        }

        return aliasingPairs;
    }

    /**
     * Extracts the origin of an array variable from dataflow information.
     *
     * <p>Classifies the definitions of the variable as (definitions that disagree give an unknown origin):</p>
     * <ul>
     *   <li>New allocation (new int[n])</li>
     *   <li>Parameter (no definition or no value)</li>
     *   <li>Field access (this.array or field)</li>
     *   <li>Method return (method call result)</li>
     *   <li>Assignment (assigned from another array)</li>
     * </ul>
     *
     * @param varName  array variable name
     * @param dataflow dataflow analysis
     * @return origin information
     */
    private @NonNull Optional<ArrayOrigin> getArrayOrigin(@NonNull String varName,
                                                          @NonNull DataflowInfo dataflow) {
        // Look for definitions of this variable
        Set<Definition> allDefs = dataflow.getAllDefinitions();
        // Every matching definition is classified. A variable with several definitions that do not
        // share the same kind and source, for example one reassigned in a branch, is unknown.
        ArrayOrigin found = null;
        for (Definition def : allDefs) {
            if (def.getVariableName().equals(varName)) {
                // Found a definition - classify it
                Optional<ExpressionTree> valueOpt = def.getValue();
                ArrayOrigin origin;
                if (valueOpt.isPresent()) {
                    origin = classifyOrigin(varName, valueOpt.get());
                } else {
                    // No value - treat as parameter
                    origin = ArrayOrigin.parameter(varName);
                }
                if (found == null) {
                    found = origin;
                } else if (found.kind != origin.kind || !Objects.equals(found.sourceVar, origin.sourceVar)) {
                    return Optional.of(ArrayOrigin.unknown(varName));
                }
            }
        }
        if (found != null) {
            return Optional.of(found);
        }

        // No definition found - treat as parameter
        return Optional.of(ArrayOrigin.parameter(varName));
    }

    /**
     * Classifies the origin of an array from its defining expression.
     *
     * @param varName array variable name
     * @param value   defining expression
     * @return classified origin
     */
    private @NonNull ArrayOrigin classifyOrigin(@NonNull String varName,
                                                @NonNull ExpressionTree value) {
        // Check what kind of expression this is
        if (value instanceof NewArrayTree) {
            return ArrayOrigin.newAllocation(varName);
        } else if (value instanceof IdentifierTree) {
            // Assignment from another variable: a2 = a1
            String sourceVar = ((IdentifierTree) value).getName().toString();
            return ArrayOrigin.assignedFrom(varName, sourceVar);
        } else if (value instanceof MemberSelectTree) {
            // Could be field access like this.array
            return ArrayOrigin.field(varName);
        } else if (value instanceof MethodInvocationTree) {
            // Method call result
            return ArrayOrigin.methodReturn(varName);
        } else if (value instanceof ArrayAccessTree) {
            // Element of an array of arrays
            return ArrayOrigin.methodReturn(varName);  // Conservative
        }

        // Unknown expression type - conservative
        return ArrayOrigin.unknown(varName);
    }

    /**
     * Represents the origin/allocation source of an array variable.
     *
     * <p>Forms a simplified points-to graph for aliasing analysis.</p>
     */
    static final class ArrayOrigin {
        private final String varName;
        private final OriginKind kind;
        private final String sourceVar;  // For ASSIGNED_FROM kind

        private enum OriginKind {
            NEW_ALLOCATION,   // new int[n]
            PARAMETER,        // method parameter
            FIELD,            // field or instance variable
            METHOD_RETURN,    // result of method call
            ASSIGNED_FROM,    // assigned from another variable
            UNKNOWN           // untracked expression
        }

        private ArrayOrigin(String varName, OriginKind kind, String sourceVar) {
            this.varName = varName;
            this.kind = kind;
            this.sourceVar = sourceVar;
        }

        static ArrayOrigin newAllocation(String varName) {
            return new ArrayOrigin(varName, OriginKind.NEW_ALLOCATION, null);
        }

        static ArrayOrigin parameter(String varName) {
            return new ArrayOrigin(varName, OriginKind.PARAMETER, null);
        }

        static ArrayOrigin field(String varName) {
            return new ArrayOrigin(varName, OriginKind.FIELD, null);
        }

        static ArrayOrigin methodReturn(String varName) {
            return new ArrayOrigin(varName, OriginKind.METHOD_RETURN, null);
        }

        static ArrayOrigin assignedFrom(String varName, String sourceVar) {
            return new ArrayOrigin(varName, OriginKind.ASSIGNED_FROM, sourceVar);
        }

        static ArrayOrigin unknown(String varName) {
            return new ArrayOrigin(varName, OriginKind.UNKNOWN, null);
        }

        boolean isNewAllocation() {
            return kind == OriginKind.NEW_ALLOCATION;
        }

        boolean isParameter() {
            return kind == OriginKind.PARAMETER;
        }

        boolean isField() {
            return kind == OriginKind.FIELD;
        }

        boolean isMethodReturn() {
            return kind == OriginKind.METHOD_RETURN;
        }

        boolean isUnknown() {
            return kind == OriginKind.UNKNOWN;
        }

        boolean hasSameSource(ArrayOrigin other) {
            // Both assigned from the same variable, or one assigned from the other
            if (kind == OriginKind.ASSIGNED_FROM && other.kind == OriginKind.ASSIGNED_FROM) {
                // Two copies of the same variable, such as "x = a; y = a", give equal sources
                // here. sourceVar is set for every ASSIGNED_FROM origin, so this and the two
                // checks below never dereference null.
                return Objects.equals(sourceVar, other.sourceVar);
            }
            // The one-way cases compare against the other's varName. For "a2 = a1", a2 has source
            // a1 and a1 is the other's name, so the pair may alias. Only one level is followed:
            // for "b = a; c = b", c's source is b, not a, so a and c give no match here.
            if (kind == OriginKind.ASSIGNED_FROM && sourceVar.equals(other.varName)) {
                return true;
            }
            if (other.kind == OriginKind.ASSIGNED_FROM && other.sourceVar.equals(varName)) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "ArrayOrigin{var=" + varName + ", kind=" + kind +
                    (sourceVar != null ? ", source=" + sourceVar : "") + "}";
        }
    }
}
