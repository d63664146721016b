package io.github.cydebex.javafv.pattern;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ConditionalExpressionTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.DataflowAnalyzer;
import io.github.cydebex.javafv.analyzer.DataflowInfo;
import io.github.cydebex.javafv.analyzer.Definition;
import io.github.cydebex.javafv.analyzer.EffectAnalyzer;
import io.github.cydebex.javafv.analyzer.EffectInfo;
import io.github.cydebex.javafv.analyzer.Interval;
import io.github.cydebex.javafv.analyzer.PreconditionAnalyzer;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;
import io.github.cydebex.javafv.analyzer.RangeAnalyzer;
import io.github.cydebex.javafv.analyzer.RangeInfo;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pattern for in-place array transformations.
 *
 * <p><b>Pattern:</b> {@code for (int i = 0; i < arr.length; i++) { arr[i] = transform(arr[i]); }}
 *
 * <p><b>Example:</b></p>
 * <pre>{@code
 * // Double all elements
 * for (int i = 0; i < arr.length; i++) {
 *     arr[i] = arr[i] * 2;
 * }
 * // Result: ∀j. 0 ≤ j < i → arr[j] = 2 * arr_before[j]
 *
 * // Absolute value
 * for (int i = 0; i < arr.length; i++) {
 *     if (arr[i] < 0) arr[i] = -arr[i];
 * }
 * // Result: ∀j. 0 ≤ j < i → arr[j] ≥ 0
 *
 * // Square all elements
 * for (int i = 0; i < data.length; ++i)
 *     data[i] = data[i] * data[i];
 * }</pre>
 *
 * <p><b>Invariant Template:</b></p>
 * <pre>{@code
 * loop invariant 0 <= i <= arr.length;
 * loop invariant \forall integer j; 0 <= j < i ==> arr[j] == transform(\at(arr[j], Pre));
 * loop invariant \forall integer j; i <= j < arr.length ==> arr[j] == \at(arr[j], Pre);
 * loop assigns arr[*];
 * loop variant arr.length - i;
 * }</pre>
 *
 * <p><b>Supported transformations:</b></p>
 * <ul>
 *   <li>Arithmetic: {@code arr[i] = arr[i] * 2}</li>
 *   <li>Conditional: {@code if (arr[i] < 0) arr[i] = -arr[i]}</li>
 *   <li>Chained operations: {@code arr[i] = arr[i] * 2 + 1}</li>
 * </ul>
 *
 * <p><b>Out of scope:</b> External data sources, non-deterministic transforms, side effects</p>
 */
