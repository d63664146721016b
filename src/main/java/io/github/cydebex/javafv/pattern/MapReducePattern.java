package io.github.cydebex.javafv.pattern;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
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
 * MapReduce pattern detector and invariant generator.
 *
 * <p>Detects map-reduce patterns in for loops that:</p>
 * <ul>
 *   <li>Initialize the loop counter to 0</li>
 *   <li>Transform each element (map phase)</li>
 *   <li>Combine results (reduce phase)</li>
 * </ul>
 *
 * <p><b>Map-Reduce Pattern (Two Phases)</b>:</p>
 * <pre>{@code
 * int sum = 0;
 * for (int i = 0; i < numbers.length; i++) {
 *     // Map phase: transform element
 *     int squared = numbers[i] * numbers[i];
 *
 *     // Reduce phase: combine with accumulator
 *     sum += squared;
 * }
 * }</pre>
 *
 * <p><b>ACSL Invariants Generated</b>:</p>
 * <pre>{@code
 * loop invariant 0 <= i <= numbers.length;
 * loop invariant squared == transform(numbers[i-1]);  // Map phase
 * loop invariant sum == reduce_map(0, i-1, numbers);  // Reduce phase
 * loop invariant sum == combine_all_mapped(0, i-1, numbers);
 * loop assigns ...;
 * loop variant numbers.length - i;
 * }</pre>
 *
 * <p><b>Confidence Scoring</b>:</p>
 * <ul>
 *   <li>Average of map and reduce phase confidence, boosted when both are clear</li>
 *   <li>Adjusted by dataflow and precondition analysis</li>
 *   <li>0.0 (0%): Not a map-reduce pattern</li>
 * </ul>
 *
 * @see LoopPattern
 * @see RangeAnalyzer
 */
