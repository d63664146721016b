/*
 * Passes scripts and terms produced by the encoders to Z3 through its Java bindings and checks the
 * verdict: UNSAT when a negated goal or condition is refuted, SAT when a counterexample or a
 * consistent model exists. check creates a Z3 context per call, parses the whole script and runs
 * the solver, so any parse or sort error fails the test. negationOf turns a single term into a
 * script by declaring its SSA-numbered symbols, and checkFirstFrame cuts a script at its first
 * pop. Some tests parse Java first, which sets the shared cls and ctx, then translate a method;
 * others build SmtLibBuilder scripts by hand.
 */
package io.github.cydebex.javafv.smtlib;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.z3.Context;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.SwitchExpressionTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;
import io.github.cydebex.javafv.analyzer.ArenaLifecycleInfo;
import io.github.cydebex.javafv.analyzer.ConstructorPrologueInfo;
import io.github.cydebex.javafv.analyzer.FlexibleConstructorAnalyzer;
import io.github.cydebex.javafv.analyzer.MemorySegmentInfo;
import io.github.cydebex.javafv.analyzer.MethodSummary;
import io.github.cydebex.javafv.analyzer.NativeFunctionInfo;
import io.github.cydebex.javafv.analyzer.PatternSwitchAnalysisPipeline;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;
import io.github.cydebex.javafv.analyzer.RecordPatternInfo;
import io.github.cydebex.javafv.analyzer.SealedHierarchy;
import io.github.cydebex.javafv.analyzer.SealedTypeAnalysisPipeline;
import io.github.cydebex.javafv.analyzer.SegmentAccess;
import io.github.cydebex.javafv.analyzer.SegmentAllocation;
import io.github.cydebex.javafv.analyzer.SliceOperation;
import io.github.cydebex.javafv.verification.ArrayVCGenerator;
import io.github.cydebex.javafv.verification.FunctionalVCGenerator;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Generated scripts are accepted by Z3 and give the expected verdicts.
 */
class GeneratedScriptSolverTest {

    /**
     * Matches whole identifiers that end in an underscore and digits, such as i_2 or a_length_0;
     * a_length alone does not match.
     */
    private static final Pattern SSA_SYMBOL = Pattern.compile("\\b[A-Za-z_][A-Za-z0-9_]*_\\d+\\b");

    private AnalysisContext ctx;
    private ClassTree cls;

    private void parse(String source) {
        JavaSources src = JavaSources.analyze(source);
        cls = src.cls();
        ctx = src.context();
    }

    private MethodTree method(String name) {
        return JavaSources.method(cls, name);
    }

    /**
     * try-with-resources closes the Z3 context after each check, so contexts never leak between
     * tests.
     */
    private static Status check(String script) {
        try (Context z3 = new Context()) {
            Solver solver = z3.mkSolver();
            solver.fromString(script); // throws on any parse or sort error
            return solver.check();
        }
    }

    @Test
    void generatedMethodScriptParses() throws Exception {
        parse("class C { int read(int[] a, int i) throws java.io.IOException { return a[i]; } }");
        // getContent gives the full script text that check hands to Z3.
        String script = new DefaultSmtLibGenerator().translateMethod(method("read"), ctx).getContent();
        // No contract was inferred, so the goal is (not true): the script must parse and be UNSAT.
        assertEquals(Status.UNSATISFIABLE, check(script), script);
    }

