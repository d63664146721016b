package io.github.cydebex.javafv.pattern;

import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects and generates specifications for composite loop patterns (multiple patterns in one loop).
 *
 * <p><strong>Complementary Pattern Combinations:</strong></p>
 * <ul>
 *   <li>Accumulator + Accumulator</li>
 *   <li>Extremum + Extremum</li>
 *   <li>Copy + Transform</li>
 * </ul>
 *
 * <p><strong>Example:</strong></p>
 * <pre>
 * for (int i = 0; i < arr.length; i++) {
 *     if (arr[i] == key) {
 *         found = true;
 *         break;
 *     }
 *     arr[i] = arr[i] * 2;
 * }
 * </pre>
 *
 * <p><strong>Detection Algorithm:</strong></p>
 * <ol>
 *   <li>Check for multiple operations in loop body</li>
 *   <li>Try each base pattern on the loop</li>
 *   <li>Combine matching patterns with confidence boost</li>
 *   <li>Detect conflicting and complementary pattern combinations</li>
 * </ol>
 *
 * <p><strong>Confidence Calculation:</strong></p>
 * <pre>
 * base = average(component pattern confidences)
 * + 0.05 if 3+ operations
 * - 0.1 if conflicts detected
 * + 0.05 if complementary patterns
 * </pre>
 *
 * <p><strong>Composite Invariant Generation:</strong></p>
 * <ul>
 *   <li>Combine invariants from all component patterns</li>
 *   <li>Merge assigns clauses</li>
 * </ul>
 *
 * @see LoopPattern
 * @see SearchPattern
 * @see AccumulatorPattern
 */
