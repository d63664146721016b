package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.Tree;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a carrier-thread pinning risk detected in virtual thread code.
 *
 * <p>When a virtual thread is pinned to its carrier (platform) thread, it cannot
 * be unmounted and prevents the carrier from executing other virtual threads.
 *
 * @param location the tree element where the risk was detected
 * @param severity the severity level of the pinning risk
 * @param message human-readable description of the risk
 */
public record PinningRisk(
        @NonNull Tree location,
        @NonNull PinningSeverity severity,
        @NonNull String message
) {
    /**
     * Validates invariants.
     */
    public PinningRisk {
        // All three fields are required, so each factory below must supply a non-null location and
        // text.
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(message, "message");
    }

    /**
     * Helper factory for synchronized block pinning risk.
     *
     * @param location the tree element where synchronized block was detected
     * @return PinningRisk instance
     */
    public static PinningRisk synchronizedBlock(@NonNull Tree location) {
        // Synchronized blocks rank lowest because the message treats them as resolved from JDK 24
        // onward.
        return new PinningRisk(
                location,
                PinningSeverity.LOW,
                "synchronized block may pin carrier thread (resolved in JDK 24+ via JEP 491)"
        );
    }

    /**
     * Helper factory for native method call pinning risk.
     *
     * @param location the tree element where native method call was detected
     * @param methodName the name of the native method
     * @return PinningRisk instance
     */
    public static PinningRisk nativeCall(@NonNull Tree location, @NonNull String methodName) {
        // The method name is embedded as given; a null name would print as "null" rather than
        // fail, because string concatenation accepts null.
        return new PinningRisk(
                location,
                PinningSeverity.MEDIUM,
                "native method call '" + methodName + "' pins carrier thread (JNI limitation)"
        );
    }

    /**
     * Helper factory for blocking I/O pinning risk.
     *
     * @param location the tree element where blocking I/O was detected
     * @param ioType the type of I/O operation
     * @return PinningRisk instance
     */
    public static PinningRisk blockingIo(@NonNull Tree location, @NonNull String ioType) {
        // Blocking I/O is the only HIGH severity risk created here; the ioType text is inserted
        // unquoted-escaped into the message.
        return new PinningRisk(
                location,
                PinningSeverity.HIGH,
                "blocking I/O '" + ioType + "' pins carrier thread (prefer java.nio channels)"
        );
    }
}
