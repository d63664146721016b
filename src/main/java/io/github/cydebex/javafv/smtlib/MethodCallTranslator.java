package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates Java method invocations to SMT-LIB format.
 *
 * <p>Translation strategies, in order:
 * <ul>
 *   <li>Built-in mapping: Well-known JDK methods (Math, List, Optional, String, I/O streams)</li>
 *   <li>Method inlining: currently not implemented (opaque fallback)</li>
 *   <li>Contract substitution: currently not implemented (opaque fallback)</li>
 *   <li>Uninterpreted functions: opaque function application for other methods</li>
 * </ul>
 *
 * <p>Example translations:
 * <ul>
 *   <li>Math.abs(x) → (ite (< x 0) (- 0 x) x)</li>
 *   <li>Math.max(a, b) → (ite (> a b) a b)</li>
 *   <li>list.size() → {receiver}_size</li>
 *   <li>list.isEmpty() → (= {receiver}_size 0)</li>
 *   <li>list.get(i) → list_get_{receiver} (with bounds checking)</li>
 *   <li>str.length() → {receiver}_len</li>
 *   <li>str.isEmpty() → (= {receiver}_len 0)</li>
 * </ul>
 *
 * @see SmtLibBuilder
 * @see SmtLibTerm
 */
public final class MethodCallTranslator {
    /**
     * Logs which strategy handled a call; only the opaque fallbacks and unsupported method selects
     * are reported.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodCallTranslator.class);

    /**
     * Shared counter for generating fresh opaque identifiers.
     * Prefix matches call sites: "unsupported_select", "unsupported_inline", "unsupported_contract".
     */
    private static final AtomicLong MCT_OPAQUE_COUNTER = new AtomicLong(0);

    /**
     * Read only for the argument type of List.remove; it may be null because the constructor does
     * not check it.
     */
    private final SmtLibContext context;
    private final SmtLibBuilder builder;
    /**
     * Built once per translator and shares the builder, so its bounds assertions go into the same
     * script as this class's declarations.
     */
    private final CollectionBoundsEncoder collectionBoundsEncoder;
    /**
     * Not final and may stay null; translateArgument then falls back to treating identifiers as
     * Int variables and every other expression as a single shared "arg" variable.
     */
    private ExpressionTranslator expressionTranslator;  // For translating arguments

    /**
     * Creates a method call translator.
     *
     * @param context SMT-LIB context for type management
     * @param builder SMT-LIB builder for generating terms
     * @throws NullPointerException if builder is null
     */
    public MethodCallTranslator(
            final SmtLibContext context,
            @NonNull final SmtLibBuilder builder) {

        this.context = context;
        this.builder = Objects.requireNonNull(builder, "builder");
        // Created only after builder has passed the null check, so the encoder never receives a
        // null builder.
        this.collectionBoundsEncoder = new CollectionBoundsEncoder(builder);
    }

    /**
     * Sets the expression translator for argument translation.
     *
     * <p>Without it, arguments are translated by a simple Int-variable fallback.
     *
     * @param translator Expression translator
     * @throws NullPointerException if translator is null
     */
    public void setExpressionTranslator(@NonNull final ExpressionTranslator translator) {
        // Replaces any translator set earlier; calls already translated keep the terms they got.
        this.expressionTranslator = Objects.requireNonNull(translator, "translator");
    }

    /**
     * Translates a method invocation to an SMT-LIB term.
     *
     * <p>Translation priority:
     * <ol>
     *   <li>Built-in mapping (Math.*, List.*, Optional.*, String.*, I/O streams)</li>
     *   <li>Method inlining (if eligible)</li>
     *   <li>Contract substitution (if the method has a contract)</li>
     *   <li>Uninterpreted function (fallback)</li>
     * </ol>
     *
     * @param call Method invocation tree
     * @return SMT-LIB term representing the method call
     * @throws NullPointerException if call is null
     */
    public @NonNull SmtLibTerm translateCall(@NonNull final MethodInvocationTree call) {
        Objects.requireNonNull(call, "call");

        // Computed before the strategies run because both the fallback function name and the
        // built-in dispatch key on the simple name, so a.get(i) and b.get(i) share "get".
        final String methodName = getMethodName(call);

        // Priority 1: Built-in mapping
        final SmtLibTerm builtinResult = tryBuiltinMapping(call, methodName);
        // A null result means "no mapping", not failure; the built-in helpers may already have
        // emitted declarations and asserts before returning null, for example the output stream
        // summary.
        if (builtinResult != null) {
            return builtinResult;
        }

        // Priority 2: Method inlining
        if (isInlineCandidate(call)) {
            // Unreachable while isInlineCandidate always returns false.
            return inlineMethod(call);
        }

        // Priority 3: Contract substitution
        if (hasContract(call)) {
            // Unreachable while hasContract always returns false.
            return substituteContract(call);
        }

        // Priority 4: Uninterpreted function
        return createUninterpretedFunction(call, methodName);
    }

