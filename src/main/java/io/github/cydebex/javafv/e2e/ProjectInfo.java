package io.github.cydebex.javafv.e2e;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable description of a Java project loaded for E2E verification.
 *
 * <p>Produced by a {@link ProjectLoader} ({@link MavenProjectLoader}, {@link GradleProjectLoader})
 * and consumed by {@link VerificationRunner}.
 *
 * @param name          project name (artifact id or directory name)
 * @param projectRoot   project root directory
 * @param sourceFiles   the project's Java source files
 * @param javaVersion   Java language version the project targets
 * @param buildSystem   build system that described the project ("maven" or "gradle")
 */
public record ProjectInfo(
        @NonNull String name,
        @NonNull Path projectRoot,
        @NonNull List<@NonNull Path> sourceFiles,
        int javaVersion,
        @NonNull String buildSystem
) {
    /**
     * Canonical constructor with validation; the source file list is copied.
     */
    public ProjectInfo {
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(projectRoot, "projectRoot must not be null");
        Objects.requireNonNull(sourceFiles, "sourceFiles must not be null");
        Objects.requireNonNull(buildSystem, "buildSystem must not be null");
        // List.copyOf keeps duplicates and throws NullPointerException on any null element, so
        // later changes to the caller's list never show in this record.
        sourceFiles = List.copyOf(sourceFiles);
    }

    /**
     * Returns the number of source files in the project.
     *
     * @return number of source files
     */
    public int fileCount() {
        // This is the size of the copied list, so a path listed twice counts twice.
        return sourceFiles.size();
    }
}
