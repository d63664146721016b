package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.ClassTree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Orchestrator that unifies all sharing sources into a single queryable model.
 *
 * <p>Combines {@link ConcurrencyPrimitiveInfo}, {@link SharedStateClassifier},
 * {@link JdkConcurrentTypeDatabase}, and {@link EffectivelyFinalAnalyzer} into
 * a single entry point for assigning {@link RaceVerificationStatus} to any field
 * access.</p>
 *
 * <p>Two modes of operation:
 * <ul>
 *   <li><b>Sequential mode</b>: When no concurrency primitives are detected,
 *       all accesses are THREAD_CONFINED (zero overhead).</li>
 *   <li><b>Concurrent mode</b>: Classification is delegated to the
 *       {@link SharedStateClassifier}.</li>
 * </ul>
 * </p>
 *
 * @see SharedStateClassifier
 * @see ConcurrencyPrimitiveInfo
 */
public final class ConcurrentHeapModel {

    /** Primitive info from AST scan. */
    private final ConcurrencyPrimitiveInfo primitiveInfo;

    /** Classifier that assigns RaceVerificationStatus per access. */
    private final SharedStateClassifier stateClassifier;

    /** Whether any concurrency primitives were detected. */
    private final boolean hasConcurrencyPrimitives;

    /**
     * Constructs a concurrent heap model.
     *
     * @param primitiveInfo the concurrency primitive scan results; must not be null
     * @param stateClassifier the per-access classifier; must not be null
     * @throws NullPointerException if any argument is null
     */
    public ConcurrentHeapModel(@NonNull ConcurrencyPrimitiveInfo primitiveInfo,
                               @NonNull SharedStateClassifier stateClassifier) {
        this.primitiveInfo = Objects.requireNonNull(primitiveInfo, "primitiveInfo must not be null");
        this.stateClassifier = Objects.requireNonNull(stateClassifier, "stateClassifier must not be null");
        // The mode is fixed once here; later changes to primitiveInfo do not switch an existing
        // model between sequential and concurrent mode.
        this.hasConcurrencyPrimitives = primitiveInfo.hasConcurrencyPrimitives();
    }

    /**
     * Returns true if this model should apply concurrency guards.
     *
     * <p>When false (sequential mode), all accesses are classified as
     * THREAD_CONFINED with no encoding overhead.</p>
     *
     * @return true if concurrent analysis mode is active
     */
    public boolean requiresVisibilityGuards() {
        return hasConcurrencyPrimitives;
    }

    /**
     * Assigns a {@link RaceVerificationStatus} to the given field access.
     *
     * <p>In sequential mode, returns RaceFree/THREAD_CONFINED immediately.
     * In concurrent mode, delegates to the shared state classifier.</p>
     *
     * @param access the field access to classify; must not be null
     * @return the classification result; never null
     */
    public @NonNull RaceVerificationStatus classifyAccess(@NonNull FieldAccessRecord access) {
        Objects.requireNonNull(access, "access must not be null");

        // Sequential mode short-circuits before the classifier, so the classifier is never
        // consulted and a fresh RaceFree is built per call.
        if (!hasConcurrencyPrimitives) {
            return new RaceVerificationStatus.RaceFree(
                "No concurrency primitives detected -- sequential mode",
                RaceVerificationStatus.RaceFree.RaceFreeReason.THREAD_CONFINED
            );
        }

        return stateClassifier.classify(access);
    }

