package io.github.cydebex.javafv.smtlib;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encoder for bulk array operations in Java to SMT-LIB v2.
 *
 * <p>This class handles encoding of Java's standard library array manipulation methods
 * into SMT-LIB constraints. It generates preconditions, postconditions, and frame conditions
 * for operations that affect multiple array elements simultaneously.</p>
 *
 * <h2>Supported Operations:</h2>
 * <ul>
 *   <li><b>System.arraycopy()</b>: Copying a range from one array to another</li>
 *   <li><b>Arrays.fill()</b>: Filling an array range with a constant value</li>
 *   <li><b>Array.clone()</b>: Creating an exact copy of an array</li>
 * </ul>
 *
 * <h2>Usage Example:</h2>
 * <pre>
 * BulkArrayOperationEncoder encoder = new BulkArrayOperationEncoder(builder, bvg, aae);
 *
 * // System.arraycopy(src, 0, dest, 5, 10)
 * encoder.encodeArraycopy(
 *     "src",
 *     SmtLibTerm.constant("0", SmtLibSort.INT),
 *     "dest",
 *     SmtLibTerm.constant("5", SmtLibSort.INT),
 *     SmtLibTerm.constant("10", SmtLibSort.INT)
 * );
 * </pre>
 *
 * <h2>Architectural Notes:</h2>
 * <ul>
 *   <li>All methods generate quantified formulas (∀) for properties across index ranges</li>
 *   <li>Frame conditions ensure elements outside operation range are unchanged</li>
 *   <li>Aliasing detection (src == dest) is included for System.arraycopy()</li>
 * </ul>
 *
 * <h2>Frame Condition Strategy:</h2>
 * <p>Each range operation includes frame conditions specifying that elements outside the
 * operation range remain unchanged.</p>
 *
 * @see ArrayBoundsVCGenerator
 * @see ArrayAliasingEncoder
 */
public final class BulkArrayOperationEncoder {

    /**
     * Logger for BulkArrayOperationEncoder operations.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BulkArrayOperationEncoder.class);

    /**
     * Naming convention suffix for array reference variables.
     */
    private static final String REF_SUFFIX = "_ref";

    /**
     * Naming convention suffix for array length variables.
     */
    private static final String LENGTH_SUFFIX = "_length";

    /**
     * Naming convention suffix for array before state (pre-operation).
     */
    private static final String BEFORE_SUFFIX = "_before";

    /**
     * Naming convention suffix for array after state (post-operation).
     */
    private static final String AFTER_SUFFIX = "_after";

    /**
     * The underlying SMT-LIB builder for generating terms and formulas.
     */
    private final SmtLibBuilder builder;

    /**
     * The array bounds checking verification condition generator.
     */
    private final ArrayBoundsVCGenerator boundsVCGenerator;

    /**
     * The array aliasing encoder for reference disequality constraints.
     */
    private final ArrayAliasingEncoder aliasingEncoder;

    /**
     * Creates a BulkArrayOperationEncoder.
     *
     * @param builder the SMT-LIB builder for generating terms (must not be null)
     * @param boundsVCGenerator the bounds VC generator (must not be null)
     * @param aliasingEncoder the aliasing encoder (must not be null)
     * @throws NullPointerException if any parameter is null
     */
    public BulkArrayOperationEncoder(
            final @NonNull SmtLibBuilder builder,
            final @NonNull ArrayBoundsVCGenerator boundsVCGenerator,
            final @NonNull ArrayAliasingEncoder aliasingEncoder) {
        // Dependencies are checked eagerly so a misconfigured encoder fails at construction, not
        // at the first encode call.
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        // boundsVCGenerator and aliasingEncoder are held and exposed through getters but not used
        // by any encoding method in this class.
        this.boundsVCGenerator = Objects.requireNonNull(boundsVCGenerator, "boundsVCGenerator must not be null");
        this.aliasingEncoder = Objects.requireNonNull(aliasingEncoder, "aliasingEncoder must not be null");
        LOGGER.debug("BulkArrayOperationEncoder created");
    }

