package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Sealed interface representing concurrency primitives extracted from AST.
 *
 * <p>This interface captures all types of concurrency operations that can be detected
 * in Java source code, including traditional synchronization constructs (synchronized,
 * volatile), explicit locking (ReentrantLock, StampedLock), and lock-free atomics.
 *
 * <p><b>Thread Safety:</b> Implementations are immutable records and thread-safe.
 *
 * <p>Design pattern: Sealed Interface + Immutable Records
 * SOLID: Single Responsibility (each record represents one concurrency operation)
 *        Type Safety (sealed hierarchy prevents unintended implementations)
 *
 * @see MonitorTracker
 * @see MonitorRegion
 * @see CriticalSectionMonitor
 */
public sealed interface ConcurrencyPrimitive
    permits ConcurrencyPrimitive.SynchronizedBlock,
            ConcurrencyPrimitive.VolatileField,
            ConcurrencyPrimitive.LockOperation,
            ConcurrencyPrimitive.AtomicOperation {

    /**
     * Returns the AST node representing this concurrency primitive.
     *
     * @return non-null AST tree node
     */
    @NonNull Tree astNode();

    /**
     * Returns the source location of this concurrency primitive.
     *
     * @return non-null source location
     */
    @NonNull SourceLocation location();

    /**
     * Represents a synchronized block or method.
     *
     * <p>This record captures both synchronized blocks ({@code synchronized(lock) { ... }})
     * and synchronized methods ({@code synchronized void method() { ... }}).
     *
     * @param astNode the synchronized block or method AST node
     * @param location source location in the Java file
     * @param monitorExpression the expression identifying the monitor object
     *        (e.g., "this", "lock", "SomeClass.class")
     * @param isMethod true if this is a synchronized method, false if a block
     * @param isStatic true if this is a static synchronized method
     */
    record SynchronizedBlock(
        @NonNull Tree astNode,
        @NonNull SourceLocation location,
        @NonNull String monitorExpression,
        boolean isMethod,
        boolean isStatic
    ) implements ConcurrencyPrimitive {

        /**
         * Compact constructor with validation.
         */
        public SynchronizedBlock {
            Objects.requireNonNull(astNode, "astNode must not be null");
            Objects.requireNonNull(location, "location must not be null");
            // monitorExpression has no fixed format and is stored as text, for example "this" or
            // "SomeClass.class", so comparisons are made on strings.
            Objects.requireNonNull(monitorExpression, "monitorExpression must not be null");
        }
    }

    /**
     * Represents a volatile field declaration.
     *
     * <p>Volatile fields have special JMM semantics:
     * <ul>
     *   <li>Reads acquire (see all prior writes)</li>
     *   <li>Writes release (all prior writes become visible)</li>
     *   <li>Compilers and CPUs cannot reorder volatile accesses</li>
     * </ul>
     *
     * <p>Volatile accesses are atomic and do not need monitor region protection
     * for the operation itself, but may contribute to happens-before edges.
     *
     * @param astNode the field declaration AST node
     * @param location source location in the Java file
     * @param fieldName the name of the volatile field
     * @param declaringClass the name of the class containing the field
     */
    record VolatileField(
        @NonNull Tree astNode,
        @NonNull SourceLocation location,
        @NonNull String fieldName,
        @NonNull String declaringClass
    ) implements ConcurrencyPrimitive {

        /**
         * Compact constructor with validation.
         */
        public VolatileField {
            Objects.requireNonNull(astNode, "astNode must not be null");
            Objects.requireNonNull(location, "location must not be null");
            Objects.requireNonNull(fieldName, "fieldName must not be null");
            // declaringClass is stored as a name string, so two classes that share a simple name
            // cannot be told apart.
            Objects.requireNonNull(declaringClass, "declaringClass must not be null");
        }
    }

    /**
     * Represents an explicit lock operation.
     *
     * <p>This includes:
     * <ul>
     *   <li>{@code ReentrantLock.lock()} / {@code unlock()}</li>
     *   <li>{@code ReentrantLock.tryLock()}</li>
     *   <li>{@code ReadWriteLock.readLock().lock()} / {@code writeLock().lock()}</li>
     *   <li>{@code StampedLock.readLock()} / {@code writeLock()}</li>
     * </ul>
     *
     * <p>Explicit locks provide more flexibility than synchronized blocks:
     * <ul>
     *   <li>Interruptible acquisition (lockInterruptibly)</li>
     *   <li>Timeout-based acquisition (tryLock with timeout)</li>
     *   <li>Non-blocking acquisition (tryLock)</li>
     *   <li>Separate read/write locks for concurrent readers</li>
     * </ul>
     *
     * @param astNode the method invocation AST node (e.g., {@code lock.lock()})
     * @param location source location in the Java file
     * @param lockExpression the expression identifying the lock object
     * @param lockType the type of lock being used
     * @param action the lock action
     */
    record LockOperation(
        @NonNull Tree astNode,
        @NonNull SourceLocation location,
        @NonNull String lockExpression,
        @NonNull LockType lockType,
        @NonNull LockAction action
    ) implements ConcurrencyPrimitive {

        /**
         * Compact constructor with validation.
         */
        public LockOperation {
            Objects.requireNonNull(astNode, "astNode must not be null");
            Objects.requireNonNull(location, "location must not be null");
            Objects.requireNonNull(lockExpression, "lockExpression must not be null");
            Objects.requireNonNull(lockType, "lockType must not be null");
            // The lock type and the action are stored independently, so combinations like
            // SEMAPHORE with TRY_LOCK can be constructed; no pairing is checked.
            Objects.requireNonNull(action, "action must not be null");
        }
    }

    /**
     * Represents an atomic operation (CAS-based).
     *
     * <p>Atomic operations use Compare-And-Swap (CAS) instructions to guarantee
     * atomicity without locks. They provide lock-free synchronization with
     * happens-before guarantees.
     *
     * <p>Examples:
     * <ul>
     *   <li>{@code AtomicInteger.compareAndSet(expected, newValue)}</li>
     *   <li>{@code AtomicLong.getAndIncrement()}</li>
     *   <li>{@code AtomicReference.updateAndGet(operator)}</li>
     * </ul>
     *
     * <p>Note: Not all atomic operations are CAS-based, but CAS is the
     * fundamental primitive underlying most atomic operations.
     *
     * @param astNode the method invocation AST node
     * @param location source location in the Java file
     * @param atomicExpression the expression identifying the atomic variable
     * @param atomicType the type of atomic variable
     * @param operationName the name of the atomic operation (e.g., "compareAndSet")
     */
    record AtomicOperation(
        @NonNull Tree astNode,
        @NonNull SourceLocation location,
        @NonNull String atomicExpression,
        @NonNull AtomicType atomicType,
        @NonNull String operationName
    ) implements ConcurrencyPrimitive {

        /**
         * Compact constructor with validation.
         */
        public AtomicOperation {
            Objects.requireNonNull(astNode, "astNode must not be null");
            Objects.requireNonNull(location, "location must not be null");
            Objects.requireNonNull(atomicExpression, "atomicExpression must not be null");
            Objects.requireNonNull(atomicType, "atomicType must not be null");
            // operationName is free text and is not checked against atomicType, so any method name
            // is accepted.
            Objects.requireNonNull(operationName, "operationName must not be null");
        }
    }

    /**
     * Type of explicit lock.
     */
    enum LockType {
        /** {@code java.util.concurrent.locks.ReentrantLock} */
        REENTRANT_LOCK,

        /** {@code java.util.concurrent.locks.StampedLock} */
        STAMPED_LOCK,

        /** {@code java.util.concurrent.locks.ReadWriteLock} and derived classes */
        READ_WRITE_LOCK,

        /** {@code java.util.concurrent.Semaphore} */
        SEMAPHORE
    }

    /**
     * Lock action type.
     */
    enum LockAction {
        /** Acquire lock */
        LOCK,

        /** Release lock (unlock) */
        UNLOCK,

        /** Try to acquire lock without blocking */
        TRY_LOCK,

        /** Acquire lock with interruption */
        LOCK_INTERRUPTIBLY
    }

    /**
     * Type of atomic variable.
     */
    enum AtomicType {
        /** {@code java.util.concurrent.atomic.AtomicInteger} */
        ATOMIC_INTEGER,

        /** {@code java.util.concurrent.atomic.AtomicLong} */
        ATOMIC_LONG,

        /** {@code java.util.concurrent.atomic.AtomicBoolean} */
        ATOMIC_BOOLEAN,

        /** {@code java.util.concurrent.atomic.AtomicReference} */
        ATOMIC_REFERENCE
    }
}
