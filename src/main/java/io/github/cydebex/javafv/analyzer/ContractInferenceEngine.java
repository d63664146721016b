package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ConditionalExpressionTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.InstanceOfTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engine for inferring method contracts (preconditions, postconditions, frame conditions).
 *
 * <p>This engine uses static analysis to automatically infer contract clauses from
 * Java method implementation, reducing manual contract writing effort.</p>
 *
 * <p><b>Thread-safety:</b> This class is stateless and thread-safe for concurrent use.</p>
 */
public final class ContractInferenceEngine {

    /**
     * Logger for contract inference operations.
     */
    private static final Logger LOGGER =
        LoggerFactory.getLogger(ContractInferenceEngine.class);

    /**
     * Precondition inference result.
     *
     * @param condition JML condition clause
     * @param parameter Parameter name
     * @param kind Type of precondition
     * @param sourceTree Tree where precondition is inferred from
     */
    public record InferredPrecondition(
        @NonNull String condition,
        @NonNull String parameter,
        @NonNull PreconditionKind kind,
        @Nullable Tree sourceTree
    ) {
        /**
         * Compact constructor with validation.
         */
        public InferredPrecondition {
            Objects.requireNonNull(condition, "condition must not be null");
            Objects.requireNonNull(parameter, "parameter must not be null");
            Objects.requireNonNull(kind, "kind must not be null");
        }
    }

    /**
     * Postcondition inference result.
     *
     * @param condition JML condition clause
     * @param kind Type of postcondition
     * @param sourceTree Tree where postcondition is inferred from
     */
    public record InferredPostcondition(
        @NonNull String condition,
        @NonNull PostconditionKind kind,
        @Nullable Tree sourceTree
    ) {
        /**
         * Compact constructor with validation.
         */
        public InferredPostcondition {
            Objects.requireNonNull(condition, "condition must not be null");
            Objects.requireNonNull(kind, "kind must not be null");
        }
    }

    /**
     * Kinds of preconditions that can be inferred.
     */
    public enum PreconditionKind {
        /** Null check (param != null) */
        NULL,
        /** Bounds check (0 <= index < array.length) */
        BOUNDS,
        /** Arithmetic constraint (divisor != 0) */
        ARITHMETIC,
        /** Type constraint (param instanceof Type) */
        TYPE
    }

    /**
     * Kinds of postconditions that can be inferred.
     */
    public enum PostconditionKind {
        /** Null check (result != null) */
        NULL,
        /** Value constraint (result == 0) */
        VALUE,
        /** Relation (result == param * 2) */
        RELATION
    }

