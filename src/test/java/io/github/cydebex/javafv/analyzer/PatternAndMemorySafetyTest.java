/*
 * Parses small classes and runs three analysis pipelines on them. The pattern-switch pipeline
 * covers dominance, redundancy, null handling and record patterns. The memory-safety pipeline
 * covers foreign-memory segments, arenas and native calls, and the sealed-type pipeline works out
 * permitted subtypes. A further test dispatches the version-aware node handlers over every tree of
 * a method under two detected language levels. The static src field is shared state: parse sets
 * it, and context and the sealed-type test read it, so parse must run first in each test.
 */
package io.github.cydebex.javafv.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;
import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.analyzer.visitor.CaseLabelHandler;
import io.github.cydebex.javafv.analyzer.visitor.NodeHandlerChain;
import io.github.cydebex.javafv.analyzer.visitor.PatternNodeHandler;
import io.github.cydebex.javafv.analyzer.visitor.VisitorContext;
import io.github.cydebex.javafv.smtlib.MemorySafetyAnalysisResult;
import io.github.cydebex.javafv.version.VersionDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Pattern-switch checks and memory-safety analyzers on small parsed sources.
 */
class PatternAndMemorySafetyTest {

    /**
     * Overwritten by each parse; a context built before parse in a test would use the previous
     * test's source, or fail on null.
     */
    private static JavaSources src;

    private static ClassTree parse(String source) {
        src = JavaSources.parse(source);
        return src.cls();
    }

    /**
     * The default plug-in config is used; compilerArgs only feed VersionDetector, so a test
     * chooses the language level with --release.
     */
    private static AnalysisContext context(String... compilerArgs) {
        JavacTask task = src.task();
        return AnalysisContext.create(task, Trees.instance(task), task.getElements(), task.getTypes(),
                PluginConfig.builder().build(), src.unit(), VersionDetector.detect(compilerArgs));
    }

    private static MethodTree method(ClassTree cls, String name) {
        return JavaSources.method(cls, name);
    }

    /**
     * Only the first switch expression found is analyzed; the override returns without calling
     * super, so switches nested inside it are not collected.
     */
    private static PatternSwitchAnalysisPipeline.PatternSwitchAnalysisResult switchIn(ClassTree cls, String name) {
        List<SwitchExpressionTree> found = new ArrayList<>();
        method(cls, name).accept(new TreeScanner<Void, Void>() {
            @Override
            public Void visitSwitchExpression(SwitchExpressionTree node, Void unused) {
                found.add(node);
                return null;
            }
        }, null);
        return new PatternSwitchAnalysisPipeline().analyze(found.get(0));
    }

    @Test
    void dominatedAndDuplicateCasesAreReported() throws Exception {
        // wide lets Object catch everything first, dup repeats String after a guarded case, prim
        // lists long before int, and ok orders its cases so that none is covered by an earlier
        // one.
        ClassTree cls = parse("""
                class C {
                    int wide(Object o) { return switch (o) { case Object x -> 1; case String s -> 2; }; }
                    int dup(Object o) { return switch (o) { case String s -> 1; case Integer i when i > 0 -> 2;
                                                            case String t -> 3; default -> 4; }; }
                    int prim(Object o) { return switch (o) { case long l -> 1; case int i -> 2; default -> 3; }; }
                    int ok(Object o) { return switch (o) { case null -> 0; case String s when s.isEmpty() -> 1;
                                                           case String s -> 2; case Point(var a, int b) -> 3;
                                                           case Object x -> 4; }; }
                }
                """);
        var wide = switchIn(cls, "wide");
        // Indices count cases from 0: case Object x at 0 matches every value, so case String s at
        // 1 can never be selected.
        assertEquals(1, wide.dominanceViolations().size());
        assertEquals(1, wide.dominanceViolations().get(0).dominatedIndex());
        assertEquals(0, wide.dominanceViolations().get(0).dominatingIndex());

        // String t at index 2 repeats String s at index 0; the guarded Integer case at 1 is not
        // reported.
        var dup = switchIn(cls, "dup");
        assertEquals(List.of(2), dup.redundancyViolations().stream().map(RedundancyViolation::caseIndex).toList());
        assertTrue(dup.switchInfo().hasDefaultCase());

        // int -> long is unconditionally exact, so `long l` catches every int first.
        assertEquals(1, switchIn(cls, "prim").dominanceViolations().get(0).dominatedIndex());

        // ok has case null, a guarded String case before the unguarded one, a record pattern and a
        // final Object case, and is expected to raise no violation.
        var ok = switchIn(cls, "ok");
        assertTrue(ok.dominanceViolations().isEmpty(), ok.dominanceViolations().toString());
        assertTrue(ok.redundancyViolations().isEmpty(), ok.redundancyViolations().toString());
        assertTrue(ok.nullResult().nullHandled());
        // Record patterns are keyed by case index, so 3 is Point(var a, int b), whose bindings are
        // a and b in order.
        RecordPatternInfo point = ok.recordPatterns().get(3);
        assertEquals(List.of("a", "b"), ok.switchInfo().cases().get(3).bindings().stream()
                .map(PatternBindingInfo::name).toList());
        // Component 1 is int b, one level inside the record pattern.
        assertEquals(1, point.componentPatterns().get(1).depth());
    }

