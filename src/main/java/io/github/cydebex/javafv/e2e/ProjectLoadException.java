package io.github.cydebex.javafv.e2e;

/**
 * Thrown when a {@link ProjectLoader} cannot load a project, e.g. because its build file is
 * missing or cannot be read.
 *
 * <p>Unchecked, because the {@link ProjectLoader} methods declare no checked exceptions.
 */
public class ProjectLoadException extends RuntimeException {
    /**
     * The exception is serializable through RuntimeException, so it carries a fixed serial
     * version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with a message.
     *
     * @param message description of the failure
     */
    public ProjectLoadException(String message) {
        super(message);
    }

    /**
     * Creates an exception with a message and a cause.
     *
     * @param message description of the failure
     * @param cause   underlying cause
     */
    public ProjectLoadException(String message, Throwable cause) {
        // Keeping the cause means getCause() and stack traces still show the underlying read or
        // parse error.
        super(message, cause);
    }
}
