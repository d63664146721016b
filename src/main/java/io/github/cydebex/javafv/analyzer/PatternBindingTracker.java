package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.AnyPatternTree;
import com.sun.source.tree.BindingPatternTree;
import com.sun.source.tree.CaseLabelTree;
import com.sun.source.tree.CaseTree;
import com.sun.source.tree.ConstantCaseLabelTree;
import com.sun.source.tree.DeconstructionPatternTree;
import com.sun.source.tree.DefaultCaseLabelTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.PatternCaseLabelTree;
import com.sun.source.tree.PatternTree;
import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.tree.SwitchTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TypeCastTree;
import com.sun.source.tree.VariableTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the cases, bindings and record-pattern structure of a pattern switch
 * (first step of {@link PatternSwitchAnalysisPipeline}).
 *
 * <p>Each case label becomes one {@link PatternCaseInfo}, numbered in source order, so
 * {@code case A _, B _ ->} gives two entries that share the guard of their case, while
 * {@code case null, default} gives one {@code NULL_DEFAULT} entry.</p>
 *
 * <p>No attribution is available here, so the selector type is taken from the source: the
 * target type of a cast selector, {@code String}/{@code int}/... for a literal, and otherwise
 * the selector text itself. Type names are the source text of the pattern types (after javac
 * attribution an implicit {@code var} type is the inferred type).</p>
 */
final class PatternBindingTracker {

    private static final Logger LOGGER = LoggerFactory.getLogger(PatternBindingTracker.class);

    /** Type name used for a binding whose type is not written ({@code var x} before attribution). */
    private static final String UNKNOWN_TYPE = "Object";

    /**
     * Its analyzeVariable result is read as "this name is unnamed". The same check decides
     * wildcard versus binding, and it also filters the binding list.
     */
    private final UnnamedPatternAnalyzer unnamedAnalyzer = new UnnamedPatternAnalyzer();

    /**
     * Extracts pattern switch information from a switch expression.
     *
     * @param switchExpr the switch expression
     * @return the extracted information
     */
    @NonNull PatternSwitchInfo analyze(@NonNull SwitchExpressionTree switchExpr) {
        Objects.requireNonNull(switchExpr, "switchExpr");
        return build(switchExpr.getExpression(), switchExpr.getCases(), true);
    }

    /**
     * Extracts pattern switch information from a switch statement.
     *
     * @param switchTree the switch statement
     * @return the extracted information
     */
    @NonNull PatternSwitchInfo analyze(@NonNull SwitchTree switchTree) {
        Objects.requireNonNull(switchTree, "switchTree");
        return build(switchTree.getExpression(), switchTree.getCases(), false);
    }

    private PatternSwitchInfo build(ExpressionTree selector, List<? extends CaseTree> caseTrees,
                                    boolean isExpression) {
        List<PatternCaseInfo> cases = new ArrayList<>();
        boolean hasNull = false;
        boolean hasDefault = false;
        for (CaseTree caseTree : caseTrees) {
            // One guard text is shared by every label of this case. It is null when the case has
            // no guard.
            ExpressionTree guardTree = caseTree.getGuard();
            String guard = guardTree != null ? guardTree.toString() : null;
            List<? extends CaseLabelTree> labels = caseTree.getLabels();
            boolean nullLabel = labels.stream().anyMatch(PatternBindingTracker::isNullLabel);
            boolean defaultLabel = labels.stream().anyMatch(DefaultCaseLabelTree.class::isInstance);
            // `case null, default` becomes a single NULL_DEFAULT entry. The continue skips the
            // per-label loop, so no separate NULL or DEFAULT entries are added.
            if (nullLabel && defaultLabel) {
                // Indices come from cases.size(), so they run densely from 0 over labels, not
                // cases. For example, `case A _, B _ ->` then `default` gives 0, 1, 2.
                cases.add(simpleCase(cases.size(), PatternCaseInfo.CaseLabelKind.NULL_DEFAULT));
                hasNull = true;
                hasDefault = true;
                continue;
            }
            for (CaseLabelTree label : labels) {
                if (label instanceof PatternCaseLabelTree patternLabel) {
                    cases.add(patternCase(cases.size(), patternLabel.getPattern(), guard));
                } else if (label instanceof DefaultCaseLabelTree) {
                    cases.add(simpleCase(cases.size(), PatternCaseInfo.CaseLabelKind.DEFAULT));
                    hasDefault = true;
                } else if (isNullLabel(label)) {
                    cases.add(simpleCase(cases.size(), PatternCaseInfo.CaseLabelKind.NULL));
                    hasNull = true;
                } else {
                    // Any other label, such as an enum name or a literal, is recorded as CONSTANT
                    // without its value.
                    cases.add(simpleCase(cases.size(), PatternCaseInfo.CaseLabelKind.CONSTANT));
                }
            }
        }
        String selectorType = selectorTypeName(selector);
        LOGGER.debug("Pattern switch on '{}': {} cases", selectorType, cases.size());
        return new PatternSwitchInfo(selectorType, cases, hasNull, hasDefault, isExpression);
    }

    private static PatternCaseInfo simpleCase(int index, PatternCaseInfo.CaseLabelKind kind) {
        // Java allows guards only on pattern labels, so these entries never carry a guard, type or
        // bindings.
        return new PatternCaseInfo(index, kind, null, List.of(), false, null, null);
    }