    /**
     * Checks if a method has a contract (preconditions/postconditions).
     *
     * <p>Currently a stub that always reports no contract.
     *
     * @param call Method invocation tree
     * @return always false
     * @throws NullPointerException if call is null
     */
    public boolean hasContract(@NonNull final MethodInvocationTree call) {
        Objects.requireNonNull(call, "call");
        // Keeps contract substitution disabled so every unmapped call reaches the
        // uninterpreted-function fallback.
        return false;  // Stub for now
    }

    /**
     * Checks if a method is a candidate for inlining.
     *
     * <p>Currently a stub that always reports no candidate.
     *
     * @param call Method invocation tree
     * @return always false
     * @throws NullPointerException if call is null
     */
    public boolean isInlineCandidate(@NonNull final MethodInvocationTree call) {
        Objects.requireNonNull(call, "call");
        // Keeps inlining disabled so translateCall never reaches inlineMethod.
        return false;  // Stub for now
    }

    /**
     * Inlines a method call.
     *
     * <p>Inlining is not implemented; returns a fresh opaque Int constant.
     *
     * @param call Method invocation tree
     * @return fresh opaque SMT-LIB term
     * @throws NullPointerException if call is null
     */
    public @NonNull SmtLibTerm inlineMethod(@NonNull final MethodInvocationTree call) {
        Objects.requireNonNull(call, "call");
        LOGGER.debug("Method inlining not implemented, using opaque fallback");
        // A fresh name per call, so two inlined calls are never equated by the solver; example
        // name: unsupported_inline_3.
        return SmtLibTerm.constant(freshOpaqueName("unsupported_inline"), SmtLibSort.INT);
    }

    /**
     * Generates uninterpreted function name.
     *
     * <p>Format: methodName_numParams (e.g., "compute_2" for 2 arguments)
     *
     * @param call Method invocation tree
     * @return Function name
     * @throws NullPointerException if call is null
     */
    public @NonNull String getFunctionName(@NonNull final MethodInvocationTree call) {
        Objects.requireNonNull(call, "call");

        final String methodName = getMethodName(call);
        // Arity is part of the name, so overloads that differ in argument count get distinct
        // uninterpreted functions; overloads of equal arity with different types collapse into
        // one.
        final int paramCount = call.getArguments().size();

        return methodName + "_" + paramCount;
    }

    /**
     * Generates a fresh opaque identifier, unique within this JVM.
     *
     * <p>Uses a monotonic counter: deterministic and collision-free
     * within a single JVM session.
     *
     * @param prefix human-readable context descriptor, for example {@code "unsupported_select"}
     * @return fresh const name, e.g. {@code "unsupported_select_7"}
     */
    private static String freshOpaqueName(final String prefix) {
        // getAndIncrement is atomic, so names stay distinct across threads and across all
        // translator instances in this JVM; the counter is never reset.
        return prefix + "_" + MCT_OPAQUE_COUNTER.getAndIncrement();
    }

    /**
     * Extracts the method name from a method invocation tree.
     *
     * @param call Method invocation tree
     * @return Method name (simple name)
     */
    private @NonNull String getMethodName(@NonNull final MethodInvocationTree call) {
        final ExpressionTree methodSelect = call.getMethodSelect();

        if (methodSelect instanceof IdentifierTree) {
            final IdentifierTree identifier = (IdentifierTree) methodSelect;
            // An unqualified call such as foo(x) takes this branch and therefore never reaches the
            // built-in mappings, which require a member select.
            return identifier.getName().toString();
        } else if (methodSelect instanceof MemberSelectTree) {
            final MemberSelectTree memberSelect = (MemberSelectTree) methodSelect;
            // For object.method(), return just "method" (simple name)
            return memberSelect.getIdentifier().toString();
        } else {
            LOGGER.warn("Unsupported method select type {}, using opaque name", methodSelect.getClass());
            // Uses the shared counter directly, so this name comes from the same sequence as
            // freshOpaqueName and cannot collide with the inline or contract names.
            return "unsupported_select_" + MCT_OPAQUE_COUNTER.getAndIncrement();
        }
    }