    /**
     * Infer preconditions from method parameters and usage.
     *
     * <p>This method analyzes the method implementation to infer preconditions based on:</p>
     * <ul>
     *   <li>Null dereferences (method calls or field access on parameters)</li>
     *   <li>Array access (parameter used as array index or array itself)</li>
     *   <li>Division operations (divisor cannot be zero)</li>
     *   <li>InstanceOf checks (type constraints)</li>
     * </ul>
     *
     * <p><b>Precondition:</b> {@code method != null && context != null}</p>
     * <p><b>Postcondition:</b> {@code result != null and contains all inferred preconditions}</p>
     *
     * @param method Method to analyze
     * @param context Analysis context with type information
     * @return List of inferred preconditions (never null)
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull List<InferredPrecondition> inferPreconditions(
            @NonNull MethodTree method,
            @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");

        List<InferredPrecondition> preconditions = new ArrayList<>();

        // Skip if method has no body (e.g., abstract method)
        if (method.getBody() == null) {
            LOGGER.debug("Method {} has no body, no preconditions to infer",
                method.getName());
            return preconditions;
        }

        // Collect parameter names
        Set<String> parameterNames = new HashSet<>();
        // Only direct parameter names are recorded, so a local variable that shadows nothing but
        // shares a name with a parameter is still treated as that parameter by every scanner
        // below.
        for (VariableTree param : method.getParameters()) {
            parameterNames.add(param.getName().toString());
        }

        LOGGER.debug("Inferring preconditions for method {} with parameters: {}",
            method.getName(), parameterNames);

        // Scan for null dereferences
        NullDereferenceScanner nullScanner = new NullDereferenceScanner(parameterNames);
        // Each scanner gets its own fresh instance, so the per-scanner duplicate sets never leak
        // between calls or between threads; sharing one instance would break the stateless
        // guarantee.
        nullScanner.scan(method.getBody(), null);
        preconditions.addAll(nullScanner.preconditions);

        LOGGER.debug("Found {} null preconditions", nullScanner.preconditions.size());

        // Scan for arithmetic operations (division by zero)
        ArithmeticScanner arithmeticScanner = new ArithmeticScanner(parameterNames);
        // Scanners run in a fixed order and their results are appended in that order: null checks
        // first, then arithmetic, array and type checks. A parameter can therefore appear in
        // several entries, for example "a != null" from both the null scanner and the array
        // scanner.
        arithmeticScanner.scan(method.getBody(), null);
        preconditions.addAll(arithmeticScanner.preconditions);

        LOGGER.debug("Found {} arithmetic preconditions", arithmeticScanner.preconditions.size());

        // Scan for array access
        ArrayAccessScanner arrayScanner = new ArrayAccessScanner(parameterNames);
        // The array scanner keeps its own duplicate set, so "arr != null" can be added here even
        // when the null scanner already added it for a method call on arr.
        arrayScanner.scan(method.getBody(), null);
        preconditions.addAll(arrayScanner.preconditions);

        LOGGER.debug("Found {} array preconditions", arrayScanner.preconditions.size());

        // Scan for instanceof checks
        TypeCheckScanner typeScanner = new TypeCheckScanner(parameterNames);
        typeScanner.scan(method.getBody(), null);
        preconditions.addAll(typeScanner.preconditions);

        LOGGER.debug("Found {} type preconditions", typeScanner.preconditions.size());

        LOGGER.info("Method {} has {} inferred preconditions",
            method.getName(), preconditions.size());

        return preconditions;
    }

    /**
     * Infer postconditions from return statements and method body.
     *
     * <p>This method analyzes return statements to infer postconditions based on:</p>
     * <ul>
     *   <li>Non-null return values (result != null)</li>
     *   <li>Return value relations (result == param * 2)</li>
     *   <li>Constant return values (result == 0)</li>
     * </ul>
     *
     * <p><b>Precondition:</b> {@code method != null && context != null}</p>
     * <p><b>Postcondition:</b> {@code result != null and contains all inferred postconditions}</p>
     *
     * @param method Method to analyze
     * @param context Analysis context with type information
     * @return List of inferred postconditions (never null)
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull List<InferredPostcondition> inferPostconditions(
            @NonNull MethodTree method,
            @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");

        List<InferredPostcondition> postconditions = new ArrayList<>();

        // Skip if method has no body
        if (method.getBody() == null) {
            LOGGER.debug("Method {} has no body, no postconditions to infer",
                method.getName());
            return postconditions;
        }

        // Skip if void method (no return value)
        boolean isVoid = method.getReturnType() != null &&
            "void".equals(method.getReturnType().toString());
        if (isVoid) {
            LOGGER.debug("Method {} is void, no postconditions to infer",
                method.getName());
            return postconditions;
        }

        // Collect all return statements
        ReturnCollector collector = new ReturnCollector();
        collector.scan(method.getBody(), null);
        List<ReturnTree> returnStatements = collector.returnStatements;

        // A body with no return statement (for example one that always throws) yields no
        // postconditions, not even a non-null one.
        if (returnStatements.isEmpty()) {
            LOGGER.debug("Method {} has no return statements", method.getName());
            return postconditions;
        }

        LOGGER.debug("Method {} has {} return statements",
            method.getName(), returnStatements.size());

        // Collect parameter names
        Set<String> parameterNames = new HashSet<>();
        for (VariableTree param : method.getParameters()) {
            parameterNames.add(param.getName().toString());
        }

        // Check if all return paths return non-null
        if (allReturnsNonNull(returnStatements)) {
            postconditions.add(new InferredPostcondition(
                "result != null",
                PostconditionKind.NULL,
                null
            ));
            LOGGER.debug("All return paths are non-null");
        }

        // If single return statement with constant, infer value constraint
        if (returnStatements.size() == 1) {
            ReturnTree singleReturn = returnStatements.get(0);
            ExpressionTree returnExpr = singleReturn.getExpression();

            // Check for constant return
            if (returnExpr instanceof LiteralTree literal) {
                Object value = literal.getValue();
                // Only numeric literals produce a value clause. String, char, boolean and null
                // literals are skipped, so "return true" adds nothing here.
                if (value instanceof Number) {
                    postconditions.add(new InferredPostcondition(
                        "result == " + value,
                        PostconditionKind.VALUE,
                        singleReturn
                    ));
                    LOGGER.debug("Constant return value: {}", value);
                }
            }

            // Check for relation to parameter (result == param * 2, etc.)
            if (returnExpr instanceof BinaryTree binary) {
                String relation = analyzeRelation(binary, parameterNames);
                if (relation != null) {
                    postconditions.add(new InferredPostcondition(
                        "result == " + relation,
                        PostconditionKind.RELATION,
                        singleReturn
                    ));
                    LOGGER.debug("Parameter relation: {}", relation);
                }
            }
        }

        LOGGER.info("Method {} has {} inferred postconditions",
            method.getName(), postconditions.size());

        return postconditions;
    }

    /**
     * Infer frame conditions (modifies clauses) from field assignments.
     *
     * <p>This method analyzes the method body to identify all field variables
     * that are assigned. Local variables and parameters are excluded since they
     * don't represent frame conditions.</p>
     *
     * <p><b>Precondition:</b> {@code method != null && context != null}</p>
     * <p><b>Postcondition:</b> {@code result != null and contains all modified fields}</p>
     *
     * @param method Method to analyze
     * @param context Analysis context with type information
     * @return Set of field names that are modified (never null)
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull Set<String> inferFrameConditions(
            @NonNull MethodTree method,
            @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");

        Set<String> modifiedFields = new HashSet<>();

        // Skip if method has no body
        if (method.getBody() == null) {
            LOGGER.debug("Method {} has no body, no frame conditions",
                method.getName());
            return modifiedFields;
        }

        // Collect local variables and parameters
        Set<String> localVariables = new HashSet<>();

        // Collect local variable declarations
        LocalVariableCollector localCollector = new LocalVariableCollector();
        localCollector.scan(method.getBody(), null);
        localVariables.addAll(localCollector.localVariables);

        // Add parameters
        for (VariableTree param : method.getParameters()) {
            localVariables.add(param.getName().toString());
        }

        // Scan for assignments
        FieldAssignmentScanner scanner = new FieldAssignmentScanner(localVariables);
        scanner.scan(method.getBody(), null);

        modifiedFields.addAll(scanner.modifiedFields);

        LOGGER.info("Method {} modifies {} fields: {}",
            method.getName(), modifiedFields.size(), modifiedFields);

        return modifiedFields;
    }

    /**
     * Build method summary from inferred contracts.
     *
     * <p>This method combines inferred preconditions, postconditions, and frame
     * conditions to create a complete MethodSummary.</p>
     *
     * <p><b>Precondition:</b> {@code method != null && context != null}</p>
     * <p><b>Postcondition:</b> {@code result != null and has all inferred contracts}</p>
     *
     * @param method Method to analyze
     * @param context Analysis context with type information
     * @return MethodSummary with inferred contracts (never null)
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull MethodSummary buildMethodSummary(
            @NonNull MethodTree method,
            @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Infer contracts
        List<InferredPrecondition> preconditions = inferPreconditions(method, context);
        List<InferredPostcondition> postconditions = inferPostconditions(method, context);
        Set<String> modifiedFields = inferFrameConditions(method, context);

        // Convert to summary types
        PreconditionInfo preconditionInfo = toPreconditionInfo(preconditions);
        PostconditionInfo postconditionInfo = toPostconditionInfo(postconditions);

        // Build summary (store MethodTree directly)
        boolean hasReturnValue = method.getReturnType() != null &&
            !"void".equals(method.getReturnType().toString());
        // The nullability flag is the negation of the non-null postcondition. A method whose
        // non-null status is uncertain, or a void method with no postconditions at all, is
        // reported as able to return null.
        boolean returnCanBeNull = !postconditions.stream()
            .anyMatch(p -> p.kind() == PostconditionKind.NULL&& p.condition().contains("!= null"));
        
        // The summary holds the MethodTree itself, so it keeps the compiler tree alive for as long
        // as the summary lives.
        return MethodSummary.builder(method, method.getName().toString())
            .withPreconditions(preconditionInfo)
            .withPostconditions(postconditionInfo)
            .withModifiedFields(modifiedFields)
            .withReturnValue(hasReturnValue)
            .withReturnValueNullability(returnCanBeNull)
            .build();
    }

    // ===== Helper Methods =====

    private boolean allReturnsNonNull(List<ReturnTree> returnStatements) {
        for (ReturnTree returnStmt : returnStatements) {
            ExpressionTree expr = returnStmt.getExpression();
            // Bare "return;" statements are skipped, so they never block the non-null result.
            if (expr == null) {
                continue;  // void return, skip
            }

            // Check if return expression is definitely non-null
            if (isDefinitelyNonNull(expr)) {
                continue;
            }

            // Otherwise, can't guarantee non-null
            return false;
        }
        return true;
    }

    private boolean isDefinitelyNonNull(ExpressionTree expr) {
        // String literal is non-null
        if (expr instanceof LiteralTree literal) {
            if (literal.getKind() == Tree.Kind.STRING_LITERAL) {
                return true;
            }
            // The null literal is the only literal treated as possibly null. Every other literal
            // kind falls through to true.
            if (literal.getKind() == Tree.Kind.NULL_LITERAL) {
                return false;
            }
            // Other literals (int, boolean) are non-null (not applicable)
            return true;
        }

        // new X() is non-null
        if (expr.getKind() == Tree.Kind.NEW_CLASS || expr.getKind() == Tree.Kind.NEW_ARRAY) {
            return true;
        }

        // this is non-null
        if (expr.getKind() == Tree.Kind.IDENTIFIER) {
            IdentifierTree id = (IdentifierTree) expr;
            if ("this".equals(id.getName().toString())) {
                return true;
            }
        }

        // Binary operations are typically non-null (arithmetic)
        if (expr instanceof BinaryTree) {
            return true;
        }

        // Otherwise, uncertain
        return false;
    }

    /**
     * Only a single binary node whose operands are identifiers or literals is handled, and at
     * least one operand must be a parameter. For "x * 2" with parameter x this returns "x * 2".
     * For "(x + 1) * 2" it returns null, because neither operand is a plain identifier.
     */
    private @Nullable String analyzeRelation(BinaryTree binary, Set<String> parameterNames) {
        // Check result == param * 2, result == param + 1, etc.
        String left = extractIdentifier(binary.getLeftOperand());
        String right = extractIdentifier(binary.getRightOperand());

        // param * 2
        if (left != null && parameterNames.contains(left)) {
            String op = getOperatorString(binary.getKind());
            // An identifier on the other side is accepted only if it is also a parameter, so "x +
            // y" is produced only for a parameter y.
            if (op != null && right != null && parameterNames.contains(right)) {
                return left + " " + op + " " + right;
            }
            if (op != null && binary.getRightOperand() instanceof LiteralTree lit) {
                return left + " " + op + " " + lit.getValue();
            }
        }

        // 2 * param
        if (right != null && parameterNames.contains(right)) {
            String op = getOperatorString(binary.getKind());
            if (op != null && left != null && parameterNames.contains(left)) {
                return left + " " + op + " " + right;
            }
            if (op != null && binary.getLeftOperand() instanceof LiteralTree lit) {
                // The literal's value is formatted with Java's toString, so a char or string
                // literal shows without its quotes.
                return lit.getValue() + " " + op + " " + right;
            }
        }

        return null;
    }