    private PatternCaseInfo patternCase(int index, PatternTree pattern, @Nullable String guard) {
        boolean hasGuard = guard != null;
        if (pattern instanceof DeconstructionPatternTree deconstruction) {
            RecordPatternInfo record = recordPattern(deconstruction, 0);
            List<PatternBindingInfo> bindings = new ArrayList<>();
            // Bindings are flattened depth-first in component order. For example, `Point(int x,
            // Point(int y, int z))` gives [x, y, z].
            collectBindings(record, bindings);
            return new PatternCaseInfo(index, PatternCaseInfo.CaseLabelKind.RECORD_PATTERN,
                    record.recordTypeName(), bindings, hasGuard, guard, record);
        }
        if (pattern instanceof BindingPatternTree binding) {
            VariableTree variable = binding.getVariable();
            String name = variable.getName().toString();
            String type = typeName(variable.getType());
            // An untyped `_` matches everything, like the unnamed pattern; `String _` is still a
            // type pattern, only without a usable binding.
            if (unnamedAnalyzer.analyzeVariable(name) && isImplicitType(variable.getType())) {
                return new PatternCaseInfo(index, PatternCaseInfo.CaseLabelKind.UNNAMED_PATTERN,
                        null, List.of(), hasGuard, guard, null);
            }
            // The written type is both the case type and the binding type, and `var x` gets
            // "Object".
            return new PatternCaseInfo(index, PatternCaseInfo.CaseLabelKind.TYPE_PATTERN, type,
                    List.of(new PatternBindingInfo(name, type)), hasGuard, guard, null);
        }
        // AnyPatternTree: the unnamed pattern `_`
        return new PatternCaseInfo(index, PatternCaseInfo.CaseLabelKind.UNNAMED_PATTERN,
                null, List.of(), hasGuard, guard, null);
    }

    /**
     * Depth grows by one per nesting level. In `Line(Point(var x, var y), Point p)`, Line is 0,
     * both Points are 1, and x and y are 2.
     */
    private RecordPatternInfo recordPattern(PatternTree pattern, int depth) {
        if (pattern instanceof DeconstructionPatternTree deconstruction) {
            List<RecordPatternInfo> components = new ArrayList<>();
            for (PatternTree nested : deconstruction.getNestedPatterns()) {
                components.add(recordPattern(nested, depth + 1));
            }
            return new RecordPatternInfo(RecordPatternInfo.Kind.DECONSTRUCTION,
                    deconstruction.getDeconstructor().toString(), components, null, depth);
        }
        if (pattern instanceof BindingPatternTree binding) {
            VariableTree variable = binding.getVariable();
            String name = variable.getName().toString();
            String type = typeName(variable.getType());
            // Only an untyped `_` becomes WILDCARD. `String _` stays a BINDING here, and
            // collectBindings drops it later.
            if (unnamedAnalyzer.analyzeVariable(name) && isImplicitType(variable.getType())) {
                return new RecordPatternInfo(RecordPatternInfo.Kind.WILDCARD, null, List.of(), null, depth);
            }
            return new RecordPatternInfo(RecordPatternInfo.Kind.BINDING, type, List.of(),
                    new PatternBindingInfo(name, type), depth);
        }
        // Other pattern kinds are logged and still become wildcards, so extraction does not fail
        // on them.
        if (!(pattern instanceof AnyPatternTree)) {
            LOGGER.debug("Unexpected pattern kind {}, treated as wildcard", pattern.getKind());
        }
        return new RecordPatternInfo(RecordPatternInfo.Kind.WILDCARD, null, List.of(), null, depth);
    }

    private void collectBindings(RecordPatternInfo pattern, List<PatternBindingInfo> bindings) {
        PatternBindingInfo binding = pattern.binding();
        // Deconstruction and wildcard nodes have a null binding. Unnamed bindings keep their type
        // in the tree but are left out of the list.
        if (binding != null && !unnamedAnalyzer.analyzeVariable(binding.name())) {
            bindings.add(binding);
        }
        for (RecordPatternInfo component : pattern.componentPatterns()) {
            collectBindings(component, bindings);
        }
    }

    private static boolean isNullLabel(CaseLabelTree label) {
        // Only the literal `null` counts; every other constant is not a null label.
        return label instanceof ConstantCaseLabelTree constant
                && constant.getConstantExpression().getKind() == Tree.Kind.NULL_LITERAL;
    }

    private static boolean isImplicitType(@Nullable Tree type) {
        // A missing type tree and a written `var` both count as implicit, and `var` is matched by
        // source text.
        return type == null || "var".equals(type.toString());
    }

    private static String typeName(@Nullable Tree type) {
        return isImplicitType(type) ? UNKNOWN_TYPE : type.toString();
    }

    private static String selectorTypeName(ExpressionTree selector) {
        ExpressionTree expression = FieldBoundsDetector.unwrap(selector);
        if (expression instanceof TypeCastTree cast) {
            // A cast selector uses the cast target, so `switch ((Shape) o)` gives "Shape".
            return cast.getType().toString();
        }
        if (expression instanceof LiteralTree) {
            return switch (expression.getKind()) {
                case INT_LITERAL -> "int";
                case LONG_LITERAL -> "long";
                case CHAR_LITERAL -> "char";
                case BOOLEAN_LITERAL -> "boolean";
                case FLOAT_LITERAL -> "float";
                case DOUBLE_LITERAL -> "double";
                case STRING_LITERAL -> "String";
                // Other literal kinds, such as the null literal, fall back to their source text.
                default -> expression.toString();
            };
        }
        // Otherwise the selector text is used, so a variable `shape` gives "shape", which is not a
        // type name.
        return expression.toString();
    }
}