    /**
     * Tries to map method to built-in SMT-LIB operation.
     *
     * @param call Method invocation tree
     * @param methodName Method name
     * @return SMT-LIB term if built-in mapping exists, null otherwise
     */
    private SmtLibTerm tryBuiltinMapping(
            @NonNull final MethodInvocationTree call,
            @NonNull final String methodName) {

        // Only qualified calls (receiver.method) are looked up; the receiver must be a plain
        // identifier, since anything else becomes "unknown".
        final ExpressionTree methodSelect = call.getMethodSelect();

        // Check for static Math methods
        if (methodSelect instanceof MemberSelectTree memberSelect) {
            final String receiver = getReceiverName(memberSelect);

            // Matches the simple receiver text "Math"; a local variable named Math would also
            // match. Unsupported Math methods return null from here directly, skipping the List
            // and other checks.
            if ("Math".equals(receiver)) {
                return translateMathMethod(call, methodName);
            }

            // Check for List methods (List, ArrayList, LinkedList)
            if (isListFamily(receiver)) {
                // Because any name ending in "List" qualifies, a receiver such as myList is
                // modeled here even if its real type is different.
                final SmtLibTerm result = translateListMethod(call, methodName, receiver);
                if (result != null) {
                    return result;
                }
                // Fall through to other checks if not a List method
            }

            // Check for Optional methods
            if ("Optional".equals(receiver)) {
                // Only the literal receiver "Optional" reaches this, so instance calls like
                // opt.isPresent() fall through to the uninterpreted function.
                final SmtLibTerm result = translateOptionalMethod(call, methodName, receiver);
                if (result != null) {
                    return result;
                }
            }

            // Check for String methods
            if ("String".equals(receiver)) {
                // Only the literal receiver "String" reaches this, so s.length() on a variable s
                // falls through to the uninterpreted function.
                final SmtLibTerm result = translateStringMethod(call, methodName, receiver);
                if (result != null) {
                    return result;
                }
            }

            // I/O stream built-in mapping
            if (isInputStreamFamily(receiver)) {
                // Order matters: a receiver that matches several families, such as one ending in
                // "List", is handled by the first family whose translator returns a term.
                final SmtLibTerm result = translateInputStreamMethod(call, methodName, receiver);
                if (result != null) {
                    return result;
                }
            }

            if (isOutputStreamFamily(receiver)) {
                // The result is discarded and null is returned below, so the call still becomes an
                // uninterpreted Int function after the summary comment has been emitted.
                translateOutputStreamMethod(call, methodName, receiver);
                // Output ops are void — no term; falls through to the remaining strategies
            }
        }

        return null;  // No built-in mapping
    }

    /**
     * Gets receiver name from MemberSelectTree.
     *
     * @param memberSelect Member select tree
     * @return Receiver name (simple name)
     */
    private @NonNull String getReceiverName(@NonNull final MemberSelectTree memberSelect) {
        final ExpressionTree expr = memberSelect.getExpression();

        if (expr instanceof IdentifierTree) {
            return ((IdentifierTree) expr).getName().toString();
        } else {
            // Every non-identifier receiver, such as a.b.size() or foo().get(), maps to this
            // placeholder and so never matches the Math, String or Optional receiver names.
            return "unknown";
        }
    }

