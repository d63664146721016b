package io.github.cydebex.javafv.smtlib;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes heap allocation and field access as SMT-LIB arrays with Function SSA versioning.
 *
 * <p>This class implements heap-based memory modeling for Java verification.
 * The heap is represented as nested arrays:
 * <ul>
 *   <li>{@code heap: (Array Ref (Array FieldId Value))}</li>
 *   <li>{@code heap_N: (Array Ref (Array FieldId Value))}</li>
 * </ul>
 *
 * <p><strong>Function SSA versioning applies to the heap:</strong></p>
 * <pre>{@code
 * // Initial heap
 * (declare-fun heap_0 () (Array Ref (Array FieldId Int)))
 *
 * // After field mutation (obj.field = value)
 * let heap_1 = heap_0[obj][field] := value
 * (assert (= heap_1 (store heap_0 obj (store (select heap_0 obj) field value))))
 * }</pre>
 *
 * <p><strong>Design:</strong>
 * <ul>
 *   <li>SRP: Focuses solely on heap/field array encoding</li>
 *   <li>GRASP Information Expert: Directly manages heap array operations</li>
 *   <li>Dependency Injection: SmtLibBuilder and SSAEncoder injected via constructor</li>
 * </ul>
 *
 * @see SmtLibBuilder
 * @see SSAEncoder
 */
public final class HeapEncoder {

    /**
     * The logger is used only for debug and trace output and does not affect the emitted script.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(HeapEncoder.class);

    /** Base prefix for heap SSA versions */
    private static final String HEAP_PREFIX = "heap_";

    /** Special constant representing null reference */
    private static final String NULL_CONSTANT = "null";

    /**
     * Every term and command goes to this builder.
     */
    private final SmtLibBuilder builder;
    /**
     * This field is held only so getSSAEncoder can expose it; no method of this class calls it.
     */
    private final SSAEncoder ssaEncoder;
    /**
     * This is the version suffix of the heap array that reads and writes currently target. It
     * starts at 0, rises by one per field write, and can be replaced by a phi merge or
     * setHeapVersion.
     */
    private int heapVersion;

