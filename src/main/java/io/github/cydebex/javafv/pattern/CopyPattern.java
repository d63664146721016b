package io.github.cydebex.javafv.pattern;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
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

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects array copy loops and generates copy-specific loop invariants.
 *
 * <p><strong>Copy Pattern:</strong> Array elements copied from source to destination
 *
 * <p><strong>Example Pattern:</strong></p>
 * <pre>
 * for (int i = 0; i < src.length; i++) {
 *     dest[i] = src[i];
 * }
 * </pre>
 *
 * <p><strong>ACSL Loop Contract Example:</strong></p>
 * <pre>
 * /{@code *}@
 *   @ requires src.length &lt;= dest.length;    // Copy source smaller/equal to dest
 *   @ loop invariant 0 &lt;= i &lt;= src.length;  // Loop progression
 *   @ loop invariant \forall integer j; 0 &lt;= j &lt; i ==>
 *   @                dest[j] == src[j];        // Already copied prefix
 *   @ loop invariant \forall integer j; src.length &lt;= j &lt; dest.length ==>
 *   @                dest[j] == \at(dest[j], Pre); // Rest of dest unchanged
 *   @ loop assigns ...;                         // From effect analysis
 *   @ loop variant src.length - i;              // Termination
 *   @*{@literal /}
 * </pre>
 *
 * <p><strong>Key Characteristics:</strong></p>
 * <ul>
 *   <li>Simple counter loop (i from 0 to N)</li>
 *   <li>Array read from source</li>
 *   <li>Array write to destination</li>
 *   <li>No modification of source array</li>
 * </ul>
 *
 * <p><strong>Detection Algorithm:</strong></p>
 * <ol>
 *   <li>Check for simple counter pattern (i initialized to 0)</li>
 *   <li>Check for loop condition (i &lt; source.length)</li>
 *   <li>Check for array assignment (dest[i] = src[i])</li>
 *   <li>Lower confidence if the source appears modified</li>
 * </ol>
 *
 * @see LoopPattern
 * @see AccumulatorPattern
 */
