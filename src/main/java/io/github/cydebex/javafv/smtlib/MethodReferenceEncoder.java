package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberReferenceTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.FunctionalInterfaceResolver;
import io.github.cydebex.javafv.analyzer.MethodSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns method references into SMT-LIB function names and applies them. Resolved references are
 * named after their target method. Unresolved references and captured receivers draw a number from
 * one shared counter.
 */
public final class MethodReferenceEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodReferenceEncoder.class);

    private final Elements elements;
    private final Types types;
    private final HeapEncoder heapEncoder;
    private final Function<ExecutableElement, MethodSummary> summaryResolver;
    private final FunctionalInterfaceResolver fiResolver;

    // Method reference counter for generating unique SMT function names
    private int referenceCounter = 0;

    public MethodReferenceEncoder(
            @NonNull Elements elements,
            @NonNull Types types,
            @NonNull HeapEncoder heapEncoder,
            @NonNull Function<ExecutableElement, MethodSummary> summaryResolver) {
        this.elements = Objects.requireNonNull(elements, "elements must not be null");
        this.types = Objects.requireNonNull(types, "types must not be null");
        this.heapEncoder = Objects.requireNonNull(heapEncoder, "heapEncoder must not be null");
        this.summaryResolver = Objects.requireNonNull(summaryResolver, "summaryResolver must not be null");
        // Built from the same Elements and Types, so SAM lookup sees the same type model as
        // reference resolution.
        this.fiResolver = new FunctionalInterfaceResolver(elements, types);

        LOGGER.debug("MethodReferenceEncoder created");
    }

    /**
     * Encodes a method reference.
     *
     * @param methodRef the method reference tree
     * @param targetType the expected functional interface type
     * @param context the analysis context
     * @param compilationUnit the compilation unit
     * @return the encoding of the method reference
     */
    public @NonNull MethodReferenceEncoding encode(
            @NonNull MemberReferenceTree methodRef,
            @NonNull TypeMirror targetType,
            @NonNull AnalysisContext context,
            @NonNull CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(methodRef, "methodRef must not be null");
        Objects.requireNonNull(targetType, "targetType must not be null");
        Objects.requireNonNull(context, "context must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");

        LOGGER.debug("Encoding method reference: {}", methodRef);

        context.getTrees();

        // Classify the reference kind
        ReferenceKind kind = classifyReference(methodRef, context, compilationUnit);
        LOGGER.debug("Reference kind: {}", kind);

        // Resolve the target method
        ExecutableElement targetMethod = resolveTargetMethod(methodRef, context, compilationUnit);
        if (targetMethod == null) {
            LOGGER.warn("Could not resolve target method for reference: {}", methodRef);
            // Uses the tree-based name, which carries the counter, so each unresolved reference
            // gets a distinct name.
            return MethodReferenceEncoding.unresolved(kind, generateSmtFunctionName(methodRef));
        }

        // Get method summary
        MethodSummary targetSummary = summaryResolver.apply(targetMethod);

        // For bound reference, encode receiver capture
        SmtLibTerm receiverCapture = null;
        // Only bound references capture a receiver. For every other kind receiverCapture stays
        // null, which hasCapturedReceiver relies on.
        if (kind == ReferenceKind.BOUND_INSTANCE) {
            receiverCapture = encodeReceiverCapture(methodRef, context, compilationUnit);
        }

        // Create SMT function for the method reference
        String smtFunctionName = generateSmtFunctionName(targetMethod);

        // Get SAM resolution for the target type
        Optional<FunctionalInterfaceResolver.SAMResolution> samResolution =
            fiResolver.resolveSAM(targetType);

        LOGGER.debug("Encoded method reference {} as {} -> {}",
                    methodRef, kind, smtFunctionName);

        return new MethodReferenceEncoding(
                targetMethod,
                targetSummary,
                kind,
                receiverCapture,
                smtFunctionName,
                samResolution.orElse(null));
    }

    /**
     * Encodes an application of a method reference.
     *
     * @param encoding the method reference encoding
     * @param arguments the arguments to apply
     * @param heapVersion the heap version to use
     * @return the SMT-LIB term representing the application
     */
    public @NonNull SmtLibTerm encodeApplication(
            @NonNull MethodReferenceEncoding encoding,
            @NonNull List<SmtLibTerm> arguments,
            @NonNull SmtLibTerm heapVersion) {
        Objects.requireNonNull(encoding, "encoding must not be null");
        Objects.requireNonNull(arguments, "arguments must not be null");
        Objects.requireNonNull(heapVersion, "heapVersion must not be null");

        LOGGER.debug("Encoding application of {} with {} arguments",
                    encoding.smtFunctionName(), arguments.size());

        List<SmtLibTerm> applicationArgs = new ArrayList<>();

        // Argument order per kind: STATIC (args...), UNBOUND (receiver, heap, rest...), BOUND
        // (captured receiver, heap, args...), CONSTRUCTOR (args..., heap). The heap sits in a
        // different place for constructors.
        switch (encoding.kind()) {
            case STATIC:
                // Static method: just pass all arguments
                applicationArgs.addAll(arguments);
                break;

            case UNBOUND_INSTANCE:
                // Unbound: first argument is receiver, followed by heap
                // Pattern: receiver, heap, args...
                if (arguments.isEmpty()) {
                    LOGGER.warn("Unbound instance method reference requires at least one argument (receiver)");
                    // With no receiver nothing is added, so the empty-list branch below yields a
                    // bare variable.
                    break;
                }
                applicationArgs.add(arguments.get(0));  // receiver
                applicationArgs.add(heapVersion);
                applicationArgs.addAll(arguments.subList(1, arguments.size()));
                break;

            case BOUND_INSTANCE:
                // Bound: captured receiver is first argument, then heap
                // Pattern: receiver, heap, args...
                if (encoding.receiverCapture() != null) {
                    applicationArgs.add(encoding.receiverCapture());
                }
                applicationArgs.add(heapVersion);
                applicationArgs.addAll(arguments);
                break;

            case CONSTRUCTOR:
                // Constructor: all arguments, then heap
                applicationArgs.addAll(arguments);
                applicationArgs.add(heapVersion);
                break;
        }

        // Determine return sort from target method
        SmtLibSort returnSort = determineReturnSort(encoding);

        // If no arguments, return variable, otherwise return function application
        if (applicationArgs.isEmpty()) {
            return SmtLibTerm.variable(encoding.smtFunctionName(), returnSort);
        } else {
            return SmtLibTerm.function(
                encoding.smtFunctionName(),
                returnSort,
                applicationArgs.toArray(new SmtLibTerm[0]));
        }
    }

    /**
     * Classifies a method reference by its type.
     *
     * @param methodRef the method reference tree
     * @param context the analysis context
     * @param compilationUnit the compilation unit
     * @return the classified reference kind
     */
    public @NonNull ReferenceKind classifyReference(
            @NonNull MemberReferenceTree methodRef,
            @NonNull AnalysisContext context,
            @NonNull CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(methodRef, "methodRef must not be null");
        Objects.requireNonNull(context, "context must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");

        // Check for constructor reference (X::new)
        if (methodRef.getMode() == MemberReferenceTree.ReferenceMode.NEW) {
            return ReferenceKind.CONSTRUCTOR;
        }

        Trees trees = context.getTrees();
        ExpressionTree qualifier = methodRef.getQualifierExpression();

        if (qualifier == null) {
            // No qualifier - assume unbound instance
            return ReferenceKind.UNBOUND_INSTANCE;
        }

        // Try to resolve the qualifier as a class name
        TreePath path = trees.getPath(compilationUnit, qualifier);
        if (path == null) {
            // Can't resolve - assume unbound instance
            return ReferenceKind.UNBOUND_INSTANCE;
        }

        Element qualifierElement = trees.getElement(path);

        // A type qualifier means Type::method. Any other element, such as a variable, field or
        // this, makes the reference bound.
        if (qualifierElement instanceof TypeElement typeElem) {
            // Qualifier is a type name (e.g., String::valueOf)
            // Could be static method or unbound instance method
            String methodName = methodRef.getName().toString();

            // Look for the method in the type
            for (Element enclosed : typeElem.getEnclosedElements()) {
                if (enclosed.getKind() == ElementKind.METHOD &&
                    enclosed.getSimpleName().toString().equals(methodName)) {

                    // Check if static
                    if (enclosed.getModifiers().contains(Modifier.STATIC)) {
                        return ReferenceKind.STATIC;
                    } else {
                        // Instance method - need to infer from context
                        // For simplicity, assume unbound (receiver passed as first arg)
                        return ReferenceKind.UNBOUND_INSTANCE;
                    }
                }
            }

            // Method not found in type, assume unbound instance
            return ReferenceKind.UNBOUND_INSTANCE;
        } else {
            // Qualifier is an expression (variable, field, etc.)
            // This is a bound instance reference (captures receiver)
            return ReferenceKind.BOUND_INSTANCE;
        }
    }

    /**
     * Resolves the target method of a method reference.
     */
    private @Nullable ExecutableElement resolveTargetMethod(
            MemberReferenceTree methodRef,
            AnalysisContext context,
            CompilationUnitTree compilationUnit) {
        Trees trees = context.getTrees();
        // Prefers the element the compiler attached to the whole reference. The qualifier-based
        // lookup below is reached only when that element is not executable.
        TreePath path = trees.getPath(compilationUnit, methodRef);
        if (path == null) {
            return null;
        }

        Element element = trees.getElement(path);
        if (element instanceof ExecutableElement executableElement) {
            return executableElement;
        }

        // Try to resolve from qualifier
        if (methodRef.getMode() == MemberReferenceTree.ReferenceMode.NEW) {
            // Constructor reference
            ExpressionTree qualifier = methodRef.getQualifierExpression();
            if (qualifier != null) {
                TreePath qualifierPath = trees.getPath(compilationUnit, qualifier);
                if (qualifierPath != null) {
                    Element qualifierElement = trees.getElement(qualifierPath);
                    if (qualifierElement instanceof TypeElement typeElement) {
                        // Find first constructor
                        for (Element enclosed : typeElement.getEnclosedElements()) {
                            if (enclosed.getKind() == ElementKind.CONSTRUCTOR) {
                                return (ExecutableElement) enclosed;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Encodes the captured receiver for a bound instance method reference.
     */
    private @Nullable SmtLibTerm encodeReceiverCapture(
            MemberReferenceTree methodRef,
            AnalysisContext context,
            CompilationUnitTree compilationUnit) {
        ExpressionTree qualifier = methodRef.getQualifierExpression();
        if (qualifier == null) {
            return null;
        }

        context.getTrees();

        // For simple cases, we can extract the variable name
        if (qualifier instanceof IdentifierTree identifier) {
            String name = identifier.getName().toString();
            if ("this".equals(name)) {
                // The counter keeps repeated captures of one receiver apart, e.g.
                // "this_captured_4" and "this_captured_5". All captures have sort REF.
                return SmtLibTerm.variable("this_captured_" + ++referenceCounter, SmtLibSort.REF);
            } else {
                // Local variable or parameter
                return SmtLibTerm.variable(name + "_captured_" + ++referenceCounter, SmtLibSort.REF);
            }
        }

        // For complex expressions, we need full expression encoding
        // For now, generate a placeholder
        return SmtLibTerm.variable("receiver_captured_" + ++referenceCounter, SmtLibSort.REF);
    }

    /**
     * Generates a unique SMT function name for a method reference.
     */
    private String generateSmtFunctionName(MemberReferenceTree methodRef) {
        ExpressionTree qualifier = methodRef.getQualifierExpression();
        String methodName = methodRef.getName().toString();

        // A reference without a qualifier is named with "Unknown".
        String qualifierName = "Unknown";
        if (qualifier != null) {
            // Try to extract simple name
            qualifierName = qualifier.toString().replaceAll("[^a-zA-Z0-9]", "_");
        }

        return qualifierName + "_" + methodName + "_" + (++referenceCounter);
    }

    /**
     * Generates an SMT function name for an executable element.
     */
    private String generateSmtFunctionName(ExecutableElement method) {
        Element enclosing = method.getEnclosingElement();
        String className = enclosing instanceof TypeElement typeElement
            ? typeElement.getQualifiedName().toString().replaceAll("[^a-zA-Z0-9]", "_")
            : "Unknown";
        String methodName = method.getSimpleName().toString();

        if (method.getKind() == ElementKind.CONSTRUCTOR) {
            // Constructors have the element name "<init>", which is replaced so the name contains
            // e.g. "ArrayList_new".
            methodName = "new";
        }

        StringBuilder signature = new StringBuilder();
        for (Element parameter : method.getParameters()) {
            signature.append('_').append(
                types.erasure(parameter.asType()).toString().replaceAll("[^a-zA-Z0-9]", "_"));
        }

        return className + "_" + methodName + signature;
    }

    /**
     * Determines the return sort from the method encoding.
     */
    private SmtLibSort determineReturnSort(MethodReferenceEncoding encoding) {
        if (encoding.targetMethod() == null) {
            return SmtLibSort.INT;
        }
        if (encoding.targetMethod().getKind() == ElementKind.CONSTRUCTOR) {
            return SmtLibSort.REF;
        }

        TypeMirror returnType = encoding.targetMethod().getReturnType();
        return mapTypeToSort(returnType);
    }

    /**
     * Maps a Java type to an SMT-LIB sort.
     */
    private SmtLibSort mapTypeToSort(TypeMirror type) {
        return switch (type.getKind()) {
            case BOOLEAN -> SmtLibSort.BOOL;
            // All integral kinds and char share the unbounded Int sort, so fixed-width overflow is
            // not modelled here.
            case BYTE, SHORT, INT, LONG, CHAR -> SmtLibSort.INT;
            case FLOAT, DOUBLE -> SmtLibSort.REAL;
            case VOID -> SmtLibSort.BOOL;  // VOID needs a sort, use BOOL as placeholder
            // Objects and arrays are heap references of sort REF. Other kinds, such as type
            // variables, fall to INT.
            case DECLARED, ARRAY -> SmtLibSort.REF;
            default -> SmtLibSort.INT;
        };
    }

    /**
     * Resets the reference counter.
     */
    public void reset() {
        // Repeated numbers can follow a reset, so names from before the reset may clash with later
        // ones.
        referenceCounter = 0;
        LOGGER.debug("MethodReferenceEncoder reset");
    }

    /**
     * Gets the FunctionalInterfaceResolver used by this encoder.
     */
    public @NonNull FunctionalInterfaceResolver getFunctionalInterfaceResolver() {
        return fiResolver;
    }

    @Override
    public String toString() {
        return "MethodReferenceEncoder{referenceCounter=" + referenceCounter + "}";
    }

    /**
     * The kind of method reference.
     */
    public enum ReferenceKind {
        /** Static method reference (Type::staticMethod). */
        STATIC,

        /** Unbound instance method reference (Type::instanceMethod). */
        UNBOUND_INSTANCE,

        /** Bound instance method reference (expr::instanceMethod). */
        BOUND_INSTANCE,

        /** Constructor reference (Type::new). */
        CONSTRUCTOR
    }

    /**
     * Encoding information for a method reference.
     */
    public record MethodReferenceEncoding(
        /**
         * The target method element.
         */
        @Nullable ExecutableElement targetMethod,

        /**
         * The target method summary.
         */
        @Nullable MethodSummary targetSummary,

        /**
         * The kind of method reference.
         */
        @NonNull ReferenceKind kind,

        /**
         * The captured receiver for bound references (null for static/unbound/constructor).
         */
        @Nullable SmtLibTerm receiverCapture,

        /**
         * The SMT function name for this reference.
         */
        @NonNull String smtFunctionName,

        /**
         * The SAM resolution for this method reference (null if not resolved).
         */
        FunctionalInterfaceResolver.@Nullable SAMResolution samResolution) {

        /**
         * Only kind and name are required. The remaining components may be null, as unresolved()
         * shows.
         */
        public MethodReferenceEncoding {
            Objects.requireNonNull(kind, "kind must not be null");
            Objects.requireNonNull(smtFunctionName, "smtFunctionName must not be null");
        }

        /**
         * Creates an unresolved encoding.
         */
        public static MethodReferenceEncoding unresolved(ReferenceKind kind, String smtFunctionName) {
            return new MethodReferenceEncoding(null, null, kind, null, smtFunctionName, null);
        }

        /**
         * Checks if this encoding has a resolved target method.
         */
        public boolean isResolved() {
            return targetMethod != null;
        }

        /**
         * Checks if this encoding captures a receiver.
         */
        public boolean hasCapturedReceiver() {
            // Also checks the kind, so a receiver on another kind never counts as captured.
            return kind == ReferenceKind.BOUND_INSTANCE && receiverCapture != null;
        }

        /**
         * Checks if this encoding has a SAM resolution.
         */
        public boolean hasSAMResolution() {
            return samResolution != null;
        }
    }
}