    /**
     * Encodes System.arraycopy(src, srcPos, dest, destPos, length).
     *
     * <p>Copies a range of elements from the source array to the destination array.</p>
     *
     * <h3>Semantics:</h3>
     * <pre>
     * Object[] src = ...;
     * int srcPos = ...;
     * Object[] dest = ...;
     * int destPos = ...;
     * int length = ...;
     * System.arraycopy(src, srcPos, dest, destPos, length);
     * </pre>
     *
     * <h3>Generated Preconditions:</h3>
     * <ul>
     *   <li>src != null</li>
     *   <li>dest != null</li>
     *   <li>srcPos >= 0</li>
     *   <li>destPos >= 0</li>
     *   <li>length >= 0</li>
     *   <li>srcPos + length <= src.length</li>
     *   <li>destPos + length <= dest.length</li>
     *   <li>src != dest (no aliasing)</li>
     * </ul>
     *
     * <h3>Generated Postconditions:</h3>
     * <ul>
     *   <li>∀ k in [destPos, destPos+length): dest[k] == src[srcPos + (k-destPos)]</li>
     *   <li>∀ k NOT in [destPos, destPos+length): dest[k] == dest[k]_before (frame condition)</li>
     * </ul>
     *
     * @param src the source array name (must not be null)
     * @param srcPos the source position (must not be null)
     * @param dest the destination array name (must not be null)
     * @param destPos the destination position (must not be null)
     * @param length the number of elements to copy (must not be null)
     * @throws NullPointerException if any parameter is null
     */
    public void encodeArraycopy(
            final @NonNull String src,
            final @NonNull SmtLibTerm srcPos,
            final @NonNull String dest,
            final @NonNull SmtLibTerm destPos,
            final @NonNull SmtLibTerm length) {
        Objects.requireNonNull(src, "src must not be null");
        Objects.requireNonNull(srcPos, "srcPos must not be null");
        Objects.requireNonNull(dest, "dest must not be null");
        Objects.requireNonNull(destPos, "destPos must not be null");
        Objects.requireNonNull(length, "length must not be null");

        LOGGER.debug("Encoding System.arraycopy({}, {}, {}, {}, {})", src, srcPos, dest, destPos, length);

        // Generate precondition assertions
        final List<SmtLibTerm> preconditions = getArraycopyPreconditions(src, srcPos, dest, destPos, length);
        // Preconditions are asserted as facts, not checked as goals, so a violated precondition
        // makes the assertion set unsatisfiable rather than reporting an error.
        for (final SmtLibTerm precond : preconditions) {
            builder.addAssert(precond);
        }

        // Generate postcondition assertions
        final List<SmtLibTerm> postconditions = getArraycopyPostconditions(src, srcPos, dest, destPos, length);
        // Postconditions are added after preconditions to the same builder, so all of them share
        // one solver context and naming scheme.
        for (final SmtLibTerm postcond : postconditions) {
            builder.addAssert(postcond);
        }
    }