    /**
     * Translates Math.* method to SMT-LIB.
     *
     * @param call Method invocation tree
     * @param methodName Method name
     * @return SMT-LIB term or null if not supported
     */
    private SmtLibTerm translateMathMethod(
            @NonNull final MethodInvocationTree call,
            @NonNull final String methodName) {

        final List<? extends ExpressionTree> args = call.getArguments();

        switch (methodName) {
            case "abs":
                if (args.size() == 1) {
                    final SmtLibTerm arg = translateArgument(args.get(0));
                    // abs(x) = ite(x < 0, 0 - x, x)
                    final SmtLibTerm zero = SmtLibTerm.constant("0", arg.getSort());
                    // Builds the zero constant with the argument's sort, so the comparison
                    // type-checks for both Int and Real arguments.
                    final SmtLibTerm condition = builder.mkLt(arg, zero);
                    final SmtLibTerm negated = builder.mkSub(zero, arg);
                    // The argument term appears twice in the ite; this matters only if translating
                    // it had side effects.
                    return SmtLibTerm.function("ite", arg.getSort(), condition, negated, arg);
                }
                break;

            case "max":
                if (args.size() == 2) {
                    final SmtLibTerm a = translateArgument(args.get(0));
                    final SmtLibTerm b = translateArgument(args.get(1));
                    // max(a, b) = ite(a > b, a, b)
                    final SmtLibTerm condition = builder.mkGt(a, b);
                    // When a equals b the ite picks b, which is the same value, so equality needs
                    // no separate case.
                    return SmtLibTerm.function("ite", a.getSort(), condition, a, b);
                }
                break;

            case "min":
                if (args.size() == 2) {
                    final SmtLibTerm a = translateArgument(args.get(0));
                    final SmtLibTerm b = translateArgument(args.get(1));
                    // min(a, b) = ite(a < b, a, b)
                    final SmtLibTerm condition = builder.mkLt(a, b);
                    return SmtLibTerm.function("ite", a.getSort(), condition, a, b);
                }
                break;

            default:
                // Other Math methods not in built-in mapping
                break;
        }

        // Reached for unknown Math methods or a wrong argument count, for example abs with two
        // arguments.
        return null;
    }

    /**
     * Checks if a receiver name belongs to List family.
     *
     * <p>Supports:
     * <ul>
     *   <li>List (List variable or field)</li>
     *   <li>ArrayList (concrete ArrayList)</li>
     *   <li>LinkedList (concrete LinkedList)</li>
     *   <li>*List (any name ending with List, e.g., myList, intList)</li>
     * </ul>
     *
     * @param receiverName receiver name (e.g., "myList", "intList")
     * @return true if this is a List family receiver
     */
    private boolean isListFamily(@NonNull final String receiverName) {
        // Suffix test: "LinkedList" and "ArrayList" already end with "List", so the explicit
        // equality checks add no extra names.
        return receiverName.endsWith("List")
                || "ArrayList".equals(receiverName)
                || "LinkedList".equals(receiverName);
    }

    /**
     * Translates List family methods to SMT-LIB format.
     *
     * <p>Supported methods:
     * <ul>
     *   <li>size() → {receiver}_size (integer variable)</li>
     *   <li>isEmpty() → (= {receiver}_size 0) (boolean)</li>
     *   <li>get(i) → bounds-checked element access</li>
     *   <li>set(i, e) → bounds-checked update</li>
     *   <li>remove(i) → bounds-checked element removal</li>
     *   <li>remove(o) → boolean result, with no bounds</li>
     *   <li>add(e) → size increment with postcondition</li>
     * </ul>
     *
     * <p>For get/set/remove(i): generates bounds checking assertions via CollectionBoundsEncoder.
     * Returns result variable representing the accessed/modified value.
     *
     * @param call Method invocation tree
     * @param methodName Method name (e.g., "size", "isEmpty", "get", "set", "remove", "add")
     * @param receiverStr Receiver name (e.g., "myList")
     * @return SMT-LIB term representing the method call, or null if not a List method
     */
    private SmtLibTerm translateListMethod(
            @NonNull final MethodInvocationTree call,
            @NonNull final String methodName,
            @NonNull final String receiverStr) {

        // The size variable is keyed only by receiver name, so every call on the same receiver
        // name shares one size, even across different scopes.
        final String sizeVarName = receiverStr + "_size";
        final SmtLibTerm sizeVar = SmtLibTerm.variable(sizeVarName, SmtLibSort.INT);
        final SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);

