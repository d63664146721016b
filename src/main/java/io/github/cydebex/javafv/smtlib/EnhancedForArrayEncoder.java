package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.VariableTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.lang.model.type.ArrayType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Handles encoding of enhanced-for (for-each) loops over arrays to SMT-LIB formulas.
 *
 * <p>Supported patterns:
 * <ul>
 *   <li>{@code for (T elem : array)} - iterate over array elements</li>
 * </ul>
 *
 * <p>Each iteration generates bounds verification conditions (VCs) that ensure
 * the synthetic loop index stays within array bounds [0, length).
 *
 * <p><b>SMT-LIB2 Translation Strategy:</b><br>
 * The enhanced-for loop {@code for (T elem : arr)} is translated as a traditional
 * for loop with a synthetic index:
 * <ol>
 *   <li>Create synthetic index: {@code __iter_arr_<n>_idx :: Int}, numbered per loop</li>
 *   <li>Loop condition: {@code __iter_arr_<n>_idx >= 0 && __iter_arr_<n>_idx < arr_length}</li>
 *   <li>Element access: {@code elem_<n> := select(arr, __iter_arr_<n>_idx)}</li>
 *   <li>Loop increment: {@code __iter_arr_<n>_idx := __iter_arr_<n>_idx + 1}</li>
 *   <li>Verification condition: {@code 0 <= __iter_arr_<n>_idx < arr_length}</li>
 * </ol>
 *
 * <p><b>Integration with Existing Components:</b><br>
 * - Uses {@link ArrayBoundsVCGenerator} for bounds VC generation<br>
 * - Uses {@link ArrayTranslator} for SMT-LIB array access<br>
 *
 * <p><b>Thread Safety:</b><br>
 * This class is NOT thread-safe. Each encoding session should use a separate instance.
 *
 * @see ArrayBoundsVCGenerator
 * @see ArrayTranslator
 */
public final class EnhancedForArrayEncoder {

    /**
     * SMT-LIB builder for constructing expressions.
     */
    private final @NonNull SmtLibBuilder builder;

    /**
     * Bounds VC generator for array access verification.
     */
    private final @NonNull ArrayBoundsVCGenerator boundsVCGenerator;

    /**
     * Array translator for SMT-LIB array operations.
     */
    private final @NonNull ArrayTranslator arrayTranslator;

    /**
     * Synthetic variable name prefix for loop indices.
     */
    private static final String SYNTHETIC_INDEX_PREFIX = "__iter_";

    /**
     * Synthetic variable name suffix for loop indices.
     */
    private static final String SYNTHETIC_INDEX_SUFFIX = "_idx";

    /**
     * Counter for generating unique synthetic variable names.
     */
    private final @NonNull AtomicInteger syntheticCounter = new AtomicInteger(0);