    private @Nullable String extractIdentifier(ExpressionTree expr) {
        if (expr instanceof IdentifierTree id) {
            return id.getName().toString();
        }
        return null;
    }

    private @Nullable String getOperatorString(Tree.Kind kind) {
        // Only the five arithmetic operators map to text. Comparisons and logical operators yield
        // null, so "return a > b" produces no relation.
        return switch (kind) {
            case PLUS -> "+";
            case MINUS -> "-";
            case MULTIPLY -> "*";
            case DIVIDE -> "/";
            case REMAINDER -> "%";
            default -> null;
        };
    }

    private PreconditionInfo toPreconditionInfo(List<InferredPrecondition> preconditions) {
        PreconditionInfo.Builder builder = PreconditionInfo.builder();

        for (InferredPrecondition p : preconditions) {
            builder.addRequiresClause(p.condition());
            // A parameter is added once per clause, so the same name may be passed several times
            // when it has more than one precondition.
            builder.addParameter(p.parameter());
        }

        // Default confidence for inferred clauses
        if (!preconditions.isEmpty()) {
            builder.withConfidence(0.9);
        }

        return builder.build();
    }

    private PostconditionInfo toPostconditionInfo(List<InferredPostcondition> postconditions) {
        PostconditionInfo.Builder builder = PostconditionInfo.builder();

        for (InferredPostcondition p : postconditions) {
            builder.addEnsuresClause(p.condition());
        }

        if (!postconditions.isEmpty()) {
            builder.withConfidence(0.9);
        }

        return builder.build();
    }

