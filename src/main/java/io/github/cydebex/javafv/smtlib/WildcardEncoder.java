package io.github.cydebex.javafv.smtlib;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.TypeVariable;
import javax.lang.model.type.WildcardType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encoder for Java wildcard types to SMT-LIB.
 *
 * <p>Wildcards in Java include ? extends T (producer/covariant), ? super T (consumer/contravariant),
 * and unbounded wildcards ?. These are encoded using capture variables constrained by subtype relations.
 *
 * <p>Example Java code:
 * <pre>{@code
 * List<? extends Number> nums = ...;  // Producer - can read as Number
 * Collection<? super Integer> sink = ...;  // Consumer - can write Integer
 * List<?> anyList = ...;  // Unbounded - very restricted
 * }</pre>
 *
 * @see TypeHierarchyEncoder
 */
public final class WildcardEncoder {
    /**
     * Logging is at debug and trace level only and never changes what goes into the script.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WildcardEncoder.class);

    /**
     * Java wildcard kinds as defined in JLS.
     */
    public enum WildcardKind {
        /** ? extends T - producer (covariant) */
        EXTENDS,

        /** ? super T - consumer (contravariant) */
        SUPER,

        /** ? - unbounded (implicitly extends Object) */
        UNBOUNDED
    }

    /**
     * Result of capture encoding.
     *
     * @param captureVar the capture variable name
     * @param kind the wildcard kind
     * @param boundConstraint the constraint expression on the capture variable
     * @param wasUnbounded true if this unbounded wildcard was encoded as extends Object
     */
    public record CaptureEncoding(
        @NonNull String captureVar,
        @NonNull WildcardKind kind,
        @NonNull SmtLibTerm boundConstraint,
        boolean wasUnbounded
    ) {
        /**
         * Creates a capture encoding with validation.
         *
         * @param captureVar the capture variable name
         * @param kind the wildcard kind
         * @param boundConstraint the constraint expression on the capture variable
         * @param wasUnbounded true if this unbounded wildcard was encoded as extends Object
         * @throws NullPointerException if any reference parameter is null
         */
        public CaptureEncoding {
            // wasUnbounded is a primitive and needs no null check; only the three references are
            // validated.
            Objects.requireNonNull(captureVar, "captureVar must not be null");
            Objects.requireNonNull(kind, "kind must not be null");
            Objects.requireNonNull(boundConstraint, "boundConstraint must not be null");
        }

        /**
         * Checks if this is a producer wildcard (extends or unbounded).
         *
         * @return true if producer, false otherwise
         */
        public boolean isProducer() {
            // Unbounded counts as a producer because it is encoded as "extends Object".
            return kind == WildcardKind.EXTENDS || kind == WildcardKind.UNBOUNDED;
        }

        /**
         * Checks if this is a consumer wildcard (super).
         *
         * @return true if consumer, false otherwise
         */
        public boolean isConsumer() {
            return kind == WildcardKind.SUPER;
        }
    }

    /**
     * Object type name constant.
     */
    private static final String OBJECT_TYPE_NAME = "java.lang.Object";

    /**
     * Simple Object class name.
     */
    private static final String OBJECT_SIMPLE_NAME = "Object";

    /**
     * Separator between context and counter in capture variable names.
     */
    private static final String CAPTURE_SUFFIX = "_capture_";

    /**
     * Type constant suffix.
     */
    private static final String TYPE_SUFFIX = "_T";

    /**
     * Bound type suffix for type variables.
     */
    private static final String BOUND_SUFFIX = "_bound";

    /**
     * Capture constants go to the builder; bound type constants go to hierarchyEncoder.
     */
    private final SmtLibBuilder builder;
    private final TypeHierarchyEncoder hierarchyEncoder;
    /**
     * getAndIncrement on a shared counter gives unique suffixes even when several encoders use the
     * same counter; the declared set below is still not thread-safe.
     */
    private final AtomicInteger captureCounter;
    /**
     * This set guards against declaring the same capture constant twice in the script, since
     * encodeWildcard and the bound helpers each call declareCaptureVariable.
     */
    private final Set<String> declaredCaptureVariables;