    @Test
    void segmentAccessesUseAfterCloseAndNativeCallsAreFound() throws Exception {
        // In bad, getAtIndex reads past the end of the allocation, seg is used after its
        // try-with-resources arena closes, text goes to a native call, and text is read after
        // shared.close(); good stays inside its arena with in-bounds accesses and a slice.
        ClassTree cls = parse("""
                import java.lang.foreign.*;
                import java.lang.invoke.MethodHandle;
                class C {
                    static final MethodHandle STRLEN = Linker.nativeLinker().downcallHandle(null, null);
                    long bad() throws Throwable {
                        MemorySegment seg;
                        try (Arena arena = Arena.ofConfined()) {
                            seg = arena.allocate(ValueLayout.JAVA_INT, 4);
                            int past = seg.getAtIndex(ValueLayout.JAVA_INT, 4);
                        }
                        seg.get(ValueLayout.JAVA_INT, 0);
                        Arena shared = Arena.ofShared();
                        MemorySegment text = shared.allocateFrom("hi");
                        long n = (long) STRLEN.invokeExact(text);
                        shared.close();
                        return n + text.get(ValueLayout.JAVA_BYTE, 0);
                    }
                    int good() {
                        try (Arena arena = Arena.ofConfined()) {
                            MemorySegment seg = arena.allocate(16);
                            MemorySegment tail = seg.asSlice(8);
                            seg.set(ValueLayout.JAVA_INT, 12, 7);
                            return seg.get(ValueLayout.JAVA_INT, 12) + tail.get(ValueLayout.JAVA_INT, 4);
                        }
                    }
                }
                """);
        MemorySafetyAnalysisPipeline pipeline = new MemorySafetyAnalysisPipeline();
        MemorySafetyAnalysisResult bad = pipeline.analyze(method(cls, "bad"), context());

        // The read past the end is recorded with its byte offset against the 16-byte allocation.
        assertEquals(16, bad.segmentInfo().allocations().get(0).byteSize());
        // The three accesses in bad are getAtIndex at index 4, giving 4 × 4 = 16 bytes, then
        // seg.get at 0 and text.get at 0.
        assertEquals(List.of(16L, 0L, 0L), bad.segmentInfo().accesses().stream().map(SegmentAccess::offset).toList());
        // Violations follow source order: seg after the confined arena closes at the end of the
        // try, then text after shared.close().
        assertEquals(List.of("seg:arena", "text:shared"), bad.arenaInfo().violations().stream()
                .map(v -> v.segmentName() + ":" + v.arenaName()).toList());
        assertEquals(ArenaType.CONFINED, bad.arenaInfo().violations().get(0).arenaType());
        // segmentArguments names the segments passed to the downcall, here the single argument
        // text.
        assertEquals(List.of("text"), bad.nativeInfo().nativeCalls().get(0).segmentArguments());

        MemorySafetyAnalysisResult good = pipeline.analyze(method(cls, "good"), context());
        assertTrue(good.arenaInfo().violations().isEmpty());
        // asSlice(8) on a 16-byte allocation leaves 8 bytes; the accesses are set at 12, get at 12
        // and tail.get at 4, an int at 12 in seg occupying bytes 12 to 15.
        assertEquals(8, good.segmentInfo().slices().get(0).sliceSize());
        assertEquals(3, good.segmentInfo().accesses().size());
    }

    @Test
    void handlersReportPatternsTheDetectedVersionLacks() throws Exception {
        ClassTree cls = parse("""
                class C { int f(Object o) { return switch (o) { case Point(var a, var b) -> 1; default -> 0; }; } }
                """);
        // Both handlers sit in one chain, and every tree is dispatched to both contexts, so a
        // single walk collects diagnostics for both language levels.
        NodeHandlerChain chain = NodeHandlerChain.builder()
                .addHandler(new PatternNodeHandler()).addHandler(new CaseLabelHandler()).build();
        VisitorContext java17 = new VisitorContext(context("--release", "17"));
        VisitorContext java25 = new VisitorContext(context("--release", "25"));
        method(cls, "f").accept(new TreeScanner<Void, Void>() {
            @Override
            public Void scan(com.sun.source.tree.Tree tree, Void unused) {
                if (tree != null) {
                    chain.dispatch(tree, java17);
                    chain.dispatch(tree, java25);
                }
                return super.scan(tree, unused);
            }
        }, null);
        // The pattern label needs Java 21, the record pattern too; the two bindings need Java 16.
        assertEquals(2, java17.getDiagnostics().size(), java17.getDiagnostics().toString());
        assertEquals(AnalysisDiagnostic.Severity.INFO, java17.getDiagnostics().get(0).getSeverity());
        assertEquals(1, java17.getDiagnostics().get(0).getLine());
        // With --release 25 every construct in f is available, so no diagnostic is expected.
        assertTrue(java25.getDiagnostics().isEmpty());
    }

    @Test
    void sealedTypeWithoutPermitsTakesItsSubtypesFromTheUnit() {
        // Shape, the first type and so the one returned as cls, is sealed without a permits
        // clause, so its subtypes have to be found among the other types of the unit.
        ClassTree cls = parse("""
                sealed interface Shape { }
                record Circle(int r) implements Shape { }
                non-sealed class Box implements Shape { }
                """);
        Map<String, ClassTree> peers = new HashMap<>();
        // Every top-level type of the unit, Shape included, is indexed by simple name for the
        // pipeline.
        src.unit().getTypeDecls().forEach(t -> peers.put(((ClassTree) t).getSimpleName().toString(), (ClassTree) t));
        SealedHierarchy hierarchy = new SealedTypeAnalysisPipeline().analyze(cls, peers);
        // Circle and Box are the two subtypes; the assertion expects a hierarchy holding a record
        // and a non-sealed class to be classed COMPLEX.
        assertEquals(2, hierarchy.permittedSubtypes().size());
        assertEquals(SealedHierarchy.HierarchyKind.COMPLEX, hierarchy.hierarchyKind());
    }
}
