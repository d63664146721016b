package io.github.cydebex.javafv.e2e;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Maven project loader for E2E test infrastructure and the CLI's cross-file analysis.
 *
 * <p>Parses {@code pom.xml} to extract:
 * <ul>
 *   <li>the project name ({@code <artifactId>}, else the directory name)</li>
 *   <li>the Java version: {@code maven.compiler.release}, then {@code maven.compiler.source},
 *       then the maven-compiler-plugin {@code <release>}/{@code <source>}; {@code 1.8} maps to 8</li>
 *   <li>source files under {@code src/main/java} (or {@code <build><sourceDirectory>}), including
 *       those of the {@code <modules>}</li>
 * </ul>
 *
 * <p>The pom is parsed lazily and once. Source files are sorted so the order is stable.
 */
public final class MavenProjectLoader implements ProjectLoader {

    private static final Logger LOG = LoggerFactory.getLogger(MavenProjectLoader.class);

    /**
     * Default Java version if none is specified in the pom.
     */
    public static final int DEFAULT_JAVA_VERSION = 8;

    /**
     * Standard Java source directory of Maven projects.
     */
    public static final String DEFAULT_SOURCE_DIRECTORY = "src/main/java";

    private final Path projectRoot;
    private List<Path> sourceFiles;
    private int javaVersion = DEFAULT_JAVA_VERSION;
    private String projectName;
    private boolean loaded = false;

    /**
     * Creates a loader for the given project root.
     *
     * @param projectRoot path to the Maven project root directory (the one holding pom.xml)
     */
    public MavenProjectLoader(@NonNull Path projectRoot) {
        this.projectRoot = Objects.requireNonNull(projectRoot, "projectRoot must not be null");
    }

    @Override
    public @NonNull ProjectInfo load() {
        if (!loaded) {
            // Throws ProjectLoadException when pom.xml is missing or unreadable. loaded then stays
            // false, and a later call parses again.
            Element project = parsePom(projectRoot);
            String artifactId = childText(project, "artifactId");
            // Normalizing the absolute path gives a real name for roots such as "." or "a/..".
            // getFileName() is still null for a file system root, hence the last fallback.
            Path fileName = projectRoot.toAbsolutePath().normalize().getFileName();
            projectName = artifactId != null ? artifactId
                    : fileName != null ? fileName.toString() : projectRoot.toString();
            javaVersion = extractJavaVersion(project);
            List<Path> files = new ArrayList<>();
            collectSourceFiles(projectRoot, project, files);
            // The order from Files.walk depends on the file system. Sorting by natural Path order
            // makes the list the same on each run.
            files.sort(null);
            sourceFiles = files;
            loaded = true;
        }
        return new ProjectInfo(projectName, projectRoot, sourceFiles, javaVersion, "maven");
    }

    @Override
    public @NonNull List<@NonNull Path> getSourceFiles() {
        if (!loaded) {
            load();
        }
        return sourceFiles;
    }

    @Override
    public int getJavaVersion() {
        if (!loaded) {
            load();
        }
        return javaVersion;
    }

    @Override
    public @NonNull Path getProjectRoot() {
        return projectRoot;
    }

    /**
     * Parses {@code <dir>/pom.xml} and returns its {@code <project>} element.
     */
    private static @NonNull Element parsePom(@NonNull Path dir) {
        Path pom = dir.resolve("pom.xml");
        if (!Files.isRegularFile(pom)) {
            throw new ProjectLoadException("pom.xml not found in: " + dir);
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A pom needs no DTD or external entities.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // With doctype declarations disallowed, a pom with any DOCTYPE fails with SAXException
            // and is reported as ProjectLoadException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The factory is not namespace-aware by default, so the tag names matched below are
            // compared as written in the file.
            return builder.parse(pom.toFile()).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ProjectLoadException("Failed to read pom.xml: " + pom, e);
        }
    }

    /**
     * Adds the source files of the module described by {@code project} and of its sub-modules.
     */
    private void collectSourceFiles(@NonNull Path moduleRoot, @NonNull Element project, @NonNull List<Path> files) {
        Element build = child(project, "build");
        String customSourceDir = build != null ? childText(build, "sourceDirectory") : null;
        // The sourceDirectory value is taken literally and resolved against this module's
        // directory. An absolute value replaces the module path.
        Path sourcePath = moduleRoot.resolve(customSourceDir != null ? customSourceDir : DEFAULT_SOURCE_DIRECTORY);

        // A missing directory only logs a warning, so an aggregator pom with just <modules> adds
        // files only from its modules.
        if (Files.isDirectory(sourcePath)) {
            try (Stream<Path> paths = Files.walk(sourcePath)) {
                paths.filter(Files::isRegularFile)
                     .filter(p -> p.toString().endsWith(".java"))
                     .forEach(files::add);
            } catch (IOException e) {
                throw new ProjectLoadException("Failed to scan source directory: " + sourcePath, e);
            }
        } else {
            LOG.warn("Source directory does not exist: {}", sourcePath);
        }

        Element modules = child(project, "modules");
        if (modules != null) {
            for (Element module : children(modules, "module")) {
                // Module paths are relative to the directory of the pom that lists them. For
                // example, "core" in the root pom means <root>/core.
                Path moduleDir = moduleRoot.resolve(module.getTextContent().trim());
                // Checking first lets a module without pom.xml be skipped, where parsePom would
                // throw and abort the whole load.
                if (Files.isRegularFile(moduleDir.resolve("pom.xml"))) {
                    // Sub-modules add only source files. The name and Java version always come
                    // from the root pom.
                    collectSourceFiles(moduleDir, parsePom(moduleDir), files);
                } else {
                    LOG.warn("Module without pom.xml skipped: {}", moduleDir);
                }
            }
        }
    }