    /**
     * Assigns a {@link RaceVerificationStatus} using an already-resolved owner class.
     *
     * @param access the field access to classify; must not be null
     * @param classTree the already-resolved owner class, or null for unknown owner
     * @param fieldTypeName FQN of the declared field type, or null if not available
     * @return the classification result; never null
     */
    public @NonNull RaceVerificationStatus classifyAccess(
        @NonNull FieldAccessRecord access,
        @Nullable ClassTree classTree,
        @Nullable String fieldTypeName
    ) {
        Objects.requireNonNull(access, "access must not be null");

        // Same sequential short-circuit as the single-argument overload, so both overloads agree
        // when no primitives were found.
        if (!hasConcurrencyPrimitives) {
            return new RaceVerificationStatus.RaceFree(
                "No concurrency primitives detected -- sequential mode",
                RaceVerificationStatus.RaceFree.RaceFreeReason.THREAD_CONFINED
            );
        }

        // The trailing false is passed as-is on every call from this overload; the classifier
        // decides what it means.
        return stateClassifier.classify(access, classTree, fieldTypeName, false);
    }

    /**
     * Returns all accesses that are potentially shared across threads.
     *
     * <p>Only accesses whose scope is potentially shared are returned. In
     * sequential mode the result is empty.</p>
     *
     * @param allAccesses the full list of field accesses to filter; must not be null
     * @return list of potentially shared accesses; never null
     */
    public @NonNull List<FieldAccessRecord> getSharedAccesses(@NonNull List<FieldAccessRecord> allAccesses) {
        Objects.requireNonNull(allAccesses, "allAccesses must not be null");

        // In sequential mode nothing is reported as shared, even accesses whose scope says
        // potentially shared.
        if (!hasConcurrencyPrimitives) {
            return List.of();
        }

        var shared = new ArrayList<FieldAccessRecord>();
        for (var access : allAccesses) {
            // Filtering uses only the access scope, not the classifier, so a shared access may
            // still be classified RaceFree elsewhere.
            if (access.scope().isPotentiallyShared()) {
                shared.add(access);
            }
        }
        return shared;
    }

    /**
     * Classifies all field accesses in a list and returns the results.
     *
     * @param accesses the accesses to classify; must not be null
     * @return map from each access to its classification; never null
     */
    public @NonNull Map<FieldAccessRecord, RaceVerificationStatus> classifyAllAccesses(
            @NonNull List<FieldAccessRecord> accesses) {
        Objects.requireNonNull(accesses, "accesses must not be null");

        // Insertion order follows the input list; equal records collapse to one entry, keeping the
        // first position and the last value.
        var result = new LinkedHashMap<FieldAccessRecord, RaceVerificationStatus>();
        for (var access : accesses) {
            // Uses the single-argument overload, so no owner class or field type reaches the
            // classifier from this path.
            result.put(access, classifyAccess(access));
        }
        return result;
    }

    /** Returns the underlying primitive info. */
    public @NonNull ConcurrencyPrimitiveInfo getPrimitiveInfo() {
        return primitiveInfo;
    }

    /**
     * Creates a sequential-only model (no concurrency primitives).
     *
     * <p>All accesses will be classified as THREAD_CONFINED.</p>
     *
     * @return a sequential model instance
     */
    public static @NonNull ConcurrentHeapModel sequential() {
        // The conservative classifier is never consulted here, since the empty primitive info puts
        // the model in sequential mode.
        return new ConcurrentHeapModel(
            ConcurrencyPrimitiveInfo.empty(),
            SharedStateClassifier.conservative()
        );
    }

    /**
     * Creates a model from all analysis components.
     *
     * @param primitiveInfo the concurrency primitive scan results
     * @param typeDatabase the JDK concurrent type database
     * @param efAnalyzer the effectively-final analyzer
     * @return a fully configured model instance
     */
    public static @NonNull ConcurrentHeapModel forAnalysis(
            @NonNull ConcurrencyPrimitiveInfo primitiveInfo,
            @NonNull JdkConcurrentTypeDatabase typeDatabase,
            @NonNull EffectivelyFinalAnalyzer efAnalyzer) {
        // The same primitiveInfo feeds both the classifier and the mode flag, keeping them
        // consistent.
        var classifier = new SharedStateClassifier(primitiveInfo, typeDatabase, efAnalyzer);
        return new ConcurrentHeapModel(primitiveInfo, classifier);
    }
}