    @Test
    void contractsSpeakOfTheDeclaredSymbols() throws Exception {
        parse("""
                class C {
                    int get(int[] a, int i) {
                        if (a == null) throw new NullPointerException();
                        if (i < 0) throw new IllegalArgumentException();
                        return a[i];
                    }
                    String name() { return "x"; }
                    int boxed(Boolean b) {
                        if (b == null) throw new NullPointerException();
                        return 1;
                    }
                    int outside(int x) {
                        if (x > 0 && x < 10) throw new IllegalArgumentException();
                        return 100 / x;
                    }
                }""");
        // One generator translates all four methods in turn.
        DefaultSmtLibGenerator generator = new DefaultSmtLibGenerator();
        // The preconditions a != null and i >= 0 and the postcondition \result != null must use the
        // declared a_0, i_0 and result, with null as 0, or Z3 rejects the script.
        String get = generator.translateMethod(method("get"), ctx).getContent();
        // A sort mismatch, such as a contract naming an undeclared symbol, would make check throw
        // instead of returning a status.
        assertEquals(Status.UNSATISFIABLE, check(get), get);
        String name = generator.translateMethod(method("name"), ctx).getContent();
        // Only parsing is checked for name; its verdict is not asserted.
        assertDoesNotThrow(() -> check(name), name);
        // A Boolean parameter is a reference: b_0 is an Int, and b != null holds in the script.
        String boxed = generator.translateMethod(method("boxed"), ctx).getContent();
        // The precondition carries a :named annotation, so it appears as a named assertion pre_1.
        assertTrue(boxed.contains("(declare-const b_0 Int)")
                && boxed.contains("(! (not (= b_0 0)) :named pre_1)"), boxed);
        // A throw guarded by x > 0 && x < 10 gives one precondition that some x meets.
        String outside = generator.translateMethod(method("outside"), ctx).getContent();
        // Replacing the goal (not true) with true leaves only the script's own assumptions, so SAT
        // shows that they have a model.
        assertEquals(Status.SATISFIABLE, check(outside.replace("(not true)", "true")), outside);
    }

    /** Checks the validity of a condition: its negation, with every SSA symbol declared, is UNSAT. */
    private static Status negationOf(SmtLibTerm vc) {
        String text = vc.toSmtLib();
        // The QF_AUFLIA logic allows arrays, uninterpreted functions and linear integer arithmetic
        // in one script.
        StringBuilder script = new StringBuilder("(set-logic QF_AUFLIA)\n");
        // LinkedHashSet declares each symbol once, in order of first appearance.
        Set<String> symbols = new LinkedHashSet<>();
        Matcher matcher = SSA_SYMBOL.matcher(text);
        while (matcher.find()) {
            symbols.add(matcher.group());
        }
        for (String symbol : symbols) {
            // A symbol used as the array of a select is declared as an array: in (select a_0 i_2),
            // a_0 gets (Array Int Int) and i_2 gets Int.
            String sort = text.contains("(select " + symbol + " ") ? "(Array Int Int)" : "Int";
            script.append("(declare-const ").append(symbol).append(' ').append(sort).append(")\n");
        }
        // A valid condition has an unsatisfiable negation, so UNSAT means the condition holds for
        // all values.
        script.append("(assert (not ").append(text).append("))\n");
        return check(script.toString());
    }

    @Test
    void loopConditionsOfSummingLoopAreValid() throws Exception {
        parse("class C { int sum(int[] a) { int s = 0; for (int i = 0; i < a.length; i++) { s += a[i]; } return s; } }");
        // The two-argument constructor is used here, so this is the generator's default
        // arithmetic.
        ControlFlowVCGenerator.LoopVCs loop = new ControlFlowVCGenerator(ctx, ctx.getTypes())
                .generateVCs(method("sum")).loopVCs().values().iterator().next();
        // All three loop conditions must be valid.
        for (SmtLibTerm vc : List.of(loop.establish(), loop.preserve(), loop.use())) {
            assertEquals(Status.UNSATISFIABLE, negationOf(vc), vc.toSmtLib());
        }
    }

    @Test
    void boundedArithmeticPreservationFailsOnlyWhenTheLoopCanOverflow() throws Exception {
        parse("""
                class C {
                    int count(int n) { int k = 0; while (k < n) { k++; } return k; }
                    int grow(int n, int x) { while (n > 0) { x = x * 2; n--; } return x; }
                }""");
        // With the third argument true, the loops are checked in bounded arithmetic.
        ControlFlowVCGenerator bounded = new ControlFlowVCGenerator(ctx, ctx.getTypes(), true);
        SmtLibTerm count = bounded.generateVCs(method("count")).loopVCs().values().iterator().next().preserve();
        SmtLibTerm grow = bounded.generateVCs(method("grow")).loopVCs().values().iterator().next().preserve();
        // In count, k < n gives k + 1 <= n, which stays in range; in grow, x * 2 can leave the
        // 32-bit range, so its preservation has a counterexample.
        assertEquals(Status.UNSATISFIABLE, negationOf(count), count.toSmtLib());
        assertEquals(Status.SATISFIABLE, negationOf(grow), grow.toSmtLib());
    }

