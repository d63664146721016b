package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects mutations in lambda bodies that would prevent @Pure annotation.
 *
 * <p>LambdaMutationDetector analyzes lambda bodies to detect:
 * <ul>
 *   <li><b>Field writes to captured objects</b> - lambda modifies fields of captured variables</li>
 *   <li><b>this field mutations</b> - lambda writes to this's fields (instance methods only)</li>
 *   <li><b>Side-effect method calls on captured state</b> - lambda calls mutating methods on captures</li>
 *   <li><b>Array element assignments to captured arrays</b> - lambda modifies captured array elements</li>
 * </ul>
 *
 * <p><b>Purity Classification:</b>
 * <ul>
 *   <li><b>Definitely pure:</b> No mutations detected AND all method calls on captured state are to
 *       PURE_METHODS allowlist or on immutable receiver types</li>
 *   <li><b>Definitely impure:</b> Any mutation detected</li>
 *   <li><b>Conditionally pure:</b> Not applicable for lambdas (only definitely pure or impure)</li>
 * </ul>
 *
 * <p><b>Allowlist Approach:</b> Method purity is determined by an allowlist of known-pure methods
 * (Object methods, String methods, Collection queries, Optional methods). Any method NOT in the
 * allowlist is considered impure unless its receiver has an immutable type (conservative approach).
 *
 * <p><b>Usage Example:</b>
 * <pre>{@code
 * LambdaMutationDetector detector = new LambdaMutationDetector();
 * MutationAnalysisResult result = detector.analyze(lambda, captures, context, compilationUnit);
 *
 * if (result.isPure()) {
 *     // Safe to mark lambda @Pure
 * } else {
 *     // Report mutations
 *     for (String warning : result.warnings()) {
 *         // E.g., "Field 'count' mutated on captured variable 'state'"
 *     }
 * }
 * }</pre>
 *
 * <p><b>Thread Safety:</b> This class is stateless and thread-safe. Multiple threads can analyze
 * different lambdas concurrently.
 */
