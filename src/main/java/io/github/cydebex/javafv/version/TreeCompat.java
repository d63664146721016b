package io.github.cydebex.javafv.version;

import com.sun.source.tree.CaseLabelTree;
import com.sun.source.tree.CaseTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.InstanceOfTree;
import com.sun.source.tree.SwitchTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version-aware facade for accessing javac AST APIs with version checking.
 *
 * <p><b>Purpose:</b> Centralizes version-dependent tree API access so callers can use
 * newer language features only when the analyzed source version supports them.</p>
 *
 * <p><b>Design Principles:</b></p>
 * <ul>
 *   <li>Single Responsibility: Only handles version-dependent tree API access</li>
 *   <li>Graceful degradation: Returns empty results or {@code false} for unavailable features</li>
 *   <li>All public methods check {@link AnalysisContext#supports(LanguageFeature)} first</li>
 * </ul>
 *
 * <p><b>Access Strategy:</b></p>
 * <ul>
 *   <li>Direct tree API calls where available, catching {@code NoSuchMethodError} on older runtimes</li>
 *   <li>Reflection for pattern tree accessors (record components, binding variables)</li>
 * </ul>
 *
 * <p><b>Supported Features:</b></p>
 * <ul>
 *   <li>{@link LanguageFeature#PATTERN_MATCHING_INSTANCEOF} - InstanceOfTree.getPattern()</li>
 *   <li>{@link LanguageFeature#PATTERN_MATCHING_SWITCH} - CaseTree.getLabels()</li>
 *   <li>{@link LanguageFeature#RECORD_PATTERNS} - getNestedPatterns() on record patterns</li>
 *   <li>{@link LanguageFeature#VAR_LOCAL_VARIABLE} - 'var' detection on VariableTree</li>
 *   <li>{@link LanguageFeature#UNNAMED_PATTERNS} - unnamed pattern detection</li>
 * </ul>
 *
 * <p><b>Usage Example:</b></p>
 * <pre>
 * if (context.supports(LanguageFeature.PATTERN_MATCHING_INSTANCEOF)) {
 *     return TreeCompat.getInstanceOfPattern(instanceOf, context)
 *         .orElseThrow(() -> new IllegalStateException("Expected pattern"));
 * } else {
 *     return instanceOf.getExpression();
 * }
 * </pre>
 *
 * @see AnalysisContext for version detection
 * @see LanguageFeature for feature enumeration
 */
public final class TreeCompat {

    private static final Logger LOGGER = LoggerFactory.getLogger(TreeCompat.class);

    /**
     * Private constructor to enforce static-only usage pattern.
     */
    private TreeCompat() {
        // Throwing also blocks instantiation through reflection.
        throw new UnsupportedOperationException("Utility class, do not instantiate");
    }

    // ========== PATTERN MATCHING FOR INSTANCEOF (Java 16+) ==========

    /**
     * Retrieves pattern component from instanceof expression.
     *
     * <p><b>Java 16+:</b> Pattern matching for instanceof (JEP 394).
     * Uses {@code InstanceOfTree.getPattern()}.</p>
     *
     * <p><b>Earlier versions:</b> Returns empty Optional with debug log.</p>
     *
     * @param instanceOf instanceof tree node (required)
     * @param context analysis context with version information (required)
     * @return pattern tree node, or empty if unavailable
     * @throws NullPointerException if instanceOf or context is null
     */
    public static @NonNull Optional<Tree> getInstanceOfPattern(
            @NonNull InstanceOfTree instanceOf,
            @NonNull AnalysisContext context) {

        java.util.Objects.requireNonNull(instanceOf, "instanceOf must not be null");
        java.util.Objects.requireNonNull(context, "context must not be null");

        // The source-version check comes first so a newer runtime still reports no pattern for
        // older source levels.
        if (!context.supports(LanguageFeature.PATTERN_MATCHING_INSTANCEOF)) {
            LOGGER.debug("Pattern matching for instanceof not available in Java {}",
                context.sourceVersion());
            return Optional.empty();
        }

        try {
            Tree pattern = instanceOf.getPattern();
            // getPattern can return null for a plain type test such as "x instanceof String",
            // which becomes an empty Optional.
            return Optional.ofNullable(pattern);
        } catch (NoSuchMethodError | UnsupportedOperationException e) {
            // Method doesn't exist in current JDK runtime
            LOGGER.debug("getPattern() not available on runtime JDK: {}", e.getMessage());
            return Optional.empty();
        }
    }

    // ========== SWITCH PATTERN MATCHING (Java 21+) ==========

    /**
     * Retrieves case labels from switch case statement.
     *
     * <p><b>Java 21+:</b> Pattern matching for switch (JEP 441).
     * CaseTree supports pattern labels via {@code getLabels()}.</p>
     *
     * <p><b>Earlier versions:</b> Falls back to {@code getExpressions()} for constant labels.</p>
     *
     * @param caseTree case tree node (required)
     * @param context analysis context with version information (required)
     * @return list of case label tree nodes (constants, patterns, etc.), or empty list
     * @throws NullPointerException if caseTree or context is null
     */
    public static @NonNull List<Tree> getCaseLabels(
            @NonNull CaseTree caseTree,
            @NonNull AnalysisContext context) {

        java.util.Objects.requireNonNull(caseTree, "caseTree must not be null");
        java.util.Objects.requireNonNull(context, "context must not be null");

        if (!context.supports(LanguageFeature.PATTERN_MATCHING_SWITCH)) {
            // Before Java 21: use the legacy expression accessors
            return getLegacyCaseExpression(caseTree);
        }

        try {
            // Java 21+: Use getLabels()
            List<? extends CaseLabelTree> labels = caseTree.getLabels();
            // Null labels fall back to the legacy expressions rather than returning an empty list.
            if (labels == null) {
                return getLegacyCaseExpression(caseTree);
            }
            // Copies into a mutable list of Tree, since the returned wildcard list cannot be
            // widened to List<Tree> directly.
            return new java.util.ArrayList<>(labels);
        } catch (NoSuchMethodError e) {
            // Method doesn't exist in current JDK runtime
            LOGGER.debug("getLabels() not available, falling back to getExpression()");
            return getLegacyCaseExpression(caseTree);
        }
    }

    /**
     * Legacy helper: retrieves the constant expressions from a case statement.
     *
     * @param caseTree case tree node
     * @return list containing the case expressions if present, empty list otherwise
     */
    private static @NonNull List<Tree> getLegacyCaseExpression(@NonNull CaseTree caseTree) {
        try {
            List<? extends ExpressionTree> expressions = caseTree.getExpressions();
            if (expressions != null) {
                return new java.util.ArrayList<>(expressions);
            }
        } catch (NoSuchMethodError e) {
            LOGGER.debug("getExpressions() not available, falling back to getExpression()");
        }
        try {
            ExpressionTree expression = caseTree.getExpression();
            if (expression != null) {
                return List.of(expression);
            }
        } catch (NoSuchMethodError e) {
            LOGGER.warn("getExpression() not available on this JDK");
        }
        // Empty list for a default case or when no expression accessor exists.
        return List.of();
    }

    /**
     * Checks if switch statement uses pattern matching (Java 21+).
     *
     * <p>Returns {@code true} if any case label is a pattern (not a constant).</p>
     *
     * @param switchTree switch tree node (required)
     * @param context analysis context with version information (required)
     * @return true if any case uses pattern matching
     * @throws NullPointerException if switchTree or context is null
     */
    public static boolean isPatternSwitch(
            @NonNull SwitchTree switchTree,
            @NonNull AnalysisContext context) {

        java.util.Objects.requireNonNull(switchTree, "switchTree must not be null");
        java.util.Objects.requireNonNull(context, "context must not be null");

        if (!context.supports(LanguageFeature.PATTERN_MATCHING_SWITCH)) {
            // Returns before touching labels, so older source levels never reach class-name
            // checks.
            return false; // Before Java 21: No pattern switches
        }

        for (CaseTree caseTree : switchTree.getCases()) {
            List<Tree> labels = getCaseLabels(caseTree, context);
            for (Tree label : labels) {
                if (isPatternLabel(label)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ========== RECORD PATTERNS (Java 21+) ==========

    /**
     * Retrieves nested patterns from record pattern (Java 21+).
     *
     * <p><b>Java 21+:</b> Record patterns (JEP 440).
     * Pattern matching can destructure records with nested patterns.</p>
     *
     * <p><b>Earlier versions:</b> Returns empty Optional (no record patterns).</p>
     *
     * @param pattern pattern tree node (required)
     * @param context analysis context with version information (required)
     * @return list of nested pattern tree nodes, or empty if not a record pattern
     * @throws NullPointerException if pattern or context is null
     */
    public static @NonNull Optional<List<Tree>> getRecordPatternComponents(
            @NonNull Tree pattern,
            @NonNull AnalysisContext context) {

        java.util.Objects.requireNonNull(pattern, "pattern must not be null");
        java.util.Objects.requireNonNull(context, "context must not be null");

        if (!context.supports(LanguageFeature.RECORD_PATTERNS)) {
            LOGGER.debug("Record patterns not available in Java {}",
                context.sourceVersion());
            return Optional.empty();
        }

        // Check if pattern is a record pattern by its class name
        if (!isRecordPattern(pattern)) {
            return Optional.empty();
        }

        try {
            // Use reflection to call getNestedPatterns() if it exists
            java.lang.reflect.Method method = pattern.getClass().getMethod("getNestedPatterns");
            @SuppressWarnings("unchecked")
            List<Tree> components = (List<Tree>) method.invoke(pattern);
            return Optional.ofNullable(components);
        } catch (NoSuchMethodException e) {
            LOGGER.debug("getNestedPatterns() not found: {}", e.getMessage());
        } catch (Exception e) {
            LOGGER.debug("Error invoking getNestedPatterns(): {}", e.getMessage());
        }

        return Optional.empty();
    }

    // ========== LOCAL VARIABLE TYPE INFERENCE (Java 10+) ==========

    /**
     * Checks if variable declaration uses 'var' keyword (Java 10+).
     *
     * <p><b>Java 10+:</b> Local variable type inference (JEP 286).
     * Variables can use 'var' instead of explicit type.</p>
     *
     * <p><b>Java 8-9:</b> Always returns false (no var support).</p>
     *
     * @param variable variable tree node (required)
     * @param context analysis context with version information (required)
     * @return true if variable uses 'var', false otherwise
     * @throws NullPointerException if variable or context is null
     */
    public static boolean isVarType(
            @NonNull VariableTree variable,
            @NonNull AnalysisContext context) {

        java.util.Objects.requireNonNull(variable, "variable must not be null");
        java.util.Objects.requireNonNull(context, "context must not be null");

        if (!context.supports(LanguageFeature.VAR_LOCAL_VARIABLE)) {
            return false; // Java 8-9: No var support
        }

        // Try to determine if type is 'var' by checking the tree kind and structure
        Tree type = variable.getType();
        if (type == null) {
            // Any null type at a supported source level is reported as var.
            return true; // Null type might indicate var (implementation-specific)
        }

        // 'var' may appear as an IdentifierTree named "var"
        if (type instanceof IdentifierTree identifier) {
            // Matches by name only, so a type actually named var would also be reported.
            return "var".equals(identifier.getName().toString());
        }

        return false;
    }

    // ========== BINDING PATTERN (Java 16+) ==========

    /**
     * Retrieves variable declaration from binding pattern (Java 16+).
     *
     * <p><b>Java 16+:</b> Pattern matching for instanceof includes binding patterns.
     * Example: {@code obj instanceof String s}</p>
     *
     * <p><b>Earlier versions:</b> Returns empty Optional (no binding patterns).</p>
     *
     * @param pattern pattern tree node (required)
     * @param context analysis context with version information (required)
     * @return variable tree node for binding variable, or empty if not binding pattern
     * @throws NullPointerException if pattern or context is null
     */
    public static @NonNull Optional<VariableTree> getBindingPattern(
            @NonNull Tree pattern,
            @NonNull AnalysisContext context) {

        java.util.Objects.requireNonNull(pattern, "pattern must not be null");
        java.util.Objects.requireNonNull(context, "context must not be null");

        if (!context.supports(LanguageFeature.PATTERN_MATCHING_INSTANCEOF)) {
            return Optional.empty();
        }

        // Check if pattern is a binding pattern by its class name
        if (!isBindingPattern(pattern)) {
            return Optional.empty();
        }

        try {
            // Try common method names for binding pattern variable
            java.lang.reflect.Method method = pattern.getClass().getMethod("getVariable");
            // Only a VariableTree result is returned; any other result falls through to empty
            // without trying getBinding.
            Object result = method.invoke(pattern);
            if (result instanceof VariableTree) {
                return Optional.of((VariableTree) result);
            }
        } catch (NoSuchMethodException e) {
            // Try alternative method names
            try {
                java.lang.reflect.Method method = pattern.getClass().getMethod("getBinding");
                Object result = method.invoke(pattern);
                if (result instanceof VariableTree) {
                    return Optional.of((VariableTree) result);
                }
            } catch (Exception ex) {
                LOGGER.debug("Could not extract binding from pattern: {}", ex.getMessage());
            }
        } catch (Exception e) {
            LOGGER.debug("Error extracting binding pattern: {}", e.getMessage());
        }

        return Optional.empty();
    }

    // ========== UNNAMED PATTERN (Java 22+) ==========

    /**
     * Checks if pattern is an unnamed pattern or variable (Java 22+).
     *
     * <p><b>Java 22+:</b> Unnamed patterns and variables (JEP 456).
     * Wildcard patterns use {@code _} to ignore components.</p>
     *
     * <p><b>Earlier versions:</b> Always returns false (no unnamed patterns).</p>
     *
     * @param pattern pattern tree node (required)
     * @param context analysis context with version information (required)
     * @return true if pattern is unnamed/wildcard, false otherwise
     * @throws NullPointerException if pattern or context is null
     */
    public static boolean isUnnamedPattern(
            @NonNull Tree pattern,
            @NonNull AnalysisContext context) {

        java.util.Objects.requireNonNull(pattern, "pattern must not be null");
        java.util.Objects.requireNonNull(context, "context must not be null");

        if (!context.supports(LanguageFeature.UNNAMED_PATTERNS)) {
            return false; // Before Java 22: No unnamed patterns
        }

        String className = pattern.getClass().getSimpleName();

        // Check if the class name indicates unnamed/wildcard pattern
        if (className.contains("UnnamedPattern") || className.contains("AnyPattern")) {
            return true;
        }

        // Check if binding variable name is underscore (common unnamed indicator)
        if (isBindingPattern(pattern)) {
            // At a supported source level the nested binding lookup also passes its own instanceof
            // feature check, so both checks apply.
            Optional<VariableTree> binding = getBindingPattern(pattern, context);
            if (binding.isPresent()) {
                String name = binding.get().getName().toString();
                return "_".equals(name);
            }
        }

        return false;
    }

    // ========== HELPER METHODS ==========

    /**
     * Checks if tree node is a pattern (not a constant expression).
     *
     * <p>Pattern labels include:</p>
     * <ul>
     *   <li>Type patterns: {@code case String s}</li>
     *   <li>Record patterns: {@code case Point(int x, int y)}</li>
     *   <li>Guarded patterns: {@code case String s when s.isEmpty()}</li>
     * </ul>
     *
     * @param label label tree node
     * @return true if label is a pattern
     */
    private static boolean isPatternLabel(@Nullable Tree label) {
        if (label == null) {
            return false;
        }

        // Pattern labels are recognized by their implementation class name
        String className = label.getClass().getSimpleName();

        // Common pattern label indicators
        if (className.contains("Pattern") || className.equals("PatternCaseLabelTree")) {
            return true;
        }

        // ConstantCaseLabelTree indicates a constant, not a pattern
        if (className.equals("ConstantCaseLabelTree")) {
            return false;
        }

        // For other cases, we can't determine - assume not a pattern
        return false;
    }

    /**
     * Checks if a pattern tree represents a record pattern.
     *
     * <p>Record patterns have the structure: {@code Point(int x, int y)}</p>
     *
     * @param pattern pattern tree node
     * @return true if pattern is a record pattern
     */
    private static boolean isRecordPattern(@Nullable Tree pattern) {
        if (pattern == null) {
            return false;
        }

        // Check for record pattern indicators
        String className = pattern.getClass().getSimpleName();
        return className.contains("RecordPattern") || className.contains("DeconstructionPattern");
    }

    /**
     * Checks if a pattern tree represents a binding pattern.
     *
     * <p>Binding patterns have the structure: {@code String s}</p>
     *
     * @param pattern pattern tree node
     * @return true if pattern is a binding pattern
     */
    private static boolean isBindingPattern(@Nullable Tree pattern) {
        if (pattern == null) {
            return false;
        }

        // Check for binding pattern indicators
        String className = pattern.getClass().getSimpleName();
        // Substring matching is case sensitive and accepts any class whose simple name contains
        // either token.
        return className.contains("BindingPattern") || className.contains("TypePattern");
    }
}
