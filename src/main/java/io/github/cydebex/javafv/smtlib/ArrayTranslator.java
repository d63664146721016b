package io.github.cydebex.javafv.smtlib;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Translator for array operations to SMT-LIB2 terms.
 *
 * <p>Converts Java array access/assignment patterns into SMT-LIB2 array theory operations:
 * <ul>
 *   <li><b>Array Access:</b> {@code arr[i]} → {@code (select arr i)}</li>
 *   <li><b>Array Assignment:</b> {@code arr[i] = v} → {@code (store arr i v)}</li>
 *   <li><b>Bounds Checking:</b> Generate VCs for {@code 0 <= index < length}</li>
 * </ul>
 *
 * <p><b>Integration with SmtLibBuilder:</b>
 * This translator uses {@link SmtLibBuilder} to construct array terms and VCs.
 *
 * <p><b>Example Usage:</b>
 * <pre>
 * ArrayTranslator translator = new ArrayTranslator(builder);
 *
 * // Array access: arr[i]
 * SmtLibTerm arr = SmtLibTerm.variable("arr", SmtLibSort.array(INT, INT));
 * SmtLibTerm i = SmtLibTerm.variable("i", INT);
 * SmtLibTerm result = translator.translateAccess(arr, i);
 * // Result: (select arr i)
 *
 * // Array assignment: arr[i] = v
 * SmtLibTerm v = SmtLibTerm.variable("v", INT);
 * SmtLibTerm newArr = translator.translateAssignment(arr, i, v);
 * // Result: (store arr i v)
 *
 * // Generate bounds check VC
 * SmtLibTerm length = SmtLibTerm.variable("arr_length", INT);
 * SmtLibTerm boundsVC = translator.generateBoundsCheck(i, length);
 * // Result: (and (>= i 0) (< i arr_length))
 * </pre>
 *
 * <p>Thread-safety: NOT thread-safe. External synchronization required.
 *
 * @see SmtLibBuilder
 */
public final class ArrayTranslator {

    /** SMT-LIB2 builder for term construction. */
    private final SmtLibBuilder builder;

    /**
     * Creates a new ArrayTranslator with the specified builder.
     *
     * @param builder the SMT-LIB2 builder to use, must not be null
     * @throws NullPointerException if builder is null
     */
    public ArrayTranslator(@NonNull SmtLibBuilder builder) {
        this.builder = Objects.requireNonNull(builder, "builder");
    }

    /**
     * Translate array access: {@code arr[index]} → {@code (select arr index)}.
     *
     * <p>Example:
     * <pre>
     * SmtLibTerm arr = SmtLibTerm.variable("arr", SmtLibSort.array(INT, INT));
     * SmtLibTerm i = SmtLibTerm.variable("i", INT);
     * SmtLibTerm result = translator.translateAccess(arr, i);
     * // Result: (select arr i)
     * </pre>
     *
     * @param array the array term, must not be null
     * @param index the index term, must not be null
     * @return the select term
     * @throws NullPointerException if array or index is null
     */
    public @NonNull SmtLibTerm translateAccess(@NonNull SmtLibTerm array, @NonNull SmtLibTerm index) {
        Objects.requireNonNull(array, "array");
        Objects.requireNonNull(index, "index");

        return builder.mkSelect(array, index);
    }

    /**
     * Translate array access with automatic bounds checking.
     *
     * <p>This method generates both the select term and a bounds safety VC.
     * The VC is checked in the builder's script: its negation is asserted and checked in its own
     * push/pop frame, and the condition is assumed after it.
     *
     * <p>Example:
     * <pre>
     * SmtLibTerm arr = SmtLibTerm.variable("arr", SmtLibSort.array(INT, INT));
     * SmtLibTerm i = SmtLibTerm.variable("i", INT);
     * SmtLibTerm length = SmtLibTerm.variable("arr_length", INT);
     *
     * SmtLibTerm result = translator.translateAccess(arr, i, length);
     * // Result: (select arr i)
     * // Also adds: (push 1) (assert (not (and (>= i 0) (< i arr_length)))) (check-sat) (pop 1)
     * //            (assert (and (>= i 0) (< i arr_length)))
     * </pre>
     *
     * @param array the array term, must not be null
     * @param index the index term, must not be null
     * @param length the array length term, must not be null
     * @return the select term
     * @throws NullPointerException if any argument is null
     */
    public @NonNull SmtLibTerm translateAccess(@NonNull SmtLibTerm array,
                                                @NonNull SmtLibTerm index,
                                                @NonNull SmtLibTerm length) {
        Objects.requireNonNull(array, "array");
        Objects.requireNonNull(index, "index");
        Objects.requireNonNull(length, "length");

        // Generate bounds check VC
        SmtLibTerm boundsCheck = generateBoundsCheck(index, length);
        // The negated bounds condition is checked in its own frame (sat means the index can be out
        // of range); after the frame it is assumed, as the access goes on only with the index in range.
        builder.push();
        builder.addAssert(builder.mkNot(boundsCheck));
        builder.checkSat();
        builder.pop();
        builder.addAssert(boundsCheck);

        // Return select term
        return builder.mkSelect(array, index);
    }