    // ===== Scanner Classes =====

    /**
     * Scanner for null dereferences.
     */
    private static final class NullDereferenceScanner extends TreeScanner<Void, Void> {
        private final Set<String> parameterNames;
        /**
         * Only the first dereference of each parameter is recorded, with that node as its source.
         */
        private final java.util.Set<String> alreadyInferred = new java.util.HashSet<>();
        final List<InferredPrecondition> preconditions = new ArrayList<>();

        NullDereferenceScanner(Set<String> parameterNames) {
            this.parameterNames = parameterNames;
        }

        @Override
        public Void visitMemberSelect(MemberSelectTree node, Void unused) {
            // Check for method call or field access on parameter
            ExpressionTree expr = node.getExpression();
            String paramName = extractParameterName(expr);

            if (paramName != null && !alreadyInferred.contains(paramName)) {
                preconditions.add(new InferredPrecondition(
                    paramName + " != null",
                    paramName,
                    PreconditionKind.NULL,
                    node
                ));
                alreadyInferred.add(paramName);
            }

            return super.visitMemberSelect(node, unused);
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            // Check for method call on parameter
            ExpressionTree select = node.getMethodSelect();
            if (select instanceof MemberSelectTree memberSelect) {
                ExpressionTree expr = memberSelect.getExpression();
                String paramName = extractParameterName(expr);

                if (paramName != null && !alreadyInferred.contains(paramName)) {
                    preconditions.add(new InferredPrecondition(
                        paramName + " != null",
                        paramName,
                        PreconditionKind.NULL,
                        node
                    ));
                    alreadyInferred.add(paramName);
                }
            }

            // The super call walks into the method select, which reaches visitMemberSelect for the
            // same expression; the duplicate set stops a second entry.
            return super.visitMethodInvocation(node, unused);
        }

