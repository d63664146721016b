package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.MethodSummary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes constructor contracts with flexible constructor body (prologue) support.
 * <p>
 * Implements Java 25 flexible constructor body semantics for SMT-LIB2 verification:
 * </p>
 * <ul>
 *   <li><b>Prologue phase</b>: Code before super() - no 'this' reference available</li>
 *   <li><b>Super call</b>: Constructor delegation to parent class</li>
 *   <li><b>Epilogue phase</b>: Code after super() - 'this' fully initialized</li>
 * </ul>
 *
 * <h2>Key Features</h2>
 * <ul>
 *   <li><b>'this' Reference Management</b>: Declare initialized 'this' Ref after super() call</li>
 *   <li><b>Prologue Restrictions</b>: Validate no 'this' field access before super()</li>
 *   <li><b>Field Initialization Tracking</b>: Track uninitialized vs initialized fields</li>
 *   <li><b>Delegating Constructors</b>: Handle this() calls to other constructors</li>
 *   <li><b>Class Invariants</b>: Verify invariants established by constructor</li>
 *   <li><b>Heap Integration</b>: Use HeapEncoder for field operations</li>
 *   <li><b>Method Call Integration</b>: Use MethodCallEncoder for super/this calls</li>
 * </ul>
 *
 * <h2>SMT-LIB2 Encoding Patterns</h2>
 *
 * <h3>'this' Reference Declaration</h3>
 * <pre>{@code
 * ;; Declare initialized 'this' as fresh Ref (non-null)
 * (declare-const this Ref)
 * (assert (not (= this null)))
 * }</pre>
 *
 * <h3>Prologue Validation (No 'this' Access)</h3>
 * <pre>{@code
 * ;; Prologue phase: 'this' is not yet available
 * ;; Any access to this.field before super() is an error
 * ;; Encoder tracks superCalled=false and rejects field access
 * }</pre>
 *
 * <h3>Epilogue 'this' Fields (After super())</h3>
 * <pre>{@code
 * ;; After super() call, 'this' is initialized
 * ;; Field access allowed: this.field read/write
 * (declare-const this Ref) ;; Already declared before super()
 * (assert (not (= this null)))
 *
 * ;; Field write: this.balance = amount
 * (assert (= (store heap this balance_field amount) new_heap))
 *
 * ;; Field read: int x = this.balance
 * (assert (= x (select heap this balance_field)))
 * }</pre>
 *
 * <h3>Delegating Constructors (this() calls)</h3>
 * <pre>{@code
 * ;; this() call delegates to another constructor
 * ;; Example: BankAccount() { this(0); }
 * ;; Result: All fields initialized by target constructor
 *
 * ;; Encode as constructor-to-constructor call
 * (declare-fun BankAccount_init_int ((Heap State Ref) Int) (Heap State Ref))
 * (assert (= result (BankAccount_init_int I r 0)))
 * }</pre>
 *
 * <h3>Class Invariant Verification</h3>
 * <pre>{@code
 * ;; Verify invariant holds at end of constructor (postcondition)
 * ;; Example invariant: balance >= 0
 * (assert (not (>= (select heap this balance_field) 0)))
 * ;; If sat: invariant violated
 * ;; If unsat: invariant holds
 * }</pre>
 *
 * <h2>Flexible Constructor Support (Java 25 JEP 513)</h2>
 *
 * <p>Java 25 allows statements before super() call (prologue). The prologue phase has strict
 * restrictions: no 'this' reference access, no instance method calls. After super() returns,
 * the epilogue begins and 'this' becomes fully accessible.</p>
 *
 * <h3>Example Java Code</h3>
 * <pre>{@code
 * public class PositiveBalance extends BankAccount {
 *     private int balance;
 *
 *     public PositiveBalance(int initialBalance) {
 *         // PROLOGUE: No 'this' access allowed
 *         if (initialBalance < 0 || initialBalance > 10000) {
 *             throw new IllegalArgumentException("Invalid balance");
 *         }
 *         // Cannot call: initializeBalance(initialBalance);
 *
 *         super(initialBalance); // End of prologue
 *
 *         // EPILOGUE: 'this' is now available
 *         this.balance = initialBalance;
 *         logConstruction(); // Instance method allowed
 *     }
 * }
 * }</pre>
 *
 * <h3>SMT-LIB2 Encoding Strategy</h3>
 *
 * <pre>{@code
 * ;; PROLOGUE (statements before super())
 * ;; Parameters accessible: initialBalance
 * ;; 'this' NOT accessible: any this.field or this.method() → ERROR
 *
 * ;; Check preconditions on parameters
 * (set-logic QF_AUFBVLIA)
 * (declare-fun PositiveBalance_init_int ((Heap State Ref) Int) (Heap State Ref))
 *
 * ;; Prologue: validate parameter
 * (assert (and
 *         (>= initialBalance 0)
 *         (<= initialBalance 10000)))
 *
 * ;; After prologue: ready for super() call
 *
 * ;; Encode super() call
 * (declare-fun BankAccount_init_int ((Heap State Ref) Int) (Heap State Ref))
 * (declare-const r_pos Ref)
 * (assert (= r_pos (BankAccount_init_int I r_pos initialBalance)))
 *
 * ;; EPILOGUE (statements after super())
 * ;; 'this' is now available
 * (declare-const this Ref)
 * (assert (not (= this null)))
 *
 * ;; Field initialization
 * (assert (= I_pos (store (store I_pos this balance_field initialBalance) this creationCount_field 0)))
 * }</pre>
 *
 * <h2>Prologue Restrictions (JEP 513)</h2>
 *
 * <p>JEP 513 forbids the following in the prologue; this encoder rejects field reads and
 * writes via 'this' before super() with {@link IllegalStateException}:</p>
 * <ul>
 *   <li>Instance method invocations: {@code method()}</li>
 *   <li>Field access via this: {@code this.field}</li>
 *   <li>Explicit this reference: {@code this}</li>
 *   <li>Inherited field access: {@code super.field} (before parent initialized)</li>
 * </ul>
 *
 * <h3>Allowed in Prologue</h3>
 * <ul>
 *   <li><b>Parameter validation</b>: {@code if (param < 0) throw new IllegalArgumentException()}</li>
 *   <li><b>Pure static methods</b>: {@code Objects.requireNonNull(param)}</li>
 *   <li><b>Constant expressions</b>: {@code int temp = 42}</li>
 *   <li><b>Parameter assignments</b>: {@code param = param * 2} (local variables only)</li>
 * </ul>
 *
 * <h3>Rejected in Prologue</h3>
 * <ul>
 *   <li>{@code this.field = value} - field access before epilogue</li>
 *   <li>{@code int x = this.field} - read uninitialized field</li>
 *   <li>{@code methodCall()} - instance method (implicit this)</li>
 *   <li>{@code this.method()} - explicit method call</li>
 * </ul>
 *
 * <h2>SMT-LIB2 Encoding Patterns</h2>
 *
 * <h3>Pattern 1: Prologue Parameter Validation</h3>
 * <pre>{@code
 * ;; Java: if (balance < 0) throw new IllegalArgumentException()
 * ;; Prologue (no this available)
 * (assert (>= balance 0))
 * }</pre>
 *
 * <h3>Pattern 2: Prologue Local Variable Transformation</h3>
 * <pre>{@code
 * ;; Java: int doubled = initialBalance * 2
 * ;; Prologue allows local variable assignment
 * (declare-const doubled Int)
 * (assert (= doubled (* initialBalance 2)))
 * }</pre>
 *
 * <h3>Pattern 3: Prologue Pure Static Method Call</h3>
 * <pre>{@code
 * ;; Java: Objects.requireNonNull(param)
 * ;; Prologue allows pure static methods
 * (assert (not (= param null)))
 * }</pre>
 *
 * <h3>Pattern 4: Prologue → Super Call → Epilogue</h3>
 * <pre>{@code
 * ;; Complete constructor with prologue/epilogue split
 * (set-logic QF_AUFBVLIA)
 * (declare-sort Ref 0)
 * (declare-sort Heap 1)
 * (declare-sort State 0)
 *
 * (declare-fun PositiveBalance_init_int ((Heap State Ref) Int) (Heap State Ref))
 * (declare-fun BankAccount_init_int ((Heap State Ref) Int) (Heap State Ref))
 *
 * ;; PROLOGUE (statements before super)
 * (assert (>= initialBalance 0))
 * (assert (<= initialBalance 10000))
 *
 * ;; EPILOGUE (after super call)
 * ;; Super call
 * (declare-const r_pos Ref)
 * (assert (= r_pos (BankAccount_init_int I r_pos initialBalance)))
 *
 * ;; 'this' available, fields initialized
 * (assert (not (= r_pos null)))
 * (assert (= (select I_pos r_pos balance_field) initialBalance))
 * (assert (= (select I_pos r_pos creationCount_field) 0))
 *
 * ;; Post: verify invariant (balance >= 0)
 * (assert (not (>= (select I_pos r_pos balance_field) 0)))
 * (check-sat)
 * ;; Expected: unsat
 * }</pre>
 *
 * <h2>Thread Safety</h2>
 * <p>
 * <b>NOT Thread-Safe</b>: Maintains mutable state ('this' initialized flag).
 * Call {@link #reset()} before encoding another constructor with the same instance.
 * </p>
 *
 * <h2>Limitations (MVP)</h2>
 * <ul>
 *   <li>Single-threaded encoding only (no concurrent constructors)</li>
 *   <li>No static initializers (static blocks)</li>
 *   <li>Simplified delegating constructor support</li>
 *   <li>No virtual method call validation</li>
 *   <li>No exception safety verification (partial initialization)</li>
 *   <li><b>Flexible Constructor Bodies (JEP 513)</b>:</li>
 *   <li>No generalized flow constraints for statements not involving this/parameters</li>
 *   <li>No automatic prologue/epilogue split (manual API only)</li>
 *   <li>Simplified prologue validation (does not catch all violations)</li>
 *   <li>Local variable tracking does not extend across split (prologue locals invisible in epilogue)</li>
 *   <li>No constant propagation across split point</li>
 * </ul>
 */
public final class ConstructorContractEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConstructorContractEncoder.class);

    /**
     * Name of the 'this' variable in SMT-LIB2 encoding.
     */
    private static final String THIS_VAR = "this";

    /**
     * Name of the null constant in SMT-LIB2 encoding.
     */
    private static final String NULL_CONSTANT = "null";

    private final SmtLibBuilder builder;
    private final HeapEncoder heapEncoder;
    private final MethodCallEncoder methodCallEncoder;

    /**
     * Tracks whether super() has been called yet.
     * Before super(): 'this' is uninitialized, forbidden operations
     * After super(): 'this' is initialized, all operations allowed
     */
    private boolean superCalled;

    /**
     * Tracks which fields have been initialized in this constructor.
     * Used for definite assignment verification (all fields assigned).
     */
    private final Set<String> initializedFields;

    /**
     * Tracks which fields have declaration-level initializers (from variable declarations).
     * These fields are considered initialized even if not explicitly assigned in the constructor.
     */
    private final Set<String> declaredFieldsWithInitializers;

    /**
     * Constructor for ConstructorContractEncoder.
     *
     * @param builder the SMT-LIB builder (must not be null)
     * @param heapEncoder the heap encoder (must not be null)
     * @param methodCallEncoder the method call encoder (must not be null)
     * @throws NullPointerException if any parameter is null
     */
    public ConstructorContractEncoder(
            final @NonNull SmtLibBuilder builder,
            final @NonNull HeapEncoder heapEncoder,
            final @NonNull MethodCallEncoder methodCallEncoder) {

        // All three collaborators are kept for the encoder's lifetime and returned as-is by the
        // getters, so assertions made through them land in the same builder and heap state this
        // encoder writes to.
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.heapEncoder = Objects.requireNonNull(heapEncoder, "heapEncoder must not be null");
        this.methodCallEncoder = Objects.requireNonNull(methodCallEncoder, "methodCallEncoder must not be null");
        // A fresh encoder starts in the prologue phase, so field reads and writes through 'this'
        // throw until markSuperCalled, encodeSuperConstructorCall, encodeThisConstructorCall or
        // handleImplicitSuperCall runs.
        this.superCalled = false;
        this.initializedFields = new HashSet<>();
        this.declaredFieldsWithInitializers = new HashSet<>();

        LOGGER.debug("ConstructorContractEncoder created");
    }

    // ========================================================================
    // 'this' Reference Management
    // ========================================================================

    /**
     * Declares the 'this' reference as a fresh, non-null Ref.
     * <p>
     * Must be called <b>after</b> super() call succeeds. Ensures 'this' is
     * non-null and allows field access.
     * </p>
     * <p>
     * Generates SMT-LIB2:
     * <pre>{@code
     * (declare-const this Ref)
     * (assert (not (= this null)))
     * }</pre>
     * </p>
     * <p>
     * <b>Note</b>: In practice, 'this' declaration may happen before super()
     * call, but field access is forbidden until after super() sets {@code superCalled=true}.
     * This method is called when super() succeeds.
     * </p>
     */
    public void declareThisReference() {
        // Declare 'this' as fresh Ref
        builder.declareConst(THIS_VAR, SmtLibSort.REF);

        // Assert this != null (initialized object is non-null)
        SmtLibTerm thisTerm = SmtLibTerm.variable(THIS_VAR, SmtLibSort.REF);
        // The null constant is referenced by name only and is not declared here, so the builder's
        // script must already declare a Ref constant named "null" or the assertion refers to an
        // unknown symbol.
        SmtLibTerm nullTerm = SmtLibTerm.variable(NULL_CONSTANT, SmtLibSort.REF);

        // The non-null fact is the only constraint given to 'this'; without it a solver may pick
        // this = null and every field read through it becomes unconstrained.
        SmtLibTerm notNull = builder.mkNot(
            builder.mkEq(thisTerm, nullTerm)
        );

        // Calling this twice emits a second declare-const for the same name, which SMT-LIB
        // rejects, so it must run once per constructor script.
        builder.addAssert(notNull);

        LOGGER.debug("Declared 'this' reference as non-null Ref");
    }

    /**
     * Returns the 'this' reference term.
     * <p>
     * Only valid after super() call succeeds. Calling before super() is an error
     * (but encoder does not validate - caller responsibility).
     * </p>
     *
     * @return variable term for 'this' (never null)
     */
    public @NonNull SmtLibTerm getThisReference() {
        // No phase check is made here, unlike encodeFieldRead and encodeFieldAssignment, so the
        // term is handed out even while superCalled is false.
        return SmtLibTerm.variable(THIS_VAR, SmtLibSort.REF);
    }

    // ========================================================================
    // super() Call Tracking
    // ========================================================================

    /**
     * Marks the super() call as complete.
     * <p>
     * After this call, field access via 'this' is allowed. Before this call,
     * field access is forbidden.
     * </p>
     * <p>
     * Call this method <b>after</b> successfully encoding the super() call
     * via {@link #encodeSuperConstructorCall(MethodSummary, Map)}.
     * </p>
     */
    public void markSuperCalled() {
        // The flag only ever moves from false to true; reset is the single place that returns it
        // to false.
        this.superCalled = true;
        LOGGER.debug("super() marked as called");
    }

    /**
     * Checks if super() has been called.
     *
     * @return true if super() called (field access allowed), false otherwise
     */
    public boolean isSuperCalled() {
        return superCalled;
    }

    /**
     * Validates whether field access via 'this' is currently allowed.
     *
     * <p>Before super() call (Java 25 prologue phase), 'this' is uninitialized
     * and field access, method calls, or 'this' references are forbidden.
     * After super() call (epilogue phase), 'this' is fully initialized.</p>
     *
     * @return true if field access allowed (super() called), false otherwise
     * @see #isSuperCalled()
     */
    public boolean canAccessThisFields() {
        // Equal to isSuperCalled by construction; the two names state the same phase rule from two
        // angles.
        return superCalled;
    }

    /**
     * Validates whether local variable operations are currently allowed.
     *
     * <p>Local variables and parameters can be freely used in both:</p>
     * <ul>
     *   <li>Prologue phase (before super()) - local variable manipulation allowed</li>
     *   <li>Epilogue phase (after super()) - normal statement execution</li>
     * </ul>
     *
     * <p>This method always returns true because local vars can be used in both phases.</p>
     *
     * @return true (local vars always allowed)
     * @see #canAccessThisFields()
     */
    public boolean canUseLocalVars() {
        // Parameters and locals are never restricted by phase, so callers may skip this check.
        return true;
    }

    // ========================================================================
    // Field Initialization Tracking
    // ========================================================================

    /**
     * Marks a field as initialized in this constructor.
     * <p>
     * Call this method when encoding field assignments in epilogue:
     * {@code this.field = value}. Used to verify all fields are initialized
     * at constructor exit (definite assignment).
     * </p>
     *
     * @param fieldName name of the field (must not be null)
     * @throws NullPointerException if fieldName is null
     */
    public void markFieldInitialized(final @NonNull String fieldName) {
        Objects.requireNonNull(fieldName, "fieldName must not be null");

        // The set ignores duplicates, so assigning the same field twice still counts it once.
        initializedFields.add(fieldName);
        LOGGER.trace("Field '{}' marked as initialized", fieldName);
    }

    /**
     * Checks if a field has been initialized.
     * <p>
     * A field is considered initialized if:
     * <ul>
     *   <li>It has a declaration-level initializer (e.g., {@code private double x = 0.0;})</li>
     *   <li>It has been assigned in the constructor (e.g., {@code this.balance = balance;})</li>
     * </ul>
     * Returns false for uninitialized final fields or non-final fields without initializers.
     * </p>
     *
     * @param fieldName name of the field (must not be null)
     * @return true if field has initializer or was assigned, false otherwise
     * @throws NullPointerException if fieldName is null
     */
    public boolean isFieldInitialized(final @NonNull String fieldName) {
        Objects.requireNonNull(fieldName, "fieldName must not be null");

        // A field counts as initialized if either set holds it, so a declaration initializer
        // satisfies definite assignment even if the constructor never writes the field.
        return initializedFields.contains(fieldName) || declaredFieldsWithInitializers.contains(fieldName);
    }

    /**
     * Registers a field from declaration with its initialization status.
     * <p>
     * When a field is declared with an initializer (e.g., {@code private double x = 0.0;}),
     * the field should be marked as initialized even if not assigned in the constructor.
     * This method registers such fields to avoid false postcondition violations.
     * </p>
     * <p>
     * Usage:
     * <pre>{@code
     * // Field with initializer
     * encoder.registerDeclaredField("x", true);
     *
     * // Uninitialized final field
     * encoder.registerDeclaredField("balance", false);
     * }</pre>
     * </p>
     *
     * @param fieldName the name of the field (must not be null)
     * @param hasInitializer true if field has a declaration-level initializer, false otherwise
     * @throws NullPointerException if fieldName is null
     */
    public void registerDeclaredField(final @NonNull String fieldName, final boolean hasInitializer) {
        Objects.requireNonNull(fieldName, "fieldName must not be null");

        // A false flag records nothing; an uninitialized field is just absent from both sets, and
        // registering it later with true cannot be undone except by reset.
        if (hasInitializer) {
            declaredFieldsWithInitializers.add(fieldName);
            LOGGER.trace("Field '{}' registered with declaration initializer", fieldName);
        } else {
            LOGGER.trace("Field '{}' registered without declaration initializer", fieldName);
        }
    }

    // ========================================================================
    // Super Call Encoding
    // ========================================================================

    /**
     * Encodes a super() call as a constructor method call.
     * <p>
     * Delegates to {@link MethodCallEncoder#encodeMethodCall(MethodSummary, Map, SmtLibSort)}
     * with void-like contract (return type Bool, result ignored). After encoding,
     * marks super() as called via {@link #markSuperCalled()}.
     * </p>
     * <p>
     * <b>Parameter Requirements</b>:
     * <ul>
     *   <li>{@code parentConstructorSummary} - MethodSummary for parent constructor</li>
     *   <li>{@code actuals} - arguments passed to super() call</li>
     * </ul>
     * </p>
     *
     * @param parentConstructorSummary parent class constructor summary (must not be null)
     * @param actuals actual arguments for super() call (must not be null)
     * @throws NullPointerException if any parameter is null
     */
    public void encodeSuperConstructorCall(
            final @NonNull MethodSummary parentConstructorSummary,
            final @NonNull Map<String, SmtLibTerm> actuals) {

        // Both arguments are checked before anything is emitted, so a null never leaves a
        // half-encoded call in the builder.
        Objects.requireNonNull(parentConstructorSummary, "parentConstructorSummary must not be null");
        Objects.requireNonNull(actuals, "actuals must not be null");

        // Logs the parent name before encoding so a failure inside the method call encoder can be
        // traced to this constructor call.
        LOGGER.debug("Encoding super() call to {}", parentConstructorSummary.getMethodName());

        // Encode super() call as method call
        // Constructors modify fields, so use return type Bool (contract verification)
        methodCallEncoder.encodeMethodCall(
            parentConstructorSummary,
            actuals,
            SmtLibSort.BOOL // Constructor contract verification (ignore return value)
        );

        // Mark super() as called (enables field access)
        markSuperCalled();
    }

    /**
     * Encodes a super.method() call (parent class method).
     * <p>
     * Delegates to {@link MethodCallEncoder#encodeMethodCall(MethodSummary, Map, SmtLibSort)}.
     * Does NOT mark super() as called (this is a regular method call, not constructor).
     * </p>
     *
     * @param parentMethodSummary parent class method summary (must not be null)
     * @param actuals actual arguments for method call (must not be null)
     * @param returnSort expected return sort (must not be null)
     * @return result variable name (e.g., "result_1")
     * @throws NullPointerException if any parameter is null
     */
    public String encodeSuperMethodCall(
            final @NonNull MethodSummary parentMethodSummary,
            final @NonNull Map<String, SmtLibTerm> actuals,
            final @NonNull SmtLibSort returnSort) {

        // Unlike encodeSuperConstructorCall this never touches superCalled, so calling a parent
        // method does not open field access.
        Objects.requireNonNull(parentMethodSummary, "parentMethodSummary must not be null");
        Objects.requireNonNull(actuals, "actuals must not be null");
        Objects.requireNonNull(returnSort, "returnSort must not be null");

        LOGGER.debug("Encoding super.{} call", parentMethodSummary.getMethodName());

        // Encode super.method() call
        return methodCallEncoder.encodeMethodCall(
            parentMethodSummary,
            actuals,
            returnSort
        );
    }

    /**
     * Encodes a this() call (delegating constructor call to another constructor in the same class).
     * <p>
     * Delegating constructors call another constructor of the same class:
     * </p>
     * <pre>{@code
     * public BankAccount() {
     *     this(0); // Delegate to BankAccount(int initialBalance)
     * }
     *
     * public BankAccount(int initialBalance) {
     *     this.balance = initialBalance;
     * }
     * }</pre>
     * <p>
     * <b>Implementation</b>: Delegating constructors do not call super() directly; the target
     * constructor chain does. Once the delegation is encoded, 'this' is initialized, so this
     * method marks super() as called and marks every field modified by the target constructor
     * as initialized.
     * </p>
     * <p>
     * <b>Parameter Requirements</b>:
     * <ul>
     *   <li>{@code targetConstructorSummary} - MethodSummary for target constructor (same class)</li>
     *   <li>{@code actuals} - arguments passed to this() call</li>
     * </ul>
     * </p>
     *
     * @param targetConstructorSummary target constructor summary (same class, must not be null)
     * @param actuals actual arguments for this() call (must not be null)
     * @throws NullPointerException if any parameter is null
     */
    public void encodeThisConstructorCall(
            final @NonNull MethodSummary targetConstructorSummary,
            final @NonNull Map<String, SmtLibTerm> actuals) {

        Objects.requireNonNull(targetConstructorSummary, "targetConstructorSummary must not be null");
        Objects.requireNonNull(actuals, "actuals must not be null");

        LOGGER.debug("Encoding this() call to {}", targetConstructorSummary.getMethodName());

        // Encode this() call as method call (delegating constructor)
        methodCallEncoder.encodeMethodCall(
            targetConstructorSummary,
            actuals,
            SmtLibSort.BOOL // Constructor contract verification (ignore return value)
        );

        // The target constructor chain calls super(), so 'this' is initialized afterwards
        markSuperCalled();

        // Mark all fields modified by the target constructor as initialized
        for (String field : targetConstructorSummary.getModifiedFields()) {
            markFieldInitialized(field);
        }

        // The count logged is the size of the modified-field list, not the number of fields newly
        // added to the set.
        LOGGER.debug("this() call completed - {} fields marked as initialized",
                    targetConstructorSummary.getModifiedFields().size());
    }

    /**
     * Marks super() as called for implicit super() call (no explicit super() in code).
     * <p>
     * When a constructor does not explicitly call super(), Java automatically
     * calls the default (no-arg) parent constructor. This method marks that
     * implicit super() call as complete.
     * </p>
     * <p>
     * <b>Note</b>: This does NOT encode the parent constructor call - it assumes
     * the parent has a no-arg constructor that leaves 'this' in a valid state.
     * </p>
     */
    public void handleImplicitSuperCall() {
        LOGGER.debug("Handling implicit super() call");
        // No parent constructor call is emitted, so nothing is asserted about fields the parent
        // sets; only the phase flag changes.
        markSuperCalled();
    }

    // ========================================================================
    // Field Initialization
    // ========================================================================

    /**
     * Encodes a field assignment in the constructor epilogue: {@code this.field = value}.
     * <p>
     * Delegates to {@link HeapEncoder#encodeFieldWrite(String, String, SmtLibTerm)}
     * for heap-based write. Field writes are only allowed after super() call.
     * </p>
     * <p>
     * Generates SMT-LIB2:
     * <pre>{@code
     * ;; Field write: this.balance = amount
     * (assert (= (store I_pos this balance_field amount) I_neg))
     * }</pre>
     * </p>
     * <p>
     * <b>Error Condition</b>: Throws {@link IllegalStateException} if super() not yet called.
     * </p>
     *
     * @param fieldName field name (must not be null)
     * @param value value to write (must not be null)
     * @throws NullPointerException if fieldName or value is null
     * @throws IllegalStateException if super() not called yet
     */
    public void encodeFieldAssignment(
            final @NonNull String fieldName,
            final @NonNull SmtLibTerm value) {

        Objects.requireNonNull(fieldName, "fieldName must not be null");
        Objects.requireNonNull(value, "value must not be null");

        // Rejected before any heap write is emitted, so a prologue assignment leaves the builder
        // unchanged.
        if (!superCalled) {
            throw new IllegalStateException(
                "Field assignment before super() call is not allowed: " + fieldName
            );
        }

        // value.toSmtLib() is evaluated even when debug logging is off, since it is an argument to
        // the log call.
        LOGGER.debug("Encoding field assignment: this.{} = {}", fieldName, value.toSmtLib());

        // Encode field write via HeapEncoder
        heapEncoder.encodeFieldWrite(THIS_VAR, fieldName, value);

        // Mark field as initialized
        markFieldInitialized(fieldName);
    }

    /**
     * Encodes a field read in the constructor: {@code value = this.field}.
     * <p>
     * Delegates to {@link HeapEncoder#encodeFieldRead(String, String, SmtLibSort)}
     * for heap-based read. Field reads are only allowed after super() call.
     * </p>
     * <p>
     * Generates SMT-LIB2:
     * <pre>{@code
     * ;; Field read: balance = this.balance
     * (assert (= balance (select I this balance_field)))
     * }</pre>
     * </p>
     * <p>
     * <b>Error Condition</b>: Throws {@link IllegalStateException} if super() not yet called.
     * </p>
     *
     * @param fieldName field name (must not be null)
     * @param valueSort expected sort of field value (must not be null)
     * @return fresh variable holding read value (never null)
     * @throws NullPointerException if any parameter is null
     * @throws IllegalStateException if super() not called yet
     */
    public @NonNull SmtLibTerm encodeFieldRead(
            final @NonNull String fieldName,
            final @NonNull SmtLibSort valueSort) {

        Objects.requireNonNull(fieldName, "fieldName must not be null");
        Objects.requireNonNull(valueSort, "valueSort must not be null");

        // Reads are checked by phase only; reading a field that was never assigned after super()
        // is allowed and is not checked against initializedFields.
        if (!superCalled) {
            throw new IllegalStateException(
                "Field read before super() call is not allowed: " + fieldName
            );
        }

        LOGGER.trace("Encoding field read: this.{}", fieldName);

        // Encode field read via HeapEncoder
        return heapEncoder.encodeFieldRead(THIS_VAR, fieldName, valueSort);
    }

    // ========================================================================
    // Invariant Verification
    // ========================================================================

    /**
     * Verifies class invariants at constructor exit (postcondition).
     * <p>
     * Asserts the negation of the conjunction of the provided invariants. If sat, some
     * invariant is violated; if unsat, all invariants hold.
     * </p>
     * <p>
     * Invariants should constrain 'this' fields. Example:
     * <pre>{@code
     * ;; Class invariant for BankAccount
     * (assert (>= (select heap this balance_field) 0))
     * (assert (<= (select heap this creationCount_field) 1000))
     * }</pre>
     * </p>
     *
     * @param invariants list of invariant terms (must not be null, may be empty)
     * @throws NullPointerException if invariants is null
     */
    public void verifyClassInvariant(final @NonNull List<SmtLibTerm> invariants) {
        Objects.requireNonNull(invariants, "invariants must not be null");

        LOGGER.debug("Verifying {} class invariants at constructor exit", invariants.size());

        for (SmtLibTerm invariant : invariants) {
            LOGGER.trace("Added invariant verification: NOT {}", invariant.toSmtLib());
        }
        // The invariants go in as one negated conjunction, so the script is sat if any of them
        // fails (if unsat, all hold). An empty list adds nothing.
        if (!invariants.isEmpty()) {
            builder.addAssert(builder.mkNot(builder.mkAnd(invariants.toArray(new SmtLibTerm[0]))));
        }
    }

    /**
     * Generates invariant for non-null fields.
     * <p>
     * Creates invariants of the form: {@code this.field != null} for each field
     * marked as non-null in the constructor postconditions.
     * </p>
     * <p>
     * Uses HeapEncoder for field reads to maintain consistency.
     * </p>
     *
     * @param nonNullFieldNames set of field names that should be non-null
     * @return list of invariant terms (one per non-null field)
     * @throws NullPointerException if nonNullFieldNames is null
     */
    public @NonNull List<SmtLibTerm> inferNonNullInvariants(
            final @NonNull Set<String> nonNullFieldNames) {

        // Null check only; an empty set yields an empty list and emits no reads.
        Objects.requireNonNull(nonNullFieldNames, "nonNullFieldNames must not be null");

        List<SmtLibTerm> invariants = new ArrayList<>();
        // One shared null term is built and reused across all fields.
        SmtLibTerm nullTerm = SmtLibTerm.variable(NULL_CONSTANT, SmtLibSort.REF);

        // For each non-null field, create invariant: this.field != null
        for (String fieldName : nonNullFieldNames) {
            // Get field value (heap lookup)
            // Assume Ref sort for object fields (most common case)
            SmtLibTerm fieldValue = heapEncoder.encodeFieldRead(
                THIS_VAR,
                fieldName,
                SmtLibSort.REF
            );

            // Create invariant: field != null
            SmtLibTerm notNull = builder.mkNot(
                builder.mkEq(fieldValue, nullTerm)
            );

            // Terms are returned in the set's iteration order and nothing is asserted here; pass
            // the list to verifyClassInvariant to check it.
            invariants.add(notNull);

            LOGGER.trace("Inferred non-null invariant for field '{}'", fieldName);
        }

        // The list is a fresh ArrayList, so callers may change it.
        return invariants;
    }

    // ========================================================================
    // Utility Methods
    // ========================================================================

    /**
     * Resets the encoder state for reuse.
     * <p>
     * Clears the superCalled flag and the initialized and declared-with-initializer
     * field sets. Does NOT reset the underlying SmtLibBuilder or heap.
     * </p>
     */
    public void reset() {
        // Only this encoder's own state is cleared. Declarations and assertions already emitted
        // through the builder stay, so a reused builder will reject a second 'this' declaration.
        this.superCalled = false;
        this.initializedFields.clear();
        this.declaredFieldsWithInitializers.clear();
        LOGGER.debug("ConstructorContractEncoder reset");
    }

    /**
     * Returns the SMT-LIB builder for external assertions.
     *
     * @return the builder (never null)
     */
    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    /**
     * Returns the heap encoder for external operations.
     *
     * @return the heap encoder (never null)
     */
    public @NonNull HeapEncoder getHeapEncoder() {
        return heapEncoder;
    }

    /**
     * Returns the method call encoder for external operations.
     *
     * @return the method call encoder (never null)
     */
    public @NonNull MethodCallEncoder getMethodCallEncoder() {
        return methodCallEncoder;
    }

    @Override
    public String toString() {
        // Reports only the explicitly assigned field count; fields registered with initializers
        // are not included.
        return String.format("ConstructorContractEncoder{superCalled=%s, initializedFields=%d}",
                           superCalled, initializedFields.size());
    }
}
