package io.github.cydebex.javafv.smtlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * SMT-LIB encoder for multi-dimensional arrays.
 *
 * <p>Builds on {@link ArrayTranslator} to support multi-dimensional arrays
 * using nested select/store operations, with separate arrays for tracking
 * row lengths and enabling per-dimension bounds checking.
 *
 * <p><b>Array Sort Representation:</b>
 * <ul>
 *   <li><b>1D array:</b> {@code (Array Int T)}</li>
 *   <li><b>ND array:</b> {@code (Array Int (Array Int T))} (nested)</li>
 * </ul>
 *
 * <p><b>Length Arrays:</b>
 * <ul>
 *   <li>Outer length: {@code (declare-const board_length Int)}</li>
 *   <li>Row lengths: {@code (declare-const board_row_lengths (Array Int Int))}</li>
 *   <li>Nested row lengths: {@code (declare-const board_row_lengths_2 (Array Int (Array Int Int)))}</li>
 * </ul>
 *
 * <p><b>Example: 2D Array Access</b>
 * <pre>{@code
 * // Java: board[i][j]
 * // SMT-LIB: (select (select board i) j)
 *
 * MultiDimensionalArrayEncoder encoder = new MultiDimensionalArrayEncoder(
 *     builder, arrayTranslator);
 * SmtLibTerm access = encoder.encodeMultiDimAccess("board", indices, elemSort);
 * // Returns: (select (select board i) j)
 * }</pre>
 *
 * <p><b>Example: 2D Array Bounds Checking</b>
 * <pre>{@code
 * // Java: board[i][j]
 * List<SmtLibTerm> vcs = encoder.generateMultiDimBoundsVCs("board", indices);
 * // Returns one bounds check per dimension:
 * //   i against board_length,
 * //   j against (select board_row_lengths i)
 * }</pre>
 *
 * <p><b>Thread Safety:</b> This class holds no mutable state of its own.
 */
public final class MultiDimensionalArrayEncoder {

    private final SmtLibBuilder builder;
    private final ArrayTranslator arrayTranslator;

    /**
     * Naming convention for length arrays:
     * - Outer length: "{array_name}_length"
     * - Row lengths: "{array_name}_row_lengths"
     * - Nested row lengths: "{array_name}_row_lengths_{depth}"
     */
    private static final String ROW_LENGTHS_SUFFIX = "_row_lengths";
    private static final String LENGTH_SUFFIX = "_length";

    /**
     * Creates a new multi-dimensional array encoder.
     *
     * @param builder the SMT-LIB builder for generating terms
     * @param arrayTranslator the base array translator for 1D operations
     * @throws NullPointerException if builder or arrayTranslator is null
     */
    public MultiDimensionalArrayEncoder(
            @NonNull SmtLibBuilder builder,
            @NonNull ArrayTranslator arrayTranslator) {
        this.builder = Objects.requireNonNull(builder, "builder");
        this.arrayTranslator = Objects.requireNonNull(arrayTranslator, "arrayTranslator");
    }

    /**
     * Builds the SMT-LIB sort for a multi-dimensional array.
     *
     * <p>The sort is constructed by nesting array sorts:
     * <ul>
     *   <li>1D: {@code (Array Int T)}</li>
     *   <li>2D: {@code (Array Int (Array Int T))}</li>
     *   <li>3D: {@code (Array Int (Array Int (Array Int T)))}</li>
     * </ul>
     *
     * @param elementSort the sort of innermost array elements
     * @param dimensions the number of dimensions (must be positive)
     * @return the multi-dimensional array sort
     * @throws NullPointerException if elementSort is null
     * @throws IllegalArgumentException if dimensions is not positive
     */
    public @NonNull SmtLibSort buildMultiDimArraySort(
            @NonNull SmtLibSort elementSort, int dimensions) {
        Objects.requireNonNull(elementSort, "elementSort");
        if (dimensions <= 0) {
            throw new IllegalArgumentException("dimensions must be positive: " + dimensions);
        }

        // Build from innermost to outermost
        SmtLibSort result = elementSort;
        // Each pass wraps the previous sort as the element of a new Int-indexed array, so the
        // element sort ends up innermost: two passes over Bool give (Array Int (Array Int Bool)).
        for (int i = 0; i < dimensions; i++) {
            result = SmtLibSort.array(SmtLibSort.INT, result);
        }

        return result;
    }