        private @Nullable String extractParameterName(ExpressionTree expr) {
            if (expr instanceof IdentifierTree id) {
                String name = id.getName().toString();
                if (parameterNames.contains(name)) {
                    return name;
                }
            }
            return null;
        }
    }

    /**
     * Scanner for arithmetic operations.
     */
    private static final class ArithmeticScanner extends TreeScanner<Void, Void> {
        private final Set<String> parameterNames;
        private final java.util.Set<String> alreadyInferred = new java.util.HashSet<>();
        final List<InferredPrecondition> preconditions = new ArrayList<>();

        ArithmeticScanner(Set<String> parameterNames) {
            this.parameterNames = parameterNames;
        }

        @Override
        public Void visitBinary(BinaryTree node, Void unused) {
            // Check for division by parameter
            Tree.Kind kind = node.getKind();
            // Both / and % throw on an integer zero divisor, so both operations produce the same
            // "p != 0" clause. The operand type is not checked, so a floating-point divisor gets
            // the clause too.
            if (kind == Tree.Kind.DIVIDE || kind == Tree.Kind.REMAINDER) {
                // Only a divisor that is exactly a parameter identifier counts. "a / (b - 1)"
                // produces nothing.
                ExpressionTree divisor = node.getRightOperand();
                String paramName = extractParameterName(divisor);

                if (paramName != null && !alreadyInferred.contains(paramName)) {
                    preconditions.add(new InferredPrecondition(
                        paramName + " != 0",
                        paramName,
                        PreconditionKind.ARITHMETIC,
                        node
                    ));
                    alreadyInferred.add(paramName);
                }
            }

            return super.visitBinary(node, unused);
        }