public final class CopyPattern implements LoopPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(CopyPattern.class);

    /**
     * Returns the pattern name.
     *
     * @return "CopyPattern"
     */
    @Override
    public @NonNull String name() {
        return "CopyPattern";
    }

    /**
     * Detects array copy loops based on syntactic structure and dataflow analysis.
     *
     * <p><strong>Algorithm:</strong></p>
     * <ol>
     *   <li>Verify simple counter pattern</li>
     *   <li>Verify array bounds condition</li>
     *   <li>Verify array assignment (dest[i] = src[i])</li>
     *   <li>Use DataflowAnalyzer for stricter def-use chain verification</li>
     *   <li>Use PreconditionAnalyzer to look for null checks and size constraints</li>
     * </ol>
     *
     * @param loop the loop tree to analyze (must be ForLoopTree)
     * @param context analysis context
     * @return confidence (0.7-1.0 if copy pattern detected, 0.0 otherwise)
     */
    @Override
    public double match(@NonNull Tree loop, @NonNull AnalysisContext context) {
        // Step 1: Verify for loop
        if (!(loop instanceof ForLoopTree)) {
            return 0.0;
        }
        // The cast is safe only because of the instanceof check above; generateInvariants casts
        // without any check.
        ForLoopTree forLoop = (ForLoopTree) loop;

        // Step 2: Check simple counter pattern
        if (!hasSimpleCounter(forLoop)) {
            LOGGER.debug("No simple counter found");
            return 0.0;
        }

        // Step 3: Check array bounds condition
        if (!hasArrayBoundsCondition(forLoop)) {
            LOGGER.debug("No array bounds condition found");
            return 0.0;
        }

        // Step 4: Check array assignment
        if (!hasArrayCopy(forLoop)) {
            LOGGER.debug("No array copy pattern found");
            return 0.0;
        }

        // Step 5: Calculate confidence with dataflow analysis
        double confidence = calculateConfidenceWithDataflow(forLoop, context);

        // Step 6: Adjust confidence based on precondition analysis
        confidence = adjustConfidenceForPreconditions(forLoop, context, confidence);

        // Only loops that passed all three syntactic gates reach here, so the result lies in [0.7,
        // 1.0]: dataflow scoring floors at 0.7 and each precondition bonus is capped at 1.0.
        LOGGER.debug("Copy pattern matched with confidence {}", confidence);
        return confidence;
    }

    /**
     * Adjusts confidence based on precondition analysis.
     *
     * <p>Higher confidence if:
     * <ul>
     *   <li>Both arrays are checked for null in precondition</li>
     *   <li>A precondition mentions both array lengths</li>
     * </ul>
     *
     * @param forLoop the for loop to analyze
     * @param context analysis context
     * @param baseConfidence base confidence before precondition adjustment
     * @return adjusted confidence
     */
    private double adjustConfidenceForPreconditions(
            @NonNull ForLoopTree forLoop,
            @NonNull AnalysisContext context,
            double baseConfidence) {

        double adjustedConfidence = baseConfidence;

        try {
            // Find the method containing this loop
            Tree methodTree = findContainingMethod(forLoop, context);
            if (methodTree == null) {
                return adjustedConfidence;
            }

            // Run PreconditionAnalyzer
            PreconditionAnalyzer precondAnalyzer = new PreconditionAnalyzer();
            PreconditionInfo precondInfo = precondAnalyzer.analyze(methodTree, context);

            // Extract array names
            String srcArray = extractSourceArray(forLoop);
            String destArray = extractDestArray(forLoop);

            // Increase confidence if both arrays have null checks
            boolean srcHasNullCheck = precondInfo.getRequiresClauses().stream()
                    .anyMatch(clause -> clause.contains(srcArray) && clause.contains("!= \\null"));
            boolean destHasNullCheck = precondInfo.getRequiresClauses().stream()
                    .anyMatch(clause -> clause.contains(destArray) && clause.contains("!= \\null"));

            if (srcHasNullCheck && destHasNullCheck) {
                // The two +0.05 bonuses are independent. Example: a base of 0.9 with both present
                // gives 1.0.
                adjustedConfidence = Math.min(1.0, adjustedConfidence + 0.05);
                LOGGER.debug("Both arrays have null check preconditions, increasing confidence");
            }

            // Check for size constraints mentioning both lengths
            boolean hasSizeCheck = precondInfo.getRequiresClauses().stream()
                    .anyMatch(clause -> clause.contains(srcArray + ".length") && clause.contains(destArray + ".length"));

            if (hasSizeCheck) {
                adjustedConfidence = Math.min(1.0, adjustedConfidence + 0.05);
                LOGGER.debug("Arrays have size compatibility precondition, increasing confidence");
            }

        } catch (Exception e) {
            LOGGER.warn("Precondition analysis failed, using base confidence", e);
        }

        return adjustedConfidence;
    }

    /**
     * Calculates confidence using dataflow analysis.
     *
     * <p>Higher confidence if:
     * <ul>
     *   <li>Destination array has definitions</li>
     *   <li>Source array has no definitions</li>
     * </ul>
     *
     * <p>Base confidence: 1.0 (assuming syntactic pattern is correct)
     * <ul>
     *   <li>-0.2 if destination array has no definitions</li>
     *   <li>-0.1 if source array is modified (shouldn't be for copy)</li>
     *   <li>Minimum confidence: 0.7 (even with dataflow issues)</li>
     * </ul>
     *
     * @param forLoop the for loop to analyze
     * @param context analysis context
     * @return confidence (0.7-1.0)
     */
    private double calculateConfidenceWithDataflow(@NonNull ForLoopTree forLoop, @NonNull AnalysisContext context) {
        double baseConfidence = 1.0;

        try {
            // Find the method containing this loop
            Tree methodTree = findContainingMethod(forLoop, context);
            // Without a containing method the full 1.0 is returned, with no dataflow penalties
            // applied.
            if (methodTree == null) {
                LOGGER.debug("Could not find containing method for dataflow analysis");
                return baseConfidence;
            }

            // Run DataflowAnalyzer
            DataflowAnalyzer dataflowAnalyzer = new DataflowAnalyzer();
            DataflowInfo dataflowInfo = dataflowAnalyzer.analyze(methodTree, context);

            // Extract array names
            String srcArray = extractSourceArray(forLoop);
            String destArray = extractDestArray(forLoop);

            // Check that the destination array is written
            boolean hasCleanDefUse = verifyArrayDefUseChains(dataflowInfo, srcArray, destArray, forLoop);
            if (!hasCleanDefUse) {
                // Both penalties together give 1.0 - 0.2 - 0.1 = 0.7, which equals the floor, so
                // the floor below only matters if more penalties are added.
                baseConfidence -= 0.2;
                LOGGER.debug("Arrays have complex def-use chains, reducing confidence");
            }

            // Check if source array is modified in the method (shouldn't be for copy pattern)
            boolean srcReadOnly = verifyReadOnly(dataflowInfo, srcArray, forLoop);
            if (!srcReadOnly) {
                baseConfidence -= 0.1;
                LOGGER.debug("Source array is modified, reducing confidence");
            }

            // Ensure minimum confidence is maintained
            baseConfidence = Math.max(0.7, baseConfidence);

        } catch (Exception e) {
            LOGGER.warn("Dataflow analysis failed, using base confidence", e);
        }

        return baseConfidence;
    }

    /**
     * Verifies def-use chains for array variables.
     *
     * <p>Checks that the destination array has at least one definition (dest[i] = ...).
     *
     * @param dataflowInfo dataflow analysis results
     * @param srcArray source array name
     * @param destArray destination array name
     * @param forLoop the for loop to analyze
     * @return true if def-use chains are clean, false otherwise
     */
    private boolean verifyArrayDefUseChains(
            @NonNull DataflowInfo dataflowInfo,
            @NonNull String srcArray,
            @NonNull String destArray,
            @NonNull ForLoopTree forLoop) {

        // Check that destination array has definitions
        java.util.Set<Definition> allDefs = dataflowInfo.getAllDefinitions();

        boolean hasDestWrites = false;
        for (Definition def : allDefs) {
            // Substring match: any definition whose variable name contains destArray counts,
            // including unrelated variables such as "destCount" for "dest".
            if (def.getVariableName().contains(destArray)) {
                hasDestWrites = true;
                break;
            }
        }

        // Clean if destination has writes
        return hasDestWrites;
    }

    /**
     * Verifies that an array is read-only.
     *
     * @param dataflowInfo dataflow analysis results
     * @param arrayName the array to check
     * @param forLoop the for loop to analyze
     * @return true if array is read-only, false if modified
     */
    private boolean verifyReadOnly(
            @NonNull DataflowInfo dataflowInfo,
            @NonNull String arrayName,
            @NonNull ForLoopTree forLoop) {

        // Check for definitions of the array
        java.util.Set<Definition> allDefs = dataflowInfo.getAllDefinitions();

        for (Definition def : allDefs) {
            if (def.getVariableName().contains(arrayName)) {
                return false; // Array is modified
            }
        }

        return true; // Array is read-only
    }

    /**
     * Finds the method tree that contains the given statement.
     *
     * @param loop the loop to find method for
     * @param context analysis context
     * @return the containing method tree, or null if not found
     */
    private @Nullable Tree findContainingMethod(@NonNull Tree loop, @NonNull AnalysisContext context) {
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

    /**
     * AST scanner to find the method containing a specific statement.
     */
    private static final class MethodFinder extends TreeScanner<Void, Void> {
        private final Tree target;
        private MethodTree currentMethod;
        MethodTree containingMethod;

        MethodFinder(Tree target) {
            this.target = target;
        }

        @Override
        public Void visitMethod(MethodTree node, Void unused) {
            MethodTree previous = currentMethod;
            // Saving and restoring the outer method keeps the attribution correct for methods
            // inside local or anonymous classes.
            currentMethod = node;
            super.visitMethod(node, unused);
            currentMethod = previous;
            return null;
        }

        @Override
        public Void visitForLoop(ForLoopTree node, Void unused) {
            // Matches by reference identity, so the target must be a node from this same
            // compilation unit's tree, not a copy.
            if (node == target && currentMethod != null) {
                containingMethod = currentMethod;
            }
            return super.visitForLoop(node, unused);
        }

        @Override
        public Void scan(Tree tree, Void unused) {
            // Checks every scanned node, so a target that is not a for loop is still attributed to
            // its method; when nested methods enclose the target, the innermost one wins.
            if (tree == target && currentMethod != null) {
                containingMethod = currentMethod;
            }
            return super.scan(tree, unused);
        }
    }

    /**
     * Generates ACSL loop contracts for array copy loops.
     *
     * <p><strong>Generated Annotations:</strong></p>
     * <ul>
     *   <li>Precondition: src.length &lt;= dest.length</li>
     *   <li>Loop bounds: 0 &lt;= i &lt;= src.length (or the inferred constant bound)</li>
     *   <li>Loop invariant: \forall integer j; 0 &lt;= j &lt; i ==> dest[j] == src[j]</li>
     *   <li>Loop invariant: \forall integer j; src.length &lt;= j &lt; dest.length ==> dest[j] == \at(dest[j], Pre)</li>
     *   <li>Loop assigns: from effect analysis</li>
     *   <li>Termination: src.length - i</li>
     * </ul>
     *
     * @param loop the loop to generate invariants for
     * @param context analysis context
     * @return PatternMatch with ACSL invariants
     */
    @Override
    public @NonNull PatternMatch generateInvariants(@NonNull Tree loop, @NonNull AnalysisContext context) {
        // Unchecked cast: callers must pass a ForLoopTree, or this throws ClassCastException. The
        // syntactic checks from match() are not repeated, so names fall back to "i", "src" and
        // "dest" when extraction fails.
        ForLoopTree forLoop = (ForLoopTree) loop;

        // Extract loop variables
        String counterVar = extractCounterVariable(forLoop);
        String srcArray = extractSourceArray(forLoop);
        String destArray = extractDestArray(forLoop);

        // Array whose length bounds the loop condition (defaults to the source array)
        String boundArray = srcArray;
        ExpressionTree condition = forLoop.getCondition();
        if (condition instanceof BinaryTree
                && ((BinaryTree) condition).getRightOperand() instanceof MemberSelectTree) {
            ExpressionTree boundExpr = ((MemberSelectTree) ((BinaryTree) condition).getRightOperand()).getExpression();
            if (boundExpr instanceof IdentifierTree) {
                boundArray = ((IdentifierTree) boundExpr).getName().toString();
            }
        }

        // Build invariant
        PatternMatch.Builder builder = PatternMatch.builder(name())
                .confidence(1.0)
                .explanation("Array copy pattern - copying elements from source to destination");

        // Use RangeAnalyzer to infer loop bounds
        RangeAnalyzer rangeAnalyzer = new RangeAnalyzer();
        RangeInfo rangeInfo = rangeAnalyzer.analyze(forLoop, context);
        Interval counterRange = rangeInfo.getRangeFor(counterVar);

        // Precondition: src.length <= dest.length
        builder.addInvariant(String.format("requires %s.length <= %s.length;", srcArray, destArray));

        // Loop invariant: bounds - use inferred range if available
        if (counterRange.isConstant()) {
            // Use inferred constant bounds
            builder.addInvariant(String.format("loop invariant 0 <= %s <= %d;", counterVar, counterRange.getHigh()));
        } else {
            // Fall back to generic bounds
            builder.addInvariant(String.format("loop invariant 0 <= %s <= %s.length;", counterVar, boundArray));
        }

        // Loop invariant: prefix copied
        builder.addInvariant(String.format("loop invariant \\forall integer j; 0 <= j < %s ==> %s[j] == %s[j];",
                                           counterVar, destArray, srcArray));

        // Loop invariant: suffix unchanged
        builder.addInvariant(String.format("loop invariant \\forall integer j; %s.length <= j < %s.length ==> %s[j] == \\at(%s[j], Pre);",
                                           srcArray, destArray, destArray, destArray));

        // Use EffectAnalyzer for accurate loop assigns clause
        EffectAnalyzer effectAnalyzer = new EffectAnalyzer();
        EffectInfo effects = effectAnalyzer.analyze(forLoop, context);
        String assignsClause = effects.toACSLAssignsClause();
        // The assigns clause is wrapped here, so the effect analyzer's output must not already
        // contain "loop assigns" or a trailing semicolon.
        builder.addInvariant(String.format("loop assigns %s;", assignsClause));

        // Loop variant: termination
        builder.addInvariant(String.format("loop variant %s.length - %s;", boundArray, counterVar));

        return builder.build();
    }

    /**
     * Checks if the loop initializes a counter variable to 0.
     *
     * @param forLoop the for loop to check
     * @return true if simple counter found, false otherwise
     */
    private boolean hasSimpleCounter(@NonNull ForLoopTree forLoop) {
        // Only the first initializer is examined; in "for (int i = 0, j = 5; ...)" only i is
        // checked.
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

        // Check if initialized to 0
        if (var.getInitializer() instanceof LiteralTree) {
            LiteralTree lit = (LiteralTree) var.getInitializer();
            // Only an Integer literal 0 qualifies; "0L", "0.0" or a char are rejected because
            // their boxed types differ.
            return Integer.valueOf(0).equals(lit.getValue());
        }

        return false;
    }

    /**
     * Checks if the loop condition checks against array length.
     *
     * @param forLoop the for loop to check
     * @return true if array bounds check found, false otherwise
     */
    private boolean hasArrayBoundsCondition(@NonNull ForLoopTree forLoop) {
        ExpressionTree condition = forLoop.getCondition();
        if (!(condition instanceof BinaryTree)) {
            return false;
        }

        BinaryTree binary = (BinaryTree) condition;
        // Only a strict "<" qualifies; "<=" or a reversed "length > i" is rejected.
        if (binary.getKind() != Tree.Kind.LESS_THAN) {
            return false;
        }

        // Right side should be array.length
        ExpressionTree right = binary.getRightOperand();
        // Any ".length" member select passes; the left operand is not checked against the counter,
        // and the array is not checked against the source.
        return right instanceof MemberSelectTree &&
               ((MemberSelectTree) right).getIdentifier().toString().equals("length");
    }

    /**
     * Checks if the loop body contains array copy pattern (dest[i] = src[i]).
     *
     * @param forLoop the for loop to check
     * @return true if array copy found, false otherwise
     */
    private boolean hasArrayCopy(@NonNull ForLoopTree forLoop) {
        StatementTree body = forLoop.getStatement();

        // Check if body is a block with single statement
        if (body instanceof BlockTree) {
            BlockTree block = (BlockTree) body;
            // Exactly one statement is required, so an empty block and a multi-statement body are
            // both rejected.
            if (block.getStatements().size() != 1) {
                return false;
            }
            return isArrayAssignment(block.getStatements().get(0));
        }

        // Check if body itself is the assignment
        return isArrayAssignment(body);
    }

    /**
     * Checks if a statement is an array assignment (arr[i] = arr2[i]).
     *
     * @param tree the statement to check
     * @return true if array assignment, false otherwise
     */
    private boolean isArrayAssignment(@NonNull Tree tree) {
        if (!(tree instanceof ExpressionStatementTree)) {
            return false;
        }

        ExpressionStatementTree exprStmt = (ExpressionStatementTree) tree;
        ExpressionTree expr = exprStmt.getExpression();

        if (!(expr instanceof AssignmentTree)) {
            return false;
        }

        AssignmentTree assignment = (AssignmentTree) expr;

        // Left side should be array access
        return assignment.getVariable() instanceof ArrayAccessTree &&
               // Right side should be array access
               assignment.getExpression() instanceof ArrayAccessTree;
    }

    /**
     * Extracts the loop counter variable name.
     *
     * @param forLoop the for loop
     * @return counter variable name (e.g., "i")
     */
    private @NonNull String extractCounterVariable(@NonNull ForLoopTree forLoop) {
        if (!forLoop.getInitializer().isEmpty()) {
            StatementTree init = forLoop.getInitializer().get(0);
            if (init instanceof VariableTree) {
                return ((VariableTree) init).getName().toString();
            }
        }
        // Default used when the first initializer is not a declaration, such as "for (i = 0;
        // ...)".
        return "i";
    }

    /**
     * Extracts the source array name.
     *
     * @param forLoop the for loop
     * @return source array name (e.g., "src")
     */
    private @NonNull String extractSourceArray(@NonNull ForLoopTree forLoop) {
        StatementTree body = forLoop.getStatement();
        // get(0) throws IndexOutOfBoundsException for an empty block; callers rely on hasArrayCopy
        // having passed first.
        StatementTree stmt = body instanceof BlockTree ?
                             ((BlockTree) body).getStatements().get(0) : body;

        if (stmt instanceof ExpressionStatementTree) {
            ExpressionStatementTree exprStmt = (ExpressionStatementTree) stmt;
            if (exprStmt.getExpression() instanceof AssignmentTree) {
                AssignmentTree assignment = (AssignmentTree) exprStmt.getExpression();
                if (assignment.getExpression() instanceof ArrayAccessTree) {
                    ArrayAccessTree arrayAccess = (ArrayAccessTree) assignment.getExpression();
                    // A qualified array such as "this.src[i]" is not an IdentifierTree, so the
                    // fallback "src" is returned.
                    if (arrayAccess.getExpression() instanceof IdentifierTree) {
                        return ((IdentifierTree) arrayAccess.getExpression()).getName().toString();
                    }
                }
            }
        }
        return "src";
    }

    /**
     * Extracts the destination array name.
     *
     * @param forLoop the for loop
     * @return destination array name (e.g., "dest")
     */
    private @NonNull String extractDestArray(@NonNull ForLoopTree forLoop) {
        StatementTree body = forLoop.getStatement();
        StatementTree stmt = body instanceof BlockTree ?
                             ((BlockTree) body).getStatements().get(0) : body;

        if (stmt instanceof ExpressionStatementTree) {
            ExpressionStatementTree exprStmt = (ExpressionStatementTree) stmt;
            if (exprStmt.getExpression() instanceof AssignmentTree) {
                AssignmentTree assignment = (AssignmentTree) exprStmt.getExpression();
                if (assignment.getVariable() instanceof ArrayAccessTree) {
                    ArrayAccessTree arrayAccess = (ArrayAccessTree) assignment.getVariable();
                    // A qualified or nested destination like "obj.dest[i]" or "m[i][j]" falls back
                    // to "dest".
                    if (arrayAccess.getExpression() instanceof IdentifierTree) {
                        return ((IdentifierTree) arrayAccess.getExpression()).getName().toString();
                    }
                }
            }
        }
        return "dest";
    }
}
