/*
 * Checks the SMT-LIB text that SmtLibSort and SmtLibTerm print, and the sorts that
 * SmtLibBuilder.mkSelect gives. Nested array sorts and bit-vector sorts print in standard
 * parenthesized form. Function terms print recursively, and a function with no arguments prints as
 * its bare name. Negative numeric constants print as unary minus while keeping their raw name.
 */
package io.github.cydebex.javafv.smtlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** SMT-LIB text printed by {@link SmtLibSort} and {@link SmtLibTerm}. */
class SmtLibTermTest {

    @Test
    void arraySortTextIsParsedBackBySelect() {
        SmtLibSort matrix = SmtLibSort.array(SmtLibSort.INT, SmtLibSort.array(SmtLibSort.INT, SmtLibSort.BOOL));
        assertEquals("(Array Int (Array Int Bool))", matrix.toSmtLib());
        assertEquals("(_ BitVec 32)", SmtLibSort.bitvec(32).toSmtLib());

        // Selecting from the Int-to-(Int-to-Bool) matrix removes one array layer and leaves (Array
        // Int Bool).
        SmtLibTerm row = new SmtLibBuilder().mkSelect(
            SmtLibTerm.variable("m", matrix), SmtLibTerm.variable("i", SmtLibSort.INT));
        assertEquals(SmtLibSort.array(SmtLibSort.INT, SmtLibSort.BOOL), row.getSort());
        // The result sort comes from the array's element sort alone. Here the index argument is
        // row itself, and the result is still the shared BOOL instance.
        assertSame(SmtLibSort.BOOL, new SmtLibBuilder().mkSelect(row, row).getSort());
    }

    @Test
    void nestedFunctionTermAndZeroArityCall() {
        SmtLibTerm x = SmtLibTerm.variable("x", SmtLibSort.INT);
        SmtLibTerm a = SmtLibTerm.variable("a", SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT));
        // size is given no arguments, so it prints as "size" and not "(size)".
        SmtLibTerm body = SmtLibTerm.function("=>", SmtLibSort.BOOL,
            SmtLibTerm.function(">", SmtLibSort.BOOL, x, SmtLibTerm.constant("0", SmtLibSort.INT)),
            SmtLibTerm.function("=", SmtLibSort.BOOL,
                SmtLibTerm.function("select", SmtLibSort.INT, a, x),
                SmtLibTerm.function("size", SmtLibSort.INT)));

        assertEquals("(=> (> x 0) (= (select a x) size))", body.toSmtLib());
        assertEquals("=>", body.getName());
        assertEquals(2, body.getArguments().size());
    }

    @Test
    void negativeConstantPrintsAsUnaryMinus() {
        SmtLibTerm minusOne = SmtLibTerm.constant("-1", SmtLibSort.INT);
        // SMT-LIB numerals carry no sign, so "-1" prints as "(- 1)", while getName still returns
        // the raw "-1".
        assertEquals("(- 1)", minusOne.toSmtLib());
        assertEquals("-1", minusOne.getName());
        assertEquals("(- 2.5)", SmtLibTerm.constant("-2.5", SmtLibSort.REAL).toSmtLib());
        assertEquals("(+ x (- 1))", SmtLibTerm.function("+", SmtLibSort.INT,
            SmtLibTerm.variable("x", SmtLibSort.INT), minusOne).toSmtLib());
        // A hex bit-vector literal starts with '#', not '-', so it prints unchanged.
        assertEquals("#xFF", SmtLibTerm.constant("#xFF", SmtLibSort.bitvec(8)).toSmtLib());
    }
}
