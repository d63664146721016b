/*
 * Models concurrency effects as a closed set of five record types, each holding one non-null
 * string naming a lock, monitor or volatile field; the sealed permits list lets a switch over
 * ConcurrencyEffect cover every case without a default branch.
 */
package io.github.cydebex.javafv.analyzer.crossfile;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A new variant must also be added to the permits list, and any switch over this type with no
 * default branch then fails to compile until it handles that case.
 */
public sealed interface ConcurrencyEffect
    permits ConcurrencyEffect.LockAcquire,
            ConcurrencyEffect.LockRelease,
            ConcurrencyEffect.VolatileRead,
            ConcurrencyEffect.VolatileWrite,
            ConcurrencyEffect.SynchronizedBlock {

    record LockAcquire(@NonNull String lockExpression) implements ConcurrencyEffect {
        public LockAcquire {
            Objects.requireNonNull(lockExpression, "lockExpression must not be null");
        }
    }

    record LockRelease(@NonNull String lockExpression) implements ConcurrencyEffect {
        public LockRelease {
            Objects.requireNonNull(lockExpression, "lockExpression must not be null");
        }
    }

    record VolatileRead(@NonNull String fieldName) implements ConcurrencyEffect {
        public VolatileRead {
            Objects.requireNonNull(fieldName, "fieldName must not be null");
        }
    }

    record VolatileWrite(@NonNull String fieldName) implements ConcurrencyEffect {
        public VolatileWrite {
            Objects.requireNonNull(fieldName, "fieldName must not be null");
        }
    }

    record SynchronizedBlock(@NonNull String monitorExpression) implements ConcurrencyEffect {
        public SynchronizedBlock {
            Objects.requireNonNull(monitorExpression, "monitorExpression must not be null");
        }
    }
}