    /**
     * Generates preconditions for System.arraycopy(src, srcPos, dest, destPos, length).
     *
     * @param src the source array name (must not be null)
     * @param srcPos the source position (must not be null)
     * @param dest the destination array name (must not be null)
     * @param destPos the destination position (must not be null)
     * @param length the number of elements to copy (must not be null)
     * @return a list of precondition terms (never null)
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull List<SmtLibTerm> getArraycopyPreconditions(
            final @NonNull String src,
            final @NonNull SmtLibTerm srcPos,
            final @NonNull String dest,
            final @NonNull SmtLibTerm destPos,
            final @NonNull SmtLibTerm length) {
        Objects.requireNonNull(src, "src must not be null");
        Objects.requireNonNull(srcPos, "srcPos must not be null");
        Objects.requireNonNull(dest, "dest must not be null");
        Objects.requireNonNull(destPos, "destPos must not be null");
        Objects.requireNonNull(length, "length must not be null");

        List<SmtLibTerm> preconditions = new ArrayList<>();

        // Precondition 1: src != null (reference variable)
        SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);
        SmtLibTerm nullRef = SmtLibTerm.variable("null", SmtLibSort.REF);
        SmtLibTerm srcRef = SmtLibTerm.variable(src + REF_SUFFIX, SmtLibSort.REF);
        // Null is modelled as a free REF constant named "null"; nullness is only a distinct-from
        // relation against it, with no other axioms added here.
        preconditions.add(builder.mkNot(builder.mkEq(srcRef, nullRef)));

        // Precondition 2: dest != null (reference variable)
        SmtLibTerm destRef = SmtLibTerm.variable(dest + REF_SUFFIX, SmtLibSort.REF);
        preconditions.add(builder.mkNot(builder.mkEq(destRef, nullRef)));

        // Precondition 3: srcPos >= 0
        preconditions.add(builder.mkGe(srcPos, zero));

        // Precondition 4: destPos >= 0
        preconditions.add(builder.mkGe(destPos, zero));

        // Precondition 5: length >= 0
        preconditions.add(builder.mkGe(length, zero));

        // Precondition 6: srcPos + length <= src.length
        SmtLibTerm srcLength = SmtLibTerm.variable(src + LENGTH_SUFFIX, SmtLibSort.INT);
        // srcPos and length are shared subterms; the same term objects are reused in the
        // postconditions, so callers must pass side-effect-free index terms.
        SmtLibTerm srcEnd = builder.mkAdd(srcPos, length);
        // Integer addition in SMT-LIB is unbounded, so srcPos + length cannot wrap as a Java int
        // sum could; a large srcPos with large length simply violates the bound.
        preconditions.add(builder.mkLe(srcEnd, srcLength));

        // Precondition 7: destPos + length <= dest.length
        SmtLibTerm destLength = SmtLibTerm.variable(dest + LENGTH_SUFFIX, SmtLibSort.INT);
        SmtLibTerm destEnd = builder.mkAdd(destPos, length);
        // Same unbounded sum as the source bound. Example: destPos=5, length=10 requires
        // dest_length >= 15.
        preconditions.add(builder.mkLe(destEnd, destLength));

        // Precondition 8: src != dest (no aliasing for System.arraycopy), only when the names differ
        if (!src.equals(dest)) {
            preconditions.add(builder.mkNot(builder.mkEq(srcRef, destRef)));
        }

        return preconditions;
    }

    /**
     * Generates postconditions for System.arraycopy(src, srcPos, dest, destPos, length).
     *
     * @param src the source array name (must not be null)
     * @param srcPos the source position (must not be null)
     * @param dest the destination array name (must not be null)
     * @param destPos the destination position (must not be null)
     * @param length the number of elements to copy (must not be null)
     * @return a list of postcondition terms (never null)
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull List<SmtLibTerm> getArraycopyPostconditions(
            final @NonNull String src,
            final @NonNull SmtLibTerm srcPos,
            final @NonNull String dest,
            final @NonNull SmtLibTerm destPos,
            final @NonNull SmtLibTerm length) {
        Objects.requireNonNull(src, "src must not be null");
        Objects.requireNonNull(srcPos, "srcPos must not be null");
        Objects.requireNonNull(dest, "dest must not be null");
        Objects.requireNonNull(destPos, "destPos must not be null");
        Objects.requireNonNull(length, "length must not be null");

        List<SmtLibTerm> postconditions = new ArrayList<>();

        // Arrays are modelled as Int -> Int regardless of the Java element type, so object arrays
        // and primitive arrays share this sort here.
        SmtLibSort arraySort = SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);

        // Array variables: src before, dest before/after
        SmtLibTerm srcBefore = SmtLibTerm.variable(src + BEFORE_SUFFIX, arraySort);
        SmtLibTerm destAfter = SmtLibTerm.variable(dest + AFTER_SUFFIX, arraySort);
        SmtLibTerm destBefore = SmtLibTerm.variable(dest + BEFORE_SUFFIX, arraySort);

        // Postcondition 1: ∀ k in [0, length): dest[destPos+k] == src[srcPos+k]
        // Encoded as: ∀ k. (0 <= k < length) => (dest[destPos+k] == src[srcPos+k])
        SmtLibTerm k = SmtLibTerm.variable("k", SmtLibSort.INT);
        SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);
        // The copy is quantified over offsets 0..length-1 rather than destination indices, so both
        // sides are shifted by the same k. Example: srcPos=2, destPos=5, length=3 gives dest[5..7]
        // == src[2..4].
        SmtLibTerm kInRange = builder.mkAnd(builder.mkGe(k, zero), builder.mkLt(k, length));

        // dest[destPos+k]
        SmtLibTerm destIndex = builder.mkAdd(destPos, k);
        SmtLibTerm destElement = builder.mkSelect(destAfter, destIndex);

        // src[srcPos+k]
        SmtLibTerm srcIndex = builder.mkAdd(srcPos, k);
        // Reads the source from its "_before" state; combined with the src != dest precondition,
        // the source is never read from the array being written.
        SmtLibTerm srcElement = builder.mkSelect(srcBefore, srcIndex);

        // dest[destPos+k] == src[srcPos+k]
        SmtLibTerm copyAssertion = builder.mkEq(destElement, srcElement);

        // ∀ k. (0 <= k < length) => (copyAssertion)
        SmtLibTerm copiedElements = mkForall(k, builder.mkImplies(kInRange, copyAssertion));
        postconditions.add(copiedElements);

        // Postcondition 2: ∀ k NOT in [destPos, destPos+length): dest[k] == dest[k]_before (frame)
        SmtLibTerm destEnd = builder.mkAdd(destPos, length);
        // Frame is stated over every integer k outside [destPos, destPos+length), including
        // negative k and k beyond dest.length, so it constrains the whole SMT array, not only the
        // valid Java index range.
        SmtLibTerm kOutOfRange = builder.mkOr(
            builder.mkLt(k, destPos),
            builder.mkGe(k, destEnd)
        );

        // The same variable k is reused for both quantifiers; this is sound only because each
        // forall binds it separately in its own formula.
        SmtLibTerm destAfterK = builder.mkSelect(destAfter, k);
        SmtLibTerm destBeforeK = builder.mkSelect(destBefore, k);
        SmtLibTerm frameAssertion = builder.mkEq(destAfterK, destBeforeK);

        SmtLibTerm frameCondition = mkForall(k, builder.mkImplies(kOutOfRange, frameAssertion));
        postconditions.add(frameCondition);

        return postconditions;
    }

    /**
     * Encodes Arrays.fill(array, fromIndex, toIndex, value).
     *
     * <p>Fills the specified range of the array with the given value.</p>
     *
     * <h3>Semantics:</h3>
     * <pre>
     * int[] array = ...;
     * int fromIndex = ...;
     * int toIndex = ...;
     * int value = ...;
     * Arrays.fill(array, fromIndex, toIndex, value);
     * </pre>
     *
     * <h3>Generated Preconditions:</h3>
     * <ul>
     *   <li>array != null</li>
     *   <li>fromIndex >= 0</li>
     *   <li>fromIndex <= toIndex</li>
     *   <li>toIndex <= array.length</li>
     * </ul>
     *
     * <h3>Generated Postconditions:</h3>
     * <ul>
     *   <li>∀ k in [fromIndex, toIndex): array[k] == value</li>
     *   <li>∀ k NOT in [fromIndex, toIndex): array[k] == array[k]_before (frame condition)</li>
     * </ul>
     *
     * @param array the array name (must not be null)
     * @param fromIndex the inclusive start index (must not be null)
     * @param toIndex the exclusive end index (must not be null)
     * @param value the value to fill (must not be null)
     * @throws NullPointerException if any parameter is null
     */
    public void encodeFill(
            final @NonNull String array,
            final @NonNull SmtLibTerm fromIndex,
            final @NonNull SmtLibTerm toIndex,
            final @NonNull SmtLibTerm value) {
        Objects.requireNonNull(array, "array must not be null");
        Objects.requireNonNull(fromIndex, "fromIndex must not be null");
        Objects.requireNonNull(toIndex, "toIndex must not be null");
        Objects.requireNonNull(value, "value must not be null");

        LOGGER.debug("Encoding Arrays.fill({}, {}, {}, {})", array, fromIndex, toIndex, value);

        // Generate precondition assertions
        final List<SmtLibTerm> preconditions = getFillPreconditions(array, fromIndex, toIndex);
        for (final SmtLibTerm precond : preconditions) {
            builder.addAssert(precond);
        }

        // Generate postcondition assertions
        final List<SmtLibTerm> postconditions = getFillPostconditions(array, fromIndex, toIndex, value);
        for (final SmtLibTerm postcond : postconditions) {
            builder.addAssert(postcond);
        }
    }

