package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.DoWhileLoopTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ModifiersTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.tree.WhileLoopTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.lang.model.element.Modifier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes class structure to infer invariants.
 *
 * <p>This analyzer detects patterns in Java classes and infers ACSL invariants
 * for formal verification.
 *
 * <h3>Detection Patterns</h3>
 * <ul>
 *   <li><b>Field bounds:</b> null checks and range checks on fields</li>
 *   <li><b>Field relationships:</b> relations between pairs of fields</li>
 *   <li><b>Constructor invariants:</b> derived from constructor code</li>
 * </ul>
 *
 * <p>Only bounds and relationships preserved by all public methods are kept.
 *
 * @see InvariantInfo
 */
public final class InvariantAnalyzer implements StaticAnalyzer<InvariantInfo> {

    /**
     * Logger for this analyzer.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(InvariantAnalyzer.class);

    /**
     * Confidence assigned to the result when invariants were detected.
     */
    private static final double DEFAULT_CONFIDENCE = 0.85;

    /**
     * Annotation simple name for SuppressWarnings.
     */
    private static final String SUPPRESS_WARNINGS_ANNOTATION = "SuppressWarnings";

    /**
     * Warning identifier for invariant inference suppression.
     */
    private static final String INVARIANT_INFERENCE_WARNING = "invariant.inference";

    /**
     * Detector for field bounds (null checks + range checks).
     */
    private final FieldBoundsDetector boundsDetector;

    /**
     * Detector for field relationships (equality, etc.).
     */
    private final FieldRelationshipDetector relationshipDetector;

    /**
     * Extractor for constructor invariants.
     */
    private final ConstructorInvariantExtractor constructorExtractor;

    /**
     * Checker for invariant preservation across methods.
     */
    private final InvariantPreservationChecker preservationChecker;

    /**
     * Engine for inferring invariants when not manually annotated.
     */
    private final InvariantInferenceEngine inferenceEngine;

    /**
     * Constructs a new InvariantAnalyzer with default sub-components.
     */
    public InvariantAnalyzer() {
        // The preservation checker is given this analyzer's own bounds detector, so both use the
        // same bound detection.
        this.boundsDetector = new FieldBoundsDetector();
        this.relationshipDetector = new FieldRelationshipDetector();
        this.constructorExtractor = new ConstructorInvariantExtractor();
        this.preservationChecker = new InvariantPreservationChecker(boundsDetector);
        this.inferenceEngine = new InvariantInferenceEngine();
    }

    /**
     * Constructs a new InvariantAnalyzer with a custom inference engine.
     *
     * @param inferenceEngine the engine to use for loop invariant inference
     * @throws NullPointerException if inferenceEngine is null
     */
    public InvariantAnalyzer(@NonNull InvariantInferenceEngine inferenceEngine) {
        this.boundsDetector = new FieldBoundsDetector();
        this.relationshipDetector = new FieldRelationshipDetector();
        this.constructorExtractor = new ConstructorInvariantExtractor();
        this.preservationChecker = new InvariantPreservationChecker(boundsDetector);
        // Only this engine can be replaced; the other parts are always the default ones.
        this.inferenceEngine = Objects.requireNonNull(inferenceEngine, "inferenceEngine must not be null");
    }

    @Override
    public @NonNull Class<InvariantInfo> getResultType() {
        return InvariantInfo.class;
    }

    @Override
    public @NonNull InvariantInfo analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        Objects.requireNonNull(node, "node must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Check cache first
        InvariantInfo cached = context.getCachedResult(node, InvariantInfo.class);
        // The cache is checked before the node type, so a result cached for this node under
        // InvariantInfo is returned whatever the node kind.
        if (cached != null) {
            LOGGER.debug("Returning cached invariant info");
            return cached;
        }

        // Validate node type
        if (!(node instanceof ClassTree)) {
            // Non-class nodes get an empty result that is not cached, so each later call repeats
            // this warning.
            LOGGER.warn("InvariantAnalyzer can only analyze ClassTree nodes, got {}", node.getKind());
            return InvariantInfo.empty();
        }

        ClassTree classTree = (ClassTree) node;

        // Skip records - RecordInvariantExtractor handles records
        if (classTree.getKind() == Tree.Kind.RECORD) {
            // Records are cached as empty, so later calls through this analyzer return empty
            // without analysis.
            LOGGER.debug("Delegating to RecordInvariantExtractor for record: {}", classTree.getSimpleName());
            InvariantInfo emptyResult = InvariantInfo.empty();
            context.cacheResult(node, emptyResult);
            return emptyResult;
        }

        // Fail-fast: If class has no mutable fields, skip analysis
        if (canSkipAnalysis(classTree)) {
            LOGGER.debug("Skipping invariant analysis for class: {} (early termination)", classTree.getSimpleName());
            InvariantInfo emptyResult = InvariantInfo.empty();
            context.cacheResult(node, emptyResult);
            return emptyResult;
        }

        LOGGER.debug("Analyzing invariants for class: {}", classTree.getSimpleName());

        // Perform analysis
        InvariantInfo result = analyzeClass(classTree, context);

        // Cache result
        context.cacheResult(node, result);

        return result;
    }

