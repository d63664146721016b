package io.github.cydebex.javafv.cli;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.smtlib.DefaultSmtLibGenerator;
import io.github.cydebex.javafv.smtlib.SmtLibFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Direct SMT-LIB generator: translates Java source directly to SMT-LIB 2.6 format
 * without executing the Java source code.
 *
 * <p>This generator parses and analyzes the source with the javac API and
 * directly calls {@link DefaultSmtLibGenerator#translateMethod} for each
 * method discovered in the parsed compilation unit.
 *
 * <ul>
 *   <li>No execution of Java code</li>
 *   <li>Per-method VC generation</li>
 *   <li>Methods without contracts are emitted as comments</li>
 * </ul>
 *
 * @see DefaultSmtLibGenerator
 * @see SmtLibFile
 */
public class SmtLibDirectGenerator {

    private static final Logger logger = LoggerFactory.getLogger(SmtLibDirectGenerator.class);

    /** A command that declares a symbol (constant, function or sort); group 1 is the name. */
    private static final Pattern DECLARATION = Pattern.compile(
            "\\((?:declare-const|declare-fun|define-fun|define-const|declare-sort|define-sort|declare-datatype)\\s+([^\\s()]+)");

    /** An assertion name; group 1 is the name. */
    private static final Pattern NAMED = Pattern.compile(":named\\s+([^\\s()]+)");

    /** Optional output directory. May be null. */
    private final @Nullable Path outputDir;

    /**
     * Creates a generator with optional output directory.
     * If {@code outputDir} is null, .smt2 files are written adjacent to the source .java file.
     *
     * @param outputDir directory for .smt2 output files, or null for co-location
     */
    public SmtLibDirectGenerator(@Nullable Path outputDir) {
        this.outputDir = outputDir;
    }

    /**
     * Generates SMT-LIB 2.6 content for a Java source file and writes it to a {@code .smt2} file.
     *
     * <p>This method:
     * <ol>
     *   <li>Parses and analyzes the source file using the javac compiler API</li>
     *   <li>Discovers all methods via {@link MethodDiscoveryScanner}</li>
     *   <li>Calls {@link DefaultSmtLibGenerator#translateMethod} for each method</li>
     *   <li>Assembles all method VCs into a single SMT-LIB 2.6 file</li>
     * </ol>
     *
     * @param sourceFile path to the {@code .java} file
     * @return path to the written {@code .smt2} file
     * @throws Exception if compilation, VC generation or file I/O fails
     */
    public @NonNull Path generate(@NonNull Path sourceFile) throws Exception {
        // replace removes every ".java" occurrence, not just the suffix, so "a.java.java" becomes
        // "a"; this base name is both the output file stem and the class name in the header.
        String baseName = sourceFile.getFileName().toString()
                .replace(".java", "");

        // Determine output path
        Path smt2Path;
        if (outputDir != null) {
            smt2Path = outputDir.resolve(baseName + ".smt2");
        } else {
            // With no output directory, the .smt2 file lands next to the source and silently
            // overwrites any earlier file of the same name.
            smt2Path = sourceFile.resolveSibling(baseName + ".smt2");
        }

        // Parse and analyze source (no execution)
        CompilationResult compilationResult = compileSourceFile(sourceFile);

        // Generate per-method SMT-LIB content
        String smt2Content = generateSmtLibContent(sourceFile, baseName, compilationResult);

        // Write the file
        Files.writeString(smt2Path, smt2Content);

        return smt2Path;
    }

    /**
     * Generates SMT-LIB files for multiple source files.
     *
     * <p>Each file is processed independently; failures for one file do not affect others.
     *
     * @param sourceFiles list of paths to {@code .java} files
     * @return list of {@link GenerationResult} records (one per source file)
     */
    public @NonNull List<GenerationResult> generateAll(@NonNull List<Path> sourceFiles) {
        List<GenerationResult> results = new ArrayList<>(sourceFiles.size());
        for (Path sourceFile : sourceFiles) {
            try {
                CompilationResult compilationResult = compileSourceFile(sourceFile);
                DefaultSmtLibGenerator smtGenerator = new DefaultSmtLibGenerator();

                int methodsWithVCs = 0;
                int methodsSkipped = 0;
                for (DiscoveredMethod method : compilationResult.methods) {
                    SmtLibFile smtFile = translateMethodSafe(smtGenerator, method.methodTree, compilationResult.context);
                    // A null result means translateMethodSafe swallowed an exception, so failed
                    // methods are counted as skipped rather than failing the whole file.
                    if (smtFile != null && hasNonTrivialContent(smtFile)) {
                        methodsWithVCs++;
                    } else {
                        // Unlike generateSmtLibContent, this count includes constructors and
                        // static initializers, so methodsSkipped can exceed the comment blocks in
                        // the written file.
                        methodsSkipped++;
                    }
                }

                // generate() compiles and translates the file a second time; the counts above come
                // from a separate translator instance, so they describe the same methods but not
                // the same run.
                Path smt2File = generate(sourceFile);
                results.add(new GenerationResult(sourceFile, smt2File, methodsWithVCs, methodsSkipped, null));
            } catch (Exception e) {
                // Only the message is logged and stored; the stack trace is dropped, and a null
                // message yields a GenerationResult whose error is also null.
                logger.error("Error generating SMT-LIB for {}: {}", sourceFile, e.getMessage());
                results.add(new GenerationResult(sourceFile, null, 0, 0, e.getMessage()));
            }
        }
        return results;
    }

    /**
     * Compiles the source file using javac and discovers all methods.
     *
     * @param sourceFile path to the {@code .java} file
     * @return compilation result containing the context and discovered methods
     * @throws Exception if no compiler or no compilation unit is available
     */
    private @NonNull CompilationResult compileSourceFile(@NonNull Path sourceFile) throws Exception {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new SmtLibGenerationException(
                    "No system Java compiler found. Ensure a JDK (not JRE) is on the classpath.");
        }

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null);
        try {
            java.lang.Iterable<? extends JavaFileObject> units =
                    fileManager.getJavaFileObjects(sourceFile.toFile());

            // Annotation processing is disabled and the release is pinned to 22, so sources using
            // newer language features fail to analyze here.
            JavacTask task = (JavacTask) compiler.getTask(
                    null, fileManager, diagnostics,
                    List.of("-proc:none", "--release", "22"),
                    null, units);
            java.lang.Iterable<? extends CompilationUnitTree> parsed = task.parse();
            // analyze() must run before the trees are used, since it attributes types and symbols
            // that the analysis context relies on.
            task.analyze();
            // Errors, such as project classes that cannot be found without a classpath, are
            // reported; the file is still translated from what javac could attribute.
            for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
                if (d.getKind() == Diagnostic.Kind.ERROR) {
                    logger.warn("Compilation error in {}: {}", sourceFile, d.getMessage(null));
                }
            }

            Elements elements = task.getElements();
            Types types = task.getTypes();
            Trees trees = Trees.instance(task);
            PluginConfig config = PluginConfig.builder().build();

            List<DiscoveredMethod> methods = new ArrayList<>();
            Iterator<? extends CompilationUnitTree> iterator = parsed.iterator();
            // Only the first compilation unit is used; a single source file yields at most one.
            if (!iterator.hasNext()) {
                throw new SmtLibGenerationException("No compilation units found for: " + sourceFile);
            }
            CompilationUnitTree cu = iterator.next();
            // Every discovered method shares this one context, so the context is tied to the first
            // compilation unit only.
            AnalysisContext context = AnalysisContext.create(task, trees, elements, types, config, cu);

            // Discover all methods via scanner
            MethodDiscoveryScanner scanner = new MethodDiscoveryScanner(cu);
            scanner.scan(cu, null);

            for (MethodTree methodTree : scanner.getMethods()) {
                methods.add(new DiscoveredMethod(methodTree, context));
            }

            return new CompilationResult(context, methods);
        } finally {
            // Closing the file manager in finally still runs when analysis throws; the returned
            // trees and context stay usable after the close.
            fileManager.close();
        }
    }

    /**
     * Generates the full SMT-LIB 2.6 content for all discovered methods in the compilation unit.
     *
     * @param sourceFile        the source file path (included in the header comment)
     * @param className         the class name (included in the header comment)
     * @param compilationResult the compilation result with all discovered methods
     * @return the full SMT-LIB content string
     * @throws Exception if VC generation fails for any method
     */
    private @NonNull String generateSmtLibContent(
            @NonNull Path sourceFile,
            @NonNull String className,
            @NonNull CompilationResult compilationResult) throws Exception {

        StringBuilder sb = new StringBuilder();
        sb.append("; SMT-LIB 2.6 verification conditions for ").append(className).append('\n');
        sb.append("; Source: ").append(sourceFile.toAbsolutePath()).append('\n');
        // Every method's assertions share one QF_LIA script, so each translated method must stay
        // within quantifier-free linear integer arithmetic.
        sb.append("(set-logic QF_LIA)\n");
        sb.append("(set-option :produce-models true)\n");
        sb.append('\n');

        DefaultSmtLibGenerator smtGenerator = new DefaultSmtLibGenerator();
        boolean hasAnyVCs = false;
        // One conjunction of assertions per method with VCs, and the symbol prefixes used so far.
        List<String> methodGoals = new ArrayList<>();
        Set<String> prefixes = new HashSet<>();

        for (DiscoveredMethod method : compilationResult.methods) {
            String methodName = method.methodTree.getName().toString();

            // Skip constructors and static initializers
            if ("<init>".equals(methodName) || "<clinit>".equals(methodName)) {
                // These names appear as javac's internal names for constructors and static
                // initializers.
                continue;
            }

            sb.append("; ").append("---").append('\n');
            sb.append("; Method: ").append(methodName).append('\n');
            sb.append("; Source: ").append(sourceFile.getFileName()).append('\n');
            sb.append('\n');

            try {
                SmtLibFile smtFile = smtGenerator.translateMethod(method.methodTree, method.context);

                // Extract only the assertions and comments from the SmtLibFile content
                // (skip the header since we have our own)
                if (hasNonTrivialContent(smtFile)) {
                    String methodContent = extractMethodContent(smtFile.getContent());
                    // Overloads share a name, so a later one gets a numbered prefix.
                    String prefix = methodName + ".";
                    for (int n = 2; !prefixes.add(prefix); n++) {
                        prefix = methodName + "~" + n + ".";
                    }
                    sb.append(scopeToMethod(methodContent, prefix, methodGoals)).append('\n');
                    hasAnyVCs = true;
                } else {
                    // Method has no inferred contracts - emit as comment
                    sb.append("; Method ").append(methodName)
                            .append("(): no contracts inferred (conservative skip)").append('\n');
                }
            } catch (Exception e) {
                // Unlike generateAll, one failing method aborts the whole file here, and no
                // partial .smt2 is written.
                throw new SmtLibGenerationException(
                        "VC generation failed for method " + methodName
                                + " in " + sourceFile.getFileName() + ": " + e.getMessage(), e);
            }

            sb.append('\n');
        }

        if (!methodGoals.isEmpty()) {
            // The file fails when any one method's VC can fail, so the methods' goals are
            // alternatives: sat gives a counterexample to one of them, unsat proves them all.
            sb.append("(assert ").append(nary("or", methodGoals)).append(")\n");
        }
        if (!hasAnyVCs) {
            sb.append("; No methods had inferrable contracts in this file\n");
            sb.append("; All methods received conservative skip (no contracts inferred)\n");
            // Nothing to refute: without this the empty script is sat, which reads as a failure.
            sb.append("(assert false)\n");
        }

        // Emit (check-sat) / (get-model)
        sb.append("(check-sat)\n");
        sb.append("(get-model)\n");

        return sb.toString();
    }

    /**
     * Checks whether an SmtLibFile has non-trivial content (at least one non-trivially-true assertion).
     *
     * @param smtFile the SmtLibFile to check
     * @return true if the file contains meaningful SMT-LIB constraints
     */
    private boolean hasNonTrivialContent(@NonNull SmtLibFile smtFile) {
        String content = smtFile.getContent();
        if (content == null || content.isBlank()) {
            return false;
        }
        // Check that there are more than just conservative-skip boilerplate
        if (smtFile.getAssertionCount() == 0) {
            return false;
        }
        // If the only assertion is "(assert true)", it's a conservative skip
        if (smtFile.getAssertionCount() == 1 && content.contains("(assert true)")) {
            return false;
        }
        if (smtFile.getAssertionCount() == 1 && content.contains("(assert (! (not true) :named vc_goal))")) {
            return false;
        }
        return true;
    }

    /**
     * Extracts the method-level content from a full {@link SmtLibFile} content string.
     *
     * <p>Strips the header lines (set-logic, set-option) and the check-sat/get-model/exit lines,
     * keeping the remaining lines without trailing whitespace.
     *
     * @param fullContent the full SmtLibFile content string
     * @return the stripped method-level content
     */
    private @NonNull String extractMethodContent(@NonNull String fullContent) {
        StringBuilder result = new StringBuilder();
        // Splitting on "\n" leaves a trailing '\r' on CRLF input; trim() still lets the prefix
        // checks match such lines.
        String[] lines = fullContent.split("\n");
        for (String line : lines) {
            String trimmed = line.trim();
            // Skip global header lines
            if (trimmed.startsWith("(set-logic") || trimmed.startsWith("(set-option")) {
                continue;
            }
            // Skip global footer lines
            if (trimmed.startsWith("(check-sat") || trimmed.startsWith("(get-model")
                    || trimmed.startsWith("(exit")) {
                continue;
            }
            result.append(line).append('\n');
        }
        // Lines are appended untrimmed, so indentation survives; only the last line's trailing
        // whitespace and newline are removed.
        return result.toString().stripTrailing();
    }

    /**
     * Gives one method's commands names of their own and collects its assertions as one goal.
     *
     * <p>Every symbol the method declares (constants, functions, sorts, assertion names) gets
     * {@code prefix}, so two methods that declare the same name, such as {@code result}, do not
     * clash in the one script; an identical declaration repeated within the method is kept once.
     * The method's assertions are removed and added to {@code goals} as one conjunction.
     *
     * @param content the method's commands, as returned by {@link #extractMethodContent}
     * @param prefix  the prefix for the method's symbols, e.g. {@code "abs."}
     * @param goals   receives the conjunction of the method's assertions
     * @return the method's commands without its assertions
     */
    private @NonNull String scopeToMethod(
            @NonNull String content, @NonNull String prefix, @NonNull List<String> goals) {
        List<String> commands = splitCommands(content);
        Set<String> names = new HashSet<>();
        for (String command : commands) {
            Matcher declaration = DECLARATION.matcher(command);
            if (declaration.lookingAt()) {
                names.add(declaration.group(1));
            }
            Matcher named = NAMED.matcher(command);
            while (named.find()) {
                names.add(named.group(1));
            }
        }
        Pattern symbols = Pattern.compile("(?<![^\\s()])("
                + names.stream().map(Pattern::quote).collect(Collectors.joining("|")) + ")(?![^\\s()])");

        StringBuilder out = new StringBuilder();
        Set<String> emitted = new HashSet<>();
        List<String> assertions = new ArrayList<>();
        for (String command : commands) {
            if (command.startsWith(";")) {
                out.append(command).append('\n');
                continue;
            }
            String renamed = names.isEmpty() ? command
                    : symbols.matcher(command).replaceAll(Matcher.quoteReplacement(prefix) + "$1");
            if (renamed.startsWith("(assert")) {
                assertions.add(renamed.substring("(assert".length(), renamed.length() - 1).trim());
            } else if (emitted.add(renamed)) {
                out.append(renamed).append('\n');
            }
        }
        if (!assertions.isEmpty()) {
            goals.add(nary("and", assertions));
        }
        return out.toString().stripTrailing();
    }

    /**
     * Splits SMT-LIB text into its top-level commands and comment lines.
     */
    private static @NonNull List<String> splitCommands(@NonNull String content) {
        List<String> commands = new ArrayList<>();
        int i = 0;
        while (i < content.length()) {
            char c = content.charAt(i);
            if (c == ';') {
                int end = content.indexOf('\n', i);
                end = end < 0 ? content.length() : end;
                commands.add(content.substring(i, end).stripTrailing());
                i = end;
            } else if (c == '(') {
                int start = i;
                int depth = 0;
                do {
                    char d = content.charAt(i);
                    if (d == '|' || d == '"') {
                        // Quoted symbols and string literals may hold parentheses.
                        int close = content.indexOf(d, i + 1);
                        i = close < 0 ? content.length() - 1 : close;
                    } else if (d == '(') {
                        depth++;
                    } else if (d == ')') {
                        depth--;
                    }
                    i++;
                } while (depth > 0 && i < content.length());
                commands.add(content.substring(start, i));
            } else {
                i++;
            }
        }
        return commands;
    }

    /**
     * Applies an n-ary operator, leaving a single operand as it is.
     */
    private static @NonNull String nary(@NonNull String op, @NonNull List<String> operands) {
        return operands.size() == 1 ? operands.get(0) : "(" + op + " " + String.join(" ", operands) + ")";
    }

    /**
     * Calls {@link DefaultSmtLibGenerator#translateMethod} for a single method,
     * catching and logging any exceptions.
     *
     * @param generator the DefaultSmtLibGenerator to use
     * @param method    the method to translate
     * @param context   the analysis context
     * @return the resulting SmtLibFile, or null if translation failed
     */
    private @Nullable SmtLibFile translateMethodSafe(
            @NonNull DefaultSmtLibGenerator generator,
            @NonNull MethodTree method,
            @NonNull AnalysisContext context) {
        try {
            return generator.translateMethod(method, context);
        } catch (Exception e) {
            logger.debug("Translation failed for method {}: {}", method.getName(), e.getMessage());
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Inner classes
    // -------------------------------------------------------------------------

    /**
     * Scanner that collects all methods from a compilation unit.
     */
    private static final class MethodDiscoveryScanner extends TreeScanner<Void, Void> {
        private final CompilationUnitTree cu;
        private final List<MethodTree> methods = new ArrayList<>();

        MethodDiscoveryScanner(@NonNull CompilationUnitTree cu) {
            this.cu = cu;
        }

        @Override
        public Void visitMethod(MethodTree node, Void unused) {
            // Include all methods (abstract/interface methods are included too)
            methods.add(node);
            // Calling super keeps scanning into the body, so methods of local and anonymous
            // classes are collected too.
            return super.visitMethod(node, unused);
        }

        @NonNull List<MethodTree> getMethods() {
            return methods;
        }
    }

    /**
     * Result of compiling a source file and discovering its methods.
     */
    private record CompilationResult(
            @NonNull AnalysisContext context,
            @NonNull List<DiscoveredMethod> methods
    ) {
    }

    /**
     * A single discovered method with its associated analysis context.
     */
    private record DiscoveredMethod(
            @NonNull MethodTree methodTree,
            @NonNull AnalysisContext context
    ) {
    }

    /**
     * Result of generating SMT-LIB for a single source file.
     *
     * @param sourceFile      the original .java file
     * @param smt2File        the generated .smt2 path, or null on error
     * @param methodsWithVCs  number of methods that yielded non-trivial VCs
     * @param methodsSkipped  number of methods that were skipped (conservative boilerplate or error)
     * @param error           error message if generation failed, null on success
     */
    public record GenerationResult(
            @NonNull Path sourceFile,
            @Nullable Path smt2File,
            int methodsWithVCs,
            int methodsSkipped,
            @Nullable String error
    ) {
    }

    /**
     * Exception thrown when SMT-LIB generation fails.
     */
    public static class SmtLibGenerationException extends Exception {
        private static final long serialVersionUID = 1L;

        public SmtLibGenerationException(String message) {
            super(message);
        }

        public SmtLibGenerationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
