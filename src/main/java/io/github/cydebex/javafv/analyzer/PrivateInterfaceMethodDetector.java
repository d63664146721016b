package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects and analyzes private methods in Java interfaces.
 *
 * <p>Private interface methods (Java 9+) are used to share code between default
 * methods in an interface:
 *
 * <ul>
 *   <li>Private methods are not exposed in the public API</li>
 *   <li>Calling private methods from default methods is fine</li>
 *   <li>Private methods are often pure helper methods (no field modifications)</li>
 * </ul>
 *
 * <p>Example:
 * <pre>
 * interface Calculator {
 *     // Public default method
 *     &#64;Post("result >= 0")
 *     default int calculate(int x) {
 *         int base = baseValue();  // Calls private method
 *         return validate(base + x);  // Calls private method
 *     }
 *
 *     // Private helper method (pure)
 *     &#64;Post("returnValue == 10")
 *     private int baseValue() {
 *         return 10;
 *     }
 *
 *     // Private validation method
 *     private int validate(int x) {
 *         return x >= 0 ? x : 0;
 *     }
 * }
 * </pre>
 *
 * @see ContractInferenceEngine
 */
public final class PrivateInterfaceMethodDetector {

    /**
     * Shared by every instance; it only records debug traces of each decision and never affects a
     * result.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PrivateInterfaceMethodDetector.class);

    private final Elements elements;
    @SuppressWarnings("unused")
    private final Types types;
    private final ContractInferenceEngine contractEngine;

    /**
     * Constructs a new PrivateInterfaceMethodDetector.
     *
     * @param elements the elements utility
     * @param types the types utility
     * @param contractEngine the contract inference engine
     */
    public PrivateInterfaceMethodDetector(
            @NonNull final Elements elements,
            @NonNull final Types types,
            @NonNull final ContractInferenceEngine contractEngine) {
        // All three collaborators are checked eagerly, so a missing one fails at construction
        // rather than at the first analysis call.
        this.elements = Objects.requireNonNull(elements, "elements must not be null");
        this.types = Objects.requireNonNull(types, "types must not be null");
        this.contractEngine = Objects.requireNonNull(contractEngine, "contractEngine must not be null");
    }

    /**
     * Checks if an executable element is a private interface method.
     *
     * <p>A private interface method must:
     * <ul>
     *   <li>Be declared in an interface</li>
     *   <li>Have the PRIVATE modifier</li>
     * </ul>
     *
     * @param method the method to check
     * @return true if the method is a private interface method
     */
    public boolean isPrivateInterfaceMethod(@NonNull final ExecutableElement method) {
        Objects.requireNonNull(method, "method must not be null");

        // For a method the enclosing element is its declaring type; anything else falls through to
        // the false result below.
        final Element enclosing = method.getEnclosingElement();
        if (enclosing instanceof TypeElement typeElement) {
            // Only ElementKind.INTERFACE counts here, so an annotation type
            // (ElementKind.ANNOTATION_TYPE) is not treated as an interface.
            final boolean isInterface = typeElement.getKind() == ElementKind.INTERFACE;
            final boolean isPrivate = method.getModifiers().contains(Modifier.PRIVATE);

            LOGGER.debug("Method {} in {}: isInterface={}, isPrivate={}",
                method.getSimpleName(), typeElement.getSimpleName(), isInterface, isPrivate);

            // Both conditions are required: a private method in a class, or a non-private
            // interface method, yields false.
            return isInterface && isPrivate;
        }

        LOGGER.debug("Method {} not in a type element", method.getSimpleName());
        return false;
    }

    /**
     * Builds a contract for a private interface method.
     *
     * <p>The contract is inferred from the method body using {@link ContractInferenceEngine}.
     *
     * @param method the private method AST
     * @param context the analysis context
     * @return the inferred method summary (contract)
     */
    @NonNull
    public MethodSummary buildContract(
            @NonNull final MethodTree method,
            @NonNull final AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.debug("Building contract for private interface method: {}", method.getName());

        // No check is made that the method is actually private or in an interface; the caller is
        // expected to have filtered with isPrivateInterfaceMethod first.
        return contractEngine.buildMethodSummary(method, context);
    }

