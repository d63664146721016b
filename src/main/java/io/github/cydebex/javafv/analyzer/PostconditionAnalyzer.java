package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes Java method implementation to extract postconditions.
 *
 * <p>This analyzer examines method implementations to determine:
 * <ul>
 *   <li>Return value guarantees (e.g., {@code \result != \null})
 *   <li>Literal return values (e.g., {@code \result == 42})
 *   <li>State change tracking (e.g., {@code count == \old(count) + 1})
 *   <li>Assigns clauses (variables/fields modified)
 * </ul>
 *
 * <p><b>Analysis Approach:</b>
 * <ol>
 *   <li>Examine return statements for value patterns
 *   <li>Track variable initializations and updates
 *   <li>Detect field assignments and modifications
 *   <li>Compute conservative postconditions (safe for verification)
 * </ol>
 *
 * @see PostconditionInfo
 * @see StaticAnalyzer
 */
public final class PostconditionAnalyzer implements StaticAnalyzer<PostconditionInfo> {

    /** Logger for this analyzer. */
    private static final Logger LOGGER = LoggerFactory.getLogger(PostconditionAnalyzer.class);

    /**
     * Returns the result type this analyzer produces.
     *
     * @return PostconditionInfo.class
     */
    @Override
    public @NonNull Class<PostconditionInfo> getResultType() {
        return PostconditionInfo.class;
    }

    /**
     * Analyzes the given AST node to extract postconditions.
     *
     * <p>This method:
     * <ol>
     *   <li>Checks cache for previous results
     *   <li>Identifies methods that can skip expensive analysis (void with no effects)
     *   <li>Analyzes return statements
     *   <li>Tracks state changes
     *   <li>Identifies assigns clauses
     *   <li>Collects relationship clauses between inputs and outputs
     *   <li>Caches the result and returns it
     * </ol>
     *
     * @param node the AST node to analyze (typically MethodTree)
     * @param context the analysis context containing shared information
     * @return the postcondition information for the method
     * @throws NullPointerException if node or context is null
     */
    @Override
    public @NonNull PostconditionInfo analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        Objects.requireNonNull(node, "node must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Check cache first
        PostconditionInfo cached = context.getCachedResult(node, PostconditionInfo.class);
        if (cached != null) {
            LOGGER.debug("Returning cached postcondition info");
            return cached;
        }

        // We expect MethodTree nodes for postcondition analysis
        if (!(node instanceof MethodTree)) {
            LOGGER.warn("PostconditionAnalyzer can only analyze MethodTree nodes, got {}",
                       node.getKind());
            return PostconditionInfo.empty();
        }

        MethodTree method = (MethodTree) node;

        // Skip analysis where no postconditions can be derived
        if (canSkipAnalysis(method, context)) {
            LOGGER.debug("Skipping postcondition analysis for method: {} (early termination)",
                        method.getName());
            PostconditionInfo emptyResult = PostconditionInfo.empty();
            context.cacheResult(node, emptyResult);
            return emptyResult;
        }

        LOGGER.debug("Analyzing postconditions for method: {}", method.getName());

        // Perform full analysis
        PostconditionInfo result = analyzeMethod(method, context);

        // Cache the result
        context.cacheResult(node, result);

        return result;
    }