        private @Nullable String extractParameterName(ExpressionTree expr) {
            if (expr instanceof IdentifierTree id) {
                String name = id.getName().toString();
                if (parameterNames.contains(name)) {
                    return name;
                }
            }
            return null;
        }
    }

    /**
     * Scanner for array access.
     */
    private static final class ArrayAccessScanner extends TreeScanner<Void, Void> {
        private final Set<String> parameterNames;
        private final java.util.Set<String> alreadyInferredNull = new java.util.HashSet<>();
        private final java.util.Set<String> alreadyInferredBounds = new java.util.HashSet<>();
        final List<InferredPrecondition> preconditions = new ArrayList<>();

        ArrayAccessScanner(Set<String> parameterNames) {
            this.parameterNames = parameterNames;
        }

        @Override
        public Void visitArrayAccess(ArrayAccessTree node, Void unused) {
            // Check for parameter used as array
            ExpressionTree arrayExpr = node.getExpression();
            // The null check is recorded on the array side. This happens regardless of whether the
            // index is a parameter.
            String arrayName = extractParameterName(arrayExpr);

            if (arrayName != null && !alreadyInferredNull.contains(arrayName)) {
                preconditions.add(new InferredPrecondition(
                    arrayName + " != null",
                    arrayName,
                    PreconditionKind.NULL,
                    node
                ));
                alreadyInferredNull.add(arrayName);
            }

            // Check for parameter used as index
            ExpressionTree indexExpr = node.getIndex();
            String indexName = extractParameterName(indexExpr);

            // Bounds are deduplicated by index name only, so an index used on two different arrays
            // records only the first array.
            if (indexName != null && arrayName != null && !alreadyInferredBounds.contains(indexName)) {
                // When the array is not a parameter (for example a field or local), no bounds
                // clause is recorded.
                preconditions.add(new InferredPrecondition(
                    "0 <= " + indexName + " && " + indexName + " < " + arrayName + ".length",
                    indexName,
                    PreconditionKind.BOUNDS,
                    node
                ));
                alreadyInferredBounds.add(indexName);
            }

            return super.visitArrayAccess(node, unused);
        }

        private @Nullable String extractParameterName(ExpressionTree expr) {
            if (expr instanceof IdentifierTree id) {
                String name = id.getName().toString();
                if (parameterNames.contains(name)) {
                    return name;
                }
            }
            return null;
        }
    }

    /**
     * Scanner for type checks.
     */
    private static final class TypeCheckScanner extends TreeScanner<Void, Void> {
        private final Set<String> parameterNames;
        private final java.util.Set<String> alreadyInferred = new java.util.HashSet<>();
        final List<InferredPrecondition> preconditions = new ArrayList<>();

        TypeCheckScanner(Set<String> parameterNames) {
            this.parameterNames = parameterNames;
        }

        @Override
        public Void visitInstanceOf(InstanceOfTree node, Void unused) {
            // Check for instanceof on parameter
            ExpressionTree expr = node.getExpression();
            String paramName = extractParameterName(expr);

            // An instanceof on a parameter is recorded as a requirement that the parameter already
            // has that type, unless it is the condition of a branch with an else arm (see below).
            if (paramName != null && !alreadyInferred.contains(paramName)) {
                Tree typeTree = node.getType();
                // The type is rendered as source text, so generic or qualified names appear
                // exactly as written.
                String typeName = typeTree != null ? typeTree.toString() : "Object";
                preconditions.add(new InferredPrecondition(
                    paramName + " instanceof " + typeName,
                    paramName,
                    PreconditionKind.TYPE,
                    node
                ));
                alreadyInferred.add(paramName);
            }

            return super.visitInstanceOf(node, unused);
        }