    @Test
    void memorySafetyGoalIsUnsatForInBoundsAndSatForOutOfBounds() {
        // A 16-byte segment; the tail slice starts at offset 8 with length 8 and so ends exactly
        // at 16.
        SegmentAllocation seg = SegmentAllocation.arenaAllocated("seg", 16, "JAVA_INT");
        SliceOperation tail = new SliceOperation("seg", "tail", 8, 8);
        // An access at offset 12 of size 4 ends at 16, inside the segment; the bad access at
        // offset 16 ends at 20, past its end.
        MemorySafetyAnalysisResult good = new MemorySafetyAnalysisResult(
                new MemorySegmentInfo(List.of(seg), List.of(new SegmentAccess("seg", 12, 4, "JAVA_INT", true, false)),
                        List.of(tail)),
                ArenaLifecycleInfo.empty(), NativeFunctionInfo.empty());
        MemorySafetyAnalysisResult bad = new MemorySafetyAnalysisResult(
                new MemorySegmentInfo(List.of(seg), List.of(new SegmentAccess("seg", 16, 4, "JAVA_INT", false, false)),
                        List.of()),
                ArenaLifecycleInfo.empty(), NativeFunctionInfo.empty());
        DefaultSmtLibGenerator generator = new DefaultSmtLibGenerator();
        assertEquals(Status.UNSATISFIABLE, check(generator.encodeMemorySafety(good)));
        assertEquals(Status.SATISFIABLE, check(generator.encodeMemorySafety(bad)));
        // An empty result gives an empty string, not a script.
        assertEquals("", generator.encodeMemorySafety(MemorySafetyAnalysisResult.empty()));
    }

