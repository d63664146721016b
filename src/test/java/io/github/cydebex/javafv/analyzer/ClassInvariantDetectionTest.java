/*
 * Feeds small classes to InvariantAnalyzer and checks the instance invariants it derives from
 * field initializers, guards in constructors and setters, and final fields. It also tests the
 * lower-level pieces on their own. FieldAssignmentCollector should find every write to one named
 * field, and FieldBoundsDetector should turn each written expression into an Interval. parse
 * compiles a fresh source on each call and leaves its context in ctx for the analyzer calls that
 * follow.
 */
package io.github.cydebex.javafv.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MethodTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Field bounds, field relationships and constructor invariants, on their own and through InvariantAnalyzer.
 */
class ClassInvariantDetectionTest {

    /**
     * This is replaced on every parse, so each analyzer call must follow the parse of the class it
     * is given.
     */
    private AnalysisContext ctx;

    /**
     * Returns the class tree from JavaSources.cls() and sets ctx to the matching context.
     */
    private ClassTree parse(String source) {
        JavaSources src = JavaSources.analyze(source);
        ctx = src.context();
        return src.cls();
    }

    @Test
    void guardedFieldsGiveBoundsRelationshipsAndFinalFieldInvariants() throws Exception {
        ClassTree cls = parse("""
                import java.util.*;
                public class Buffer {
                    private final int capacity;
                    private final List<String> items = new ArrayList<>();
                    private int size;
                    private int level = 5;
                    private String name;
                    public Buffer(int capacity, String name) {
                        if (capacity <= 0) throw new IllegalArgumentException();
                        if (name == null) throw new NullPointerException();
                        this.capacity = capacity; this.name = name;
                    }
                    public void add(String s) { if (size >= capacity) throw new IllegalStateException(); size++; }
                    public void setLevel(int l) { if (l < 0 || l > 10) throw new IllegalArgumentException(); level = l; }
                    public void rename(String n) { name = Objects.requireNonNull(n); }
                }""");
        // Invariants come back as strings in specification syntax; the Java literal \\null is the
        // text \null.
        List<String> invariants = new InvariantAnalyzer().analyze(cls, ctx).getInstanceInvariants();
        assertTrue(invariants.containsAll(List.of(
                "this.size >= 0",                          // default 0, only incremented
                "this.level >= 0 && this.level <= 10",     // initializer 5 joined with the setter guard
                "this.name != \\null",                     // every store is null-checked
                "this.size < this.capacity",               // negated guard
                "this.capacity >= 1",                      // final, guarded in the constructor
                "this.items != \\null")), invariants.toString());
        // Requiring exactly six fails the test if the analyzer adds any invariant beyond the
        // listed ones.
        assertEquals(6, invariants.size(), invariants.toString());
    }

    @Test
    void unguardedOrDecrementedFieldsGiveNothing() throws Exception {
        // Every field here is written with an unknown value, decremented or set to null, so no
        // invariant can hold.
        ClassTree cls = parse("""
                public class Account {
                    private int balance;
                    private int count = 0;
                    private String owner;
                    public void set(int b) { balance = b; }
                    public void undo() { count--; }
                    public void clear() { owner = null; }
                    public void setOwner(String o) { owner = o; }
                }""");
        // balance: default 0 but set to an unknown value; count: decremented; owner: never non-null for sure
        assertFalse(new InvariantAnalyzer().analyze(cls, ctx).hasInvariants());
    }

    @Test
    void evaluatorAndCollectorFeedThePreservationCheck() throws Exception {
        // In m, the guard throws when p > 7, so p <= 7 afterwards. The field f is then written
        // four ways: plain, this-qualified, compound and increment. In shadow, f is a parameter
        // that hides the field.
        ClassTree cls = parse("""
                class C {
                    int f;
                    void m(int p, int f2) { if (p > 7) throw new RuntimeException(); f = p; this.f = -3; f += 2; f++; }
                    void shadow(int f) { f = 99; }
                }""");
        // Members are picked by position: index 2 is m and index 3 is shadow, so adding or
        // reordering members in the source shifts these.
        MethodTree m = (MethodTree) cls.getMembers().get(2);
        FieldAssignmentCollector collector = new FieldAssignmentCollector("f");
        collector.scan(m, null);
        List<ExpressionTree> writes = collector.getAssignments();
        // Four writes are expected, one for each form in m, in source order.
        assertEquals(4, writes.size());
        FieldBoundsDetector detector = new FieldBoundsDetector();
        // For f = p after the guard, p > 7 has thrown, so p lies in (Long.MIN_VALUE, 7].
        assertEquals(Interval.of(Long.MIN_VALUE, 7), detector.evaluateExpression(writes.get(0), ctx));
        assertEquals(Interval.constant(-3), detector.evaluateExpression(writes.get(1), ctx));
        // The third write, f += 2, is expected to have no bound.
        assertEquals(Interval.unbounded(), detector.evaluateExpression(writes.get(2), ctx));

        // Assigning the parameter f in shadow must not count as a write to the field f.
        FieldAssignmentCollector shadowed = new FieldAssignmentCollector("f");
        shadowed.scan(cls.getMembers().get(3), null);
        assertTrue(shadowed.getAssignments().isEmpty());
    }
}
