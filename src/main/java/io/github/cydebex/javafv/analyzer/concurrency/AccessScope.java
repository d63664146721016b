package io.github.cydebex.javafv.analyzer.concurrency;

/**
 * Classifies the scope of a variable access for data race detection.
 *
 * <p>This enum categorizes memory accesses into scopes that determine whether
 * the access is potentially shared between threads and thus requires
 * synchronization to prevent data races.
 *
 * <p><b>Thread Safety:</b> Enum instances are immutable and thread-safe.
 *
 * <p>Design pattern: Enum
 * SOLID: Single Responsibility (classifies access scopes only)
 *
 * @see AccessScopeClassifier
 */
public enum AccessScope {

    /**
     * Local variable access (method parameter or local variable).
     *
     * <p>Examples: {@code int x}, {@code String temp}
     * <p>Not shared between threads unless captured by lambda/closure.
     */
    LOCAL,

    /**
     * Instance field access (non-static field of an object).
     *
     * <p>Examples: {@code this.count}, {@code field.value}
     * <p>Potentially shared if the object is shared between threads.
     */
    INSTANCE_FIELD,

    /**
     * Static field access (field of a class, shared across all instances).
     *
     * <p>Examples: {@code MyClass.COUNTER}, {@code GLOBAL_STATE}
     * <p>Always potentially shared between threads.
     */
    STATIC_FIELD,

    /**
     * Array element access.
     *
     * <p>Examples: {@code arr[i]}, {@code matrix[2][3]}
     * <p>Potentially shared if the array reference is shared.
     */
    ARRAY_ELEMENT,

    /**
     * Heap object access (reference type field or object dereference).
     *
     * <p>Examples: {@code ptr.field}
     * <p>Potentially shared depending on reference escape analysis.
     */
    HEAP_OBJECT;

    /**
     * Checks if this scope represents potentially shared memory.
     *
     * <p>Local variables are never shared (unless captured by lambda/closure).
     * All other scopes are potentially shared.
     *
     * @return true if this scope is potentially shared between threads
     */
    public boolean isPotentiallyShared() {
        // Everything except LOCAL counts as potentially shared, so any new constant added to this
        // enum is treated as shared by default until this check is changed.
        return this != LOCAL;
    }

    /**
     * Checks if this scope is always shared between threads.
     *
     * <p>Only static fields are guaranteed to be shared across all threads.
     *
     * @return true if this scope is always shared
     */
    public boolean isAlwaysShared() {
        // Only STATIC_FIELD returns true here, so an INSTANCE_FIELD, ARRAY_ELEMENT or HEAP_OBJECT
        // access still depends on how the owning reference escapes.
        return this == STATIC_FIELD;
    }
}
