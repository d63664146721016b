package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzer that detects preconditions from method code.
 *
 * <p>This analyzer extracts preconditions from three main patterns:</p>
 * <ul>
 *   <li><b>Null checks</b>: Parameters checked for null at method entry</li>
 *   <li><b>Range constraints</b>: Numeric parameters validated against bounds</li>
 *   <li><b>State requirements</b>: Boolean flags or state checks</li>
 * </ul>
 *
 * <p><b>Early Termination:</b> Methods without an if statement among their
 * first 5 statements are skipped.</p>
 *
 * <p><b>Thread Safety:</b> This class is stateless and thread-safe. All analysis
 * state is local to each invocation.</p>
 *
 * <p><b>Usage Example:</b></p>
 * <pre>{@code
 * PreconditionAnalyzer analyzer = new PreconditionAnalyzer();
 *
 * // For a method: void setName(String name) { if (name == null) throw new NullPointerException(); ... }
 * PreconditionInfo result = analyzer.analyze(methodNode, context);
 * // result.getRequiresClauses() = ["name != \null"]
 * }</pre>
 *
 * @see PreconditionInfo
 * @see StaticAnalyzer
 */
public final class PreconditionAnalyzer implements StaticAnalyzer<PreconditionInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreconditionAnalyzer.class);

    @Override
    public @NonNull Class<PreconditionInfo> getResultType() {
        return PreconditionInfo.class;
    }

    @Override
    public @NonNull PreconditionInfo analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        // Both arguments are checked before the cache lookup, so a null node or context fails fast
        // with a named message instead of failing inside the context.
        Objects.requireNonNull(node, "node must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Check cache first
        PreconditionInfo cached = context.getCachedResult(node, PreconditionInfo.class);
        // A cached result is returned as is, including an empty one stored by the
        // early-termination path below, so a node is analyzed at most once per context.
        if (cached != null) {
            LOGGER.debug("Returning cached precondition info");
            return cached;
        }

        // Only analyze MethodTree nodes
        if (!(node instanceof MethodTree)) {
            // A non-method node is answered with an empty result but not cached, so each such call
            // logs this warning again.
            LOGGER.warn("PreconditionAnalyzer can only analyze MethodTree nodes, got {}", node.getKind());
            return PreconditionInfo.empty();
        }

        MethodTree method = (MethodTree) node;

        // Early termination: skip methods with no if statement among the first 5 statements
        if (canSkipAnalysis(method)) {
            // The skip result is cached too, so later calls on the same method stop at the cache
            // check instead of rescanning the first statements.
            LOGGER.debug("Skipping precondition analysis for method: {} (early termination)", method.getName());
            PreconditionInfo emptyResult = PreconditionInfo.empty();
            context.cacheResult(node, emptyResult);
            return emptyResult;
        }

        LOGGER.debug("Analyzing preconditions for method: {}", method.getName());
        PreconditionInfo result = analyzeMethod(method, context);
        context.cacheResult(node, result);
        return result;
    }

    /**
     * Check if method can be skipped for precondition analysis.
     *
     * <p>Methods with an empty body, or with no if statement among their
     * first 5 statements, are skipped.</p>
     *
     * @param method the method to check
     * @return true if analysis can be skipped
     */
    private boolean canSkipAnalysis(@NonNull MethodTree method) {
        // A null body (abstract or native method) and an empty body are treated alike: nothing to
        // scan, so the method is skipped.
        if (method.getBody() == null || method.getBody().getStatements().isEmpty()) {
            LOGGER.debug("Method {} has empty body, skipping precondition analysis", method.getName());
            return true;
        }

        // Quick scan for if statements
        int statementsToCheck = Math.min(5, method.getBody().getStatements().size());
        boolean hasEarlyConditionals = false;

        // Only top-level statements are checked here; an if nested inside a loop, try or block
        // among the first 5 does not count. For a body of 3 statements only those 3 are looked at.
        for (int i = 0; i < statementsToCheck; i++) {
            StatementTree stmt = method.getBody().getStatements().get(i);
            if (stmt instanceof IfTree) {
                hasEarlyConditionals = true;
                break;
            }
        }

        if (!hasEarlyConditionals) {
            LOGGER.debug("Method {} has no conditionals in first {} statements, skipping precondition analysis",
                method.getName(), statementsToCheck);
            return true; // Skip if no conditionals detected
        }

        return false;
    }

    /**
     * Analyze a method for preconditions.
     *
     * @param method the method to analyze
     * @param context the analysis context
     * @return precondition information
     */
    private @NonNull PreconditionInfo analyzeMethod(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        // Get method body
        BlockTree body = method.getBody();
        // This repeats the body check from canSkipAnalysis so that analyzeMethod stays correct if
        // it is called without that guard.
        if (body == null || body.getStatements().isEmpty()) {
            LOGGER.debug("Empty method body, no preconditions");
            return PreconditionInfo.empty();
        }

        PreconditionInfo.Builder builder = PreconditionInfo.builder();

        // Extract parameter names
        List<String> paramNames = new ArrayList<>();
        // Parameters are recorded in declaration order whether or not any clause mentions them.
        for (VariableTree param : method.getParameters()) {
            String paramName = param.getName().toString();
            paramNames.add(paramName);
            builder.addParameter(paramName);
        }

        // Detect null checks and generate \requires clauses
        List<String> allClauses = new ArrayList<>();

        // The three detectors each scan the body independently, so one if statement can yield
        // clauses from more than one detector, and the clauses come out grouped by detector rather
        // than by source order.
        List<String> nullCheckClauses = detectNullChecks(method);
        allClauses.addAll(nullCheckClauses);
        LOGGER.debug("Detected {} null check clauses", nullCheckClauses.size());

        // Detect range constraints
        List<String> rangeConstraintClauses = detectRangeConstraints(method);
        allClauses.addAll(rangeConstraintClauses);
        LOGGER.debug("Detected {} range constraint clauses", rangeConstraintClauses.size());

        // Detect state requirements
        List<String> stateRequirementClauses = detectStateRequirements(method);
        allClauses.addAll(stateRequirementClauses);
        LOGGER.debug("Detected {} state requirement clauses", stateRequirementClauses.size());

        // Add all detected clauses to builder
        for (String clause : allClauses) {
            builder.addRequiresClause(clause);
        }

        // Calculate confidence based on detection results
        double confidence = allClauses.isEmpty() ? 1.0 : 0.9;
        builder.withConfidence(confidence);

        PreconditionInfo result = builder.build();
        LOGGER.info("Method {} has {} preconditions", method.getName(), result.getRequiresClauses().size());
        return result;
    }

    /**
     * Detect null checks in method body.
     *
     * <p>Detects patterns like:</p>
     * <pre>{@code
     * if (param == null) throw new NullPointerException();
     * }</pre>
     *
     * <p><b>Performance:</b> Only scans first 5 statements (method entry checks)</p>
     *
     * @param method the method to analyze
     * @return list of null check clauses
     */
    private @NonNull List<String> detectNullChecks(@NonNull MethodTree method) {
        // A new detector is made on each call because its statement counter and flags are per-scan
        // state; reusing one would carry the count over.
        List<String> clauses = new ArrayList<>();
        NullCheckDetector detector = new NullCheckDetector();
        detector.scan(method.getBody(), null);
        clauses.addAll(detector.nullCheckClauses);
        return clauses;
    }

    /**
     * Detect range constraints on numeric parameters.
     *
     * <p>Detects patterns like:</p>
     * <pre>{@code
     * if (x < 0 || x > 100) throw new IllegalArgumentException();
     * if (index >= limit) throw new IndexOutOfBoundsException();
     * }</pre>
     *
     * <p><b>Performance:</b> Only scans first 5 statements (method entry checks)</p>
     *
     * @param method the method to analyze
     * @return list of range constraint clauses
     */
    private @NonNull List<String> detectRangeConstraints(@NonNull MethodTree method) {
        List<String> clauses = new ArrayList<>();
        RangeConstraintDetector detector = new RangeConstraintDetector();
        detector.scan(method.getBody(), null);
        clauses.addAll(detector.rangeConstraintClauses);
        return clauses;
    }

    /**
     * Detect state requirements based on boolean flags.
     *
     * <p>Detects patterns like:</p>
     * <pre>{@code
     * if (!initialized) throw new IllegalStateException();
     * if (initialized == false) throw new IllegalStateException();
     * }</pre>
     *
     * <p><b>Performance:</b> Only scans first 5 statements (method entry checks)</p>
     *
     * @param method the method to analyze
     * @return list of state requirement clauses
     */
    private @NonNull List<String> detectStateRequirements(@NonNull MethodTree method) {
        List<String> clauses = new ArrayList<>();
        StateRequirementDetector detector = new StateRequirementDetector();
        detector.scan(method.getBody(), null);
        clauses.addAll(detector.stateRequirementClauses);
        return clauses;
    }

    /**
     * Visitor for detecting null checks in AST.
     */
    private static final class NullCheckDetector extends TreeScanner<Void, Void> {
        /**
         * statementCount counts top-level statements already scanned; inMethodBody tells the
         * outermost block (the method body) apart from nested blocks.
         */
        final List<String> nullCheckClauses = new ArrayList<>();
        private int statementCount = 0;
        private boolean inMethodBody = false;

        @Override
        public Void visitBlock(BlockTree node, Void unused) {
            // Only the first block reached is the method body. Nested blocks inside those first
            // statements are scanned in full by the default traversal.
            if (!inMethodBody) {
                // Top-level method body
                inMethodBody = true;
                // Only scan first 5 statements
                for (StatementTree stmt : node.getStatements()) {
                    // The loop keeps walking after the limit but scans nothing more, so only
                    // statements 0 to 4 are inspected.
                    if (statementCount < 5) {
                        scan(stmt, unused);
                        statementCount++;
                    }
                }
                // The flag is reset after the body so that a later scan with this detector would
                // again treat its first block as the method body.
                inMethodBody = false;
                return null;
            }
            return super.visitBlock(node, unused);
        }

        @Override
        public Void visitIf(IfTree node, Void unused) {
            ExpressionTree condition = node.getCondition();
            StatementTree thenPart = node.getThenStatement();

            // Check for pattern: if (param == null) throw ...
            if (throwsException(thenPart)) {
                String nullCheckClause = analyzeNullCheckCondition(condition);
                if (nullCheckClause != null) {
                    nullCheckClauses.add(nullCheckClause);
                }
            }

            // Nested ifs inside the guard are still visited, so a guarded check inside another
            // guarded check also produces a clause.
            return super.visitIf(node, unused);
        }

        /**
         * Check if statement throws an exception.
         */
        private boolean throwsException(@Nullable StatementTree stmt) {
            if (stmt == null) {
                return false;
            }

            if (stmt instanceof ThrowTree) {
                return true;
            }

            if (stmt instanceof BlockTree) {
                BlockTree block = (BlockTree) stmt;
                // Only the first statement is tested, so a block that logs before throwing is not
                // recognized, and an empty block is not a throw.
                return !block.getStatements().isEmpty() &&
                       block.getStatements().get(0) instanceof ThrowTree;
            }

            return false;
        }

        /**
         * Analyze condition for null check pattern.
         *
         * @param condition the if condition
         * @return null check clause or null if pattern doesn't match
         */
        private @Nullable String analyzeNullCheckCondition(@NonNull ExpressionTree condition) {
            // Remove parentheses if present
            while (condition instanceof ParenthesizedTree) {
                // Any depth of parentheses is stripped, so ((name == null)) is treated like name
                // == null.
                condition = ((ParenthesizedTree) condition).getExpression();
            }

            if (condition instanceof BinaryTree) {
                BinaryTree binary = (BinaryTree) condition;
                Tree.Kind kind = binary.getKind();

                // Pattern: param == null
                if (kind == Tree.Kind.EQUAL_TO) {
                    String varName = extractVariableName(binary.getLeftOperand());
                    // The negated form is emitted: the guard rejects null, so the method requires
                    // non-null. For example if (name == null) throw ... gives "name != \null".
                    if (varName != null && isNullLiteral(binary.getRightOperand())) {
                        return varName + " != \\null";
                    }

                    // Also check reversed: null == param
                    varName = extractVariableName(binary.getRightOperand());
                    if (varName != null && isNullLiteral(binary.getLeftOperand())) {
                        return varName + " != \\null";
                    }
                }

                // Pattern: param != null is not turned into a precondition
                if (kind == Tree.Kind.NOT_EQUAL_TO) {
                }
            }

            return null;
        }

        /**
         * Extract variable name from expression.
         */
        private @Nullable String extractVariableName(@NonNull ExpressionTree expr) {
            // Only plain identifiers match; this.name or a method call on the left yields no
            // clause.
            if (expr instanceof IdentifierTree) {
                return ((IdentifierTree) expr).getName().toString();
            }
            return null;
        }

        /**
         * Check if expression is a null literal.
         */
        private boolean isNullLiteral(@NonNull ExpressionTree expr) {
            // Only the null literal has a null value among LiteralTree nodes, so a null value here
            // means the operand is the literal null.
            return expr instanceof LiteralTree &&
                   ((LiteralTree) expr).getValue() == null;
        }
    }

    /**
     * Visitor for detecting range constraints in AST.
     */
    private static final class RangeConstraintDetector extends TreeScanner<Void, Void> {
        final List<String> rangeConstraintClauses = new ArrayList<>();
        private int statementCount = 0;
        private boolean inMethodBody = false;

        @Override
        public Void visitBlock(BlockTree node, Void unused) {
            if (!inMethodBody) {
                // Top-level method body
                inMethodBody = true;
                // Only scan first 5 statements
                for (StatementTree stmt : node.getStatements()) {
                    if (statementCount < 5) {
                        scan(stmt, unused);
                        statementCount++;
                    }
                }
                inMethodBody = false;
                return null;
            }
            return super.visitBlock(node, unused);
        }

        @Override
        public Void visitIf(IfTree node, Void unused) {
            ExpressionTree condition = node.getCondition();
            StatementTree thenPart = node.getThenStatement();

            // Check for pattern: if (x < 0 || x > 100) throw ...
            if (throwsException(thenPart)) {
                // A condition can yield several clauses, one per comparison it contains.
                List<String> clauses = analyzeRangeCondition(condition);
                rangeConstraintClauses.addAll(clauses);
            }

            return super.visitIf(node, unused);
        }

        /**
         * Check if statement throws an exception.
         */
        private boolean throwsException(@Nullable StatementTree stmt) {
            if (stmt == null) {
                return false;
            }

            if (stmt instanceof ThrowTree) {
                return true;
            }

            if (stmt instanceof BlockTree) {
                BlockTree block = (BlockTree) stmt;
                return !block.getStatements().isEmpty() &&
                       block.getStatements().get(0) instanceof ThrowTree;
            }

            return false;
        }

        /**
         * Analyze condition for range constraint patterns.
         *
         * @param condition the if condition
         * @return list of range constraint clauses
         */
        private @NonNull List<String> analyzeRangeCondition(@NonNull ExpressionTree condition) {
            List<String> clauses = new ArrayList<>();

            // Remove parentheses if present
            while (condition instanceof ParenthesizedTree) {
                condition = ((ParenthesizedTree) condition).getExpression();
            }

            if (condition instanceof BinaryTree) {
                BinaryTree binary = (BinaryTree) condition;
                Tree.Kind kind = binary.getKind();

                // Pattern: A || B (e.g., x < 0 || x > 100)
                if (kind == Tree.Kind.CONDITIONAL_OR) {
                    // For a throw guarded by A || B, each side is negated on its own, which is the
                    // correct precondition. For x < 0 || x > 100 this gives "x >= 0" and "x <=
                    // 100".
                    clauses.addAll(analyzeRangeCondition(binary.getLeftOperand()));
                    clauses.addAll(analyzeRangeCondition(binary.getRightOperand()));
                    return clauses;
                }

                // Pattern: A && B (e.g., index >= 0 && index < limit)
                if (kind == Tree.Kind.CONDITIONAL_AND) {
                    // For a throw guarded by A && B, the precondition is the disjunction of the
                    // negated sides; if either side yields nothing, no clause is produced.
                    List<String> left = analyzeRangeCondition(binary.getLeftOperand());
                    List<String> right = analyzeRangeCondition(binary.getRightOperand());
                    if (!left.isEmpty() && !right.isEmpty()) {
                        clauses.add("(" + String.join(" && ", left) + ") || ("
                            + String.join(" && ", right) + ")");
                    }
                    return clauses;
                }

                // Single comparison: x < 0, x > 100, etc.
                String clause = analyzeComparisonForRange(binary);
                if (clause != null) {
                    clauses.add(clause);
                }
            }

            return clauses;
        }

        /**
         * Analyze a single comparison for range constraint pattern.
         *
         * @param comparison the binary comparison
         * @return range constraint clause or null
         */
        private @Nullable String analyzeComparisonForRange(@NonNull BinaryTree comparison) {
            Tree.Kind kind = comparison.getKind();
            // The variable must be on the left and the bound on the right; 0 > x yields no clause.
            String varName = extractVariableName(comparison.getLeftOperand());
            String bound = extractBoundExpression(comparison.getRightOperand());

            if (varName == null || bound == null) {
                return null;
            }

            // Convert to positive preconditions:
            // if (x < 0 || ...) throw  →  requires x >= 0
            // if (x > 100 || ...) throw  →  requires x <= 100
            switch (kind) {
                // Each comparison is mapped to its complement because the guard describes the
                // rejected case. For example x <= 10 gives "x > 10".
                case LESS_THAN:
                    return varName + " >= " + bound;
                case LESS_THAN_EQUAL:
                    return varName + " > " + bound;
                case GREATER_THAN:
                    return varName + " <= " + bound;
                case GREATER_THAN_EQUAL:
                    return varName + " < " + bound;
                // Equality and other operators produce no range clause; == null is left to the
                // null-check detector.
                default:
                    return null;
            }
        }

        /**
         * Extract variable name from expression.
         */
        private @Nullable String extractVariableName(@NonNull ExpressionTree expr) {
            if (expr instanceof IdentifierTree) {
                return ((IdentifierTree) expr).getName().toString();
            }
            return null;
        }

        /**
         * Extract bound expression (constant or variable).
         */
        private @Nullable String extractBoundExpression(@NonNull ExpressionTree expr) {
            if (expr instanceof LiteralTree) {
                Object value = ((LiteralTree) expr).getValue();
                // The bound is the literal's toString. A null literal gives no bound, so x < null
                // produces nothing.
                return value != null ? value.toString() : null;
            }

            // Can also be a variable like 'limit'
            if (expr instanceof IdentifierTree) {
                return ((IdentifierTree) expr).getName().toString();
            }

            return null;
        }
    }

    /**
     * Visitor for detecting state requirements in AST.
     */
    private static final class StateRequirementDetector extends TreeScanner<Void, Void> {
        final List<String> stateRequirementClauses = new ArrayList<>();
        private int statementCount = 0;
        private boolean inMethodBody = false;

        @Override
        public Void visitBlock(BlockTree node, Void unused) {
            if (!inMethodBody) {
                // Top-level method body
                inMethodBody = true;
                // Only scan first 5 statements
                for (StatementTree stmt : node.getStatements()) {
                    if (statementCount < 5) {
                        scan(stmt, unused);
                        statementCount++;
                    }
                }
                inMethodBody = false;
                return null;
            }
            return super.visitBlock(node, unused);
        }

        @Override
        public Void visitIf(IfTree node, Void unused) {
            ExpressionTree condition = node.getCondition();
            StatementTree thenPart = node.getThenStatement();

            // Check for pattern: if (!initialized) throw ...
            if (throwsException(thenPart)) {
                String clause = analyzeStateCondition(condition);
                if (clause != null) {
                    stateRequirementClauses.add(clause);
                }
            }

            // As with the other detectors, nested ifs are still visited after this one is checked.
            return super.visitIf(node, unused);
        }

        /**
         * Check if statement throws an exception.
         */
        private boolean throwsException(@Nullable StatementTree stmt) {
            if (stmt == null) {
                return false;
            }

            if (stmt instanceof ThrowTree) {
                return true;
            }

            if (stmt instanceof BlockTree) {
                BlockTree block = (BlockTree) stmt;
                return !block.getStatements().isEmpty() &&
                       block.getStatements().get(0) instanceof ThrowTree;
            }

            return false;
        }

        /**
         * Analyze condition for state requirement pattern.
         *
         * @param condition the if condition
         * @return state requirement clause or null if pattern doesn't match
         */
        private @Nullable String analyzeStateCondition(@NonNull ExpressionTree condition) {
            // Remove parentheses if present
            while (condition instanceof ParenthesizedTree) {
                condition = ((ParenthesizedTree) condition).getExpression();
            }

            // Pattern: if (!flag) throw ...
            if (condition instanceof UnaryTree) {
                UnaryTree unary = (UnaryTree) condition;
                if (unary.getKind() == Tree.Kind.LOGICAL_COMPLEMENT) {
                    String flagName = extractVariableName(unary.getExpression());
                    if (flagName != null) {
                        // if (!flag) throw gives "flag == \true". A this.flag operand yields only
                        // the field name.
                        return flagName + " == \\true";
                    }
                }
            }

            // Pattern: if (flag == false) throw ...
            if (condition instanceof BinaryTree) {
                BinaryTree binary = (BinaryTree) condition;
                // Only the form flag == false is matched; false == flag and flag != true are not
                // recognized.
                if (binary.getKind() == Tree.Kind.EQUAL_TO) {
                    String varName = extractVariableName(binary.getLeftOperand());
                    if (varName != null && isFalseLiteral(binary.getRightOperand())) {
                        return varName + " == \\true";
                    }
                }
            }

            return null;
        }

        /**
         * Extract variable name from expression.
         */
        private @Nullable String extractVariableName(@NonNull ExpressionTree expr) {
            if (expr instanceof IdentifierTree) {
                return ((IdentifierTree) expr).getName().toString();
            }

            // Can also be a field access like this.field
            if (expr instanceof MemberSelectTree) {
                MemberSelectTree member = (MemberSelectTree) expr;
                // Only the final identifier is kept, so this.ready and other.ready both yield
                // "ready".
                return member.getIdentifier().toString();
            }

            return null;
        }

        /**
         * Check if expression is a false literal.
         */
        private boolean isFalseLiteral(@NonNull ExpressionTree expr) {
            // Boolean.FALSE.equals rejects null and any non-Boolean literal value without
            // throwing.
            return expr instanceof LiteralTree &&
                   Boolean.FALSE.equals(((LiteralTree) expr).getValue());
        }
    }
}