    /**
     * Determines if postcondition analysis can be skipped for this method.
     *
     * <p>Skip rules:
     * <ul>
     *   <li>Void methods with no side effects
     *   <li>Methods with empty bodies (abstract, interface stubs)
     *   <li>Non-void methods with no return statements
     * </ul>
     *
     * @param method the method to check
     * @param context the analysis context
     * @return true if analysis can be safely skipped
     */
    private boolean canSkipAnalysis(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        com.sun.source.tree.BlockTree body = method.getBody();

        // Empty method body - no postconditions to extract
        if (body == null || body.getStatements().isEmpty()) {
            LOGGER.debug("Method {} has empty body, skipping postcondition analysis", method.getName());
            return true;
        }

        // Check return type
        boolean isVoid = method.getReturnType() != null &&
                        method.getReturnType().toString().equals("void");

        // For void methods, check if there are any side effects
        if (isVoid) {
            // Use side effect checker to verify if method has any observable effects
            SideEffectChecker checker = new SideEffectChecker();
            checker.scan(body, null);

            if (!checker.hasSideEffects) {
                LOGGER.debug("Method {} is void with no side effects, skipping postcondition analysis",
                            method.getName());
                return true;  // Can skip - no observable effects
            }
        }

        // Check for simple getter pattern: return field; or return this.field;
        if (body.getStatements().size() == 1) {
            StatementTree stmt = body.getStatements().get(0);
            if (stmt instanceof ReturnTree) {
                ReturnTree ret = (ReturnTree) stmt;
                ExpressionTree expr = ret.getExpression();

                // Simple identifier returns (likely getter)
                if (expr instanceof IdentifierTree ||
                    (expr instanceof MemberSelectTree &&
                     ((MemberSelectTree) expr).getExpression().toString().equals("this"))) {
                    LOGGER.debug("Method {} is simple getter, using fast postcondition",
                                method.getName());
                    // Still analyze, but we could optimize this path further
                }
            }
        }

        // Non-void methods without any return statement yield no postconditions
        if (!isVoid) {
            ReturnStatementChecker returnChecker = new ReturnStatementChecker();
            returnChecker.scan(body, null);

            if (!returnChecker.hasReturnStatements) {
                LOGGER.debug("Method {} has no return statements, skipping postcondition analysis",
                            method.getName());
                return true;
            }
        }

        return false;  // Cannot skip, need full analysis
    }

    /**
     * Performs postcondition analysis on a method.
     *
     * @param method the method tree
     * @param context the analysis context
     * @return the postcondition information
     */
    private @NonNull PostconditionInfo analyzeMethod(@NonNull MethodTree method,
                                                      @NonNull AnalysisContext context) {
        com.sun.source.tree.BlockTree body = method.getBody();

        // The same check already ran in canSkipAnalysis; it is repeated here so this method is
        // also guarded when called on its own.
        if (body == null || body.getStatements().isEmpty()) {
            LOGGER.debug("Empty method body, no postconditions");
            return PostconditionInfo.empty();
        }

        PostconditionInfo.Builder builder = PostconditionInfo.builder();

        // Analyze return value patterns
        List<String> returnValueClauses = analyzeReturnStatements(method, context);
        for (String clause : returnValueClauses) {
            builder.addEnsuresClause(clause);
        }
        LOGGER.debug("Detected {} return value clauses", returnValueClauses.size());

        // Analyze state changes
        List<String> stateChangeClauses = analyzeStateChanges(method, context);
        for (String clause : stateChangeClauses) {
            builder.addEnsuresClause(clause);
        }
        LOGGER.debug("Detected {} state change clauses", stateChangeClauses.size());

        // Analyze assigns clauses (variables/fields modified)
        List<String> assignsTargets = analyzeSideEffects(method, context);
        for (String target : assignsTargets) {
            builder.addAssignsClause(target);
        }
        LOGGER.debug("Detected {} assigns targets", assignsTargets.size());

        // Analyze relationships between inputs and outputs
        List<String> relationshipClauses = analyzeRelationships(method, context);
        for (String clause : relationshipClauses) {
            builder.addEnsuresClause(clause);
        }
        LOGGER.debug("Detected {} relationship clauses", relationshipClauses.size());

        // Set confidence based on completeness of analysis
        int totalClauses = returnValueClauses.size() + stateChangeClauses.size() +
                          assignsTargets.size() + relationshipClauses.size();
        // No clauses at all gives full confidence 1.0, the same value empty() uses; any clause at
        // all lowers it to 0.9, whatever the number of clauses.
        double confidence = totalClauses == 0 ? 1.0 : 0.9;
        builder.withConfidence(confidence);

        PostconditionInfo result = builder.build();

        LOGGER.info("Method {} has {} postconditions", method.getName(),
                   result.getEnsuresClauses().size() + result.getAssignsClauses().size());

        return result;
    }