    /**
     * Encodes a multi-dimensional array access as nested select operations.
     *
     * <p>The access is generated as:
     * {@code (select (select ... (select array idx0) idx1) ... idxN)}
     *
     * <p>For 2D access {@code board[i][j]}:
     * {@code (select (select board i) j)}
     *
     * @param arrayName the array variable name
     * @param indices the list of index terms (must not be empty)
     * @param elementSort the element sort in the array
     * @return the SMT-LIB term for the array access
     * @throws NullPointerException if arrayName, indices, or elementSort is null
     * @throws IllegalArgumentException if indices is empty
     */
    public @NonNull SmtLibTerm encodeMultiDimAccess(
            @NonNull String arrayName,
            @NonNull List<SmtLibTerm> indices,
            @NonNull SmtLibSort elementSort) {
        Objects.requireNonNull(arrayName, "arrayName");
        Objects.requireNonNull(indices, "indices");
        Objects.requireNonNull(elementSort, "elementSort");

        if (indices.isEmpty()) {
            throw new IllegalArgumentException("indices must not be empty");
        }

        // Build the multi-dimensional array sort
        final int dimensions = indices.size();
        // The array's sort depth is taken from the number of indices, so an access with fewer
        // indices than the declared rank yields a variable with a different sort under the same
        // name.
        SmtLibSort arraySort = buildMultiDimArraySort(elementSort, dimensions);

        // Start with the array variable
        SmtLibTerm current = SmtLibTerm.variable(arrayName, arraySort);

        // Apply nested select operations
        for (SmtLibTerm index : indices) {
            // Each select peels one array level off the current term, so after the last index the
            // term has the element sort; the index order is outermost first.
            current = arrayTranslator.translateAccess(current, index);
        }

        return current;
    }

    /**
     * Encodes a multi-dimensional array assignment using nested store operations.
     *
     * <p>The assignment is generated as nested select-then-store:
     * <ol>
     *   <li>Select intermediate arrays: {@code arr1 = (select arr indices[0])}</li>
     *   <li>Select deeper levels for all but last index</li>
     *   <li>Store value at final level</li>
     *   <li>Recursively store back up to the root</li>
     * </ol>
     *
     * <p>For 2D assignment {@code board[i][j] = v}:
     * <pre>
     *   row_i = (select board i)
     *   row_i' = (store row_i j v)
     *   board' = (store board i row_i')
     * </pre>
     *
     * @param arrayName the array variable name
     * @param indices the list of index terms (must not be empty)
     * @param value the value to store at the final index
     * @return the updated array term
     * @throws NullPointerException if any parameter is null
     * @throws IllegalArgumentException if indices is empty
     */
    public @NonNull SmtLibTerm encodeMultiDimAssignment(
            @NonNull String arrayName,
            @NonNull List<SmtLibTerm> indices,
            @NonNull SmtLibTerm value) {
        Objects.requireNonNull(arrayName, "arrayName");
        Objects.requireNonNull(indices, "indices");
        Objects.requireNonNull(value, "value");

        if (indices.isEmpty()) {
            throw new IllegalArgumentException("indices must not be empty");
        }

        // Build the multi-dimensional array sort
        final SmtLibSort elementSort = value.getSort();
        final int dimensions = indices.size();
        // The element sort comes from the value, so storing a value whose sort differs from the
        // array's real element sort gives the array variable a mismatched sort.
        SmtLibSort arraySort = buildMultiDimArraySort(elementSort, dimensions);

        // Start with the array variable
        SmtLibTerm array = SmtLibTerm.variable(arrayName, arraySort);

        // Build nested assignment from innermost to outermost
        return encodeAssignmentRecursive(array, indices, value, 0);
    }