    /**
     * Checks if class analysis can be skipped entirely (fail-fast optimization).
     *
     * <ul>
     *   <li>No fields → skip analysis</li>
     *   <li>All fields are static final constants → skip analysis</li>
     * </ul>
     *
     * @param classTree the class tree to check
     * @return true if analysis can be skipped, false if full analysis needed
     */
    private boolean canSkipAnalysis(@NonNull ClassTree classTree) {
        // Quick scan for fields
        FieldCounter fieldCounter = new FieldCounter();
        for (Tree member : classTree.getMembers()) {
            if (member instanceof VariableTree) {
                // Only direct members are counted. Calling visitVariable on the member alone keeps
                // fields of nested classes out of the count, while super.visitVariable still
                // descends into initializers.
                fieldCounter.visitVariable((VariableTree) member, null);
            }
        }

        // If class has no fields at all, no invariants possible
        if (fieldCounter.totalFields == 0) {
            LOGGER.debug("Class {} has no fields, skipping invariant analysis", classTree.getSimpleName());
            return true;
        }

        // If all fields are static final constants, skip (no mutable state)
        if (fieldCounter.totalFields == fieldCounter.staticFinalFields) {
            LOGGER.debug("Class {} has only static final fields, skipping invariant analysis",
                classTree.getSimpleName());
            return true;
        }

        return false;
    }

    /**
     * Performs the actual analysis on a class declaration.
     *
     * @param classTree the class to analyze
     * @param context the analysis context
     * @return the inferred invariants
     */
    private @NonNull InvariantInfo analyzeClass(
        @NonNull ClassTree classTree,
        @NonNull AnalysisContext context
    ) {
        InvariantInfo.Builder builder = InvariantInfo.builder();

        // Collect fields and methods
        ClassStructure structure = collectClassStructure(classTree);

        // Detect field bounds (null checks + range checks)
        List<FieldBound> fieldBounds = boundsDetector.detectFieldBounds(classTree, structure, context);
        LOGGER.debug("Detected {} field bounds", fieldBounds.size());

        // Detect field relationships
        List<FieldRelationship> fieldRelationships = relationshipDetector.detectFieldRelationships(classTree, structure);
        LOGGER.debug("Detected {} field relationships", fieldRelationships.size());

        // Extract constructor invariants
        List<String> constructorInvariants = constructorExtractor.analyzeConstructors(classTree, structure);
        LOGGER.debug("Detected {} constructor invariants", constructorInvariants.size());

        // Keep only invariants preserved by all methods
        List<FieldBound> validBounds = new ArrayList<>();
        // A bound is kept only if every public method preserves it; one violating method removes
        // it.
        for (FieldBound bound : fieldBounds) {
            if (preservationChecker.isPreservedByAllMethods(bound, classTree, structure, context)) {
                validBounds.add(bound);
            }
        }

        List<FieldRelationship> validRelationships = new ArrayList<>();
        for (FieldRelationship rel : fieldRelationships) {
            if (preservationChecker.isPreservedByAllMethods(rel, classTree, structure, context)) {
                validRelationships.add(rel);
            }
        }

        // Collect invariants into sets to deduplicate and remove tautologies
        Set<String> instanceInvs = new HashSet<>();
        Set<String> classInvs = new HashSet<>();

        // Add bounds
        for (FieldBound bound : validBounds) {
            String acsl = bound.toACSL();
            // Filter tautologies
            if (!isTautology(acsl)) {
                // A bound lands in class invariants when its field is static, and in instance
                // invariants otherwise.
                if (structure.isStaticField(bound.getFieldName())) {
                    classInvs.add(acsl);
                } else {
                    instanceInvs.add(acsl);
                }
            }
        }

        // Add relationships
        for (FieldRelationship rel : validRelationships) {
            String acsl = rel.toACSL();
            // A relationship that touches any static field counts as a class invariant, even when
            // the other field is an instance field.
            boolean isStatic = structure.isStaticField(rel.getLeftField()) ||
                             structure.isStaticField(rel.getRightField());
            if (isStatic) {
                classInvs.add(acsl);
            } else {
                instanceInvs.add(acsl);
            }
        }

        // Add constructor invariants (all instance)
        for (String inv : constructorInvariants) {
            // Constructor invariants are added without the tautology check that bounds go through.
            instanceInvs.add(inv);
        }

        // Add deduplicated invariants to builder
        for (String inv : instanceInvs) {
            builder.addInstanceInvariant(inv);
        }
        for (String inv : classInvs) {
            builder.addClassInvariant(inv);
        }

        // Fixed confidence when invariants were found, full confidence otherwise
        int totalInvariants = validBounds.size() + validRelationships.size() + constructorInvariants.size();
        double confidence = totalInvariants > 0 ? DEFAULT_CONFIDENCE : 1.0;
        builder.withConfidence(confidence);

        InvariantInfo result = builder.build();
        LOGGER.info("Class {} has {} invariants",
            classTree.getSimpleName(),
            result.getInstanceInvariants().size() + result.getClassInvariants().size());

        return result;
    }

