/*
 * Checks that SmtLibFile counts only real assert commands in a script. Text in a comment does not
 * count, and neither do identifiers or commands that merely begin with "assert". A semicolon
 * inside a string literal does not start a comment.
 */
package io.github.cydebex.javafv.smtlib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Assertion counting of {@link SmtLibFile} over scripts from {@link SmtLibBuilder}. */
class SmtLibFileTest {

    /**
     * Only the content matters to the count. The method and class names passed to the builder are
     * placeholders.
     */
    private static int count(String script) {
        return SmtLibFile.builder("m", "C").setContent(script).build().getAssertionCount();
    }

    @Test
    void countsAssertCommandsOfABuiltScript() {
        // The script has a comment containing "(assert false)", a plain assert and a named assert,
        // so the expected count is 2.
        SmtLibBuilder b = new SmtLibBuilder().setLogic("QF_LIA");
        SmtLibTerm x = SmtLibTerm.variable("x", SmtLibSort.INT);
        b.declareConst("x", SmtLibSort.INT)
            .comment("(assert false) in a comment is not a command")
            .addAssert(b.mkGt(x, SmtLibTerm.constant("0", SmtLibSort.INT)))
            .assertNamed("vc_goal", b.mkNot(b.mkGe(x, SmtLibTerm.constant("-1", SmtLibSort.INT))))
            .checkSat();

        assertEquals(2, count(b.build()));
    }

    @Test
    void ignoresLookalikes() {
        assertEquals(0, count(""));
        // "assertion" is a symbol, "assert-soft" is a different command, and the last line is a
        // comment, so all three give 0.
        assertEquals(0, count("(declare-fun assertion () Int)\n(assert-soft x)\n; (assert x)\n"));
        // The semicolon sits inside a quoted echo string, so the assert after it still counts,
        // even with its body on the next line.
        assertEquals(1, count("(echo \"; not a comment\") (assert\n  true)"));
    }
}