    /**
     * Creates an enhanced-for loop encoder for array iteration.
     *
     * @param builder the SMT-LIB builder for term construction
     * @param boundsVCGenerator the bounds VC generator for safety checks
     * @param arrayTranslator the array translator for SMT-LIB array operations
     * @throws NullPointerException if any parameter is null
     */
    public EnhancedForArrayEncoder(
            @NonNull SmtLibBuilder builder,
            @NonNull ArrayBoundsVCGenerator boundsVCGenerator,
            @NonNull ArrayTranslator arrayTranslator) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.boundsVCGenerator = Objects.requireNonNull(boundsVCGenerator, "boundsVCGenerator must not be null");
        this.arrayTranslator = Objects.requireNonNull(arrayTranslator, "arrayTranslator must not be null");
    }

    /**
     * Convenience constructor that creates default bounds generator and translator.
     *
     * @param builder the SMT-LIB builder for term construction
     * @throws NullPointerException if builder is null
     */
    public EnhancedForArrayEncoder(@NonNull SmtLibBuilder builder) {
        // The two helpers below are built over the same builder, so every term and assertion ends
        // up in one builder.
        Objects.requireNonNull(builder, "builder must not be null");
        this.builder = builder;

        // Create default array translator
        this.arrayTranslator = new ArrayTranslator(builder);

        // Create default bounds VC generator
        this.boundsVCGenerator = new ArrayBoundsVCGenerator(builder);
    }

    /**
     * Creates a unique synthetic loop index variable name for an array.
     *
     * <p>Format: {@code __iter_<arrayName>_idx}
     *
     * @param arrayName the name of the array being iterated
     * @return the synthetic index variable name
     * @throws NullPointerException if arrayName is null
     * @throws IllegalArgumentException if arrayName is empty
     */
    public @NonNull String createSyntheticIndex(@NonNull String arrayName) {
        Objects.requireNonNull(arrayName, "arrayName must not be null");
        if (arrayName.isEmpty()) {
            throw new IllegalArgumentException("arrayName must not be empty");
        }
        // No counter is involved, so the same array name always yields the same index name.
        return SYNTHETIC_INDEX_PREFIX + arrayName + SYNTHETIC_INDEX_SUFFIX;
    }

    /**
     * Creates a unique synthetic loop index variable name using a counter.
     *
     * <p>Format: {@code __iter_array<counter>_idx}
     *
     * @return the synthetic index variable name
     */
    public @NonNull String createUniqueSyntheticIndex() {
        // The counter starts at 0 and is incremented before use, so the first name is
        // __iter_array1_idx, the next __iter_array2_idx.
        return SYNTHETIC_INDEX_PREFIX + "array" + syntheticCounter.incrementAndGet() + SYNTHETIC_INDEX_SUFFIX;
    }

    /**
     * Generates implicit bounds VCs for an enhanced-for loop over an array.
     *
     * <p>For each iteration, implicit VCs are generated to ensure:
     * <ul>
     *   <li>Lower bound: {@code 0 <= syntheticIndex}</li>
     *   <li>Upper bound: {@code syntheticIndex < arrayLength}</li>
     * </ul>
     *
     * @param arrayName the name of the array being iterated
     * @param syntheticIndex the synthetic loop index variable name
     * @return list of bounds verification conditions
     * @throws NullPointerException if any parameter is null
     * @throws IllegalArgumentException if any string is empty
     */
    public @NonNull List<SmtLibTerm> generateImplicitBoundsVCs(
            @NonNull String arrayName,
            @NonNull String syntheticIndex) {
        Objects.requireNonNull(arrayName, "arrayName must not be null");
        Objects.requireNonNull(syntheticIndex, "syntheticIndex must not be null");
        if (arrayName.isEmpty()) {
            throw new IllegalArgumentException("arrayName must not be empty");
        }
        if (syntheticIndex.isEmpty()) {
            throw new IllegalArgumentException("syntheticIndex must not be empty");
        }

        // Capacity 2 matches the two VCs below; the list is always returned with the lower bound
        // first and the upper bound second.
        final List<SmtLibTerm> vcs = new ArrayList<>(2);

        // Create index variable term
        SmtLibTerm indexTerm = SmtLibTerm.variable(syntheticIndex, SmtLibSort.INT);

        // VC 1: syntheticIndex >= 0 (lower bound)
        SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);
        // The array is always typed Int-to-Int here, whatever the real element sort; only the
        // length term is used, so the element sort does not affect the bound.
        SmtLibTerm arrayTerm = SmtLibTerm.variable(arrayName, SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT));
        // The length term is built before either bound so both VCs refer to the same array
        // variable; only the upper bound uses it.
        SmtLibTerm lengthTerm = arrayTranslator.getArrayLength(arrayTerm);
        SmtLibTerm lowerBound = builder.mkGe(indexTerm, zero);
        vcs.add(lowerBound);

        // VC 2: syntheticIndex < length (upper bound)
        SmtLibTerm upperBound = builder.mkLt(indexTerm, lengthTerm);
        vcs.add(upperBound);

        return vcs;
    }

    /**
     * Generates a combined bounds verification condition.
     *
     * <p>Creates a single expression that checks both bounds:
     * <pre>
     *   (and (>= syntheticIndex 0) (< syntheticIndex (length array)))
     * </pre>
     *
     * @param arrayName the name of the array being iterated
     * @param syntheticIndex the synthetic loop index variable name
     * @return the combined bounds verification condition
     * @throws NullPointerException if any parameter is null
     * @throws IllegalArgumentException if any string is empty
     */
    public @NonNull SmtLibTerm generateCombinedBoundsVC(
            @NonNull String arrayName,
            @NonNull String syntheticIndex) {
        Objects.requireNonNull(arrayName, "arrayName must not be null");
        Objects.requireNonNull(syntheticIndex, "syntheticIndex must not be null");
        if (arrayName.isEmpty()) {
            throw new IllegalArgumentException("arrayName must not be empty");
        }
        if (syntheticIndex.isEmpty()) {
            throw new IllegalArgumentException("syntheticIndex must not be empty");
        }

        // Create index variable term
        SmtLibTerm indexTerm = SmtLibTerm.variable(syntheticIndex, SmtLibSort.INT);

        // Create array length term
        SmtLibTerm arrayTerm = SmtLibTerm.variable(arrayName, SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT));
        // As in generateImplicitBoundsVCs, the array is typed Int-to-Int for the length term.
        SmtLibTerm lengthTerm = arrayTranslator.getArrayLength(arrayTerm);

        // Generate full bounds check delegating to VC generator
        return boundsVCGenerator.generateFullBoundsCheck(indexTerm, lengthTerm);
    }

    /**
     * Translates array element access for the current iteration.
     *
     * <p>Generates SMT-LIB expression: {@code (select array syntheticIndex)}
     *
     * @param arrayName the name of the array being iterated
     * @param syntheticIndex the synthetic loop index variable name
     * @param elementSort the sort of array elements
     * @return the array access expression
     * @throws NullPointerException if any parameter is null
     * @throws IllegalArgumentException if any string is empty
     */
    public @NonNull SmtLibTerm getElementAccess(
            @NonNull String arrayName,
            @NonNull String syntheticIndex,
            @NonNull SmtLibSort elementSort) {
        Objects.requireNonNull(arrayName, "arrayName must not be null");
        Objects.requireNonNull(syntheticIndex, "syntheticIndex must not be null");
        Objects.requireNonNull(elementSort, "elementSort must not be null");
        if (arrayName.isEmpty()) {
            throw new IllegalArgumentException("arrayName must not be empty");
        }
        if (syntheticIndex.isEmpty()) {
            throw new IllegalArgumentException("syntheticIndex must not be empty");
        }

        // Create array sort
        SmtLibSort arraySort = SmtLibSort.array(SmtLibSort.INT, elementSort);
        SmtLibTerm arrayTerm = SmtLibTerm.variable(arrayName, arraySort);

        // Create index term
        SmtLibTerm indexTerm = SmtLibTerm.variable(syntheticIndex, SmtLibSort.INT);

        // Use ArrayTranslator to generate select expression
        return arrayTranslator.translateAccess(arrayTerm, indexTerm);
    }

    /**
     * Generates element assignment for the loop variable.
     *
     * <p>Generates SMT-LIB expression: {@code (= elementVar (select array syntheticIndex))}
     *
     * @param arrayName the name of the array being iterated
     * @param syntheticIndex the synthetic loop index variable name
     * @param elementVarName the name of the loop element variable
     * @param elementSort the sort of array elements
     * @return the element assignment expression
     * @throws NullPointerException if any parameter is null
     * @throws IllegalArgumentException if any string is empty
     */
    public @NonNull SmtLibTerm generateElementAssignment(
            @NonNull String arrayName,
            @NonNull String syntheticIndex,
            @NonNull String elementVarName,
            @NonNull SmtLibSort elementSort) {
        Objects.requireNonNull(arrayName, "arrayName must not be null");
        Objects.requireNonNull(syntheticIndex, "syntheticIndex must not be null");
        Objects.requireNonNull(elementVarName, "elementVarName must not be null");
        Objects.requireNonNull(elementSort, "elementSort must not be null");
        if (arrayName.isEmpty()) {
            throw new IllegalArgumentException("arrayName must not be empty");
        }
        if (syntheticIndex.isEmpty()) {
            throw new IllegalArgumentException("syntheticIndex must not be empty");
        }
        if (elementVarName.isEmpty()) {
            throw new IllegalArgumentException("elementVarName must not be empty");
        }

        // Create element variable term
        SmtLibTerm elementVar = SmtLibTerm.variable(elementVarName, elementSort);

        // Create array access expression
        SmtLibTerm access = getElementAccess(arrayName, syntheticIndex, elementSort);

        // Create equality
        return builder.mkEq(elementVar, access);
    }

    /**
     * Checks if an enhanced-for loop iterates over an array.
     *
     * <p>This method examines the form of the loop expression to guess whether
     * the loop iterates over an array (vs. a collection).
     *
     * @param loop the enhanced-for loop to check
     * @param types the Types utility for type checking
     * @return true if the loop likely iterates over an array
     * @throws NullPointerException if any parameter is null
     */
    public boolean isArrayEnhancedFor(
            @NonNull EnhancedForLoopTree loop,
            @NonNull Types types) {
        Objects.requireNonNull(loop, "loop must not be null");
        Objects.requireNonNull(types, "types must not be null");

        // Only the syntactic form of the expression is inspected; the Types argument is checked
        // for null but not otherwise used.
        ExpressionTree expression = loop.getExpression();

        // Check if expression is likely an array reference
        return isLikelyArrayExpression(expression);
    }

    /**
     * Checks if a type mirror represents an array type.
     *
     * @param expressionType the type mirror to check
     * @return true if the type is an array type
     * @throws NullPointerException if expressionType is null
     */
    public boolean isArrayType(@NonNull TypeMirror expressionType) {
        Objects.requireNonNull(expressionType, "expressionType must not be null");

        // Check if it's an array type
        return expressionType.getKind() == TypeKind.ARRAY;
    }

    /**
     * Extracts the component type from an array type mirror.
     *
     * @param arrayType the array type mirror
     * @return the component type (element type)
     * @throws NullPointerException if arrayType is null
     * @throws IllegalArgumentException if arrayType is not an array type
     */
    public @NonNull TypeMirror getArrayComponentType(@NonNull TypeMirror arrayType) {
        Objects.requireNonNull(arrayType, "arrayType must not be null");

        if (arrayType.getKind() != TypeKind.ARRAY) {
            throw new IllegalArgumentException("Expected array type, got: " + arrayType.getKind());
        }

        // The cast holds because the kind was checked to be ARRAY just above.
        return ((ArrayType) arrayType).getComponentType();
    }

    /**
     * Encodes an enhanced-for loop to SMT-LIB formulas.
     *
     * <p>This is the main entry point for encoding an enhanced-for loop.
     *
     * @param loop the enhanced-for loop to encode
     * @param elementSort the sort of array elements
     * @return the loop index variable name
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull String encodeEnhancedFor(
            @NonNull EnhancedForLoopTree loop,
            @NonNull SmtLibSort elementSort) {
        Objects.requireNonNull(loop, "loop must not be null");
        Objects.requireNonNull(elementSort, "elementSort must not be null");

        // Extract array name from expression
        String arrayName = extractArrayName(loop.getExpression());
        if (arrayName == null) {
            // If we can't extract the name, use a synthetic name
            arrayName = "array" + syntheticCounter.incrementAndGet();
        }

        // Extract loop variable name
        VariableTree variable = loop.getVariable();
        // The loop variable's simple name, numbered per loop, becomes the element variable in the
        // assertion, so two loops with the same variable name do not share one SMT variable.
        int loopNumber = syntheticCounter.incrementAndGet();
        String elementVarName = variable.getName() + "_" + loopNumber;

        // Create synthetic index, numbered per loop too, so two loops over one array neither declare
        // the same index twice nor read the same element
        String syntheticIndex = createSyntheticIndex(arrayName + "_" + loopNumber);
        // The index constant is declared before any assert that mentions it, so the emitted script
        // names it before use.
        this.builder.declareConst(syntheticIndex, SmtLibSort.INT);

        // Add comment for debugging
        this.builder.comment("Enhanced-for: for (" + elementVarName + " : " + arrayName + ")");

        // Generate and add bounds VCs
        List<SmtLibTerm> boundsVCs = generateImplicitBoundsVCs(arrayName, syntheticIndex);
        // Each bound is asserted as a separate fact rather than one conjunction; together they
        // restrict the index to [0, length).
        for (SmtLibTerm vc : boundsVCs) {
            this.builder.addAssert(vc);
        }

        // Generate and add element assignment
        SmtLibTerm assignment = generateElementAssignment(arrayName, syntheticIndex, elementVarName, elementSort);
        // The element assertion comes after the bounds, tying the loop variable to the select at
        // an index already constrained to lie within the array.
        this.builder.addAssert(assignment);

        // The returned index name is the handle callers pass to generateLoopInvariant,
        // generateLoopInitialization and generateLoopIncrement for this loop.
        return syntheticIndex;
    }

    /**
     * Generates a loop invariant for the enhanced-for loop.
     *
     * <p>The invariant ensures the synthetic index stays within valid bounds
     * throughout loop execution.
     *
     * @param arrayName the name of the array being iterated
     * @param syntheticIndex the synthetic loop index variable name
     * @return the loop invariant term
     * @throws NullPointerException if any parameter is null
     * @throws IllegalArgumentException if any string is empty
     */
    public @NonNull SmtLibTerm generateLoopInvariant(
            @NonNull String arrayName,
            @NonNull String syntheticIndex) {
        Objects.requireNonNull(arrayName, "arrayName must not be null");
        Objects.requireNonNull(syntheticIndex, "syntheticIndex must not be null");

        // Invariant: 0 <= syntheticIndex < length
        return generateCombinedBoundsVC(arrayName, syntheticIndex);
    }

    /**
     * Generates loop initialization condition.
     *
     * <p>Ensures the synthetic index starts at 0.
     *
     * @param syntheticIndex the synthetic loop index variable name
     * @return the initialization condition
     * @throws NullPointerException if syntheticIndex is null
     */
    public @NonNull SmtLibTerm generateLoopInitialization(@NonNull String syntheticIndex) {
        Objects.requireNonNull(syntheticIndex, "syntheticIndex must not be null");

        // No empty-name check is made here, so an empty index name is passed through as given.
        SmtLibTerm indexTerm = SmtLibTerm.variable(syntheticIndex, SmtLibSort.INT);
        SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);

        return builder.mkEq(indexTerm, zero);
    }

    /**
     * Generates loop increment.
     *
     * <p>Ensures the synthetic index increases by 1 each iteration.
     *
     * @param syntheticIndex the synthetic loop index variable name
     * @param syntheticIndexNext the next index variable name
     * @return the increment expression
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull SmtLibTerm generateLoopIncrement(
            @NonNull String syntheticIndex,
            @NonNull String syntheticIndexNext) {
        Objects.requireNonNull(syntheticIndex, "syntheticIndex must not be null");
        Objects.requireNonNull(syntheticIndexNext, "syntheticIndexNext must not be null");

        SmtLibTerm indexTerm = SmtLibTerm.variable(syntheticIndex, SmtLibSort.INT);
        SmtLibTerm indexNextTerm = SmtLibTerm.variable(syntheticIndexNext, SmtLibSort.INT);
        SmtLibTerm one = SmtLibTerm.constant("1", SmtLibSort.INT);

        // Create: (+ syntheticIndex 1)
        SmtLibTerm increment = builder.mkAdd(indexTerm, one);

        // Create: (= syntheticIndexNext (+ syntheticIndex 1))
        return builder.mkEq(indexNextTerm, increment);
    }

    // ========== Private Helper Methods ==========

    /**
     * Extracts the array name from an enhanced-for loop expression.
     *
     * <p>Handles these expression types:
     * <ul>
     *   <li>Simple identifiers: {@code arr}</li>
     *   <li>Field accesses: {@code this.arr}</li>
     * </ul>
     *
     * @param expr the enhanced-for loop expression
     * @return the array name, or null if it cannot be extracted
     */
    private @Nullable String extractArrayName(@NonNull ExpressionTree expr) {
        if (expr instanceof IdentifierTree) {
            IdentifierTree identifier = (IdentifierTree) expr;
            // A plain identifier is used as-is, so for (x : arr) gives the index name
            // __iter_arr_<n>_idx.
            return identifier.getName().toString();
        } else if (expr instanceof MemberSelectTree) {
            MemberSelectTree memberSelect = (MemberSelectTree) expr;
            // For field access like this.arr, extract full name
            return memberSelect.getExpression().toString() + "_" + memberSelect.getIdentifier();
        }
        // For more complex expressions, return null
        return null;
    }

    /**
     * Checks if an expression is likely an array reference.
     *
     * <p>This is a heuristic check based on expression type.
     *
     * @param expr the expression to check
     * @return true if the expression is likely an array
     */
    private boolean isLikelyArrayExpression(@NonNull ExpressionTree expr) {
        // Simple heuristic: check if it's not a method call or complex expression
        if (expr instanceof IdentifierTree) {
            // Any identifier or member select passes, including ones of collection type; this
            // check does not look at the declared type.
            return true; // Simple identifier - likely a variable
        }
        if (expr instanceof MemberSelectTree) {
            return true; // Field access - likely a field
        }
        // Allow NewArrayTree explicitly
        if (expr instanceof NewArrayTree) {
            // An array creation expression counts as an array here even though extractArrayName
            // returns null for it, so encodeEnhancedFor then falls back to a numbered name.
            return true;
        }

        // Other complex expressions are not treated as arrays
        return false;
    }

    /**
     * Gets the SMT-LIB builder.
     *
     * @return the builder
     */
    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    /**
     * Gets the bounds VC generator.
     *
     * @return the bounds VC generator
     */
    public @NonNull ArrayBoundsVCGenerator getBoundsVCGenerator() {
        return boundsVCGenerator;
    }

    /**
     * Gets the array translator.
     *
     * @return the array translator
     */
    public @NonNull ArrayTranslator getArrayTranslator() {
        return arrayTranslator;
    }
}
