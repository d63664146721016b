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

import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pattern: Reduce/accumulate operations.
 * <p>
 * Recognizes reduction patterns like sum, product, min, max, string concatenation.
 * <p>
 * Examples:
 * <pre>
 * // Sum
 * int total = 0;
 * for (int i = 0; i < arr.length; i++) {
 *     total += arr[i];
 * }
 *
 * // Product
 * int product = 1;
 * for (int i = 0; i < arr.length; i++) {
 *     product *= arr[i];
 * }
 *
 * // Min/Max
 * int min = arr[0];
 * for (int i = 1; i < arr.length; i++) {
 *     min = Math.min(min, arr[i]);
 * }
 *
 * // String concatenation
 * String result = "";
 * for (int i = 0; i < arr.length; i++) {
 *     result += arr[i];
 * }
 * </pre>
 * <p>
 * Quantified invariant examples:
 * <pre>
 * // Sum
 * loop invariant 0 <= i <= arr.length;
 * loop invariant total == \sum(0, i-1, \lambda integer j; arr[j]);
 *
 * // Min/Max
 * loop invariant \forall integer j; 0 <= j < i ==> min <= arr[j];
 * loop invariant \forall integer j; 0 <= j < i ==> max >= arr[j];
 * </pre>
 *
 * <p><strong>Precondition Integration with Confidence Boosting:</strong></p>
 * <p>
 * This pattern uses {@link PreconditionAnalyzer} to detect null-check preconditions
 * for the collection being reduced. When null checks exist, the confidence is
 * increased slightly.
 *
 * @see PreconditionAnalyzer
 * @see PreconditionInfo
 */