    /**
     * Checks if a private method is a pure helper.
     *
     * <p>Pure helpers don't modify any fields.
     *
     * @param method the private method AST
     * @param context the analysis context
     * @return true if the method is a pure helper
     */
    public boolean isPureHelper(
            @NonNull final MethodTree method,
            @NonNull final AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Infer frame conditions (modified fields)
        final Set<String> modifiedFields = contractEngine.inferFrameConditions(method, context);

        // Purity here means only "no inferred field writes"; a method with I/O or other side
        // effects still counts as pure if the engine reports no modified fields.
        final boolean isPure = modifiedFields.isEmpty();

        LOGGER.debug("Method {} is pure helper: {} (modifies fields: {})",
            method.getName(), isPure, modifiedFields);

        return isPure;
    }

    /**
     * Finds all private method calls in a default method.
     *
     * @param defaultMethod the default method AST
     * @param interfaceTree the interface containing the method
     * @return list of private method names called
     */
    @NonNull
    public List<String> getCalledPrivateMethods(
            @NonNull final MethodTree defaultMethod,
            @NonNull final ClassTree interfaceTree) {
        Objects.requireNonNull(defaultMethod, "defaultMethod must not be null");
        Objects.requireNonNull(interfaceTree, "interfaceTree must not be null");

        // Names are collected from the interface AST, not from elements, so overloads collapse to
        // one name and a call to any same-named method matches.
        final Set<String> privateMethodNames = collectPrivateMethodNames(interfaceTree);
        final BlockTree body = defaultMethod.getBody();

        // An abstract or native method has no body and therefore calls nothing; an empty list is
        // returned without scanning.
        if (body == null) {
            LOGGER.debug("Default method {} has no body", defaultMethod.getName());
            return List.of();
        }

        final PrivateMethodCallScanner scanner = new PrivateMethodCallScanner(privateMethodNames);
        // The scanner walks the whole body, including lambdas and nested classes, so a same-named
        // call inside those is also counted.
        scanner.scan(body, null);

        LOGGER.debug("Default method {} calls private methods: {}",
            defaultMethod.getName(), scanner.calledMethods);

        // The result is unmodifiable and in first-call order, with each name listed once.
        return List.copyOf(scanner.calledMethods);
    }

    /**
     * Checks if a private interface method is accessible from a caller method.
     *
     * <p>The caller must be a default, static or private method of the same interface.
     *
     * @param privateMethod the private method to call
     * @param caller the calling method (must also be in same interface)
     * @return true if the calling relationship is valid
     */
    public boolean isAccessibleFrom(
            @NonNull final ExecutableElement privateMethod,
            @NonNull final ExecutableElement caller) {
        Objects.requireNonNull(privateMethod, "privateMethod must not be null");
        Objects.requireNonNull(caller, "caller must not be null");

        // The target must be a private interface method
        if (!isPrivateInterfaceMethod(privateMethod)) {
            LOGGER.debug("{} is not a private interface method", privateMethod.getSimpleName());
            return false;
        }

        // Both must be in the same interface
        final Element privateEnclosing = privateMethod.getEnclosingElement();
        final Element callerEnclosing = caller.getEnclosingElement();

        // Element equality compares the declaring types, so a private method inherited in name
        // from a superinterface is rejected here.
        if (!privateEnclosing.equals(callerEnclosing)) {
            LOGGER.debug("{} and {} are not in the same interface",
                privateMethod.getSimpleName(), caller.getSimpleName());
            return false;
        }

        // Caller must also be an interface method
        if (callerEnclosing instanceof TypeElement typeElement &&
            typeElement.getKind() == ElementKind.INTERFACE) {
            final Set<Modifier> callerMods = caller.getModifiers();
            final boolean isDefault = callerMods.contains(Modifier.DEFAULT);
            final boolean isStatic = callerMods.contains(Modifier.STATIC);
            final boolean isPrivate = callerMods.contains(Modifier.PRIVATE);

            // A caller that is abstract (none of these modifiers) cannot call the private method
            // because it has no body.
            final boolean accessible = isDefault || isStatic || isPrivate;

            LOGGER.debug("{} accessible from {}: {} (default={}, static={}, private={})",
                privateMethod.getSimpleName(), caller.getSimpleName(), accessible,
                isDefault, isStatic, isPrivate);

            return accessible;
        }

        // Reached only when both methods share an enclosing element that is not an interface;
        // isPrivateInterfaceMethod already excludes that, so this is a defensive fallback.
        return false;
    }

