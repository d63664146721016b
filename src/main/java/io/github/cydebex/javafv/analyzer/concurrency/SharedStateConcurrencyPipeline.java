package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Orchestrates the complete data-race prevention verification analysis pipeline.
 *
 * <p>The pipeline:
 * <ol>
 *   <li>Detects concurrency primitives in the target class ({@link ConcurrencyPrimitiveDetector})</li>
 *   <li>Identifies effectively-final fields ({@link EffectivelyFinalAnalyzer})</li>
 *   <li>Classifies JDK concurrent types ({@link JdkConcurrentTypeDatabase})</li>
 *   <li>Models concurrent heap state ({@link ConcurrentHeapModel})</li>
 *   <li>Classifies all field accesses and assigns verification status</li>
 *   <li>Produces a {@link SharedStateAnalysisResult}</li>
 * </ol>
 *
 * <p>The pipeline can analyze a whole {@link ClassTree}, covering shared state
 * across all methods of a class, or a single method within its enclosing class.
 */
public final class SharedStateConcurrencyPipeline {

    private final ConcurrencyPrimitiveDetector detector;
    private final EffectivelyFinalAnalyzer effectivelyFinalAnalyzer;
    private final JdkConcurrentTypeDatabase typeDatabase;
    private final AccessScopeClassifier accessScopeClassifier;

    /**
     * Constructs the pipeline with the given analysis infrastructure components.
     *
     * @param detector Detects concurrency primitives in class trees
     * @param effectivelyFinalAnalyzer Identifies effectively-final fields
     * @param typeDatabase Classifies JDK concurrent types
     */
    public SharedStateConcurrencyPipeline(
            @NonNull ConcurrencyPrimitiveDetector detector,
            @NonNull EffectivelyFinalAnalyzer effectivelyFinalAnalyzer,
            @NonNull JdkConcurrentTypeDatabase typeDatabase) {
        this.detector = Objects.requireNonNull(detector, "detector must not be null");
        this.effectivelyFinalAnalyzer = Objects.requireNonNull(effectivelyFinalAnalyzer, "effectivelyFinalAnalyzer must not be null");
        this.typeDatabase = Objects.requireNonNull(typeDatabase, "typeDatabase must not be null");
        this.accessScopeClassifier = new AccessScopeClassifier();
    }

    /**
     * Constructs the pipeline with default analysis infrastructure.
     */
    public SharedStateConcurrencyPipeline() {
        this(new ConcurrencyPrimitiveDetector(),
             new EffectivelyFinalAnalyzer(),
             new JdkConcurrentTypeDatabase());
    }

    /**
     * Executes the full shared state concurrency analysis on a class tree.
     *
     * <p>This is the class-level version that analyzes all methods of a class
     * together, building the complete concurrent heap model.
     *
     * @param classTree The class to analyze
     * @param context Optional analysis context for import/type resolution (nullable)
     * @return SharedStateAnalysisResult with classification results and heap model
     * @throws NullPointerException if classTree is null
     */
    public @NonNull SharedStateAnalysisResult analyze(
            @NonNull ClassTree classTree,
            @Nullable AnalysisContext context) {
        Objects.requireNonNull(classTree, "classTree must not be null");

        // Stage 1: Detect concurrency primitives
        ConcurrencyPrimitiveInfo primitiveInfo = detector.detect(classTree, context);

        // Stage 2: Identify effectively-final fields
        effectivelyFinalAnalyzer.findEffectivelyFinalFields(classTree);

        // Stage 3: Build concurrent heap model
        // Create a new SharedStateClassifier with the analysis results
        SharedStateClassifier classifier = new SharedStateClassifier(primitiveInfo, typeDatabase, effectivelyFinalAnalyzer);
        ConcurrentHeapModel heapModel = new ConcurrentHeapModel(primitiveInfo, classifier);

        // Stage 4: Scan the whole class tree for field accesses
        List<FieldAccessRecord> classifiedAccesses = scanFieldAccesses(classTree, context);

        // Stage 5: Classify all accesses against the heap model
        Map<FieldAccessRecord, RaceVerificationStatus> raceStatuses = heapModel.classifyAllAccesses(classifiedAccesses);

        // The result's hasConcurrencyPrimitives flag comes from the detector, not from the access
        // verdicts, so it can be false while accesses are still cleared as final or local.
        return new SharedStateAnalysisResult(
                heapModel,
                primitiveInfo,
                classifiedAccesses,
                raceStatuses,
                primitiveInfo.hasConcurrencyPrimitives());
    }

