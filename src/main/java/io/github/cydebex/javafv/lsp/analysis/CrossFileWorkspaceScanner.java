package io.github.cydebex.javafv.lsp.analysis;

import com.sun.source.tree.CompilationUnitTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.analyzer.crossfile.CrossFileAnalysisPipeline;
import io.github.cydebex.javafv.analyzer.crossfile.ProjectAnalysisStore;
import io.github.cydebex.javafv.analyzer.crossfile.ProjectCallGraph;
import io.github.cydebex.javafv.lsp.config.LspServerConfig;
import io.github.cydebex.javafv.lsp.progress.ProgressReporter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the full workspace with {@link CrossFileAnalysisPipeline} to build the cross-file
 * method call graph.
 *
 * <p>This class has <b>no LSP imports</b> — it is pure analysis layer.</p>
 *
 * <p>Usage:</p>
 * <pre>{@code
 * CrossFileWorkspaceScanner scanner = new CrossFileWorkspaceScanner(parser, config);
 * CrossFileAnalysisPipeline.CrossFileAnalysisResult result = scanner.scan(workspaceRoot, progressReporter);
 * }</pre>
 *
 * <p>Error handling: per-file {@link IOException}s and per-CU {@link RuntimeException}s
 * are caught, logged as warnings, and scanning continues. A fatal error in
 * {@code pipeline.finalizeAnalysis()} is propagated as {@link IOException}
 * (wrapping the original exception).</p>
 *
 * <p>AST lifecycle: each file's parse result is closed after its compilation units have
 * been passed to {@link CrossFileAnalysisPipeline#processCompilationUnit}, except the
 * first file's, which stays open until finalization has completed.</p>
 */
public final class CrossFileWorkspaceScanner {

    private static final Logger LOG = LoggerFactory.getLogger(CrossFileWorkspaceScanner.class);

    private final JavacFileParser parser;
    private final LspServerConfig config;

    /**
     * Constructs a scanner with the given parser and configuration.
     *
     * @param parser the file parser to use; must not be null
     * @param config the server configuration (provides incrementalCacheDir); must not be null
     * @throws NullPointerException if {@code parser} or {@code config} is null
     */
    public CrossFileWorkspaceScanner(final JavacFileParser parser, final LspServerConfig config) {
        this.parser = Objects.requireNonNull(parser, "parser must not be null");
        this.config = Objects.requireNonNull(config, "config must not be null");
    }

    /**
     * Scans all {@code .java} files under {@code workspaceRoot} and builds the
     * cross-file method call graph.
     *
     * <p>Opens a progress token, parses each file and passes its
     * CompilationUnitTrees to the pipeline.
     * Per-file errors are logged and skipped; a fatal pipeline error is rethrown as
     * {@link IOException}. On completion, ends the progress token and returns the result.</p>
     *
     * @param workspaceRoot     the Java project root directory to scan; must not be null
     * @param progressReporter  progress reporter for begin/report/end; must not be null
     * @return cross-file analysis result containing the project call graph, store, findings
     * @throws IOException              if the file tree cannot be walked or pipeline fails fatally
     * @throws NullPointerException     if any argument is null
     */
    public CrossFileAnalysisPipeline.CrossFileAnalysisResult scan(final Path workspaceRoot,
                                        final ProgressReporter progressReporter) throws IOException {
        Objects.requireNonNull(workspaceRoot, "workspaceRoot must not be null");
        Objects.requireNonNull(progressReporter, "progressReporter must not be null");

        // ── 1. Collect .java files ────────────────────────────────────────────
        final List<Path> files;
        // Files.walk must be closed to release directory handles, hence the try-with-resources; an
        // unreadable root throws IOException out of scan.
        try (Stream<Path> stream = Files.walk(workspaceRoot)) {
            files = stream
                .filter(p -> p.toString().endsWith(".java"))
                .toList();
        }

        // Even with no files a token is begun and ended so the client always sees a matching
        // begin/end pair.
        if (files.isEmpty()) {
            // No files — return an empty result immediately
            final String token = progressReporter.begin("Java FV: Cross-file analysis");
            progressReporter.end(token, "Cross-file analysis complete: 0 files");
            return emptyResult();
        }

        // ── 2. Begin progress ─────────────────────────────────────────────────
        final String token = progressReporter.begin("Java FV: Cross-file analysis");

        // ── 3. Parse the first file; its elements/types seed the pipeline ─────
        final JavacFileParser.ParseResult firstResult;
        // The first file is parsed outside the loop because the pipeline needs its elements and
        // types before any file can be processed; if it cannot be parsed, the whole scan yields an
        // empty result instead of skipping it.
        try {
            firstResult = parser.parse(files.get(0));
        } catch (final IOException e) {
            LOG.warn("Skipping {}: {}", files.get(0), e.getMessage());
            progressReporter.end(token, "Cross-file analysis complete: first file unparseable");
            return emptyResult();
        }

        // ── 4. Create CrossFileAnalysisPipeline with PluginConfig ─────────────
        final io.github.cydebex.javafv.PluginConfig pipelineConfig =
            io.github.cydebex.javafv.PluginConfig.builder()
                .fullAnalysis(true)
                .incrementalCacheDir(config.getIncrementalCacheDir().toString())
                .build();

        // firstResult stays open until finalizeAnalysis() has run, since the pipeline
        // is built on its elements and types.
        final CrossFileAnalysisPipeline pipeline = new CrossFileAnalysisPipeline(
                pipelineConfig,
                firstResult.elements(),
                firstResult.types());

        // ── 5. Process each file ──────────────────────────────────────────────
        final int total = files.size();
        for (int i = 0; i < total; i++) {
            final Path filePath = files.get(i);
            final String fileName = filePath.getFileName().toString();

            // Report progress before processing this file
            final int percentage = (i * 100) / total;
            progressReporter.report(token,
                "Scanning " + (i + 1) + "/" + total + " - " + fileName,
                percentage);

            // Determine which ParseResult covers this file
            final JavacFileParser.ParseResult pr;
            // Reuses the already parsed first file so it is not parsed twice and its result is not
            // closed here.
            if (i == 0) {
                pr = firstResult;
            } else {
                try {
                    pr = parser.parse(filePath);
                } catch (final IOException e) {
                    LOG.warn("Skipping {}: {}", filePath, e.getMessage());
                    continue;
                }
            }

            try {
                // Iterate all compilation units from this parse
                for (final CompilationUnitTree cu : pr.compilationUnits()) {
                    try {
                        // AnalysisContext is built per-CU
                        final AnalysisContext context = AnalysisContext.create(
                            pr.task(), pr.trees(), pr.elements(), pr.types(), pipelineConfig, cu);
                        pipeline.processCompilationUnit(cu, context);
                    } catch (final RuntimeException e) {
                        LOG.warn("Skipping CU {} in {}: {}",
                            cu.getSourceFile().getName(), filePath, e.getMessage());
                    }
                }
            } finally {
                // firstResult (i == 0) is closed after finalizeAnalysis()
                if (i != 0) {
                    closeQuietly(pr, filePath);
                }
            }
        }

        // ── 6. Finalize pipeline ──────────────────────────────────────────────
        // Fatal errors propagate as IOException.
        final CrossFileAnalysisPipeline.CrossFileAnalysisResult result;
        // Exception, not just RuntimeException, is caught so any failure in finalization is
        // reported uniformly as IOException.
        try {
            result = pipeline.finalizeAnalysis();
        } catch (final Exception e) {
            LOG.warn("finalizeAnalysis failed: {}", e.getMessage(), e);
            // The first parse result must be closed on the failure path too, since the normal
            // close below is skipped by the throw.
            closeQuietly(firstResult, files.get(0));
            throw new IOException("Cross-file finalization failed: " + e.getMessage(), e);
        }

        closeQuietly(firstResult, files.get(0));

        // ── 7. End progress ───────────────────────────────────────────────────
        progressReporter.end(token,
            "Cross-file analysis complete: "
            + result.methodCount() + " methods, "
            + result.crossFileEdgeCount() + " cross-file edges");

        return result;
    }

    /**
     * Creates a result with an empty call graph and empty store.
     */
    private static CrossFileAnalysisPipeline.CrossFileAnalysisResult emptyResult() {
        // Zero method and edge counts match the empty graph and store, so the completion message
        // and callers see a consistent empty result.
        return new CrossFileAnalysisPipeline.CrossFileAnalysisResult(
            ProjectCallGraph.empty(),
            new ProjectAnalysisStore(),
            List.of(),
            0,
            0);
    }

    /** Closes {@code pr}, logging any failure as debug. */
    private static void closeQuietly(
            final JavacFileParser.ParseResult pr, final Path filePath) {
        // A null result is tolerated so callers need no check; close failures are only logged
        // because the parse data is already consumed.
        if (pr == null) {
            return;
        }
        try {
            pr.close();
        } catch (final IOException e) {
            LOG.debug("Error closing parse result for {}: {}", filePath, e.getMessage());
        }
    }

}
