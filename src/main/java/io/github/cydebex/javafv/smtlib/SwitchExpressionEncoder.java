package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.BindingPatternTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CaseLabelTree;
import com.sun.source.tree.CaseTree;
import com.sun.source.tree.ConstantCaseLabelTree;
import com.sun.source.tree.DeconstructionPatternTree;
import com.sun.source.tree.DefaultCaseLabelTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.PatternCaseLabelTree;
import com.sun.source.tree.PatternTree;
import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.tree.YieldTree;
import com.sun.source.util.TreeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes Java 14+ switch expressions to SMT-LIB using ITE (if-then-else) formulas.
 *
 * <p>This encoder translates rule-based switch expressions
 * into equivalent SMT-LIB representations using conditional expressions:
 *
 * <ul>
 *   <li><strong>Expression switches</strong> produce values that are encoded as nested ITE formulas</li>
 *   <li><strong>Pattern matching</strong> is supported via instanceof constraints</li>
 *   <li><strong>Exhaustiveness</strong> is reported based on the presence of a default case</li>
 * </ul>
 *
 * <p>Architecture follows SOLID principles:
 * <ul>
 *   <li><strong>Single Responsibility:</strong> Only translates switch expressions to SMT</li>
 *   <li><strong>Open/Closed:</strong> Extensible via exprTranslator function</li>
 *   <li><strong>Liskov Substitution:</strong> Returns SmtLibTerm consistently</li>
 *   <li><strong>Interface Segregation:</strong> Minimal public API</li>
 *   <li><strong>Dependency Inversion:</strong> Depends on abstractions (ITEEncoder, SSAEncoder)</li>
 * </ul>
 *
 * <h2>Example Usage</h2>
 *
 * <pre>{@code
 * SwitchExpressionEncoder encoder = new SwitchExpressionEncoder(
 *     iteEncoder, ssaEncoder, smtBuilder);
 *
 * SwitchExpressionVC result = encoder.encodeSwitchExpression(
 *     switchExpr,
 *     (expr) -> encodeExpression(expr)
 * );
 * }</pre>
 *
 * @see ITEEncoder
 * @see SSAEncoder
 */
