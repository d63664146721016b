package io.github.cydebex.javafv.smtlib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes frame conditions for JML {@code assignable} clauses.
 *
 * <p>In JML/separation logic, a method's {@code assignable} clause specifies which
 * memory locations the method may modify. All locations NOT in the assignable set
 * are implicitly unchanged — this is the "frame property".
 *
 * <h3>Frame Condition Semantics</h3>
 *
 * <p>For a method that modifies only fields f1 and f2 of object {@code this}:
 * <pre>
 * &#64;assignable this.f1, this.f2;
 * public void method() { ... }
 * </pre>
 *
 * <p>The frame condition is:
 * <pre>
 * (assert (= (select (select heap_pre this) f3) (select (select heap_post this) f3)))
 * (assert (= (select (select heap_pre this) f4) (select (select heap_post this) f4)))
 * ; ... for all fields f3, f4, ... NOT in assignable set
 * </pre>
 *
 * <h3>Heap Separation (Java Field Separation)</h3>
 *
 * <p>Java guarantees primitive fields of different objects are separate in memory,
 * so operations on {@code heap[refA][v1] = x} do not change {@code heap[refB][v2]}.
 * If the user specifies non-overlapping assignable clauses AND the solver needs to
 * verify this, we can assert separation.
 *
 * <h3>Usage Example</h3>
 *
 * <pre>
 * {@code
 * SmtLibBuilder builder = new SmtLibBuilder();
 * HeapEncoder heapEncoder = new HeapEncoder(builder);
 * FrameConditionEncoder frameEncoder = new FrameConditionEncoder(builder, heapEncoder);
 *
 * // Setup fields (example with 4 fields)
 * Set<String> allFields = Set.of("count", "lastAccess", "owner", "id");
 * Set<String> modifiedFields = Set.of("count", "lastAccess");
 *
 * // Generate frame conditions (owner and id are framed)
 * frameEncoder.encodeFrameConditions("this_0", allFields, modifiedFields, 0, 1);
 *
 * // Generates:
 * // (assert (= (select (select heap_0 this_0) owner) (select (select heap_1 this_0) owner)))
 * // (assert (= (select (select heap_0 this_0) id) (select (select heap_1 this_0) id)))
 * }
 * </pre>
 *
 * <h3>Threading</h3>
 *
 * <p>NOT thread-safe. Use one encoder per verification task.
 *
 * @see HeapEncoder
 */
