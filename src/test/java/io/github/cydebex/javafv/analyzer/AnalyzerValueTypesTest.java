/*
 * Pins down the contracts of the analyzer's small value types. These are interval maps in
 * RangeInfo, the MethodSummary and CallGraphInfo builders, Definition and Expression equality, the
 * primitive conversion table and diagnostic rendering. Most tests build values directly. Tests
 * that need trees either parse a source string through JavaSources and pick members by name or
 * position, or analyze it and run InterproceduralAnalyzer or ControlFlowAnalyzer on the attributed
 * unit. Builders are checked by building, changing the builder and building again, so an earlier
 * snapshot must not change.
 */
package io.github.cydebex.javafv.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;

import io.github.cydebex.javafv.JavaSources;
import io.github.cydebex.javafv.analyzer.PrimitiveConversionTable.Exactness;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Rules of the shared analyzer value types that their callers rely on.
 */
class AnalyzerValueTypesTest {

    /**
     * Keeps only the class tree of the parsed unit; tests that need resolved types or elements
     * call JavaSources.analyze instead.
     */
    private static ClassTree parse(String source) {
        return JavaSources.parse(source).cls();
    }

    private static MethodTree method(ClassTree cls, String name) {
        return JavaSources.method(cls, name);
    }

    @Test
    void rangeInfoJoinKeepsOneSidedNamesAndUnknownNamesAreUnbounded() {
        // A mutable HashMap is used so the map can be changed after RangeInfo.of has read it.
        Map<String, Interval> source = new HashMap<>(Map.of("i", Interval.of(0, 3), "a.length", Interval.constant(10)));
        RangeInfo left = RangeInfo.of(source);
        // Widening i in the source map must not reach left, which is what the next assertion
        // checks.
        source.put("i", Interval.unbounded());
        assertEquals(Interval.of(0, 3), left.getRangeFor("i"), "of() must copy the map");

        // i is [0,3] on the left and [5,7] on the right, and the join gives the hull [0,7] rather
        // than two pieces; a.length and x each occur on one side only and keep that side's
        // interval.
        RangeInfo joined = left.join(RangeInfo.of(Map.of("i", Interval.of(5, 7), "x", Interval.constant(1))));
        assertEquals(Interval.of(0, 7), joined.getRangeFor("i"));
        assertEquals(Interval.constant(10), joined.getRangeFor("a.length"));
        assertEquals(Interval.constant(1), joined.getRangeFor("x"));
        assertEquals(Interval.unbounded(), joined.getRangeFor("nope"));
        // An empty RangeInfo adds nothing in a join, so joining it with left gives back an equal
        // value.
        assertEquals(left, RangeInfo.empty().join(left));
    }

    @Test
    void arrayIndexIsSafeOnlyWithinTheShortestKnownLength() {
        // With a.length exactly 10, i in [0,9] stays below 10, j can reach 10 and k can be -1;
        // b.length may be as low as 5, so i up to 9 can overrun b; an unknown array or index name
        // gives false.
        RangeInfo ranges = RangeInfo.of(Map.of("i", Interval.of(0, 9), "j", Interval.of(0, 10), "k", Interval.of(-1, 3),
                "a.length", Interval.constant(10), "b.length", Interval.of(5, 20)));
        assertTrue(ranges.isArrayIndexSafe("i", "a"));
        assertFalse(ranges.isArrayIndexSafe("j", "a"));
        assertFalse(ranges.isArrayIndexSafe("k", "a"));
        assertFalse(ranges.isArrayIndexSafe("i", "b"), "b may have only 5 elements");
        assertFalse(ranges.isArrayIndexSafe("i", "unknown"));
        assertFalse(ranges.isArrayIndexSafe("unknown", "a"));
    }

    @Test
    void methodSummaryBuildSnapshotsTheBuilderAndDefaultsToEmptyContracts() {
        // The method tree is null here, and getMethod returns it unchanged below.
        MethodSummary.Builder builder = MethodSummary.builder(null, "m").addModifiedField("count");
        MethodSummary first = builder.build();
        // These changes happen after first was built, so they must show only in second.
        builder.addModifiedField("size").withModifiedParameters(Set.of("arr")).withReturnValue(true);
        MethodSummary second = builder.build();

        assertEquals(Set.of("count"), first.getModifiedFields());
        assertTrue(first.getModifiedParameters().isEmpty());
        assertFalse(first.hasReturnValue());
        assertEquals(Set.of("count", "size"), second.getModifiedFields());
        // With no contracts supplied, the pre- and postconditions are present but hold empty
        // clause lists.
        assertTrue(first.getPreconditions().getRequiresClauses().isEmpty());
        assertTrue(first.getPostconditions().getEnsuresClauses().isEmpty());
        assertNull(first.getMethod());
    }