    /**
     * Analyzes return statements to identify return value patterns.
     *
     * <p>Detects:
     * <ul>
     *   <li>Null guarantees: {@code \result != \null}
     *   <li>Numeric literal values: {@code \result == 42}
     * </ul>
     */
    private @NonNull List<String> analyzeReturnStatements(@NonNull MethodTree method,
                                                           @NonNull AnalysisContext context) {
        List<String> clauses = new ArrayList<>();

        // Collect all return statements
        ReturnStatementCollector collector = new ReturnStatementCollector();
        // The scanner descends into nested blocks, so every return in the body is collected,
        // except ones inside lambdas or local classes, which the collector skips.
        collector.scan(method.getBody(), null);
        List<ReturnTree> returnStatements = collector.returnStatements;

        if (returnStatements.isEmpty()) {
            return clauses;  // No return statements (void method)
        }

        // Collect all variable initializations
        VariableInitializationCollector varCollector = new VariableInitializationCollector();
        varCollector.scan(method.getBody(), null);
        Map<String, ExpressionTree> varInits = varCollector.initializations;

        // Analyze each return statement
        Set<String> rangeClauses = new HashSet<>();
        boolean everyReturnRanged = true;
        for (ReturnTree returnStmt : returnStatements) {
            ExpressionTree returnExpr = returnStmt.getExpression();
            if (returnExpr == null) {
                continue;  // void return
            }

            // Check for null guarantee
            String nonNullClause = analyzeReturnNullability(returnExpr, context);
            // Two returns of the same kind, such as two string literals, add the clause only once,
            // because an exact duplicate is skipped.
            if (nonNullClause != null && !clauses.contains(nonNullClause)) {
                clauses.add(nonNullClause);
            }

            // Check for range constraints
            String rangeClause = analyzeReturnRange(returnExpr, varInits, context);
            if (rangeClause != null) {
                rangeClauses.add(rangeClause);
            } else {
                everyReturnRanged = false;
            }
        }

        // A result-equals clause holds only when every return gives the same one
        if (everyReturnRanged && rangeClauses.size() == 1) {
            clauses.addAll(rangeClauses);
        }

        return clauses;
    }

    /**
     * Analyzes return expression for nullability guarantees.
     */
    private @Nullable String analyzeReturnNullability(@NonNull ExpressionTree returnExpr,
                                                       @NonNull AnalysisContext context) {
        // Field access on 'this'
        if (returnExpr instanceof MemberSelectTree) {
            MemberSelectTree member = (MemberSelectTree) returnExpr;
            if (member.getExpression().toString().equals("this")) {
                // A field may hold null, so no non-null guarantee is given
                return null;
            }
        }

        // Check if returning a literal non-null constant
        if (returnExpr instanceof LiteralTree) {
            LiteralTree literal = (LiteralTree) returnExpr;
            // Only string literals count; a null literal, or a number, gives no nullability clause
            // from this method.
            if (literal.getKind() == Tree.Kind.STRING_LITERAL) {
                // String literal - non-null guarantee
                return "\\result != \\null";
            }
        }

        return null;
    }

    /**
     * Analyzes return expression for range constraints.
     */
    private @Nullable String analyzeReturnRange(@NonNull ExpressionTree returnExpr,
                                                 @NonNull Map<String, ExpressionTree> varInits,
                                                 @NonNull AnalysisContext context) {
        // Literal constant
        if (returnExpr instanceof LiteralTree) {
            LiteralTree literal = (LiteralTree) returnExpr;
            Object value = literal.getValue();
            // Only integral numbers give a clause; float and double literals give nothing, and
            // char literals are Character, not Number, and give nothing.
            if (value instanceof Number && !(value instanceof Double || value instanceof Float)) {
                long numValue = ((Number) value).longValue();
                return String.format("\\result == %d", numValue);
            }
        }

        // Returned variables produce no range constraint
        if (returnExpr instanceof IdentifierTree) {
            return null;
        }

        return null;
    }

