package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.DoWhileLoopTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ModifiersTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.WhileLoopTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.concurrent.ThreadSafe;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes loops to identify or infer loop invariants for verification.
 *
 * <p>This analyzer processes loop structures in Java methods:</p>
 * <ul>
 *   <li>Collects all loops (for, while, do-while, enhanced-for)</li>
 *   <li>Checks for user-provided @Invariant annotations</li>
 *   <li>Attempts heuristic inference if no annotations present</li>
 *   <li>Fails fast if inference fails or is suppressed by @SuppressWarnings</li>
 *   <li>Returns structured invariant information</li>
 * </ul>
 *
 * <p>The analyzer implements the StaticAnalyzer interface and can be
 * integrated into the unified analyzer pipeline.</p>
 *
 * <p>Invariant resolution order:</p>
 * <ol>
 *   <li>Check for @SuppressWarnings("invariant.inference") on method</li>
 *   <li>Check for @Invariant annotations on each loop</li>
 *   <li>If no annotations and suppressed: throw VerificationException</li>
 *   <li>If no annotations and not suppressed: attempt heuristic inference</li>
 *   <li>If inference fails: throw VerificationException</li>
 * </ol>
 */
@ThreadSafe
public final class LoopInvariantAnalyzer implements StaticAnalyzer<LoopInvariantAnalyzer.LoopInvariantInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoopInvariantAnalyzer.class);

    private static final String SUPPRESS_WARNINGS_ANNOTATION = "SuppressWarnings";
    /**
     * This matches when any argument's source text contains this string, so an argument like
     * "invariant.inference.other" also counts.
     */
    private static final String INVARIANT_INFERENCE_WARNING = "invariant.inference";

    private final InvariantInferenceEngine inferenceEngine;

    /**
     * Create LoopInvariantAnalyzer with custom inference engine.
     *
     * @param inferenceEngine the invariant inference engine
     * @throws NullPointerException if inferenceEngine is null
     */
    public LoopInvariantAnalyzer(@NonNull InvariantInferenceEngine inferenceEngine) {
        this.inferenceEngine = Objects.requireNonNull(inferenceEngine, "inferenceEngine must not be null");
    }

    /**
     * Create LoopInvariantAnalyzer with default inference engine.
     */
    public LoopInvariantAnalyzer() {
        this(new InvariantInferenceEngine());
    }

    @Override
    public @NonNull Class<LoopInvariantInfo> getResultType() {
        return LoopInvariantInfo.class;
    }

    @Override
    public @NonNull LoopInvariantInfo analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        Objects.requireNonNull(node, "node must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Check cache first
        LoopInvariantInfo cached = context.getCachedResult(node, LoopInvariantInfo.class);
        if (cached != null) {
            LOGGER.debug("Returning cached loop invariant info");
            return cached;
        }

        LoopInvariantInfo result;

        // Analyze based on node type
        if (node instanceof MethodTree) {
            result = analyzeMethod((MethodTree) node, context);
        } else if (isLoopTree(node)) {
            // A loop analyzed directly is never treated as suppressed, because the
            // @SuppressWarnings check runs only on the enclosing method.
            result = analyzeLoop(node, context, false);
        } else {
            LOGGER.debug("LoopInvariantAnalyzer can analyze MethodTree or loop trees, got {}",
                node.getKind());
            // Unsupported node kinds give an empty result, not an exception, and that empty result
            // is cached too.
            result = LoopInvariantInfo.empty();
        }

        // Cache the result
        context.cacheResult(node, result);

        return result;
    }

    /**
     * Analyze all loops in a method.
     *
     * @param method the method to analyze
     * @param context the analysis context
     * @return invariant information for all loops in the method
     * @throws VerificationException if inference fails or is suppressed without annotations
     */
    public @NonNull LoopInvariantInfo analyzeMethod(
            @NonNull MethodTree method,
            @NonNull AnalysisContext context) {
        LOGGER.debug("Analyzing loop invariants for method: {}", method.getName());

        // Abstract and native methods have a null body; they get an empty result before the
        // suppression check runs.
        BlockTree body = method.getBody();
        if (body == null) {
            LOGGER.debug("Method {} has no body, skipping", method.getName());
            return LoopInvariantInfo.empty();
        }

        // Check for @SuppressWarnings("invariant.inference")
        boolean inferenceDisabled = isInferenceSuppressed(method);
        if (inferenceDisabled) {
            LOGGER.info("Loop invariant inference disabled for method: {}", method.getName());
        }

        // Collect all loops in the method
        LoopCollector collector = new LoopCollector();
        // The scanner descends into loop bodies, so nested loops are collected as well as outer
        // ones, outer loops first.
        collector.scan(body, null);

        if (collector.loops.isEmpty()) {
            LOGGER.debug("Method {} has no loops", method.getName());
            return LoopInvariantInfo.empty();
        }

        LOGGER.debug("Found {} loops in method {}", collector.loops.size(), method.getName());

        // Analyze each loop
        LoopInvariantInfo.Builder builder = LoopInvariantInfo.builder();

        for (Tree loop : collector.loops) {
            // The first loop that fails throws, so one failing loop aborts the whole method and no
            // partial result is returned.
            LoopInvariantInfo loopInfo = analyzeLoop(loop, context, inferenceDisabled);
            // Each loop tree is a distinct key, so merging never loses a loop; a repeated key
            // would keep the later entry.
            builder.merge(loopInfo);
        }

        return builder.build();
    }

    /**
     * Analyze a single loop for invariants.
     *
     * @param loop the loop tree
     * @param context the analysis context
     * @param inferenceDisabled whether inference is suppressed
     * @return invariants for this loop
     * @throws VerificationException if no invariants found and inference fails/disabled
     */
    public @NonNull LoopInvariantInfo analyzeLoop(
            @NonNull Tree loop,
            @NonNull AnalysisContext context,
            boolean inferenceDisabled) {
        LOGGER.debug("Analyzing loop: {}", loop.getKind());

        // Check for user-provided @Invariant annotation
        Optional<List<String>> userInvariants = extractUserInvariants(loop);

        // User annotations win over inference, and the suppression flag does not matter when they
        // are present.
        if (userInvariants.isPresent()) {
            LOGGER.info("Using user-provided @Invariant annotation with {} invariants",
                userInvariants.get().size());
            return LoopInvariantInfo.of(loop, userInvariants.get(), true);
        }

        // No user annotations - check if inference is allowed
        if (inferenceDisabled) {
            LOGGER.warn("Inference disabled and no @Invariant annotation for loop at {}",
                loop.getKind());

            throw new VerificationException(
                "Loop invariant required but inference is disabled",
                "Add @Invariant annotation to the loop or remove " +
                    "@SuppressWarnings(\"invariant.inference\")",
                loop.getKind().toString(),
                VerificationException.VerificationFailureKind.LOOP_INVARIANT_INFERENCE_FAILED);
        }

        // Attempt heuristic inference
        LOGGER.debug("Attempting heuristic inference for loop");
        InvariantInferenceEngine.InvariantInferenceResult result = inferenceEngine.inferInvariants(loop, context);

        if (result.isSuccess()) {
            // A success with no invariants is recorded as an empty list, so the loop still counts
            // in getLoopCount.
            List<String> invariants = result.getInvariants().orElse(Collections.emptyList());
            LOGGER.info("Successfully inferred {} loop invariants", invariants.size());
            return LoopInvariantInfo.of(loop, invariants, false);
        }

        // Inference failed - throw exception with suggestions
        InvariantInferenceEngine.InferenceFailure failure = result.getFailure()
            .orElseThrow(() -> new IllegalStateException(
                "Inference result is neither success nor failure"));
        LOGGER.warn("Loop invariant inference failed: {}", failure.getReason());

        throw VerificationException.fromInferenceFailure(failure);
    }

    /**
     * Check if loop invariant inference is suppressed for this method.
     *
     * @param method the method tree
     * @return true if @SuppressWarnings("invariant.inference") is present
     */
    private boolean isInferenceSuppressed(@NonNull MethodTree method) {
        ModifiersTree modifiers = method.getModifiers();
        if (modifiers == null) {
            return false;
        }

        for (AnnotationTree annotation : modifiers.getAnnotations()) {
            // The annotation type is compared by its source text, so both the simple name and any
            // qualified name ending in ".SuppressWarnings" match.
            String annotationName = annotation.getAnnotationType().toString();

            if (annotationName.equals(SUPPRESS_WARNINGS_ANNOTATION) ||
                annotationName.endsWith("." + SUPPRESS_WARNINGS_ANNOTATION)) {

                // Check if the suppression includes our warning
                for (ExpressionTree arg : annotation.getArguments()) {
                    // An argument's source text covers array forms like {"a",
                    // "invariant.inference"}, so a substring test finds the name inside any of
                    // them.
                    String argStr = arg.toString();
                    if (argStr.contains(INVARIANT_INFERENCE_WARNING)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Extract user-provided @Invariant annotations from a loop.
     *
     * <p>This is a placeholder implementation; no user invariants are detected yet.</p>
     *
     * @param loop the loop tree
     * @return invariants if present, empty otherwise
     */
    private @NonNull Optional<List<String>> extractUserInvariants(@NonNull Tree loop) {
        // Because this returns empty, every loop goes through the suppression check and inference.
        return Optional.empty();
    }

    /**
     * Check if a tree node represents a loop.
     *
     * @param tree the tree to check
     * @return true if it's a loop tree
     */
    private boolean isLoopTree(@NonNull Tree tree) {
        return tree instanceof ForLoopTree ||
               tree instanceof WhileLoopTree ||
               tree instanceof DoWhileLoopTree ||
               tree instanceof EnhancedForLoopTree;
    }

    /**
     * Tree scanner that collects all loops in a method.
     */
    private static final class LoopCollector extends TreeScanner<Void, Void> {

        /**
         * Filled in source order; callers depend on that order for which loop fails first.
         */
        final List<Tree> loops = new ArrayList<>();

        @Override
        public Void visitForLoop(ForLoopTree node, Void unused) {
            loops.add(node);
            return super.visitForLoop(node, unused);
        }

        @Override
        public Void visitWhileLoop(WhileLoopTree node, Void unused) {
            loops.add(node);
            return super.visitWhileLoop(node, unused);
        }

        @Override
        public Void visitDoWhileLoop(DoWhileLoopTree node, Void unused) {
            loops.add(node);
            return super.visitDoWhileLoop(node, unused);
        }

        @Override
        public Void visitEnhancedForLoop(EnhancedForLoopTree node, Void unused) {
            loops.add(node);
            return super.visitEnhancedForLoop(node, unused);
        }
    }

    /**
     * Result record for loop invariant analysis.
     *
     * <p>Contains invariants for each loop found in the analyzed code,
     * along with metadata about whether invariants were user-provided
     * or inferred.</p>
     */
    public static final class LoopInvariantInfo {

        private final Map<Tree, List<String>> loopInvariants;
        private final Map<Tree, Boolean> userProvided; // true if @Invariant, false if inferred

        private LoopInvariantInfo(
                Map<Tree, List<String>> loopInvariants,
                Map<Tree, Boolean> userProvided) {
            // Defensive copies keep later changes to a builder's maps from showing up in a built
            // info.
            this.loopInvariants = Collections.unmodifiableMap(new HashMap<>(loopInvariants));
            this.userProvided = Collections.unmodifiableMap(new HashMap<>(userProvided));
        }

        /**
         * Create empty loop invariant information.
         *
         * @return LoopInvariantInfo with no loops
         */
        public static @NonNull LoopInvariantInfo empty() {
            return new LoopInvariantInfo(
                Collections.emptyMap(),
                Collections.emptyMap());
        }

        /**
         * Create LoopInvariantInfo for a single loop.
         *
         * @param loop the loop tree
         * @param invariants the invariants
         * @param isUserProvided whether invariants were user-provided
         * @return LoopInvariantInfo with single loop
         */
        public static @NonNull LoopInvariantInfo of(
                @NonNull Tree loop,
                @NonNull List<String> invariants,
                boolean isUserProvided) {
            Map<Tree, List<String>> loopInvariants = new HashMap<>();
            Map<Tree, Boolean> userProvided = new HashMap<>();

            // Invariant lists are wrapped unmodifiable here, but Builder.addLoop stores a mutable
            // copy; both kinds end up behind the outer unmodifiable map.
            loopInvariants.put(loop, Collections.unmodifiableList(new ArrayList<>(invariants)));
            userProvided.put(loop, isUserProvided);

            return new LoopInvariantInfo(loopInvariants, userProvided);
        }

        /**
         * Get invariants for a specific loop.
         *
         * @param loop the loop tree
         * @return invariants for this loop, empty list if none
         */
        public @NonNull List<String> getInvariantsFor(@NonNull Tree loop) {
            return loopInvariants.getOrDefault(loop, Collections.emptyList());
        }

        /**
         * Check if invariants for a loop were user-provided.
         *
         * @param loop the loop tree
         * @return true if user-provided, false if inferred
         */
        public boolean isUserProvided(@NonNull Tree loop) {
            // A loop with no entry reads as inferred (false), the same as one whose invariants
            // were inferred.
            return userProvided.getOrDefault(loop, false);
        }

        /**
         * Get all loop invariants map.
         *
         * @return unmodifiable map of loops to their invariants
         */
        public @NonNull Map<Tree, List<String>> getAllLoopInvariants() {
            return loopInvariants;
        }

        /**
         * Get number of loops analyzed.
         *
         * @return loop count
         */
        public int getLoopCount() {
            return loopInvariants.size();
        }

        /**
         * Get total number of invariants across all loops.
         *
         * @return total invariant count
         */
        public int getTotalInvariantCount() {
            return loopInvariants.values().stream()
                .mapToInt(List::size)
                .sum();
        }

        /**
         * Check if this result contains any invariants.
         *
         * @return true if at least one loop has invariants
         */
        public boolean hasInvariants() {
            // This is true for a loop with an empty invariant list, since it tests loop entries,
            // not invariant counts.
            return !loopInvariants.isEmpty();
        }

        /**
         * Builder for LoopInvariantInfo.
         */
        public static final class Builder {

            private final Map<Tree, List<String>> loopInvariants = new HashMap<>();
            private final Map<Tree, Boolean> userProvided = new HashMap<>();

            /**
             * Add invariants for a loop.
             *
             * @param loop the loop tree
             * @param invariants the invariants
             * @param isUserProvided whether user-provided
             * @return this builder
             */
            public @NonNull Builder addLoop(
                    @NonNull Tree loop,
                    @NonNull List<String> invariants,
                    boolean isUserProvided) {
                loopInvariants.put(loop, new ArrayList<>(invariants));
                userProvided.put(loop, isUserProvided);
                return this;
            }

            /**
             * Merge another LoopInvariantInfo into this builder.
             *
             * @param other the other info
             * @return this builder
             */
            public @NonNull Builder merge(@NonNull LoopInvariantInfo other) {
                // Merging replaces entries for loops already present, in both maps together, so
                // the two maps stay keyed by the same loops.
                loopInvariants.putAll(other.loopInvariants);
                userProvided.putAll(other.userProvided);
                return this;
            }

            /**
             * Build the LoopInvariantInfo.
             *
             * @return new LoopInvariantInfo instance
             */
            public @NonNull LoopInvariantInfo build() {
                // Building copies the maps, so the builder can keep being used without affecting
                // infos already built.
                return new LoopInvariantInfo(loopInvariants, userProvided);
            }
        }

        /**
         * Create new builder for LoopInvariantInfo.
         *
         * @return new Builder
         */
        public static @NonNull Builder builder() {
            return new Builder();
        }

        @Override
        public String toString() {
            return "LoopInvariantInfo{loopCount=" + loopInvariants.size() +
                   ", totalInvariants=" + getTotalInvariantCount() + "}";
        }
    }
}
