package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.ParameterizedTypeTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TypeCastTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.TypeVariable;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects unchecked operations and raw type usage in Java code.
 *
 * <p>This class identifies operations with compile-time warnings that can cause runtime
 * ClassCastException:
 * <ul>
 *   <li><b>Unchecked casts</b> - Casting to parameterized types (e.g., {@code (List<String>) obj})</li>
 *   <li><b>Raw type usage</b> - Using generic classes without type parameters (e.g., {@code List} instead of {@code List<T>})</li>
 * </ul>
 *
 * <p>These operations are flagged but not always rejected:
 * <ul>
 *   <li><b>Unchecked casts</b> - Recorded with the configured severity</li>
 *   <li><b>Raw type usage</b> - Always flagged</li>
 *   <li><b>@SuppressWarnings("unchecked")</b> - Allows operation but annotation is noted in report</li>
 * </ul>
 *
 * <p>Severity for unchecked casts is configurable via {@link #setUncheckedCastSeverity(Severity)}:
 * <ul>
 *   <li>{@link Severity#ERROR}</li>
 *   <li>{@link Severity#WARNING} (default)</li>
 *   <li>{@link Severity#INFO} - also used for suppressed casts</li>
 * </ul>
 *
 * @see javax.lang.model.type.TypeMirror
 */
public final class UncheckedOperationDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(UncheckedOperationDetector.class);

    private final Types types;
    private final Trees trees;
    /**
     * Default severity for unsuppressed unchecked casts until changed.
     */
    private Severity uncheckedCastSeverity = Severity.WARNING;

    /**
     * Severity level for unchecked operation issues.
     */
    public enum Severity {
        /** Error level */
        ERROR,
        /** Warning level */
        WARNING,
        /** Info: informational message only */
        INFO
    }

    /**
     * Result of unchecked cast detection.
     *
     * @param castTree the cast expression that is unchecked
     * @param sourceType the original type being cast from
     * @param targetType the target type being cast to (parameterized)
     * @param isSuppressed whether @SuppressWarnings("unchecked") is present
     * @param message detailed message explaining the unchecked cast
     * @param severity configured severity for this unchecked cast
     */
    public record UncheckedCastResult(
        @NonNull Tree castTree,
        @NonNull TypeMirror sourceType,
        @NonNull TypeMirror targetType,
        boolean isSuppressed,
        @NonNull String message,
        @NonNull Severity severity
    ) {
        /**
         * Validates required parts; isSuppressed is a primitive and needs no check.
         */
        public UncheckedCastResult {
            Objects.requireNonNull(castTree, "castTree must not be null");
            Objects.requireNonNull(sourceType, "sourceType must not be null");
            Objects.requireNonNull(targetType, "targetType must not be null");
            Objects.requireNonNull(message, "message must not be null");
            Objects.requireNonNull(severity, "severity must not be null");
        }
    }

    /**
     * Result of raw type usage detection.
     *
     * @param usageTree the tree where the raw type is used (variable, method param, etc.)
     * @param rawType the raw type found without type parameters
     * @param location where the raw type is used ("field", "parameter", "variable" or "instantiation")
     * @param message detailed message explaining the raw type usage
     */
    public record RawTypeUsage(
        @NonNull Tree usageTree,
        @NonNull TypeMirror rawType,
        @NonNull String location,
        @NonNull String message
    ) {
        public RawTypeUsage {
            Objects.requireNonNull(usageTree, "usageTree must not be null");
            Objects.requireNonNull(rawType, "rawType must not be null");
            Objects.requireNonNull(location, "location must not be null");
            Objects.requireNonNull(message, "message must not be null");
        }
    }

    /**
     * Comprehensive result of unchecked operation detection in a method or class.
     *
     * @param uncheckedCasts list of unchecked casts found
     * @param rawTypeUsages list of raw type usages found
     */
    public record DetectionResult(
        @NonNull List<UncheckedCastResult> uncheckedCasts,
        @NonNull List<RawTypeUsage> rawTypeUsages
    ) {
        /**
         * Copies the lists so the record is immutable; List.copyOf also rejects null elements.
         */
        public DetectionResult {
            Objects.requireNonNull(uncheckedCasts, "uncheckedCasts must not be null");
            Objects.requireNonNull(rawTypeUsages, "rawTypeUsages must not be null");
            // Store unmodifiable copies
            uncheckedCasts = List.copyOf(uncheckedCasts);
            rawTypeUsages = List.copyOf(rawTypeUsages);
        }

        /**
         * Checks if no unchecked operations were detected.
         *
         * @return true if there are no unchecked casts and no raw type usages
         */
        public boolean isClean() {
            // True only when both lists are empty.
            return uncheckedCasts.isEmpty() && rawTypeUsages.isEmpty();
        }

        /**
         * Gets the total count of issues found.
         *
         * @return total number of unchecked casts and raw type usages
         */
        public int issueCount() {
            return uncheckedCasts.size() + rawTypeUsages.size();
        }

        /**
         * Creates an empty result with no issues.
         *
         * @return result with no detected issues
         */
        public static DetectionResult empty() {
            // Used when the method has no path in the compilation unit.
            return new DetectionResult(List.of(), List.of());
        }
    }

    /**
     * Creates a new unchecked operation detector.
     *
     * @param types the {@link Types} utility from javac
     * @param trees the {@link Trees} utility from javac
     */
    public UncheckedOperationDetector(@NonNull Types types, @NonNull Trees trees) {
        this.types = Objects.requireNonNull(types, "types must not be null");
        this.trees = Objects.requireNonNull(trees, "trees must not be null");
    }

    /**
     * Analyzes a method for unchecked operations and raw type usage.
     *
     * <p>This is the primary convenience method that scans the entire method
     * for both unchecked casts and raw type usage.
     *
     * @param method the method to analyze
     * @param compilationUnit the compilation unit containing the method
     * @return detection result with all found issues
     * @throws NullPointerException if method or compilationUnit is null
     */
    public DetectionResult analyzeMethod(@NonNull MethodTree method, @NonNull CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");

        LOGGER.debug("Analyzing method '{}' for unchecked operations", method.getName());

        // getPath returns null when the method is not found in this compilation unit; that case
        // returns an empty result rather than throwing.
        TreePath methodPath = trees.getPath(compilationUnit, method);
        if (methodPath == null) {
            LOGGER.warn("Could not get tree path for method '{}'", method.getName());
            return DetectionResult.empty();
        }

        // Scan the method for unchecked casts and raw type usage
        UncheckedOperationCollector collector = new UncheckedOperationCollector(types, trees, compilationUnit, uncheckedCastSeverity);
        // Scanning from the method path keeps getCurrentPath valid inside the collector, which
        // location and suppression lookups depend on.
        collector.scan(methodPath, null);

        DetectionResult result = collector.buildResult();
        LOGGER.debug("Unchecked operation analysis complete: {} unchecked casts, {} raw type usages",
            result.uncheckedCasts().size(), result.rawTypeUsages().size());

        return result;
    }

    /**
     * Analyzes a single cast expression for unchecked operation.
     *
     * @param cast the type cast to analyze
     * @param compilationUnit the compilation unit containing the cast
     * @return Optional containing the result if unchecked, empty otherwise
     * @throws NullPointerException if cast or compilationUnit is null
     */
    public Optional<UncheckedCastResult> analyzeCast(@NonNull TypeCastTree cast, @NonNull CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(cast, "cast must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");

        TreePath castPath = trees.getPath(compilationUnit, cast);
        if (castPath == null) {
            return Optional.empty();
        }

        // Get source and target types
        TypeMirror sourceType = trees.getTypeMirror(trees.getPath(compilationUnit, cast.getExpression()));
        TypeMirror targetType = trees.getTypeMirror(trees.getPath(compilationUnit, cast.getType()));

        // Unresolved types yield no result rather than a guess.
        if (sourceType == null || targetType == null) {
            return Optional.empty();
        }

        // Check if unchecked
        if (!isUncheckedCast(sourceType, targetType)) {
            return Optional.empty();
        }

        // Check for @SuppressWarnings("unchecked")
        boolean suppressed = hasSuppressWarning(castPath, "unchecked");

        // Determine effective severity: SuppressWarnings reduces to INFO, or use configured severity
        Severity effectiveSeverity = suppressed ? Severity.INFO : uncheckedCastSeverity;

        String message = formatUncheckedCastMessage(sourceType, targetType, suppressed);

        // A result is returned even when suppressed, so callers can list suppressed casts in the
        // report.
        return Optional.of(new UncheckedCastResult(cast, sourceType, targetType, suppressed, message, effectiveSeverity));
    }

    /**
     * Checks if a cast is unchecked.
     *
     * <p>A cast is unchecked when it converts from a raw type, {@code Object} or an
     * {@code Object}-bounded type variable to a parameterized type
     * (e.g., {@code Object} or raw {@code List} to {@code List<String>}), or from a type whose
     * argument is a wildcard to one whose argument is concrete ({@code List<?>} to {@code List<String>}).
     *
     * @param source the source type before the cast
     * @param target the target type after the cast
     * @return true if the cast is unchecked
     * @throws NullPointerException if source or target is null
     */
    public boolean isUncheckedCast(@NonNull TypeMirror source, @NonNull TypeMirror target) {
        Objects.requireNonNull(source, "source must not be null");
        Objects.requireNonNull(target, "target must not be null");

        // If target is not a parameterized type, cast is checked
        if (!(target instanceof DeclaredType declaredTarget)) {
            return false;
        }

        List<? extends TypeMirror> targetArgs = declaredTarget.getTypeArguments();
        // A raw target such as (List) obj gives no result here, even when the source is
        // parameterized.
        if (targetArgs.isEmpty()) {
            // Target is raw type (e.g., (List) obj), no unchecked warning
            return false;
        }

        // Exclude array casts - not generic types, not unchecked
        if (source.getKind() == TypeKind.ARRAY || target.getKind() == TypeKind.ARRAY) {
            return false;
        }

        // Tested before the type-variable and Object checks, so a raw source such as List always
        // yields true whatever follows.
        if (isRawType(source)) {
            // Source is raw type, target is parameterized: unchecked!
            return true;
        }

        // Check if source is a type variable bounded by Object
        if (source.getKind() == TypeKind.TYPEVAR) {
            TypeVariable typeVar = (TypeVariable) source;
            TypeMirror upperBound = typeVar.getUpperBound();
            // Type variables with Object bounds are unchecked on cast to parameterized type
            if (upperBound.toString().equals("java.lang.Object")) {
                return true;
            }
        }

        // Special case: Object has no type arguments but casting to parameterized type is unchecked
        if (source.toString().equals("java.lang.Object")) {
            return true;
        }

        // Reached for a declared source that is neither raw nor Object, for example String. An
        // empty argument list still yields true, so a non-generic class cast to a parameterized
        // target counts as unchecked.
        if (source instanceof DeclaredType declaredSource) {
            List<? extends TypeMirror> sourceArgs = declaredSource.getTypeArguments();
            if (sourceArgs.isEmpty()) {
                // Source has no type arguments, target is parameterized: unchecked!
                return true;
            }

            // Both parameterized
            return wildcardMeetsConcreteArgument(types, sourceArgs, targetArgs);
        }

        return false;
    }

    /**
     * Whether a wildcard source argument meets a concrete target argument at the same position;
     * an expression's wildcard arrives captured, as a type variable.
     */
    private static boolean wildcardMeetsConcreteArgument(Types types, List<? extends TypeMirror> sourceArgs,
                                                         List<? extends TypeMirror> targetArgs) {
        for (int i = 0; i < Math.min(sourceArgs.size(), targetArgs.size()); i++) {
            TypeKind sourceArgKind = sourceArgs.get(i).getKind();
            if ((sourceArgKind == TypeKind.WILDCARD || sourceArgKind == TypeKind.TYPEVAR)
                    && targetArgs.get(i).getKind() != TypeKind.WILDCARD
                    && !types.isSameType(sourceArgs.get(i), targetArgs.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detects raw type usage in a tree (field, method parameter, local variable).
     *
     * <p>Raw types are generic types used without type parameters, losing type safety.
     * Example: {@code List items} instead of {@code List<String> items}.
     *
     * <p>Unlike unchecked casts, raw type usage is always flagged; no suppression is checked.
     *
     * @param tree the tree to analyze for raw types (typically method or class)
     * @param compilationUnit the compilation unit containing the tree
     * @return list of raw type usages found
     * @throws NullPointerException if tree or compilationUnit is null
     */
    public List<RawTypeUsage> detectRawTypes(@NonNull Tree tree, @NonNull CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(tree, "tree must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");

        // Get the tree path
        TreePath treePath = trees.getPath(compilationUnit, tree);
        if (treePath == null) {
            return List.of();
        }

        // Scan for variable declarations, method parameters and instantiations
        RawTypeCollector collector = new RawTypeCollector(types, trees, compilationUnit);
        collector.scan(treePath, null);

        return collector.getRawTypeUsages();
    }

    /**
     * Checks if a type is raw.
     *
     * <p>A type is raw when it is a generic type used without type parameters.
     * Example: {@code List} is raw, {@code List<String>} is not.
     *
     * @param type the type to check
     * @return true if the type is raw
     * @throws NullPointerException if type is null
     */
    public boolean isRawType(@NonNull TypeMirror type) {
        Objects.requireNonNull(type, "type must not be null");

        if (!(type instanceof DeclaredType declaredType)) {
            return false;
        }

        Element element = declaredType.asElement();
        if (!(element instanceof TypeElement typeElement)) {
            return false;
        }

        // A type is raw if:
        // 1. The underlying element is a generic type (has type parameters)
        // 2. But the declared type has no type arguments
        List<?> typeParams = typeElement.getTypeParameters();
        List<? extends TypeMirror> typeArgs = declaredType.getTypeArguments();

        // Both conditions are needed: String has no type parameters and is never raw, while
        // List<String> has arguments. A DeclaredType with a non-TypeElement element is never raw.
        return !typeParams.isEmpty() && typeArgs.isEmpty();
    }

    /**
     * Checks if @SuppressWarnings("unchecked") is present on the given tree path.
     *
     * <p>This method walks up the tree path checking annotations on all enclosing
     * elements: method, class, field, and enclosing type declarations.
     *
     * @param treePath the tree path to check
     * @param value the warning value to look for (typically "unchecked")
     * @return true if @SuppressWarnings with the given value is present
     * @throws NullPointerException if treePath or value is null
     */
    public boolean hasSuppressWarning(@NonNull TreePath treePath, @NonNull String value) {
        Objects.requireNonNull(treePath, "treePath must not be null");
        Objects.requireNonNull(value, "value must not be null");

        // Walk up the path and check for @SuppressWarnings on each enclosing element
        TreePath current = treePath;
        while (current != null) {
            Tree tree = current.getLeaf();

            // Get modifiers if this tree has them (methods, variables, classes)
            List<? extends AnnotationTree> annotations = getAnnotations(tree);
            if (annotations != null) {
                for (AnnotationTree annotation : annotations) {
                    if (isSuppressWarningsWithValue(annotation, current, value)) {
                        return true;
                    }
                }
            }

            // Check element annotations for compiled code
            Element element = trees.getElement(current);
            if (element != null && hasSuppressWarningAnnotation(element, value)) {
                return true;
            }

            current = current.getParentPath();
        }

        return false;
    }

    /**
     * Sets the severity level for unchecked casts.
     *
     * @param severity the severity to use for unchecked casts
     * @throws NullPointerException if severity is null
     */
    public void setUncheckedCastSeverity(@NonNull Severity severity) {
        // Affects only later analyzeMethod and analyzeCast calls.
        this.uncheckedCastSeverity = Objects.requireNonNull(severity, "severity must not be null");
    }

    /**
     * Gets the current severity level for unchecked casts.
     *
     * @return the current severity level
     */
    public Severity getUncheckedCastSeverity() {
        return uncheckedCastSeverity;
    }

    // ========== Private Helper Methods ==========

    /**
     * Gets annotations from a tree if it has any.
     */
    private @Nullable List<? extends AnnotationTree> getAnnotations(Tree tree) {
        // Only methods, variables and classes carry modifiers here; every other node yields null,
        // which the caller skips.
        if (tree instanceof MethodTree method) {
            return method.getModifiers().getAnnotations();
        } else if (tree instanceof VariableTree variable) {
            return variable.getModifiers().getAnnotations();
        } else if (tree instanceof ClassTree classTree) {
            return classTree.getModifiers().getAnnotations();
        }
        return null;
    }

    /**
     * Checks if an annotation is @SuppressWarnings with the given value.
     */
    private boolean isSuppressWarningsWithValue(AnnotationTree annotation, TreePath context, String value) {
        Tree annotationType = annotation.getAnnotationType();
        String annotationName = getAnnotationTypeName(annotationType);

        // The simple name is accepted without checking which SuppressWarnings it resolves to; any
        // other qualified spelling is rejected.
        if (!"SuppressWarnings".equals(annotationName) && !"java.lang.SuppressWarnings".equals(annotationName)) {
            return false;
        }

        // Check the annotation arguments
        List<? extends ExpressionTree> args = annotation.getArguments();
        for (ExpressionTree arg : args) {
            String argValue = extractAnnotationValue(arg);
            // Matching is by substring on the argument's printed text, so a braced array such as
            // {"rawtypes", "unchecked"} also matches, as does any value that merely contains the
            // searched word.
            if (argValue != null && argValue.contains(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the name of an annotation type from a tree.
     */
    private String getAnnotationTypeName(Tree annotationType) {
        if (annotationType instanceof IdentifierTree identifier) {
            return identifier.getName().toString();
        } else if (annotationType instanceof MemberSelectTree memberSelect) {
            // Builds the dotted name from the printed qualifier, so java.lang.SuppressWarnings
            // compares equal to the fully qualified name above.
            return memberSelect.getExpression() + "." + memberSelect.getIdentifier();
        }
        return annotationType.toString();
    }

    /**
     * Extracts string value from an annotation argument expression.
     */
    private @Nullable String extractAnnotationValue(ExpressionTree arg) {
        // A named argument such as value = "unchecked" is unwrapped to its right-hand side.
        if (arg instanceof AssignmentTree assignment) {
            return extractAnnotationValue(assignment.getExpression());
        } else {
            // Simple string value
            String value = arg.toString();
            // Remove quotes if present
            if (value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // Remove curly braces if it's an array initializer
            if (value.startsWith("{") && value.endsWith("}")) {
                value = value.substring(1, value.length() - 1);
            }
            return value;
        }
    }

    /**
     * Checks for @SuppressWarnings annotation on a compiled element.
     */
    private boolean hasSuppressWarningAnnotation(Element element, String value) {
        for (AnnotationMirror annotation : element.getAnnotationMirrors()) {
            String annotationName = annotation.getAnnotationType().toString();
            if ("java.lang.SuppressWarnings".equals(annotationName)) {
                // Check annotation values
                Map<? extends ExecutableElement, ? extends AnnotationValue> elementValues = annotation.getElementValues();
                for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : elementValues.entrySet()) {
                    Object entryValue = entry.getValue().getValue();
                    // A SuppressWarnings value array comes back as a list of AnnotationValue
                    // items; each is matched by its printed text, quotes included.
                    if (entryValue instanceof List) {
                        for (Object item : (List<?>) entryValue) {
                            if (item.toString().contains(value)) {
                                return true;
                            }
                        }
                    } else if (entryValue.toString().contains(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Formats the unchecked cast message.
     */
    private String formatUncheckedCastMessage(TypeMirror source, TypeMirror target, boolean suppressed) {
        StringBuilder sb = new StringBuilder();
        sb.append("Unchecked cast: ")
            .append(formatTypeName(source))
            .append(" to ")
            .append(formatTypeName(target))
            .append("\n");
        sb.append("  Issue: Cannot verify type argument at runtime due to type erasure\n");
        sb.append("  Risk: Potential ClassCastException if container contains incompatible elements\n");

        if (suppressed) {
            sb.append("  Status: Suppressed by @SuppressWarnings(\"unchecked\") - noted in report\n");
        } else {
            sb.append("  Suggestion: Add instanceof check before cast, or use @SuppressWarnings(\"unchecked\") with documentation");
        }

        return sb.toString();
    }

    /**
     * Formats a type name for display.
     */
    private String formatTypeName(TypeMirror type) {
        // Every occurrence is removed, including those inside type arguments, e.g.
        // java.util.List<java.lang.String> becomes List<String>.
        String typeStr = type.toString();
        // Simplify common java.util/java.lang types for readability
        return typeStr.replace("java.util.", "")
            .replace("java.lang.", "");
    }

    // ========== Inner Scanner Classes ==========

    /**
     * Collector scanner for unchecked operations in AST nodes.
     */
    private static class UncheckedOperationCollector extends TreePathScanner<Void, Void> {
        private final Types types;
        private final Trees trees;
        private final CompilationUnitTree compilationUnit;
        private final Severity defaultCastSeverity;
        private final List<UncheckedCastResult> uncheckedCasts = new ArrayList<>();
        private final List<RawTypeUsage> rawTypeUsages = new ArrayList<>();

        UncheckedOperationCollector(Types types, Trees trees, CompilationUnitTree compilationUnit,
                                     Severity defaultCastSeverity) {
            this.types = types;
            this.trees = trees;
            this.compilationUnit = compilationUnit;
            this.defaultCastSeverity = defaultCastSeverity;
        }

        /**
         * Copies the lists, and DetectionResult copies them again, so later scans cannot change a
         * returned result.
         */
        DetectionResult buildResult() {
            return new DetectionResult(
                Collections.unmodifiableList(new ArrayList<>(uncheckedCasts)),
                Collections.unmodifiableList(new ArrayList<>(rawTypeUsages))
            );
        }

        @Override
        public Void visitTypeCast(TypeCastTree node, Void unused) {
            analyzeCastNode(node);
            // The super call continues into the cast's operand, so nested casts are reported too,
            // inner ones after outer ones.
            return super.visitTypeCast(node, unused);
        }

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            analyzeVariableForRawType(node);
            // Continues into the initializer, so a raw new expression in it is reported separately
            // from a raw declared type.
            return super.visitVariable(node, unused);
        }

        @Override
        public Void visitNewClass(NewClassTree node, Void unused) {
            // Check for raw types in new expressions
            analyzeNewClassForRawType(node);
            return super.visitNewClass(node, unused);
        }

        private void analyzeCastNode(TypeCastTree cast) {
            // Current path is the cast itself, so the suppression walk starts at the cast.
            TreePath castPath = getCurrentPath();
            if (castPath == null) {
                return;
            }

            TreePath exprPath = trees.getPath(compilationUnit, cast.getExpression());
            TreePath typePath = trees.getPath(compilationUnit, cast.getType());

            if (exprPath == null || typePath == null) {
                return;
            }

            TypeMirror sourceType = trees.getTypeMirror(exprPath);
            TypeMirror targetType = trees.getTypeMirror(typePath);

            if (sourceType == null || targetType == null) {
                return;
            }

            if (isUnchecked(sourceType, targetType)) {
                boolean suppressed = hasSuppression(castPath, "unchecked");
                Severity effectiveSeverity = suppressed ? Severity.INFO : defaultCastSeverity;
                String message = formatMessage(sourceType, targetType, suppressed);
                uncheckedCasts.add(new UncheckedCastResult(cast, sourceType, targetType, suppressed, message, effectiveSeverity));
            }
        }

        /**
         * Same rules as isUncheckedCast, but the order differs: the raw-source test is inlined
         * first and the Object test comes before the type-variable test. A declared non-generic
         * source such as String returns false here, where isUncheckedCast returns true, so
         * analyzeMethod and analyzeCast can disagree on the same cast.
         */
        private boolean isUnchecked(TypeMirror source, TypeMirror target) {
            // If target is not a parameterized type, cast is checked
            if (!(target instanceof DeclaredType declaredTarget)) {
                return false;
            }

            List<? extends TypeMirror> targetArgs = declaredTarget.getTypeArguments();
            if (targetArgs.isEmpty()) {
                return false; // Raw type cast
            }

            // Exclude array casts
            if (source.getKind() == TypeKind.ARRAY || target.getKind() == TypeKind.ARRAY) {
                return false;
            }

            // Source is raw generic type, target is parameterized
            if (source instanceof DeclaredType declaredSource) {
                Element element = declaredSource.asElement();
                if (element instanceof TypeElement typeElement) {
                    List<?> typeParams = typeElement.getTypeParameters();
                    if (!typeParams.isEmpty() && declaredSource.getTypeArguments().isEmpty()) {
                        return true; // Raw to parameterized
                    }
                }
                if (wildcardMeetsConcreteArgument(types, declaredSource.getTypeArguments(), targetArgs)) {
                    return true;
                }
            }

            // Check if source is Object
            if (source.toString().equals("java.lang.Object")) {
                return true;
            }

            // Check if source is a type variable bounded by Object
            if (source.getKind() == TypeKind.TYPEVAR) {
                TypeVariable typeVar = (TypeVariable) source;
                TypeMirror upperBound = typeVar.getUpperBound();
                // Type variables with Object bounds are unchecked on cast to parameterized type
                if (upperBound.toString().equals("java.lang.Object")) {
                    return true;
                }
            }

            return false;
        }

        private void analyzeVariableForRawType(VariableTree variable) {
            // Get the declared type of the variable from the type tree
            Tree typeTree = variable.getType();
            // A lambda parameter without a declared type has no type tree and is skipped.
            if (typeTree == null) {
                return;
            }

            TreePath typePath = trees.getPath(compilationUnit, typeTree);
            if (typePath == null) {
                return;
            }

            TypeMirror type = trees.getTypeMirror(typePath);
            if (type == null) {
                return;
            }

            // Check if it's a raw generic type
            if (isRaw(type)) {
                String location = determineVariableLocation(variable);
                String message = formatRawTypeMessage(type, location);
                rawTypeUsages.add(new RawTypeUsage(variable, type, location, message));
            }
        }

        private void analyzeNewClassForRawType(NewClassTree newClass) {
            // Get the instantiated type to check for raw type in constructor call
            Tree identifier = newClass.getIdentifier();
            // A diamond such as new ArrayList<>() is a ParameterizedTypeTree and is therefore
            // never reported, even with no explicit arguments.
            if (identifier instanceof ParameterizedTypeTree) {
                // Already parameterized, not raw
                return;
            }

            // The identifier is a raw type reference
            // For example: new ArrayList() instead of new ArrayList<String>()
            TreePath newClassPath = getCurrentPath();
            if (newClassPath == null) {
                return;
            }

            // Get the type of the new expression
            TypeMirror type = trees.getTypeMirror(newClassPath);
            if (type == null) {
                return;
            }

            // Check if the result is a raw generic type
            if (type instanceof DeclaredType declaredType) {
                Element element = declaredType.asElement();
                if (element instanceof TypeElement typeElement) {
                    List<?> typeParams = typeElement.getTypeParameters();
                    // A non-generic class such as new StringBuilder() has no type parameters and
                    // is skipped.
                    if (!typeParams.isEmpty() && declaredType.getTypeArguments().isEmpty()) {
                        // Instantiating a raw generic type
                        String message = formatRawTypeMessage(type, "instantiation");
                        rawTypeUsages.add(new RawTypeUsage(newClass, type, "instantiation", message));
                    }
                }
            }
        }

        private boolean isRaw(TypeMirror type) {
            if (!(type instanceof DeclaredType declaredType)) {
                return false;
            }

            Element element = declaredType.asElement();
            if (!(element instanceof TypeElement typeElement)) {
                return false;
            }

            // Raw if: has type parameters but no type arguments
            List<?> typeParams = typeElement.getTypeParameters();
            List<? extends TypeMirror> typeArgs = declaredType.getTypeArguments();

            return !typeParams.isEmpty() && typeArgs.isEmpty();
        }

        /**
         * Must be called while visiting the variable, because getCurrentPath then points at it and
         * its parent shows the declaring context.
         */
        private String determineVariableLocation(VariableTree variable) {
            TreePath varPath = getCurrentPath();
            if (varPath == null) {
                return "variable";
            }

            // Check the parent path to determine context
            TreePath parentPath = varPath.getParentPath();
            if (parentPath == null) {
                return "variable";
            }

            Tree parent = parentPath.getLeaf();
            if (parent instanceof MethodTree method) {
                // Check if it's a parameter or local variable
                if (method.getParameters().contains(variable)) {
                    return "parameter";
                }
                return "variable";
            } else if (parent instanceof ClassTree) {
                return "field";
            } else {
                return "variable";
            }
        }

        /**
         * Only reads annotations through the element of each path node, unlike hasSuppressWarning,
         * which also reads annotation trees. A suppression that resolves to no element is
         * therefore not seen during analyzeMethod.
         */
        private boolean hasSuppression(TreePath treePath, String value) {
            // Walk up the tree path checking for @SuppressWarnings
            TreePath current = treePath;
            while (current != null) {
                Element element = trees.getElement(current);
                if (element != null) {
                    for (AnnotationMirror annotation : element.getAnnotationMirrors()) {
                        String annotationName = annotation.getAnnotationType().toString();
                        if ("java.lang.SuppressWarnings".equals(annotationName)) {
                            Map<? extends ExecutableElement, ? extends AnnotationValue> elementValues =
                                annotation.getElementValues();
                            for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry :
                                 elementValues.entrySet()) {
                                Object entryValue = entry.getValue().getValue();
                                if (containsValue(entryValue, value)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                current = current.getParentPath();
            }
            return false;
        }

        private boolean containsValue(Object value, String target) {
            // A List value is checked item by item through toString; any other value is checked as
            // a single string.
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    if (item.toString().contains(target)) {
                        return true;
                    }
                }
            } else {
                return value.toString().contains(target);
            }
            return false;
        }

        private String formatMessage(TypeMirror source, TypeMirror target, boolean suppressed) {
            StringBuilder sb = new StringBuilder();
            sb.append("Unchecked cast: ")
                .append(simplifyTypeName(source))
                .append(" to ")
                .append(simplifyTypeName(target))
                .append("\n");
            sb.append("  Issue: Cannot verify type argument at runtime due to type erasure\n");
            sb.append("  Risk: Potential ClassCastException if container contains incompatible elements\n");

            if (suppressed) {
                // This text omits the trailing newline that formatUncheckedCastMessage adds, so
                // messages from analyzeMethod and analyzeCast differ for suppressed casts.
                sb.append("  Status: Suppressed by @SuppressWarnings(\"unchecked\") - noted in report");
            } else {
                sb.append("  Suggestion: Add instanceof check before cast, or use @SuppressWarnings(\"unchecked\") with documentation");
            }

            return sb.toString();
        }

        private String formatRawTypeMessage(TypeMirror type, String location) {
            StringBuilder sb = new StringBuilder();
            sb.append("Raw type usage: ")
                .append(simplifyTypeName(type))
                .append(" in ")
                .append(location)
                .append("\n");
            sb.append("  Issue: Missing type arguments loses type safety\n");
            sb.append("  Risk: Potential ClassCastException and compile-time unchecked warnings\n");
            sb.append("  Suggestion: Add type arguments, e.g., List<String> instead of List");

            return sb.toString();
        }

        private String simplifyTypeName(TypeMirror type) {
            String typeStr = type.toString();
            return typeStr.replace("java.util.", "")
                .replace("java.lang.", "");
        }
    }

    /**
     * Collector scanner for raw type usage in AST nodes.
     */
    private static class RawTypeCollector extends TreePathScanner<Void, Void> {
        private final Types types;
        private final Trees trees;
        private final CompilationUnitTree compilationUnit;
        private final List<RawTypeUsage> rawTypeUsages = new ArrayList<>();

        RawTypeCollector(Types types, Trees trees, CompilationUnitTree compilationUnit) {
            this.types = types;
            this.trees = trees;
            this.compilationUnit = compilationUnit;
        }

        List<RawTypeUsage> getRawTypeUsages() {
            return Collections.unmodifiableList(new ArrayList<>(rawTypeUsages));
        }

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            // Check field, parameter, and local variable declarations
            checkForRawType(node, node.getType(), determineLocation(node));
            return super.visitVariable(node, unused);
        }

        @Override
        public Void visitNewClass(NewClassTree node, Void unused) {
            // Check new expressions for raw types
            Tree identifier = node.getIdentifier();
            // Same rule as the other collector: a diamond or explicit arguments are never
            // reported.
            if (!(identifier instanceof ParameterizedTypeTree)) {
                TreePath path = getCurrentPath();
                if (path != null) {
                    TypeMirror type = trees.getTypeMirror(path);
                    // Raw only when the class declares type parameters and the expression has no
                    // arguments.
                    if (type != null && isRaw(type)) {
                        String message = formatRawTypeMessage(type, "instantiation");
                        rawTypeUsages.add(new RawTypeUsage(node, type, "instantiation", message));
                    }
                }
            }
            return super.visitNewClass(node, unused);
        }

        private void checkForRawType(Tree context, Tree typeTree, String location) {
            if (typeTree == null) {
                return;
            }

            // A type tree outside the compilation unit gives no path and is ignored.
            TreePath typePath = trees.getPath(compilationUnit, typeTree);
            if (typePath == null) {
                return;
            }

            TypeMirror type = trees.getTypeMirror(typePath);
            if (type != null && isRaw(type)) {
                String message = formatRawTypeMessage(type, location);
                rawTypeUsages.add(new RawTypeUsage(context, type, location, message));
            }
        }

        private boolean isRaw(TypeMirror type) {
            if (!(type instanceof DeclaredType declaredType)) {
                return false;
            }

            Element element = declaredType.asElement();
            if (!(element instanceof TypeElement typeElement)) {
                return false;
            }

            List<?> typeParams = typeElement.getTypeParameters();
            List<? extends TypeMirror> typeArgs = declaredType.getTypeArguments();

            return !typeParams.isEmpty() && typeArgs.isEmpty();
        }

        /**
         * Same rules as determineVariableLocation: parameter, field, else variable.
         */
        private String determineLocation(VariableTree variable) {
            TreePath varPath = getCurrentPath();
            if (varPath == null) {
                return "variable";
            }

            TreePath parentPath = varPath.getParentPath();
            if (parentPath == null) {
                return "variable";
            }

            Tree parent = parentPath.getLeaf();
            if (parent instanceof MethodTree method) {
                if (method.getParameters().contains(variable)) {
                    return "parameter";
                }
                return "variable";
            } else if (parent instanceof ClassTree) {
                return "field";
            } else {
                return "variable";
            }
        }

        private String formatRawTypeMessage(TypeMirror type, String location) {
            StringBuilder sb = new StringBuilder();
            sb.append("Raw type usage: ")
                .append(simplifyTypeName(type))
                .append(" in ")
                .append(location)
                .append("\n");
            sb.append("  Issue: Missing type arguments loses type safety\n");
            sb.append("  Risk: Potential ClassCastException and compile-time unchecked warnings\n");
            sb.append("  Suggestion: Add type arguments, e.g., List<String> instead of List");

            return sb.toString();
        }

        private String simplifyTypeName(TypeMirror type) {
            String typeStr = type.toString();
            return typeStr.replace("java.util.", "")
                .replace("java.lang.", "");
        }
    }
}