    @Test
    void callGraphSnapshotsAndEmptyEntriesForAddedMethods() throws Exception {
        // Only parsed: the graph below is filled by hand, so no calls are resolved from the
        // source.
        ClassTree cls = parse("class C { void a() { b(); } void b() { } void c() { } }");
        MethodTree a = method(cls, "a");
        MethodTree b = method(cls, "b");
        MethodTree c = method(cls, "c");

        CallGraphInfo.Builder builder = CallGraphInfo.builder().addMethod(a).addMethod(b).addMethod(c);
        CallGraphInfo before = builder.build();
        // The repeated a-to-b call collapses into one entry because callees come back as a set; c
        // is marked recursive without any edge.
        builder.addCall(a, b, "b").addCall(a, b, "b").addRecursiveMethod(c);
        CallGraphInfo after = builder.build();

        // before was built ahead of the calls, so it must not gain them.
        assertTrue(before.getCallees(a).isEmpty(), "build() must copy");
        assertEquals(Set.of(b), after.getCallees(a));
        assertEquals(Set.of(a), after.getCallers(b));
        assertTrue(after.getCallees(c).isEmpty());
        assertTrue(after.isRecursive(c));
        assertFalse(after.isRecursive(a));
        // An empty graph answers queries about a method it never saw with an empty set.
        assertTrue(CallGraphInfo.empty().getCallers(a).isEmpty());
    }

    @Test
    void callGraphTellsOverloadsApart() throws Exception {
        // Analyzed, not only parsed, so f(s.length()) is resolved by argument type; the overloads
        // are picked by position after the member javac places first in the class, the generated
        // default constructor.
        JavaSources src = JavaSources.analyze("class C { int f(int n) { return n; } int f(String s) { return f(s.length()); } }");
        MethodTree fInt = (MethodTree) src.cls().getMembers().get(1);
        MethodTree fString = (MethodTree) src.cls().getMembers().get(2);

        // Matching calls by name alone would link f(String) to itself; the assertions require the
        // edge to the int overload and no recursion.
        CallGraphInfo graph = new InterproceduralAnalyzer().analyze(src.unit(), src.context());
        assertEquals(Set.of(fInt), graph.getCallees(fString));
        assertFalse(graph.isRecursive(fString));
    }

    @Test
    void controlFlowInfoKeepsImportedAndSamePackageThrownExceptions() throws Exception {
        // The file name p/C.java matches package p; the throws clause names one imported type and
        // one class declared later in the same file.
        JavaSources src = JavaSources.analyze("p/C.java", """
                package p;
                import java.util.concurrent.TimeoutException;
                class C { void m() throws TimeoutException, Failure { } }
                class Failure extends Exception { }
                """);
        ControlFlowInfo info = new ControlFlowAnalyzer().analyze(src.method("m"), src.context());
        var elements = src.task().getElements();
        // The expected types come from the task's Elements by qualified name, so mayThrow has to
        // match resolved types rather than the simple names written in the throws clause.
        assertTrue(info.mayThrow(elements.getTypeElement("java.util.concurrent.TimeoutException").asType()));
        assertTrue(info.mayThrow(elements.getTypeElement("p.Failure").asType()));
    }