    /**
     * Analyzes state changes (field assignments).
     *
     * <p>Generates clauses like:
     * <ul>
     *   <li>{@code count == \old(count) + 1}
     *   <li>{@code count == 0}
     *   <li>{@code name == newName}
     * </ul>
     */
    private @NonNull List<String> analyzeStateChanges(@NonNull MethodTree method,
                                                       @NonNull AnalysisContext context) {
        List<String> clauses = new ArrayList<>();

        // Collect local variables to exclude from postconditions
        LocalVariableCollector localVarCollector = new LocalVariableCollector();
        localVarCollector.scan(method.getBody(), null);
        Set<String> localVars = localVarCollector.localVariables;

        // Track assignments to fields
        StateChangeDetector detector = new StateChangeDetector();
        detector.scan(method.getBody(), null);

        Map<String, Integer> writeCounts = new HashMap<>();
        for (StateChange change : detector.stateChanges) {
            writeCounts.merge(change.fieldName, 1, Integer::sum);
        }

        // A field written more than once gets no clause, since its writes may be conditional or
        // overwrite each other.
        for (StateChange change : detector.stateChanges) {
            // Skip local variables (they don't generate postconditions)
            if (localVars.contains(change.fieldName)) {
                continue;
            }
            if (writeCounts.get(change.fieldName) > 1) {
                continue;
            }
            // A value held in a local variable is out of scope in an ensures clause
            if (change.newValue instanceof IdentifierTree
                    && localVars.contains(((IdentifierTree) change.newValue).getName().toString())) {
                continue;
            }

            // Generate postcondition clause
            String clause = generateStateChangeClause(change);
            if (clause != null) {
                clauses.add(clause);
            }
        }

        return clauses;
    }

    /**
     * Generates a postcondition clause for a state change.
     */
    private @Nullable String generateStateChangeClause(@NonNull StateChange change) {
        String fieldName = change.fieldName;
        ExpressionTree newValue = change.newValue;

        // Literal value assignment
        if (newValue instanceof LiteralTree) {
            LiteralTree literal = (LiteralTree) newValue;
            Object value = literal.getValue();

            // The number is printed with its own toString, so 1.5 gives "count == 1.5" and a long
            // 3L gives "count == 3".
            if (value instanceof Number) {
                return String.format("%s == %s", fieldName, value);
            } else if (value instanceof Boolean) {
                return String.format("%s == \\%s", fieldName, value.toString());
            } else if (value == null) {
                return String.format("%s == \\null", fieldName);
            }
        }

        // Assignment from identifier (e.g., field = newValue)
        if (newValue instanceof IdentifierTree) {
            IdentifierTree id = (IdentifierTree) newValue;
            return String.format("%s == %s", fieldName, id.getName());
        }

        // Unary operation (e.g., count++, balance--)
        if (newValue instanceof UnaryTree) {
            UnaryTree unary = (UnaryTree) newValue;
            if (unary.getKind() == Tree.Kind.POSTFIX_INCREMENT ||
                unary.getKind() == Tree.Kind.PREFIX_INCREMENT) {
                return String.format("%s == \\old(%s) + 1", fieldName, fieldName);
            } else if (unary.getKind() == Tree.Kind.POSTFIX_DECREMENT ||
                       unary.getKind() == Tree.Kind.PREFIX_DECREMENT) {
                return String.format("%s == \\old(%s) - 1", fieldName, fieldName);
            }
        }

        // Compound assignments such as "count += 2" are not seen by StateChangeDetector, so they
        // produce no ensures clause.
        return null;
    }