        @Override
        public Void visitIf(IfTree node, Void unused) {
            // A type test whose else arm handles the other types is a branch, not a requirement.
            if (node.getElseStatement() != null) {
                scan(node.getThenStatement(), unused);
                return scan(node.getElseStatement(), unused);
            }
            return super.visitIf(node, unused);
        }

        @Override
        public Void visitConditionalExpression(ConditionalExpressionTree node, Void unused) {
            scan(node.getTrueExpression(), unused);
            return scan(node.getFalseExpression(), unused);
        }

        private @Nullable String extractParameterName(ExpressionTree expr) {
            if (expr instanceof IdentifierTree id) {
                String name = id.getName().toString();
                if (parameterNames.contains(name)) {
                    return name;
                }
            }
            return null;
        }
    }

    /**
     * Collector for return statements.
     */
    private static final class ReturnCollector extends TreeScanner<Void, Void> {
        final List<ReturnTree> returnStatements = new ArrayList<>();

        @Override
        public Void visitReturn(ReturnTree node, Void unused) {
            returnStatements.add(node);
            // Nested returns inside lambdas or anonymous classes are also collected, so they count
            // toward the one-return rule and the non-null check.
            return super.visitReturn(node, unused);
        }
    }

    /**
     * Collector for local variable declarations.
     */
    private static final class LocalVariableCollector extends TreeScanner<Void, Void> {
        final Set<String> localVariables = new HashSet<>();

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            // This collects every variable declaration in the body, including lambda parameters,
            // catch parameters and loop variables, and none of them are scoped. A name declared
            // anywhere hides a plain field assignment with that name everywhere.
            localVariables.add(node.getName().toString());
            return super.visitVariable(node, unused);
        }
    }

    /**
     * Scanner for field assignments.
     */
    private static final class FieldAssignmentScanner extends TreeScanner<Void, Void> {
        private final Set<String> localVariables;
        final Set<String> modifiedFields = new HashSet<>();

        FieldAssignmentScanner(Set<String> localVariables) {
            this.localVariables = localVariables;
        }

        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            // Check for field assignment (not local variable)
            recordFieldWrite(node.getVariable());
            return super.visitAssignment(node, unused);
        }

        @Override
        public Void visitCompoundAssignment(CompoundAssignmentTree node, Void unused) {
            // Check for field compound assignment (+=, -=, etc.)
            recordFieldWrite(node.getVariable());
            return super.visitCompoundAssignment(node, unused);
        }

        @Override
        public Void visitUnary(UnaryTree node, Void unused) {
            // Check for field increment/decrement (++, --)
            Tree.Kind kind = node.getKind();
            if (kind == Tree.Kind.POSTFIX_INCREMENT ||
                kind == Tree.Kind.PREFIX_INCREMENT ||
                kind == Tree.Kind.POSTFIX_DECREMENT ||
                kind == Tree.Kind.PREFIX_DECREMENT) {

                // Only ++ and -- are handled here. A compound assignment such as "x += 1" is a
                // different tree kind and is handled by visitCompoundAssignment.
                recordFieldWrite(node.getExpression());
            }

            return super.visitUnary(node, unused);
        }

        private void recordFieldWrite(ExpressionTree variable) {
            String fieldName = extractFieldName(variable);
            // this.field is a field even when a local or parameter shadows it
            if (fieldName != null
                    && (variable instanceof MemberSelectTree || !localVariables.contains(fieldName))) {
                modifiedFields.add(fieldName);
            }
        }

        private @Nullable String extractFieldName(ExpressionTree expr) {
            // Simple identifier (field name without this.)
            if (expr instanceof IdentifierTree id) {
                return id.getName().toString();
            }

            // Member select (this.field)
            if (expr instanceof MemberSelectTree member) {
                // Only a receiver whose source text is "this" is matched, so other.field or obj.x
                // assignments never count as modifications. An array element target such as "a[i]
                // = v" returns null and is ignored.
                if ("this".equals(member.getExpression().toString())) {
                    return member.getIdentifier().toString();
                }
            }

            return null;
        }
    }
}