    /**
     * Recursively encodes nested assignment operations.
     *
     * @param array the array at the current level
     * @param indices all indices
     * @param value the final value to store
     * @param depth the current depth (0 = outermost)
     * @return the updated array
     */
    private @NonNull SmtLibTerm encodeAssignmentRecursive(
            @NonNull SmtLibTerm array,
            @NonNull List<SmtLibTerm> indices,
            @NonNull SmtLibTerm value,
            int depth) {
        final SmtLibTerm index = indices.get(depth);

        // Base case: last index - just store the value
        if (depth == indices.size() - 1) {
            // At the last index the value is stored directly into the innermost array; with a
            // single index this is the only step, a plain one-dimensional store.
            return arrayTranslator.translateAssignment(array, index, value);
        }

        // Recursive case: select inner array, recurse, store result
        SmtLibTerm inner = arrayTranslator.translateAccess(array, index);
        // The inner array is selected from the unchanged outer array before the recursive store,
        // so the row being updated is the original row, not an already-updated one.
        SmtLibTerm updatedInner = encodeAssignmentRecursive(inner, indices, value, depth + 1);
        // The updated inner array is stored back under the same index, rebuilding each enclosing
        // level so the result has the root array's sort. For three indices this nests three stores
        // around two selects.
        return arrayTranslator.translateAssignment(array, index, updatedInner);
    }

    /**
     * Generates bounds checking verification conditions for a multi-dimensional array access.
     *
     * <p>Generates a separate bounds check for each dimension, against:
     * <pre>
     * idx0: outer_length
     * idx1: (select row_lengths idx0)
     * idx2: (select (select row_lengths_2 idx0) idx1)
     * </pre>
     *
     * @param arrayName the array variable name
     * @param indices the list of index terms (must not be empty)
     * @return list of bounds checks, one per dimension
     * @throws NullPointerException if arrayName or indices is null
     * @throws IllegalArgumentException if indices is empty
     */
    public @NonNull List<SmtLibTerm> generateMultiDimBoundsVCs(
            @NonNull String arrayName,
            @NonNull List<SmtLibTerm> indices) {
        Objects.requireNonNull(arrayName, "arrayName");
        Objects.requireNonNull(indices, "indices");

        if (indices.isEmpty()) {
            throw new IllegalArgumentException("indices must not be empty");
        }

        List<SmtLibTerm> boundsChecks = new ArrayList<>();

        for (int dim = 0; dim < indices.size(); dim++) {
            SmtLibTerm index = indices.get(dim);
            // The prefix view holds only the indices before this dimension: empty for dim 0, one
            // index for dim 1, and so on, matching what the private row-length overload reads.
            SmtLibTerm length = getRowLength(arrayName, indices.subList(0, dim), dim);

            // Check the index against the length of this dimension
            SmtLibTerm boundsCheck = arrayTranslator.generateBoundsCheck(index, length);
            boundsChecks.add(boundsCheck);
        }

        // One check per index, in index order; the returned list is read-only.
        return Collections.unmodifiableList(boundsChecks);
    }

    /**
     * Gets the outer length variable for a multi-dimensional array.
     *
     * @param arrayName the array variable name
     * @return the outer length variable term
     * @throws NullPointerException if arrayName is null
     */
    public @NonNull SmtLibTerm getOuterLength(@NonNull String arrayName) {
        Objects.requireNonNull(arrayName, "arrayName");
        return SmtLibTerm.variable(arrayName + LENGTH_SUFFIX, SmtLibSort.INT);
    }

