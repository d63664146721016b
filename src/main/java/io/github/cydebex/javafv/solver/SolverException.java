package io.github.cydebex.javafv.solver;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Unchecked exception for solver failures: a missing or unstartable solver binary, I/O errors
 * while talking to a solver process, use of a closed backend, or a registry without solvers.
 *
 * <p>Unchecked so that it can pass through {@link SolverBackend#verify(VerificationRequest)}
 * and {@link SolverRegistry#create()}, which declare no checked exceptions.</p>
 */
public class SolverException extends RuntimeException {

    /**
     * RuntimeException is Serializable, so a fixed serial version keeps serialized forms of this
     * class compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with a message.
     *
     * @param message description of the failure
     */
    public SolverException(@NonNull String message) {
        super(message);
    }

    /**
     * Creates an exception with a message and the underlying cause, such as an
     * {@link java.io.IOException} from a solver process.
     *
     * @param message description of the failure
     * @param cause underlying cause
     */
    public SolverException(@NonNull String message, Throwable cause) {
        // The cause may be null, and getCause() then returns null, as with any Throwable.
        super(message, cause);
    }
}