public final class LambdaMutationDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(LambdaMutationDetector.class);

    /**
     * Immutable result containing mutation analysis of a lambda.
     *
     * <p>This record contains detailed information about mutations detected in a lambda,
     * including which captured variables are mutated, which fields are modified, and
     * which method calls have side effects.
     *
     * <p><b>Invariants:</b>
     * <ul>
     *   <li>if (isPure) then mutatedCapturedFields, methodCallsWithSideEffects, mutatedArrays, mutatesThis
     *       are all false/empty</li>
     * </ul>
     *
     * @param isPure true if lambda is definitely pure (no mutations detected)
     * @param mutatedCapturedFields map of captured VariableElement → set of mutated field names
     * @param mutatesThis true if lambda writes to this's fields (only for instance methods)
     * @param thisFieldMutations set of field names mutated on this (empty if mutatesThis is false)
     * @param methodCallsWithSideEffects list of method calls detected with side effects
     * @param warnings list of warning messages describing mutations
     * @param mutatedArrays set of captured array names that have element mutations
     */
    public record MutationAnalysisResult(
            boolean isPure,
            Map<VariableElement, Set<String>> mutatedCapturedFields,
            boolean mutatesThis,
            Set<String> thisFieldMutations,
            List<Tree> methodCallsWithSideEffects,
            List<String> warnings,
            Set<String> mutatedArrays
    ) {
        public MutationAnalysisResult {
            Objects.requireNonNull(mutatedCapturedFields, "mutatedCapturedFields must not be null");
            Objects.requireNonNull(thisFieldMutations, "thisFieldMutations must not be null");
            Objects.requireNonNull(methodCallsWithSideEffects, "methodCallsWithSideEffects must not be null");
            Objects.requireNonNull(warnings, "warnings must not be null");
            Objects.requireNonNull(mutatedArrays, "mutatedArrays must not be null");
        }

        /**
         * Returns true if the lambda has mutations and is not definitely pure.
         *
         * @return true if not pure
         */
        public boolean hasMutations() {
            return !isPure;
        }

        /**
         * Returns the total count of mutated captured fields across all captured variables.
         *
         * @return count of mutated fields
         */
        public int mutatedFieldCount() {
            return mutatedCapturedFields.values().stream()
                    .mapToInt(Set::size)
                    .sum();
        }

        /**
         * Creates a MutationAnalysisResult indicating the lambda is pure (no mutations).
         *
         * @return pure result
         */
        public static MutationAnalysisResult pure() {
            return new MutationAnalysisResult(
                    true,
                    Collections.emptyMap(),
                    false,
                    Collections.emptySet(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptySet()
            );
        }
    }

    /**
     * Allowlist of pure methods that do not mutate state.
     *
     * <p>This allowlist includes:
     * <ul>
     *   <li>Object methods: {@code toString, hashCode, equals, getClass}</li>
     *   <li>String methods: {@code length, isEmpty, charAt, substring, etc.}</li>
     *   <li>Collection queries: {@code size, contains, get, iterator, stream, etc.}</li>
     *   <li>Optional methods: {@code isPresent, orElse, orElseGet, map, etc.}</li>
     *   <li>Numeric methods: {@code intValue, doubleValue, etc.}</li>
     * </ul>
     *
     * <p>Any method NOT in this allowlist is considered impure (conservative approach).
     */
    private static final Set<String> PURE_METHODS = Set.of(
            // Object methods
            "toString", "hashCode", "equals", "getClass",

            // String methods (read-only)
            "length", "isEmpty", "isBlank", "charAt", "indexOf", "lastIndexOf",
            "substring", "contains", "startsWith", "endsWith", "matches",
            "toLowerCase", "toUpperCase", "trim", "strip", "repeat",
            "compareTo", "compareToIgnoreCase", "concat", "replace",
            "split", "lines", "chars", "codePoints", "toCharArray",
            "formatted", "indent", "stripIndent", "stripLeading", "stripTrailing",
            "translateEscapes", "transform", "describeConstable", "resolveConstantDesc",

            // Collection queries (read-only)
            "size", "containsKey", "containsValue", "get", "getFirst", "getLast",
            "getOrDefault", "iterator", "stream", "parallelStream", "spliterator",
            "toArray", "keySet", "values", "entrySet",

            // Optional methods
            "isPresent", "orElse", "orElseGet", "orElseThrow", "map", "filter", "flatMap",

            // Numeric methods
            "intValue", "longValue", "floatValue", "doubleValue", "byteValue", "shortValue"
    );

    /**
     * Set of method names known to mutate state.
     * Used for fast detection of side-effect method calls.
     */
    private static final Set<String> MUTATING_METHODS = Set.of(
            // Collection mutations
            "add", "addAll", "addFirst", "addLast",
            "remove", "removeAll", "removeIf", "removeFirst", "removeLast",
            "set", "put", "putAll", "putIfAbsent",
            "clear", "retain", "retainAll",
            "sort", "replaceAll", "merge", "compute", "computeIfAbsent", "computeIfPresent",

            // StringBuilder mutations
            "append", "insert", "delete", "deleteCharAt", "replace",
            "reverse", "setCharAt", "setLength", "ensureCapacity", "trimToSize"
    );

    /**
     * Analyzes a lambda expression to detect mutations.
     *
     * @param lambda the lambda expression to analyze (non-null)
     * @param captures the capture analysis result (non-null)
     * @param context the analysis context (non-null)
     * @param compilationUnit the compilation unit containing the lambda (non-null)
     * @return the mutation analysis result (never null)
     * @throws NullPointerException if any parameter is null
     */
    public MutationAnalysisResult analyze(
            LambdaExpressionTree lambda,
            CapturedVariableAnalyzer.CaptureAnalysisResult captures,
            AnalysisContext context,
            CompilationUnitTree compilationUnit
    ) {
        Objects.requireNonNull(lambda, "lambda must not be null");
        Objects.requireNonNull(captures, "captures must not be null");
        Objects.requireNonNull(context, "context must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");

        LOGGER.debug("Analyzing lambda mutation for lambda with {} captured variables",
                captures.captureCount());

        // Create a mutation collector that scans the lambda body
        Trees trees = context.getTrees();
        // The collector holds per-call mutable state, so a fresh one is built for every lambda;
        // sharing one across calls would mix results from different lambdas.
        MutationCollector collector = new MutationCollector(trees, compilationUnit, captures, lambda);

        // Scan the lambda body for mutations
        collector.scan(lambda.getBody(), null);

        // Build and return the result
        MutationAnalysisResult result = collector.buildResult();

        LOGGER.debug("Lambda mutation analysis complete: isPure={}, mutatesThis={}, mutatedFieldCount={}, sideEffectCallCount={}",
                result.isPure(), result.mutatesThis(), result.mutatedCapturedFields().size(),
                result.methodCallsWithSideEffects().size());

        return result;
    }

    /**
     * Internal visitor that collects mutations during AST traversal.
     *
     * <p>This TreeScanner overrides visitor methods to detect mutations in:
     * <ul>
     *   <li>Variable assignments (identifier = expr)</li>
     *   <li>Field assignments (obj.field = expr)</li>
     *   <li>Compound assignments (obj.field += expr)</li>
     *   <li>Method invocations (obj.mutatingMethod())</li>
     *   <li>Array assignments (arr[i] = expr)</li>
     * </ul>
     */
    private static class MutationCollector extends TreeScanner<Void, Void> {
        private final Trees trees;
        private final CompilationUnitTree compilationUnit;
        private final CapturedVariableAnalyzer.CaptureAnalysisResult captures;
        private final LambdaExpressionTree lambda;

        // Track local variable declarations within the lambda (to exclude from captures)
        private final Set<VariableElement> localDeclarations = new HashSet<>();

        // Mutation tracking
        private final Map<VariableElement, Set<String>> mutatedCapturedFields = new LinkedHashMap<>();
        private boolean mutatesThis = false;
        private final Set<String> thisFieldMutations = new LinkedHashSet<>();
        private final List<Tree> methodCallsWithSideEffects = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();
        private final Set<String> mutatedArrays = new LinkedHashSet<>();

        MutationCollector(
                Trees trees,
                CompilationUnitTree compilationUnit,
                CapturedVariableAnalyzer.CaptureAnalysisResult captures,
                LambdaExpressionTree lambda
        ) {
            this.trees = trees;
            this.compilationUnit = compilationUnit;
            this.captures = captures;
            this.lambda = lambda;

            // Collect lambda parameters as local declarations
            for (VariableTree param : lambda.getParameters()) {
                TreePath path = trees.getPath(compilationUnit, param);
                // A null path means the tree is not in this compilation unit; the parameter is
                // then skipped and is not treated as local.
                if (path != null) {
                    Element elem = trees.getElement(path);
                    if (elem instanceof VariableElement varElem) {
                        localDeclarations.add(varElem);
                    }
                }
            }
        }

        /**
         * Builds the final mutation analysis result from collected mutations.
         *
         * @return the mutation analysis result
         */
        MutationAnalysisResult buildResult() {
            // Purity is the conjunction of the four mutation channels. Warnings do not affect it,
            // and a this-write that was skipped because this is not captured never sets
            // mutatesThis.
            boolean isPure = !mutatesThis
                    && mutatedCapturedFields.isEmpty()
                    && methodCallsWithSideEffects.isEmpty()
                    && mutatedArrays.isEmpty();

            return new MutationAnalysisResult(
                    isPure,
                    Collections.unmodifiableMap(new LinkedHashMap<>(mutatedCapturedFields)),
                    mutatesThis,
                    Collections.unmodifiableSet(new LinkedHashSet<>(thisFieldMutations)),
                    Collections.unmodifiableList(new ArrayList<>(methodCallsWithSideEffects)),
                    Collections.unmodifiableList(new ArrayList<>(warnings)),
                    Collections.unmodifiableSet(new LinkedHashSet<>(mutatedArrays))
            );
        }

        /**
         * Track local variable declarations within the lambda.
         * These are excluded from capture analysis.
         */
        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            // Local declarations are recorded as the scan reaches them. A write that appears
            // before a declaration in scan order is checked before that element is known to be
            // local.
            TreePath path = trees.getPath(compilationUnit, node);
            if (path != null) {
                Element elem = trees.getElement(path);
                if (elem instanceof VariableElement varElem) {
                    localDeclarations.add(varElem);
                }
            }
            // The super call is still needed so that initializer expressions, which may contain
            // writes or calls, get scanned.
            return super.visitVariable(node, unused);
        }

        /**
         * Analyze assignment statements.
         * Detects: identifier = expr, obj.field = expr, arr[i] = expr
         */
        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            ExpressionTree lhs = node.getVariable();
            // The left side is classified before super is called, and super then scans both sides,
            // so nested writes on the right, such as a = b.x = 1, are analyzed as well.
            analyzeWriteTarget(lhs);
            return super.visitAssignment(node, unused);
        }

        /**
         * Analyze compound assignment statements (+=, -=, *=, etc.).
         * Detects: identifier += expr, obj.field += expr
         */
        @Override
        public Void visitCompoundAssignment(CompoundAssignmentTree node, Void unused) {
            ExpressionTree lhs = node.getVariable();
            analyzeWriteTarget(lhs);
            return super.visitCompoundAssignment(node, unused);
        }

        /**
         * Analyze unary expressions for increment/decrement operators.
         * Detects: ++field, field++, --field, field--
         */
        @Override
        public Void visitUnary(UnaryTree node, Void unused) {
            Tree.Kind kind = node.getKind();
            // Other unary kinds, such as negation or logical not, read their operand without
            // writing it, so they are skipped.
            if (kind == Tree.Kind.PREFIX_INCREMENT || kind == Tree.Kind.PREFIX_DECREMENT
                    || kind == Tree.Kind.POSTFIX_INCREMENT || kind == Tree.Kind.POSTFIX_DECREMENT) {
                ExpressionTree expr = node.getExpression();
                analyzeWriteTarget(expr);
            }
            return super.visitUnary(node, unused);
        }

        /**
         * Analyze method invocations to detect side effects.
         * Applies allowlist approach: only PURE_METHODS are allowed.
         */
        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            analyzeMethodCall(node);
            return super.visitMethodInvocation(node, unused);
        }

        /**
         * Lambdas have their own scope - collect their parameters.
         */
        @Override
        public Void visitLambdaExpression(LambdaExpressionTree node, Void unused) {
            // Collect nested lambda parameters as local declarations
            for (VariableTree param : node.getParameters()) {
                TreePath path = trees.getPath(compilationUnit, param);
                if (path != null) {
                    Element elem = trees.getElement(path);
                    if (elem instanceof VariableElement varElem) {
                        localDeclarations.add(varElem);
                    }
                }
            }
            return super.visitLambdaExpression(node, unused);
        }

        // ==================== Helper Methods ====================

        /**
         * Analyzes a write target (LHS of assignment or increment/decrement operand).
         * Detects: identifier, field, array element assignments.
         */
        private void analyzeWriteTarget(ExpressionTree target) {
            // Only arrays, member selects and plain identifiers are recognized; any other left
            // side leaves no record at all.
            if (target instanceof ArrayAccessTree arrayAccess) {
                // arr[i] = ... or arr[i]++
                analyzeArrayWrite(arrayAccess);
            } else if (target instanceof MemberSelectTree memberSelect) {
                // obj.field = ... or obj.field++
                analyzeFieldWrite(memberSelect);
            } else if (target instanceof IdentifierTree identifier) {
                // variable = ... or variable++
                analyzeIdentifierWrite(identifier);
            }
            // Other LHS expressions are ignored
        }

        /**
         * Analyzes array element write: arr[i] = expr
         */
        private void analyzeArrayWrite(ArrayAccessTree arrayAccess) {
            ExpressionTree arrayExpr = arrayAccess.getExpression();
            // Matching is by simple name, so for a.b[i] the name is "b". The array is flagged only
            // when a captured variable has exactly that simple name.
            String arrayName = extractName(arrayExpr);

            if (arrayName != null) {
                VariableElement arrayVar = findCapturedVariable(arrayName);
                if (arrayVar != null) {
                    mutatedArrays.add(arrayName);
                    warnings.add("Mutation of captured array '" + arrayName + "' element");
                }
            }
        }

        /**
         * Analyzes field write: obj.field = expr
         */
        private void analyzeFieldWrite(MemberSelectTree memberSelect) {
            ExpressionTree receiver = memberSelect.getExpression();
            String fieldName = memberSelect.getIdentifier().toString();

            // Only a receiver that is a plain identifier or a member-select chain is followed. A
            // receiver such as get().x is not examined.
            if (receiver instanceof IdentifierTree identifier) {
                String receiverName = identifier.getName().toString();

                // Check if receiver is 'this' or a captured variable
                if ("this".equals(receiverName)) {
                    // this.field = ...
                    if (captures.capturesThis()) {
                        mutatesThis = true;
                        thisFieldMutations.add(fieldName);
                    }
                } else {
                    // capturedVar.field = ...
                    VariableElement capturedVar = findCapturedVariable(receiverName);
                    if (capturedVar != null) {
                        recordFieldMutation(capturedVar, fieldName);
                    }
                }
            } else if (receiver instanceof MemberSelectTree nestedSelect) {
                // Nested field access (e.g., a.b.field = ...)
                analyzeNestedFieldWrite(nestedSelect, fieldName);
            }
        }

        /**
         * Analyzes nested field write: a.b.c = expr
         */
        private void analyzeNestedFieldWrite(MemberSelectTree select, String leafFieldName) {
            ExpressionTree expr = select.getExpression();

            if (expr instanceof IdentifierTree identifier) {
                String name = identifier.getName().toString();
                if ("this".equals(name) && captures.capturesThis()) {
                    mutatesThis = true;
                    // The recorded path is built from the leaf outward, so for this.a.b = v the
                    // name recorded is "a.b".
                    thisFieldMutations.add(select.getIdentifier() + "." + leafFieldName);
                } else {
                    VariableElement capturedVar = findCapturedVariable(name);
                    if (capturedVar != null) {
                        recordFieldMutation(capturedVar, select.getIdentifier() + "." + leafFieldName);
                    }
                }
            } else if (expr instanceof MemberSelectTree nested) {
                // Recursion prepends each intermediate name. For cap.a.b.c = v the call chain
                // records "a.b.c" under cap; it stops when the root is neither an identifier nor a
                // select.
                analyzeNestedFieldWrite(nested, select.getIdentifier() + "." + leafFieldName);
            }
        }

        /**
         * Analyzes direct identifier write: variable = expr or variable++
         */
        private void analyzeIdentifierWrite(IdentifierTree identifier) {
            String name = identifier.getName().toString();

            // Find the element for this identifier
            TreePath path = trees.getPath(compilationUnit, identifier);
            if (path != null) {
                Element elem = trees.getElement(path);
                // Resolution uses the element here, unlike the other write paths, which match by
                // name. Locals, including parameters, are excluded by element identity.
                if (elem instanceof VariableElement varElem) {
                    // Only flag if it's not a local declaration
                    if (localDeclarations.contains(varElem)) {
                        return; // Local variable - no warning
                    }

                    // Check if this is an implicit field access (capturing this)
                    if (varElem.getKind() == ElementKind.FIELD && !varElem.getModifiers().contains(Modifier.STATIC)) {
                        if (captures.capturesThis()) {
                            mutatesThis = true;
                            thisFieldMutations.add(name);
                        }
                    } else if (varElem.getKind() == ElementKind.FIELD) {
                        mutatedCapturedFields.computeIfAbsent(varElem, k -> new LinkedHashSet<>()).add(name);
                        warnings.add("Static field '" + name + "' mutated");
                    }
                }
            }
        }

        /**
         * Analyzes method call to determine if it's pure.
         */
        private void analyzeMethodCall(MethodInvocationTree invocation) {
            ExpressionTree methodSelect = invocation.getMethodSelect();
            String methodName = extractMethodName(methodSelect);
            // An unqualified call like foo() has no receiver; it is checked as a call on this when
            // it resolves to an instance method.
            ExpressionTree receiver = extractReceiver(methodSelect);

            if (receiver == null && methodSelect instanceof IdentifierTree && captures.capturesThis()) {
                TreePath selectPath = trees.getPath(compilationUnit, methodSelect);
                Element methodElem = selectPath != null ? trees.getElement(selectPath) : null;
                if (methodElem != null && methodElem.getKind() == ElementKind.METHOD
                        && !methodElem.getModifiers().contains(Modifier.STATIC)) {
                    analyzeMethodPurity(invocation, methodName, null, true);
                }
            }

            // If receiver is a captured variable, check purity
            if (receiver != null) {
                // extractName returns the last segment of a select, so for a.b.m() the receiver
                // name "b" is looked up among captures.
                String receiverName = extractName(receiver);
                if (receiverName != null) {
                    if ("this".equals(receiverName)) {
                        // Method call on this
                        if (captures.capturesThis()) {
                            analyzeMethodPurity(invocation, methodName, null, true);
                        }
                    } else {
                        VariableElement capturedVar = findCapturedVariable(receiverName);
                        if (capturedVar != null) {
                            analyzeMethodPurity(invocation, methodName, capturedVar, false);
                        }
                    }
                }
            }
        }

        /**
         * Analyzes whether a method call is pure based on the allowlist.
         */
        private void analyzeMethodPurity(
                MethodInvocationTree invocation,
                String methodName,
                VariableElement receiverVar,
                boolean isThisCall
        ) {
            // Check if method is in pure allowlist
            if (PURE_METHODS.contains(methodName) && (!MUTATING_METHODS.contains(methodName)
                    || (receiverVar != null && isImmutableType(receiverVar.asType())))) {
                return; // Pure method - no side effect
            }

            // Check if method is a known mutating method
            if (MUTATING_METHODS.contains(methodName)) {
                methodCallsWithSideEffects.add(invocation);
                if (isThisCall) {
                    warnings.add("Method call '" + methodName + "' on captured 'this' may mutate state");
                } else if (receiverVar != null) {
                    warnings.add("Method call '" + methodName + "' on captured variable '"
                            + receiverVar.getSimpleName() + "' may mutate state");
                }
                return;
            }

            // Unknown method - check if it's safe based on receiver type
            TypeMirror receiverType = null;
            // Calls on this pass a null receiverVar, so they never qualify for the immutable-type
            // exemption and always fall through as impure.
            if (receiverVar != null) {
                receiverType = receiverVar.asType();
            }
            if (receiverType != null && isImmutableType(receiverType)) {
                return; // Method on immutable type is safe
            }

            // Conservative: assume unknown method is impure
            methodCallsWithSideEffects.add(invocation);
            if (isThisCall) {
                warnings.add("Method call '" + methodName + "' on captured 'this' may have side effects (unknown purity)");
            } else if (receiverVar != null) {
                warnings.add("Method call '" + methodName + "' on captured variable '"
                        + receiverVar.getSimpleName() + "' may have side effects (unknown purity)");
            }
        }

        /**
         * Checks if a type is immutable (primitive wrapper, String, etc.).
         */
        private boolean isImmutableType(TypeMirror type) {
            // A receiver that is a primitive cannot have methods called on it, so this branch
            // mostly matters for the wrapper and library types below.
            if (type.getKind().isPrimitive()) {
                return true;
            }

            // The comparison is on the type's string form, so both qualified and simple spellings
            // are listed. Every java.time type is accepted by prefix.
            String typeName = type.toString();
            return typeName.equals("java.lang.String")
                    || typeName.equals("String")
                    || typeName.equals("java.lang.Integer")
                    || typeName.equals("Integer")
                    || typeName.equals("java.lang.Long")
                    || typeName.equals("Long")
                    || typeName.equals("java.lang.Double")
                    || typeName.equals("Double")
                    || typeName.equals("java.lang.Float")
                    || typeName.equals("Float")
                    || typeName.equals("java.lang.Boolean")
                    || typeName.equals("Boolean")
                    || typeName.equals("java.lang.Character")
                    || typeName.equals("Character")
                    || typeName.equals("java.lang.Byte")
                    || typeName.equals("Byte")
                    || typeName.equals("java.lang.Short")
                    || typeName.equals("Short")
                    || typeName.startsWith("java.time.")
                    || typeName.equals("java.math.BigInteger")
                    || typeName.equals("java.math.BigDecimal");
        }

        /**
         * Finds a captured variable by name.
         */
        private VariableElement findCapturedVariable(String name) {
            // The first captured variable with a matching simple name wins, so shadowed or
            // duplicate names resolve to whichever comes first in iteration order.
            for (VariableElement captured : captures.capturedVariables()) {
                if (captured.getSimpleName().toString().equals(name)) {
                    return captured;
                }
            }
            return null;
        }

        /**
         * Records a field mutation on a captured variable.
         */
        private void recordFieldMutation(VariableElement capturedVar, String fieldName) {
            // Field names accumulate per variable in insertion order, and duplicates collapse.
            // Warnings are not deduplicated, so repeated writes add repeated warnings.
            mutatedCapturedFields
                    .computeIfAbsent(capturedVar, k -> new LinkedHashSet<>())
                    .add(fieldName);

            warnings.add("Field '" + fieldName + "' mutated on captured variable '"
                    + capturedVar.getSimpleName() + "'");
        }

        /**
         * Extracts the name from an identifier or member select expression.
         */
        private String extractName(ExpressionTree expr) {
            // Only the final name segment is kept, so any qualifier is dropped; null means the
            // expression is neither an identifier nor a select.
            if (expr instanceof IdentifierTree identifier) {
                return identifier.getName().toString();
            } else if (expr instanceof MemberSelectTree memberSelect) {
                return memberSelect.getIdentifier().toString();
            }
            return null;
        }

        /**
         * Extracts the method name from a method select tree.
         */
        private String extractMethodName(ExpressionTree methodSelect) {
            if (methodSelect instanceof IdentifierTree identifier) {
                return identifier.getName().toString();
            } else if (methodSelect instanceof MemberSelectTree memberSelect) {
                return memberSelect.getIdentifier().toString();
            }
            return null;
        }

        /**
         * Extracts the receiver expression from a method select tree.
         */
        private ExpressionTree extractReceiver(ExpressionTree methodSelect) {
            if (methodSelect instanceof MemberSelectTree memberSelect) {
                return memberSelect.getExpression();
            }
            return null;
        }
    }
}