    /**
     * Gets the row length for a specific outer index.
     *
     * <p>Returns {@code (select row_lengths outerIndex)}
     *
     * @param arrayName the array variable name
     * @param outerIndex the outer index term
     * @param dimension the dimension level (0 = outermost)
     * @return the row length term
     * @throws NullPointerException if arrayName is null
     * @throws IllegalArgumentException if dimension is negative
     */
    public @NonNull SmtLibTerm getRowLength(
            @NonNull String arrayName,
            @NonNull SmtLibTerm outerIndex,
            int dimension) {
        Objects.requireNonNull(arrayName, "arrayName");
        if (dimension < 0) {
            throw new IllegalArgumentException("dimension must be non-negative: " + dimension);
        }

        // Dimension 0 has no row-lengths array and uses the outer length variable, so the index
        // term is ignored here.
        if (dimension == 0) {
            return getOuterLength(arrayName);
        }

        // Get the row lengths array for this dimension
        String rowLengthsName = getRowLengthsArrayName(arrayName, dimension);
        // This overload selects only once, so for dimension 2 or higher it returns an inner array
        // of lengths, not an Int length.
        SmtLibSort rowLengthsSort = buildRowLengthsSort(dimension);
        SmtLibTerm rowLengths = SmtLibTerm.variable(rowLengthsName, rowLengthsSort);

        // Select the length for this row
        return builder.mkSelect(rowLengths, outerIndex);
    }

    /**
     * Gets the row length for a specific path of indices.
     *
     * @param arrayName the array variable name
     * @param precedingIndices the list of indices before the target dimension
     * @param dimension the target dimension
     * @return the row length term
     */
    private @NonNull SmtLibTerm getRowLength(
            @NonNull String arrayName,
            @NonNull List<SmtLibTerm> precedingIndices,
            int dimension) {
        if (dimension == 0) {
            return getOuterLength(arrayName);
        }

        // Dimension 1 uses the plain "_row_lengths" name with a one-level Int-to-Int array, so one
        // select with the outer index gives an Int.
        if (dimension == 1) {
            // Simple case: use row_lengths array
            String rowLengthsName = getRowLengthsArrayName(arrayName, 1);
            SmtLibTerm rowLengths = SmtLibTerm.variable(rowLengthsName,
                SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT));
            return builder.mkSelect(rowLengths, precedingIndices.get(0));
        }

        // N-D case: navigate through nested row_lengths arrays
        String rowLengthsName = getRowLengthsArrayName(arrayName, dimension);
        // The row-lengths sort has exactly as many levels as the dimension, so selecting with
        // every preceding index (dimension of them) reduces it to Int. For dimension 2 the selects
        // are idx0 then idx1 on "_row_lengths_2".
        SmtLibSort rowLengthsSort = buildRowLengthsSort(dimension);
        SmtLibTerm result = SmtLibTerm.variable(rowLengthsName, rowLengthsSort);

        // Select through each preceding index
        for (int i = 0; i < dimension; i++) {
            // The list must hold at least dimension entries or get throws
            // IndexOutOfBoundsException; the bounds loop passes exactly that many.
            result = builder.mkSelect(result, precedingIndices.get(i));
        }

        return result;
    }

    /**
     * Gets the name of the row lengths array for a given dimension.
     *
     * @param arrayName the base array name
     * @param dimension the dimension level (1 = first row lengths, 2 = nested, etc.)
     * @return the row lengths array variable name
     */
    private @NonNull String getRowLengthsArrayName(@NonNull String arrayName, int dimension) {
        if (dimension == 1) {
            return arrayName + ROW_LENGTHS_SUFFIX;
        }
        // Dimensions 2 and up get a numeric suffix, for example board_row_lengths_2, while
        // dimension 1 has none.
        return arrayName + ROW_LENGTHS_SUFFIX + "_" + dimension;
    }

    /**
     * Builds the sort for a row lengths array at a given dimension.
     *
     * <p>Row lengths sorts by depth:
     * <ul>
     *   <li>1D: {@code (Array Int Int)}</li>
     *   <li>2D: {@code (Array Int (Array Int Int))}</li>
     *   <li>3D: {@code (Array Int (Array Int (Array Int Int)))}</li>
     * </ul>
     *
     * @param dimension the dimension level
     * @return the row lengths sort
     */
    private @NonNull SmtLibSort buildRowLengthsSort(int dimension) {
        SmtLibSort result = SmtLibSort.INT;

        // One array level per dimension around Int: dimension 1 gives (Array Int Int) and
        // dimension 2 gives (Array Int (Array Int Int)).
        for (int i = 0; i < dimension; i++) {
            result = SmtLibSort.array(SmtLibSort.INT, result);
        }

        return result;
    }
}