    /**
     * Executes the shared state analysis on a single method.
     *
     * <p>This is the method-level version that analyzes a single method body
     * plus the enclosing class context (for heap model).
     *
     * @param method The method to analyze
     * @param enclosingClass The enclosing class (for primitive detection)
     * @param context Optional analysis context for alias resolution (nullable)
     * @return SharedStateAnalysisResult with classification results
     * @throws NullPointerException if method or enclosingClass is null
     */
    public @NonNull SharedStateAnalysisResult analyzeMethod(
            @NonNull MethodTree method,
            @NonNull ClassTree enclosingClass,
            @Nullable AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(enclosingClass, "enclosingClass must not be null");

        // Detect primitives from the enclosing class
        ConcurrencyPrimitiveInfo primitiveInfo = detector.detect(enclosingClass, context);

        // Build heap model
        SharedStateClassifier classifier = new SharedStateClassifier(primitiveInfo, typeDatabase, effectivelyFinalAnalyzer);
        ConcurrentHeapModel heapModel = new ConcurrentHeapModel(primitiveInfo, classifier);

        // Scan method body for field accesses
        List<FieldAccessRecord> methodAccesses = scanMethodFieldAccesses(method, enclosingClass, context);

        // Classify all accesses
        Map<FieldAccessRecord, RaceVerificationStatus> raceStatuses = heapModel.classifyAllAccesses(methodAccesses);

        return new SharedStateAnalysisResult(
                heapModel,
                primitiveInfo,
                methodAccesses,
                raceStatuses,
                primitiveInfo.hasConcurrencyPrimitives());
    }

    /**
     * Scans the entire class tree for field accesses.
     *
     * @param classTree The class to scan
     * @param context Optional type info for import resolution
     * @return List of classified field access records
     */
    private @NonNull List<FieldAccessRecord> scanFieldAccesses(
            @NonNull ClassTree classTree,
            @Nullable AnalysisContext context) {
        List<FieldAccessRecord> accesses = new ArrayList<>();
        FieldAccessScanner scanner = new FieldAccessScanner(accessScopeClassifier, accesses, context,
                writeTargets(classTree));
        for (Tree member : classTree.getMembers()) {
            if (member instanceof VariableTree field) {
                scanner.fieldNames.add(field.getName().toString());
            }
        }
        scanner.scan(classTree, null);
        return accesses;
    }

    /**
     * Scans a method body for field accesses.
     *
     * @param method The method to scan
     * @param enclosingClass The enclosing class
     * @param context Optional analysis context
     * @return List of classified field access records
     */
    private @NonNull List<FieldAccessRecord> scanMethodFieldAccesses(
            @NonNull MethodTree method,
            @NonNull ClassTree enclosingClass,
            @Nullable AnalysisContext context) {
        List<FieldAccessRecord> accesses = new ArrayList<>();
        // Abstract and native methods have no body; they yield an empty access list and therefore
        // an empty result.
        if (method.getBody() == null) {
            return accesses;
        }

        // Local names are collected once before scanning; identifiers matching them are treated as
        // not being field accesses at all.
        Set<String> locals = accessScopeClassifier.buildLocalVariableSet(method);
        MethodFieldAccessScanner scanner = new MethodFieldAccessScanner(
                accessScopeClassifier, accesses, locals, method, context, writeTargets(method));
        for (Tree member : enclosingClass.getMembers()) {
            if (member instanceof VariableTree field) {
                scanner.fieldNames.add(field.getName().toString());
            }
        }
        scanner.scan(method.getBody(), null);
        return accesses;
    }