    @Test
    void checkedArrayAccessChecksTheIndexIsInRange() {
        SmtLibBuilder builder = new SmtLibBuilder().setLogic("QF_ALIA");
        SmtLibTerm a = SmtLibTerm.variable("a", SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT));
        SmtLibTerm i = SmtLibTerm.variable("i", SmtLibSort.INT);
        SmtLibTerm len = SmtLibTerm.variable("len", SmtLibSort.INT);
        builder.declareConst("a", a.getSort()).declareConst("i", SmtLibSort.INT).declareConst("len", SmtLibSort.INT);
        // Fixing i = len makes i < len false, so the index is out of range.
        builder.addAssert(builder.mkEq(i, len));
        new ArrayTranslator(builder).translateAccess(a, i, len);
        // a[len] is out of range, so the frame that refutes the bounds condition must be SAT.
        assertEquals(Status.SATISFIABLE, checkFirstFrame(builder.build()));
    }

    @Test
    void negativeRemainderIndexFailsItsBoundsCheck() throws Exception {
        parse("class C { int pick(int[] a, int i) { return a[i % 2]; } }");
        List<SmtLibTerm> bounds = ArrayVCGenerator.create(ctx).verifyMethod(method("pick")).boundsVCs();
        // Takes the last bounds condition the generator returns for pick.
        String vc = bounds.get(bounds.size() - 1).toSmtLib();
        // With i = -1, Java's i % 2 is -1, so the bounds check fails even when a has two elements.
        assertEquals(Status.SATISFIABLE, check("(declare-const i Int)(declare-const a_length Int)"
                + "(assert (>= a_length 2))(assert (not " + vc + "))"), vc);
    }

    @Test
    void classInvariantCheckFindsOneViolatedInvariantAmongSeveral() {
        SmtLibBuilder builder = new SmtLibBuilder().setLogic("QF_LIA");
        SmtLibTerm x = SmtLibTerm.variable("x", SmtLibSort.INT);
        // x = 20 satisfies x >= 0 but breaks x <= 10, so exactly one of the two invariants fails.
        builder.declareConst("x", SmtLibSort.INT).addAssert(builder.mkEq(x, SmtLibTerm.constant("20", SmtLibSort.INT)));
        SSAEncoder ssa = new SSAEncoder();
        HeapEncoder heap = new HeapEncoder(builder, ssa);
        // The SSA encoder is shared by the heap and call encoders, so both use one numbering.
        new ConstructorContractEncoder(builder, heap, new MethodCallEncoder(builder, ssa, heap)).verifyClassInvariant(
                List.of(builder.mkGe(x, SmtLibTerm.constant("0", SmtLibSort.INT)),
                        builder.mkLe(x, SmtLibTerm.constant("10", SmtLibSort.INT))));
        assertEquals(Status.SATISFIABLE, check(builder.build()));
    }

    @Test
    void twoStampedLockReadersMayHoldTheReadLockAtOnce() {
        SmtLibBuilder builder = new SmtLibBuilder().setLogic("QF_LIA");
        // The lock name sl, the threads t1 and t2 and the zero indices are built into the clock
        // symbol names, which the next lines re-create by hand.
        new StampedLockEncoder(builder, new HappensBeforeEncoder(builder))
                .encodeStampedReadLockSharing("sl", "t1", 0, 0, "t2", 0, 0);
        SmtLibTerm t1Rel = SmtLibTerm.variable("clock_stamped_read_rel_sl_t1_0", SmtLibSort.INT);
        SmtLibTerm t2Acq = SmtLibTerm.variable("clock_stamped_read_acq_sl_t2_0", SmtLibSort.INT);
        SmtLibTerm t1Acq = SmtLibTerm.variable("clock_stamped_read_acq_sl_t1_0", SmtLibSort.INT);
        // t2 acquires the read lock while t1 still holds it: shared read mode allows this.
        builder.addAssert(builder.mkLt(t1Acq, t2Acq)).addAssert(builder.mkLt(t2Acq, t1Rel));
        assertEquals(Status.SATISFIABLE, check(builder.build()));
    }

    @Test
    void nestedFieldFrameIsWellSorted() {
        // ALL is used because the script mixes the REF sort with nested arrays.
        SmtLibBuilder builder = new SmtLibBuilder().setLogic("ALL");
        HeapEncoder heap = new HeapEncoder(builder, new SSAEncoder());
        heap.declareHeap(SmtLibSort.INT);
        // heap_1 and heap_ref_0 are declared by hand so that every symbol the frame from version 0
        // to 1 refers to is declared.
        builder.declareFun("heap_1", List.of(), SmtLibSort.array(SmtLibSort.REF, SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT)))
                .declareFun("heap_ref_0", List.of(), SmtLibSort.array(SmtLibSort.REF, SmtLibSort.array(SmtLibSort.INT, SmtLibSort.REF)))
                .declareConst("this_0", SmtLibSort.REF).declareConst("owner", SmtLibSort.INT).declareConst("value", SmtLibSort.INT);
        new FrameConditionEncoder(builder, heap).encodeNestedFieldFrame("this_0", "owner", "value", 0, 1);
        // SAT here only shows that the frame is well-sorted and consistent.
        assertEquals(Status.SATISFIABLE, check(builder.build()));
    }

    @Test
    void callWithArgumentBreakingRequiresClauseFailsItsCheck() {
        SmtLibBuilder builder = new SmtLibBuilder().setLogic("QF_AUFLIA");
        SSAEncoder ssa = new SSAEncoder();
        MethodSummary callee = MethodSummary.builder(null, "inc")
                .withPreconditions(PreconditionInfo.builder().withRequiresClauses(List.of("x > 0")).build()).build();
        new MethodCallEncoder(builder, ssa, new HeapEncoder(builder, ssa))
                .encodePreconditionChecks(callee, Map.of("x", SmtLibTerm.constant("0", SmtLibSort.INT)));
        // inc(0) breaks x > 0, so the frame that refutes the clause must be SAT.
        assertEquals(Status.SATISFIABLE, checkFirstFrame(builder.build()));
    }

    @Test
    void removingAnElementFromAnEmptyListIsNoContradiction() {
        parse("class C { boolean drop(java.util.List<String> myList, String s) { return myList.remove(s); } }");
        ExpressionTree call = ((ReturnTree) method("drop").getBody().getStatements().get(0)).getExpression();
        // s_0 is declared by hand because the translator refers to the SSA name of s.
        SmtLibBuilder builder = new SmtLibBuilder().setLogic("QF_LIA").declareConst("s_0", SmtLibSort.INT);
        ExpressionTranslator expressions = new ExpressionTranslator(SmtLibContext.create(ctx), builder, new SSAEncoder());
        MethodCallTranslator calls = new MethodCallTranslator(SmtLibContext.create(ctx), builder);
        // The two translators refer to each other, so both setters must run before translate.
        expressions.setMethodCallTranslator(calls);
        calls.setExpressionTranslator(expressions);
        SmtLibTerm removed = expressions.translate(call);
        // remove(Object) takes the element s, not an index: on an empty list it is false, not impossible.
        String script = builder.build() + "(assert (= myList_size 0))\n";
        assertEquals(Status.SATISFIABLE, check(script), script);
        assertEquals(SmtLibSort.BOOL, removed.getSort(), removed.toSmtLib());
    }

    @Test
    void blockLambdaReturningItsLocalDefinesAWellFormedFunction() {
        parse("""
                class C {
                    int apply(int n) {
                        java.util.function.IntUnaryOperator f = x -> { int y = x + n; int z = y * 2; return z; };
                        return f.applyAsInt(1);
                    }
                }""");
        FunctionalVCGenerator functional = FunctionalVCGenerator.create(ctx);
        // verifyMethod fills the generator's builder, which the next line renders.
        functional.verifyMethod(method("apply"));
        // The locals y and z are bound in the define-fun, so Z3 accepts it and lambda_1(1, 3) is 8.
        String script = functional.getBuilder().build() + "(assert (not (= (lambda_1 1 3) 8)))\n";
        assertEquals(Status.UNSATISFIABLE, check(script), script);
    }

    @Test
    void prologueValidationsWithCompoundConditionsAreAssumedAsSmtLib() {
        parse("""
                class C {
                    C(int a, int b, String s) {
                        if (a < 0 || b < -1) throw new IllegalArgumentException();
                        if (a + 1 > b) throw new IllegalArgumentException();
                        if (s.isEmpty()) throw new IllegalArgumentException();
                        super();
                    }
                }""");
        // The constructor is looked up under the name <init>.
        ConstructorPrologueInfo prologue = new FlexibleConstructorAnalyzer().analyze(method("<init>"));
        List<String> commands = new FlexibleConstructorEncoder().encode(prologue, List.of()).commands();
        // Past the checks a >= 0, b >= -1 and a + 1 <= b hold, so b cannot be negative.
        String script = "(declare-const a Int)\n(declare-const b Int)\n(assert (< b 0))\n" + String.join("\n", commands);
        assertEquals(Status.UNSATISFIABLE, check(script), script);
    }

    @Test
    void prologueFieldAssignedTwiceIsDeclaredOnce() {
        parse("""
                class C {
                    int x;
                    C(int a) {
                        this.x = a;
                        this.x = a + 1;
                        super();
                    }
                }""");
        ConstructorPrologueInfo prologue = new FlexibleConstructorAnalyzer().analyze(method("<init>"));
        // SAT shows that the two writes to x cause neither a double declaration, which Z3 would
        // reject, nor a contradiction.
        String script = String.join("\n", new FlexibleConstructorEncoder().encode(prologue, List.of()).commands());
        assertEquals(Status.SATISFIABLE, check(script), script);
    }

    /** Checks the script up to its first pop, that is, with the first push/pop frame's assertions. */
    private static Status checkFirstFrame(String script) {
        // indexOf returns -1 when there is no pop, so the assertion fails the test instead of
        // letting substring throw.
        int end = script.indexOf("(pop 1)");
        assertTrue(end > 0, script);
        return check(script.substring(0, end));
    }

    @Test
    void compoundDivisionAndRemainderTruncateLikeJava() {
        SSAEncoder ssa = new SSAEncoder();
        // getCompoundOperator yields function names, and getDeclarations supplies their
        // definitions, which must come first in the script.
        String div = ssa.getCompoundOperator("/=");
        String rem = ssa.getCompoundOperator("%=");
        // SMT-LIB div floors, giving -7 div 2 = -4 with remainder 1, so only a truncating
        // definition gives Java's -3 and -1.
        String script = String.join("\n", ssa.getDeclarations()) + "\n(assert (not (and (= (" + div
                + " (- 7) 2) (- 3)) (= (" + rem + " (- 7) 2) (- 1)))))";
        // In Java -7 / 2 == -3 and -7 % 2 == -1, so the negation must be UNSAT.
        assertEquals(Status.UNSATISFIABLE, check(script), script);
    }

    @Test
    void compoundBitwiseOperatorsActOnIntsLikeJava() {
        SSAEncoder ssa = new SSAEncoder();
        String and = ssa.getCompoundOperator("&=");
        String or = ssa.getCompoundOperator("|=");
        String xor = ssa.getCompoundOperator("^=");
        // In two's complement, -7 & 12 = ...1001 & 1100 = 8, 5 | -8 = ...1000 | 0101 = ...1101 =
        // -3, and 6 ^ 3 = 110 ^ 011 = 101 = 5.
        String script = String.join("\n", ssa.getDeclarations()) + "\n(assert (not (and (= (" + and
                + " (- 7) 12) 8) (= (" + or + " 5 (- 8)) (- 3)) (= (" + xor + " 6 3) 5))))";
        // In Java -7 & 12 == 8, 5 | -8 == -3 and 6 ^ 3 == 5, so the negation must be UNSAT.
        assertEquals(Status.UNSATISFIABLE, check(script), script);
    }

    @Test
    void nestedRecordPatternRestrictingItsFieldDoesNotCoverItsRecord() {
        // parse is used rather than analyze, and the unit holds several top-level types that the
        // next lines collect.
        JavaSources src = JavaSources.parse("""
                class C { int m(Box b) { return switch (b) { case Box(Circle(Red r)) -> 1; case Box(Square q) -> 2; }; } }
                sealed interface Shape permits Circle, Square { }
                sealed interface Color permits Red, Blue { }
                record Circle(Color c) implements Shape { }
                record Square() implements Shape { }
                record Red() implements Color { }
                record Blue() implements Color { }
                record Box(Shape s) { }
                """);
        Map<String, ClassTree> types = new HashMap<>();
        // Maps each top-level type's simple name to its tree; every declaration here is a class,
        // interface or record, so the cast holds.
        src.unit().getTypeDecls().forEach(t -> types.put(((ClassTree) t).getSimpleName().toString(), (ClassTree) t));
        // Hierarchies are built only for the two sealed interfaces, Shape and Color.
        Map<String, SealedHierarchy> hierarchies = Map.of(
                "Shape", new SealedTypeAnalysisPipeline().analyze(types.get("Shape"), types),
                "Color", new SealedTypeAnalysisPipeline().analyze(types.get("Color"), types));
        SwitchExpressionTree sw = (SwitchExpressionTree) ((ReturnTree) src.method("m").getBody().getStatements().get(0))
                .getExpression();
        // Record patterns are keyed by case index, so 0 is Box(Circle(Red r)) and 1 is Box(Square
        // q).
        Map<Integer, RecordPatternInfo> cases = new PatternSwitchAnalysisPipeline().analyze(sw).recordPatterns();
        ComponentExhaustivenessEncoder.ComponentExhaustivenessResult result = new ComponentExhaustivenessEncoder()
                .check("Box", List.of(cases.get(0), cases.get(1)), List.of(true, true), null, hierarchies);
        // Box(Circle(Blue)) matches no case, so Box(Circle) stays uncovered and the VC is SAT.
        assertEquals(List.of("Box(Circle)"), result.missingCases());
        assertEquals(Status.SATISFIABLE, check(result.smtEncoding()), result.smtEncoding());
    }
}
