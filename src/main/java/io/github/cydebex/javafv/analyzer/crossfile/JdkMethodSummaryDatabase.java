package io.github.cydebex.javafv.analyzer.crossfile;

import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Static database of pre-built contract summaries for well-known JDK methods.
 *
 * <p>This is a <b>static final utility class</b> with a private constructor.  All data
 * is immutable and computed once at class-load time.  The database provides
 * {@link EnhancedMethodSummary} entries for JDK methods in these categories:
 *
 * <ul>
 *   <li>Null safety ({@code Objects}, {@code Optional})</li>
 *   <li>Concurrency ({@code ReentrantLock}, {@code ReentrantReadWriteLock}, {@code Thread}, {@code CountDownLatch})</li>
 *   <li>Collections ({@code Collections}, {@code List.of}, {@code Set.of}, {@code Map.of},
 *       {@code List.copyOf}, {@code Set.copyOf}, {@code Map.copyOf})</li>
 *   <li>String operations ({@code String.*}, {@code String.format}, {@code String.join})</li>
 *   <li>Numeric operations ({@code Math.*}, {@code Integer.*}, {@code Long.*})</li>
 *   <li>I/O ({@code java.io.*}, {@code System.*})</li>
 * </ul>
 */
public final class JdkMethodSummaryDatabase {

    private JdkMethodSummaryDatabase() {
        // Static utility — no instantiation
    }

    // =========================================================================
    // Internal database
    // =========================================================================

    /**
     * The static database mapping {@code MethodFQN.toKey()} → {@link EnhancedMethodSummary}.
     *
     * <p>Initialised once at class-load time in declaration order.  Each block registers
     * all entries for a functional category.
     */
    private static final Map<String, EnhancedMethodSummary> SUMMARIES;

