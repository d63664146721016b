package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Classifies shared state accesses and determines their race status.
 *
 * <p>For each field access, produces a {@link RaceVerificationStatus} with evidence:
 * <ul>
 *   <li>{@link RaceVerificationStatus.RaceFree} with {@code THREAD_CONFINED} for local variables</li>
 *   <li>{@link RaceVerificationStatus.RaceFree} with {@code FINAL_FIELD} for final fields</li>
 *   <li>{@link RaceVerificationStatus.RaceFree} with {@code EFFECTIVELY_FINAL} for effectively final fields</li>
 *   <li>{@link RaceVerificationStatus.RaceFree} with {@code VOLATILE_FIELD} for volatile fields</li>
 *   <li>{@link RaceVerificationStatus.RaceFree} with {@code CONCURRENT_COLLECTION} or {@code ATOMIC_TYPE}</li>
 *   <li>{@link RaceVerificationStatus.RaceFree} with {@code SYNCHRONIZED_ACCESS} for accesses inside synchronized code</li>
 *   <li>{@link RaceVerificationStatus.Unverified} with {@code NO_SYNCHRONIZATION_DETECTED} otherwise</li>
 * </ul>
 *
 * <p>Classification priority (first match wins):
 * <ol>
 *   <li>Local variable alias -> THREAD_CONFINED</li>
 *   <li>Final field -> FINAL_FIELD</li>
 *   <li>Constructor-only writes -> EFFECTIVELY_FINAL</li>
 *   <li>Volatile field -> VOLATILE_FIELD</li>
 *   <li>Atomic type -> ATOMIC_TYPE</li>
 *   <li>JDK concurrent/immutable type -> CONCURRENT_COLLECTION</li>
 *   <li>Access inside a synchronized block or method -> SYNCHRONIZED_ACCESS</li>
 *   <li>None of the above -> Unverified(NO_SYNCHRONIZATION_DETECTED)</li>
 * </ol>
 */
public final class SharedStateClassifier {

    private final @NonNull ConcurrencyPrimitiveInfo primitiveInfo;

    private final @NonNull JdkConcurrentTypeDatabase typeDatabase;

    private final @NonNull EffectivelyFinalAnalyzer effectivelyFinalAnalyzer;

    /**
     * Constructs a classifier with the given analysis infrastructure.
     *
     * @param primitiveInfo Detected concurrency primitives for the class
     * @param typeDatabase JDK concurrent type classifier
     * @param effectivelyFinalAnalyzer Effectively-final field detector
     */
    public SharedStateClassifier(
            @NonNull ConcurrencyPrimitiveInfo primitiveInfo,
            @NonNull JdkConcurrentTypeDatabase typeDatabase,
            @NonNull EffectivelyFinalAnalyzer effectivelyFinalAnalyzer) {
        // All three collaborators are required up front, so classify never has to null-check them.
        this.primitiveInfo = Objects.requireNonNull(primitiveInfo, "primitiveInfo must not be null");
        this.typeDatabase = Objects.requireNonNull(typeDatabase, "typeDatabase must not be null");
        this.effectivelyFinalAnalyzer = Objects.requireNonNull(effectivelyFinalAnalyzer, "effectivelyFinalAnalyzer must not be null");
    }

    /**
     * Classifies a field access with minimal context.
     *
     * <p>Skips the effectively-final and type-based checks.
     * For richer classification (effectively-final, type checks),
     * use {@link #classify(FieldAccessRecord, ClassTree, String, boolean)}.
     *
     * @param access The field access to classify
     * @return RaceVerificationStatus with appropriate evidence
     */
    public @NonNull RaceVerificationStatus classify(@NonNull FieldAccessRecord access) {
        // Passing a null class tree and a null type name skips priorities 3, 5 and 6. With isFinal
        // false, only the local, volatile and synchronized checks can clear an access.
        return classify(access, null, null, false);
    }

