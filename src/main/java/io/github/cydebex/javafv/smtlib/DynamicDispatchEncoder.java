package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.TypeHierarchyResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.Name;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes dynamic dispatch (virtual method calls) to SMT-LIB2.
 *
 * Implements LSP-correct polymorphism: Parent references call Parent implementation,
 * Child references call Child implementation when code is reused via inheritance.
 *
 * Uses runtime type information (RTTI) to select the correct postcondition at runtime.
 *
 * Examples:
 *
 * <pre>
 * // Monomorphic call (single implementation)
 * final Account account = new Account();
 * account.deposit(100);
 * // Generates: direct postcondition from Account.deposit()
 *
 * // Polymorphic call (multiple implementations)
 * final Account account = getAccount();  // May be Account or SavingsAccount
 * account.deposit(100);
 * // Generates: (if (subtype account_rtti SavingsAccount_T)
 * //            SavingsAccount.deposit.post
 * //            Account.deposit.post)
 *
 * // Type refinement via instanceof
 * if (account instanceof SavingsAccount) {
 *   ((SavingsAccount) account).addInterest();
 * }
 * // Generates: (assert (subtype account_rtti SavingsAccount_T))
 *
 * // Type-guarded virtual call
 * if (account instanceof CheckingAccount) {
 *   account.withdraw(50);
 * }
 * // Generates: (assert (subtype account_rtti CheckingAccount_T))
 * //            CheckingAccount.withdraw.post
 * </pre>
 *
 * @see TypeHierarchyResolver
 * @see ITEEncoder
 */
