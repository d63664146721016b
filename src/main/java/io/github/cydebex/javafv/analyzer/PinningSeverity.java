package io.github.cydebex.javafv.analyzer;

/**
 * Severity levels for virtual thread carrier-thread pinning risks.
 *
 * <p>When a virtual thread blocks on certain operations, it cannot be unmounted
 * from its carrier thread and remains pinned, preventing the carrier from
 * executing other virtual threads.
 */
public enum PinningSeverity {
    /**
     * Low severity: Synchronized block (resolved in JDK 24+).
     *
     * <p>Prior to JDK 24 (JEP 491), synchronized blocks indirectly pin
     * virtual threads to their carrier. This is a historical limitation.
     */
    LOW,

    /**
     * Medium severity: Native method call (JNI boundary).
     *
     * <p>Native code executes on the carrier thread and cannot use Loom's
     * continuation mechanism, preventing the virtual thread from unmounting.
     */
    MEDIUM,

    /**
     * High severity: Blocking I/O (non-NIO InputStream).
     *
     * <p>Blocking I/O operations that are not integrated with Loom's
     * virtual thread scheduler will pin the carrier thread. Non-blocking
     * alternatives (e.g., java.nio.channels) are preferred.
     */
    HIGH
}
