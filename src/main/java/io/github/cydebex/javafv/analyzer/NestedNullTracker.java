package io.github.cydebex.javafv.analyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks null requirements at each level of nested pattern matching.
 * Handles scenarios like Container(Pair(null, Point), String s) where different
 * nesting levels have different null handling requirements.
 *
 * <p>Key rules:</p>
 * <ul>
 *   <li>Root level (depth 0) can be skipped if null case is handled at top-level</li>
 *   <li>Nested nullable components (depth > 0) MUST generate null checks</li>
 *   <li>Primitive types never need null checks</li>
 *   <li>Accessor expressions are built from the root selector</li>
 * </ul>
 *
 * <h3>Example</h3>
 *
 * <pre>{@code
 * // For: case Container(Pair(...), String s) -> ...
 * // - Level 0 (Container): SKIPPED (null case handles Container == null)
 * // - Level 1 (Pair): REQUIRED
 * // - Binding s: REQUIRED
 * List<NullLevelInfo> levels = new NestedNullTracker().analyze(rootPattern, true);
 * }</pre>
 *
 * @see RecordPatternInfo
 */
public final class NestedNullTracker {

    private static final Logger LOGGER = LoggerFactory.getLogger(NestedNullTracker.class);

    /**
     * Primitive type names that never need null checks.
     */
    private static final Set<String> PRIMITIVE_TYPES = Set.of(
        "byte", "short", "int", "long", "float", "double", "boolean", "char"
    );

    /**
     * Default selector accessor for root level pattern.
     */
    private static final String ROOT_ACCESSOR = "selector_0";

    /**
     * Requirement status for a pattern level.
     */
    public enum NullRequirement {
        /**
         * Null check is required at this level.
         */
        REQUIRED,

        /**
         * Null check can be skipped (handled by outer null case).
         */
        SKIPPED,

        /**
         * Primitive type - never needs null checks.
         */
        NOT_NEEDED
    }

    /**
     * Information about a pattern level requiring null handling analysis.
     *
     * @param depth the pattern depth (0 = root)
     * @param typeName the record/class type name at this level
     * @param requirement whether null check is required, skipped, or not needed
     * @param accessorPath the generated accessor expression (e.g., "selector_0", "value(selector_0)")
     */
    public record NullLevelInfo(
        int depth,
        @NonNull String typeName,
        @NonNull NullRequirement requirement,
        @NonNull String accessorPath
    ) {
        public NullLevelInfo {
            Objects.requireNonNull(typeName, "typeName");
            Objects.requireNonNull(requirement, "requirement");
            Objects.requireNonNull(accessorPath, "accessorPath");
        }
    }

    /**
     * Analyzes a pattern tree to determine null requirements at each level.
     *
     * @param patternInfo the root pattern info from RecordPatternDecomposer
     * @param rootNullHandled whether the top-level case null is explicitly handled
     * @return list of null level info for each pattern node in the tree
     * @throws NullPointerException if patternInfo is null
     */
    @NonNull
    List<NullLevelInfo> analyze(@NonNull final RecordPatternInfo patternInfo,
                                 final boolean rootNullHandled) {
        Objects.requireNonNull(patternInfo, "patternInfo");

        final List<NullLevelInfo> result = new ArrayList<>();
        // Traversal is depth-first and parents come first, so the result lists each level before
        // its components.
        analyzeNode(patternInfo, rootNullHandled, ROOT_ACCESSOR, result);

        LOGGER.debug("Analyzed pattern: {} levels, hasNullCase={}",
            result.size(), rootNullHandled);

        // The returned list is immutable and contains no null entries.
        return List.copyOf(result);
    }

    /**
     * Recursively analyzes a pattern node and its children.
     *
     * @param node the pattern node to analyze
     * @param rootNullHandled whether the top-level null is handled
     * @param accessorPath the accessor expression for this node
     * @param result the list to collect NullLevelInfo results
     */
    private void analyzeNode(
        RecordPatternInfo node,
        boolean rootNullHandled,
        String accessorPath,
        List<NullLevelInfo> result
    ) {
        // A node that is none of the three kinds adds nothing to the result.
        if (node.isDeconstruction()) {
            analyzeDeconstruction(node, rootNullHandled, accessorPath, result);
        } else if (node.isBinding()) {
            analyzeBinding(node, rootNullHandled, accessorPath, result);
        } else if (node.isWildcard()) {
            analyzeWildcard(node, rootNullHandled, accessorPath, result);
        }
    }

