package io.github.cydebex.javafv.pattern;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.BreakTree;
import com.sun.source.tree.CompilationUnitTree;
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
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.DataflowAnalyzer;
import io.github.cydebex.javafv.analyzer.DataflowInfo;
import io.github.cydebex.javafv.analyzer.Definition;
import io.github.cydebex.javafv.analyzer.EffectAnalyzer;
import io.github.cydebex.javafv.analyzer.EffectInfo;
import io.github.cydebex.javafv.analyzer.PreconditionAnalyzer;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Linear Search Pattern.
 *
 * Matches loops following the canonical linear search idiom:
 * -> for (int i = 0; i < arr.length; i++) {
 * ->   if (arr[i] == key) {
 * ->     result = i;
 * ->     break;
 * ->   }
 * -> }
 *
 * Generates invariants that specify:
 * -> - Behavior when element is found (returns valid index)
 * -> - Behavior when element is not found (returns -1)
 *
 */
public final class SearchPattern implements LoopPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(SearchPattern.class);

    @Override
    public @NonNull String name() {
        return "SearchPattern";
    }

    /**
     * Match a loop against the linear search pattern with dataflow verification.
     *
     * <p>The match includes three checks:
     * <ol>
     *   <li>Structural pattern matching (AST topology)</li>
     *   <li>Result variable def-use chain verification (dataflow)</li>
     *   <li>Result variable initialization verification (dataflow)</li>
     * </ol>
     *
     * <p>Confidence is adjusted based on dataflow analysis results:
     * <ul>
     *   <li>Clean def-use chains: confidence maintained at high level</li>
     *   <li>Complex def-use chains: confidence reduced (not below 0.7)</li>
     *   <li>Poor initialization: confidence further reduced</li>
     * </ul>
     *
     * <p>Dataflow analysis failures do not fail the match - the pattern still matches
     * based on structure alone, with the base confidence.
     *
     * @param loop the loop AST node to match
     * @param context the analysis context
     * @return confidence score (0.0 if no match, 0.7-1.0 if matches)
     */
    @Override
    public double match(@NonNull Tree loop, @NonNull AnalysisContext context) {
        // Must be a for loop
        if (!(loop instanceof ForLoopTree)) {
            return 0.0;
        }

        ForLoopTree forLoop = (ForLoopTree) loop;

        // Check for simple counter: for (int i = 0; ...; i++)
        if (!hasSimpleCounter(forLoop)) {
            LOGGER.debug("No simple counter found");
            return 0.0;
        }

        // Check for array bounds condition: i < arr.length
        if (!hasArrayBoundsCondition(forLoop)) {
            LOGGER.debug("No array bounds condition found");
            return 0.0;
        }

        // Check for search pattern: if (arr[i] == key) break
        if (!hasSearchPattern(forLoop)) {
            LOGGER.debug("No search pattern found");
            return 0.0;
        }

        // Enhance confidence using dataflow and precondition analysis
        double confidence = calculateConfidenceWithDataflow(forLoop, context);
        confidence = adjustConfidenceForPreconditions(forLoop, context, confidence);

        LOGGER.debug("Search pattern matched with confidence {}", confidence);
        return confidence;
    }

    /**
     * Adjust confidence based on precondition analysis.
     *
     * <p>If the method has precondition: requires arr != null
     * -> increase confidence (better verification potential).
     *
     * <p>Precondition analysis failures do not fail the match.
     *
     * @param forLoop the for loop to adjust confidence for
     * @param context the analysis context
     * @param baseConfidence the base confidence score
     * @return adjusted confidence score
     */
    private double adjustConfidenceForPreconditions(
            @NonNull ForLoopTree forLoop,
            @NonNull AnalysisContext context,
            double baseConfidence) {

        // Any exception below falls back to this unchanged value, so precondition problems never
        // lower confidence.
        double adjustedConfidence = baseConfidence;

        try {
            // Find containing method
            Tree methodTree = findContainingMethod(forLoop, context);
            if (methodTree == null) {
                return adjustedConfidence;
            }

            // Analyze preconditions
            PreconditionAnalyzer precondAnalyzer = new PreconditionAnalyzer();
            PreconditionInfo precondInfo = precondAnalyzer.analyze(methodTree, context);

            // Extract array variable name
            String arrayVar = extractArrayVariable(forLoop);

            // Check if array has null check in precondition
            boolean hasNullCheck = precondInfo.getRequiresClauses().stream()
                .anyMatch(clause -> clause.contains(arrayVar) && clause.contains("!= \\null"));

            if (hasNullCheck) {
                // Capped at 1.0, so with clean dataflow (1.0) the bonus has no effect; it only
                // raises reduced scores, e.g. 0.7 becomes 0.75 and 0.9 becomes 0.95.
                adjustedConfidence = Math.min(1.0, adjustedConfidence + 0.05);
                LOGGER.debug("Array has null check precondition, increasing confidence");
            }

        } catch (Exception e) {
            LOGGER.warn("Precondition analysis failed, using base confidence", e);
        }

        return adjustedConfidence;
    }

    /**
     * Calculate confidence for linear search pattern based on dataflow verification.
     *
     * <p>Runs DataflowAnalyzer on the containing method and verifies:
     * <ol>
     *   <li>Result variable def-use chains are clean (at least 2 of: pre-loop def, in-loop def, post-loop use)</li>
     *   <li>Result variable is initialized to sentinel value (-1)</li>
     * </ol>
     *
     * @param forLoop the for loop to analyze
     * @param context the analysis context
     * @return confidence score (0.7-1.0 based on dataflow quality)
     */
    private double calculateConfidenceWithDataflow(@NonNull ForLoopTree forLoop,
                                                   @NonNull AnalysisContext context) {
        // Starts at full confidence. Both penalties together give 1.0 - 0.2 - 0.1 = 0.7, which
        // already equals the floor, so the max below only matters if penalties are raised.
        double baseConfidence = 1.0;

        try {
            // Find containing method
            Tree methodTree = findContainingMethod(forLoop, context);
            if (methodTree == null) {
                LOGGER.debug("Could not find containing method for dataflow analysis");
                return baseConfidence;
            }

            // Run dataflow analysis on the method
            DataflowAnalyzer dataflowAnalyzer = new DataflowAnalyzer();
            DataflowInfo dataflowInfo = dataflowAnalyzer.analyze(methodTree, context);

            // Extract result variable name
            String resultVar = extractResultVariable(forLoop);

            // Extract array variable name
            extractArrayVariable(forLoop);

            // Check def-use chain quality
            boolean hasCleanDefUse = verifyResultDefUseChains(dataflowInfo, resultVar, forLoop);
            if (!hasCleanDefUse) {
                // A missing, unreadable or wrong result variable (including the "index" fallback)
                // usually lands here and in the init check below, since no definitions match the
                // name.
                baseConfidence -= 0.2;
                LOGGER.debug("Result variable has complex def-use chains, reducing confidence");
            }

            // Check result variable initialization to -1
            boolean hasProperInit = verifyResultInitialization(dataflowInfo, resultVar);
            if (!hasProperInit) {
                baseConfidence -= 0.1;
                LOGGER.debug("Result variable not initialized to sentinel value, reducing confidence");
            }

            // Ensure confidence doesn't go below minimum threshold
            baseConfidence = Math.max(0.7, baseConfidence);

        } catch (Exception e) {
            // Exceptions from analysis fall back to whatever was accumulated so far, possibly
            // already reduced but not yet floored; with these penalties that is still at least
            // 0.7.
            LOGGER.warn("Dataflow analysis failed, using base confidence", e);
        }

        return baseConfidence;
    }

    /**
     * Verify that result variable has clean def-use chains.
     *
     * <p>Expected pattern:
     * -> Definition 1 (pre-loop): result = -1 (inside method, before loop)
     * -> Definition 2 (in-loop): result = index (inside loop, in if-statement)
     * -> Uses: after loop, in return statement
     *
     * @param dataflowInfo dataflow analysis results
     * @param resultVar result variable name
     * @param forLoop the for loop tree
     * @return true if def-use chains are clean (at least 2 of 3 conditions met), false otherwise
     */
    private boolean verifyResultDefUseChains(@NonNull DataflowInfo dataflowInfo,
                                            @NonNull String resultVar,
                                            @NonNull ForLoopTree forLoop) {
        Set<Definition> allDefs = dataflowInfo.getAllDefinitions();

        boolean hasPreLoopDef = false;
        boolean hasInLoopDef = false;
        boolean hasPostLoopUse = false;

        // Check for definitions
        for (Definition def : allDefs) {
            if (def.getVariableName().equals(resultVar)) {
                Tree location = def.getLocation();

                // Check if definition is inside the loop
                if (isInsideTree(location, forLoop.getStatement())) {
                    hasInLoopDef = true;
                    LOGGER.debug("Found in-loop definition of '{}'", resultVar);
                } else {
                    // Pre-loop definition (should be present)
                    hasPreLoopDef = true;
                    LOGGER.debug("Found pre-loop definition of '{}'", resultVar);
                }
            }
        }

        // Check for uses outside the loop
        for (Definition def : allDefs) {
            if (def.getVariableName().equals(resultVar)) {
                // Uses are gathered per definition; the first use outside the loop body ends both
                // loops.
                Set<Tree> uses = dataflowInfo.getUsesOf(def);
                for (Tree use : uses) {
                    if (!isInsideTree(use, forLoop.getStatement())) {
                        hasPostLoopUse = true;
                        LOGGER.debug("Found post-loop use of '{}'", resultVar);
                        break;
                    }
                }
                if (hasPostLoopUse) {
                    break;
                }
            }
        }

        // Expected: 2-3 conditions met (pre-loop def + in-loop def + post-loop use)
        // At least 2 of 3 should be present for matched pattern
        int conditionsMet = 0;
        if (hasPreLoopDef) conditionsMet++;
        if (hasInLoopDef) conditionsMet++;
        if (hasPostLoopUse) conditionsMet++;

        LOGGER.debug("Result variable '{}' def-use chain check: preLoop={}, inLoop={}, postUse={} ({}/3 met)",
            resultVar, hasPreLoopDef, hasInLoopDef, hasPostLoopUse, conditionsMet);

        // Return true if def-use chains are clean (at least 2 conditions met)
        return conditionsMet >= 2;
    }

    /**
     * Check if a tree node is inside another tree.
     */
    private boolean isInsideTree(@NonNull Tree node, @NonNull Tree parent) {
        // A node counts as inside itself, so a definition whose location is the loop body
        // statement itself counts as in-loop.
        if (node == parent) {
            return true;
        }

        // Scanner that stops descending once the target is seen; comparison is by reference
        // identity, so a structurally equal copy of the node is never reported as contained.
        final class ContainmentChecker extends TreeScanner<Void, Void> {
            private final Tree target;
            boolean found = false;

            ContainmentChecker(Tree target) {
                this.target = target;
            }

            @Override
            public Void scan(Tree tree, Void p) {
                // Checked before descending, so finding the target skips its own subtree and every
                // later sibling.
                if (tree == target) {
                    found = true;
                    return null;
                }
                if (!found) {
                    return super.scan(tree, p);
                }
                return null;
            }
        }

        ContainmentChecker checker = new ContainmentChecker(node);
        checker.scan(parent, null);
        return checker.found;
    }

    /**
     * Verify that result variable is initialized to -1 (sentinel value).
     *
     * @param dataflowInfo dataflow analysis results
     * @param resultVar result variable name
     * @return true if result is initialized to -1, false otherwise
     */
    private boolean verifyResultInitialization(@NonNull DataflowInfo dataflowInfo,
                                              @NonNull String resultVar) {
        Set<Definition> allDefs = dataflowInfo.getAllDefinitions();

        for (Definition def : allDefs) {
            // Any definition of the name with the literal -1 counts, regardless of where it
            // occurs. A negated literal parsed as unary minus over 1 is not a LiteralTree, so
            // whether "-1" matches depends on how the analyzer stores the value.
            if (def.getVariableName().equals(resultVar) && def.hasValue()) {
                ExpressionTree value = def.getValue().orElse(null);
                if (value instanceof LiteralTree) {
                    Object literalValue = ((LiteralTree) value).getValue();
                    // Only an Integer -1 matches; a long literal -1L is a Long and fails this
                    // check.
                    if (Integer.valueOf(-1).equals(literalValue)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Find the method containing the given loop.
     *
     * <p>Scans the compilation unit for the method enclosing the loop.
     * Returns null if no enclosing method found (conservative approach).
     *
     * @param loop the loop to find containing method for
     * @param context the analysis context
     * @return the method tree, or null if not found
     */
    private @Nullable Tree findContainingMethod(@NonNull Tree loop, @NonNull AnalysisContext context) {
        try {
            // Navigate via compilation unit to find containing method
            CompilationUnitTree cu = context.getCompilationUnit();
            if (cu != null) {
                MethodTree found = findMethodContaining(cu, loop);
                if (found != null) {
                    LOGGER.debug("Found containing method via tree scan: {}", found.getName());
                    return found;
                }
            }
        } catch (Exception e) {
            LOGGER.debug("findContainingMethod failed", e);
        }

        LOGGER.debug("Could not find containing method for loop");
        return null;
    }

    /**
     * Find method containing a loop in the compilation unit tree.
     *
     * @param root the compilation unit root
     * @param target the loop to find
     * @return the containing method, or null if not found
     */
    private @Nullable MethodTree findMethodContaining(@NonNull Tree root, @NonNull Tree target) {
        // Tracks the innermost enclosing method while scanning; a loop in a lambda or anonymous
        // class body is attributed to the nearest enclosing method declaration seen by the
        // scanner.
        final class MethodFinder extends TreeScanner<Void, Void> {
            private final Tree target;
            private MethodTree currentMethod = null;
            MethodTree containingMethod = null;

            MethodFinder(Tree target) {
                this.target = target;
            }

            @Override
            public Void visitMethod(MethodTree node, Void p) {
                // Restoring the previous method on exit keeps methods of nested or local classes
                // from leaking into sibling code of the outer method.
                MethodTree previousMethod = currentMethod;
                currentMethod = node;
                super.visitMethod(node, p);
                currentMethod = previousMethod;
                return null;
            }

            @Override
            public Void visitForLoop(ForLoopTree node, Void p) {
                // Same as the check in scan; both record the same method, so the double check has
                // no extra effect for a for loop target.
                if (node == target && currentMethod != null) {
                    containingMethod = currentMethod;
                }
                return super.visitForLoop(node, p);
            }

            @Override
            public Void scan(Tree tree, Void p) {
                // Catches the target whatever its kind, not only for loops; a target found outside
                // any method (for example in a field initializer lambda) leaves the result null.
                if (tree == target && currentMethod != null) {
                    containingMethod = currentMethod;
                }
                return super.scan(tree, p);
            }
        }

        MethodFinder finder = new MethodFinder(target);
        finder.scan(root, null);
        return finder.containingMethod;
    }

    @Override
    public @NonNull PatternMatch generateInvariants(@NonNull Tree loop, @NonNull AnalysisContext context) {
        // Unchecked cast: callers must only pass loops for which match returned a nonzero score,
        // otherwise a ClassCastException is thrown.
        ForLoopTree forLoop = (ForLoopTree) loop;

        // Extract variable names (heuristic)
        String counterVar = extractCounterVariable(forLoop);
        String arrayVar = extractArrayVariable(forLoop);
        String resultVar = extractResultVariable(forLoop);
        String keyVar = extractKeyVariable(forLoop);

        // Reports a fixed confidence of 1.0, independent of the score computed by match.
        PatternMatch.Builder builder = PatternMatch.builder(name())
            .confidence(1.0)
            .explanation("Linear search pattern - finding element index");

        // Detect if loop has break statement
        boolean hasBreak = detectBreakInLoop(forLoop);

        // Generate loop invariants
        builder.addInvariant(String.format("loop invariant 0 <= %s <= %s.length;",
            counterVar, arrayVar));
        // Emitted clause text uses the searched key name taken from the loop's comparison, or
        // the name "target" when it cannot be extracted.
        builder.addInvariant(String.format(
            "loop invariant %s == -1 ==> \\forall integer j; 0 <= j < %s ==> %s[j] != %s;",
            resultVar, counterVar, arrayVar, keyVar));
        builder.addInvariant(String.format(
            "loop invariant %s >= 0 ==> 0 <= %s < %s && %s[%s] == %s;",
            resultVar, resultVar, counterVar, arrayVar, resultVar, keyVar));

        // EFFECT ANALYSIS: generate actual "loop assigns" from detected modifications
        EffectAnalyzer effectAnalyzer = new EffectAnalyzer();
        EffectInfo effects = effectAnalyzer.analyze(forLoop, context);
        String assignsClause = effects.toACSLAssignsClause();
        builder.addInvariant(String.format("loop assigns %s;", assignsClause));

        // BEHAVIORS for linear search (if loop has break)
        if (hasBreak) {
            // Behavior 1: Element found
            builder.addInvariant(String.format(
                "behavior found: assumes \\exists integer j; 0 <= j < %s.length && %s[j] == %s;",
                arrayVar, arrayVar, keyVar));
            builder.addInvariant(String.format(
                "behavior found: ensures %s >= 0 && %s[%s] == %s;",
                resultVar, arrayVar, resultVar, keyVar));

            // Behavior 2: Element not found
            builder.addInvariant(String.format(
                "behavior not_found: assumes \\forall integer j; 0 <= j < %s.length ==> %s[j] != %s;",
                arrayVar, arrayVar, keyVar));
            builder.addInvariant(String.format(
                "behavior not_found: ensures %s == -1;",
                resultVar));
        }

        // Loop variant for termination
        builder.addInvariant(String.format(
            "loop variant %s.length - %s;",
            arrayVar, counterVar));

        return builder.build();
    }

    /**
     * Detect if a loop contains a break statement.
     *
     * <p>Searches the loop body for BreakTree nodes.
     *
     * @param forLoop the for loop to analyze
     * @return true if loop contains at least one break statement
     */
    private boolean detectBreakInLoop(@NonNull ForLoopTree forLoop) {
        return hasBreakStatement(forLoop.getStatement());
    }

    // Helper methods

    private boolean hasSimpleCounter(@NonNull ForLoopTree forLoop) {
        // Check: for (int i = 0; ...)
        if (forLoop.getInitializer().isEmpty()) {
            return false;
        }

        // Only the first initializer is checked; any further ones in a multi-variable initializer
        // are ignored.
        Tree init = forLoop.getInitializer().get(0);
        if (!(init instanceof VariableTree)) {
            return false;
        }

        VariableTree var = (VariableTree) init;
        if (var.getInitializer() == null) {
            return false;
        }

        // Check if initializer is 0
        if (var.getInitializer() instanceof LiteralTree) {
            LiteralTree lit = (LiteralTree) var.getInitializer();
            // Only the int literal 0 passes; 0L or a constant name fails. The update step is never
            // checked, so a counter that decrements still matches.
            return Integer.valueOf(0).equals(lit.getValue());
        }

        return false;
    }

    private boolean hasArrayBoundsCondition(@NonNull ForLoopTree forLoop) {
        // Check: i < arr.length
        ExpressionTree condition = forLoop.getCondition();
        if (!(condition instanceof BinaryTree)) {
            return false;
        }

        BinaryTree binary = (BinaryTree) condition;
        // Only strict less-than against a member named length passes; the left operand is not
        // checked to be the counter, and "<=" or a method call like size() fails.
        if (binary.getKind() != Tree.Kind.LESS_THAN) {
            return false;
        }

        ExpressionTree right = binary.getRightOperand();
        return right instanceof MemberSelectTree &&
               ((MemberSelectTree) right).getIdentifier().toString().equals("length");
    }

    private boolean hasSearchPattern(@NonNull ForLoopTree forLoop) {
        // Check loop body for: if (arr[i] == key) { ... break; }
        Tree body = forLoop.getStatement();

        if (body instanceof BlockTree) {
            BlockTree block = (BlockTree) body;
            // Only top-level statements of the body are tried; a search if nested inside another
            // statement is not found.
            for (Tree stmt : block.getStatements()) {
                if (isSearchIf(stmt)) {
                    return true;
                }
            }
            return false;
        }

        return isSearchIf(body);
    }

    /**
     * Convenience unwrapping method to unwrap parenthesized expressions.
     * Consolidates pattern for handling operator precedence grouping.
     *
     * @param expr the expression to unwrap
     * @return the unwrapped expression (without parentheses)
     */
    private @NonNull ExpressionTree unwrapParentheses(@NonNull ExpressionTree expr) {
        while (expr instanceof ParenthesizedTree) {
            expr = ((ParenthesizedTree) expr).getExpression();
        }
        return expr;
    }

    private boolean isSearchIf(@NonNull Tree tree) {
        if (!(tree instanceof IfTree)) {
            return false;
        }

        IfTree ifStmt = (IfTree) tree;
        ExpressionTree condition = unwrapParentheses(ifStmt.getCondition());

        if (!(condition instanceof BinaryTree)) {
            return false;
        }

        BinaryTree binary = (BinaryTree) condition;
        // Any equality comparison passes; operands are not checked to be an array element and a
        // key. Calls such as equals() are not BinaryTree and fail.
        if (binary.getKind() != Tree.Kind.EQUAL_TO) {
            return false;
        }

        // Check if then-branch has break
        return hasBreakStatement(ifStmt.getThenStatement());
    }

    /**
     * Descends only through blocks and then-branches. Else branches, nested loops, switches and
     * try blocks are not searched, and a labeled break counts the same as a plain one.
     */
    private boolean hasBreakStatement(@NonNull Tree stmt) {
        // Direct break check
        if (stmt instanceof BreakTree) {
            return true;
        }

        // Check in blocks
        if (stmt instanceof BlockTree) {
            BlockTree block = (BlockTree) stmt;
            for (Tree s : block.getStatements()) {
                if (hasBreakStatement(s)) {
                    return true;
                }
            }
        }

        // Check in if statements (break can be in nested if)
        if (stmt instanceof IfTree) {
            IfTree ifStmt = (IfTree) stmt;
            if (hasBreakStatement(ifStmt.getThenStatement())) {
                return true;
            }
        }

        return false;
    }

    private @NonNull String extractCounterVariable(@NonNull ForLoopTree forLoop) {
        // Extract from: for (int i = 0; ...)
        if (!forLoop.getInitializer().isEmpty()) {
            Tree init = forLoop.getInitializer().get(0);
            if (init instanceof VariableTree) {
                return ((VariableTree) init).getName().toString();
            }
        }
        // Fallback names here and below are emitted into the invariants as-is when extraction
        // fails.
        return "i"; // Default guess
    }

    private @NonNull String extractArrayVariable(@NonNull ForLoopTree forLoop) {
        // Extract from: i < arr.length
        ExpressionTree condition = forLoop.getCondition();
        if (condition instanceof BinaryTree) {
            BinaryTree binary = (BinaryTree) condition;
            ExpressionTree right = binary.getRightOperand();
            if (right instanceof MemberSelectTree) {
                MemberSelectTree member = (MemberSelectTree) right;
                ExpressionTree expr = member.getExpression();
                if (expr instanceof IdentifierTree) {
                    // A qualified array such as this.arr or obj.arr is not an identifier and falls
                    // back to "arr".
                    return ((IdentifierTree) expr).getName().toString();
                }
            }
        }
        return "arr"; // Default guess
    }

    private @NonNull String extractKeyVariable(@NonNull ForLoopTree forLoop) {
        // Extract from: if (arr[i] == key) or if (key == arr[i])
        Tree body = forLoop.getStatement();
        List<? extends Tree> stmts = body instanceof BlockTree
            ? ((BlockTree) body).getStatements() : List.of(body);
        for (Tree stmt : stmts) {
            if (isSearchIf(stmt)) {
                BinaryTree binary = (BinaryTree) unwrapParentheses(((IfTree) stmt).getCondition());
                ExpressionTree left = unwrapParentheses(binary.getLeftOperand());
                ExpressionTree right = unwrapParentheses(binary.getRightOperand());
                if (left instanceof ArrayAccessTree && right instanceof IdentifierTree) {
                    return ((IdentifierTree) right).getName().toString();
                }
                if (right instanceof ArrayAccessTree && left instanceof IdentifierTree) {
                    return ((IdentifierTree) left).getName().toString();
                }
            }
        }
        return "target"; // Default guess
    }

    private @NonNull String extractResultVariable(@NonNull ForLoopTree forLoop) {
        // Extract result variable from assignment in if-statement (before break)
        // This finds the variable that stores the loop's result (e.g., 'index', 'result', 'found')

        String counterVar = extractCounterVariable(forLoop);
        Tree body = forLoop.getStatement();

        List<String> candidates = new ArrayList<>();

        // Walk loop body and collect assignment statement candidates
        if (body instanceof BlockTree) {
            BlockTree block = (BlockTree) body;
            for (Tree stmt : block.getStatements()) {
                collectResultCandidatesFromIf(stmt, counterVar, candidates);
            }
        } else {
            // A single-statement body is tried directly as the if statement.
            collectResultCandidatesFromIf(body, counterVar, candidates);
        }

        if (candidates.isEmpty()) {
            // Fallback to "index" if no assignment found
            LOGGER.debug("No result variable candidates found, using fallback 'index'");
            return "index";
        }

        // Return first candidate (usually the result variable)
        String result = candidates.get(0);
        LOGGER.debug("Extracted result variable: '{}' from {} candidates", result, candidates.size());
        return result;
    }

    /**
     * Collect result variable candidates from if statements containing break.
     *
     * <p>Looks for patterns like:
     * if (condition) {
     *   index = i;      // Candidate!
     *   break;
     * }
     *
     * @param stmt the statement to analyze
     * @param counterVar the loop counter variable (to exclude from candidates)
     * @param candidates the list to collect candidates into
     */
    private void collectResultCandidatesFromIf(@NonNull Tree stmt, @NonNull String counterVar,
                                               @NonNull List<String> candidates) {
        if (!(stmt instanceof IfTree)) {
            return;
        }

        IfTree ifStmt = (IfTree) stmt;
        Tree thenPart = ifStmt.getThenStatement();

        // Check if this if-statement contains a break
        if (!hasBreakStatement(thenPart)) {
            return;
        }

        // Extract assignment statements from the then-branch
        List<Tree> thenStatements = new ArrayList<>();
        if (thenPart instanceof BlockTree) {
            thenStatements.addAll(((BlockTree) thenPart).getStatements());
        } else {
            thenStatements.add(thenPart);
        }

        for (Tree thenStmt : thenStatements) {
            // Only plain assignments directly in the then-branch are collected; compound
            // assignments like +=, declarations, and assignments nested in inner blocks are
            // skipped.
            if (thenStmt instanceof ExpressionStatementTree) {
                ExpressionStatementTree exprStmt = (ExpressionStatementTree) thenStmt;
                ExpressionTree expr = exprStmt.getExpression();

                if (expr instanceof AssignmentTree) {
                    AssignmentTree assignment = (AssignmentTree) expr;
                    ExpressionTree variable = assignment.getVariable();

                    if (variable instanceof IdentifierTree) {
                        String varName = ((IdentifierTree) variable).getName().toString();

                        // Exclude loop counter variable
                        if (!varName.equals(counterVar)) {
                            candidates.add(varName);
                        }
                    }
                }
            }
        }
    }
}
