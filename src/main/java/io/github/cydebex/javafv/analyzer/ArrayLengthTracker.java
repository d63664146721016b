package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Utility class for tracking array lengths.
 *
 * <p>This class collects array length information from array creation expressions
 * with literal sizes and records it in a RangeInfo.
 */
final class ArrayLengthTracker {

    /**
     * Collects array length information from the scope at an access point.
     *
     * <p>This method returns a RangeInfo containing the array length information
     * found in the context's compilation unit, or else in the compilation units parsed by the
     * context's task.
     *
     * @param node any node in the method being analyzed
     * @param context the analysis context
     * @return RangeInfo with array length ranges
     */
    @NonNull RangeInfo collectArrayLengthsFromScope(
            @NonNull final Tree node,
            @NonNull final AnalysisContext context) {

        // A single map is shared across all units; a name declared more than once gets no
        // entry, since which declaration an access means is not known here.
        final Map<String, Interval> ranges = new HashMap<>();

        // Access compilation units from context
        try {
            // The context's own unit is scanned when it has one: a task that is already analyzed
            // (as in the plug-in's listener) throws on parse(). Otherwise every unit the task
            // parses is scanned. Either way the whole unit is scanned, and the method holding
            // node is then scanned again so that its own declarations take precedence.
            final CompilationUnitTree current = context.getCompilationUnit();
            final Iterable<? extends CompilationUnitTree> compilationUnits =
                    current != null ? List.of(current) : context.getTask().parse();

            // Scan for array declarations with initialization
            final ArrayLengthCollector collector = new ArrayLengthCollector();

            for (final CompilationUnitTree cu : compilationUnits) {
                collector.scan(cu, ranges);
            }

            for (final CompilationUnitTree cu : compilationUnits) {
                final TreePath path = TreePath.getPath(cu, node);
                if (path != null) {
                    for (final Tree enclosing : path) {
                        if (enclosing instanceof MethodTree) {
                            // Every name the method declares, with a literal size or not, hides
                            // same-named declarations elsewhere.
                            final ArrayLengthCollector own = new ArrayLengthCollector();
                            final Map<String, Interval> ownRanges = new HashMap<>();
                            own.scan(enclosing, ownRanges);
                            ranges.keySet().removeAll(own.declared);
                            ranges.putAll(ownRanges);
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // If we can't access compilation units, just return empty RangeInfo
            return RangeInfo.empty();
        }

        return RangeInfo.of(ranges);
    }

    /**
     * TreeScanner for collecting array length information during AST traversal.
     *
     * <p>Detects {@code new Type[size]} expressions and extracts constant array sizes,
     * recording them in the ranges map as {@code varName.length → [size, size]}.
     */
    private static class ArrayLengthCollector extends TreeScanner<Void, Map<String, Interval>> {

        /** Keys ({@code name.length}) of every variable declared in the scanned trees. */
        final Set<String> declared = new HashSet<>();

        @Override
        public Void visitVariable(
                final VariableTree node,
                final Map<String, Interval> ranges) {

            final ExpressionTree initializer = node.getInitializer();
            final String key = node.getName() + ".length";
            final boolean first = declared.add(key);
            if (!first) {
                // A second declaration of the name leaves its length unknown
                ranges.remove(key);
            }

            // Handle: Type[] arr = new Type[5]
            if (first && initializer instanceof NewArrayTree newArray) {
                final List<? extends ExpressionTree> dimensions = newArray.getDimensions();

                // For 1D arrays, check first dimension
                if (!dimensions.isEmpty()) {
                    final ExpressionTree dimension = dimensions.get(0);

                    if (dimension instanceof LiteralTree literal) {
                        final Object value = literal.getValue();
                        if (value instanceof Number) {
                            final long length = ((Number) value).longValue();
                            // The key format name.length has to match the lookup done in
                            // ArrayBoundsAnalyzer.
                            ranges.put(key, Interval.constant(length));
                        }
                    }
                }
            }

            // Calling super makes nested declarations, such as locals inside methods, be visited
            // as well.
            return super.visitVariable(node, ranges);
        }
    }
}