    /**
     * Analyzes a deconstruction pattern level and recursively processes component patterns.
     */
    private void analyzeDeconstruction(
        RecordPatternInfo node,
        boolean rootNullHandled,
        String accessorPath,
        List<NullLevelInfo> result
    ) {
        final String typeName = node.recordTypeName();
        final int depth = node.depth();

        // Determine requirement for this level
        final NullRequirement requirement = classifyRequirement(typeName, depth, rootNullHandled);
        // A deconstruction level is recorded before its components, so the parent's check comes
        // ahead of the child accessors.
        result.add(new NullLevelInfo(depth, typeName, requirement, accessorPath));

        // Process component patterns (recursively)
        final List<RecordPatternInfo> components = node.componentPatterns();
        // A record with one component uses "value(...)" rather than an indexed accessor; for
        // example, a single-component record at the root yields value(selector_0).
        final boolean singleComponent = components.size() == 1;

        for (int i = 0; i < components.size(); i++) {
            final RecordPatternInfo component = components.get(i);

            // Build accessor for this component
            final String childAccessor = buildChildAccessor(accessorPath, i, singleComponent);

            // Recursively analyze nested patterns
            analyzeNode(component, rootNullHandled, childAccessor, result);
        }
    }

    /**
     * Analyzes a binding pattern level (variable capture).
     */
    private void analyzeBinding(
        RecordPatternInfo node,
        boolean rootNullHandled,
        String accessorPath,
        List<NullLevelInfo> result
    ) {
        final String typeName = node.binding().typeName();
        final int depth = node.depth();

        // Skip primitive types - they never need null checks
        if (isPrimitive(typeName)) {
            // Primitive bindings produce no entry at all, so their classification as NOT_NEEDED is
            // never recorded here.
            return;  // Don't add to result - primitives don't participate in nullable tracking
        }

        final NullRequirement requirement = classifyRequirement(typeName, depth, rootNullHandled);
        result.add(new NullLevelInfo(depth, typeName, requirement, accessorPath));
    }

    /**
     * Analyzes a wildcard pattern (matches anything).
     */
    private void analyzeWildcard(
        RecordPatternInfo node,
        boolean rootNullHandled,
        String accessorPath,
        List<NullLevelInfo> result
    ) {
        final int depth = node.depth();
        final NullRequirement requirement =
            (depth == 0 && rootNullHandled) ? NullRequirement.SKIPPED : NullRequirement.REQUIRED;

        result.add(new NullLevelInfo(depth, "_", requirement, accessorPath));
    }

    /**
     * Classifies null requirement based on type and depth.
     *
     * <p>Rules:</p>
     * <ul>
     *   <li>Primitives: NOT_NEEDED</li>
     *   <li>Root level with explicit null case: SKIPPED</li>
     *   <li>All other levels: REQUIRED</li>
     * </ul>
     *
     * @param typeName the type being matched
     * @param depth the nesting depth (0 = root)
     * @param rootNullHandled whether the top-level case null is explicitly handled
     * @return the null requirement classification
     */
    private NullRequirement classifyRequirement(String typeName, int depth, boolean rootNullHandled) {
        // Primitives never need null checks
        if (isPrimitive(typeName)) {
            // A deconstruction level whose record type name matches a primitive spelling would
            // also land here.
            return NullRequirement.NOT_NEEDED;
        }

        // Root level with explicit null case can be skipped
        if (depth == 0 && rootNullHandled) {
            return NullRequirement.SKIPPED;
        }

        // All nested levels require null checks
        return NullRequirement.REQUIRED;
    }

    /**
     * Builds the accessor expression for a component.
     *
     * @param parentPath the parent's accessor path
     * @param componentIndex the index of this component (0-based)
     * @param singleComponent whether this record has only one component
     * @return the accessor expression for this component
     */
    private String buildChildAccessor(String parentPath, int componentIndex, boolean singleComponent) {
        final String accessorName = singleComponent ? "value" : "component_" + componentIndex;
        // Accessors nest from the inside out: component 1 of component 0 of the root gives
        // component_1(component_0(selector_0)).
        return accessorName + "(" + parentPath + ")";
    }

    /**
     * Checks if a type name represents a primitive type.
     */
    private static boolean isPrimitive(String typeName) {
        // The match is by exact spelling, so boxed types such as "Integer" count as nullable.
        return PRIMITIVE_TYPES.contains(typeName);
    }
}
