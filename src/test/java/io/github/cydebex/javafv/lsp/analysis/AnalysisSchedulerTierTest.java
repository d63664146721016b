/*
 * Tests how AnalysisScheduler picks the deepest analysis tier for a submitted document. The helper
 * writes a one-method class and builds a scheduler with a do-nothing client, a parser rooted at
 * the temporary directory, a config carrying the configured tier and a supplier for the client's
 * tier setting. It submits the document, waits up to 60 seconds for the result and shuts the
 * scheduler down. The tests compare the reached tier and the keys of the method summaries.
 */
package io.github.cydebex.javafv.lsp.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.cydebex.javafv.lsp.config.LspServerConfig;
import io.github.cydebex.javafv.lsp.document.DocumentStateManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.services.LanguageClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tiers a save runs: the client's maxAnalysisTier setting lowers the configured tier, and
 * never raises it.
 */
class AnalysisSchedulerTierTest {

    @TempDir
    Path dir;

    private TieredAnalysisResult analyze(AnalysisTier configured, AnalysisTier setting) throws Exception {
        // A null edited value makes the helper submit the file's disk content.
        return analyze(configured, setting, null);
    }

    private TieredAnalysisResult analyze(AnalysisTier configured, AnalysisTier setting, String edited)
            throws Exception {
        Path file = dir.resolve("Clean.java");
        Files.writeString(file, "class Clean { int abs(int x) { return x < 0 ? -x : x; } }\n");
        // The proxy handles every client call: methods returning CompletableFuture get an already
        // completed future, and all others return null.
        LanguageClient client = (LanguageClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LanguageClient.class},
                (proxy, method, args) -> method.getReturnType() == CompletableFuture.class
                        ? CompletableFuture.completedFuture(null) : null);
        AnalysisScheduler scheduler = new AnalysisScheduler(client, new JavacFileParser(List.of(dir), List.of()),
                new LspServerConfig(List.of(dir), List.of(), configured, dir.resolve("cache")),
                new DocumentStateManager(), new DefaultAnalysisPipelineFactory());
        // The setting is passed as a supplier, so the scheduler reads it when it needs it.
        scheduler.setMaxTierSetting(() -> setting);
        try {
            return scheduler.submitAnalysis(file.toUri().toString(), edited != null ? edited : Files.readString(file))
                    .get(60, TimeUnit.SECONDS);
        } finally {
            // The scheduler is shut down in finally, so its workers stop even when the wait fails
            // or times out.
            scheduler.shutdown();
        }
    }

    @Test
    void settingLowersButNeverRaisesTheConfiguredTier() throws Exception {
        // A FULL configuration with a SYNTAX_ONLY setting stops at syntax, so no method summaries
        // are produced.
        TieredAnalysisResult syntaxOnly = analyze(AnalysisTier.FULL, AnalysisTier.SYNTAX_ONLY);
        assertEquals(AnalysisTier.SYNTAX_ONLY, syntaxOnly.deepestTier());
        assertTrue(syntaxOnly.methodSummaries().isEmpty());

        TieredAnalysisResult fast = analyze(AnalysisTier.FULL, AnalysisTier.FAST_SMT);
        assertEquals(AnalysisTier.FAST_SMT, fast.deepestTier());
        // The summaries are keyed by method name and parameter types, as in abs(int).
        assertEquals(List.of("abs(int)"), List.copyOf(fast.methodSummaries().keySet()));

        // A FULL setting leaves a SYNTAX_ONLY configuration where it is: the setting can only
        // lower the tier.
        assertEquals(AnalysisTier.SYNTAX_ONLY, analyze(AnalysisTier.SYNTAX_ONLY, AnalysisTier.FULL).deepestTier());
        assertEquals(AnalysisTier.FULL, analyze(AnalysisTier.FULL, AnalysisTier.FULL).deepestTier());
    }

    @Test
    void analyzesTheSubmittedContentRatherThanTheFileOnDisk() throws Exception {
        // The disk file declares abs but the submitted text declares neg, and only neg is
        // summarized.
        TieredAnalysisResult result = analyze(AnalysisTier.FAST_SMT, AnalysisTier.FULL,
                "class Clean { int neg(int x) { return -x; } }\n");
        assertEquals(List.of("neg(int)"), List.copyOf(result.methodSummaries().keySet()));
    }
}