    /**
     * Checks if an ACSL invariant is a tautology (always true).
     *
     * <p>An invariant is treated as a tautology when its first and last
     * whitespace-separated tokens are equal, e.g. {@code this.field == this.field}.
     *
     * @param acsl the ACSL invariant string
     * @return true if the invariant is a tautology
     */
    private boolean isTautology(@NonNull String acsl) {
        // Split on whitespace into tokens
        String[] parts = acsl.split("\\s+");

        // Check for pattern: x op x
        if (parts.length >= 3) {
            String left = parts[0];
            String right = parts[parts.length - 1];

            // Simple check: left operand equals right operand
            if (left.equals(right)) {
                // Comparing only the first and last tokens is a heuristic; "a <= b && b <= a"
                // would also match.
                return true;
            }
        }

        return false;
    }

    /**
     * Collects the structure of the class (fields and public methods).
     *
     * @param classTree the class to collect structure from
     * @return the collected class structure
     */
    private @NonNull ClassStructure collectClassStructure(@NonNull ClassTree classTree) {
        ClassStructure structure = new ClassStructure();

        for (Tree member : classTree.getMembers()) {
            if (member instanceof VariableTree) {
                VariableTree field = (VariableTree) member;
                String fieldName = field.getName().toString();
                // All fields are recorded, static final ones included; only methods are limited to
                // public.
                boolean isStatic = field.getModifiers().getFlags().contains(Modifier.STATIC);
                boolean isFinal = field.getModifiers().getFlags().contains(Modifier.FINAL);
                structure.addField(
                    fieldName,
                    field.getType().toString(),
                    field.getInitializer(),
                    isStatic,
                    isFinal
                );
            } else if (member instanceof MethodTree) {
                MethodTree method = (MethodTree) member;
                boolean isPublic = method.getModifiers().getFlags().contains(Modifier.PUBLIC);
                if (isPublic) {
                    structure.addPublicMethod(method);
                }
            }
        }

        return structure;
    }

    /**
     * Fast scanner to count fields for early termination optimization.
     *
     * <p>This scanner only counts fields without deep analysis. Used for
     * fail-fast detection.
     */
    private static final class FieldCounter extends TreeScanner<Void, Void> {
        int totalFields = 0;
        int staticFinalFields = 0;

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            // Each call from canSkipAnalysis counts its field once. Local variables in initializer
            // lambdas reached by super.visitVariable would be counted as well.
            totalFields++;

            // Check if field is static final (constant)
            boolean isStatic = node.getModifiers().getFlags().contains(Modifier.STATIC);
            boolean isFinal = node.getModifiers().getFlags().contains(Modifier.FINAL);

            if (isStatic && isFinal) {
                staticFinalFields++;
            }