public final class TransformPattern implements LoopPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransformPattern.class);

    @Override
    public @NonNull String name() {
        return "TransformPattern";
    }

    @Override
    public double match(@NonNull Tree loop, @NonNull AnalysisContext context) {
        // Must be for loop
        if (!(loop instanceof ForLoopTree)) {
            return 0.0;
        }

        ForLoopTree forLoop = (ForLoopTree) loop;

        // Check for simple counter
        if (!hasSimpleCounter(forLoop)) {
            LOGGER.debug("No simple counter found");
            return 0.0;
        }

        // Check for array bounds condition
        if (!hasArrayBoundsCondition(forLoop)) {
            LOGGER.debug("No array bounds condition found");
            return 0.0;
        }

        // Check for in-place transformation pattern
        TransformInfo transformInfo = extractTransformInfo(forLoop);
        if (transformInfo == null) {
            LOGGER.debug("No in-place transformation found");
            return 0.0;
        }

        // The transformed array must be the one bounding the loop
        if (!transformInfo.arrayName.equals(extractArrayVariable(forLoop))) {
            LOGGER.debug("Transformed array does not match loop bound array");
            return 0.0;
        }

        // Calculate base confidence
        double confidence = calculateConfidence(transformInfo);

        // Enhance with dataflow
        confidence = enhanceConfidenceWithDataflow(forLoop, context, confidence);

        // Adjust for preconditions
        confidence = adjustConfidenceForPreconditions(forLoop, context, confidence);

        LOGGER.debug("Transform pattern matched with confidence {}", confidence);
        return confidence;
    }

    /**
     * Adjust confidence based on preconditions of the containing method.
     *
     * <p>Increases confidence when the method has a requires clause stating
     * that the array is non-null.
     *
     * @param forLoop the for loop tree
     * @param context analysis context
     * @param baseConfidence base confidence from pattern matching
     * @return adjusted confidence
     */
    private double adjustConfidenceForPreconditions(
            @NonNull ForLoopTree forLoop,
            @NonNull AnalysisContext context,
            double baseConfidence) {

        double adjustedConfidence = baseConfidence;

        try {
            Tree methodTree = findContainingMethod(forLoop, context);
            if (methodTree == null) {
                return adjustedConfidence;
            }

            // Analyze preconditions
            PreconditionAnalyzer precondAnalyzer = new PreconditionAnalyzer();
            PreconditionInfo precondInfo = precondAnalyzer.analyze(methodTree, context);

            // Check if array has non-null precondition (increases confidence)
            String arrayVar = extractArrayVariable(forLoop);
            // The array name falls back to "arr" when the condition is not of the form x <
            // name.length, so a clause mentioning "arr" can still raise confidence.
            boolean hasNullCheck = precondInfo.getRequiresClauses().stream()
                .anyMatch(clause -> clause.contains(arrayVar) && clause.contains("!= \\null"));

            if (hasNullCheck) {
                // The bonus is clamped at 1.0. A simple-arithmetic match already starts at 1.0 and
                // gains nothing here.
                adjustedConfidence = Math.min(1.0, adjustedConfidence + 0.05);
                LOGGER.debug("Array has null check precondition, increasing confidence");
            }

        } catch (Exception e) {
            // Precondition analysis failure should not break pattern matching
            LOGGER.warn("Precondition analysis failed, using base confidence", e);
        }

        return adjustedConfidence;
    }

    @Override
    public @NonNull PatternMatch generateInvariants(@NonNull Tree loop, @NonNull AnalysisContext context) {
        // The unchecked cast requires match to have returned a nonzero score first. A non-for loop
        // throws ClassCastException.
        ForLoopTree forLoop = (ForLoopTree) loop;

        String counterVar = extractCounterVariable(forLoop);
        String arrayVar = extractArrayVariable(forLoop);
        // The result is null when the body does not match, and it is passed on as non-null.
        // Callers must only invoke this after a successful match.
        TransformInfo transformInfo = extractTransformInfo(forLoop);

        // Only the base confidence is used here, without the dataflow and precondition bonuses
        // applied in match. The two values can therefore differ for the same loop.
        PatternMatch.Builder builder = PatternMatch.builder(name())
            .confidence(calculateConfidence(transformInfo))
            .explanation("In-place array transformation - modifying array elements");

        // Run RangeAnalyzer to get counter bounds
        RangeAnalyzer rangeAnalyzer = new RangeAnalyzer();
        RangeInfo rangeInfo = rangeAnalyzer.analyze(loop, context);
        Interval counterRange = rangeInfo.getRangeFor(counterVar);

        // Bounds invariant
        if (!counterRange.equals(Interval.unbounded()) &&
            !counterRange.isConstant() &&
            counterRange.getHigh() > counterRange.getLow() &&
            counterRange.getHigh() != Long.MAX_VALUE) {

            // Precise bounds from range analysis
            builder.addInvariant(String.format("loop invariant %d <= %s <= %d;",
                counterRange.getLow(), counterVar, counterRange.getHigh()));
        } else {
            // Fallback to generic bounds
            builder.addInvariant(String.format("loop invariant 0 <= %s <= %s.length;", counterVar, arrayVar));
        }

        // Transformation invariant - elements before counter are transformed
        builder.addInvariant(String.format("loop invariant \\forall integer j; 0 <= j < %s ==> %s[j] == transform(\\at(%s[j], Pre));",
            counterVar, arrayVar, arrayVar));

        // Unchanged invariant - elements after counter unchanged
        builder.addInvariant(String.format("loop invariant \\forall integer j; %s <= j < %s.length ==> %s[j] == \\at(%s[j], Pre);",
            counterVar, arrayVar, arrayVar, arrayVar));

        // Run EffectAnalyzer to get actual assigns clause
        EffectAnalyzer effectAnalyzer = new EffectAnalyzer();
        EffectInfo effectInfo = effectAnalyzer.analyze(loop, context);
        String assignsClause = effectInfo.toACSLAssignsClause();

        // A loop with no writes gets no assigns clause at all, rather than an "assigns \nothing"
        // line.
        if (!assignsClause.equals("\\nothing")) {
            builder.addInvariant(String.format("loop assigns %s;", assignsClause));
        }

        // Termination
        builder.addInvariant(String.format("loop variant %s.length - %s;", arrayVar, counterVar));

        return builder.build();
    }

    /**
     * Calculate confidence based on transformation complexity.
     */
    private double calculateConfidence(@NonNull TransformInfo info) {
        return getBaseConfidence(info);
    }

    /**
     * Get base confidence for transformation.
     */
    private double getBaseConfidence(@NonNull TransformInfo info) {
        // Simple arithmetic transformations have highest confidence
        if (info.isSimpleArithmetic()) {
            return 1.0;
        }

        // Conditional transformations with single branch
        if (info.isConditional() && !info.hasMultipleBranches()) {
            return 0.9;
        }

        // Multi-branch conditionals
        if (info.hasMultipleBranches()) {
            return 0.8;
        }

        // Generic transformation
        return 0.7;
    }

    /**
     * Enhance confidence using dataflow analysis.
     */
    private double enhanceConfidenceWithDataflow(
            @NonNull ForLoopTree forLoop,
            @NonNull AnalysisContext context,
            double baseConfidence) {

        double enhancedConfidence = baseConfidence;

        try {
            Tree methodTree = findContainingMethod(forLoop, context);
            if (methodTree == null) {
                LOGGER.debug("Could not find containing method for dataflow analysis");
                return enhancedConfidence;
            }

            DataflowAnalyzer dataflowAnalyzer = new DataflowAnalyzer();
            DataflowInfo dataflowInfo = dataflowAnalyzer.analyze(methodTree, context);

            // Check for clean def-use chains (transform + read pattern)
            String arrayVar = extractArrayVariable(forLoop);
            boolean hasCleanTransform = verifyTransformDefUseChains(dataflowInfo, arrayVar, forLoop);

            if (hasCleanTransform) {
                // The bonus is clamped at 1.0. For example, a single-branch conditional goes from
                // 0.9 to 1.0, and then to 1.0 again after the precondition step, rather than to
                // 1.05.
                enhancedConfidence = Math.min(1.0, enhancedConfidence + 0.1);
                LOGGER.debug("Dataflow confirms transformation pattern, increasing confidence");
            }

        } catch (Exception e) {
            // Dataflow analysis failure should not break pattern matching
            LOGGER.warn("Dataflow analysis failed, using base confidence", e);
        }

        return enhancedConfidence;
    }

    /**
     * Verify that def-use chains show a transformation pattern.
     * Returns true if any definition writes the array.
     */
    private boolean verifyTransformDefUseChains(
            @NonNull DataflowInfo dataflowInfo,
            @NonNull String arrayVar,
            @NonNull ForLoopTree forLoop) {

        Set<Definition> allDefs = dataflowInfo.getAllDefinitions();

        // Look for array element writes
        boolean hasArrayWrites = false;
        for (Definition def : allDefs) {
            // This is a substring test on the variable name, so for array "a" any definition whose
            // name contains "a" counts.
            if (def.getVariableName().contains(arrayVar)) {
                hasArrayWrites = true;
                // Verify write value contains read of same array (transform pattern)
                if (def.hasValue()) {
                    ExpressionTree value = def.getValue().orElse(null);
                    if (value != null && containsArrayRead(value, arrayVar)) {
                        return true;  // Found read-modify-write pattern
                    }
                }
            }
        }

        // Reaching here with writes but no read of the same array still returns true. The method
        // returns false only when no definition name contains the array name.
        return hasArrayWrites;  // At least has writes (transform detected)
    }

    /**
     * Find the method containing this loop.
     * Uses instance comparison (==) because the trees come from the same AST.
     */
    private @Nullable Tree findContainingMethod(
            @NonNull Tree loop,
            @NonNull AnalysisContext context) {

        try {
            CompilationUnitTree cu = context.getCompilationUnit();
            if (cu == null) {
                return null;
            }

            MethodFinder finder = new MethodFinder(loop);
            finder.scan(cu, null);
            return finder.containingMethod;
        } catch (Exception e) {
            LOGGER.debug("findContainingMethod failed", e);
            return null;
        }
    }

    private static final class MethodFinder extends TreeScanner<Void, Void> {
        private final Tree target;
        private MethodTree currentMethod;
        MethodTree containingMethod;

        MethodFinder(Tree target) {
            this.target = target;
        }

        @Override
        public Void visitMethod(MethodTree node, Void unused) {
            // Saving and restoring the enclosing method keeps the answer correct for loops inside
            // local or anonymous class methods nested in another method. Once the inner method
            // ends, the outer one becomes current again.
            MethodTree previous = currentMethod;
            currentMethod = node;
            super.visitMethod(node, unused);
            currentMethod = previous;
            return null;
        }

        @Override
        public Void visitForLoop(ForLoopTree node, Void unused) {
            // Matching is by identity, so the loop must be the very node from this compilation
            // unit. A structurally equal copy never matches and the result stays null.
            if (node == target && currentMethod != null) {
                containingMethod = currentMethod;
            }
            return super.visitForLoop(node, unused);
        }

        @Override
        public Void scan(Tree tree, Void unused) {
            // Checking every scanned node as well as for loops lets the target be found whatever
            // its kind, as long as it sits inside a method. Nodes outside any method never set a
            // result.
            if (tree == target && currentMethod != null) {
                containingMethod = currentMethod;
            }
            return super.scan(tree, unused);
        }
    }

    /**
     * Check if for loop has simple counter (i = 0).
     */
    private boolean hasSimpleCounter(@NonNull ForLoopTree forLoop) {
        if (forLoop.getInitializer().isEmpty()) {
            return false;
        }

        StatementTree init = forLoop.getInitializer().get(0);

        if (!(init instanceof VariableTree)) {
            return false;
        }

        VariableTree var = (VariableTree) init;
        if (var.getInitializer() == null) {
            return false;
        }

        // Must initialize to 0
        if (var.getInitializer() instanceof LiteralTree) {
            LiteralTree lit = (LiteralTree) var.getInitializer();
            // The literal value is boxed, so only an int literal 0 matches. A long 0L yields a
            // Long, which is not equal to Integer 0, and is rejected.
            return Integer.valueOf(0).equals(lit.getValue());
        }

        return false;
    }

    /**
     * Check if for loop has array bounds condition (i < arr.length).
     */
    private boolean hasArrayBoundsCondition(@NonNull ForLoopTree forLoop) {
        ExpressionTree condition = forLoop.getCondition();

        if (!(condition instanceof BinaryTree)) {
            return false;
        }

        BinaryTree binary = (BinaryTree) condition;
        if (binary.getKind() != Tree.Kind.LESS_THAN) {
            return false;
        }

        ExpressionTree right = binary.getRightOperand();
        return right instanceof MemberSelectTree
            && ((MemberSelectTree) right).getIdentifier().toString().equals("length");
    }

    /**
     * Extract transformation information from for loop body.
     */
    private TransformInfo extractTransformInfo(@NonNull ForLoopTree forLoop) {
        StatementTree body = forLoop.getStatement();

        // Look for arr[i] = transform(arr[i]) pattern
        if (body instanceof BlockTree) {
            BlockTree block = (BlockTree) body;
            return analyzeBlockForTransform(block);
        } else if (body instanceof ExpressionStatementTree) {
            return analyzeStatementForTransform(body);
        } else if (body instanceof IfTree) {
            return analyzeConditionalTransform((IfTree) body);
        }

        return null;
    }

    /**
     * Analyze block for transformation pattern.
     */
    private TransformInfo analyzeBlockForTransform(@NonNull BlockTree block) {
        List<? extends StatementTree> statements = block.getStatements();

        if (statements.isEmpty()) {
            return null;
        }

        // Look for transformation in first statement only
        StatementTree firstStmt = statements.get(0);

        // Check for simple assignment
        if (firstStmt instanceof ExpressionStatementTree) {
            TransformInfo info = analyzeStatementForTransform(firstStmt);
            if (info != null) {
                return info;
            }
        }
        // Check for conditional transformation
        else if (firstStmt instanceof IfTree) {
            return analyzeConditionalTransform((IfTree) firstStmt);
        }

        return null;
    }

    /**
     * Analyze statement for transformation pattern.
     */
    private TransformInfo analyzeStatementForTransform(@NonNull StatementTree stmt) {
        if (!(stmt instanceof ExpressionStatementTree)) {
            return null;
        }

        ExpressionTree expr = ((ExpressionStatementTree) stmt).getExpression();

        if (!(expr instanceof AssignmentTree)) {
            return null;
        }

        AssignmentTree assignment = (AssignmentTree) expr;

        // Left side must be an array access
        if (!(assignment.getVariable() instanceof ArrayAccessTree)) {
            return null;
        }

        ArrayAccessTree leftArray = (ArrayAccessTree) assignment.getVariable();
        String leftArrayName = extractArrayName(leftArray);

        // Check if right side references same array (transformation pattern)
        if (!containsArrayRead(assignment.getExpression(), leftArrayName)) {
            return null;
        }

        // Determine if it's simple arithmetic
        boolean isSimple = isSimpleArithmetic(assignment.getExpression());

        // The array name can be "" when the left side is not a plain identifier, such as
        // this.a[i]. That "" also guides the read check above.
        return new TransformInfo(leftArrayName, isSimple, false, false);
    }

    /**
     * Analyze conditional transformation.
     */
    private TransformInfo analyzeConditionalTransform(@NonNull IfTree ifTree) {
        StatementTree thenStmt = ifTree.getThenStatement();

        TransformInfo thenInfo = extractTransformFromBranch(thenStmt);
        if (thenInfo == null) {
            return null;
        }

        // Check for else branch
        boolean hasMultipleBranches = false;
        StatementTree elseStmt = ifTree.getElseStatement();
        if (elseStmt != null) {
            // Any else branch sets the flag, whether or not it transforms the same array. The
            // checks below never change the outcome.
            hasMultipleBranches = true;

            // Check if else also contains transformation
            if (elseStmt instanceof IfTree) {
                TransformInfo elseInfo = analyzeConditionalTransform((IfTree) elseStmt);
                if (elseInfo != null && elseInfo.arrayName.equals(thenInfo.arrayName)) {
                    hasMultipleBranches = true;
                }
            } else {
                TransformInfo elseInfo = extractTransformFromBranch(elseStmt);
                if (elseInfo != null && elseInfo.arrayName.equals(thenInfo.arrayName)) {
                    hasMultipleBranches = true;
                }
            }
        }

        return new TransformInfo(
            thenInfo.arrayName,
            thenInfo.isSimpleArithmetic,
            true,
            hasMultipleBranches
        );
    }

    /**
     * Extract transformation from branch (then/else).
     */
    private TransformInfo extractTransformFromBranch(@NonNull StatementTree branch) {
        if (branch instanceof BlockTree) {
            BlockTree block = (BlockTree) branch;
            if (!block.getStatements().isEmpty()) {
                StatementTree stmt = block.getStatements().get(0);
                TransformInfo info = analyzeStatementForTransform(stmt);
                if (info != null) {
                    return info;
                }
                // This fallback accepts an assignment that does not read the array, such as arr[i]
                // = 0, and marks it as non-arithmetic.
                return analyzeConditionalAssignment(stmt);
            }
        } else if (branch instanceof ExpressionStatementTree) {
            TransformInfo info = analyzeStatementForTransform(branch);
            if (info != null) {
                return info;
            }
            return analyzeConditionalAssignment(branch);
        }
        return null;
    }

    /**
     * Analyze conditional assignment (arr[i] = expr).
     */
    private TransformInfo analyzeConditionalAssignment(@NonNull StatementTree stmt) {
        if (!(stmt instanceof ExpressionStatementTree)) {
            return null;
        }

        ExpressionTree expr = ((ExpressionStatementTree) stmt).getExpression();
        if (!(expr instanceof AssignmentTree)) {
            return null;
        }

        AssignmentTree assignment = (AssignmentTree) expr;
        if (!(assignment.getVariable() instanceof ArrayAccessTree)) {
            return null;
        }

        ArrayAccessTree leftArray = (ArrayAccessTree) assignment.getVariable();
        String leftArrayName = extractArrayName(leftArray);

        // An array write whose right side does not read the array is accepted here, but only
        // inside conditional branches.
        return new TransformInfo(leftArrayName, false, false, false);
    }

    /**
     * Check if expression contains read of array.
     */
    private boolean containsArrayRead(@NonNull ExpressionTree expr, @NonNull String arrayName) {
        if (expr instanceof ArrayAccessTree) {
            ArrayAccessTree arrayAccess = (ArrayAccessTree) expr;
            String name = extractArrayName(arrayAccess);
            return arrayName.equals(name);
        }

        if (expr instanceof BinaryTree) {
            BinaryTree binary = (BinaryTree) expr;
            return containsArrayRead(binary.getLeftOperand(), arrayName)
                || containsArrayRead(binary.getRightOperand(), arrayName);
        }

        if (expr instanceof UnaryTree) {
            UnaryTree unary = (UnaryTree) expr;
            return containsArrayRead(unary.getExpression(), arrayName);
        }

        if (expr instanceof ParenthesizedTree) {
            ParenthesizedTree paren = (ParenthesizedTree) expr;
            return containsArrayRead(paren.getExpression(), arrayName);
        }

        if (expr instanceof ConditionalExpressionTree) {
            ConditionalExpressionTree ternary = (ConditionalExpressionTree) expr;
            return containsArrayRead(ternary.getTrueExpression(), arrayName)
                || containsArrayRead(ternary.getFalseExpression(), arrayName);
        }

        if (expr instanceof IdentifierTree) {
            // A bare identifier equal to the array name counts as a read, so an expression like
            // a.length does not match but a passed as a whole does.
            return arrayName.equals(((IdentifierTree) expr).getName().toString());
        }

        // Method calls, casts and other forms are not descended into. For example, arr[i] =
        // f(arr[i]) finds no read and is rejected.
        return false;
    }

    /**
     * Check if expression is simple arithmetic.
     */
    private boolean isSimpleArithmetic(@NonNull ExpressionTree expr) {
        if (expr instanceof BinaryTree) {
            BinaryTree binary = (BinaryTree) expr;
            Tree.Kind kind = binary.getKind();
            // Only the top-level operator is inspected. For example, arr[i] * 2 + 1 is simple
            // because its root is PLUS, whatever the operands are.
            return kind == Tree.Kind.PLUS
                || kind == Tree.Kind.MINUS
                || kind == Tree.Kind.MULTIPLY
                || kind == Tree.Kind.DIVIDE
                || kind == Tree.Kind.REMAINDER;
        }

        if (expr instanceof UnaryTree) {
            UnaryTree unary = (UnaryTree) expr;
            return unary.getKind() == Tree.Kind.UNARY_MINUS
                || unary.getKind() == Tree.Kind.UNARY_PLUS;
        }

        if (expr instanceof ArrayAccessTree) {
            // A bare copy such as arr[i] = arr[i] counts as simple arithmetic.
            return true;
        }

        return false;
    }

    /**
     * Extract counter variable from for loop.
     */
    private @NonNull String extractCounterVariable(@NonNull ForLoopTree forLoop) {
        if (!forLoop.getInitializer().isEmpty()) {
            StatementTree init = forLoop.getInitializer().get(0);
            if (init instanceof VariableTree) {
                return ((VariableTree) init).getName().toString();
            }
        }
        // This fallback name is used only when the first initializer is not a declaration. match
        // rejects such loops before this is reached.
        return "i";
    }

    /**
     * Extract array variable from for loop condition.
     */
    private @NonNull String extractArrayVariable(@NonNull ForLoopTree forLoop) {
        ExpressionTree condition = forLoop.getCondition();
        if (condition instanceof BinaryTree) {
            BinaryTree binary = (BinaryTree) condition;
            ExpressionTree right = binary.getRightOperand();

            if (right instanceof MemberSelectTree) {
                MemberSelectTree memberSelect = (MemberSelectTree) right;
                ExpressionTree expr = memberSelect.getExpression();
                if (expr instanceof IdentifierTree) {
                    return ((IdentifierTree) expr).getName().toString();
                }
            }
        }
        // This fallback is used when the bound is not identifier.length, for example
        // this.a.length. match then accepts the loop only if the body writes a plain array named "arr".
        return "arr";
    }

    /**
     * Extract array name from array access.
     */
    private @NonNull String extractArrayName(@NonNull ArrayAccessTree arrayAccess) {
        ExpressionTree arrayExpr = arrayAccess.getExpression();

        if (arrayExpr instanceof IdentifierTree) {
            return ((IdentifierTree) arrayExpr).getName().toString();
        }

        // Returns "" for qualified or computed array expressions. Two such accesses compare equal
        // as names.
        return "";
    }

    /**
     * Helper class to hold transformation information.
     */
    private static final class TransformInfo {
        private final String arrayName;
        private final boolean isSimpleArithmetic;
        private final boolean isConditional;
        private final boolean hasMultipleBranches;

        TransformInfo(@NonNull String arrayName, boolean isSimpleArithmetic,
                     boolean isConditional, boolean hasMultipleBranches) {
            this.arrayName = arrayName;
            this.isSimpleArithmetic = isSimpleArithmetic;
            this.isConditional = isConditional;
            this.hasMultipleBranches = hasMultipleBranches;
        }

        boolean isSimpleArithmetic() {
            // The simple flag only applies to unconditional assignments. Conditional infos carry
            // the then-branch flag, but it is masked out here.
            return isSimpleArithmetic && !isConditional;
        }

        boolean isConditional() {
            return isConditional;
        }

        boolean hasMultipleBranches() {
            return hasMultipleBranches;
        }
    }
}
