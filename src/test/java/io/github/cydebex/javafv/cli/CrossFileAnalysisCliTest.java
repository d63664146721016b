/*
 * Tests the verify command's cross-file analysis end to end through CliRun, and the cross-file
 * pipeline directly. Each CLI test writes a small Maven project into a fresh temporary directory.
 * The project has a pom.xml and two classes: A calls B, and both call Class.forName, but B's call
 * carries a suppression annotation. The CLI tests check text and SARIF output, suppression,
 * severity, incremental caching and the error for a file outside any project. The last two tests
 * analyze in-memory sources, process one compilation unit, finalize it and query the resulting
 * call graph.
 */
package io.github.cydebex.javafv.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.cydebex.javafv.JavaSources;
import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.analyzer.crossfile.CrossFileAnalysisPipeline;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrossFileAnalysisCliTest {

    @TempDir
    Path root;

    /**
     * Resolves rel under the temporary root and creates any missing parent directories, so nested
     * source paths work. It returns the full path as a string so it can be passed straight to the
     * CLI.
     */
    private String file(String rel, String content) throws IOException {
        Path p = root.resolve(rel);
        Files.createDirectories(p.getParent());
        Files.writeString(p, content);
        return p.toString();
    }

    private String project() throws IOException {
        file("pom.xml", "<project><artifactId>demo</artifactId></project>");
        file("src/main/java/com/example/B.java", """
                package com.example;

                public class B {
                    public int twice(int x) {
                        return 2 * x;
                    }

                    @SuppressWarnings("javafv:REFLECTION_DYNAMIC")
                    public Object make(String cls) throws Exception {
                        return Class.forName(cls);
                    }
                }
                """);
        return file("src/main/java/com/example/A.java", """
                package com.example;

                public class A {
                    public int run(B b, int x) {
                        return b.twice(x);
                    }

                    public Object load(String name) throws Exception {
                        return Class.forName(name);
                    }
                }
                """);
    }

    @Test
    void fullAnalysisReportsFindingsAsTextAndSarif() throws IOException {
        String a = project();

        CliRun text = CliRun.of("verify", "--full-analysis", "--solver", "z3", a);
        assertEquals(1, text.exitCode(), text.err());
        assertTrue(text.out().contains("A.java:9: REFLECTION_DYNAMIC"), text.out());
        assertFalse(text.out().contains("B.java:"), text.out());

        CliRun sarif = CliRun.of("verify", "--full-analysis", "--sarif", "--solver", "z3", a);
        assertEquals(1, sarif.exitCode(), sarif.err());
        // The path runs[0].results holds the findings, and a single result shows that the
        // suppressed B call is left out of SARIF too.
        JsonArray results = JsonParser.parseString(sarif.out()).getAsJsonObject()
                .getAsJsonArray("runs").get(0).getAsJsonObject().getAsJsonArray("results");
        assertEquals(1, results.size(), sarif.out());
        JsonObject result = results.get(0).getAsJsonObject();
        assertEquals("REFLECTION_DYNAMIC", result.get("ruleId").getAsString());
        assertEquals(9, result.getAsJsonArray("locations").get(0).getAsJsonObject()
                .getAsJsonObject("physicalLocation").getAsJsonObject("region").get("startLine").getAsInt());

        CliRun all = CliRun.of("verify", "--full-analysis", "--no-suppress", "--solver", "z3", a);
        assertTrue(all.out().contains("B.java:10: REFLECTION_DYNAMIC"), all.out());

        // At error severity the same finding is printed on a line that begins with "ERROR: ".
        CliRun error = CliRun.of("verify", "--full-analysis", "--reflection-severity", "error", "--solver", "z3", a);
        assertTrue(error.out().lines().anyMatch(l -> l.startsWith("ERROR: ") && l.contains("A.java:9: REFLECTION_DYNAMIC")),
                error.out());

        // At ignore severity the finding disappears, and with nothing left to report the run exits
        // 0.
        CliRun ignored = CliRun.of("verify", "--full-analysis", "--reflection-severity", "ignore", "--solver", "z3", a);
        assertEquals(0, ignored.exitCode(), ignored.out());
        assertFalse(ignored.out().contains("REFLECTION_DYNAMIC"), ignored.out());
    }

    @Test
    void incrementalSkipsUnchangedMethodsAndReverifiesChangedOnes() throws IOException {
        String a = project();
        // The same arguments and cache directory are reused for all three runs, so each run sees
        // the previous run's cache.
        String[] args = {"verify", "--incremental", "--incremental-cache-dir", root.resolve("cache").toString(),
                "--solver", "z3", a};
        CliRun first = CliRun.of(args);
        // The first run has no cache, so all six methods are verified. The second run, with
        // unchanged sources, skips all six.
        assertTrue(first.out().contains("Incremental: 0 skipped, 6 re-verified"), first.out() + first.err());
        CliRun second = CliRun.of(args);
        assertTrue(second.out().contains("Incremental: 6 skipped, 0 re-verified"), second.out());

        Path b = root.resolve("src/main/java/com/example/B.java");
        // Only the body of B.twice changes, and exactly one method is re-verified, so its caller
        // A.run is still taken from the cache.
        Files.writeString(b, Files.readString(b).replace("2 * x", "x + x"));
        CliRun changed = CliRun.of(args);
        assertTrue(changed.out().contains("Incremental: 5 skipped, 1 re-verified"), changed.out());
    }

    @Test
    void fileOutsideMavenProjectExitsTwo() throws IOException {
        // No pom.xml is written in this test, so the file belongs to no project. Exit code 2 marks
        // this setup error, apart from exit code 1 for findings.
        String loose = file("loose/C.java", "class C { }");
        CliRun run = CliRun.of("verify", "--full-analysis", "--solver", "z3", loose);
        assertEquals(2, run.exitCode());
        assertTrue(run.err().contains("No pom.xml found"), run.err());
    }

    @Test
    void virtualCallReachesOverrideWithCovariantReturnAndSpecialisedParameter() {
        // StringHandler.handle overrides Handler<String>.handle with String in place of the type
        // parameter and a narrower return type. The call graph must still link App.run to it, even
        // though the keys differ from the interface method's erased form.
        JavaSources src = JavaSources.analyze("""
                interface Handler<T> { Object handle(T t); }
                class StringHandler implements Handler<String> { public String handle(String s) { return s; } }
                class App { Object run(Handler<String> h) { return h.handle("x"); } }
                """);
        var pipeline = new CrossFileAnalysisPipeline(PluginConfig.builder().fullAnalysis(true).build(),
                src.task().getElements(), src.task().getTypes());
        pipeline.processCompilationUnit(src.unit(), src.context());
        // Call-graph keys have the form Class#method(parameter types):return type.
        // finalizeAnalysis is called after the compilation unit has been processed.
        assertTrue(pipeline.finalizeAnalysis().callGraph().getCallees("App#run(Handler):java.lang.Object")
                .contains("StringHandler#handle(java.lang.String):java.lang.String"));
    }

    @Test
    void superConstructorCallIsAConstructorEdgeNotADispatchToEveryConstructor() {
        // Both classes have only implicit constructors, whose super() call must become a single
        // edge to Object's constructor. Treated as a dispatch, it would reach every constructor,
        // including A's own, and A's constructor would then count as recursive.
        JavaSources src = JavaSources.analyze("class A { } class B { }");
        var pipeline = new CrossFileAnalysisPipeline(PluginConfig.builder().fullAnalysis(true).build(),
                src.task().getElements(), src.task().getTypes());
        pipeline.processCompilationUnit(src.unit(), src.context());
        var graph = pipeline.finalizeAnalysis().callGraph();
        assertEquals(java.util.Set.of("java.lang.Object#<init>():void"), graph.getCallees("A#<init>():void"));
        assertFalse(graph.isRecursive("A#<init>():void"));
    }
}