    /**
     * Classifies a field access with full context.
     *
     * <p>Applies the classification criteria in priority order.
     *
     * @param access The field access to classify
     * @param classTree The enclosing class tree (for effectively-final check; nullable)
     * @param fieldTypeName The type name of the field (for Atomic/JDK checks; nullable)
     * @param isFinal Whether the field is declared final
     * @return RaceVerificationStatus with appropriate evidence
     */
    public @NonNull RaceVerificationStatus classify(
            @NonNull FieldAccessRecord access,
            @Nullable ClassTree classTree,
            @Nullable String fieldTypeName,
            boolean isFinal) {
        // The order of the checks below is the contract: the first match decides the reason, so
        // reordering changes which evidence is reported even when the verdict stays RaceFree.
        Objects.requireNonNull(access, "access must not be null");

        // Priority 1: Local variable alias -> THREAD_CONFINED
        if (access.scope() == AccessScope.LOCAL) {
            return new RaceVerificationStatus.RaceFree(
                    "Thread-confined local variable",
                    RaceVerificationStatus.RaceFree.RaceFreeReason.THREAD_CONFINED);
        }

        // Priority 2: Final field -> FINAL_FIELD
        if (isFinal) {
            return new RaceVerificationStatus.RaceFree(
                    "Declared final",
                    RaceVerificationStatus.RaceFree.RaceFreeReason.FINAL_FIELD);
        }

        // Priority 3: Constructor-only writes -> EFFECTIVELY_FINAL
        if (classTree != null && effectivelyFinalAnalyzer.isEffectivelyFinal(access.variableName(), classTree)) {
            // Only reached when a class tree is supplied; without one, a field written only in the
            // constructor is judged by the later checks.
            return new RaceVerificationStatus.RaceFree(
                    "Written only in constructor",
                    RaceVerificationStatus.RaceFree.RaceFreeReason.EFFECTIVELY_FINAL);
        }

        // Priority 4: Volatile field -> VOLATILE_FIELD
        boolean isVolatile = primitiveInfo.primitives().stream()
                .filter(p -> p instanceof ConcurrencyPrimitive.VolatileField)
                .map(p -> (ConcurrencyPrimitive.VolatileField) p)
                .anyMatch(p -> p.fieldName().equals(access.variableName()));

        // Matched by field name only, so a volatile field in the class also clears any same-named
        // field reached through another receiver.
        if (isVolatile) {
            return new RaceVerificationStatus.RaceFree(
                    "Volatile field provides visibility ordering",
                    RaceVerificationStatus.RaceFree.RaceFreeReason.VOLATILE_FIELD);
        }

        // Priority 5: Atomic type -> ATOMIC_TYPE
        if (fieldTypeName != null && isAtomicType(fieldTypeName)) {
            // A null type name skips both type-based checks.
            return new RaceVerificationStatus.RaceFree(
                    "Atomic type with built-in thread safety",
                    RaceVerificationStatus.RaceFree.RaceFreeReason.ATOMIC_TYPE);
        }

        // Priority 6: JDK concurrent/immutable type -> CONCURRENT_COLLECTION
        if (fieldTypeName != null && isConcurrentOrImmutableType(fieldTypeName)) {
            return new RaceVerificationStatus.RaceFree(
                    "JDK concurrent type: " + fieldTypeName,
                    RaceVerificationStatus.RaceFree.RaceFreeReason.CONCURRENT_COLLECTION);
        }

        // Priority 7: Synchronized block -> SYNCHRONIZED_ACCESS
        // (only a synchronized block or method that encloses the access counts)
        boolean hasSynchronized = primitiveInfo.primitives().stream()
                .anyMatch(p -> p instanceof ConcurrencyPrimitive.SynchronizedBlock
                        && encloses(p.astNode(), access.astNode()));

        // An enclosing block shows only that this access holds some monitor, not that every access
        // to the field holds the same one, so this check must stay last among the RaceFree checks.
        if (hasSynchronized) {
            return new RaceVerificationStatus.RaceFree(
                    "Protected by synchronized block",
                    RaceVerificationStatus.RaceFree.RaceFreeReason.SYNCHRONIZED_ACCESS);
        }

        // Fallback: Unverified
        return new RaceVerificationStatus.Unverified(
                "No synchronization protection detected for shared field",
                RaceVerificationStatus.Unverified.UnverifiedReason.NO_SYNCHRONIZATION_DETECTED);
    }

    /**
     * Returns a classifier with no detected concurrency primitives.
     *
     * @return Conservative classifier
     */
    public static @NonNull SharedStateClassifier conservative() {
        // With no detected primitives, the volatile and synchronized checks can never match, so
        // only locals, final fields and the supplied class or type context can yield RaceFree.
        return new SharedStateClassifier(
                ConcurrencyPrimitiveInfo.empty(),
                new JdkConcurrentTypeDatabase(),
                new EffectivelyFinalAnalyzer());
    }

    /**
     * Checks if {@code node} lies in the tree rooted at {@code region}.
     */
    private static boolean encloses(@NonNull Tree region, @NonNull Tree node) {
        boolean[] found = new boolean[1];
        new TreeScanner<Void, Void>() {
            @Override
            public Void scan(Tree tree, Void unused) {
                if (tree == node) {
                    found[0] = true;
                }
                return found[0] ? null : super.scan(tree, unused);
            }
        }.scan(region, null);
        return found[0];
    }

    /**
     * Checks if the type name represents an Atomic type.
     */
    private boolean isAtomicType(@NonNull String typeName) {
        // Substring matching means any type name containing one of these tokens counts as atomic,
        // including qualified and generic forms like java.util.concurrent.atomic.AtomicLong or
        // AtomicReference<Foo>. The shorter names already match their longer variants, so
        // AtomicInteger also covers AtomicIntegerArray and AtomicIntegerFieldUpdater.
        return typeName.contains("AtomicInteger")
                || typeName.contains("AtomicLong")
                || typeName.contains("AtomicBoolean")
                || typeName.contains("AtomicReference")
                || typeName.contains("AtomicIntegerArray")
                || typeName.contains("AtomicLongArray")
                || typeName.contains("AtomicReferenceArray")
                || typeName.contains("AtomicStampedReference")
                || typeName.contains("AtomicMarkableReference")
                || typeName.contains("AtomicIntegerFieldUpdater")
                || typeName.contains("AtomicLongFieldUpdater")
                || typeName.contains("AtomicReferenceFieldUpdater")
                || typeName.contains("LongAdder")
                || typeName.contains("DoubleAdder")
                || typeName.contains("LongAccumulator")
                || typeName.contains("DoubleAccumulator");
    }

    /**
     * Checks if the type is a JDK concurrent or immutable type.
     */
    private boolean isConcurrentOrImmutableType(@NonNull String typeName) {
        // Skip atomic types -- they are handled separately
        if (isAtomicType(typeName)) {
            // Returning false here means atomic names never reach the type database, so they are
            // never reported as CONCURRENT_COLLECTION.
            return false;
        }
        // Only THREAD_SAFE and IMMUTABLE count; any other level the database returns falls through
        // to the synchronized check.
        JdkConcurrentTypeDatabase.ThreadSafetyLevel level = typeDatabase.classify(typeName);
        return level == JdkConcurrentTypeDatabase.ThreadSafetyLevel.THREAD_SAFE
                || level == JdkConcurrentTypeDatabase.ThreadSafetyLevel.IMMUTABLE;
    }
}