    /**
     * Creates a new wildcard encoder with its own capture counter.
     *
     * @param builder the SMT-LIB AST builder
     * @param hierarchyEncoder the type hierarchy encoder for subtype constraints
     * @throws NullPointerException if any parameter is null
     */
    public WildcardEncoder(@NonNull SmtLibBuilder builder,
                          @NonNull TypeHierarchyEncoder hierarchyEncoder) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.hierarchyEncoder = Objects.requireNonNull(hierarchyEncoder,
            "hierarchyEncoder must not be null");
        // A private counter starting at 0 means two encoders built this way can produce the same
        // names for the same context.
        this.captureCounter = new AtomicInteger(0);
        this.declaredCaptureVariables = new HashSet<>();
    }

    /**
     * Creates a wildcard encoder with a shared capture counter,
     * so that capture variable names stay unique across encoders sharing it.
     *
     * @param builder the SMT-LIB AST builder
     * @param hierarchyEncoder the type hierarchy encoder for subtype constraints
     * @param captureCounter shared counter for generating unique capture variable names
     * @throws NullPointerException if any parameter is null
     */
    public WildcardEncoder(@NonNull SmtLibBuilder builder,
                          @NonNull TypeHierarchyEncoder hierarchyEncoder,
                          @NonNull AtomicInteger captureCounter) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.hierarchyEncoder = Objects.requireNonNull(hierarchyEncoder,
            "hierarchyEncoder must not be null");
        this.captureCounter = Objects.requireNonNull(captureCounter,
            "captureCounter must not be null");
        this.declaredCaptureVariables = new HashSet<>();
    }

    /**
     * Encodes a wildcard type to a capture variable with appropriate constraints.
     *
     * <p>The capture variable represents the unknown type that the wildcard stands for.
     * Constraints are added based on the wildcard kind:
     * <ul>
     *   <li>extends: capture <: bound</li>
     *   <li>super: bound <: capture</li>
     *   <li>unbounded: capture <: Object</li>
     * </ul>
     *
     * @param wildcard the wildcard type to encode
     * @param context the context name for unique variable naming
     * @return a CaptureEncoding containing the capture variable and its constraint
     * @throws NullPointerException if any parameter is null
     */
    @NonNull
    public CaptureEncoding encodeWildcard(@NonNull WildcardType wildcard,
                                         @NonNull String context) {
        Objects.requireNonNull(wildcard, "wildcard must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // The name is taken and declared before the bound is inspected, so every call uses up one
        // counter value and adds one declaration, whatever the wildcard kind.
        String captureVar = generateCaptureVarName(context);
        declareCaptureVariable(captureVar);

        TypeMirror extendsBound = wildcard.getExtendsBound();
        TypeMirror superBound = wildcard.getSuperBound();

        WildcardKind kind;
        boolean wasUnbounded;
        SmtLibTerm constraint;

        // The extends bound is tested first; if a wildcard reported both bounds, the super bound
        // would be ignored.
        if (extendsBound != null) {
            // ? extends T - producer (covariant)
            kind = WildcardKind.EXTENDS;
            wasUnbounded = false;
            constraint = encodeExtendsBound(captureVar, extendsBound);
            LOGGER.debug("Encoded extends wildcard: {} <: {}",
                captureVar, getTypeName(extendsBound));
        } else if (superBound != null) {
            // ? super T - consumer (contravariant)
            kind = WildcardKind.SUPER;
            wasUnbounded = false;
            constraint = encodeSuperBound(captureVar, superBound);
            LOGGER.debug("Encoded super wildcard: {} <: {}",
                getTypeName(superBound), captureVar);
        } else {
            // ? - unbounded
            kind = WildcardKind.UNBOUNDED;
            wasUnbounded = true;
            constraint = encodeUnbounded(captureVar);
            LOGGER.debug("Encoded unbounded wildcard as extends Object: {}", captureVar);
        }

        // Add constraint to builder
        builder.addAssert(constraint);

        // The returned constraint is the same term that was asserted, so a caller should not
        // assert it again.
        return new CaptureEncoding(captureVar, kind, constraint, wasUnbounded);
    }

    /**
     * Encodes a wildcard with a SUPER bound: ? super T.
     *
     * <p>The capture variable is a supertype of the bound (consumer pattern).
     * Encoding: subtype(bound, capture) means bound <: capture
     *
     * @param captureVar the capture variable name
     * @param bound the super bound type
     * @return SMT-LIB term for the subtype constraint
     * @throws NullPointerException if any parameter is null
     */
    @NonNull
    public SmtLibTerm encodeSuperBound(@NonNull String captureVar,
                                       @NonNull TypeMirror bound) {
        Objects.requireNonNull(captureVar, "captureVar must not be null");
        Objects.requireNonNull(bound, "bound must not be null");

        // The declaration is repeated here so the helper also works when called directly with a
        // name encodeWildcard never declared.
        declareCaptureVariable(captureVar);

        String boundTypeName = getTypeConstantName(bound);
        // Constant names are built from simple names only, so types with the same simple name in
        // different packages share one constant.
        hierarchyEncoder.declareTypeConstant(boundTypeName);

        // subtype(bound, capture) - bound is a subtype of capture
        SmtLibTerm boundTypeTerm = SmtLibTerm.constant(boundTypeName, SmtLibSort.REF);
        SmtLibTerm captureTerm = SmtLibTerm.variable(captureVar, SmtLibSort.REF);

        // Argument order matters: subtype(a, b) reads as a <: b, so here the bound comes first.
        return SmtLibTerm.function("subtype", SmtLibSort.BOOL, boundTypeTerm, captureTerm);
    }

    /**
     * Encodes a wildcard with an EXTENDS bound: ? extends T.
     *
     * <p>The capture variable is a subtype of the bound (producer pattern).
     * Encoding: subtype(capture, bound) means capture <: bound
     *
     * @param captureVar the capture variable name
     * @param bound the extends bound type
     * @return SMT-LIB term for the subtype constraint
     * @throws NullPointerException if any parameter is null
     */
    @NonNull
    public SmtLibTerm encodeExtendsBound(@NonNull String captureVar,
                                         @NonNull TypeMirror bound) {
        Objects.requireNonNull(captureVar, "captureVar must not be null");
        Objects.requireNonNull(bound, "bound must not be null");

        declareCaptureVariable(captureVar);

        String boundTypeName = getTypeConstantName(bound);
        hierarchyEncoder.declareTypeConstant(boundTypeName);

        // subtype(capture, bound) - capture is a subtype of bound
        SmtLibTerm captureTerm = SmtLibTerm.variable(captureVar, SmtLibSort.REF);
        SmtLibTerm boundTypeTerm = SmtLibTerm.constant(boundTypeName, SmtLibSort.REF);

        // This is the reverse of encodeSuperBound: the capture comes first.
        return SmtLibTerm.function("subtype", SmtLibSort.BOOL, captureTerm, boundTypeTerm);
    }

    /**
     * Encodes an unbounded wildcard: ?.
     *
     * <p>The capture variable extends Object (very restrictive).
     * Encoding: subtype(capture, Object)
     *
     * @param captureVar the capture variable name
     * @return SMT-LIB term for the subtype constraint
     * @throws NullPointerException if captureVar is null
     */
    @NonNull
    public SmtLibTerm encodeUnbounded(@NonNull String captureVar) {
        Objects.requireNonNull(captureVar, "captureVar must not be null");

        declareCaptureVariable(captureVar);

        // This builds "Object_T", the same name getTypeConstantName gives for java.lang.Object, so
        // both paths refer to one constant. OBJECT_TYPE_NAME is not used for this.
        String objectTypeName = OBJECT_SIMPLE_NAME + TYPE_SUFFIX;
        hierarchyEncoder.declareTypeConstant(objectTypeName);

        // subtype(capture, Object) - capture is a subtype of Object
        SmtLibTerm captureTerm = SmtLibTerm.variable(captureVar, SmtLibSort.REF);
        SmtLibTerm objectTypeTerm = SmtLibTerm.constant(objectTypeName, SmtLibSort.REF);

        return SmtLibTerm.function("subtype", SmtLibSort.BOOL, captureTerm, objectTypeTerm);
    }

    /**
     * Generates a PECS (Producer Extends, Consumer Super) hint for the wildcard.
     *
     * <p>PECS is a mnemonic for remembering wildcard usage:
     * <ul>
     *   <li>? extends T - Producer: read T values, cannot write (except null)</li>
     *   <li>? super T - Consumer: write T values, reads are Object</li>
     *   <li>? - Unbounded: very restricted usage</li>
     * </ul>
     *
     * @param wildcard the wildcard type to analyze
     * @param usage the description of how the wildcard is used in the code
     * @return a PECS hint message
     * @throws NullPointerException if any parameter is null
     */
    @NonNull
    public String generatePECSHint(@NonNull WildcardType wildcard,
                                   @NonNull String usage) {
        Objects.requireNonNull(wildcard, "wildcard must not be null");
        Objects.requireNonNull(usage, "usage must not be null");

        TypeMirror extendsBound = wildcard.getExtendsBound();
        TypeMirror superBound = wildcard.getSuperBound();

        if (extendsBound != null) {
            // ? extends T - Producer
            String boundName = getTypeName(extendsBound);
            // The bound name is simplified through getTypeName, so generic arguments and package
            // names do not appear in the hint.
            return String.format(
                "Producer: ? extends %s - use for reading only. " +
                "Cannot write to this collection (except null) because the actual element type is unknown. " +
                "You can read elements as %s, but cannot add elements safely.",
                boundName, boundName
            );
        } else if (superBound != null) {
            // ? super T - Consumer
            String boundName = getTypeName(superBound);
            return String.format(
                "Consumer: ? super %s - use for writing only. " +
                "You can write %s (or subtypes) to this collection, but reading returns Object " +
                "because the actual element type could be any supertype of %s.",
                boundName, boundName, boundName
            );
        } else {
            // ? - Unbounded
            return "Unbounded wildcard: ? - very restricted usage. " +
                   "Cannot write (except null) and reads return Object. " +
                   "Consider using a bounded wildcard for type safety.";
        }
    }

    /**
     * Generates a unique capture variable name.
     *
     * @param context the context name to include in the variable name
     * @return a unique capture variable name following pattern: context_capture_N
     * @throws NullPointerException if context is null
     */
    @NonNull
    public String generateCaptureVarName(@NonNull String context) {
        Objects.requireNonNull(context, "context must not be null");
        // Example: context "foo" with the counter at 4 returns "foo_capture_4" and moves the
        // counter to 5. The context is not sanitized.
        return context + CAPTURE_SUFFIX + captureCounter.getAndIncrement();
    }

    /**
     * Gets the simple type name from a TypeMirror.
     *
     * <p>Extracts the simple class name from fully qualified names.
     * For example:
     * <ul>
     *   <li>java.lang.Number → Number</li>
     *   <li>java.util.List&lt;String&gt; → List</li>
     *   <li>String → String</li>
     * </ul>
     *
     * @param type the type to extract the name from
     * @return the simple type name
     */
    private String getTypeName(@NonNull TypeMirror type) {
        String typeName = type.toString();

        // Remove generic parameters (e.g., List<String> → List)
        int angleIndex = typeName.indexOf('<');
        // Using "> 0" rather than ">= 0" leaves a name that starts with '<' unchanged.
        if (angleIndex > 0) {
            // Generic arguments are cut off before the last-dot search, so a dot inside the
            // arguments cannot be picked. Example: "java.util.Map<java.lang.String,V>" becomes
            // "java.util.Map".
            typeName = typeName.substring(0, angleIndex);
        }

        // Extract simple name from fully qualified name
        int dotIndex = typeName.lastIndexOf('.');
        if (dotIndex >= 0) {
            // Example: "java.lang.Number" becomes "Number"; a name with no dot stays as it is.
            typeName = typeName.substring(dotIndex + 1);
        }

        return typeName;
    }

    /**
     * Gets the full type constant name from a TypeMirror.
     *
     * <p>Returns the type name with TYPE_SUFFIX for use as SMT-LIB constant,
     * or with BOUND_SUFFIX for type variables.
     *
     * <p>Examples:
     * <ul>
     *   <li>java.lang.Number → Number_T</li>
     *   <li>T (TypeVariable) → T_bound</li>
     *   <li>String → String_T</li>
     * </ul>
     *
     * @param type the type to get the constant name from
     * @return the type constant name
     */
    private String getTypeConstantName(@NonNull TypeMirror type) {
        // Handle type variables specially
        if (type.getKind() == TypeKind.TYPEVAR) {
            // Type variables get "_bound" instead of "_T", so a type variable named T and a class
            // named T give different constants.
            TypeVariable typeVar = (TypeVariable) type;
            String name = typeVar.asElement().getSimpleName().toString();
            return name + BOUND_SUFFIX;
        }

        // Handle declared types
        if (type.getKind() == TypeKind.DECLARED) {
            DeclaredType declaredType = (DeclaredType) type;
            Element element = declaredType.asElement();

            // Only a TypeElement supplies the simple name here; any other element falls through to
            // the string-based fallback.
            if (element instanceof TypeElement typeElement) {
                String simpleName = typeElement.getSimpleName().toString();
                return simpleName + TYPE_SUFFIX;
            }
        }

        // Fallback: use getTypeName and add suffix
        return getTypeName(type) + TYPE_SUFFIX;
    }

    /**
     * Declares a capture variable in the SMT-LIB script if not already declared.
     *
     * @param captureVar the capture variable name
     */
    private void declareCaptureVariable(String captureVar) {
        if (!declaredCaptureVariables.contains(captureVar)) {
            // The constant is declared before it is recorded, so if declareConst throws, the name
            // is not marked as declared.
            builder.declareConst(captureVar, SmtLibSort.REF);
            declaredCaptureVariables.add(captureVar);
            LOGGER.trace("Declared capture variable: {}", captureVar);
        }
    }

    /**
     * Gets the current capture counter value.
     *
     * @return the current counter value
     */
    public int getCaptureCounter() {
        return captureCounter.get();
    }

    /**
     * Gets an immutable copy of all declared capture variables.
     *
     * @return set of declared capture variable names
     */
    public Set<String> getDeclaredCaptureVariables() {
        // The copy does not follow later declarations or clears.
        return Set.copyOf(declaredCaptureVariables);
    }

    /**
     * Clears all declared capture variables; the capture counter is left unchanged.
     */
    public void clear() {
        LOGGER.debug("Clearing declared capture variables");
        // The counter keeps running, so names made after a clear do not repeat earlier names.
        // Names that were cleared will be declared again if they are used once more.
        declaredCaptureVariables.clear();
    }

    /**
     * Resets the wildcard encoder to initial state.
     * Clears declarations and resets capture counter to 0.
     */
    public void reset() {
        LOGGER.debug("Resetting wildcard encoder");
        declaredCaptureVariables.clear();
        // After reset the counter returns to 0, so names already written to a builder that is
        // still in use can be generated and declared again.
        captureCounter.set(0);
    }
}