public final class CompositePattern implements LoopPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(CompositePattern.class);

    /**
     * Minimum confidence threshold for each component pattern.
     */
    private static final double MIN_PATTERN_CONFIDENCE = 0.7;

    /**
     * Minimum number of distinct operations to consider composite.
     */
    private static final int MIN_PATTERNS_REQUIRED = 2;

    /**
     * Penalty for detected conflicts.
     */
    private static final double CONFLICT_PENALTY = 0.1;

    /**
     * Bonus for complementary patterns.
     */
    private static final double COMPLEMENT_BONUS = 0.05;

    /**
     * Returns the pattern name.
     *
     * @return "CompositePattern"
     */
    @Override
    public @NonNull String name() {
        return "CompositePattern";
    }

    /**
     * Detects composite loop patterns.
     *
     * <p><strong>Algorithm:</strong></p>
     * <ol>
     *   <li>Check if loop has multiple operations</li>
     *   <li>Try each base pattern</li>
     *   <li>Count matching patterns (above threshold)</li>
     *   <li>Calculate composite confidence</li>
     *   <li>Apply bonuses/penalties for conflicts/complements</li>
     * </ol>
     *
     * @param loop the loop tree to analyze (must be ForLoopTree)
     * @param context analysis context
     * @return composite confidence if the loop has 2+ operations and at least one pattern matches, else 0.0
     */
    @Override
    public double match(@NonNull Tree loop, @NonNull AnalysisContext context) {
        // Step 1: Verify for loop
        if (!(loop instanceof ForLoopTree forLoop)) {
            return 0.0;
        }

        // Step 2: Count distinct operations
        int distinctOperations = countDistinctOperations(forLoop);
        // Loops whose body has fewer than two counted statements are never composite, even if a
        // base pattern matches them strongly.
        if (distinctOperations < MIN_PATTERNS_REQUIRED) {
            LOGGER.debug("Only {} distinct operation(s) found - not composite", distinctOperations);
            return 0.0;
        }

        // Step 3: Try all base patterns
        List<PatternMatchResult> matches = tryAllPatterns(loop, context);

        // Step 4: Keep only patterns above the confidence threshold
        List<PatternMatchResult> qualifiedMatches = matches.stream()
                .filter(m -> m.confidence >= MIN_PATTERN_CONFIDENCE)
                .toList();

        // One qualified match is enough here; the two-operation rule above, not the number of
        // patterns, is what makes the loop composite.
        if (qualifiedMatches.size() < 1) {  // At least 1 qualified match
            LOGGER.debug("No patterns matched with sufficient confidence");
            return 0.0;
        }

        // Step 5: Calculate composite confidence
        double confidence = calculateCompositeConfidence(distinctOperations, qualifiedMatches);

        LOGGER.info("Composite pattern matched: {} operations, {} pattern types with confidence {}",
                    distinctOperations, qualifiedMatches.size(), confidence);

        return confidence;
    }

    /**
     * Generates composite loop invariants.
     *
     * <p><strong>Invariants Generated:</strong></p>
     * <ol>
     *   <li>Combine invariants from all component patterns</li>
     *   <li>Merge assigns clauses</li>
     * </ol>
     *
     * @param loop the loop to analyze
     * @param context analysis context
     * @return PatternMatch with composite invariants
     */
    @Override
    public @NonNull PatternMatch generateInvariants(@NonNull Tree loop, @NonNull AnalysisContext context) {
        // Step 1: Verify for loop
        if (!(loop instanceof ForLoopTree forLoop)) {
            return PatternMatch.builder(name())
                    .confidence(0.0)
                    .explanation("Not a for loop")
                    .build();
        }

        // Step 2: Find matching patterns
        int distinctOperations = countDistinctOperations(forLoop);
        List<PatternMatchResult> matches = tryAllPatterns(loop, context);
        List<PatternMatchResult> qualifiedMatches = matches.stream()
                .filter(m -> m.confidence >= MIN_PATTERN_CONFIDENCE)
                .toList();

        // Applies the same two gates as match(), so a loop that match() scores 0.0 also yields a
        // zero-confidence result here.
        if (qualifiedMatches.isEmpty() || distinctOperations < MIN_PATTERNS_REQUIRED) {
            return PatternMatch.builder(name())
                    .confidence(0.0)
                    .explanation("Failed to find composite patterns")
                    .build();
        }

        // Step 3: Build composite match
        double confidence = calculateCompositeConfidence(distinctOperations, qualifiedMatches);
        // Confidence and explanation are computed from the qualified matches only; patterns below
        // 0.7 add no invariants either.
        PatternMatch.Builder builder = PatternMatch.builder(name())
                .confidence(confidence)
                .explanation(buildCompositeExplanation(distinctOperations, qualifiedMatches));

        // Step 4: Collect all invariants from component patterns
        // IMPORTANT: We need to deduplicate invariants while keeping all unique predicates
        Set<String> allInvariants = new java.util.HashSet<>();
        // Sets drop exact duplicates only; two clauses that differ in spacing or variable order
        // are both kept.
        Set<String> assignsClauses = new java.util.HashSet<>();

        for (PatternMatchResult matchResult : qualifiedMatches) {
            // Each qualified pattern is run again on the same loop, so every base analyzer
            // executes twice per call to this method.
            PatternMatch patternMatch = matchResult.pattern.generateInvariants(loop, context);
            // Any invariant text containing "loop assigns" is routed to the merge, so at most one
            // merged assigns clause reaches the builder.
            for (String invariant : patternMatch.getInvariants()) {
                // Store all invariants, deduplicating identical predicates
                // This preserves combined predicates like "requires arr1.length == arr2.length"
                if (invariant.contains("loop assigns")) {
                    // Separate assigns clauses for merging
                    assignsClauses.add(invariant);
                } else {
                    // Deduplicate other invariants
                    allInvariants.add(invariant);
                }
            }
        }

        // Step 5: Add all unique invariants
        for (String invariant : allInvariants) {
            // HashSet iteration order is unspecified, so the order of emitted invariants can
            // differ between runs.
            builder.addInvariant(invariant);
        }

        // Merge assigns clauses into one
        String mergedAssigns = mergeAssignsClauses(assignsClauses);
        // An empty merge result means no assigns clause at all; a set holding only "\nothing"
        // clauses instead gives "loop assigns \nothing;".
        if (!mergedAssigns.isEmpty()) {
            builder.addInvariant(mergedAssigns);
        }

        return builder.build();
    }

    /**
     * Tries all base patterns on the given loop.
     *
     * @param loop the loop to analyze
     * @param context analysis context
     * @return list of matching patterns with confidences
     */
    private @NonNull List<PatternMatchResult> tryAllPatterns(@NonNull Tree loop, @NonNull AnalysisContext context) {
        List<PatternMatchResult> results = new ArrayList<>();

        // Try each base pattern
        List<LoopPattern> basePatterns = createBasePatterns();
        for (LoopPattern pattern : basePatterns) {
            double confidence = pattern.match(loop, context);
            // Only strictly positive scores are kept; the 0.7 filter is applied later by the
            // callers.
            if (confidence > 0.0) {
                results.add(new PatternMatchResult(pattern, confidence));
                LOGGER.debug("Pattern {} matched with confidence {}", pattern.name(), confidence);
            }
        }

        return results;
    }

    /**
     * Creates instances of all base patterns for composite detection.
     *
     * <ul>
     *   <li>AccumulatorPattern</li>
     *   <li>ExtremumPattern</li>
     *   <li>SearchPattern</li>
     *   <li>CopyPattern</li>
     *   <li>TransformPattern</li>
     *   <li>ValidationPattern</li>
     *   <li>NestedLoopPattern</li>
     * </ul>
     *
     * @return list of base patterns
     */
    private @NonNull List<LoopPattern> createBasePatterns() {
        List<LoopPattern> patterns = new ArrayList<>();
        patterns.add(new AccumulatorPattern());
        patterns.add(new ExtremumPattern());
        patterns.add(new SearchPattern());
        patterns.add(new CopyPattern());
        patterns.add(new TransformPattern());
        patterns.add(new ValidationPattern());
        patterns.add(new NestedLoopPattern());
        return patterns;
    }

    /**
     * Counts distinct operations in the loop body.
     *
     * <p>Operations include:
     * <ul>
     *   <li>Expression statements (assignments, array writes)</li>
     *   <li>Conditionals</li>
     * </ul>
     *
     * @param forLoop the for loop tree
     * @return count of distinct operations
     */
    private int countDistinctOperations(@NonNull ForLoopTree forLoop) {
        StatementTree body = forLoop.getStatement();
        // A non-block body, such as a bare assignment, counts as one operation and so can never
        // reach the two-operation minimum.
        if (!(body instanceof BlockTree block)) {
            return 1; // Single statement = 1 operation
        }

        List<? extends StatementTree> statements = block.getStatements();
        int count = 0;

        for (StatementTree stmt : statements) {
            // Only expression statements and ifs count; declarations, nested loops, returns and
            // breaks inside the block add nothing.
            if (stmt instanceof ExpressionStatementTree) {
                count++;
            } else if (stmt instanceof IfTree) {
                count++;
            }
        }

        // Example: a block holding "if (...) {...}" and "arr[i] = arr[i] * 2;" gives 2; nested
        // statements inside the if are not counted.
        return count;
    }

    /**
     * Calculates composite confidence from component patterns.
     *
     * <p>Algorithm:
     * <ol>
     *   <li>Start with average confidence of all patterns</li>
     *   <li>Add bonus for 3+ operations</li>
     *   <li>Check for conflicts (penalty)</li>
     *   <li>Check for complementary patterns (bonus)</li>
     * </ol>
     *
     * @param distinctOperations number of operations in loop
     * @param matches list of matching patterns
     * @return composite confidence (0.0-1.0)
     */
    private double calculateCompositeConfidence(int distinctOperations, @NonNull List<PatternMatchResult> matches) {
        // Guard repeated here so the method stays correct if called without the callers' checks.
        if (matches.isEmpty() || distinctOperations < MIN_PATTERNS_REQUIRED) {
            return 0.0;
        }

        // Start with average confidence
        double avgConfidence = matches.stream()
                .mapToDouble(m -> m.confidence)
                .average()
                .orElse(0.0);

        // Bonus for 3+ operations
        if (distinctOperations >= 3) {
            // The three-or-more-operations bonus reuses COMPLEMENT_BONUS, so both bonuses are 0.05
            // each.
            avgConfidence = Math.min(1.0, avgConfidence + COMPLEMENT_BONUS);
        }

        // Check for conflicts
        boolean hasConflicts = detectConflicts(matches);
        if (hasConflicts) {
            // Each adjustment clamps to [0, 1] immediately. Example: 0.98 + 0.05 for three
            // operations gives 1.0, then -0.1 for a conflict gives 0.9, then +0.05 for complements
            // gives 0.95; the order of steps changes the result.
            avgConfidence = Math.max(0.0, avgConfidence - CONFLICT_PENALTY);
            LOGGER.debug("Detected pattern conflicts - applying penalty");
        }

        // Check for complementary patterns
        boolean hasComplements = detectComplements(matches);
        if (hasComplements) {
            avgConfidence = Math.min(1.0, avgConfidence + COMPLEMENT_BONUS);
            LOGGER.debug("Detected complementary patterns - applying bonus");
        }

        return avgConfidence;
    }

    /**
     * Detects conflicts between patterns.
     *
     * <p>Conflicting combinations:
     * <ul>
     *   <li>Transform + Copy</li>
     *   <li>Search + Accumulator or Extremum</li>
     * </ul>
     *
     * @param matches list of matching patterns
     * @return true if conflicts detected, false otherwise
     */
    private boolean detectConflicts(@NonNull List<PatternMatchResult> matches) {
        Set<String> patternNames = new HashSet<>();
        for (PatternMatchResult match : matches) {
            // Matching is by name() string, so a renamed base pattern silently drops out of these
            // rules.
            patternNames.add(match.pattern.name());
        }

        // Conflict: Transform + Copy
        if (patternNames.contains("TransformPattern") && patternNames.contains("CopyPattern")) {
            return true;
        }

        // Conflict: Search + Accumulator or Extremum
        if (patternNames.contains("SearchPattern")
                && (patternNames.contains("AccumulatorPattern") || patternNames.contains("ExtremumPattern"))) {
            return true;
        }

        return false;
    }

    /**
     * Detects complementary patterns.
     *
     * <p>Complementary patterns work well together:
     * <ul>
     *   <li>Accumulator sum + Accumulator count</li>
     *   <li>Extremum max + Extremum min</li>
     *   <li>Copy + Transform</li>
     * </ul>
     *
     * @param matches list of matching patterns
     * @return true if complementary patterns found, false otherwise
     */
    private boolean detectComplements(@NonNull List<PatternMatchResult> matches) {
        // Check for multiple accumulators (sum + count)
        long accumulatorCount = matches.stream()
                .filter(m -> m.pattern.name().equals("AccumulatorPattern"))
                .count();
        // tryAllPatterns adds at most one result per pattern instance, and createBasePatterns
        // creates each type once, so these two counts cannot reach 2 with the current list.
        if (accumulatorCount >= 2) {
            return true;
        }

        // Check for multiple extremums (max + min)
        long extremumCount = matches.stream()
                .filter(m -> m.pattern.name().equals("ExtremumPattern"))
                .count();
        if (extremumCount >= 2) {
            return true;
        }

        // Check for copy + transform (complementary)
        boolean hasCopy = matches.stream().anyMatch(m -> m.pattern.name().equals("CopyPattern"));
        boolean hasTransform = matches.stream().anyMatch(m -> m.pattern.name().equals("TransformPattern"));
        if (hasCopy && hasTransform) {
            return true;
        }

        return false;
    }

    /**
     * Builds explanation text for composite match.
     *
     * @param distinctOperations number of operations
     * @param matches list of matching patterns
     * @return explanation string
     */
    private @NonNull String buildCompositeExplanation(int distinctOperations, @NonNull List<PatternMatchResult> matches) {
        StringBuilder sb = new StringBuilder();
        sb.append("Composite pattern with ").append(distinctOperations).append(" operations, combining: ");
        // Names are joined in match order, which follows createBasePatterns order.
        for (int i = 0; i < matches.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(matches.get(i).pattern.name());
        }
        return sb.toString();
    }

    /**
     * Merges multiple assigns clauses into one.
     *
     * @param assignsClauses set of assigns clause strings
     * @return merged assigns clause, or an empty string if there are none
     */
    private @NonNull String mergeAssignsClauses(java.util.@NonNull Set<String> assignsClauses) {
        if (assignsClauses.isEmpty()) {
            return "";
        }

        // Collect all variables from all assigns clauses
        java.util.Set<String> allAssignedVars = new java.util.HashSet<>();
        for (String clause : assignsClauses) {
            // Extract variables from "loop assigns ...;"
            String content = clause.replace("loop assigns", "").replace(";", "").trim();
            // "\nothing" contributes no variables, but it is dropped only when it is the entire
            // content of the clause.
            if (content.equals("\\nothing")) {
                continue;
            }
            String[] vars = content.split(",");
            for (String var : vars) {
                allAssignedVars.add(var.trim());
            }
        }

        // Reached when every input clause was "\nothing", so the merged clause still states that
        // nothing is assigned.
        if (allAssignedVars.isEmpty()) {
            return "loop assigns \\nothing;";
        }

        // The variable order comes from a HashSet, so it is not stable across runs.
        return "loop assigns " + String.join(", ", allAssignedVars) + ";";
    }

    /**
     * Internal class to hold pattern match results.
     */
    private static final class PatternMatchResult {
        private final LoopPattern pattern;
        private final double confidence;

        PatternMatchResult(@NonNull LoopPattern pattern, double confidence) {
            this.pattern = pattern;
            this.confidence = confidence;
        }
    }
}
