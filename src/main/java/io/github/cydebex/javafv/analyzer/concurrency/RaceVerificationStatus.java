package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Status of race condition verification for shared field accesses.
 *
 * <p>A sealed interface representing three mutually exclusive outcomes:
 * <ul>
 *   <li>{@link RaceFree} — field is provably race-free</li>
 *   <li>{@link RaceFound} — one or more data races detected</li>
 *   <li>{@link Unverified} — verification could not complete</li>
 * </ul>
 */
public sealed interface RaceVerificationStatus permits
        RaceVerificationStatus.RaceFree,
        RaceVerificationStatus.RaceFound,
        RaceVerificationStatus.Unverified {

    /**
     * The field is provably race-free.
     *
     * @param evidence human-readable explanation of why race-freedom was established
     * @param reason   categorical reason for the race-free proof
     */
    record RaceFree(
            @NonNull String evidence,
            RaceFree.@NonNull RaceFreeReason reason
    ) implements RaceVerificationStatus {
        /**
         * Compact constructor with null-validation.
         */
        public RaceFree {
            Objects.requireNonNull(evidence, "evidence must not be null");
            Objects.requireNonNull(reason, "reason must not be null");
        }

        @Override
        public boolean isRaceFree() {
            // Each record overrides only its own predicate, so exactly one of the three is true
            // for any instance.
            return true;
        }

        /**
         * Categorical reason for race-free status.
         */
        public enum RaceFreeReason {
            /** Accesses confined to a single thread — no sharing possible */
            THREAD_CONFINED,
            /** Field is effectively final — no writes occur after initialization */
            EFFECTIVELY_FINAL,
            /** Volatile field — JMM guarantees visibility for all accesses */
            VOLATILE_FIELD,
            /** Accesses use atomic types (AtomicInteger etc.) — lock-free by specification */
            ATOMIC_TYPE,
            /** Accesses guarded by synchronization */
            SYNCHRONIZED_ACCESS,
            /** Concurrent collection type guarantees linearizability */
            CONCURRENT_COLLECTION,
            /** Field is declared final — immutable after construction */
            FINAL_FIELD
        }
    }

    /**
     * One or more data races were detected.
     *
     * @param conflictingAccesses the field accesses that constitute the race condition
     * @param description         human-readable explanation of the race
     */
    record RaceFound(
            @NonNull List<@NonNull FieldAccessRecord> conflictingAccesses,
            @NonNull String description
    ) implements RaceVerificationStatus {
        /**
         * Compact constructor with null-validation and defensive copy.
         */
        public RaceFound {
            Objects.requireNonNull(conflictingAccesses, "conflictingAccesses must not be null");
            Objects.requireNonNull(description, "description must not be null");
            // The copy fixes the list at construction time; List.copyOf rejects null elements, and
            // an empty list is allowed.
            conflictingAccesses = List.copyOf(conflictingAccesses);
        }

        @Override
        public boolean isRaceFound() {
            return true;
        }
    }

    /**
     * Verification could not complete — analysis limitation or unsupported pattern.
     *
     * @param reason   human-readable explanation
     * @param category categorical reason for unverification
     */
    record Unverified(
            @NonNull String reason,
            Unverified.@NonNull UnverifiedReason category
    ) implements RaceVerificationStatus {
        /**
         * Compact constructor with null-validation.
         */
        public Unverified {
            Objects.requireNonNull(reason, "reason must not be null");
            Objects.requireNonNull(category, "category must not be null");
        }

        @Override
        public boolean isUnverified() {
            return true;
        }

        /**
         * Categorical reason for unverification.
         */
        public enum UnverifiedReason {
            /** No synchronization primitives detected in the class */
            NO_SYNCHRONIZATION_DETECTED,
            /** Complex aliasing prevents sound analysis */
            COMPLEX_ALIASING,
            /** Inter-procedural field escape prevents sound analysis */
            INTER_PROCEDURAL_ESCAPE,
            /** Type from external library — cannot model synchronization */
            UNKNOWN_LIBRARY_TYPE,
            /** Analysis reached configured limit */
            ANALYSIS_LIMIT_REACHED
        }
    }

    /**
     * Whether this status indicates the field is race-free.
     *
     * @return true only for {@link RaceFree} instances
     */
    default boolean isRaceFree() {
        // The defaults return false so each record needs to override only its own predicate.
        return false;
    }

    /**
     * Whether this status indicates a data race was found.
     *
     * @return true only for {@link RaceFound} instances
     */
    default boolean isRaceFound() {
        return false;
    }

    /**
     * Whether this status indicates verification could not complete.
     *
     * @return true only for {@link Unverified} instances
     */
    default boolean isUnverified() {
        return false;
    }
}