    /**
     * Checks if a private interface method is static.
     *
     * <p>Static private methods don't have access to instance state.
     *
     * @param method the private method
     * @return true if the method is a static private interface method
     */
    public boolean isStaticPrivateInterfaceMethod(@NonNull final ExecutableElement method) {
        Objects.requireNonNull(method, "method must not be null");
        // Both modifiers are checked: a static method in a class, or a private non-static
        // interface method, gives false.
        return isPrivateInterfaceMethod(method) && method.getModifiers().contains(Modifier.STATIC);
    }

    // ========== Private Helper Methods ==========

    /**
     * Collects the names of all private methods in an interface.
     */
    private Set<String> collectPrivateMethodNames(final ClassTree interfaceTree) {
        final Set<String> names = new HashSet<>();

        for (final Tree member : interfaceTree.getMembers()) {
            if (member instanceof MethodTree methodTree) {
                // Modifiers are read from the source tree, so only methods written with the
                // private keyword are collected.
                if (methodTree.getModifiers().getFlags().contains(Modifier.PRIVATE)) {
                    // Only the simple name is stored; parameter types are ignored, so overloads
                    // are indistinguishable.
                    names.add(methodTree.getName().toString());
                }
            }
        }

        return names;
    }

    /**
     * Scanner to find calls to private methods within an interface.
     */
    private static final class PrivateMethodCallScanner extends TreeScanner<Void, Void> {
        private final Set<String> privateMethodNames;
        final List<String> calledMethods = new ArrayList<>();

        PrivateMethodCallScanner(final Set<String> privateMethodNames) {
            this.privateMethodNames = privateMethodNames;
        }

        @Override
        public @Nullable Void visitMethodInvocation(
                final MethodInvocationTree node,
                final Void unused) {

            final String methodName = extractMethodName(node);
            if (methodName != null && privateMethodNames.contains(methodName)) {
                // The list is deduplicated by a linear search, which keeps first-seen order; call
                // counts are small, so the quadratic cost is acceptable.
                if (!calledMethods.contains(methodName)) {
                    calledMethods.add(methodName);
                }
            }

            // Calling super continues into the receiver and arguments, so nested calls like
            // validate(baseValue()) report both names.
            return super.visitMethodInvocation(node, unused);
        }

        /**
         * Extracts the simple method name from a method invocation.
         *
         * @param node the method invocation
         * @return the method name, or null if cannot be determined
         */
        private @Nullable String extractMethodName(final MethodInvocationTree node) {
            final ExpressionTree select = node.getMethodSelect();

            // Simple call: validate(x)
            if (select instanceof IdentifierTree identifier) {
                return identifier.getName().toString();
            }

            // Qualified call: this.validate(x)
            if (select instanceof MemberSelectTree memberSelect) {
                // Any qualifier matches, not only this, so other.validate(x) or Type.validate(x)
                // is counted if the name is private in this interface.
                return memberSelect.getIdentifier().toString();
            }

            // Other select forms yield null and are ignored by the caller.
            return null;
        }
    }
}