    /**
     * Collects (by identity) the nodes written by an assignment, compound assignment or
     * increment/decrement under the given root, so accesses can be told apart as writes.
     */
    private static @NonNull Set<Tree> writeTargets(@NonNull Tree root) {
        Set<Tree> writes = Collections.newSetFromMap(new IdentityHashMap<>());
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitAssignment(AssignmentTree node, Void unused) {
                writes.add(node.getVariable());
                return super.visitAssignment(node, unused);
            }

            @Override
            public Void visitCompoundAssignment(CompoundAssignmentTree node, Void unused) {
                writes.add(node.getVariable());
                return super.visitCompoundAssignment(node, unused);
            }

            @Override
            public Void visitUnary(UnaryTree node, Void unused) {
                switch (node.getKind()) {
                    case PREFIX_INCREMENT, PREFIX_DECREMENT, POSTFIX_INCREMENT, POSTFIX_DECREMENT ->
                            writes.add(node.getExpression());
                    default -> { }
                }
                return super.visitUnary(node, unused);
            }
        }.scan(root, null);
        return writes;
    }

    /**
     * TreeScanner that collects all field accesses in a class tree.
     */
    private static final class FieldAccessScanner extends TreeScanner<Void, Void> {

        private final AccessScopeClassifier classifier;
        private final List<FieldAccessRecord> accesses;

        /**
         * The field is nullable; a null context is passed through unchanged to the scope
         * classifier.
         */
        @SuppressWarnings("initialization")
        private final @Nullable AnalysisContext context;

        private final Set<Tree> writes;

        /** Names of the fields the class declares; a bare use of one is an access on {@code this}. */
        private final Set<String> fieldNames = new java.util.HashSet<>();

        /** Names declared as parameters or locals of the method being scanned. */
        private Set<String> shadowed = Set.of();

        FieldAccessScanner(AccessScopeClassifier classifier, List<FieldAccessRecord> accesses,
                           @Nullable AnalysisContext context, Set<Tree> writes) {
            this.classifier = classifier;
            this.accesses = accesses;
            this.context = context;
            this.writes = writes;
        }

        @Override
        public Void visitMemberSelect(MemberSelectTree node, Void unused) {
            AccessScope scope = classifier.classify(node, context);
            // The receiver is kept as source text, so this.x and x reached through another
            // expression are distinct records even for the same field.
            String receiverStr = node.getExpression().toString();
            accesses.add(new FieldAccessRecord(
                    node, ConcurrencyPrimitiveDetector.locationOf(node, context), scope,
                    node.getIdentifier().toString(), receiverStr, writes.contains(node)));
            return super.visitMemberSelect(node, unused);
        }

        @Override
        public Void visitMethod(MethodTree node, Void unused) {
            Set<String> outer = shadowed;
            Set<String> names = new java.util.HashSet<>(outer);
            new TreeScanner<Void, Void>() {
                @Override
                public Void visitVariable(VariableTree v, Void u) {
                    names.add(v.getName().toString());
                    return super.visitVariable(v, u);
                }
            }.scan(node, null);
            shadowed = names;
            try {
                return super.visitMethod(node, unused);
            } finally {
                shadowed = outer;
            }
        }

        @Override
        public Void visitIdentifier(IdentifierTree node, Void unused) {
            String name = node.getName().toString();
            if (fieldNames.contains(name) && !shadowed.contains(name)) {
                accesses.add(new FieldAccessRecord(
                        node, ConcurrencyPrimitiveDetector.locationOf(node, context),
                        classifier.classify(node, context), name, "this", writes.contains(node)));
            }
            return super.visitIdentifier(node, unused);
        }
    }

    /**
     * TreeScanner that collects field accesses within a method body,
     * with local variable alias tracking.
     */
    private static final class MethodFieldAccessScanner extends TreeScanner<Void, Void> {

        private final AccessScopeClassifier classifier;
        private final List<FieldAccessRecord> accesses;
        private final Set<String> locals;
        private final MethodTree method;

        @SuppressWarnings("initialization")
        private final @Nullable AnalysisContext context;

        private final Set<Tree> writes;

        /** Names of the fields the enclosing class declares. */
        private final Set<String> fieldNames = new java.util.HashSet<>();

        MethodFieldAccessScanner(AccessScopeClassifier classifier, List<FieldAccessRecord> accesses,
                                  Set<String> locals, MethodTree method,
                                  @Nullable AnalysisContext context, Set<Tree> writes) {
            this.writes = writes;
            this.classifier = classifier;
            this.accesses = accesses;
            this.locals = locals;
            this.method = method;
            this.context = context;
        }

        @Override
        public Void visitIdentifier(IdentifierTree node, Void unused) {
            String name = node.getName().toString();
            // A bare name that is neither a local nor "this" and names a field declared by the
            // enclosing class is taken as a field of this object, hence the fixed "this" receiver.
            // Parameters that were not collected as locals and share a field's name also land here.
            if (fieldNames.contains(name) && !locals.contains(name) && !"this".equals(name)) {
                AccessScope scope = classifier.classifyWithAliasResolution(node, method, context);
                accesses.add(new FieldAccessRecord(
                        node, ConcurrencyPrimitiveDetector.locationOf(node, context), scope, name, "this",
                        writes.contains(node)));
            }
            // Calling super keeps child nodes visited; omitting it would drop accesses nested
            // under this node.
            return super.visitIdentifier(node, unused);
        }

        @Override
        public Void visitMemberSelect(MemberSelectTree node, Void unused) {
            // A member select is recorded even when its receiver is a local, because the scope
            // classifier resolves such aliases. The receiver identifier is then also visited by
            // visitIdentifier and filtered there if it is local.
            AccessScope scope = classifier.classifyWithAliasResolution(node, method, context);
            String receiverStr = node.getExpression().toString();
            accesses.add(new FieldAccessRecord(
                    node, ConcurrencyPrimitiveDetector.locationOf(node, context), scope,
                    node.getIdentifier().toString(), receiverStr, writes.contains(node)));
            return super.visitMemberSelect(node, unused);
        }
    }

    /**
     * Immutable result of the shared state concurrency analysis pipeline.
     *
     * <p>Contains all outputs from the analysis pipeline:
     * <ul>
     *   <li>{@link #heapModel()} -- concurrent heap model</li>
     *   <li>{@link #primitiveInfo()} -- detected concurrency primitives</li>
     *   <li>{@link #classifiedAccesses()} -- all field accesses with scope annotations</li>
     *   <li>{@link #raceStatuses()} -- per-access race verification status</li>
     *   <li>{@link #hasConcurrencyPrimitives()} -- whether any primitives were detected</li>
     * </ul>
     *
     * @param heapModel Concurrent heap model
     * @param primitiveInfo Detected concurrency primitives
     * @param classifiedAccesses All field accesses with scope annotations
     * @param raceStatuses Per-access race verification status
     * @param hasConcurrencyPrimitives Whether the class has any concurrency primitives
     */
    public record SharedStateAnalysisResult(
            @NonNull ConcurrentHeapModel heapModel,
            @NonNull ConcurrencyPrimitiveInfo primitiveInfo,
            @NonNull List<FieldAccessRecord> classifiedAccesses,
            @NonNull Map<FieldAccessRecord, RaceVerificationStatus> raceStatuses,
            boolean hasConcurrencyPrimitives) {

        /**
         * Compact constructor with validation and defensive copies.
         */
        public SharedStateAnalysisResult {
            Objects.requireNonNull(heapModel, "heapModel must not be null");
            Objects.requireNonNull(primitiveInfo, "primitiveInfo must not be null");
            Objects.requireNonNull(classifiedAccesses, "classifiedAccesses must not be null");
            Objects.requireNonNull(raceStatuses, "raceStatuses must not be null");
            // List.copyOf and Map.copyOf reject null elements, keys and values, and the copies are
            // unmodifiable, so later changes to the scanner's list cannot reach the result.
            classifiedAccesses = List.copyOf(classifiedAccesses);
            // Map.copyOf keeps one entry per distinct key. If FieldAccessRecord equality makes two
            // records equal, raceStatuses can hold fewer entries than classifiedAccesses has
            // items.
            raceStatuses = Map.copyOf(raceStatuses);
        }

        /**
         * Returns whether this result is empty (no field accesses found).
         *
         * @return true if no field accesses were analyzed
         */
        public boolean isEmpty() {
            return classifiedAccesses.isEmpty();
        }

        /**
         * Counts field accesses by their race verification status type.
         *
         * @param statusType The class of status to count
         * @return Number of accesses matching the status type
         */
        public long countByStatus(@NonNull Class<? extends RaceVerificationStatus> statusType) {
            Objects.requireNonNull(statusType, "statusType must not be null");
            // Counts come from the map, not the list, so duplicate-equal records are counted once.
            return raceStatuses.values().stream()
                    .filter(statusType::isInstance)
                    .count();
        }

        /**
         * Returns all accesses with Unverified status.
         *
         * @return List of accesses whose race freedom could not be verified
         */
        public @NonNull List<FieldAccessRecord> getUnverifiedAccesses() {
            // Map.copyOf has no defined iteration order, so the order of this list is not tied to
            // source order.
            return raceStatuses.entrySet().stream()
                    .filter(e -> e.getValue().isUnverified())
                    .map(Map.Entry::getKey)
                    .toList();
        }
    }
}