    @Test
    void definitionsAndExpressionsCompareByValue() throws Exception {
        // x has an initializer and y has none, giving one initialized and one uninitialized
        // definition.
        ClassTree cls = parse("class C { void m() { int x = 1; int y; } }");
        List<? extends Tree> stmts = method(cls, "m").getBody().getStatements();
        VariableTree x = (VariableTree) stmts.get(0);
        VariableTree y = (VariableTree) stmts.get(1);
        ExpressionTree one = x.getInitializer();

        // Two separately created definitions must be equal, and the HashSet check also needs equal
        // hash codes.
        assertEquals(Definition.of("x", x, one), Definition.of("x", x, one));
        assertTrue(new java.util.HashSet<>(List.of(Definition.of("x", x, one))).contains(Definition.of("x", x, one)));
        // Same name and tree, but without the value, so the definitions differ.
        assertNotEquals(Definition.of("x", x, one), Definition.uninitialized("x", x));
        assertFalse(Definition.uninitialized("y", y).getValue().isPresent());

        // Expressions compare by operator and operand order, so i - j and j - i differ.
        assertEquals(Expression.binary(Tree.Kind.PLUS, "i", "j"), Expression.binary(Tree.Kind.PLUS, "i", "j"));
        assertNotEquals(Expression.binary(Tree.Kind.PLUS, "i", "j"), Expression.binary(Tree.Kind.MINUS, "i", "j"));
        assertNotEquals(Expression.binary(Tree.Kind.MINUS, "i", "j"), Expression.binary(Tree.Kind.MINUS, "j", "i"));
    }

    @Test
    void primitiveConversionExactnessFollowsJls() {
        // Widening from int to long and from char to int, and identity conversions, keep every
        // value.
        assertEquals(Exactness.UNCONDITIONALLY_EXACT, PrimitiveConversionTable.exactness("int", "long"));
        assertEquals(Exactness.UNCONDITIONALLY_EXACT, PrimitiveConversionTable.exactness("char", "int"));
        assertEquals(Exactness.UNCONDITIONALLY_EXACT, PrimitiveConversionTable.exactness("double", "double"));
        // int to float loses precision for large ints such as 16777217; long to int keeps only
        // values within int range; byte to char keeps only non-negative bytes.
        assertEquals(Exactness.CONDITIONALLY_EXACT, PrimitiveConversionTable.exactness("int", "float"));
        assertEquals(Exactness.CONDITIONALLY_EXACT, PrimitiveConversionTable.exactness("long", "int"));
        assertEquals(Exactness.CONDITIONALLY_EXACT, PrimitiveConversionTable.exactness("byte", "char"));
        // boolean has no numeric conversion, and Integer is a wrapper name rather than a primitive
        // one, so both give NOT_EXACT.
        assertEquals(Exactness.NOT_EXACT, PrimitiveConversionTable.exactness("boolean", "int"));
        assertEquals(Exactness.NOT_EXACT, PrimitiveConversionTable.exactness("Integer", "int"));
        // Both qualified and simple wrapper names are accepted; a name that is not a wrapper gives
        // null.
        assertEquals("int", PrimitiveConversionTable.wrapperToPrimitive("java.lang.Integer"));
        assertEquals("char", PrimitiveConversionTable.wrapperToPrimitive("Character"));
        assertNull(PrimitiveConversionTable.wrapperToPrimitive("String"));
    }

    @Test
    void primitivePatternsOfASwitchGetTheirExactness() throws Exception {
        // After the cast the selector is an int, so byte b narrows and may fail, while long l
        // widens and covers every int.
        ClassTree cls = parse("class C { int m(long x) { return switch ((int) x) { case byte b -> 1; case long l -> 2; }; } }");
        SwitchExpressionTree sw = (SwitchExpressionTree) ((ReturnTree) method(cls, "m").getBody().getStatements().get(0))
                .getExpression();
        // The result map is keyed by case index.
        Map<Integer, PrimitivePatternAnalyzer.PrimitivePatternInfo> found =
                new PatternSwitchAnalysisPipeline().analyze(sw).primitivePatterns();

        assertEquals(Exactness.CONDITIONALLY_EXACT, found.get(0).exactness());
        assertFalse(found.get(0).exhaustive());
        assertEquals(Exactness.UNCONDITIONALLY_EXACT, found.get(1).exactness());
        assertTrue(found.get(1).exhaustive());
    }

    @Test
    void consoleStringShowsOnlyKnownPosition() {
        // A known position prints as file:line:column after the severity tag.
        assertEquals("[ERROR] F.java:3:5: [javafv/EXC-04] throw null",
                AnalysisDiagnostic.builder(AnalysisDiagnostic.Severity.ERROR, "[javafv/EXC-04] throw null")
                        .sourceFile("F.java").line(3).column(5).build().toConsoleString());
        // Line and column -1 count as unknown, and no file is set, so no position is printed at
        // all.
        assertEquals("[WARNING] msg",
                AnalysisDiagnostic.builder(AnalysisDiagnostic.Severity.WARNING, "msg").line(-1).column(-1).build()
                        .toConsoleString());
    }
}