public final class SwitchExpressionEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwitchExpressionEncoder.class);

    private final ITEEncoder iteEncoder;
    private final SSAEncoder ssaEncoder;
    private final SmtLibBuilder builder;

    /**
     * Result from encoding a switch expression.
     *
     * @param resultTerm the SMT-LIB term representing the switch result
     * @param resultSort the sort of the result (e.g., INT, BOOL)
     * @param caseConditions the conditions for each case (for verification)
     * @param isExhaustive true if the switch has a default case
     */
    public record SwitchExpressionVC(
            @NonNull SmtLibTerm resultTerm,
            @NonNull SmtLibSort resultSort,
            @NonNull List<SmtLibTerm> caseConditions,
            boolean isExhaustive
    ) {
        /**
         * Compact constructor with validation.
         */
        public SwitchExpressionVC {
            Objects.requireNonNull(resultTerm, "resultTerm must not be null");
            Objects.requireNonNull(resultSort, "resultSort must not be null");
            Objects.requireNonNull(caseConditions, "caseConditions must not be null");
            // The list is copied so the record stays fixed if the caller later changes the list it
            // passed in.
            caseConditions = List.copyOf(caseConditions);
        }
    }

    /**
     * Functional interface for translating expressions to SMT-LIB terms.
     * Allows external expression translation logic to be injected.
     */
    @FunctionalInterface
    public interface ExpressionTermTranslator {
        /**
         * Translates a Java expression to an SMT-LIB term.
         *
         * @param expr the Java expression
         * @return the corresponding SMT-LIB term
         */
        @NonNull SmtLibTerm translate(@NonNull ExpressionTree expr);
    }

    /**
     * Creates a new SwitchExpressionEncoder.
     *
     * @param iteEncoder encoder for ITE formulas
     * @param ssaEncoder encoder for SSA generation
     * @param builder SMT-LIB builder
     * @throws NullPointerException if any parameter is null
     */
    public SwitchExpressionEncoder(
            @NonNull ITEEncoder iteEncoder,
            @NonNull SSAEncoder ssaEncoder,
            @NonNull SmtLibBuilder builder
    ) {
        this.iteEncoder = Objects.requireNonNull(iteEncoder, "iteEncoder must not be null");
        this.ssaEncoder = Objects.requireNonNull(ssaEncoder, "ssaEncoder must not be null");
        this.builder = Objects.requireNonNull(builder, "builder must not be null");

        LOGGER.debug("SwitchExpressionEncoder created");
    }

    /**
     * Encodes a switch expression to SMT-LIB.
     *
     * <p>Algorithm:
     * <ol>
     *   <li>Extract switch selector expression</li>
     *   <li>Translate each case to a condition-value pair</li>
     *   <li>Handle default case using else branch</li>
     *   <li>Build nested ITE formula using ITEEncoder</li>
     *   <li>Record exhaustiveness (has default case)</li>
     * </ol>
     *
     * @param switchExpr the switch expression to encode
     * @param exprTranslator function to translate Java expressions to SMT-LIB
     * @return SwitchExpressionVC containing result term and metadata
     * @throws NullPointerException if any parameter is null
     * @throws IllegalStateException if switch has no cases
     */
    public @NonNull SwitchExpressionVC encodeSwitchExpression(
            @NonNull SwitchExpressionTree switchExpr,
            @NonNull ExpressionTermTranslator exprTranslator
    ) {
        Objects.requireNonNull(switchExpr, "switchExpr must not be null");
        Objects.requireNonNull(exprTranslator, "exprTranslator must not be null");

        List<? extends CaseTree> cases = switchExpr.getCases();
        if (cases.isEmpty()) {
            throw new IllegalStateException("Switch expression must have at least one case");
        }

        LOGGER.debug("Encoding switch expression with {} cases", cases.size());

        // Step 1: Extract selector expression
        ExpressionTree selector = switchExpr.getExpression();
        // The selector is translated once and that single term is shared by every case condition,
        // so each label compares against the same value.
        SmtLibTerm selectorTerm = exprTranslator.translate(selector);

        // Step 2: Build case conditions and values
        List<ITEEncoder.ConditionValuePair> nonDefaultPairs = new ArrayList<>();
        List<SmtLibTerm> allConditions = new ArrayList<>();
        SmtLibTerm defaultValue = null;
        SmtLibSort resultSort = null;

        // Cases are visited in source order, and that order is the order in which the ITE chain
        // tests them. A default written before other cases is still moved to the final else
        // branch, while its "true" entry in allConditions stays at its source position. A case
        // that throws yields no value and adds no branch: its inputs never complete the switch, so
        // the value the chain gives them is never used.
        for (CaseTree caseTree : cases) {
            if (isDefaultCase(caseTree)) {
                // Default case becomes the else branch
                defaultValue = extractYieldValue(caseTree, exprTranslator);
                // The result sort comes from the first case whose value is translated, whether or
                // not it is the default. Later cases are not checked against it, so mixed sorts
                // pass through unnoticed.
                if (resultSort == null && defaultValue != null) {
                    resultSort = defaultValue.getSort();
                }
                // The default's condition is recorded as literal true so allConditions keeps one
                // entry per case, aligned with the cases list.
                allConditions.add(SmtLibTerm.constant("true", SmtLibSort.BOOL));
                LOGGER.trace("Found default case with value: {}", defaultValue);
            } else {
                // Build condition from case labels
                SmtLibTerm condition = buildCaseCondition(caseTree, selectorTerm, exprTranslator);
                // Extract yield value
                SmtLibTerm yieldValue = extractYieldValue(caseTree, exprTranslator);

                if (resultSort == null && yieldValue != null) {
                    resultSort = yieldValue.getSort();
                }

                if (yieldValue != null) {
                    nonDefaultPairs.add(new ITEEncoder.ConditionValuePair(condition, yieldValue));
                }
                allConditions.add(condition);
                LOGGER.trace("Built case condition: {} -> {}", condition.toSmtLib(), yieldValue);
            }
        }

        // Step 3: Handle exhaustiveness
        boolean isExhaustive = cases.stream().anyMatch(this::isDefaultCase);

        // With no default value (no default case, or one that throws), the else branch becomes a
        // fresh unconstrained variable, so the solver may pick any value for inputs that match no
        // case. The identity hash keeps the names of different switch objects apart during this
        // run, but it does not guarantee they are unique.
        if (defaultValue == null) {
            // No default case - use a placeholder value
            // In practice, Java compiler ensures exhaustiveness for sealed types
            defaultValue = SmtLibTerm.variable(
                    "__switch_unreachable_" + System.identityHashCode(switchExpr),
                    resultSort != null ? resultSort : SmtLibSort.INT
            );
            LOGGER.warn("Switch expression without default value, using unreachable placeholder");
        }

        // Step 4: Build nested ITE formula
        SmtLibTerm resultTerm;
        // This branch can only run when every case was the default or throws, since an empty case
        // list was already rejected above.
        if (nonDefaultPairs.isEmpty()) {
            // Only default case
            resultTerm = defaultValue;
        } else {
            resultTerm = iteEncoder.encodeNestedConditional(nonDefaultPairs, defaultValue);
        }

        LOGGER.debug("Encoded switch expression result: {}", resultTerm.toSmtLib());

        // INT is the fallback sort, used only when every case throws and so no case value has set
        // resultSort.
        return new SwitchExpressionVC(
                resultTerm,
                resultSort != null ? resultSort : SmtLibSort.INT,
                allConditions,
                isExhaustive
        );
    }

    /**
     * Checks if a case is the default case.
     *
     * @param caseTree the case to check
     * @return true if this is a default case
     */
    private boolean isDefaultCase(@NonNull CaseTree caseTree) {
        List<? extends CaseLabelTree> labels = caseTree.getLabels();
        for (CaseLabelTree label : labels) {
            // A case counts as default if any of its labels is the default label, which also
            // covers a mixed label such as "case null, default".
            if (label instanceof DefaultCaseLabelTree) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a condition formula for a switch case.
     *
     * <p>Handles both constant labels ({@code case 5:}) and pattern labels
     * ({@code case String s:}).
     *
     * @param caseTree the case to build condition for
     * @param selectorTerm the selector expression term
     * @param exprTranslator function to translate expressions
     * @return boolean formula for the case condition
     */
    @NonNull SmtLibTerm buildCaseCondition(
            @NonNull CaseTree caseTree,
            @NonNull SmtLibTerm selectorTerm,
            @NonNull ExpressionTermTranslator exprTranslator
    ) {
        List<? extends CaseLabelTree> labels = caseTree.getLabels();
        List<SmtLibTerm> labelConditions = new ArrayList<>();

        for (CaseLabelTree label : labels) {
            if (label instanceof DefaultCaseLabelTree) {
                // Skip default, handled separately
                continue;
            }

            // Constant labels compare the selector by SMT equality; for strings and enum constants
            // that is only as exact as exprTranslator's encoding of them.
            if (label instanceof ConstantCaseLabelTree constLabel) {
                // Case 5: or case "ABC": or case Type.VALUE:
                ExpressionTree constExpr = constLabel.getConstantExpression();
                SmtLibTerm labelTerm = exprTranslator.translate(constExpr);
                // selector == label
                SmtLibTerm eq = builder.mkEq(selectorTerm, labelTerm);
                labelConditions.add(eq);
            } else if (label instanceof PatternCaseLabelTree patternLabel) {
                // Case String s:
                // Case Circle(Point(int x, int y), Color fillColor)
                SmtLibTerm condition = buildPatternCaseCondition(
                        patternLabel, selectorTerm, caseTree.getGuard(), exprTranslator);
                labelConditions.add(condition);
            }
        }

        // If no constant labels (only default), return true
        if (labelConditions.isEmpty()) {
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        // Combine labels with OR (multiple labels for same case: case 1, 2:)
        if (labelConditions.size() == 1) {
            return labelConditions.get(0);
        } else {
            // For "case 1, 2 ->" the result is (or (= sel 1) (= sel 2)).
            return builder.mkOr(labelConditions.toArray(new SmtLibTerm[0]));
        }
    }

    /**
     * Builds a condition formula for a pattern case label.
     *
     * <p>Uses the boolean variable {@code sel_is_TypeName} for the abstract type
     * constraint and {@code sel_as_TypeName_ref} as the cast witness.
     *
     * @param patternLabel the pattern case label
     * @param selectorTerm the selector term
     * @param guardExpr optional guard expression (may be null)
     * @param exprTranslator function to translate guard expressions
     * @return the type test, conjoined with the guard if present
     */
    @NonNull SmtLibTerm buildPatternCaseCondition(
            @NonNull PatternCaseLabelTree patternLabel,
            @NonNull SmtLibTerm selectorTerm,
            @Nullable ExpressionTree guardExpr,
            @NonNull ExpressionTermTranslator exprTranslator
    ) {
        String typeName = extractPatternTypeName(patternLabel);
        // Pattern variable names are built from the selector term's name, so when the selector is
        // not a plain variable, the generated names depend on whatever getName returns for that
        // term.
        String selectorVarName = selectorTerm.getName();

        // Type test variable: sel_is_TypeName
        SmtLibTerm instanceofTerm = SmtLibTerm.variable(
                selectorVarName + "_is_" + typeName, SmtLibSort.BOOL);

        // Cast witness: sel_as_TypeName_ref (concrete ref)
        SmtLibTerm witnessVar = SmtLibTerm.variable(
                selectorVarName + "_as_" + typeName + "_ref", SmtLibSort.INT);
        // This asserts on the shared builder straight away, as a side effect of building a
        // condition: when the type test holds, the witness equals the selector. The witness is
        // INT, so the equality assumes the selector term also has sort INT.
        this.builder.addAssert(this.builder.mkImplies(instanceofTerm, this.builder.mkEq(witnessVar, selectorTerm)));

        LOGGER.trace("Pattern case: {} instanceof {} → {}", selectorVarName, typeName,
                instanceofTerm.toSmtLib());

        // Guard expression: && cond (optional)
        if (guardExpr != null) {
            SmtLibTerm guardTerm = exprTranslator.translate(guardExpr);
            SmtLibTerm combined = this.builder.mkAnd(instanceofTerm, guardTerm);
            LOGGER.trace("Guarded pattern case condition: {}", combined.toSmtLib());
            return combined;
        }

        return instanceofTerm;
    }

    /**
     * Extracts the simple type name from a {@link PatternCaseLabelTree}.
     *
     * <p>Uses the variable type annotation from a {@link BindingPatternTree} when available.
     * Falls back to {@code "Unknown"} if the binding pattern type cannot be determined.
     */
    @NonNull String extractPatternTypeName(@NonNull PatternCaseLabelTree patternLabel) {
        PatternTree pattern = patternLabel.getPattern();
        if (pattern instanceof BindingPatternTree bindingPattern) {
            VariableTree variable = bindingPattern.getVariable();
            if (variable != null && variable.getType() != null) {
                // Only the last segment after a dot is kept, so for example java.lang.String
                // becomes String. Types with the same simple name in different packages therefore
                // end up with the same variables.
                String typeStr = variable.getType().toString();
                int dotIdx = typeStr.lastIndexOf('.');
                return (dotIdx >= 0) ? typeStr.substring(dotIdx + 1) : typeStr;
            }
        } else if (pattern instanceof DeconstructionPatternTree recordPattern
                && recordPattern.getDeconstructor() != null) {
            String typeStr = recordPattern.getDeconstructor().toString();
            int dotIdx = typeStr.lastIndexOf('.');
            return (dotIdx >= 0) ? typeStr.substring(dotIdx + 1) : typeStr;
        }
        // Fallback: type name could not be determined
        LOGGER.warn("Could not extract type name from pattern label: {}", patternLabel);
        // Every pattern whose type cannot be read shares the name
        // "Unknown" and so the same type-test variable.
        return "Unknown";
    }

    /**
     * Extracts the yielded value from a case.
     *
     * @param caseTree the case to extract from
     * @param exprTranslator function to translate expressions
     * @return the yielded value term, or null when the case throws and so yields no value
     */
    @Nullable SmtLibTerm extractYieldValue(
            @NonNull CaseTree caseTree,
            @NonNull ExpressionTermTranslator exprTranslator
    ) {
        // Rule-based case: case 1 -> expression
        if (caseTree.getCaseKind() == CaseTree.CaseKind.RULE) {
            Tree body = caseTree.getBody();
            if (body instanceof ExpressionTree expr) {
                return exprTranslator.translate(expr);
            } else if (body instanceof BlockTree block) {
                // Block in rule: case 1 -> { ... yield x; }
                return extractYieldFromBlock(block, exprTranslator);
            } else if (body instanceof ThrowTree) {
                // Throw in rule: case 1 -> throw ...; yields no value
                return null;
            }
            throw new IllegalStateException("Unexpected case body type: " + body.getClass().getSimpleName());
        }

        // Statement case (fall-through): case 1: stmt; yield x;
        throw new IllegalStateException("Statement case (fall-through) in switch expression is not allowed");
    }

    /**
     * Extracts yielded value from a block expression.
     *
     * @param block the block to extract from
     * @param exprTranslator function to translate expressions
     * @return the yielded value term, or null when the block has no yield and so can only throw
     */
    @Nullable SmtLibTerm extractYieldFromBlock(
            @NonNull BlockTree block,
            @NonNull ExpressionTermTranslator exprTranslator
    ) {
        // Find yield statement
        YieldFinder finder = new YieldFinder();
        // The scan skips nested switch expressions, so their yields are never mistaken for yields
        // of this block.
        finder.scan(block, null);

        // javac rejects a rule block that can complete without yielding, so a block with no yield
        // never completes normally (it throws) and yields no value.
        if (finder.yieldStatements.isEmpty()) {
            return null;
        }

        if (finder.yieldStatements.size() == 1) {
            YieldTree yield = finder.yieldStatements.get(0);
            return exprTranslator.translate(yield.getValue());
        }

        // Multiple yields (e.g., if-else with different yields) — any one of them, chosen by
        // unconstrained conditions
        LOGGER.warn("Multiple yields in block; choosing among them by unconstrained conditions");
        return encodeConditionalYields(block, finder.yieldStatements, exprTranslator);
    }

    /**
     * Encodes conditional yields as nested ITE expressions.
     *
     * <p>When a case contains if-else logic with multiple yields:
     * <pre>
     * case 1:
     *     if (flag) yield 10; else yield 20;
     * </pre>
     *
     * This becomes a single value: ite(__yield_cond_B_0, 10, 20), where B (the block's identity
     * hash) keeps the conditions of different blocks apart
     *
     * @param block the block containing conditional yields
     * @param yields the list of yield statements
     * @param exprTranslator function to translate expressions
     * @return a single SMT-LIB term representing all yields
     */
    @NonNull SmtLibTerm encodeConditionalYields(
            @NonNull BlockTree block,
            @NonNull List<YieldTree> yields,
            @NonNull ExpressionTermTranslator exprTranslator
    ) {
        if (yields.isEmpty()) {
            throw new IllegalStateException("No yields provided for conditional encoding");
        }

        if (yields.size() == 1) {
            return exprTranslator.translate(yields.get(0).getValue());
        }

        // Build nested ITE from conditional structure
        // Simplified: assume last yield is default, earlier are conditional
        List<ITEEncoder.ConditionValuePair> pairs = new ArrayList<>();

        for (int i = 0; i < yields.size() - 1; i++) {
            YieldTree yield = yields.get(i);
            // Placeholder condition (real implementation would extract from if-else structure)
            SmtLibTerm condition = SmtLibTerm.variable(
                    "__yield_cond_" + System.identityHashCode(block) + "_" + i, SmtLibSort.BOOL);
            SmtLibTerm value = exprTranslator.translate(yield.getValue());
            pairs.add(new ITEEncoder.ConditionValuePair(condition, value));
        }

        SmtLibTerm defaultValue = exprTranslator.translate(yields.get(yields.size() - 1).getValue());
        return iteEncoder.encodeNestedConditional(pairs, defaultValue);
    }

    /**
     * Gets the ITE encoder.
     *
     * @return the ITEEncoder instance
     */
    public @NonNull ITEEncoder getITEEncoder() {
        return iteEncoder;
    }

    /**
     * Gets the SSA encoder.
     *
     * @return the SSAEncoder instance
     */
    public @NonNull SSAEncoder getSSAEncoder() {
        return ssaEncoder;
    }

    @Override
    public String toString() {
        return "SwitchExpressionEncoder{" +
                "iteEncoder=" + iteEncoder +
                ", ssaEncoder=" + ssaEncoder +
                '}';
    }

    /**
     * Visitor to find yield statements in a block.
     */
    private static final class YieldFinder extends TreeScanner<Void, Void> {
        /**
         * A new finder is created for each block scan, so this list never holds yields from a
         * previous block.
         */
        final List<YieldTree> yieldStatements = new ArrayList<>();

        @Override
        public Void visitYield(YieldTree node, Void unused) {
            yieldStatements.add(node);
            return null;
        }

        @Override
        public Void visitSwitchExpression(SwitchExpressionTree node, Void unused) {
            // Don't descend into nested switch expressions
            return null;
        }
    }
}