    /**
     * Generates preconditions for Arrays.fill(array, fromIndex, toIndex, value).
     *
     * @param array the array name (must not be null)
     * @param fromIndex the inclusive start index (must not be null)
     * @param toIndex the exclusive end index (must not be null)
     * @return a list of precondition terms (never null)
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull List<SmtLibTerm> getFillPreconditions(
            final @NonNull String array,
            final @NonNull SmtLibTerm fromIndex,
            final @NonNull SmtLibTerm toIndex) {
        Objects.requireNonNull(array, "array must not be null");
        Objects.requireNonNull(fromIndex, "fromIndex must not be null");
        Objects.requireNonNull(toIndex, "toIndex must not be null");

        List<SmtLibTerm> preconditions = new ArrayList<>();

        SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);
        SmtLibTerm nullRef = SmtLibTerm.variable("null", SmtLibSort.REF);

        // Precondition 1: array != null (reference check)
        SmtLibTerm arrayRef = SmtLibTerm.variable(array + REF_SUFFIX, SmtLibSort.REF);
        preconditions.add(builder.mkNot(builder.mkEq(arrayRef, nullRef)));

        // Precondition 2: fromIndex >= 0
        preconditions.add(builder.mkGe(fromIndex, zero));

        // Precondition 3: fromIndex <= toIndex
        preconditions.add(builder.mkLe(fromIndex, toIndex));

        // Precondition 4: toIndex <= array.length
        SmtLibTerm arrayLength = SmtLibTerm.variable(array + LENGTH_SUFFIX, SmtLibSort.INT);
        // Together with fromIndex >= 0 and fromIndex <= toIndex this also forces toIndex >= 0, so
        // no separate check is needed.
        preconditions.add(builder.mkLe(toIndex, arrayLength));

        return preconditions;
    }

    /**
     * Generates postconditions for Arrays.fill(array, fromIndex, toIndex, value).
     *
     * @param array the array name (must not be null)
     * @param fromIndex the inclusive start index (must not be null)
     * @param toIndex the exclusive end index (must not be null)
     * @param value the value to fill (must not be null)
     * @return a list of postcondition terms (never null)
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull List<SmtLibTerm> getFillPostconditions(
            final @NonNull String array,
            final @NonNull SmtLibTerm fromIndex,
            final @NonNull SmtLibTerm toIndex,
            final @NonNull SmtLibTerm value) {
        Objects.requireNonNull(array, "array must not be null");
        Objects.requireNonNull(fromIndex, "fromIndex must not be null");
        Objects.requireNonNull(toIndex, "toIndex must not be null");
        Objects.requireNonNull(value, "value must not be null");

        List<SmtLibTerm> postconditions = new ArrayList<>();

        SmtLibSort arraySort = SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);

        // Array variables: after fill, before fill
        SmtLibTerm arrayAfter = SmtLibTerm.variable(array + AFTER_SUFFIX, arraySort);
        SmtLibTerm arrayBefore = SmtLibTerm.variable(array + BEFORE_SUFFIX, arraySort);

        // Postcondition 1: ∀ k in [fromIndex, toIndex): array[k] == value
        SmtLibTerm k = SmtLibTerm.variable("k", SmtLibSort.INT);
        // Range is half-open [fromIndex, toIndex); the frame below uses the exact complement so
        // every index is covered by exactly one of the two quantifiers.
        SmtLibTerm kInRange = builder.mkAnd(builder.mkGe(k, fromIndex), builder.mkLt(k, toIndex));

        SmtLibTerm arrayElementK = builder.mkSelect(arrayAfter, k);
        // value is compared directly against an Int element, so it must be an Int-sorted term to
        // match the array sort.
        SmtLibTerm fillAssertion = builder.mkEq(arrayElementK, value);

        SmtLibTerm filledElements = mkForall(k, builder.mkImplies(kInRange, fillAssertion));
        postconditions.add(filledElements);

        // Postcondition 2: ∀ k NOT in [fromIndex, toIndex): array[k] == array[k]_before (frame)
        SmtLibTerm kOutOfRange = builder.mkOr(
            builder.mkLt(k, fromIndex),
            builder.mkGe(k, toIndex)
        );

        SmtLibTerm arrayAfterK = builder.mkSelect(arrayAfter, k);
        SmtLibTerm arrayBeforeK = builder.mkSelect(arrayBefore, k);
        // The frame ties "_after" to "_before" only; nothing here links "_before" to any earlier
        // state of the array.
        SmtLibTerm frameAssertion = builder.mkEq(arrayAfterK, arrayBeforeK);

        SmtLibTerm frameCondition = mkForall(k, builder.mkImplies(kOutOfRange, frameAssertion));
        postconditions.add(frameCondition);

        return postconditions;
    }

    /**
     * Encodes Array.clone().
     *
     * <p>Creates an exact copy of the original array.</p>
     *
     * <h3>Semantics:</h3>
     * <pre>
     * Object[] original = ...;
     * Object[] clone = original.clone();
     * </pre>
     *
     * <h3>Generated Postconditions:</h3>
     * <ul>
     *   <li>clone.length == original.length</li>
     *   <li>∀ k in [0, original.length): clone[k] == original[k]</li>
     *   <li>clone != original (different array references)</li>
     * </ul>
     *
     * @param original the original array name (must not be null)
     * @param result the clone array name (must not be null)
     * @throws NullPointerException if any parameter is null
     */
    public void encodeClone(
            final @NonNull String original,
            final @NonNull String result) {
        Objects.requireNonNull(original, "original must not be null");
        Objects.requireNonNull(result, "result must not be null");

        LOGGER.debug("Encoding {}.clone() -> {}", original, result);

        // Generate postcondition assertions (clone has no preconditions)
        final List<SmtLibTerm> postconditions = getClonePostconditions(original, result);
        for (final SmtLibTerm postcond : postconditions) {
            builder.addAssert(postcond);
        }
    }