    /**
     * Analyzes side effects to determine assigns clauses.
     *
     * <p>Filters out local variables declared within the method to avoid
     * generating invalid JML postconditions (e.g., "assigns temp;" when
     * 'temp' is a local variable).</p>
     */
    private @NonNull List<String> analyzeSideEffects(@NonNull MethodTree method,
                                                      @NonNull AnalysisContext context) {
        List<String> assigns = new ArrayList<>();

        // Use EffectAnalyzer to find all modified variables
        EffectAnalyzer effectAnalyzer = new EffectAnalyzer();
        EffectInfo effects = effectAnalyzer.analyzeMethod(method, context);

        // Collect parameter names to include in assigns
        Set<String> parameterNames = new java.util.HashSet<>();
        for (VariableTree param : method.getParameters()) {
            parameterNames.add(param.getName().toString());
        }

        // Collect local variable declarations to exclude from assigns
        LocalVariableCollector localVarCollector = new LocalVariableCollector();
        localVarCollector.scan(method.getBody(), null);
        Set<String> localVars = localVarCollector.localVariables;

        // Add written variables, but filter out local variables
        for (String written : effects.getWrittenVariables()) {
            // Include this variable ONLY if:
            // 1. It is a parameter (always include parameters), OR
            // 2. It is NOT a local variable (exclude temporary computations)
            boolean include = parameterNames.contains(written) || !localVars.contains(written);

            if (include) {
                assigns.add(written);
            }
        }

        // Add array writes with ranges
        for (Map.Entry<String, Optional<Interval>> entry : effects.getArrayWrites().entrySet()) {
            String arrayName = entry.getKey();
            Optional<Interval> range = entry.getValue();

            if (range.isPresent()) {
                Interval interval = range.get();
                // Example: writes to arr over the interval 0 to 9 give "arr[0..9]"; when no
                // interval was found, the whole array is given as "arr[..]".
                assigns.add(String.format("%s[%d..%d]", arrayName, interval.getLow(),
                                        interval.getHigh()));
            } else {
                assigns.add(String.format("%s[..]", arrayName));
            }
        }

        return assigns;
    }

    /**
     * Analyzes relationships between inputs and outputs.
     *
     * <p>Currently produces no clauses.
     */
    private @NonNull List<String> analyzeRelationships(@NonNull MethodTree method,
                                                        @NonNull AnalysisContext context) {
        List<String> clauses = new ArrayList<>();

        // TODO: Implement relationship analysis

        return clauses;
    }

    // Helper visitor classes

    /** Collects all return statements in a method. */
    private static final class ReturnStatementCollector extends TreeScanner<Void, Void> {
        final List<ReturnTree> returnStatements = new ArrayList<>();

        @Override
        public Void visitReturn(ReturnTree node, Void unused) {
            returnStatements.add(node);
            // The scan goes on into the returned expression, but returns inside a lambda there
            // belong to the lambda and are skipped.
            return super.visitReturn(node, unused);
        }

        @Override
        public Void visitLambdaExpression(LambdaExpressionTree node, Void unused) {
            return null;  // Returns inside a lambda are not the method's own
        }

        @Override
        public Void visitClass(ClassTree node, Void unused) {
            return null;  // Returns inside a local or anonymous class are not the method's own
        }
    }

