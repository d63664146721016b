/*
 * Runs EffectAnalyzer on single statements and on whole methods of one class. It checks the sets
 * of read and written variables, the index range written in each array, and the ACSL assigns
 * clause built from them. One case goes through PostconditionAnalyzer to show the clause after
 * local variables are dropped. The source is compiled once per instance, on the first method()
 * call.
 */
package io.github.cydebex.javafv.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.MethodTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Reads, writes and array writes found by the effect analyzer, and the assigns clauses built on them.
 */
class EffectAnalyzerTest {

    /**
     * In copy, the loop has literal bounds 0 and 10. In bump, a constant array index is mixed with
     * a parameter index. pure only reads and calls static library members.
     */
    private static final String SOURCE = """
            class C {
                int count; int[] data = new int[10];
                void copy(int[] src, int[] dst) { for (int i = 0; i < 10; i++) { dst[i] = src[i]; } }
                void bump(int n) { int t = n * 2; this.count += t; data[3] = 1; data[n] = 2; }
                int pure(int a, int b) { return Math.max(a, b) + Integer.MAX_VALUE; }
            }""";

    private AnalysisContext ctx;
    private ClassTree cls;

    /**
     * ctx and cls are filled only by the first call, so tests must look up a method before using
     * ctx.
     */
    private MethodTree method(String name) throws Exception {
        if (cls == null) {
            JavaSources src = JavaSources.analyze(SOURCE);
            cls = src.cls();
            ctx = src.context();
        }
        return JavaSources.method(cls, name);
    }

    @Test
    void loopWritesCounterAndArrayRangeFromLiteralBounds() throws Exception {
        // Only the for statement, the first statement of the body, is analyzed, so the parameters
        // appear as reads but not as method inputs.
        EffectInfo loop = new EffectAnalyzer().analyze(method("copy").getBody().getStatements().get(0), ctx);
        assertEquals(Set.of("i"), loop.getWrittenVariables());
        assertEquals(Set.of("i", "src", "dst"), loop.getReadVariables());
        // With i from 0 while i < 10, the last index written is 9, so the range is [0, 9].
        // Optional.of marks the range as known.
        assertEquals(Map.of("dst", Optional.of(Interval.of(0, 9))), loop.getArrayWrites());
        // The clause lists written scalars first, then each array with its index range.
        assertEquals("i, dst[0..9]", loop.toACSLAssignsClause());
    }

    @Test
    void methodEffectsJoinArrayIndicesAndFeedAssignsClause() throws Exception {
        EffectInfo bump = new EffectAnalyzer().analyzeMethod(method("bump"), ctx);
        // this.count is recorded as count; a compound assignment reads its target too
        assertEquals(Set.of("t", "count"), bump.getWrittenVariables());
        assertTrue(bump.getReadVariables().containsAll(Set.of("n", "t", "count")));
        // a constant index joined with an unknown one leaves the range unknown
        assertEquals(Map.of("data", Optional.empty()), bump.getArrayWrites());
        // PostconditionAnalyzer keeps the field and drops the local t
        List<String> assigns = new PostconditionAnalyzer().analyze(method("bump"), ctx).getAssignsClauses();
        assertTrue(assigns.contains("count") && !assigns.contains("t"), assigns.toString());
    }

    @Test
    void pureMethodHasNoWritesAndTypeNamesAreNoReads() throws Exception {
        EffectInfo pure = new EffectAnalyzer().analyzeMethod(method("pure"), ctx);
        assertTrue(pure.getWrittenVariables().isEmpty());
        assertTrue(pure.getArrayWrites().isEmpty());
        // Math and Integer are type names, so only the parameters a and b count as reads.
        assertEquals(Set.of("a", "b"), pure.getReadVariables());
        // With nothing written, the clause is the ACSL keyword \nothing.
        assertEquals("\\nothing", pure.toACSLAssignsClause());
    }
}