public final class MapReducePattern implements LoopPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(MapReducePattern.class);

    @Override
    public @NonNull String name() {
        return "MapReducePattern";
    }

    @Override
    public double match(@NonNull Tree loop, @NonNull AnalysisContext context) {
        if (!(loop instanceof ForLoopTree)) {
            return 0.0;
        }

        ForLoopTree forLoop = (ForLoopTree) loop;

        // Check for simple iteration (counter initialized to 0)
        if (!hasSimpleIteration(forLoop)) {
            LOGGER.debug("No simple iteration found");
            return 0.0;
        }

        // Detect map phase (transformation)
        double mapConfidence = detectMapPhase(forLoop);

        // Detect reduce phase (accumulation)
        double reduceConfidence = detectReducePhase(forLoop);

        // Both phases required for map-reduce
        if (mapConfidence < 0.3) {
            LOGGER.debug("No clear map phase detected");
            return 0.0;
        }

        if (reduceConfidence < 0.3) {
            LOGGER.debug("No clear reduce phase detected");
            return 0.0;
        }

        // Calculate base confidence
        double baseConfidence = (mapConfidence + reduceConfidence) / 2.0;

        // If BOTH phases are clear, boost confidence
        if (mapConfidence > 0.7 && reduceConfidence > 0.7) {
            baseConfidence = Math.min(1.0, baseConfidence + 0.1);
        }

        // Adjust confidence with dataflow analysis
        double confidence = calculateConfidenceWithDataflow(forLoop, context, baseConfidence);

        // Adjust confidence with precondition analysis
        confidence = adjustConfidenceForPreconditions(forLoop, context, confidence);

        LOGGER.debug("MapReduce pattern matched with confidence {} (map: {}, reduce: {})",
            confidence, mapConfidence, reduceConfidence);

        return confidence;
    }

    /**
     * Detect map phase (element transformation).
     *
     * <p>Looks for variable declarations with an initializer in the loop body.</p>
     *
     * @param forLoop the for loop
     * @return confidence that a map phase exists (0.0-1.0)
     */
    private double detectMapPhase(@NonNull ForLoopTree forLoop) {
        StatementTree body = forLoop.getStatement();

        if (body instanceof BlockTree) {
            BlockTree block = (BlockTree) body;
            boolean hasTransformVar = false;

            for (StatementTree stmt : block.getStatements()) {
                // Look for variable declaration with transformation
                if (stmt instanceof VariableTree) {
                    VariableTree var = (VariableTree) stmt;
                    if (var.getInitializer() != null) {
                        // Variable assigned in this iteration = transformation
                        hasTransformVar = true;
                    }
                }
            }

            // Any single declaration with an initializer is enough; its initializer is not checked
            // for depending on the loop element.
            return hasTransformVar ? 0.8 : 0.2;
        }

        // A body that is not a block, such as a single statement, cannot declare a mapped
        // variable.
        return 0.1;
    }

    /**
     * Detect reduce phase (result accumulation).
     *
     * <p>Looks for:</p>
     * <ul>
     *   <li>Compound assignment (+=, *=, etc.)</li>
     *   <li>Assignment whose right side is a binary expression or method call</li>
     * </ul>
     *
     * @param forLoop the for loop
     * @return confidence that a reduce phase exists (0.0-1.0)
     */
    private double detectReducePhase(@NonNull ForLoopTree forLoop) {
        StatementTree body = forLoop.getStatement();

        if (body instanceof BlockTree) {
            BlockTree block = (BlockTree) body;

            for (StatementTree stmt : block.getStatements()) {
                if (stmt instanceof ExpressionStatementTree) {
                    ExpressionStatementTree exprStmt = (ExpressionStatementTree) stmt;
                    ExpressionTree expr = exprStmt.getExpression();

                    // Look for compound assignment (sum += value)
                    if (expr instanceof CompoundAssignmentTree) {
                        // The first matching statement decides the result, and a compound
                        // assignment anywhere in the block outranks a plain one.
                        return 0.9;
                    }

                    // Look for assignment with accumulation (sum = sum + value)
                    if (expr instanceof AssignmentTree) {
                        AssignmentTree assignment = (AssignmentTree) expr;
                        ExpressionTree rightSide = assignment.getExpression();

                        // Right side is a binary expression or method call
                        if (rightSide instanceof BinaryTree ||
                            rightSide instanceof MethodInvocationTree) {
                            return 0.8;
                        }
                    }
                }
            }
        }

        return 0.2;
    }

    /**
     * Adjust confidence based on preconditions.
     *
     * <p>If preconditions guarantee collection is non-null, safe iteration is guaranteed.</p>
     *
     * @param forLoop the for loop
     * @param context analysis context with compilation unit
     * @param baseConfidence base confidence before adjustment
     * @return adjusted confidence
     */
    private double adjustConfidenceForPreconditions(
            @NonNull ForLoopTree forLoop,
            @NonNull AnalysisContext context,
            double baseConfidence) {

        double adjustedConfidence = baseConfidence;

        try {
            // Find containing method
            Tree methodTree = findContainingMethod(forLoop, context);
            if (methodTree == null) {
                return adjustedConfidence;
            }

            // Perform precondition analysis
            PreconditionAnalyzer precondAnalyzer = new PreconditionAnalyzer();
            PreconditionInfo precondInfo = precondAnalyzer.analyze(methodTree, context);

            // Check if collection has null check precondition
            String collectionVar = extractCollectionVariable(forLoop);
            // The clause must contain both the collection name and the text "!= \null" somewhere;
            // these are substring tests, so a clause naming a longer variable that contains the
            // collection name also matches.
            boolean hasNullCheck = precondInfo.getRequiresClauses().stream()
                .anyMatch(clause -> clause.contains(collectionVar) && clause.contains("!= \\null"));

            if (hasNullCheck) {
                adjustedConfidence = Math.min(1.0, adjustedConfidence + 0.05);
                LOGGER.debug("Collection has null check precondition, increasing confidence");
            }

        } catch (Exception e) {
            LOGGER.warn("Precondition analysis failed, using base confidence", e);
        }

        return adjustedConfidence;
    }

    /**
     * Calculate confidence using dataflow analysis.
     *
     * @param forLoop the for loop
     * @param context analysis context with compilation unit
     * @param baseConfidence base confidence
     * @return adjusted confidence
     */
    private double calculateConfidenceWithDataflow(
            @NonNull ForLoopTree forLoop,
            @NonNull AnalysisContext context,
            double baseConfidence) {

        try {
            // Find containing method
            Tree methodTree = findContainingMethod(forLoop, context);
            if (methodTree == null) {
                LOGGER.debug("Could not find containing method for dataflow analysis");
                return baseConfidence;
            }

            // Perform dataflow analysis
            DataflowAnalyzer dataflowAnalyzer = new DataflowAnalyzer();
            DataflowInfo dataflowInfo = dataflowAnalyzer.analyze(methodTree, context);

            // Check def-use chains for result variable
            String resultVar = extractResultVariable(forLoop);
            boolean hasCleanDefUse = verifyResultDefUseChains(dataflowInfo, resultVar);

            if (!hasCleanDefUse) {
                baseConfidence -= 0.1;
                LOGGER.debug("Result variable has complex def-use chains, reducing confidence");
            }

            // Never drop below 0.7
            baseConfidence = Math.max(0.7, baseConfidence);

        } catch (Exception e) {
            LOGGER.warn("Dataflow analysis failed, using base confidence", e);
        }

        return baseConfidence;
    }

    /**
     * Verify result variable has simple def-use chains.
     *
     * @param dataflowInfo dataflow analysis result
     * @param resultVar result variable name
     * @return true if def-use chain is clean
     */
    private boolean verifyResultDefUseChains(
            @NonNull DataflowInfo dataflowInfo,
            @NonNull String resultVar) {

        // Count definitions of the result variable
        Set<Definition> allDefs = dataflowInfo.getAllDefinitions();

        int resultDefs = 0;
        for (Definition def : allDefs) {
            if (def.getVariableName().equals(resultVar)) {
                resultDefs++;
            }
        }

        // Expect at least 2 definitions (initial + update in loop)
        return resultDefs >= 2;
    }

    /**
     * Find the containing method for a tree node.
     *
     * @param loop the for loop
     * @param context analysis context with compilation unit
     * @return MethodTree containing the loop, or null if not found
     */
    private @Nullable Tree findContainingMethod(@NonNull Tree loop, @NonNull AnalysisContext context) {
        try {
            CompilationUnitTree cu = context.getCompilationUnit();
            if (cu == null) {
                return null;
            }

            // The whole compilation unit is scanned to find the method enclosing this loop, and
            // the loop node is matched by reference identity.
            MethodFinder finder = new MethodFinder(loop);
            finder.scan(cu, null);
            return finder.containingMethod;
        } catch (Exception e) {
            LOGGER.debug("findContainingMethod failed", e);
            return null;
        }
    }

    /**
     * Helper class to find containing method.
     */
    private static final class MethodFinder extends TreeScanner<Void, Void> {
        private final Tree target;
        private MethodTree currentMethod;
        MethodTree containingMethod;

        MethodFinder(Tree target) {
            this.target = target;
        }

        /**
         * The enclosing method is saved and restored around each visit, so a method inside a local
         * or anonymous class does not leave the outer method as current after it.
         */
        @Override
        public Void visitMethod(MethodTree node, Void v) {
            MethodTree previous = currentMethod;
            currentMethod = node;
            super.visitMethod(node, v);
            currentMethod = previous;
            return null;
        }

        @Override
        public Void visitForLoop(ForLoopTree node, Void v) {
            // A loop outside any method, such as one in an initializer block, leaves
            // containingMethod null.
            if (node == target && currentMethod != null) {
                containingMethod = currentMethod;
            }
            return super.visitForLoop(node, v);
        }

        /**
         * Matching the target here as well lets the search find a target that is not a for loop;
         * for a for loop both this check and visitForLoop record the same method.
         */
        @Override
        public Void scan(Tree tree, Void v) {
            if (tree == target && currentMethod != null) {
                containingMethod = currentMethod;
            }
            return super.scan(tree, v);
        }
    }

    @Override
    public @NonNull PatternMatch generateInvariants(@NonNull Tree loop, @NonNull AnalysisContext context) {
        // The cast assumes the caller first got a non-zero score from match, which rejects
        // anything but a for loop; a different tree type would throw ClassCastException here.
        ForLoopTree forLoop = (ForLoopTree) loop;

        String counterVar = extractCounterVariable(forLoop);
        String collectionVar = extractCollectionVariable(forLoop);
        String resultVar = extractResultVariable(forLoop);
        String mappedVar = extractMappedVariable(forLoop);

        // The reported confidence is fixed at 0.9 and does not reuse the score computed by match.
        PatternMatch.Builder builder = PatternMatch.builder(name())
            .confidence(0.9)
            .explanation("Map-Reduce pattern - transforming then combining elements");

        // Add range analysis invariant
        RangeAnalyzer rangeAnalyzer = new RangeAnalyzer();
        RangeInfo rangeInfo = rangeAnalyzer.analyze(loop, context);
        Interval counterRange = rangeInfo.getRangeFor(counterVar);

        // Long.MIN_VALUE and Long.MAX_VALUE mark an unbounded side of the interval; tight bounds
        // are emitted only when both sides are finite, otherwise the generic 0..length bound is
        // used.
        boolean hasFiniteLow = counterRange.getLow() != Long.MIN_VALUE;
        boolean hasFiniteHigh = counterRange.getHigh() != Long.MAX_VALUE;

        if (hasFiniteLow && hasFiniteHigh) {
            // Use tight bounds
            builder.addInvariant(String.format("loop invariant %d <= %s <= %d;",
                counterRange.getLow(), counterVar, counterRange.getHigh()));
        } else {
            // Use loop termination bounds
            builder.addInvariant(String.format(
                "loop invariant 0 <= %s <= %s.length;",
                counterVar, collectionVar));
        }

        // Map phase invariant: mapped variable represents transformed element
        builder.addInvariant(String.format(
            "loop invariant %s == transform(%s[%s-1]);  // Map phase",
            mappedVar, collectionVar, counterVar));

        // Reduce phase invariant: result is sum/combination of all mapped elements
        builder.addInvariant(String.format(
            "loop invariant %s == reduce_map(0, %s-1, %s);  // Reduce phase",
            resultVar, counterVar, collectionVar));

        // Alternative phrasing using comprehension
        builder.addInvariant(String.format(
            "loop invariant %s == combine_all_mapped(0, %s-1, %s);",
            resultVar, counterVar, collectionVar));

        // Add loop assigns clause (modified variables)
        EffectAnalyzer effectAnalyzer = new EffectAnalyzer();
        EffectInfo effectInfo = effectAnalyzer.analyze(loop, context);
        // The text "\nothing" is ACSL for "assigns nothing"; in that case no assigns clause is
        // added.
        String assignsClause = effectInfo.toACSLAssignsClause();
        if (!assignsClause.equals("\\nothing")) {
            builder.addInvariant(String.format("loop assigns %s;", assignsClause));
        }

        // Add loop variant (termination)
        builder.addInvariant(String.format(
            "loop variant %s.length - %s;",
            collectionVar, counterVar));

        return builder.build();
    }

    /**
     * Check if loop has simple iteration pattern.
     *
     * @param forLoop the for loop
     * @return true if simple iteration detected
     */
    private boolean hasSimpleIteration(@NonNull ForLoopTree forLoop) {
        if (!forLoop.getInitializer().isEmpty()) {
            // Only the first initializer is examined; in "for (int i = 0, j = 5; ...)" the counter
            // is i.
            StatementTree init = forLoop.getInitializer().get(0);
            if (init instanceof VariableTree) {
                VariableTree var = (VariableTree) init;
                if (var.getInitializer() != null && var.getInitializer() instanceof LiteralTree) {
                    LiteralTree lit = (LiteralTree) var.getInitializer();
                    // Only an int literal 0 counts: a long 0L boxes to Long and a char '\0' to
                    // Character, so neither equals Integer 0. A zero written as a constant name or
                    // expression is not a literal and fails too.
                    return Integer.valueOf(0).equals(lit.getValue());
                }
            }
        }
        return false;
    }

    /**
     * Extract counter variable name from for loop initializer.
     *
     * @param forLoop the for loop
     * @return counter variable name (default: "i")
     */
    private @NonNull String extractCounterVariable(@NonNull ForLoopTree forLoop) {
        if (!forLoop.getInitializer().isEmpty()) {
            StatementTree init = forLoop.getInitializer().get(0);
            if (init instanceof VariableTree) {
                return ((VariableTree) init).getName().toString();
            }
        }
        // The fallback "i" keeps the invariants well-formed text but may name a variable the loop
        // does not declare.
        return "i";
    }

    /**
     * Extract collection variable name from for loop condition.
     *
     * @param forLoop the for loop
     * @return collection variable name (default: "collection")
     */
    private @NonNull String extractCollectionVariable(@NonNull ForLoopTree forLoop) {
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
        return "collection";
    }

    /**
     * Extract result variable name (target of an assignment in the loop body).
     *
     * @param forLoop the for loop
     * @return result variable name (default: "result")
     */
    private @NonNull String extractResultVariable(@NonNull ForLoopTree forLoop) {
        // Look for assignment in loop body
        StatementTree body = forLoop.getStatement();

        String resultVar = findResultVariableInBody(body);
        // The first assignment target in the block is taken even when it is the mapped variable or
        // some other local. Targets such as array elements or fields are skipped and the search
        // moves on.
        return resultVar != null ? resultVar : "result";
    }

    /**
     * Extract mapped variable name (variable holding transformed element).
     *
     * @param forLoop the for loop
     * @return mapped variable name (default: "mapped")
     */
    private @NonNull String extractMappedVariable(@NonNull ForLoopTree forLoop) {
        // Look for variable declaration in loop body
        StatementTree body = forLoop.getStatement();

        // The first declaration in the block is taken even when it has no initializer, unlike
        // detectMapPhase, which requires one.
        String mappedVar = findMappedVariableInBody(body);
        return mappedVar != null ? mappedVar : "mapped";
    }

    /**
     * Find result variable in loop body (compound or plain assignment target).
     *
     * @param tree the tree to search
     * @return result variable name or null
     */
    private String findResultVariableInBody(@NonNull Tree tree) {
        if (tree instanceof BlockTree) {
            for (StatementTree stmt : ((BlockTree) tree).getStatements()) {
                if (stmt instanceof ExpressionStatementTree) {
                    ExpressionTree expr = ((ExpressionStatementTree) stmt).getExpression();
                    if (expr instanceof CompoundAssignmentTree) {
                        CompoundAssignmentTree compound = (CompoundAssignmentTree) expr;
                        ExpressionTree variable = compound.getVariable();
                        if (variable instanceof IdentifierTree) {
                            return ((IdentifierTree) variable).getName().toString();
                        }
                    } else if (expr instanceof AssignmentTree) {
                        AssignmentTree assignment = (AssignmentTree) expr;
                        ExpressionTree variable = assignment.getVariable();
                        if (variable instanceof IdentifierTree) {
                            return ((IdentifierTree) variable).getName().toString();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Find mapped variable in loop body (variable declaration).
     *
     * @param tree the tree to search
     * @return mapped variable name or null
     */
    private String findMappedVariableInBody(@NonNull Tree tree) {
        if (tree instanceof BlockTree) {
            for (StatementTree stmt : ((BlockTree) tree).getStatements()) {
                if (stmt instanceof VariableTree) {
                    VariableTree var = (VariableTree) stmt;
                    // Only top-level statements of the block are searched; declarations inside
                    // nested blocks are not found.
                    return var.getName().toString();
                }
            }
        }
        return null;
    }
}