    /**
     * Generates postconditions for Array.clone().
     *
     * @param original the original array name (must not be null)
     * @param result the clone array name (must not be null)
     * @return a list of postcondition terms (never null)
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull List<SmtLibTerm> getClonePostconditions(
            final @NonNull String original,
            final @NonNull String result) {
        Objects.requireNonNull(original, "original must not be null");
        Objects.requireNonNull(result, "result must not be null");

        List<SmtLibTerm> postconditions = new ArrayList<>();

        SmtLibSort arraySort = SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);
        SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);

        // Array variables
        SmtLibTerm originalArray = SmtLibTerm.variable(original, arraySort);
        SmtLibTerm resultArray = SmtLibTerm.variable(result, arraySort);

        // Array length variables
        SmtLibTerm originalLength = SmtLibTerm.variable(original + LENGTH_SUFFIX, SmtLibSort.INT);
        SmtLibTerm resultLength = SmtLibTerm.variable(result + LENGTH_SUFFIX, SmtLibSort.INT);

        // Reference variables for aliasing check
        SmtLibTerm originalRef = SmtLibTerm.variable(original + REF_SUFFIX, SmtLibSort.REF);
        SmtLibTerm resultRef = SmtLibTerm.variable(result + REF_SUFFIX, SmtLibSort.REF);

        // Postcondition 1: clone.length == original.length
        postconditions.add(builder.mkEq(resultLength, originalLength));

        // Postcondition 2: ∀ k in [0, original.length): clone[k] == original[k]
        SmtLibTerm k = SmtLibTerm.variable("k", SmtLibSort.INT);
        // Only [0, original_length) is constrained; result elements at other indices are left
        // unconstrained, unlike the fill and copy frames.
        SmtLibTerm kInRange = builder.mkAnd(builder.mkGe(k, zero), builder.mkLt(k, originalLength));

        SmtLibTerm resultElement = builder.mkSelect(resultArray, k);
        SmtLibTerm originalElement = builder.mkSelect(originalArray, k);
        SmtLibTerm elementEquality = builder.mkEq(resultElement, originalElement);

        SmtLibTerm copyAssertion = mkForall(k, builder.mkImplies(kInRange, elementEquality));
        postconditions.add(copyAssertion);

        // Postcondition 3: clone != original (different array references)
        postconditions.add(builder.mkNot(builder.mkEq(resultRef, originalRef)));

        return postconditions;
    }

    /**
     * Creates a universally quantified formula: ∀ var. body.
     *
     * <p>Uses SMT-LIB v2 forall syntax: (forall ((var sort)) body)</p>
     *
     * @param var the quantified variable (must not be null)
     * @param body the formula body (must not be null)
     * @return the quantified formula as SmtLibTerm (never null)
     * @throws NullPointerException if var or body is null
     */
    private @NonNull SmtLibTerm mkForall(
            final @NonNull SmtLibTerm var,
            final @NonNull SmtLibTerm body) {
        // Create SMT-LIB forall syntax manually
        // Format: (forall ((var sort)) body)
        String varDecl = "((" + var.getName() + " " + var.getSort().toSmtLib() + "))";
        // The body is rendered to text here, so the result is an opaque raw term typed BOOL; the
        // builder cannot inspect or simplify inside it afterwards.
        String forallStr = "(forall " + varDecl + " " + body.toSmtLib() + ")";

        return SmtLibTerm.raw(forallStr, SmtLibSort.BOOL);
    }

    /**
     * Returns the SMT-LIB builder used by this encoder.
     *
     * @return the SMT-LIB builder (never null)
     */
    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    /**
     * Returns the array bounds VC generator used by this encoder.
     *
     * @return the bounds VC generator (never null)
     */
    public @NonNull ArrayBoundsVCGenerator getBoundsVCGenerator() {
        return boundsVCGenerator;
    }

    /**
     * Returns the array aliasing encoder used by this encoder.
     *
     * @return the aliasing encoder (never null)
     */
    public @NonNull ArrayAliasingEncoder getAliasingEncoder() {
        return aliasingEncoder;
    }

    /**
     * Returns the string representation of this BulkArrayOperationEncoder.
     *
     * @return a string describing this encoder (never null)
     */
    @Override
    public String toString() {
        // Fields are deliberately left out of the text, so it is the same for every instance.
        return "BulkArrayOperationEncoder{}";
    }
}
