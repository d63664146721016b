package io.github.cydebex.javafv.conformance;

import io.github.cydebex.javafv.verify.VerificationResult;
import io.github.cydebex.javafv.verify.Z3Verifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Z3 verifier for ACSL specification files.
 *
 * <p>This class provides a high-level interface for verifying ACSL specification files
 * using the Z3 SMT solver. It implements the {@link AutoCloseable} interface to ensure
 * proper resource management.
 * </p>
 *
 * <p>The verifier delegates to {@link Z3Verifier} for actual verification but adds:
 * </p>
 * <ul>
 *   <li>File path based verification</li>
 *   <li>Resource management via AutoCloseable</li>
 *   <li>Structured logging</li>
 * </ul>
 *
 * <p>Example usage:</p>
 * <pre>{@code
 * try (ConformanceZ3Verifier verifier = new ConformanceZ3Verifier(30)) {
 *     Path acslFile = Paths.get("HelloWorld.acsl");
 *     VerificationResult result = verifier.verify(acslFile);
 *     System.out.println("Status: " + result.getStatus());
 * }
 * }</pre>
 *
 * @see Z3Verifier
 * @see VerificationResult
 */
public final class ConformanceZ3Verifier implements AutoCloseable {

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConformanceZ3Verifier.class);

    /**
     * Underlying Z3 verifier.
     */
    private final Z3Verifier z3Verifier;

    /**
     * Timeout in seconds for Z3 solver.
     */
    private final long timeoutSeconds;

    /**
     * Flag indicating whether this verifier has been closed.
     */
    private boolean closed = false;

    /**
     * Creates a new Z3 verifier with the given timeout.
     *
     * @param timeoutSeconds timeout in seconds for Z3 solver
     * @throws IllegalArgumentException if timeoutSeconds is negative
     */
    public ConformanceZ3Verifier(long timeoutSeconds) {
        // Zero is accepted and passed through as-is to Z3.
        if (timeoutSeconds < 0) {
            throw new IllegalArgumentException("timeoutSeconds must be non-negative: " + timeoutSeconds);
        }
        this.timeoutSeconds = timeoutSeconds;
        this.z3Verifier = new Z3Verifier(timeoutSeconds * 1000);
        LOGGER.debug("ConformanceZ3Verifier initialized with timeout: {}s", timeoutSeconds);
    }

    /**
     * Verifies an ACSL specification file.
     *
     * <p>This method reads the ACSL file and delegates to {@link Z3Verifier#verify}.
     * The method name is extracted from the filename (without .acsl extension).
     * </p>
     *
     * <p>If the file cannot be read or does not exist, returns an appropriate
     * error result.
     * </p>
     *
     * @param acslFile path to the ACSL file (must not be null)
     * @return verification result (never null)
     * @throws NullPointerException if acslFile is null
     * @throws IllegalStateException if this verifier has been closed
     */
    public @NonNull VerificationResult verify(@NonNull Path acslFile) {
        Objects.requireNonNull(acslFile, "acslFile must not be null");

        // The closed check comes after the null check, so a null path on a closed verifier raises
        // NullPointerException first.
        if (closed) {
            throw new IllegalStateException("Verifier has been closed");
        }

        long startTime = System.currentTimeMillis();

        // Check if file exists
        if (!Files.exists(acslFile)) {
            LOGGER.warn("ACSL file not found: {}", acslFile);
            // Missing and unreadable files are reported as syntax errors with empty content rather
            // than thrown, so a batch run keeps going; timing covers only the check itself.
            return VerificationResult.syntaxError(
                acslFile.getFileName().toString(),
                "",
                "ACSL file not found: " + acslFile,
                System.currentTimeMillis() - startTime
            );
        }

        // Check if file is readable
        if (!Files.isReadable(acslFile)) {
            LOGGER.warn("ACSL file is not readable: {}", acslFile);
            return VerificationResult.syntaxError(
                acslFile.getFileName().toString(),
                "",
                "ACSL file is not readable: " + acslFile,
                System.currentTimeMillis() - startTime
            );
        }

        try {
            // Read ACSL content
            String acslContent = Files.readString(acslFile);

            // Files.readString never returns null; the trim check is what treats whitespace-only
            // files as empty.
            if (acslContent == null || acslContent.trim().isEmpty()) {
                LOGGER.debug("ACSL file is empty: {}", acslFile);
                return VerificationResult.syntaxError(
                    acslFile.getFileName().toString(),
                    acslContent != null ? acslContent : "",
                    "ACSL file is empty",
                    System.currentTimeMillis() - startTime
                );
            }

            // Extract method name from filename (remove .acsl extension)
            String methodName = acslFile.getFileName().toString().replaceAll("\\.acsl$", "");

            LOGGER.debug("Verifying ACSL file: {} ({})", acslFile.getFileName(), methodName);

            // Delegate to Z3Verifier
            VerificationResult result = z3Verifier.verify(methodName, acslContent);

            LOGGER.debug("Verification result for {}: {} in {}ms",
                acslFile.getFileName(), result.getStatus(), result.getTimeMillis());

            return result;

        } catch (IOException e) {
            LOGGER.error("Failed to read ACSL file: {}", acslFile, e);
            return VerificationResult.syntaxError(
                acslFile.getFileName().toString(),
                "",
                "Failed to read ACSL file: " + e.getMessage(),
                System.currentTimeMillis() - startTime
            );
        } catch (Exception e) {
            LOGGER.error("Unexpected error during verification of: {}", acslFile, e);
            return VerificationResult.unknown(
                acslFile.getFileName().toString(),
                "",
                System.currentTimeMillis() - startTime
            );
        }
    }

    /**
     * Closes this verifier and releases resources.
     *
     * <p>After calling this method, the verifier cannot be used anymore.
     * Any subsequent calls to {@link #verify} will throw {@link IllegalStateException}.
     * </p>
     */
    @Override
    public void close() {
        // Repeated close calls are no-ops, so the underlying verifier is closed at most once.
        if (!closed) {
            LOGGER.debug("Closing ConformanceZ3Verifier");
            if (z3Verifier != null) {
                z3Verifier.close();
            }
            closed = true;
        }
    }

    /**
     * Returns the configured timeout in seconds.
     *
     * @return timeout in seconds
     */
    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Returns whether this verifier has been closed.
     *
     * @return true if closed, false otherwise
     */
    public boolean isClosed() {
        return closed;
    }
}
