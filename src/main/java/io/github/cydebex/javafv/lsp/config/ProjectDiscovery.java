package io.github.cydebex.javafv.lsp.config;

import io.github.cydebex.javafv.lsp.analysis.AnalysisTier;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derives the server configuration from the layout of a workspace.
 *
 * <p>A Maven ({@code pom.xml}) or Gradle ({@code build.gradle}, {@code build.gradle.kts}) project
 * uses its standard layout: {@code src/main/java} and {@code src/test/java} as source roots when
 * they exist, the compiled classes of the build as class path, and a cache directory in the build
 * output folder. Any other folder is its own source root.
 */
public final class ProjectDiscovery {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectDiscovery.class);

    private ProjectDiscovery() {
    }

    /**
     * Discovers the configuration of the workspace at {@code workspaceRoot}.
     *
     * @param workspaceRoot the workspace root folder
     * @return the configuration
     * @throws IllegalArgumentException if the root is not a directory
     */
    public static LspServerConfig discover(Path workspaceRoot) {
        Objects.requireNonNull(workspaceRoot, "workspaceRoot must not be null");
        // Relative roots are resolved against the process working directory before the directory
        // check, so the error message always shows the absolute path.
        Path root = workspaceRoot.toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            throw new IllegalArgumentException("Workspace root is not a directory: " + root);
        }

        // A Gradle build file wins when a pom.xml is also present; the maven flag only chooses the
        // log label.
        boolean gradle = Files.exists(root.resolve("build.gradle"))
                || Files.exists(root.resolve("build.gradle.kts"));
        boolean maven = !gradle && Files.exists(root.resolve("pom.xml"));

        List<Path> sourceRoots = new ArrayList<>();
        // Both build tools use the same two source folders, and either may be absent.
        for (String dir : List.of("src/main/java", "src/test/java")) {
            if (Files.isDirectory(root.resolve(dir))) {
                sourceRoots.add(root.resolve(dir));
            }
        }
        // With no standard source folder, the whole workspace becomes the single source root.
        if (sourceRoots.isEmpty()) {
            sourceRoots.add(root);
        }

        List<Path> classPath = new ArrayList<>();
        // Maven and plain folders share target/classes. The class path stays empty until the
        // project has been built.
        Path classes = root.resolve(gradle ? "build/classes/java/main" : "target/classes");
        if (Files.isDirectory(classes)) {
            classPath.add(classes);
        }

        // The cache directory is only named here, not created.
        Path cacheDir = root.resolve(gradle ? "build" : "target").resolve("java-fv");

        LspServerConfig config = new LspServerConfig(sourceRoots, classPath, AnalysisTier.FULL, cacheDir);
        LOG.info("Discovered {} project at {}: {}", gradle ? "Gradle" : maven ? "Maven" : "plain", root, config);
        return config;
    }
}