    /**
     * Constructs a HeapEncoder with the specified builder and SSA encoder.
     *
     * @param builder the SMT-LIB builder for command generation
     * @param ssaEncoder the SSA encoder for variable version management
     * @throws NullPointerException if builder or ssaEncoder is null
     */
    public HeapEncoder(@NonNull SmtLibBuilder builder, @NonNull SSAEncoder ssaEncoder) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.ssaEncoder = Objects.requireNonNull(ssaEncoder, "ssaEncoder must not be null");
        // Version 0 pairs with the heap_0 that declareHeap emits.
        this.heapVersion = 0;
        LOGGER.debug("HeapEncoder created");
    }

    /**
     * Declares the initial heap_0 sort with Ref, FieldId, and value types.
     *
     * <p>The heap sort follows the pattern:</p>
     * <pre>{@code
     * (declare-sort Ref 0)
     * (declare-const null Ref)
     * (declare-fun heap_0 () (Array Ref (Array Int Int)))
     * }</pre>
     *
     * <p>The heap is represented as an array indexed by Ref (object reference).
     * Each object is represented as an array indexed by field ID (Int).</p>
     *
     * @param valueSort sort of heap values (e.g., SmtLibSort.INT for primitive fields)
     * @throws NullPointerException if valueSort is null
     */
    public void declareHeap(@NonNull SmtLibSort valueSort) {
        // This must run before any read or write, since those reference heap_N without declaring
        // it.
        Objects.requireNonNull(valueSort, "valueSort must not be null");

        // Declare Ref sort as uninterpreted
        builder.addRawCommand("(declare-sort Ref 0)");

        // Declare null constant for Ref sort
        builder.declareConst(NULL_CONSTANT, SmtLibSort.REF);

        // Create inner array sort: (Array Int valueSort)
        // Maps field IDs (Int) to values
        SmtLibSort innerArraySort = SmtLibSort.array(SmtLibSort.INT, valueSort);

        // Create outer array sort: (Array Ref (Array Int valueSort))
        // Maps object references (Ref) to objects (field arrays)
        SmtLibSort heapSort = SmtLibSort.array(SmtLibSort.REF, innerArraySort);

        // Declare heap at the current version
        builder.declareFun(HEAP_PREFIX + heapVersion, List.of(), heapSort);

        // The name is built from heapVersion, so after a write or a setHeapVersion call the
        // emitted name is not heap_0.
        LOGGER.debug("Declared heap_0 with value sort {}", valueSort);
    }

    /**
     * Encodes a field read as a nested array select.
     *
     * <p>Generates: {@code (select (select heap_N objRef) fieldId)}</p>
     *
     * @param objRef name of the object reference
     * @param fieldName name of the field to read
     * @param valueSort sort of the field value
     * @return SMT-LIB term for the field read
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull SmtLibTerm encodeFieldRead(@NonNull String objRef,
                                               @NonNull String fieldName,
                                               @NonNull SmtLibSort valueSort) {
        Objects.requireNonNull(objRef, "objRef must not be null");
        Objects.requireNonNull(fieldName, "fieldName must not be null");
        Objects.requireNonNull(valueSort, "valueSort must not be null");

        // Get current heap version
        SmtLibTerm heapTerm = getHeapTerm();

        // Create object and field ID terms
        SmtLibTerm objTerm = SmtLibTerm.variable(objRef, SmtLibSort.REF);
        // The field name is treated as an Int-sorted constant. It becomes the field ID, so the
        // caller must declare it.
        SmtLibTerm fieldTerm = SmtLibTerm.variable(fieldName, SmtLibSort.INT);

        // First select: heap[obj] -> object fields
        SmtLibTerm innerSelect = builder.mkSelect(heapTerm, objTerm);

        // Second select: object fields[field] -> value
        SmtLibTerm outerSelect = SmtLibTerm.function("select", valueSort, innerSelect, fieldTerm);

        // The read uses the current heapVersion, so a read before a write sees the old heap and a
        // read after it sees the new one.
        LOGGER.trace("Encoded field read: {}.{} from heap_{}", objRef, fieldName, heapVersion);

        // The outer select carries valueSort, but the inner array from getHeapTerm is always typed
        // Int to Int.
        return outerSelect;
    }

    /**
     * Encodes a field write and increments heap version.
     *
     * <p>Implements Function SSA versioning for heap:</p>
     * <pre>{@code
     * // Read current heap
     * let old_obj_fields = (select heap_N obj)
     *
     * // Update field
     * let new_obj_fields = (store old_obj_fields field value)
     *
     * // Update heap
     * let heap_N+1 = (store heap_N obj new_obj_fields)
     *
     * (assert (= heap_N+1 (store heap_N obj (store (select heap_N obj) field value))))
     * }</pre>
     *
     * <p>Each field write creates a new heap version (heap_1, heap_2, etc.).
     * This enables bounded model checking with multiple heap mutations.</p>
     *
     * @param objRef name of the object reference
     * @param fieldName name of the field to write
     * @param value SMT-LIB term representing the new value
     * @throws NullPointerException if any parameter is null
     */
    public void encodeFieldWrite(@NonNull String objRef,
                                 @NonNull String fieldName,
                                 @NonNull SmtLibTerm value) {
        // All arguments are checked before the version changes, so a null argument leaves
        // heapVersion as it was.
        Objects.requireNonNull(objRef, "objRef must not be null");
        Objects.requireNonNull(fieldName, "fieldName must not be null");
        Objects.requireNonNull(value, "value must not be null");

        // Read current heap
        SmtLibTerm oldHeapTerm = getHeapTerm();

        // Create object and field ID terms
        SmtLibTerm objTerm = SmtLibTerm.variable(objRef, SmtLibSort.REF);
        // The field ID term must use the same Int sort as in encodeFieldRead so that reads and
        // writes of the same field agree.
        SmtLibTerm fieldTerm = SmtLibTerm.variable(fieldName, SmtLibSort.INT);

        // Step 1: Read current object fields
        SmtLibTerm objFields = builder.mkSelect(oldHeapTerm, objTerm);

        // Step 2: Update field in object
        SmtLibTerm updatedObjFields = builder.mkStore(objFields, fieldTerm, value);

        // Step 3: Update object in heap (outer store)
        SmtLibTerm newHeapTerm = builder.mkStore(oldHeapTerm, objTerm, updatedObjFields);

        // Increment heap version
        int oldVersion = heapVersion;
        // The increment must come after newHeapTerm is built, because that term must reference the
        // old heap. Reversing the order would make the new heap defined in terms of itself.
        heapVersion++;

        // Declare the new heap version
        SmtLibSort innerArraySort = SmtLibSort.array(SmtLibSort.INT, value.getSort());
        // The declared inner value sort follows value.getSort(), while getHeapTerm always uses
        // Int.
        SmtLibSort heapSort = SmtLibSort.array(SmtLibSort.REF, innerArraySort);
        // For example, with heapVersion at 2 this declares heap_3.
        builder.declareFun(HEAP_PREFIX + heapVersion, List.of(), heapSort);

        // Generate assertion connecting old and new heap
        SmtLibTerm newHeapVar = getHeapTerm();
        // getHeapTerm now reads the incremented version, so this asserts that heap_N+1 equals the
        // store built on heap_N.
        builder.addAssert(builder.mkEq(newHeapVar, newHeapTerm));

        LOGGER.debug("Encoded field write: {}.{} = {} (heap_{} -> heap_{})",
                objRef, fieldName, value.toSmtLib(), oldVersion, heapVersion);
    }

    /**
     * Asserts that an object reference is non-null.
     *
     * <p>Generates: {@code (assert (not (= objRef null)))}</p>
     *
     * <p>Used for preventing null pointer dereference in verification conditions.</p>
     *
     * @param objRef name of the object reference
     * @throws NullPointerException if objRef is null
     */
    public void assertNonNull(@NonNull String objRef) {
        // The argument is checked before any term is built or anything is emitted.
        Objects.requireNonNull(objRef, "objRef must not be null");

        // The reference must be declared with sort Ref elsewhere, and "null" must be declared by
        // declareHeap.
        SmtLibTerm objTerm = SmtLibTerm.variable(objRef, SmtLibSort.REF);
        // This refers to the null constant emitted by declareHeap.
        SmtLibTerm nullTerm = SmtLibTerm.variable(NULL_CONSTANT, SmtLibSort.REF);

        // This is emitted as an assert, not as a proof goal, so it constrains every model from
        // this point on.
        SmtLibTerm notNull = builder.mkNot(builder.mkEq(objTerm, nullTerm));
        builder.addAssert(notNull);

        LOGGER.trace("Asserted non-null: {}", objRef);
    }

    /**
     * Asserts that two object references are separate (aliasing-free).
     *
     * <p>Generates: {@code (assert (not (= obj1 obj2)))}</p>
     *
     * <p>Used for alias analysis and frame conditions.</p>
     *
     * @param obj1 first object reference
     * @param obj2 second object reference
     * @throws NullPointerException if obj1 or obj2 is null
     */
    public void assertSeparation(@NonNull String obj1, @NonNull String obj2) {
        // Both arguments are checked before anything is emitted.
        Objects.requireNonNull(obj1, "obj1 must not be null");
        Objects.requireNonNull(obj2, "obj2 must not be null");

        // Both references are treated as Ref-sorted constants that must be declared elsewhere.
        SmtLibTerm obj1Term = SmtLibTerm.variable(obj1, SmtLibSort.REF);
        SmtLibTerm obj2Term = SmtLibTerm.variable(obj2, SmtLibSort.REF);

        // If the two names are the same, the assert says x is not equal to x and the whole script
        // becomes unsatisfiable.
        SmtLibTerm notEqual = builder.mkNot(builder.mkEq(obj1Term, obj2Term));
        builder.addAssert(notEqual);

        // Only the two references passed in are constrained; nothing else about the heap changes.
        LOGGER.trace("Asserted separation: {} != {}", obj1, obj2);
    }

    /**
     * Encodes a heap-phi function for control flow merge.
     *
     * <p>Generates: {@code (ite condition heap_N1 heap_N2)}</p>
     *
     * @param condition SMT-LIB term representing the branch condition
     * @param thenVersion heap version from then branch
     * @param elseVersion heap version from else branch
     * @return SMT-LIB ITE term representing the merged heap
     * @throws NullPointerException if condition is null
     */
    public @NonNull SmtLibTerm encodeHeapPhi(@NonNull SmtLibTerm condition,
                                             int thenVersion,
                                             int elseVersion) {
        // The version numbers are not range-checked, and nothing is declared here. Both
        // heap_thenVersion and heap_elseVersion must already exist.
        Objects.requireNonNull(condition, "condition must not be null");

        // Assume INT value sort
        SmtLibSort innerArraySort = SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);
        // The sort is fixed to Int to Int whatever valueSort the heap was declared with.
        SmtLibSort heapSort = SmtLibSort.array(SmtLibSort.REF, innerArraySort);

        // For example, thenVersion 2 and elseVersion 3 give (ite c heap_2 heap_3).
        SmtLibTerm thenHeap = SmtLibTerm.variable(HEAP_PREFIX + thenVersion, heapSort);
        SmtLibTerm elseHeap = SmtLibTerm.variable(HEAP_PREFIX + elseVersion, heapSort);

        // Generate: (ite condition heap_N1 heap_N2)
        SmtLibTerm ite = SmtLibTerm.function("ite", heapSort, condition, thenHeap, elseHeap);

        LOGGER.debug("Encoded heap phi: (ite {} heap_{} heap_{})",
                    condition.toSmtLib(), thenVersion, elseVersion);

        // heapVersion is not changed here, so the merged term has no name until
        // encodeHeapPhiAndDeclare is used.
        return ite;
    }

    /**
     * Encodes a heap-phi function and declares the resulting heap version.
     *
     * <p>This method creates both the phi function term and declares a new heap
     * variable that represents the merged heap state. The new heap is defined
     * as the phi function result.</p>
     *
     * <p>Generates:</p>
     * <pre>{@code
     * (declare-fun heap_N+1 () (Array Ref (Array Int Int)))
     * (assert (= heap_N+1 (ite condition heap_N1 heap_N2)))
     * }</pre>
     *
     * @param condition SMT-LIB term representing the branch condition
     * @param thenVersion heap version from then branch
     * @param elseVersion heap version from else branch
     * @param valueSort sort of heap values (e.g., SmtLibSort.INT)
     * @return new heap version number (max(thenVersion, elseVersion) + 1)
     * @throws NullPointerException if condition or valueSort is null
     */
    public int encodeHeapPhiAndDeclare(@NonNull SmtLibTerm condition,
                                       int thenVersion,
                                       int elseVersion,
                                       @NonNull SmtLibSort valueSort) {
        // Both arguments are checked before the phi term is built or anything is emitted.
        Objects.requireNonNull(condition, "condition must not be null");
        Objects.requireNonNull(valueSort, "valueSort must not be null");

        // Create phi term
        SmtLibTerm phiTerm = encodeHeapPhi(condition, thenVersion, elseVersion);

        // Increment to new version
        int newVersion = Math.max(thenVersion, elseVersion) + 1;

        // Declare new heap version
        SmtLibSort innerArraySort = SmtLibSort.array(SmtLibSort.INT, valueSort);
        SmtLibSort heapSort = SmtLibSort.array(SmtLibSort.REF, innerArraySort);
        // This declaration must come before the equality assert that references it.
        builder.declareFun(HEAP_PREFIX + newVersion, List.of(), heapSort);

        // Generate equality assertion: heap_N+1 = (ite condition heap_N1 heap_N2)
        SmtLibTerm newHeapVar = SmtLibTerm.variable(HEAP_PREFIX + newVersion, heapSort);
        // The phi term was built with an Int to Int sort, while the new variable uses valueSort.
        // The two agree only when valueSort is Int.
        builder.addAssert(builder.mkEq(newHeapVar, phiTerm));

        // Update current heap version
        heapVersion = newVersion;

        LOGGER.debug("Encoded heap phi and declared: heap_{} = (ite {} heap_{} heap_{})",
                    newVersion, condition.toSmtLib(), thenVersion, elseVersion);

        // Callers pass the returned value to setHeapVersion in the documented pattern. This method
        // has already set it.
        return newVersion;
    }

    /**
     * Sets the heap version explicitly.
     *
     * <p>This method is used to restore the heap version when merging control flow
     * branches. After encoding phi functions for all modified variables, the
     * encoder needs to know which heap version represents the merged state.</p>
     *
     * <p>Example usage in IfStmt processing:</p>
     * <pre>{@code
     * // After processing then/else branches with versions thenHeapVersion and elseHeapVersion
     * int mergedHeapVersion = heapEncoder.encodeHeapPhiAndDeclare(
     *     condition, thenHeapVersion, elseHeapVersion, SmtLibSort.INT);
     * heapEncoder.setHeapVersion(mergedHeapVersion);
     * }</pre>
     *
     * @param version the heap version to set as current
     * @throws IllegalArgumentException if version is negative
     */
    public void setHeapVersion(int version) {
        // Zero is allowed. No upper bound is checked, and nothing ensures that heap_version was
        // ever declared.
        if (version < 0) {
            throw new IllegalArgumentException("Heap version must be non-negative: " + version);
        }
        this.heapVersion = version;
        LOGGER.debug("Set heap version to {}", version);
    }

    /**
     * Resets the encoder state for reuse.
     *
     * <p>After reset, {@link #getHeapVersion()} returns 0.</p>
     */
    public void reset() {
        // Only the counter is reset. Commands already added to the builder stay, so a later
        // declareHeap declares Ref, null and heap_0 again.
        heapVersion = 0;
        LOGGER.debug("HeapEncoder reset");
    }

    /**
     * Returns the current heap version number.
     *
     * @return current heap version (0, 1, 2, ...)
     */
    public int getHeapVersion() {
        // The returned value always matches the heap that the next read or write will target.
        return heapVersion;
    }

    /**
     * Returns the builder used for SMT-LIB generation.
     *
     * @return SMT-LIB builder
     */
    public @NonNull SmtLibBuilder getBuilder() {
        // This is the same builder instance that was passed to the constructor.
        return builder;
    }

    /**
     * Returns the SSA encoder used for variable versioning.
     *
     * @return SSA encoder
     */
    public @NonNull SSAEncoder getSSAEncoder() {
        // This is the same SSA encoder instance that was passed to the constructor.
        return ssaEncoder;
    }

    /**
     * Creates an SMT-LIB term for the current heap version.
     *
     * @return SMT-LIB variable term representing current heap
     */
    private @NonNull SmtLibTerm getHeapTerm() {
        // Create heap sort: (Array Ref (Array Int Int))
        // Note: We use INT for field values by default
        SmtLibSort innerArraySort = SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);
        // The value sort is hard-coded to Int, so terms here do not follow the valueSort given to
        // declareHeap.
        SmtLibSort heapSort = SmtLibSort.array(SmtLibSort.REF, innerArraySort);

        // The name uses the live heapVersion, so the result changes after each write or merge.
        return SmtLibTerm.variable(HEAP_PREFIX + heapVersion, heapSort);
    }

    @Override
    public String toString() {
        // Only the version counter is shown, not the builder or SSA encoder.
        return "HeapEncoder{" +
               "heapVersion=" + heapVersion +
               '}';
    }
}
