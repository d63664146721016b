package io.github.cydebex.javafv.lsp.analysis;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.Trees;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses and attributes one Java source file with the JDK compiler.
 *
 * <p>Other types the file uses are resolved from the configured source roots and class path
 * entries ({@code -implicit:none}: they are read, not compiled); annotation processing is off.
 * Attribution is run so that {@link Elements} and {@link Types} describe the file. javac's
 * diagnostics are collected, never printed: its output stream is stderr, because stdout carries
 * the JSON-RPC messages.
 *
 * <p>Every {@link #parse} creates its own file manager and task, so one parser can be used by
 * several threads at once. The caller closes each {@link ParseResult}.
 */
public final class JavacFileParser {

    private static final Logger LOG = LoggerFactory.getLogger(JavacFileParser.class);

    private static final List<String> OPTIONS = List.of("-proc:none", "-implicit:none");

    private final List<Path> sourceRoots;
    private final List<Path> classPathEntries;

    /**
     * Creates a parser.
     *
     * @param sourceRoots roots for javac's source path (may be empty)
     * @param classPathEntries entries for javac's class path (may be empty)
     */
    public JavacFileParser(List<Path> sourceRoots, List<Path> classPathEntries) {
        this.sourceRoots = List.copyOf(Objects.requireNonNull(sourceRoots, "sourceRoots must not be null"));
        this.classPathEntries = List.copyOf(
                Objects.requireNonNull(classPathEntries, "classPathEntries must not be null"));
    }

    /**
     * Parses and attributes {@code file}.
     *
     * @param file the source file
     * @return the trees, javac utilities and diagnostics; the caller must close it
     * @throws IOException if the file does not exist, no system compiler is available (a JRE),
     *     or the file manager cannot be set up
     */
    public ParseResult parse(Path file) throws IOException {
        return parse(file, null);
    }

    /**
     * Parses and attributes {@code file}, taking its source text from {@code content} instead of
     * the disk when that is not null.
     *
     * @param file the source file
     * @param content the source text of the file, or null to read it from the disk
     * @return the trees, javac utilities and diagnostics; the caller must close it
     * @throws IOException if the file does not exist, no system compiler is available (a JRE),
     *     or the file manager cannot be set up
     */
    public ParseResult parse(Path file, String content) throws IOException {
        Objects.requireNonNull(file, "file must not be null");
        if (!Files.isRegularFile(file)) {
            throw new NoSuchFileException(file.toString());
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new IOException("No Java compiler available; the server must run on a JDK");
        }

        DiagnosticCollector<JavaFileObject> collector = new DiagnosticCollector<>();
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(collector, null, null);
        try {
            fileManager.setLocationFromPaths(StandardLocation.SOURCE_PATH, sourceRoots);
            fileManager.setLocationFromPaths(StandardLocation.CLASS_PATH, classPathEntries);
            Iterable<? extends JavaFileObject> units = content == null ? fileManager.getJavaFileObjects(file)
                    : List.of(new SimpleJavaFileObject(file.toUri(), JavaFileObject.Kind.SOURCE) {
                        @Override
                        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                            return content;
                        }
                    });
            // A null writer sends any output javac prints itself to stderr.
            JavacTask task = (JavacTask) compiler.getTask(null, fileManager, collector, OPTIONS, null, units);

            List<CompilationUnitTree> compilationUnits = new ArrayList<>();
            task.parse().forEach(compilationUnits::add);
            task.analyze();

            LOG.debug("Parsed {}: {} unit(s), {} diagnostic(s)",
                    file, compilationUnits.size(), collector.getDiagnostics().size());
            return new ParseResult(task, Trees.instance(task), task.getElements(), task.getTypes(),
                    List.copyOf(compilationUnits), List.copyOf(collector.getDiagnostics()), fileManager);
        } catch (IOException | RuntimeException e) {
            fileManager.close();
            throw e;
        }
    }

    /**
     * The outcome of parsing one file. Closing it releases the file manager.
     *
     * @param task the javac task
     * @param trees the tree utilities of the task
     * @param elements the element utilities of the task
     * @param types the type utilities of the task
     * @param compilationUnits the parsed compilation units
     * @param diagnostics javac's diagnostics for parsing and attribution
     * @param fileManager the file manager the task uses
     */
    public record ParseResult(
            JavacTask task,
            Trees trees,
            Elements elements,
            Types types,
            List<CompilationUnitTree> compilationUnits,
            List<Diagnostic<? extends JavaFileObject>> diagnostics,
            StandardJavaFileManager fileManager) implements Closeable {

        /**
         * Closes the file manager.
         *
         * @throws IOException if closing fails
         */
        @Override
        public void close() throws IOException {
            fileManager.close();
        }
    }
}