public final class DynamicDispatchEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicDispatchEncoder.class);

    private final SmtLibBuilder builder;
    private final ITEEncoder iteEncoder;
    private final TypeHierarchyResolver typeResolver;

    /**
     * Creates a new DynamicDispatchEncoder.
     *
     * @param builder       the SMT-LIB builder
     * @param iteEncoder    the if-then-else encoder for polymorphic calls
     * @param typeResolver  the type hierarchy resolver
     */
    public DynamicDispatchEncoder(
            @NonNull final SmtLibBuilder builder,
            @NonNull final ITEEncoder iteEncoder,
            @NonNull final TypeHierarchyResolver typeResolver) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.iteEncoder = Objects.requireNonNull(iteEncoder, "iteEncoder must not be null");
        this.typeResolver = Objects.requireNonNull(typeResolver, "typeResolver must not be null");

        LOGGER.debug("DynamicDispatchEncoder created");
    }

    /**
     * Encodes a virtual method call with runtime dispatch.
     *
     * Strategy:
     * 1. Resolve all possible targets for the virtual call
     * 2. If monomorphic (1 target): Use direct postcondition
     * 3. If polymorphic (N targets): Use (if (subtype rtti Type1) post1 ... postN)
     *
     * @param receiverVar       the receiver variable name
     * @param declaredType      the declared type of the receiver
     * @param methodName        the method name
     * @param arguments         the argument terms
     * @param postconditions    map of type to postcondition term
     * @return the dispatched postcondition term
     */
    @NonNull
    public SmtLibTerm encodeVirtualCall(
            @NonNull final String receiverVar,
            @NonNull final TypeMirror declaredType,
            @NonNull final Name methodName,
            @NonNull final List<SmtLibTerm> arguments,
            @NonNull final Map<TypeElement, SmtLibTerm> postconditions) {

        Objects.requireNonNull(receiverVar, "receiverVar must not be null");
        Objects.requireNonNull(declaredType, "declaredType must not be null");
        Objects.requireNonNull(methodName, "methodName must not be null");
        Objects.requireNonNull(arguments, "arguments must not be null");
        Objects.requireNonNull(postconditions, "postconditions must not be null");

        LOGGER.debug("Encoding virtual call: {}.{}()", receiverVar, methodName);

        // Resolve all possible targets
        final Set<TypeHierarchyResolver.MethodTarget> targets =
                typeResolver.resolveVirtualCall(declaredType, methodName, List.of());

        // With no target, "true" constrains nothing, so the call adds no facts about its effect
        // instead of failing the encoding.
        if (targets.isEmpty()) {
            // No targets found - return true (safe default)
            LOGGER.warn("No targets found for {}.{}() - using true as safe default",
                receiverVar, methodName);
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        if (targets.size() == 1) {
            // Monomorphic call - direct postcondition
            final TypeHierarchyResolver.MethodTarget target = targets.iterator().next();
            // Lookup is by the target's declaring TypeElement, so the map must be keyed by the
            // same elements the resolver returns or every lookup misses.
            final SmtLibTerm postcondition = postconditions.get(target.type());

            if (postcondition != null) {
                LOGGER.debug("Monomorphic call to {}.{}()",
                    target.type().getSimpleName(), methodName);
                return postcondition;
            } else {
                LOGGER.warn("No postcondition for monomorphic target {} - using true",
                    target.type().getSimpleName());
                return SmtLibTerm.constant("true", SmtLibSort.BOOL);
            }
        }

        // Polymorphic call - runtime dispatch with ITE
        LOGGER.debug("Polymorphic call with {} targets", targets.size());
        // Reached only with two or more targets, so the polymorphic path never sees an empty or
        // single-element set from this caller.
        return encodePolymorphicCall(receiverVar, targets, postconditions);
    }

    /**
     * Encodes a polymorphic (multi-target) virtual call.
     * Generates (if (subtype rtti T1) post1 (if (subtype rtti T2) post2 post3))
     *
     * @param receiverVar    the receiver variable name
     * @param targets        the resolved target methods
     * @param postconditions map of type to postcondition term
     * @return the ITE chain term
     */
    @NonNull
    private SmtLibTerm encodePolymorphicCall(
            @NonNull final String receiverVar,
            @NonNull final Set<TypeHierarchyResolver.MethodTarget> targets,
            @NonNull final Map<TypeElement, SmtLibTerm> postconditions) {

        // Get RTTI variable name
        final String rttiVar = receiverVar + "_rtti";

        // Build a list of (condition, value) pairs and let ITEEncoder handle it
        final List<ITEEncoder.ConditionValuePair> cases = new ArrayList<>();
        // Assigned on every iteration but never read after the loop.
        SmtLibTerm lastPostcondition = null;
        // Holds the sort of the last visited postcondition only; the branches are not checked to
        // share one sort.
        SmtLibSort resultSort = SmtLibSort.BOOL;

        // Branches are ordered from most to least derived type, so a subtype test reaches the most
        // specific implementation first; unrelated types keep the set's iteration order.
        final List<TypeHierarchyResolver.MethodTarget> ordered = new ArrayList<>(targets);
        ordered.sort((a, b) -> Integer.compare(hierarchyDepth(b.type()), hierarchyDepth(a.type())));
        for (TypeHierarchyResolver.MethodTarget target : ordered) {
            final TypeElement type = target.type();
            SmtLibTerm postcondition = postconditions.get(type);

            if (postcondition == null) {
                LOGGER.warn("Missing postcondition for type {} - using true", type.getSimpleName());
                postcondition = SmtLibTerm.constant("true", SmtLibSort.BOOL);
            }

            // Overwritten each pass, so with mixed sorts only the last one survives.
            resultSort = postcondition.getSort();
            lastPostcondition = postcondition;

            // Create condition: (subtype receiver_rtti TypeName_T)
            final SmtLibTerm typeCheck = SmtLibTerm.function(
                "subtype",
                SmtLibSort.BOOL,
                SmtLibTerm.variable(rttiVar, SmtLibSort.REF),
                SmtLibTerm.constant(getTypeName(type) + "_T", SmtLibSort.REF)
            );

            cases.add(new ITEEncoder.ConditionValuePair(typeCheck, postcondition));
        }

        // Also guards the private method when called with an empty set, even though
        // encodeVirtualCall already returns early in that case.
        if (cases.isEmpty()) {
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        if (cases.size() == 1) {
            // A single case needs no RTTI test, so the bare postcondition is returned.
            return cases.get(0).value();
        }

        // Last case becomes the else value
        final ITEEncoder.ConditionValuePair lastCase = cases.remove(cases.size() - 1);

        // Use ITE encoder's nested conditional method
        return iteEncoder.encodeNestedConditional(cases, lastCase.value());
    }

    /**
     * Encodes a type-guarded virtual call (instanceof + cast + method call).
     * The type guard itself is expected to be asserted via {@link #applyTypeRefinement}.
     *
     * <pre>
     * if (animal instanceof Dog) {
     *     Dog dog = (Dog) animal;
     *     dog.bark();
     * }
     * →
     * Dog.bark.post
     * </pre>
     *
     * @param receiverVar           the receiver variable
     * @param guardedType           the type from instanceof check
     * @param methodName            the method being called
     * @param arguments             the method arguments
     * @param guardedTypePostcondition the postcondition from the guarded type
     * @return the guarded call term
     */
    @NonNull
    public SmtLibTerm encodeTypeGuardedCall(
            @NonNull final String receiverVar,
            @NonNull final TypeMirror guardedType,
            @NonNull final Name methodName,
            @NonNull final List<SmtLibTerm> arguments,
            @NonNull final SmtLibTerm guardedTypePostcondition) {

        Objects.requireNonNull(receiverVar, "receiverVar must not be null");
        Objects.requireNonNull(guardedType, "guardedType must not be null");
        Objects.requireNonNull(methodName, "methodName must not be null");
        Objects.requireNonNull(arguments, "arguments must not be null");
        Objects.requireNonNull(guardedTypePostcondition, "guardedTypePostcondition must not be null");

        LOGGER.debug("Encoding type-guarded call: {}.{}() with guard type {}",
            receiverVar, methodName, getTypeName(guardedType));

        // Just return the postcondition from the guarded type
        return guardedTypePostcondition;
    }

    /**
     * Applies type refinement from instanceof check.
     *
     * <pre>
     * if (account instanceof SavingsAccount) {
     *     // Generate: (assert (subtype account_rtti SavingsAccount_T))
     * }
     * else {
     *     // Generate: (assert (not (subtype account_rtti SavingsAccount_T)))
     * }
     * </pre>
     *
     * @param receiverVar     the receiver variable
     * @param refinedType     the refined type from instanceof
     * @param isPositiveGuard true for instanceof, false for !instanceof (else branch)
     */
    public void applyTypeRefinement(
            @NonNull final String receiverVar,
            @NonNull final TypeMirror refinedType,
            final boolean isPositiveGuard) {

        Objects.requireNonNull(receiverVar, "receiverVar must not be null");
        Objects.requireNonNull(refinedType, "refinedType must not be null");

        // The RTTI variable name must match encodePolymorphicCall and encodeInstanceofCheck
        // ("_rtti" suffix) so refinements constrain the same symbol the dispatch tests.
        final String rttiVar = receiverVar + "_rtti";
        final String typeName = getTypeName(refinedType);

        LOGGER.debug("Applying type refinement: {} {} {}",
            receiverVar, isPositiveGuard ? "is" : "is not", typeName);

        // Like dispatch, refinement uses "subtype", so a subclass
        // instance still satisfies an instanceof guard.
        final SmtLibTerm subtypeCheck = SmtLibTerm.function(
            "subtype",
            SmtLibSort.BOOL,
            SmtLibTerm.variable(rttiVar, SmtLibSort.REF),
            SmtLibTerm.constant(typeName + "_T", SmtLibSort.REF)
        );

        // The assertion goes straight into the builder's global assertion set, not into a
        // branch-scoped context, so the caller must handle scoping for if/else branches.
        if (isPositiveGuard) {
            // Positive guard: assert subtype relation
            builder.addAssert(subtypeCheck);
        } else {
            // Negated guard: assert NOT subtype relation
            builder.addAssert(SmtLibTerm.function("not", SmtLibSort.BOOL, subtypeCheck));
        }
    }

    /**
     * Encodes an interface method call.
     * Returns the interface method's postcondition unchanged.
     *
     * @param receiverVar     the receiver variable
     * @param interfaceType   the interface type
     * @param methodName      the method name
     * @param arguments       the arguments
     * @param interfaceMethodPostcondition the interface method postcondition
     * @return the interface method call term
     */
    @NonNull
    public SmtLibTerm encodeInterfaceCall(
            @NonNull final String receiverVar,
            @NonNull final TypeElement interfaceType,
            @NonNull final Name methodName,
            @NonNull final List<SmtLibTerm> arguments,
            @NonNull final SmtLibTerm interfaceMethodPostcondition) {

        Objects.requireNonNull(receiverVar, "receiverVar must not be null");
        Objects.requireNonNull(interfaceType, "interfaceType must not be null");
        Objects.requireNonNull(methodName, "methodName must not be null");
        Objects.requireNonNull(arguments, "arguments must not be null");
        Objects.requireNonNull(interfaceMethodPostcondition, "interfaceMethodPostcondition must not be null");

        LOGGER.debug("Encoding interface call: {}.{}() on interface {}",
            receiverVar, methodName, interfaceType.getSimpleName());

        // The interface postcondition is used as is, with no per-implementation dispatch.
        return interfaceMethodPostcondition;
    }

    /**
     * Generates a type test (instanceof operator).
     *
     * @param varName   the variable name
     * @param checkType the type to test against
     * @return the subtype check term
     */
    @NonNull
    public SmtLibTerm encodeInstanceofCheck(
            @NonNull final String varName,
            @NonNull final TypeMirror checkType) {

        Objects.requireNonNull(varName, "varName must not be null");
        Objects.requireNonNull(checkType, "checkType must not be null");

        final String rttiVar = varName + "_rtti";
        final String typeName = getTypeName(checkType);

        LOGGER.debug("Encoding instanceof check: {} instanceof {}", varName, typeName);

        return SmtLibTerm.function(
            "subtype",
            SmtLibSort.BOOL,
            SmtLibTerm.variable(rttiVar, SmtLibSort.REF),
            SmtLibTerm.constant(typeName + "_T", SmtLibSort.REF)
        );
    }

    /**
     * Generates a type cast check.
     *
     * <pre>
     * Dog dog = (Dog) animal;
     * Generates: (assert (subtype animal_rtti Dog_T))
     * </pre>
     *
     * @param varName    the source variable
     * @param targetType the target cast type
     */
    public void encodeCastCheck(
            @NonNull final String varName,
            @NonNull final TypeMirror targetType) {

        Objects.requireNonNull(varName, "varName must not be null");
        Objects.requireNonNull(targetType, "targetType must not be null");

        LOGGER.debug("Encoding cast check: ({}) {}", getTypeName(targetType), varName);

        // Assert subtype relation (cast must be valid)
        final SmtLibTerm castValid = encodeInstanceofCheck(varName, targetType);
        // A cast is modelled as an assumption that it succeeds: the subtype fact is asserted, not
        // checked, so paths with an invalid cast become infeasible.
        builder.addAssert(castValid);
    }

    /**
     * Gets the type name from a TypeMirror.
     * Extracts simple name from DeclaredType via TypeElement.
     *
     * @param typeMirror the type mirror
     * @return the simple type name
     */
    @NonNull
    private String getTypeName(@NonNull final TypeMirror typeMirror) {
        // For non-declared types such as primitives or arrays, toString() is used instead, which
        // may contain characters like "[]" in the generated constant name.
        if (typeMirror instanceof DeclaredType declaredType) {
            final Element element = declaredType.asElement();
            if (element instanceof TypeElement typeElement) {
                return typeElement.getSimpleName().toString();
            }
        }
        return typeMirror.toString();
    }

    /**
     * Gets the type name from a TypeElement.
     *
     * @param typeElement the type element
     * @return the simple type name
     */
    @NonNull
    private String getTypeName(@NonNull final TypeElement typeElement) {
        return typeElement.getSimpleName().toString();
    }

    private static int hierarchyDepth(@NonNull final TypeElement typeElement) {
        int depth = 0;
        final List<TypeMirror> supertypes = new ArrayList<>(typeElement.getInterfaces());
        supertypes.add(typeElement.getSuperclass());
        for (TypeMirror supertype : supertypes) {
            if (supertype instanceof DeclaredType declaredType
                    && declaredType.asElement() instanceof TypeElement superElement) {
                depth = Math.max(depth, hierarchyDepth(superElement));
            }
        }
        return depth + 1;
    }

    @Override
    public String toString() {
        return "DynamicDispatchEncoder{iteEncoder=" + iteEncoder + "}";
    }
}
