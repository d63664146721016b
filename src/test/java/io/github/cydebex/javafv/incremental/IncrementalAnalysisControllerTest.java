/*
 * Simulates two analysis runs that share an on-disk IncrementalCache. Each run records method and
 * class hashes through IncrementalAnalysisController, and asks which methods can be skipped given
 * a small call graph. The first run has no cache and skips nothing. After persistCache, a run with
 * identical hashes skips every method. Changing one method's body makes that method and its direct
 * caller be verified again, while an unrelated method stays skipped.
 */
package io.github.cydebex.javafv.incremental;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.cydebex.javafv.analyzer.crossfile.ProjectCallGraph;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A second run skips what the persisted cache shows unchanged, re-verifying changed methods and their callers.
 */
class IncrementalAnalysisControllerTest {

    /**
     * Method b calls c directly, and a has no edges, so a change to c reaches b but never a.
     */
    private static final ProjectCallGraph GRAPH = new ProjectCallGraph.Builder()
            .addEdge("p.A#b()", "p.A#c()", ProjectCallGraph.EdgeKind.DIRECT).addMethod("p.A#a()").build();

    /**
     * Each call builds a new controller over the same cache directory, so any state carried from
     * an earlier run can only come from the persisted files. Only c's body differs between calls.
     * Signatures, the other bodies and the class structure hash the same each time.
     */
    private static IncrementalAnalysisController run(Path dir, String bodyOfC) {
        IncrementalAnalysisController controller = new IncrementalAnalysisController(new IncrementalCache(dir, 1),
                false, false);
        for (String key : List.of("p.A#a()", "p.A#b()", "p.A#c()")) {
            String body = key.equals("p.A#c()") ? bodyOfC : "{ return 1; }";
            controller.recordMethodHash("p.A", key,
                    MethodContentHasher.hashMethodSignature("[public]", "int", key, List.of()),
                    MethodContentHasher.hashMethodBody(body));
        }
        controller.recordClassStructure("p.A",
                MethodContentHasher.hashClassStructure("java.lang.Object", List.of(), List.of("int x")));
        return controller;
    }

    @Test
    void skipsOnlyMethodsUnchangedSinceTheCachedRun(@TempDir Path dir) {
        // With an empty cache, nothing matches, so nothing is skipped.
        IncrementalAnalysisController first = run(dir, "{ return 2; }");
        assertEquals(Set.of(), first.computeMethodsToSkip(GRAPH));
        first.persistCache();
        // The cache is stored per class, under a path built from the package and class name.
        assertTrue(Files.isRegularFile(dir.resolve("p/A.json")));

        IncrementalAnalysisController unchanged = run(dir, "{ return 2; }");
        assertEquals(Set.of("p.A#a()", "p.A#b()", "p.A#c()"), unchanged.computeMethodsToSkip(GRAPH));

        IncrementalAnalysisController changed = run(dir, "{ return 3; }");
        // Changing c's body marks c and its caller b as dirty, which leaves only a to skip.
        assertEquals(Set.of("p.A#a()"), changed.computeMethodsToSkip(GRAPH));
        // The summary counts match that result, with one method skipped and two verified again out
        // of three.
        assertEquals("Incremental: 1 skipped, 2 re-verified", changed.getSkipSummary());
    }
}
