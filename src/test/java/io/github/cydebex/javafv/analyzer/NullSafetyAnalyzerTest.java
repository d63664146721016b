package io.github.cydebex.javafv.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.MethodTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;
import io.github.cydebex.javafv.lsp.codeaction.NullCheckInsertionAction;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Possible null dereferences, their wording for the LSP quick fix, and the checks that clear them.
 */
class NullSafetyAnalyzerTest {

    /**
     * Each method pins one case. pay checks account but carries on to dereference it. local nulls
     * s on one branch. loop dereferences last before its first assignment. safe clears variables
     * by early return, a while loop, a short-circuit && and a throw. scoped reuses the name h
     * after an inner loop.
     */
    private static final String SOURCE = """
            class C {
                int pay(String account, int n) {
                    if (account == null) {
                        System.out.println("missing");
                    }
                    return account.length() + n;
                }
                int local(boolean b) {
                    String s = "x";
                    if (b) { s = null; }
                    int k = s.length();
                    return k + s.length();
                }
                int loop(String[] items) {
                    String last = null;
                    for (String it : items) { last.trim(); last = it; }
                    return 0;
                }
                int safe(String a, String b, String c) {
                    if (a == null) { return 0; }
                    String d = null;
                    while (d == null) { d = "y"; }
                    int n = b != null && b.isEmpty() ? 1 : 0;
                    if (c == null) throw new IllegalArgumentException();
                    return a.length() + d.length() + n + c.length();
                }
                void scoped(String[] xs) {
                    for (String a : xs) { for (String h : xs) { h.trim(); } String h = null; }
                }
            }""";

    /**
     * A fresh parse each time keeps one method's analysis state out of the next.
     */
    private List<AnalysisDiagnostic> analyze(String method) throws Exception {
        JavaSources src = JavaSources.parse(SOURCE);
        AnalysisContext ctx = src.context();
        MethodTree m = src.method(method);
        return new NullSafetyAnalyzer().analyze(m, ctx);
    }

    @Test
    void parameterCheckedButStillDereferencedGetsQuickFixWording() throws Exception {
        List<AnalysisDiagnostic> found = analyze("pay");
        assertEquals(1, found.size(), found.toString());
        AnalysisDiagnostic d = found.get(0);
        assertEquals(AnalysisDiagnostic.Severity.WARNING, d.getSeverity());
        assertTrue(d.getMessage().contains("'account' must be non-null"), d.getMessage());
        assertTrue(d.getMessage().contains("at line 6"), d.getMessage());
        // The quick fix recovers the parameter name from the message text, so changing this
        // wording breaks the quick fix.
        assertEquals("account", NullCheckInsertionAction.extractParameterName(d.getMessage()));
        // placed on the body's opening line, so the quick fix's guard lands first in the body
        assertEquals(2, d.getLine());
    }

    @Test
    void localNullOnOnePathIsReportedOnceAtTheDereference() throws Exception {
        List<AnalysisDiagnostic> found = analyze("local");
        // the second s.length() follows a dereference that would have thrown
        assertEquals(1, found.size(), found.toString());
        AnalysisDiagnostic d = found.get(0);
        assertEquals(11, d.getLine());
        assertTrue(d.getMessage().contains("'s'") && d.getMessage().contains("assigned null at line 10"), d.getMessage());
        assertFalse(d.getMessage().contains("non-null"), "no parameter guard for a local");
        // A local gets no parameter name, so no null-check quick fix is offered for it.
        assertNull(NullCheckInsertionAction.extractParameterName(d.getMessage()));

        // in a loop, null from before the loop reaches the first round
        assertEquals(1, analyze("loop").size());
    }

    @Test
    void earlyExitsChecksAndReassignmentsClearTheVariable() throws Exception {
        // Expected clear: a returns when null, the loop leaves d only when it is non-null, b is
        // tested before isEmpty, and c throws when null.
        List<AnalysisDiagnostic> found = analyze("safe");
        assertTrue(found.isEmpty(), found.toString());
        // a local that left its scope is not the loop variable of the same name in the next round
        assertTrue(analyze("scoped").isEmpty());
    }
}