    /**
     * Translate array assignment: {@code arr[index] = value} → {@code (store arr index value)}.
     *
     * <p>Example:
     * <pre>
     * SmtLibTerm arr = SmtLibTerm.variable("arr", SmtLibSort.array(INT, INT));
     * SmtLibTerm i = SmtLibTerm.variable("i", INT);
     * SmtLibTerm v = SmtLibTerm.variable("v", INT);
     * SmtLibTerm newArr = translator.translateAssignment(arr, i, v);
     * // Result: (store arr i v)
     * </pre>
     *
     * @param array the array term, must not be null
     * @param index the index term, must not be null
     * @param value the value to store, must not be null
     * @return the store term (new array state)
     * @throws NullPointerException if any argument is null
     */
    public @NonNull SmtLibTerm translateAssignment(@NonNull SmtLibTerm array,
                                                    @NonNull SmtLibTerm index,
                                                    @NonNull SmtLibTerm value) {
        Objects.requireNonNull(array, "array");
        Objects.requireNonNull(index, "index");
        Objects.requireNonNull(value, "value");

        // The input array term is left unchanged; the caller must use the returned store term as
        // the new array state.
        return builder.mkStore(array, index, value);
    }

    /**
     * Generate bounds check VC: {@code 0 <= index < arrayLength}.
     *
     * <p>This VC ensures the index is valid for the array.
     *
     * <p>Example:
     * <pre>
     * SmtLibTerm i = SmtLibTerm.variable("i", INT);
     * SmtLibTerm length = SmtLibTerm.variable("arr_length", INT);
     * SmtLibTerm vc = translator.generateBoundsCheck(i, length);
     * // Result: (and (>= i 0) (< i arr_length))
     * </pre>
     *
     * @param index the index term, must not be null
     * @param arrayLength the array length term, must not be null
     * @return VC: (and (>= index 0) (< index arrayLength))
     * @throws NullPointerException if any argument is null
     */
    public @NonNull SmtLibTerm generateBoundsCheck(@NonNull SmtLibTerm index,
                                                    @NonNull SmtLibTerm arrayLength) {
        Objects.requireNonNull(index, "index");
        Objects.requireNonNull(arrayLength, "arrayLength");

        // Integer constant 0 (typed) - explicitly not a variable
        SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);

        // (>= index 0)
        SmtLibTerm lower = builder.mkGe(index, zero);

        // (< index arrayLength)
        SmtLibTerm upper = builder.mkLt(index, arrayLength);

        // (and (>= index 0) (< index arrayLength))
        return builder.mkAnd(lower, upper);
    }

    /**
     * Get the length of an array.
     *
     * <p>For array terms, this returns an INT variable named {@code <arrayName>_length}.
     *
     * <p>Example:
     * <pre>
     * SmtLibTerm arr = SmtLibTerm.variable("arr", SmtLibSort.array(INT, INT));
     * SmtLibTerm length = translator.getArrayLength(arr);
     * // Result: arr_length
     * </pre>
     *
     * @param array the array term, must not be null
     * @return the array length term
     * @throws NullPointerException if array is null
     */
    public @NonNull SmtLibTerm getArrayLength(@NonNull SmtLibTerm array) {
        Objects.requireNonNull(array, "array");

        // Naming convention: <arrayName>_length
        String arrayName = array.getName();

        String lengthName = arrayName + "_length";
        return SmtLibTerm.variable(lengthName, SmtLibSort.INT);
    }
}