public final class ReducePattern implements LoopPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReducePattern.class);

    /** Reduce operation types */
    private enum ReduceOperation {
        SUM,
        PRODUCT,
        MIN,
        MAX,
        STRING_CONCAT,
        UNKNOWN
    }

    @Override
    public @NonNull String name() {
        return "ReducePattern";
    }

    @Override
    public double match(@NonNull Tree loop, @NonNull AnalysisContext context) {
        if (!(loop instanceof ForLoopTree)) {
            return 0.0;
        }

        ForLoopTree forLoop = (ForLoopTree) loop;

        // Check for simple iteration
        if (!hasSimpleIteration(forLoop)) {
            LOGGER.debug("No simple iteration found");
            return 0.0;
        }

        // Check for result variable
        if (!hasResultVariable(forLoop)) {
            LOGGER.debug("No result variable found");
            return 0.0;
        }

        // Check for reduce operation
        ReduceOperation operation = detectReduceOperation(forLoop, context);
        if (operation == ReduceOperation.UNKNOWN) {
            LOGGER.debug("No recognized reduce operation found");
            return 0.0;
        }

        // Calculate confidence from the operation and dataflow analysis
        double confidence = calculateConfidenceWithDataflow(forLoop, context, operation);

        // Precondition integration: Check for null-check preconditions
        confidence = adjustConfidenceForPreconditions(forLoop, context, confidence);

        LOGGER.debug("Reduce pattern matched with confidence {} (operation: {})", confidence, operation);
        return confidence;
    }

    /**
     * Adjusts confidence based on precondition analysis.
     * <p>
     * If the collection being reduced has a null check in the requires clauses
     * of the containing method, the confidence is increased by 0.05 (capped at 1.0).
     * </p>
     *
     * @param forLoop the for loop being analyzed
     * @param context the analysis context
     * @param baseConfidence the base confidence
     * @return adjusted confidence (baseConfidence + 0.05 if null check precondition exists)
     */
    private double adjustConfidenceForPreconditions(@NonNull ForLoopTree forLoop,
                                                   @NonNull AnalysisContext context,
                                                   double baseConfidence) {
        double adjustedConfidence = baseConfidence;

        try {
            // Find containing method for precondition analysis
            Tree methodTree = findContainingMethod(forLoop, context);
            if (methodTree == null) {
                return adjustedConfidence;
            }

            // Run precondition analyzer
            PreconditionAnalyzer precondAnalyzer = new PreconditionAnalyzer();
            PreconditionInfo precondInfo = precondAnalyzer.analyze(methodTree, context);

            // Extract collection variable from loop
            String collectionVar = extractCollectionVariable(forLoop);

            // Check if collection has null check in requires clauses
            boolean hasNullCheck = precondInfo.getRequiresClauses().stream()
                    .anyMatch(clause -> clause.contains(collectionVar) && clause.contains("!= \\null"));

            if (hasNullCheck) {
                // The boost is 0.05 capped at 1.0, e.g. 0.95 becomes 1.0 and 0.8 becomes 0.85.
                adjustedConfidence = Math.min(1.0, adjustedConfidence + 0.05);
                LOGGER.debug("Collection has null check precondition, increasing confidence");
            }

        } catch (Exception e) {
            LOGGER.warn("Precondition analysis failed, using base confidence", e);
            // Graceful degradation: return unchanged confidence
        }

        return adjustedConfidence;
    }

    /**
     * Calculates confidence from the reduce operation type, lowered when the
     * result variable's definitions in the containing method look unusual.
     *
     * @param forLoop the for loop being analyzed
     * @param context the analysis context
     * @param operation the detected reduce operation
     * @return confidence (0.7-0.95)
     */
    private double calculateConfidenceWithDataflow(@NonNull ForLoopTree forLoop,
                                                  @NonNull AnalysisContext context,
                                                  @NonNull ReduceOperation operation) {
        // Base confidence per operation type
        double operationConfidence = switch (operation) {
            // Numeric arithmetic - high confidence
            case SUM, PRODUCT -> 0.95;
            // Comparison operations - high confidence
            case MIN, MAX -> 0.9;
            // String concatenation - moderate confidence
            case STRING_CONCAT -> 0.85;
            // Unknown reduction - lower confidence
            case UNKNOWN -> 0.7;
        };

        // This value is returned unchanged when no containing method is found or any analysis step
        // throws.
        double baseConfidence = operationConfidence;

        try {
            // Find containing method
            Tree methodTree = findContainingMethod(forLoop, context);
            if (methodTree == null) {
                LOGGER.debug("Could not find containing method for dataflow analysis");
                return baseConfidence;
            }

            // Run dataflow analysis
            DataflowAnalyzer dataflowAnalyzer = new DataflowAnalyzer();
            DataflowInfo dataflowInfo = dataflowAnalyzer.analyze(methodTree, context);

            // Extract result variable
            String resultVar = extractResultVariable(forLoop);

            // Verify clean def-use chains for result variable
            boolean hasCleanDefUse = verifyResultDefUseChains(dataflowInfo, resultVar);

            if (!hasCleanDefUse) {
                // Reduce confidence if complex def-use chains
                baseConfidence = baseConfidence - 0.1;
                LOGGER.debug("Result variable has complex def-use chains, reducing confidence");
            }

            // Ensure confidence stays in valid range
            baseConfidence = Math.max(0.7, baseConfidence);

        } catch (Exception e) {
            LOGGER.warn("Dataflow analysis failed, using base confidence", e);
            // Graceful degradation: return base confidence
        }

        return baseConfidence;
    }

    /**
     * Verifies that the result variable has clean def-use chains.
     * Clean chains: the result variable has at least two definitions.
     */
    private boolean verifyResultDefUseChains(@NonNull DataflowInfo dataflowInfo, @NonNull String resultVar) {
        Set<Definition> allDefs = dataflowInfo.getAllDefinitions();

        int resultDefs = 0;
        for (Definition def : allDefs) {
            if (def.getVariableName().equals(resultVar)) {
                resultDefs++;
            }
        }

        // Clean pattern: at least 2 definitions (initialization + loop redefinition)
        return resultDefs >= 2;
    }

    /**
     * Finds the MethodTree that contains the given loop.
     * Uses context's compilation unit to search for the containing method.
     */
    private @Nullable Tree findContainingMethod(@NonNull Tree loop, @NonNull AnalysisContext context) {
        try {
            CompilationUnitTree cu = context.getCompilationUnit();
            if (cu == null) {
                return null;
            }

            // Use simple visitor to find method containing the loop
            MethodFinder finder = new MethodFinder(loop);
            finder.scan(cu, null);
            return finder.containingMethod;
        } catch (Exception e) {
            LOGGER.debug("findContainingMethod failed", e);
            return null;
        }
    }

    /**
     * Visitor to find the MethodTree containing a specific loop tree.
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
            // Saving and restoring the outer method keeps currentMethod correct after a nested
            // method body (for example inside a local or anonymous class) has been scanned.
            MethodTree previous = currentMethod;
            currentMethod = node;
            super.visitMethod(node, unused);
            currentMethod = previous;
            return null;
        }

        @Override
        public Void visitForLoop(ForLoopTree node, Void unused) {
            // Matching is by reference identity, so the loop must be the very node from this
            // compilation unit; a loop from another tree never matches and the finder leaves
            // containingMethod null.
            if (node == target && currentMethod != null) {
                containingMethod = currentMethod;
            }
            return super.visitForLoop(node, unused);
        }

        @Override
        public Void scan(Tree tree, Void unused) {
            // The target loop can be reached through scan before visitForLoop runs, so the match
            // is recorded here as well; either path sets the same method while currentMethod is
            // the enclosing one.
            if (tree == target && currentMethod != null) {
                containingMethod = currentMethod;
            }
            return super.scan(tree, unused);
        }
    }

    @Override
    public @NonNull PatternMatch generateInvariants(@NonNull Tree loop, @NonNull AnalysisContext context) {
        // The cast assumes match has already accepted the loop; a non-for loop passed here throws
        // ClassCastException.
        ForLoopTree forLoop = (ForLoopTree) loop;

        String counterVar = extractCounterVariable(forLoop);
        String collectionVar = extractCollectionVariable(forLoop);
        String resultVar = extractResultVariable(forLoop);
        ReduceOperation operation = detectReduceOperation(forLoop, context);

        // Confidence here is fixed at 0.9 and does not reuse the value computed by match.
        PatternMatch.Builder builder = PatternMatch.builder(name())
                .confidence(0.9)
                .explanation("Reduction pattern - combining elements with associative operation");

        // RangeAnalyzer integration for counterVar bounds
        RangeAnalyzer rangeAnalyzer = new RangeAnalyzer();
        RangeInfo rangeInfo = rangeAnalyzer.analyze(loop, context);
        Interval counterRange = rangeInfo.getRangeFor(counterVar);

        // Generate counterVar bounds invariant
        boolean hasFiniteLow = counterRange.getLow() != Long.MIN_VALUE;
        boolean hasFiniteHigh = counterRange.getHigh() != Long.MAX_VALUE;

        if (hasFiniteLow && hasFiniteHigh) {
            // Use inferred bounds from RangeAnalyzer
            builder.addInvariant(String.format(
                "loop invariant %d <= %s <= %d;",
                counterRange.getLow(), counterVar, counterRange.getHigh()));
        } else {
            // Fall back to conservative default
            builder.addInvariant(String.format(
                "loop invariant 0 <= %s <= %s.length;",
                counterVar, collectionVar));
        }

        // Add operation-specific quantified invariant
        switch (operation) {
            case SUM:
                builder.addInvariant(String.format(
                        "loop invariant %s == \\sum(0, %s-1, \\lambda integer j; %s[j]);",
                        resultVar, counterVar, collectionVar));
                break;

            case PRODUCT:
                builder.addInvariant(String.format(
                        "loop invariant %s == \\product(0, %s-1, \\lambda integer j; %s[j]);",
                        resultVar, counterVar, collectionVar));
                break;

            case MIN:
                builder.addInvariant(String.format(
                        "loop invariant \\forall integer j; 0 <= j < %s ==> %s <= %s[j];",
                        counterVar, resultVar, collectionVar));
                break;

            case MAX:
                builder.addInvariant(String.format(
                        "loop invariant \\forall integer j; 0 <= j < %s ==> %s >= %s[j];",
                        counterVar, resultVar, collectionVar));
                break;

            default:
                builder.addInvariant(String.format(
                        "loop invariant %s == reduce(0, %s-1, %s);  // Generic reduction",
                        resultVar, counterVar, collectionVar));
                break;
        }

        // EffectAnalyzer integration for assigns clauses
        EffectAnalyzer effectAnalyzer = new EffectAnalyzer();
        EffectInfo effectInfo = effectAnalyzer.analyze(loop, context);
        String assignsClause = effectInfo.toACSLAssignsClause();
        // The effect analyzer reports "\nothing" when the loop writes no location; emitting "loop
        // assigns \nothing;" is skipped so only non-empty write sets become clauses.
        if (!assignsClause.equals("\\nothing")) {
            builder.addInvariant(String.format("loop assigns %s;", assignsClause));
        }

        // Termination: variant = collection.length - counter
        builder.addInvariant(String.format(
                "loop variant %s.length - %s;",
                collectionVar, counterVar));

        return builder.build();
    }

    /**
     * Checks if the loop has a simple iteration pattern (single counter starting at 0).
     */
    private boolean hasSimpleIteration(@NonNull ForLoopTree forLoop) {
        if (forLoop.getInitializer().isEmpty()) {
            return false;
        }

        // Only the first initializer is examined, so a loop declaring several counters is judged
        // by its first one.
        StatementTree init = forLoop.getInitializer().get(0);
        if (init instanceof VariableTree) {
            VariableTree var = (VariableTree) init;

            // Check if initialized to 0
            if (var.getInitializer() != null && var.getInitializer() instanceof LiteralTree) {
                LiteralTree lit = (LiteralTree) var.getInitializer();
                // The literal must be an Integer equal to 0; a long literal 0L or a char yields a
                // different boxed type and is rejected, as is any initializer that is not a
                // literal.
                return Integer.valueOf(0).equals(lit.getValue());
            }
        }

        return false;
    }

    /**
     * Checks if the loop has a result variable (typically declared before loop).
     */
    private boolean hasResultVariable(@NonNull ForLoopTree forLoop) {
        // Look for assignment to a variable in the loop body
        return hasAssignmentInBody(forLoop.getStatement());
    }

    /**
     * Checks if the loop body contains an assignment or compound assignment.
     */
    private boolean hasAssignmentInBody(@NonNull StatementTree body) {
        if (body instanceof BlockTree) {
            BlockTree block = (BlockTree) body;
            // Only top-level statements of the block are inspected; assignments nested inside if
            // statements or inner blocks are not seen.
            for (StatementTree stmt : block.getStatements()) {
                if (isAssignmentStatement(stmt)) {
                    return true;
                }
            }
        } else if (body instanceof ExpressionStatementTree) {
            // A body that is a single expression statement, without braces, is checked directly.
            return isAssignmentStatement(body);
        }

        return false;
    }

    /**
     * Checks if a statement is an assignment (simple or compound).
     */
    private boolean isAssignmentStatement(@NonNull StatementTree stmt) {
        if (stmt instanceof ExpressionStatementTree) {
            ExpressionStatementTree exprStmt = (ExpressionStatementTree) stmt;
            ExpressionTree expr = exprStmt.getExpression();

            return expr instanceof AssignmentTree ||
                   expr instanceof CompoundAssignmentTree;
        }

        return false;
    }

    /**
     * Detects the reduce operation type from the loop body.
     */
    private @NonNull ReduceOperation detectReduceOperation(@NonNull ForLoopTree forLoop,
                                                           @NonNull AnalysisContext context) {
        StatementTree body = forLoop.getStatement();

        if (body instanceof BlockTree) {
            BlockTree block = (BlockTree) body;
            for (StatementTree stmt : block.getStatements()) {
                ReduceOperation op = detectOperationInStatement(stmt, context);
                // The first statement with a recognized operation decides the type; later
                // statements are ignored, so the order of statements in the body matters.
                if (op != ReduceOperation.UNKNOWN) {
                    return op;
                }
            }
            return ReduceOperation.UNKNOWN;
        }

        return detectOperationInStatement(body, context);
    }

    /**
     * Detects reduce operation in a statement.
     */
    private @NonNull ReduceOperation detectOperationInStatement(@NonNull Tree tree,
                                                                @NonNull AnalysisContext context) {
        if (tree instanceof ExpressionStatementTree) {
            ExpressionStatementTree exprStmt = (ExpressionStatementTree) tree;
            ExpressionTree expr = exprStmt.getExpression();

            // Check for compound assignments (+=, *=)
            if (expr instanceof CompoundAssignmentTree) {
                CompoundAssignmentTree compound = (CompoundAssignmentTree) expr;

                // Other compound operators such as -=, /= or |= are UNKNOWN, which makes match
                // return 0.0 for such loops.
                return switch (compound.getKind()) {
                    case PLUS_ASSIGNMENT -> ReduceOperation.SUM;
                    case MULTIPLY_ASSIGNMENT -> ReduceOperation.PRODUCT;
                    default -> ReduceOperation.UNKNOWN;
                };
            }

            // Check for simple assignments (min, max)
            if (expr instanceof AssignmentTree) {
                AssignmentTree assignment = (AssignmentTree) expr;
                ExpressionTree rightSide = assignment.getExpression();

                // Check for Math.min or Math.max calls
                if (rightSide instanceof MethodInvocationTree) {
                    MethodInvocationTree methodCall = (MethodInvocationTree) rightSide;
                    ExpressionTree methodSelect = methodCall.getMethodSelect();

                    if (methodSelect instanceof MemberSelectTree) {
                        MemberSelectTree member = (MemberSelectTree) methodSelect;
                        // Only the method name is checked, not the receiver, so min or max called
                        // on any qualified target counts; an unqualified min(...) call is an
                        // IdentifierTree and is not recognized.
                        String methodName = member.getIdentifier().toString();

                        // A Math.min/Math.max call is accepted regardless of which variable is
                        // assigned or what the arguments are.
                        if (methodName.equals("min")) {
                            return ReduceOperation.MIN;
                        } else if (methodName.equals("max")) {
                            return ReduceOperation.MAX;
                        }
                    }
                }

                // Check for string concatenation (result = result + arr[i])
                if (rightSide instanceof BinaryTree) {
                    BinaryTree binary = (BinaryTree) rightSide;

                    // A binary plus assigned to a primitive numeric variable ("x = x + a[i]") is a
                    // SUM like the compound form "+="; otherwise it is classed as STRING_CONCAT.
                    if (binary.getKind() == Tree.Kind.PLUS) {
                        return isPrimitiveTyped(assignment, context)
                                ? ReduceOperation.SUM : ReduceOperation.STRING_CONCAT;
                    }
                }
            }
        }

        return ReduceOperation.UNKNOWN;
    }

    /**
     * Checks whether the attributed type of a tree is primitive; false when no type is known.
     */
    private boolean isPrimitiveTyped(@NonNull Tree tree, @NonNull AnalysisContext context) {
        TypeMirror type = context.typeOf(tree);
        return type != null && type.getKind().isPrimitive();
    }

    /**
     * Extracts the counter variable name from the loop.
     */
    private @NonNull String extractCounterVariable(@NonNull ForLoopTree forLoop) {
        if (!forLoop.getInitializer().isEmpty()) {
            StatementTree init = forLoop.getInitializer().get(0);
            if (init instanceof VariableTree) {
                return ((VariableTree) init).getName().toString();
            }
        }

        // "i" is used when the first initializer is not a declaration, so invariants still name a
        // counter even if it does not match the loop.
        return "i";
    }

    /**
     * Extracts the collection variable name being iterated.
     */
    private @NonNull String extractCollectionVariable(@NonNull ForLoopTree forLoop) {
        // Look for a member select such as arr.length on the right of the condition
        ExpressionTree condition = forLoop.getCondition();

        if (condition instanceof BinaryTree) {
            BinaryTree binary = (BinaryTree) condition;
            ExpressionTree right = binary.getRightOperand();

            // Only conditions like "i < arr.length" yield a name; a method call such as
            // list.size() or a plain bound variable falls through to "collection".
            if (right instanceof MemberSelectTree) {
                MemberSelectTree member = (MemberSelectTree) right;
                ExpressionTree expr = member.getExpression();

                if (expr instanceof IdentifierTree) {
                    IdentifierTree id = (IdentifierTree) expr;
                    return id.getName().toString();
                }
            }
        }

        return "collection";
    }

    /**
     * Extracts the result variable name (typically the first assignment target).
     */
    private @NonNull String extractResultVariable(@NonNull ForLoopTree forLoop) {
        StatementTree body = forLoop.getStatement();
        String resultVar = findResultVariableInBody(body);

        // When no identifier is assigned in the body, "result" is used as a placeholder name in
        // the dataflow check and in generated invariants.
        return resultVar != null ? resultVar : "result";
    }

    /**
     * Recursively searches for result variable in loop body.
     */
    private String findResultVariableInBody(@NonNull Tree tree) {
        if (tree instanceof BlockTree) {
            for (StatementTree stmt : ((BlockTree) tree).getStatements()) {
                String result = findResultVariableInBody(stmt);
                if (result != null) {
                    return result;
                }
            }
        } else if (tree instanceof ExpressionStatementTree) {
            ExpressionTree expr = ((ExpressionStatementTree) tree).getExpression();

            // Only a plain identifier target counts; assignments to array elements or fields are
            // skipped and the search continues with the next statement.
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

        return null;
    }
}