        switch (methodName) {
            case "size": {
                // java.util.List.size — non-negative int postcondition
                builder.addRawCommand("; JDK-SUMMARY: java.util.List.size");
                // Declare size variable
                builder.declareConst(sizeVarName, SmtLibSort.INT);
                // Invariant: size >= 0
                final SmtLibTerm nonNeg = builder.mkGe(sizeVar, zero);
                // Re-emitted on every size() call together with a new declare-const; repeated
                // calls produce duplicate declarations in the builder output.
                builder.addAssert(nonNeg);
                return sizeVar;
            }

            case "isEmpty": {
                // java.util.List.isEmpty — empty <=> size == 0
                builder.addRawCommand("; JDK-SUMMARY: java.util.List.isEmpty");
                // Declare size variable
                builder.declareConst(sizeVarName, SmtLibSort.INT);
                // Unlike size(), no non-negativity assert is added here.
                return builder.mkEq(sizeVar, zero);
            }

            case "get": {
                // java.util.List.get — bounds-checked index
                builder.addRawCommand("; JDK-SUMMARY: java.util.List.get");
                // Declare size variable
                builder.declareConst(sizeVarName, SmtLibSort.INT);
                // Extract index from call arguments
                final List<? extends ExpressionTree> getArgs = call.getArguments();
                // With no arguments a shared "idx" variable stands in for the index, so all such
                // calls constrain the same index.
                final SmtLibTerm indexTerm = getArgs.isEmpty()
                        ? SmtLibTerm.variable("idx", SmtLibSort.INT)
                        : translateArgument(getArgs.get(0));
                // Create list variable
                final SmtLibTerm listRef = SmtLibTerm.variable(receiverStr, SmtLibSort.REF);
                // Generate bounds checking assertions
                collectionBoundsEncoder.encodeListGet(listRef, indexTerm, sizeVar);
                // Return result variable representing the list element
                return SmtLibTerm.variable("list_get_" + receiverStr, SmtLibSort.REF);
            }

            case "set": {
                // java.util.List.set — bounds-checked index
                builder.addRawCommand("; JDK-SUMMARY: java.util.List.set");
                // Declare size variable
                builder.declareConst(sizeVarName, SmtLibSort.INT);
                // Extract index from call arguments
                final List<? extends ExpressionTree> setArgs = call.getArguments();
                // Reuses the get encoding, so set is checked only by its index bounds; the element
                // argument and the list contents are not modeled.
                final SmtLibTerm setIndex = setArgs.isEmpty()
                        ? SmtLibTerm.variable("idx", SmtLibSort.INT)
                        : translateArgument(setArgs.get(0));
                // Create list variable
                final SmtLibTerm listRefSet = SmtLibTerm.variable(receiverStr, SmtLibSort.REF);
                // Generate bounds checking assertions (same as get)
                collectionBoundsEncoder.encodeListGet(listRefSet, setIndex, sizeVar);
                // Return result variable representing the set operation result
                return SmtLibTerm.variable("list_set_" + receiverStr, SmtLibSort.REF);
            }

            case "remove": {
                // java.util.List.remove — bounds-checked index for remove(int)
                builder.addRawCommand("; JDK-SUMMARY: java.util.List.remove");
                // Declare size variable
                builder.declareConst(sizeVarName, SmtLibSort.INT);
                // Extract index from call arguments
                final List<? extends ExpressionTree> removeArgs = call.getArguments();
                // javac picks remove(int) only for a primitive argument; remove(Object) takes the
                // element, so it gets no index bounds and yields its boolean result.
                final TypeMirror removeType = removeArgs.isEmpty() || context == null
                        ? null : context.getAnalysisContext().typeOf(removeArgs.get(0));
                if (removeType != null && !removeType.getKind().isPrimitive()) {
                    return SmtLibTerm.variable("list_removed_" + receiverStr, SmtLibSort.BOOL);
                }
                final SmtLibTerm removeIndex = removeArgs.isEmpty()
                        ? SmtLibTerm.variable("idx", SmtLibSort.INT)
                        : translateArgument(removeArgs.get(0));
                // Create list variable
                final SmtLibTerm listRefRemove = SmtLibTerm.variable(receiverStr, SmtLibSort.REF);
                // Generate bounds checking assertions (same as get)
                collectionBoundsEncoder.encodeListGet(listRefRemove, removeIndex, sizeVar);
                // Return result variable representing the removed element
                return SmtLibTerm.variable("list_remove_" + receiverStr, SmtLibSort.REF);
            }

            case "add": {
                // java.util.List.add — postcondition: size' = size + 1
                builder.addRawCommand("; JDK-SUMMARY: java.util.List.add");
                // Declare current size variable
                builder.declareConst(sizeVarName, SmtLibSort.INT);
                // Declare size_post variable
                final String sizePostName = receiverStr + "_size_post";
                // The size_post name is fixed per receiver, so a second add() on the same list
                // redeclares it and asserts size_post = size + 1 again instead of chaining; two
                // adds do not give size + 2.
                builder.declareConst(sizePostName, SmtLibSort.INT);
                final SmtLibTerm sizePost = SmtLibTerm.variable(sizePostName, SmtLibSort.INT);
                // Postcondition: size_post = size + 1
                final SmtLibTerm one = SmtLibTerm.constant("1", SmtLibSort.INT);
                final SmtLibTerm sizePlusOne = builder.mkAdd(sizeVar, one);
                builder.addAssert(builder.mkEq(sizePost, sizePlusOne));
                // Return boolean result variable reflecting the add operation
                return SmtLibTerm.variable("list_add_result", SmtLibSort.BOOL);
            }

            default:
                return null;  // Not a List method
        }
    }

    /**
     * Translates Optional family methods to SMT-LIB format.
     *
     * <p>Supported methods:
     * <ul>
     *   <li>isPresent() → (not (= {receiver}_inner 0))</li>
     *   <li>isEmpty() → (= {receiver}_inner 0)</li>
     *   <li>get() → asserts not empty, returns {receiver}_inner</li>
     *   <li>orElse(x) → ite(not empty, receiver_inner, x)</li>
     * </ul>
     *
     * <p>The inner value is held in a reference variable {receiver}_inner,
     * with 0 representing empty.
     *
     * @param call Method invocation tree
     * @param methodName Method name (e.g., "isPresent", "isEmpty", "get", "orElse")
     * @param receiverStr Receiver name
     * @return SMT-LIB term representing the method call, or null if not an Optional method
     */
    private SmtLibTerm translateOptionalMethod(
            @NonNull final MethodInvocationTree call,
            @NonNull final String methodName,
            @NonNull final String receiverStr) {

        final String innerName = receiverStr + "_inner";
        final SmtLibTerm innerTerm = SmtLibTerm.variable(innerName, SmtLibSort.REF);
        // Empty is encoded as reference 0, so a present Optional holding a value that equals 0
        // cannot be told apart from an empty one.
        final SmtLibTerm zeroRef = SmtLibTerm.constant("0", SmtLibSort.REF);

        switch (methodName) {
            case "isPresent":
                // isPresent() → (not (= receiver_inner 0))
                // Optional is present if inner reference is not null (0)
                return builder.mkNot(builder.mkEq(innerTerm, zeroRef));

            case "isEmpty":
                // isEmpty() → (= receiver_inner 0)
                // Optional is empty if inner reference is null (0)
                return builder.mkEq(innerTerm, zeroRef);

            case "get": {
                // get() → assert not empty, return inner value
                final SmtLibTerm precondition = builder.mkNot(builder.mkEq(innerTerm, zeroRef));
                // Asserted, not checked: get() assumes the Optional is present for the rest of the
                // query.
                builder.addAssert(precondition);
                // Return the inner value variable
                return innerTerm;
            }

            case "orElse": {
                // orElse(x) → ite(not empty, receiver_inner, x)
                // Returns inner value if present, otherwise returns the provided default
                final List<? extends ExpressionTree> orElseArgs = call.getArguments();
                final SmtLibTerm defaultArg = orElseArgs.isEmpty()
                    ? SmtLibTerm.variable("default", SmtLibSort.REF)
                    : SmtLibTerm.variable(translateArgument(orElseArgs.get(0)).getName(), SmtLibSort.REF);
                final SmtLibTerm isPresent = builder.mkNot(builder.mkEq(innerTerm, zeroRef));
                return SmtLibTerm.function("ite", SmtLibSort.REF, isPresent, innerTerm, defaultArg);
            }

            default:
                return null;  // Not an Optional method
        }
    }

    /**
     * Translates String family methods to SMT-LIB format.
     *
     * <p>Supported methods:
     * <ul>
     *   <li>length() → {receiver}_len (integer variable)</li>
     *   <li>isEmpty() → (= {receiver}_len 0) (boolean)</li>
     * </ul>
     *
     * <p>String is modeled as a length variable in SMT-LIB.
     *
     * @param call Method invocation tree
     * @param methodName Method name (e.g., "length", "isEmpty")
     * @param receiverStr Receiver name
     * @return SMT-LIB term representing the method call, or null if not a String method
     */
    private SmtLibTerm translateStringMethod(
            @NonNull final MethodInvocationTree call,
            @NonNull final String methodName,
            @NonNull final String receiverStr) {

        final String lenVarName = receiverStr + "_len";
        // The String model tracks length only; the contents are not represented.
        final SmtLibTerm lenVar = SmtLibTerm.variable(lenVarName, SmtLibSort.INT);
        final SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);

        switch (methodName) {
            case "length": {
                // java.lang.String.length — non-negative int postcondition
                builder.addRawCommand("; JDK-SUMMARY: java.lang.String.length");
                // length() → {receiver}_len
                builder.declareConst(lenVarName, SmtLibSort.INT);
                // Invariant: length >= 0
                final SmtLibTerm nonNeg = builder.mkGe(lenVar, zero);
                // Like List.size, this redeclares receiver_len on every call to the same receiver.
                builder.addAssert(nonNeg);
                return lenVar;
            }

            case "isEmpty": {
                // java.lang.String.isEmpty — empty <=> length == 0
                builder.addRawCommand("; JDK-SUMMARY: java.lang.String.isEmpty");
                // isEmpty() → (= {receiver}_len 0)
                builder.declareConst(lenVarName, SmtLibSort.INT);
                // No non-negativity assert is added here, unlike length().
                return builder.mkEq(lenVar, zero);
            }

            default:
                return null;  // Not a String method
        }
    }

    // ---- Java I/O stream built-in mapping ----------------

    /**
     * Returns {@code true} if the receiver name belongs to the
     * {@code java.io.InputStream} / {@code java.io.Reader} family.
     *
     * <p>Recognized suffixes: {@code InputStream}, {@code Reader},
     * {@code Input}, and the canonical short name {@code in}.
     */
    private boolean isInputStreamFamily(@NonNull final String receiverName) {
        // Plain suffix matching: any receiver name ending in "Input", such as userInput, is
        // treated as a stream.
        return receiverName.endsWith("InputStream")
            || receiverName.endsWith("Reader")
            || receiverName.endsWith("Input")
            || "in".equals(receiverName);
    }

    /**
     * Returns {@code true} if the receiver name belongs to the
     * {@code java.io.OutputStream} / {@code java.io.Writer} family.
     *
     * <p>Recognized suffixes: {@code OutputStream}, {@code Writer},
     * {@code Output}, and the canonical short name {@code out}.
     */
    private boolean isOutputStreamFamily(@NonNull final String receiverName) {
        // The short name "out" matches only a bare receiver out, not System.out, whose receiver is
        // a member select and becomes "unknown".
        return receiverName.endsWith("OutputStream")
            || receiverName.endsWith("Writer")
            || receiverName.endsWith("Output")
            || "out".equals(receiverName);
    }

    /**
     * Translates {@code java.io.InputStream} / {@code java.io.Reader} method calls
     * to fresh integer terms with range or non-negativity constraints.
     *
     * <p>Supported:
     * <ul>
     *   <li>{@code read(...)} → fresh {@code {recv}_read_result : [-1, 255]}</li>
     *   <li>{@code available()} → fresh {@code {recv}_avail : [0, +inf)}</li>
     *   <li>{@code close()} → void side-effect (no term)</li>
     *   <li>{@code readLine()} → summary comment only (no term)</li>
     * </ul>
     *
     * @param call       method invocation tree
     * @param methodName method name (e.g., {@code read}, {@code available})
     * @param receiver   receiver variable name (e.g., {@code in})
     * @return SMT-LIB term, or {@code null} for void / unsupported methods
     */
    private SmtLibTerm translateInputStreamMethod(
            @NonNull final MethodInvocationTree call,
            @NonNull final String methodName,
            @NonNull final String receiver) {

        switch (methodName) {
            case "read": {
                // java.io.InputStream.read -> int [-1, 255]
                builder.addRawCommand("; JDK-SUMMARY: InputStream.read -> int [-1, 255]");
                // A fresh result name per call, so repeated read() calls on the same stream each
                // return their own value.
                final String resultVar = freshOpaqueName(receiver + "_read_result");
                builder.declareConst(resultVar, SmtLibSort.INT);
                final SmtLibTerm result = SmtLibTerm.variable(resultVar, SmtLibSort.INT);
                // Constraint: -1 <= result <= 255
                final SmtLibTerm minusOne = SmtLibTerm.constant("-1", SmtLibSort.INT);
                final SmtLibTerm twoFiftyFive = SmtLibTerm.constant("255", SmtLibSort.INT);
                builder.addAssert(builder.mkGe(result, minusOne));
                // Two separate asserts bound the value; example: -1 means end of stream, and 0 to
                // 255 is a byte.
                builder.addAssert(builder.mkLe(result, twoFiftyFive));
                return result;
            }

            case "available": {
                // java.io.InputStream.available -> int [0, +inf)
                builder.addRawCommand("; JDK-SUMMARY: InputStream.available -> int [0, +inf)");
                final String availVar = receiver + "_avail";
                builder.declareConst(availVar, SmtLibSort.INT);
                final SmtLibTerm avail = SmtLibTerm.variable(availVar, SmtLibSort.INT);
                final SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);
                builder.addAssert(builder.mkGe(avail, zero));
                return avail;
            }

            case "close": {
                // void side-effect — no return term needed
                builder.addRawCommand("; JDK-SUMMARY: InputStream.close (side effect only)");
                // Returning null sends close() on to the uninterpreted-function fallback in
                // translateCall.
                return null;
            }

            case "readLine": {
                // java.io.BufferedReader.readLine -> String|null; only the summary is emitted
                builder.addRawCommand("; JDK-SUMMARY: Reader.readLine -> String|null");
                // Also null, so readLine becomes an uninterpreted Int function after the summary
                // comment.
                return null;
            }

            default:
                return null;  // Not a recognized input stream method
        }
    }

    /**
     * Translates {@code java.io.OutputStream} / {@code java.io.Writer} method calls.
     *
     * <p>All output operations are void side-effects; no return term is produced.
     * The SUMMARY comment makes the behavior auditable.
     *
     * @param call       method invocation tree (unused)
     * @param methodName method name (e.g., {@code write}, {@code flush})
     * @param receiver   receiver variable name (e.g., {@code out})
     */
    private void translateOutputStreamMethod(
            @NonNull final MethodInvocationTree call,
            @NonNull final String methodName,
            @NonNull final String receiver) {
        // All OutputStream/Writer operations are void side-effects.
        builder.addRawCommand("; JDK-SUMMARY: OutputStream." + methodName + " (side effect only)");
    }

    /**
     * Translates a method argument to an SMT-LIB term.
     *
     * <p>Uses ExpressionTranslator if available to ensure consistent
     * expression translation across the verification system.
     *
     * @param arg Argument expression
     * @return SMT-LIB term
     */
    private @NonNull SmtLibTerm translateArgument(@NonNull final ExpressionTree arg) {
        // Use ExpressionTranslator if available
        if (expressionTranslator != null) {
            // No null check on the returned term; callers such as the Math branch read getSort()
            // from it right away.
            return expressionTranslator.translate(arg);
        }

        // Fallback: translate identifier to variable reference
        if (arg instanceof IdentifierTree) {
            final String varName = ((IdentifierTree) arg).getName().toString();
            // Without a translator every identifier is assumed to be Int, so a Real argument would
            // mix sorts in the Math ite.
            return SmtLibTerm.variable(varName, SmtLibSort.INT);
        }

        // For other expressions without translator, return opaque value
        return SmtLibTerm.variable("arg", SmtLibSort.INT);
    }

    /**
     * Substitutes method contract (preconditions/postconditions).
     *
     * <p>Contract substitution is not implemented; returns a fresh opaque Int constant.
     *
     * @param call Method invocation tree
     * @return fresh opaque SMT-LIB term
     */
    private @NonNull SmtLibTerm substituteContract(@NonNull final MethodInvocationTree call) {
        // Currently unreachable from translateCall because hasContract is always false.
        LOGGER.debug("Contract substitution not implemented, using opaque fallback");
        return SmtLibTerm.constant(freshOpaqueName("unsupported_contract"), SmtLibSort.INT);
    }

    /**
     * Creates an uninterpreted function application for a method call.
     *
     * <p>Fallback when:
     * <ul>
     *   <li>No built-in mapping</li>
     *   <li>Method not inlined</li>
     *   <li>No contract available</li>
     * </ul>
     *
     * @param call Method invocation tree
     * @param methodName Method name
     * @return SMT-LIB term representing function call
     */
    private @NonNull SmtLibTerm createUninterpretedFunction(
            @NonNull final MethodInvocationTree call,
            @NonNull final String methodName) {

        // The function name is methodName_arity plus a fresh suffix, so calls that share a name
        // and arity on different receivers never denote the same function.
        final String funcName = freshOpaqueName(getFunctionName(call));
        final List<? extends ExpressionTree> args = call.getArguments();

        // Translate all arguments to terms
        final List<SmtLibTerm> argTerms = new ArrayList<>();
        for (final ExpressionTree arg : args) {
            // Arguments are translated in source order; with no translator, non-identifier
            // arguments all collapse to the same "arg" variable.
            argTerms.add(translateArgument(arg));
        }

        // Determine return sort (for now, use Int)
        final SmtLibSort returnSort = SmtLibSort.INT;

        // Create function application
        if (argTerms.isEmpty()) {
            // 0-arity function
            return SmtLibTerm.function(funcName, returnSort);
        } else {
            // N-arity function
            return SmtLibTerm.function(funcName, returnSort, argTerms.toArray(new SmtLibTerm[0]));
        }
    }

}
