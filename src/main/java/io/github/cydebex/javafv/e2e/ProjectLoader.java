package io.github.cydebex.javafv.e2e;

import java.nio.file.Path;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Loads a Java project description from its build files for E2E verification.
 *
 * <p>Implementations parse their build file lazily and report failures as
 * {@link ProjectLoadException}.
 *
 * @see MavenProjectLoader
 * @see GradleProjectLoader
 */
public interface ProjectLoader {

    /**
     * Loads the project.
     *
     * @return the project description
     * @throws ProjectLoadException if the build file is missing or unreadable
     */
    @NonNull ProjectInfo load();

    /**
     * Returns the project's Java source files.
     *
     * @return source files (empty if the source directory does not exist)
     */
    @NonNull List<@NonNull Path> getSourceFiles();

    /**
     * Returns the Java language version the project targets.
     *
     * @return Java version, e.g. 8, 17 or 21
     */
    int getJavaVersion();

    /**
     * Returns the project root directory.
     *
     * @return project root
     */
    @NonNull Path getProjectRoot();
}