    /** Collects all variable initializations in a method. */
    private static final class VariableInitializationCollector extends TreeScanner<Void, Void> {
        final Map<String, ExpressionTree> initializations = new HashMap<>();

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            String varName = node.getName().toString();
            ExpressionTree init = node.getInitializer();
            if (init != null) {
                initializations.put(varName, init);
            }
            return super.visitVariable(node, unused);
        }
    }

    /**
     * Collects all local variable names declared in a method.
     *
     * <p>Used to filter out local variables from assigns clauses, since JML
     * postconditions should only assign to parameters and fields.</p>
     */
    private static final class LocalVariableCollector extends TreeScanner<Void, Void> {
        final Set<String> localVariables = new HashSet<>();

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            // Collect all variable declarations as they're all local to the method
            localVariables.add(node.getName().toString());
            return super.visitVariable(node, unused);
        }
    }

    /** Detects state changes (field assignments). */
    private static final class StateChangeDetector extends TreeScanner<Void, Void> {
        final List<StateChange> stateChanges = new ArrayList<>();

        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            ExpressionTree variable = node.getVariable();
            ExpressionTree value = node.getExpression();

            // Try to extract field name
            String fieldName = extractFieldName(variable);
            if (fieldName != null) {
                stateChanges.add(new StateChange(fieldName, value));
            }

            return super.visitAssignment(node, unused);
        }

        @Override
        public Void visitUnary(UnaryTree node, Void unused) {
            Tree.Kind kind = node.getKind();

            if (kind == Tree.Kind.POSTFIX_INCREMENT ||
                kind == Tree.Kind.PREFIX_INCREMENT ||
                kind == Tree.Kind.POSTFIX_DECREMENT ||
                kind == Tree.Kind.PREFIX_DECREMENT) {

                String fieldName = extractFieldName(node.getExpression());
                if (fieldName != null) {
                    stateChanges.add(new StateChange(fieldName, node));
                }
            }

            return super.visitUnary(node, unused);
        }

        private @Nullable String extractFieldName(@NonNull ExpressionTree expr) {
            if (expr instanceof IdentifierTree) {
                return ((IdentifierTree) expr).getName().toString();
            }
            if (expr instanceof MemberSelectTree) {
                MemberSelectTree member = (MemberSelectTree) expr;
                // Only "this.x" and a bare "x" produce a name; a write such as "other.x = ..." or
                // "arr[i] = ..." records no state change.
                if (member.getExpression().toString().equals("this")) {
                    return member.getIdentifier().toString();
                }
            }
            return null;
        }
    }

    /** Represents a state change. */
    private static final class StateChange {
        final String fieldName;
        final ExpressionTree newValue;

        StateChange(String fieldName, ExpressionTree newValue) {
            this.fieldName = fieldName;
            this.newValue = newValue;
        }
    }

    /**
     * Checks if a method has any side effects.
     *
     * <p>Detects:
     * <ul>
     *   <li>Variable assignments (plain and compound)
     *   <li>Method invocations (conservative)
     *   <li>Increment/decrement operations
     * </ul>
     */
    private static final class SideEffectChecker extends TreeScanner<Void, Void> {
        boolean hasSideEffects = false;

        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            hasSideEffects = true;
            // Returning without calling super stops the scan under this node; that is enough,
            // because one effect settles the answer.
            return null;  // Don't scan further - we found a side effect
        }

        @Override
        public Void visitCompoundAssignment(CompoundAssignmentTree node, Void unused) {
            hasSideEffects = true;
            return null;
        }

        @Override
        public Void visitUnary(UnaryTree node, Void unused) {
            Tree.Kind kind = node.getKind();
            if (kind == Tree.Kind.POSTFIX_INCREMENT ||
                kind == Tree.Kind.PREFIX_INCREMENT ||
                kind == Tree.Kind.POSTFIX_DECREMENT ||
                kind == Tree.Kind.PREFIX_DECREMENT) {
                hasSideEffects = true;
                return null;
            }
            return super.visitUnary(node, unused);
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            // Conservative: assume all method calls have side effects
            hasSideEffects = true;
            return null;
        }
    }

    /**
     * Checks if a method has any return statements.
     *
     * <p>Used for optimization: non-void methods with no return statements
     * skip postcondition analysis.
     */
    private static final class ReturnStatementChecker extends TreeScanner<Void, Void> {
        boolean hasReturnStatements = false;

        @Override
        public Void visitReturn(ReturnTree node, Void unused) {
            hasReturnStatements = true;
            // Returning here stops only this subtree; the scanner still visits sibling statements,
            // but the flag already holds true.
            return null;  // Don't scan further - we found a return statement
        }
    }
}