            return super.visitVariable(node, unused);
        }
    }

    /**
     * Analyzes loops in a method and infers or extracts loop invariants.
     *
     * <h3>Processing Strategy</h3>
     * <ol>
     *   <li>Detect all loops in the method (while, for, enhanced for, do-while)</li>
     *   <li>For each loop, check for user-provided @Invariant annotation</li>
     *   <li>If @Invariant exists, use it (user override)</li>
     *   <li>If @Invariant missing:
     *       <ul>
     *         <li>Check for @SuppressWarnings("invariant.inference")</li>
     *         <li>If suppressed → throw VerificationException</li>
     *         <li>If not suppressed → attempt heuristic inference</li>
     *         <li>If inference succeeds → use inferred invariants</li>
     *         <li>If inference fails → throw VerificationException</li>
     *       </ul>
     *   </li>
     * </ol>
     *
     * <h3>Example Usage</h3>
     * <pre>{@code
     * MethodTree method = ...;
     * AnalysisContext context = ...;
     *
     * List<LoopInvariantResult> results = analyzer.analyzeLoopInvariants(method, context);
     *
     * for (LoopInvariantResult result : results) {
     *     if (result.isUserProvided()) {
     *         // User-provided @Invariant annotation
     *     } else {
     *         // Heuristically inferred invariants
     *     }
     * }
     * }</pre>
     *
     * @param method the method containing loops to analyze
     * @param context the analysis context
     * @return list of loop invariant results (one per loop)
     * @throws VerificationException if loop invariant is missing and cannot be inferred
     * @throws NullPointerException if method or context is null
     */
    public @NonNull List<LoopInvariantResult> analyzeLoopInvariants(
        @NonNull MethodTree method,
        @NonNull AnalysisContext context
    ) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.debug("Analyzing loop invariants for method: {}", method.getName());

        // Detect all loops in the method
        BlockTree body = method.getBody();
        if (body == null) {
            LOGGER.debug("Method {} has no body, skipping loop analysis", method.getName());
            // Bodiless methods, such as abstract ones, return an empty list before suppression is
            // checked, so no exception is thrown for them.
            return Collections.emptyList();
        }

        // Check for @SuppressWarnings("invariant.inference")
        boolean inferenceDisabled = isInferenceSuppressed(method);
        if (inferenceDisabled) {
            LOGGER.info("Loop invariant inference disabled for method: {}", method.getName());
        }

        // Collect loops using visitor pattern
        LoopCollector collector = new LoopCollector();
        // The scanner descends into loop bodies, so nested loops are collected too, outer loops
        // before inner ones.
        collector.scan(body, null);
        List<Tree> loops = collector.loops;

        if (loops.isEmpty()) {
            LOGGER.debug("Method {} has no loops", method.getName());
            return Collections.emptyList();
        }

        LOGGER.debug("Found {} loops in method {}", loops.size(), method.getName());

        // Process each loop
        List<LoopInvariantResult> results = new ArrayList<>();
        for (Tree loop : loops) {
            // The first loop that throws stops the whole method, and results for earlier loops are
            // discarded.
            LoopInvariantResult result = analyzeLoopInvariant(loop, context, inferenceDisabled);
            results.add(result);
        }

        return results;
    }

    /**
     * Analyzes a single loop for invariants.
     *
     * @param loop the loop tree (ForLoopTree, EnhancedForLoopTree, WhileLoopTree, or DoWhileLoopTree)
     * @param context the analysis context
     * @param inferenceDisabled true if inference is suppressed via @SuppressWarnings
     * @return loop invariant result
     * @throws VerificationException if invariant is missing and inference fails/disabled
     */
    private @NonNull LoopInvariantResult analyzeLoopInvariant(
        @NonNull Tree loop,
        @NonNull AnalysisContext context,
        boolean inferenceDisabled
    ) {
        LOGGER.debug("Analyzing loop: {}", loop.getKind());

        // Extract user-provided invariant if present
        Optional<List<String>> userInvariants = extractUserLoopInvariants(loop);

        if (userInvariants.isPresent()) {
            LOGGER.info("Using user-provided @Invariant annotation");
            // No user invariant is ever found, so control always reaches the inference path below.
            return new LoopInvariantResult(loop, userInvariants.get(), true);
        }

        // No user-provided invariant found
        if (inferenceDisabled) {
            // Inference disabled - throw verification exception
            LOGGER.warn("Inference disabled and no @Invariant for loop at {}", loop.getKind());
            throw new VerificationException(
                "Loop invariant required but inference is disabled",
                "Add @Invariant annotation or remove @SuppressWarnings(\"invariant.inference\")",
                loop.getKind().toString(),
                VerificationException.VerificationFailureKind.LOOP_INVARIANT_INFERENCE_FAILED
            );
        }

        // Attempt heuristic inference
        LOGGER.debug("Attempting heuristic inference for loop");
        InvariantInferenceEngine.InvariantInferenceResult inferenceResult =
            inferenceEngine.inferInvariants(loop, context);

        if (inferenceResult.isSuccess()) {
            // A success with no invariants becomes an empty list, not an error.
            List<String> invariants = inferenceResult.getInvariants().orElse(Collections.emptyList());
            LOGGER.info("Successfully inferred {} loop invariants", invariants.size());
            return new LoopInvariantResult(loop, invariants, false);
        } else {
            // Inference failed - throw verification exception
            InvariantInferenceEngine.InferenceFailure failure = inferenceResult.getFailure().orElseThrow(() ->
                new IllegalStateException("Inference result is neither success nor failure"));

            LOGGER.warn("Loop invariant inference failed: {}", failure.getReason());
            throw VerificationException.fromInferenceFailure(failure);
        }
    }

    /**
     * Visitor to collect all loops in a method body.
     *
     * <p>Uses {@link TreeScanner} to traverse the AST and collect all
     * loop nodes (for, enhanced for, while, do-while).
     */
    private static final class LoopCollector extends TreeScanner<Void, Void> {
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
     * Checks if invariant inference is suppressed via @SuppressWarnings annotation.
     *
     * <p>Looks for {@code @SuppressWarnings("invariant.inference")} on the method.
     *
     * @param method the method to check
     * @return true if inference is suppressed, false otherwise
     */
    private boolean isInferenceSuppressed(@NonNull MethodTree method) {
        ModifiersTree modifiers = method.getModifiers();
        if (modifiers == null) {
            return false;
        }

        for (AnnotationTree annotation : modifiers.getAnnotations()) {
            // The match uses the annotation name as written, so an alias or a different class
            // ending in ".SuppressWarnings" also matches.
            String annotationName = annotation.getAnnotationType().toString();

            // Check if annotation is SuppressWarnings (simple or qualified name)
            if (!annotationName.equals(SUPPRESS_WARNINGS_ANNOTATION) &&
                !annotationName.endsWith("." + SUPPRESS_WARNINGS_ANNOTATION)) {
                continue;
            }

            // Check arguments for "invariant.inference"
            for (ExpressionTree arg : annotation.getArguments()) {
                String argStr = arg.toString();
                // Matching by substring means an argument array such as {"unchecked",
                // "invariant.inference"} also matches, as does any longer string that contains the
                // key.
                if (argStr.contains(INVARIANT_INFERENCE_WARNING)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Extracts user-provided loop invariants from @Invariant annotations.
     *
     * <p>Detection of user-provided loop invariants is not implemented yet;
     * this method always returns empty, so inference is attempted for all loops.
     *
     * @param loop the loop tree
     * @return optional list of user-provided invariants (currently always empty)
     */
    private @NonNull Optional<List<String>> extractUserLoopInvariants(@NonNull Tree loop) {
        return Optional.empty();
    }

    /**
     * Result of loop invariant analysis.
     *
     * <p>Contains the loop tree, its invariants, and whether the invariants
     * were user-provided or inferred.
     */
    public static final class LoopInvariantResult {
        private final Tree loop;
        private final List<String> invariants;
        private final boolean userProvided;

        /**
         * Constructs a new LoopInvariantResult.
         *
         * @param loop the loop tree
         * @param invariants the loop invariants (ACSL expressions)
         * @param userProvided true if user-provided @Invariant, false if inferred
         */
        public LoopInvariantResult(
            @NonNull Tree loop,
            @NonNull List<String> invariants,
            boolean userProvided
        ) {
            this.loop = Objects.requireNonNull(loop, "loop must not be null");
            // The list is copied before wrapping, so later changes to the caller's list do not
            // show through getInvariants.
            this.invariants = Collections.unmodifiableList(new ArrayList<>(invariants));
            this.userProvided = userProvided;
        }

        /**
         * Gets the loop tree.
         *
         * @return the loop
         */
        public @NonNull Tree getLoop() {
            return loop;
        }

        /**
         * Gets the loop invariants.
         *
         * @return immutable list of invariant expressions
         */
        public @NonNull List<String> getInvariants() {
            return invariants;
        }

        /**
         * Check if invariants were user-provided or inferred.
         *
         * @return true if user-provided via @Invariant, false if inferred
         */
        public boolean isUserProvided() {
            return userProvided;
        }

        /**
         * Checks if invariants were inferred.
         *
         * @return true if inferred, false if user-provided
         */
        public boolean isInferred() {
            return !userProvided;
        }

        @Override
        public String toString() {
            return "LoopInvariantResult{" +
                   "loop=" + loop.getKind() +
                   ", invariants=" + invariants.size() +
                   ", userProvided=" + userProvided +
                   '}';
        }
    }
}