public final class FrameConditionEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(FrameConditionEncoder.class);

    private static final String HEAP_PREFIX = "heap_";

    private final SmtLibBuilder builder;
    private final HeapEncoder heapEncoder;

    /**
     * Creates a new FrameConditionEncoder with the given encoders.
     *
     * @param builder SmtLibBuilder to use for term creation (non-null)
     * @param heapEncoder HeapEncoder for generating heap terms (non-null)
     * @throws NullPointerException if builder or heapEncoder is null
     */
    public FrameConditionEncoder(
            @NonNull SmtLibBuilder builder,
            @NonNull HeapEncoder heapEncoder) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.heapEncoder = Objects.requireNonNull(heapEncoder, "heapEncoder must not be null");
        LOGGER.debug("FrameConditionEncoder created");
    }

    /**
     * Encodes frame conditions for fields that are NOT in the modified set.
     *
     * <p>For each field not in modifiedFields, asserts that the value
     * is unchanged between the pre-state and post-state heaps.
     *
     * <p>SMT-LIB 2 output (for each non-modified field f):
     * <pre>
     * (assert (= (select (select heap_pre objRef) f) (select (select heap_post objRef) f)))
     * </pre>
     *
     * @param objectRef Reference to the object being checked (must be a variable name)
     * @param allFields All fields of the object type
     * @param modifiedFields Fields that ARE in the assignable clause
     * @param heapBefore Pre-state heap version number
     * @param heapAfter Post-state heap version number
     * @throws NullPointerException if any parameter is null
     */
    public void encodeFrameConditions(
            @NonNull String objectRef,
            @NonNull Set<String> allFields,
            @NonNull Set<String> modifiedFields,
            int heapBefore,
            int heapAfter) {
        Objects.requireNonNull(objectRef, "objectRef must not be null");
        Objects.requireNonNull(allFields, "allFields must not be null");
        Objects.requireNonNull(modifiedFields, "modifiedFields must not be null");

        int unchangedCount = 0;

        // Iteration follows the set's own order, so the order of assertions depends on the Set
        // implementation passed in; with Set.of it is unspecified.
        for (String field : allFields) {
            // A modified field that is not in allFields is ignored; it neither adds an assertion
            // nor raises an error.
            if (!modifiedFields.contains(field)) {
                // Field is NOT in assignable set - it should be unchanged
                encodeFieldUnchanged(objectRef, field, heapBefore, heapAfter);
                unchangedCount++;
            }
        }

        LOGGER.debug("Encoded frame conditions for {}: {} unchanged of {} total fields",
            objectRef, unchangedCount, allFields.size());
    }

    /**
     * Encodes a single field as unchanged between two heap states.
     *
     * <p>SMT-LIB 2 output:
     * <pre>
     * (assert (= (select (select heap_pre objRef) fieldName)
     *            (select (select heap_post objRef) fieldName)))
     * </pre>
     *
     * @param objectRef Reference to the object
     * @param fieldName Name of the field
     * @param heapBefore Pre-state heap version number
     * @param heapAfter Post-state heap version number
     * @throws NullPointerException if objectRef or fieldName is null
     */
    public void encodeFieldUnchanged(
            @NonNull String objectRef,
            @NonNull String fieldName,
            int heapBefore,
            int heapAfter) {
        // heapBefore and heapAfter may be equal, which yields a trivially true equality such as
        // heap_1 == heap_1.
        Objects.requireNonNull(objectRef, "objectRef must not be null");
        Objects.requireNonNull(fieldName, "fieldName must not be null");

        // Generate: (select (select heap_pre objRef) fieldName)
        SmtLibTerm valuePre = encodeFieldReadAtVersion(objectRef, fieldName, heapBefore);

        // Generate: (select (select heap_post objRef) fieldName)
        SmtLibTerm valuePost = encodeFieldReadAtVersion(objectRef, fieldName, heapAfter);

        // Assert equality: valuePre == valuePost
        SmtLibTerm unchanged = builder.mkEq(valuePre, valuePost);
        builder.addAssert(unchanged);

        LOGGER.trace("Encoded field unchanged: {}.{} (heap_{} == heap_{})",
            objectRef, fieldName, heapBefore, heapAfter);
    }

    /**
     * Generates frame condition terms for fields not in assignable set.
     *
     * <p>This method returns SmtLibTerm objects without adding them as assertions.
     * The caller is responsible for adding them to the builder if needed.
     *
     * @param objectRef Reference to the object (must be a variable name)
     * @param allFields All fields of the object type
     * @param modifiedFields Fields that ARE in the assignable clause
     * @param heapBefore Pre-state heap version number
     * @param heapAfter Post-state heap version number
     * @return List of equality terms (one per field not in assignable set)
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull List<SmtLibTerm> getFrameConditionTerms(
            @NonNull String objectRef,
            @NonNull Set<String> allFields,
            @NonNull Set<String> modifiedFields,
            int heapBefore,
            int heapAfter) {
        Objects.requireNonNull(objectRef, "objectRef must not be null");
        Objects.requireNonNull(allFields, "allFields must not be null");
        Objects.requireNonNull(modifiedFields, "modifiedFields must not be null");

        List<SmtLibTerm> frameTerms = new ArrayList<>();

        // Mirrors encodeFrameConditions but only builds the terms; nothing is added to the builder
        // here.
        for (String field : allFields) {
            if (!modifiedFields.contains(field)) {
                SmtLibTerm valuePre = encodeFieldReadAtVersion(objectRef, field, heapBefore);
                SmtLibTerm valuePost = encodeFieldReadAtVersion(objectRef, field, heapAfter);
                SmtLibTerm unchanged = builder.mkEq(valuePre, valuePost);
                frameTerms.add(unchanged);
            }
        }

        LOGGER.trace("Generated {} frame condition terms for {}", frameTerms.size(), objectRef);
        return frameTerms;
    }

    /**
     * Encodes a field read at a specific heap version.
     *
     * <p>Creates: {@code (select (select heap_version objRef) fieldName)}
     *
     * @param objectRef Reference to the object (must be a variable name)
     * @param fieldName Name of the field
     * @param heapVersion Heap version number
     * @return Field read term
     * @throws NullPointerException if objectRef or fieldName is null
     */
    public @NonNull SmtLibTerm encodeFieldReadAtVersion(
            @NonNull String objectRef,
            @NonNull String fieldName,
            int heapVersion) {
        Objects.requireNonNull(objectRef, "objectRef must not be null");
        Objects.requireNonNull(fieldName, "fieldName must not be null");

        // Heap type: (Array Ref (Array Int Int))
        SmtLibSort innerArraySort = SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);
        // Heaps map Ref to (Array Int Int), so every field read here is Int-sorted and field names
        // stand for Int-sorted identifiers.
        SmtLibSort heapSort = SmtLibSort.array(SmtLibSort.REF, innerArraySort);

        // Generate heap term: heap_0, heap_1, etc.
        SmtLibTerm heapTerm = SmtLibTerm.variable(HEAP_PREFIX + heapVersion, heapSort);

        // Generate object term
        SmtLibTerm objTerm = SmtLibTerm.variable(objectRef, SmtLibSort.REF);

        // Generate field term (represents field name as an ID)
        SmtLibTerm fieldTerm = SmtLibTerm.variable(fieldName, SmtLibSort.INT);

        // Generate: (select heap_version objRef)
        SmtLibTerm innerSelect = builder.mkSelect(heapTerm, objTerm);

        // Generate: (select (select heap_version objRef) fieldName)
        return SmtLibTerm.function("select",
            SmtLibSort.INT,
            innerSelect,
            fieldTerm);
    }

    /**
     * Asserts that two object references represent different objects (separation).
     *
     * <p>This is used when the solver needs to prove that two objects are
     * separate in memory, which helps when frame conditions involve multiple objects.
     *
     * <p>SMT-LIB 2 output:
     * <pre>
     * (assert (not (= ref1 ref2)))
     * </pre>
     *
     * @param ref1 First object reference (must be a variable name)
     * @param ref2 Second object reference (must be a variable name)
     * @throws NullPointerException if ref1 or ref2 is null
     */
    public void encodeSeparation(
            @NonNull String ref1,
            @NonNull String ref2) {
        Objects.requireNonNull(ref1, "ref1 must not be null");
        Objects.requireNonNull(ref2, "ref2 must not be null");

        // Asserting (not (= x x)) would make the whole problem unsatisfiable, so equal names are
        // skipped.
        if (ref1.equals(ref2)) {
            LOGGER.trace("Skipping separation for same variable: {}", ref1);
            return;
        }

        SmtLibTerm term1 = SmtLibTerm.variable(ref1, SmtLibSort.REF);
        SmtLibTerm term2 = SmtLibTerm.variable(ref2, SmtLibSort.REF);

        // Assert: NOT (ref1 == ref2)
        SmtLibTerm notEqual = builder.mkNot(builder.mkEq(term1, term2));
        builder.addAssert(notEqual);

        LOGGER.trace("Encoded separation: {} != {}", ref1, ref2);
    }

    /**
     * Encodes separation assertions for multiple object references.
     *
     * <p>Generates pairwise separation for all given references.
     *
     * @param parameterRefs List of parameter references that must be separate
     * @throws NullPointerException if parameterRefs is null
     */
    public void encodeParameterSeparation(@NonNull List<String> parameterRefs) {
        Objects.requireNonNull(parameterRefs, "parameterRefs must not be null");

        int separationCount = 0;

        for (int i = 0; i < parameterRefs.size(); i++) {
            // Pairs each index only with later ones, so n references give n(n-1)/2 calls; for 4
            // references that is 6. Duplicate names in the list are skipped by encodeSeparation
            // yet still counted.
            for (int j = i + 1; j < parameterRefs.size(); j++) {
                encodeSeparation(parameterRefs.get(i), parameterRefs.get(j));
                separationCount++;
            }
        }

        LOGGER.debug("Encoded {} parameter separation assertions for {} parameters",
            separationCount, parameterRefs.size());
    }

    /**
     * Encodes frame conditions for multiple objects simultaneously.
     *
     * <p>Useful for methods that modify multiple objects. Each object's
     * assignable clause determines which of its fields can change.
     *
     * @param objectToModifiedFields Map from object reference to its modified fields
     * @param objectToAllFields Map from object reference to all its fields
     * @param heapBefore Pre-state heap version
     * @param heapAfter Post-state heap version
     * @throws NullPointerException if any parameter is null
     */
    public void encodeMultiObjectFrame(
            @NonNull Map<String, Set<String>> objectToModifiedFields,
            @NonNull Map<String, Set<String>> objectToAllFields,
            int heapBefore,
            int heapAfter) {
        Objects.requireNonNull(objectToModifiedFields, "objectToModifiedFields must not be null");
        Objects.requireNonNull(objectToAllFields, "objectToAllFields must not be null");

        // Only objects listed in objectToAllFields are framed; an object present only in the
        // modified map gets no assertions.
        for (Map.Entry<String, Set<String>> entry : objectToAllFields.entrySet()) {
            String objectRef = entry.getKey();
            Set<String> allFields = entry.getValue();
            // An object with no modified-field entry gets every field framed as unchanged.
            Set<String> modifiedFields = objectToModifiedFields.getOrDefault(objectRef, Set.of());

            encodeFrameConditions(objectRef, allFields, modifiedFields, heapBefore, heapAfter);
        }

        LOGGER.debug("Encoded multi-object frame conditions for {} objects", objectToAllFields.size());
    }

    /**
     * Encodes the frame condition for a nested field (obj.field.subfield).
     *
     * <p>Reads the intermediate object reference from the pre-state reference heap
     * {@code heap_ref_<heapBefore>} (sort {@code (Array Ref (Array Int Ref))}, declared by the
     * caller like {@code heap_<n>}) and asserts that its leaf field is unchanged between the two
     * heap states.
     *
     * @param rootRef Root object reference (variable name like "this_0")
     * @param intermediateField Name of the intermediate field (e.g., "owner")
     * @param leafField Name of the leaf field in the intermediate object (e.g., "value")
     * @param heapBefore Pre-state heap version
     * @param heapAfter Post-state heap version
     * @throws NullPointerException if rootRef, intermediateField, or leafField is null
     */
    public void encodeNestedFieldFrame(
            @NonNull String rootRef,
            @NonNull String intermediateField,
            @NonNull String leafField,
            int heapBefore,
            int heapAfter) {
        Objects.requireNonNull(rootRef, "rootRef must not be null");
        Objects.requireNonNull(intermediateField, "intermediateField must not be null");
        Objects.requireNonNull(leafField, "leafField must not be null");

        // First, get the intermediate object reference (read in the pre-state reference heap)
        SmtLibTerm intermediateObj = encodeFieldReadAtVersionAsRef(
            rootRef,
            intermediateField,
            heapBefore);

        // Then, check the leaf field on that intermediate object
        SmtLibTerm valuePre = encodeFieldReadWithObjTerm(intermediateObj, leafField, heapBefore);
        SmtLibTerm valuePost = encodeFieldReadWithObjTerm(intermediateObj, leafField, heapAfter);

        // Assert: (select (select heap_pre intermediate_obj) leaf) == (select (select heap_post intermediate_obj) leaf)
        SmtLibTerm unchanged = builder.mkEq(valuePre, valuePost);
        builder.addAssert(unchanged);

        LOGGER.trace("Encoded nested field frame: {}.{}.{} (heap_{} == heap_{})",
            rootRef, intermediateField, leafField, heapBefore, heapAfter);
    }

    /**
     * Encodes a field read at a specific heap version, returning SmtLibTerm (Ref sort for the field).
     *
     * <p>Used to get intermediate object references in nested field access. The read goes to the
     * reference heap {@code heap_ref_<version>}, since {@code heap_<version>} holds Int values.
     *
     * @param rootRef Reference to the root object (variable name)
     * @param fieldName Name of the field to read
     * @param heapVersion Heap version
     * @return Field read term with Ref sort (not Int)
     */
    private @NonNull SmtLibTerm encodeFieldReadAtVersionAsRef(
            @NonNull String rootRef,
            @NonNull String fieldName,
            int heapVersion) {
        // Heap type: (Array Ref (Array Int Ref))  -- Note: Ref not Int for nested access
        SmtLibSort innerArraySort = SmtLibSort.array(SmtLibSort.INT, SmtLibSort.REF);
        SmtLibSort heapSort = SmtLibSort.array(SmtLibSort.REF, innerArraySort);

        SmtLibTerm heapTerm = SmtLibTerm.variable(HEAP_PREFIX + "ref_" + heapVersion, heapSort);
        SmtLibTerm objTerm = SmtLibTerm.variable(rootRef, SmtLibSort.REF);
        SmtLibTerm fieldTerm = SmtLibTerm.variable(fieldName, SmtLibSort.INT);

        SmtLibTerm innerSelect = builder.mkSelect(heapTerm, objTerm);
        return SmtLibTerm.function("select", SmtLibSort.REF, innerSelect, fieldTerm);
    }

    /**
     * Encodes a field read for a specific SmtLibTerm object reference (not a variable name).
     *
     * <p>Used for nested field access where the object reference is itself a term (from select).
     *
     * @param objTerm SmtLibTerm representing the object reference
     * @param fieldName Name of the field
     * @param heapVersion Heap version
     * @return Field read term with Int sort
     * @throws NullPointerException if objTerm or fieldName is null
     */
    public @NonNull SmtLibTerm encodeFieldReadWithObjTerm(
            @NonNull SmtLibTerm objTerm,
            @NonNull String fieldName,
            int heapVersion) {
        Objects.requireNonNull(objTerm, "objTerm must not be null");
        Objects.requireNonNull(fieldName, "fieldName must not be null");

        // Heap type: (Array Ref (Array Int Int))
        SmtLibSort innerArraySort = SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);
        // Unlike encodeFieldReadAtVersion, the object is an arbitrary term, so nested selects can
        // be passed in as the receiver.
        SmtLibSort heapSort = SmtLibSort.array(SmtLibSort.REF, innerArraySort);

        SmtLibTerm heapTerm = SmtLibTerm.variable(HEAP_PREFIX + heapVersion, heapSort);
        SmtLibTerm fieldTerm = SmtLibTerm.variable(fieldName, SmtLibSort.INT);

        // Note: We use objTerm directly, not a variable name
        SmtLibTerm innerSelect = builder.mkSelect(heapTerm, objTerm);
        return SmtLibTerm.function("select", SmtLibSort.INT, innerSelect, fieldTerm);
    }

    /**
     * Gets the underlying SmtLibBuilder.
     *
     * @return SmtLibBuilder instance
     */
    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    /**
     * Gets the underlying HeapEncoder.
     *
     * @return HeapEncoder instance
     */
    public @NonNull HeapEncoder getHeapEncoder() {
        return heapEncoder;
    }

    @Override
    public String toString() {
        return "FrameConditionEncoder{}";
    }
}
