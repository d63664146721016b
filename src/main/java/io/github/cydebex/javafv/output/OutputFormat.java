package io.github.cydebex.javafv.output;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Supported output formats for Java-FV verification results.
 *
 * <p>Java-FV supports multiple output formats for different use cases:
 * <ul>
 *   <li><b>TEXT:</b> Human-readable output for terminal display</li>
 *   <li><b>JSON:</b> Machine-readable structured data for tooling</li>
 *   <li><b>SARIF:</b> Static Analysis Results Interchange Format for CI/CD integration</li>
 * </ul>
 */
public enum OutputFormat {

    /**
     * Human-readable text output for terminal display.
     */
    TEXT("text", "Human-readable text output"),

    /**
     * Machine-readable JSON format for programmatic consumption.
     */
    JSON("json", "Machine-readable JSON output"),

    /**
     * Static Analysis Results Interchange Format (SARIF 2.1.0).
     */
    SARIF("sarif", "SARIF 2.1.0 for CI/CD integration");

    private final @NonNull String id;
    private final @NonNull String description;

    /**
     * The id doubles as the CLI token that fromString matches.
     */
    OutputFormat(@NonNull String id, @NonNull String description) {
        this.id = id;
        this.description = description;
    }

    /**
     * Gets the format identifier used in CLI arguments.
     *
     * @return format ID (e.g., "text", "json", "sarif")
     */
    public @NonNull String getId() {
        return id;
    }

    /**
     * Gets a human-readable description of this format.
     *
     * @return format description
     */
    public @NonNull String getDescription() {
        return description;
    }

    /**
     * Parses an OutputFormat from its string identifier.
     *
     * @param value the format identifier (case-insensitive)
     * @return matching OutputFormat, or TEXT if not found
     */
    public static @NonNull OutputFormat fromString(@Nullable String value) {
        if (value == null) {
            return TEXT;
        }

        for (OutputFormat format : values()) {
            if (format.id.equalsIgnoreCase(value)) {
                return format;
            }
        }

        // Default to TEXT for unknown values
        return TEXT;
    }
}