    /**
     * Extracts the Java version from the properties or the maven-compiler-plugin configuration.
     */
    private static int extractJavaVersion(@NonNull Element project) {
        Map<String, String> properties = new HashMap<>();
        Element props = child(project, "properties");
        if (props != null) {
            for (Element p : children(props, null)) {
                // If a property tag appears twice, the later value replaces the earlier one.
                properties.put(p.getTagName(), p.getTextContent().trim());
            }
        }

        // An ArrayList is used because the entries may be null, and List.of would throw on them.
        // The order is the priority: release before source, and properties before plugin
        // configuration.
        List<String> candidates = new ArrayList<>();
        candidates.add(properties.get("maven.compiler.release"));
        candidates.add(properties.get("maven.compiler.source"));
        Element compilerConfig = compilerPluginConfiguration(project);
        if (compilerConfig != null) {
            candidates.add(childText(compilerConfig, "release"));
            candidates.add(childText(compilerConfig, "source"));
        }

        for (String candidate : candidates) {
            // Null and unparsable candidates are skipped. Example:
            // <release>${java.version}</release> with java.version set to 17 gives 17.
            Integer version = parseVersion(resolveProperty(candidate, properties));
            if (version != null) {
                LOG.debug("Found Java version {} in pom.xml", version);
                return version;
            }
        }
        LOG.debug("No Java version found in pom.xml, using default: {}", DEFAULT_JAVA_VERSION);
        return DEFAULT_JAVA_VERSION;
    }

    /**
     * Returns the {@code <configuration>} of the maven-compiler-plugin in {@code <build><plugins>}.
     */
    private static @Nullable Element compilerPluginConfiguration(@NonNull Element project) {
        Element build = child(project, "build");
        Element plugins = build != null ? child(build, "plugins") : null;
        if (plugins == null) {
            return null;
        }
        for (Element plugin : children(plugins, "plugin")) {
            // The first plugin with this artifactId wins. groupId is not compared, and only
            // <build><plugins> is searched.
            if ("maven-compiler-plugin".equals(childText(plugin, "artifactId"))) {
                return child(plugin, "configuration");
            }
        }
        return null;
    }

    /**
     * Replaces a whole-value {@code ${name}} reference by the property's value.
     */
    private static @Nullable String resolveProperty(@Nullable String value, @NonNull Map<String, String> properties) {
        // Only a value that is one whole reference is resolved, and only one level deep. "${a}-b"
        // is returned as is and then fails to parse.
        if (value != null && value.startsWith("${") && value.endsWith("}")) {
            return properties.get(value.substring(2, value.length() - 1));
        }
        return value;
    }

    /**
     * Parses "17" or "1.8" style versions; returns null for anything else.
     */
    private static @Nullable Integer parseVersion(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String v = value.trim();
        // Maps "1.8" to 8. "11.0.2" still fails to parse and gives null.
        if (v.startsWith("1.")) {
            v = v.substring(2);
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            LOG.warn("Failed to parse Java version from: {}", value);
            return null;
        }
    }

    private static @Nullable Element child(@NonNull Element parent, @NonNull String name) {
        List<Element> matches = children(parent, name);
        return matches.isEmpty() ? null : matches.get(0);
    }

    private static @Nullable String childText(@NonNull Element parent, @NonNull String name) {
        Element e = child(parent, name);
        if (e == null) {
            return null;
        }
        String text = e.getTextContent().trim();
        // Blank text counts as absent, so an empty <release/> falls through to the next candidate.
        return text.isEmpty() ? null : text;
    }

    /**
     * Direct child elements of {@code parent}, all of them when {@code name} is null.
     */
    private static @NonNull List<Element> children(@NonNull Element parent, @Nullable String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only direct element children are kept. Text and comment nodes are skipped, and
            // deeper descendants are not searched.
            if (node instanceof Element element && (name == null || name.equals(element.getTagName()))) {
                result.add(element);
            }
        }
        return result;
    }
}