    static {
        // The map is filled in full before being wrapped, so no caller ever sees a partly built
        // database; it is only read after class initialisation completes.
        final Map<String, EnhancedMethodSummary> map = new HashMap<>();
        // Each register method writes keys from MethodFQN.toKey, so a later block that registers
        // the same class, name, parameter list and return type silently replaces the earlier
        // entry. Order matters only in that case.
        registerNullSafetyMethods(map);
        registerCollectionMethods(map);
        registerStringMethods(map);
        registerMathMethods(map);
        registerConcurrencyMethods(map);
        registerIoAndSystemMethods(map);
        // Wrapping as unmodifiable means getAllSummaryKeys and every lookup share one read-only
        // view; without it a caller could add or remove entries for all later lookups.
        SUMMARIES = Collections.unmodifiableMap(map);
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Looks up the {@link EnhancedMethodSummary} for the given method key.
     *
     * @param fqnKey an FQN key as produced by {@link MethodFQN#toKey()}; must not be null
     * @return an Optional containing the summary, or Optional.empty() if the method is not
     *         in the database; never null
     */
    public static @NonNull Optional<EnhancedMethodSummary> getSummary(
            final @NonNull String fqnKey) {
        // The check runs before the map lookup so a null key fails with this message instead of
        // depending on the map's own null handling.
        Objects.requireNonNull(fqnKey, "fqnKey must not be null");
        // A missing key is an ordinary outcome for any method outside the database, so it maps to
        // Optional.empty rather than an exception.
        return Optional.ofNullable(SUMMARIES.get(fqnKey));
    }

    /**
     * Looks up the {@link EnhancedMethodSummary} for the given {@link MethodFQN} key.
     *
     * <p>Convenience overload that delegates to {@link #getSummary(String)} using
     * {@code fqn.toKey()}.
     *
     * @param fqn the structured FQN; must not be null
     * @return an Optional containing the summary, or Optional.empty() if the method is not
     *         in the database; never null
     */
    public static @NonNull Optional<EnhancedMethodSummary> getSummary(final @NonNull MethodFQN fqn) {
        Objects.requireNonNull(fqn, "fqn must not be null");
        // Keys must match exactly, including the erased return type; a MethodFQN built with a
        // generic type such as "java.util.List<E>" would not match the stored "java.util.List"
        // key.
        return getSummary(fqn.toKey());
    }

    /**
     * Returns {@code true} if there is a pre-built summary for the method with the given key.
     *
     * @param fqnKey an FQN key as produced by {@link MethodFQN#toKey()}; must not be null
     * @return true if a summary exists; false otherwise
     */
    public static boolean containsSummary(final @NonNull String fqnKey) {
        // Same null rule as getSummary, so both lookups reject null the same way.
        Objects.requireNonNull(fqnKey, "fqnKey must not be null");
        return SUMMARIES.containsKey(fqnKey);
    }

    /**
     * Returns the set of all method keys present in this database.
     *
     * @return an unmodifiable view of all registered keys; never null
     */
    public static @NonNull Set<String> getAllSummaryKeys() {
        // The returned key set is a view of the unmodifiable map, so attempts to change it throw
        // UnsupportedOperationException.
        return SUMMARIES.keySet();
    }

    /**
     * Returns the number of entries in this database.
     *
     * @return the entry count; always positive
     */
    public static int size() {
        // The count is fixed after class loading because the map can no longer change.
        return SUMMARIES.size();
    }

    // =========================================================================
    // java.util.Objects and java.util.Optional (null/NPE behaviour)
    // =========================================================================

    /**
     * Registers entries for {@code java.util.Objects} and {@code java.util.Optional}.
     *
     * <p>Focus areas: null/NPE behaviour.
     */
    private static void registerNullSafetyMethods(final Map<String, EnhancedMethodSummary> map) {
        // Objects.requireNonNull(T obj) → obj, non-pure (throws NPE if null)
        put(map,
                "java.util.Objects", "requireNonNull",
                List.of("java.lang.Object"), "java.lang.Object",
                preNonNull("arg0"), postNonNull(),
                Set.of(), Set.of("java.lang.NullPointerException"),
                List.of());

        // Objects.requireNonNull(T obj, String message) → obj, non-pure
        put(map,
                "java.util.Objects", "requireNonNull",
                List.of("java.lang.Object", "java.lang.String"), "java.lang.Object",
                preNonNull("arg0"), postNonNull(),
                Set.of(), Set.of("java.lang.NullPointerException"),
                List.of());

        // Objects.requireNonNullElse(T obj, T defaultObj) → T, non-pure
        put(map,
                "java.util.Objects", "requireNonNullElse",
                List.of("java.lang.Object", "java.lang.Object"), "java.lang.Object",
                PreconditionInfo.empty(), postNonNull(),
                Set.of(), Set.of(),
                List.of());

        // Objects.isNull(Object obj) → boolean, pure
        putPure(map,
                "java.util.Objects", "isNull",
                List.of("java.lang.Object"), "boolean");

        // Objects.nonNull(Object obj) → boolean, pure
        putPure(map,
                "java.util.Objects", "nonNull",
                List.of("java.lang.Object"), "boolean");

        // Objects.toString(Object obj) → @NonNull String, pure
        putPureWithPost(map,
                "java.util.Objects", "toString",
                List.of("java.lang.Object"), "java.lang.String",
                postNonNull());

        // Objects.toString(Object obj, String nullDefault) → String, pure
        putPureWithPost(map,
                "java.util.Objects", "toString",
                List.of("java.lang.Object", "java.lang.String"), "java.lang.String",
                postNonNull());

        // Objects.hash(Object... values) → int, pure
        putPure(map,
                "java.util.Objects", "hash",
                List.of("java.lang.Object[]"), "int");

        // Objects.equals(Object a, Object b) → boolean, pure
        putPure(map,
                "java.util.Objects", "equals",
                List.of("java.lang.Object", "java.lang.Object"), "boolean");

        // ---- Optional ----

        // Optional.of(T value) → Optional<T>, non-pure (throws NPE if null)
        put(map,
                "java.util.Optional", "of",
                List.of("java.lang.Object"), "java.util.Optional",
                preNonNull("arg0"), postNonNull(),
                Set.of(), Set.of(),
                List.of());

        // Optional.ofNullable(T value) → Optional<T>, non-pure
        put(map,
                "java.util.Optional", "ofNullable",
                List.of("java.lang.Object"), "java.util.Optional",
                PreconditionInfo.empty(), postNonNull(),
                Set.of(), Set.of(),
                List.of());

        // Optional.empty() → Optional<T>, pure (always returns empty instance)
        putPureWithPost(map,
                "java.util.Optional", "empty",
                List.of(), "java.util.Optional",
                postNonNull());

        // Optional.get() → T, non-pure (throws NoSuchElementException if empty)
        put(map,
                "java.util.Optional", "get",
                List.of(), "java.lang.Object",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of("java.util.NoSuchElementException"),
                List.of());

        // Optional.isPresent() → boolean, pure
        putPure(map,
                "java.util.Optional", "isPresent",
                List.of(), "boolean");

        // Optional.isEmpty() → boolean, pure
        putPure(map,
                "java.util.Optional", "isEmpty",
                List.of(), "boolean");
    }

    // =========================================================================
    // java.util.Collections
    // =========================================================================

    /**
     * Registers entries for {@code java.util.Collections} and immutable-collection factories.
     *
     * <p>Focus areas: non-null return post-conditions and
     * unmodifiableList/Set/Map preconditions.
     *
     * <p>The {@code java.util.List.of}, {@code java.util.Set.of}, and {@code java.util.Map.of}
     * static factories are included here because they belong to the Collections family of
     * helpers.
     */
    private static void registerCollectionMethods(final Map<String, EnhancedMethodSummary> map) {
        // Collections.unmodifiableList(list) → List, pure
        putPureWithPrePost(map,
                "java.util.Collections", "unmodifiableList",
                List.of("java.util.List"), "java.util.List",
                preNonNull("arg0"), postNonNull());

        // Collections.unmodifiableSet(set) → Set, pure
        putPureWithPrePost(map,
                "java.util.Collections", "unmodifiableSet",
                List.of("java.util.Set"), "java.util.Set",
                preNonNull("arg0"), postNonNull());

        // Collections.unmodifiableMap(map) → Map, pure
        putPureWithPrePost(map,
                "java.util.Collections", "unmodifiableMap",
                List.of("java.util.Map"), "java.util.Map",
                preNonNull("arg0"), postNonNull());

        // Collections.emptyList() → List (empty, non-null), pure
        putPureWithPost(map,
                "java.util.Collections", "emptyList",
                List.of(), "java.util.List",
                postNonNull());

        // Collections.emptySet() → Set (empty, non-null), pure
        putPureWithPost(map,
                "java.util.Collections", "emptySet",
                List.of(), "java.util.Set",
                postNonNull());

        // Collections.emptyMap() → Map (empty, non-null), pure
        putPureWithPost(map,
                "java.util.Collections", "emptyMap",
                List.of(), "java.util.Map",
                postNonNull());

        // Collections.singletonList(o) → List, pure
        putPureWithPost(map,
                "java.util.Collections", "singletonList",
                List.of("java.lang.Object"), "java.util.List",
                postNonNull());

        // Collections.singleton(o) → Set, pure
        putPureWithPost(map,
                "java.util.Collections", "singleton",
                List.of("java.lang.Object"), "java.util.Set",
                postNonNull());

        // List.of() → empty immutable List, pure
        putPureWithPost(map,
                "java.util.List", "of",
                List.of(), "java.util.List",
                postNonNull());

        // List.of(E e1) → immutable singleton List, pure
        putPureWithPost(map,
                "java.util.List", "of",
                List.of("java.lang.Object"), "java.util.List",
                postNonNull());

        // List.of(E e1, E e2) → immutable 2-element List, pure
        putPureWithPost(map,
                "java.util.List", "of",
                List.of("java.lang.Object", "java.lang.Object"), "java.util.List",
                postNonNull());

        // Set.of() → empty immutable Set, pure
        putPureWithPost(map,
                "java.util.Set", "of",
                List.of(), "java.util.Set",
                postNonNull());

        // Set.of(E e1) → immutable singleton Set, pure
        putPureWithPost(map,
                "java.util.Set", "of",
                List.of("java.lang.Object"), "java.util.Set",
                postNonNull());

        // Set.of(E e1, E e2) → immutable 2-element Set, pure
        putPureWithPost(map,
                "java.util.Set", "of",
                List.of("java.lang.Object", "java.lang.Object"), "java.util.Set",
                postNonNull());

        // Map.of() → empty immutable Map, pure
        putPureWithPost(map,
                "java.util.Map", "of",
                List.of(), "java.util.Map",
                postNonNull());

        // Map.of(K k1, V v1) → immutable singleton Map, pure
        putPureWithPost(map,
                "java.util.Map", "of",
                List.of("java.lang.Object", "java.lang.Object"), "java.util.Map",
                postNonNull());

        // List.copyOf(Collection<? extends E> c) → immutable List, pure
        putPureWithPrePost(map,
                "java.util.List", "copyOf",
                List.of("java.util.Collection"), "java.util.List",
                preNonNull("arg0"), postNonNull());

        // Set.copyOf(Collection<? extends E> c) → immutable Set, pure
        putPureWithPrePost(map,
                "java.util.Set", "copyOf",
                List.of("java.util.Collection"), "java.util.Set",
                preNonNull("arg0"), postNonNull());

        // Map.copyOf(Map<? extends K, ? extends V> map) → immutable Map, pure
        putPureWithPrePost(map,
                "java.util.Map", "copyOf",
                List.of("java.util.Map"), "java.util.Map",
                preNonNull("arg0"), postNonNull());
    }

    // =========================================================================
    // java.lang.String
    // =========================================================================

    /**
     * Registers entries for {@code java.lang.String} and related static helpers.
     *
     * <p>Focus areas: pure methods (length, isEmpty, substring, trim, strip,
     * toLowerCase, toUpperCase, valueOf, join), {@link String#charAt} (may throw),
     * and {@link String#format} (non-pure variadic).
     */
    private static void registerStringMethods(final Map<String, EnhancedMethodSummary> map) {
        // String.length() → int >= 0, pure
        putPureWithPost(map,
                "java.lang.String", "length",
                List.of(), "int",
                PostconditionInfo.builder()
                    .addEnsuresClause("\\result >= 0")
                    .build());

        // String.isEmpty() → boolean, pure
        putPure(map,
                "java.lang.String", "isEmpty",
                List.of(), "boolean");

        // String.isBlank() → boolean, pure
        putPure(map,
                "java.lang.String", "isBlank",
                List.of(), "boolean");

        // String.charAt(int index) → char, non-pure
        // Requires: 0 <= index < length (out-of-range throws StringIndexOutOfBoundsException)
        put(map,
                "java.lang.String", "charAt",
                List.of("int"), "char",
                PreconditionInfo.builder()
                    .addRequiresClause("arg0 >= 0")
                    .build(),
                PostconditionInfo.empty(),
                Set.of(),
                Set.of("java.lang.StringIndexOutOfBoundsException"),
                List.of());

        // String.substring(int beginIndex) → @NonNull String, pure
        putPureWithPost(map,
                "java.lang.String", "substring",
                List.of("int"), "java.lang.String",
                postNonNull());

        // String.substring(int beginIndex, int endIndex) → @NonNull String, pure
        putPureWithPost(map,
                "java.lang.String", "substring",
                List.of("int", "int"), "java.lang.String",
                postNonNull());

        // String.trim() → @NonNull String, pure
        putPureWithPost(map,
                "java.lang.String", "trim",
                List.of(), "java.lang.String",
                postNonNull());

        // String.strip() → @NonNull String, pure (Unicode-aware trim)
        putPureWithPost(map,
                "java.lang.String", "strip",
                List.of(), "java.lang.String",
                postNonNull());

        // String.toLowerCase() → @NonNull String, pure
        putPureWithPost(map,
                "java.lang.String", "toLowerCase",
                List.of(), "java.lang.String",
                postNonNull());

        // String.toUpperCase() → @NonNull String, pure
        putPureWithPost(map,
                "java.lang.String", "toUpperCase",
                List.of(), "java.lang.String",
                postNonNull());

        // String.valueOf(Object obj) → @NonNull String, pure
        putPureWithPost(map,
                "java.lang.String", "valueOf",
                List.of("java.lang.Object"), "java.lang.String",
                postNonNull());

        // String.format(String fmt, Object... args) → @NonNull String, non-pure
        // Requires non-null format string
        put(map,
                "java.lang.String", "format",
                List.of("java.lang.String", "java.lang.Object[]"), "java.lang.String",
                preNonNull("arg0"), postNonNull(),
                Set.of(), Set.of(),
                List.of());

        // String.join(CharSequence delimiter, CharSequence... elements) → @NonNull String, pure
        putPureWithPost(map,
                "java.lang.String", "join",
                List.of("java.lang.CharSequence", "java.lang.CharSequence[]"), "java.lang.String",
                postNonNull());

        // String.contains(CharSequence s) → boolean, pure
        // Requires: arg[0] != null
        putPureWithPre(map,
                "java.lang.String", "contains",
                List.of("java.lang.CharSequence"), "boolean",
                preNonNull("arg0"));

        // String.startsWith(String prefix) → boolean, pure
        // Requires: arg[0] != null
        putPureWithPre(map,
                "java.lang.String", "startsWith",
                List.of("java.lang.String"), "boolean",
                preNonNull("arg0"));
    }

    // =========================================================================
    // java.lang.Math (numeric, arithmetic)
    // =========================================================================

    /**
     * Registers entries for numeric/arithmetic helpers in {@code java.lang.Math}.
     *
     * <p>Focus areas: Math.abs, Math.max, Math.min, exact-arithmetic methods
     * (addExact, multiplyExact, toIntExact) which throw {@link ArithmeticException}
     * on overflow, and floorDiv with its non-zero divisor requirement.
     */
    private static void registerMathMethods(final Map<String, EnhancedMethodSummary> map) {
        // ---- java.lang.Math ----

        // Math.abs(int a) → int, pure
        putPure(map,
                "java.lang.Math", "abs",
                List.of("int"), "int");

        // Math.abs(long a) → long, pure
        putPure(map,
                "java.lang.Math", "abs",
                List.of("long"), "long");

        // Math.max(int a, int b) → int, pure
        putPure(map,
                "java.lang.Math", "max",
                List.of("int", "int"), "int");

        // Math.min(int a, int b) → int, pure
        putPure(map,
                "java.lang.Math", "min",
                List.of("int", "int"), "int");

        // Math.addExact(int x, int y) → int, non-pure (throws ArithmeticException on overflow)
        put(map,
                "java.lang.Math", "addExact",
                List.of("int", "int"), "int",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of("java.lang.ArithmeticException"),
                List.of());

        // Math.multiplyExact(int x, int y) → int, non-pure (throws ArithmeticException on overflow)
        put(map,
                "java.lang.Math", "multiplyExact",
                List.of("int", "int"), "int",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of("java.lang.ArithmeticException"),
                List.of());

        // Math.toIntExact(long value) → int, non-pure (throws ArithmeticException if out of int range)
        put(map,
                "java.lang.Math", "toIntExact",
                List.of("long"), "int",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of("java.lang.ArithmeticException"),
                List.of());

        // Math.floorDiv(int x, int y) → int, non-pure
        // Requires: y != 0 (division by zero)
        put(map,
                "java.lang.Math", "floorDiv",
                List.of("int", "int"), "int",
                PreconditionInfo.builder()
                    .addRequiresClause("arg1 != 0")
                    .build(),
                PostconditionInfo.empty(),
                Set.of(), Set.of(),
                List.of());

        // Math.sqrt(double a) → double, pure
        putPure(map,
                "java.lang.Math", "sqrt",
                List.of("double"), "double");

        // Math.log(double a) → double, pure (returns NaN for negative; -inf for 0)
        putPure(map,
                "java.lang.Math", "log",
                List.of("double"), "double");

    }


    // =========================================================================
    // java.util.concurrent (ReentrantLock, ReentrantReadWriteLock, Thread, CountDownLatch)
    // =========================================================================

    /**
     * Registers concurrency-related methods with {@link ConcurrencyEffect} entries.
     *
     * <p>Focus areas: {@link java.util.concurrent.locks.ReentrantLock} and
     * {@link java.util.concurrent.locks.ReentrantReadWriteLock} lock/unlock acquire/release,
     * {@link Thread} API, and {@link java.util.concurrent.CountDownLatch}.
     */
    private static void registerConcurrencyMethods(final Map<String, EnhancedMethodSummary> map) {
        // ---- ReentrantLock ----

        // ReentrantLock.lock() — acquires the lock held on "this"
        put(map,
                "java.util.concurrent.locks.ReentrantLock", "lock",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of(),
                List.of(new ConcurrencyEffect.LockAcquire("this")));

        // ReentrantLock.unlock() — releases the lock held on "this"
        put(map,
                "java.util.concurrent.locks.ReentrantLock", "unlock",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of(),
                List.of(new ConcurrencyEffect.LockRelease("this")));

        // ReentrantLock.tryLock() → boolean, non-pure (attempts to acquire; may fail)
        put(map,
                "java.util.concurrent.locks.ReentrantLock", "tryLock",
                List.of(), "boolean",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of(),
                List.of(new ConcurrencyEffect.LockAcquire("this")));

        // ---- ReadLock / WriteLock (ReentrantReadWriteLock) ----

        // ReadLock.lock()
        put(map,
                "java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock", "lock",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of(),
                List.of(new ConcurrencyEffect.LockAcquire("this.readLock")));

        // ReadLock.unlock()
        put(map,
                "java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock", "unlock",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of(),
                List.of(new ConcurrencyEffect.LockRelease("this.readLock")));

        // WriteLock.lock()
        put(map,
                "java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock", "lock",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of(),
                List.of(new ConcurrencyEffect.LockAcquire("this.writeLock")));

        // WriteLock.unlock()
        put(map,
                "java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock", "unlock",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of(),
                List.of(new ConcurrencyEffect.LockRelease("this.writeLock")));

        // ---- Thread ----

        // Thread.start() — spawns a new thread; modifies the thread state
        put(map,
                "java.lang.Thread", "start",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of("*threadState"), Set.of(),
                List.of());

        // Thread.join() — blocks until the thread terminates
        put(map,
                "java.lang.Thread", "join",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of("java.lang.InterruptedException"),
                List.of());

        // ---- CountDownLatch ----

        // CountDownLatch.await() — blocks until the counter reaches zero
        put(map,
                "java.util.concurrent.CountDownLatch", "await",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of("java.lang.InterruptedException"),
                List.of());

        // CountDownLatch.countDown() — decrements the counter; release waiters at zero
        put(map,
                "java.util.concurrent.CountDownLatch", "countDown",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of("*latchState"), Set.of(),
                List.of());
    }

    // =========================================================================
    // java.io (InputStream, OutputStream, readers), java.lang.System, Integer, Long
    // =========================================================================

    /**
     * Registers I/O and system-level method summaries.
     *
     * <p>Focus areas: {@link java.io.PrintStream} output, {@link java.lang.System} static
     * environment methods, {@code Integer}/{@code Long} helpers, and stream/reader methods
     * that may throw {@link java.io.IOException}.
     *
     * <p>Entries with stream side effects carry {@code modifiedFields = {"*streamState"}}.
     */
    private static void registerIoAndSystemMethods(final Map<String, EnhancedMethodSummary> map) {
        // ---- PrintStream ----

        // PrintStream.println(String x) → void, non-pure (writes to the stream)
        put(map,
                "java.io.PrintStream", "println",
                List.of("java.lang.String"), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of("*streamState"), Set.of(),
                List.of());

        // PrintStream.print(String x) → void, non-pure (writes to the stream)
        put(map,
                "java.io.PrintStream", "print",
                List.of("java.lang.String"), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of("*streamState"), Set.of(),
                List.of());

        // ---- System ----

        // System.currentTimeMillis() → long, pure (non-deterministic but no visible side-effect)
        putPure(map,
                "java.lang.System", "currentTimeMillis",
                List.of(), "long");

        // System.nanoTime() → long, pure
        putPure(map,
                "java.lang.System", "nanoTime",
                List.of(), "long");

        // System.getenv(String name) → String (may be null), pure
        putPure(map,
                "java.lang.System", "getenv",
                List.of("java.lang.String"), "java.lang.String");

        // System.getProperty(String key) → String (may be null), pure
        putPure(map,
                "java.lang.System", "getProperty",
                List.of("java.lang.String"), "java.lang.String");

        // System.exit(int status) → void (never returns), non-pure (kills JVM)
        put(map,
                "java.lang.System", "exit",
                List.of("int"), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of(),
                List.of());

        // ---- Integer ----

        // Integer.parseInt(String s) → int, non-pure (throws NumberFormatException on invalid input)
        put(map,
                "java.lang.Integer", "parseInt",
                List.of("java.lang.String"), "int",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of("java.lang.NumberFormatException"),
                List.of());

        // Integer.valueOf(int i) → @NonNull Integer, pure
        putPureWithPost(map,
                "java.lang.Integer", "valueOf",
                List.of("int"), "java.lang.Integer",
                postNonNull());

        // ---- Long ----

        // Long.valueOf(long l) → @NonNull Long, pure
        putPureWithPost(map,
                "java.lang.Long", "valueOf",
                List.of("long"), "java.lang.Long",
                postNonNull());

        // ---- FileInputStream ----

        // FileInputStream.read() → int, non-pure (advances stream position)
        put(map,
                "java.io.FileInputStream", "read",
                List.of(), "int",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of("*streamState"), Set.of("java.io.IOException"),
                List.of());

        // FileInputStream.available() → int, non-pure (may throw)
        put(map,
                "java.io.FileInputStream", "available",
                List.of(), "int",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of("java.io.IOException"),
                List.of());

        // FileInputStream.close() → void, non-pure
        put(map,
                "java.io.FileInputStream", "close",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of("*streamState"), Set.of("java.io.IOException"),
                List.of());

        // ---- BufferedReader ----

        // BufferedReader.readLine() → String (null at EOF), non-pure
        put(map,
                "java.io.BufferedReader", "readLine",
                List.of(), "java.lang.String",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of("*streamState"), Set.of("java.io.IOException"),
                List.of());

        // BufferedReader.close() → void, non-pure
        put(map,
                "java.io.BufferedReader", "close",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of("*streamState"), Set.of("java.io.IOException"),
                List.of());

        // ---- InputStream (abstract base) ----

        // InputStream.read() → int, non-pure
        put(map,
                "java.io.InputStream", "read",
                List.of(), "int",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of("*streamState"), Set.of("java.io.IOException"),
                List.of());

        // InputStream.available() → int, non-pure
        put(map,
                "java.io.InputStream", "available",
                List.of(), "int",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of(), Set.of("java.io.IOException"),
                List.of());

        // InputStream.close() → void, non-pure
        put(map,
                "java.io.InputStream", "close",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of("*streamState"), Set.of("java.io.IOException"),
                List.of());

        // ---- OutputStream (abstract base) ----

        // OutputStream.write(int b) → void, non-pure
        put(map,
                "java.io.OutputStream", "write",
                List.of("int"), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of("*streamState"), Set.of("java.io.IOException"),
                List.of());

        // OutputStream.flush() → void, non-pure
        put(map,
                "java.io.OutputStream", "flush",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of("*streamState"), Set.of("java.io.IOException"),
                List.of());

        // OutputStream.close() → void, non-pure
        put(map,
                "java.io.OutputStream", "close",
                List.of(), "void",
                PreconditionInfo.empty(), PostconditionInfo.empty(),
                Set.of("*streamState"), Set.of("java.io.IOException"),
                List.of());
    }

    // =========================================================================
    // java.lang.reflect (Class.forName, Method.invoke)
    // =========================================================================

    /**
     * Registers reflection API entries with a no-op summary.
     */
    private static void registerReflectionMethods(final Map<String, EnhancedMethodSummary> map) {
        // Class.forName(String className) → Class<?>, non-pure
        // ClassNotFoundException is thrown if the class cannot be found.
        putReflectionDynamic(map,
                "java.lang.Class", "forName",
                List.of("java.lang.String"), "java.lang.Class");

        // Method.invoke(Object obj, Object... args) → Object, non-pure
        // InvocationTargetException wraps any exception thrown by the invoked method.
        putReflectionDynamic(map,
                "java.lang.reflect.Method", "invoke",
                List.of("java.lang.Object", "java.lang.Object[]"), "java.lang.Object");
    }

    /**
     * Internal helper for registering a reflection method.
     *
     * <p>Uses a no-op summary (empty contracts, no modified fields, no concurrency effects)
     * with the common reflective exceptions, because the method's behaviour cannot be
     * statically predicted.
     *
     * @param map        the map to register into
     * @param className  FQN of the declaring class
     * @param methodName simple method name
     * @param paramTypes erased parameter type names
     * @param returnType erased return type name
     */
    private static void putReflectionDynamic(final Map<String, EnhancedMethodSummary> map,
                                              final String className, final String methodName,
                                              final List<String> paramTypes,
                                              final String returnType) {
        // Built the same way as put, but with a fixed set of reflective exceptions. Its key format
        // therefore matches the entries registered by put.
        final MethodFQN fqn = new MethodFQN(className, methodName, paramTypes, returnType);
        // The same three exceptions are attached to every reflective method regardless of which
        // one is called, for example Class.forName also lists InvocationTargetException.
        final EnhancedMethodSummary summary = EnhancedMethodSummary.builder(fqn)
                .withPreconditions(PreconditionInfo.empty())
                .withPostconditions(PostconditionInfo.empty())
                .withModifiedFields(Set.of())
                .withThrownExceptions(Set.of(
                        "java.lang.ClassNotFoundException",
                        "java.lang.IllegalAccessException",
                        "java.lang.reflect.InvocationTargetException"))
                .withConcurrencyEffects(List.of())
                .withPartial(false)
                .withSource(EnhancedMethodSummary.SummarySource.JDK_BUILTIN)
                .build();
        // Like put, a second registration with the same key overwrites the first without warning.
        map.put(fqn.toKey(), summary);
    }

    // =========================================================================
    // Internal helpers — registration
    // =========================================================================

    /**
     * Registers a fully-specified summary into the database map.
     *
     * @param map              the map to register into
     * @param className        FQN of the declaring class
     * @param methodName       simple method name
     * @param paramTypes       erased parameter type names
     * @param returnType       erased return type name
     * @param pre              precondition info
     * @param post             postcondition info
     * @param modifiedFields   set of ghost-field names potentially written
     * @param thrownExceptions set of FQN exception class names
     * @param concurrencyEffects list of concurrency effects
     */
    private static void put(final Map<String, EnhancedMethodSummary> map,
                             final String className, final String methodName,
                             final List<String> paramTypes, final String returnType,
                             final PreconditionInfo pre, final PostconditionInfo post,
                             final Set<String> modifiedFields,
                             final Set<String> thrownExceptions,
                             final List<ConcurrencyEffect> concurrencyEffects) {
        // The key is derived from all four components. Two overloads that differ only in parameter
        // types, such as Objects.requireNonNull with one or two arguments, get distinct keys and
        // both survive.
        final MethodFQN fqn = new MethodFQN(className, methodName, paramTypes, returnType);
        final EnhancedMethodSummary summary = EnhancedMethodSummary.builder(fqn)
                .withPreconditions(pre)
                .withPostconditions(post)
                .withModifiedFields(modifiedFields)
                .withThrownExceptions(thrownExceptions)
                .withConcurrencyEffects(concurrencyEffects)
                .withPartial(false)
                .withSource(EnhancedMethodSummary.SummarySource.JDK_BUILTIN)
                .build();
        // Entries are replaced silently on a duplicate key, so each entry must carry a distinct
        // signature or the earlier one is lost.
        map.put(fqn.toKey(), summary);
    }

    /**
     * Registers a pure, unconditional method (PreconditionInfo.empty, PostconditionInfo.empty,
     * no modified fields, no thrown exceptions, no concurrency effects).
     *
     * <p>This is the common case for pure computational helpers with no contracts.
     */
    private static void putPure(final Map<String, EnhancedMethodSummary> map,
                                 final String className, final String methodName,
                                 final List<String> paramTypes, final String returnType) {
        // "Pure" here means only that every contract, effect and exception set is empty. Entries
        // that throw, write ghost fields or touch locks must go through put directly.
        put(map, className, methodName, paramTypes, returnType,
            PreconditionInfo.empty(), PostconditionInfo.empty(),
            Set.of(), Set.of(), List.of());
    }

    /**
     * Registers a pure method that has only a postcondition (no preconditions).
     *
     * <p>Used when the method has a return guarantee but no constraints on the inputs.
     */
    private static void putPureWithPost(final Map<String, EnhancedMethodSummary> map,
                                         final String className, final String methodName,
                                         final List<String> paramTypes, final String returnType,
                                         final PostconditionInfo post) {
        // The postcondition is the only contract; preconditions, modified fields, exceptions and
        // concurrency effects stay empty.
        put(map, className, methodName, paramTypes, returnType,
            PreconditionInfo.empty(), post,
            Set.of(), Set.of(), List.of());
    }

    /**
     * Registers a pure method that has only a precondition (no postconditions).
     *
     * <p>Used when a null-check/non-null argument is required but no specific
     * result guarantee is available.
     */
    private static void putPureWithPre(final Map<String, EnhancedMethodSummary> map,
                                        final String className, final String methodName,
                                        final List<String> paramTypes, final String returnType,
                                        final PreconditionInfo pre) {
        // The precondition is the only contract, for example "arg0 != \null" for String.contains;
        // no result guarantee is recorded.
        put(map, className, methodName, paramTypes, returnType,
            pre, PostconditionInfo.empty(),
            Set.of(), Set.of(), List.of());
    }

    /**
     * Registers a method with both a precondition and a postcondition.
     *
     * <p>Used when a method both demands a non-null argument and guarantees a
     * non-null result (e.g., {@code unmodifiableList}, {@code List.copyOf}).
     */
    private static void putPureWithPrePost(final Map<String, EnhancedMethodSummary> map,
                                            final String className, final String methodName,
                                            final List<String> paramTypes, final String returnType,
                                            final PreconditionInfo pre, final PostconditionInfo post) {
        // Both contracts are set, while modified fields, exceptions and concurrency effects stay
        // empty.
        put(map, className, methodName, paramTypes, returnType,
            pre, post,
            Set.of(), Set.of(), List.of());
    }

    // =========================================================================
    // Helper builders
    // =========================================================================

    /**
     * Builds a {@link PreconditionInfo} with a single {@code arg != null} requires clause.
     *
     * @param paramName parameter name used in the JML clause (e.g. {@code "arg0"})
     * @return the built PreconditionInfo; never null
     */
    private static PreconditionInfo preNonNull(final String paramName) {
        // Parameters are named by position, so preNonNull("arg0") yields the clause "arg0 !=
        // \null" for the first argument. The name must follow the same argN scheme used in the
        // other requires clauses.
        return PreconditionInfo.builder()
                .addRequiresClause(paramName + " != \\null")
                .build();
    }

    /**
     * Builds a {@link PostconditionInfo} with a single {@code \result != \null} ensures clause.
     *
     * @return the built PostconditionInfo; never null
     */
    private static PostconditionInfo postNonNull() {
        // The backslashes are doubled for Java, so the stored clause text is "\result != \null".
        return PostconditionInfo.builder()
                .addEnsuresClause("\\result != \\null")
                .build();
    }
}
