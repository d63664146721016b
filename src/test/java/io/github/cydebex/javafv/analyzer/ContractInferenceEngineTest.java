/*
 * Checks that a type test with a fallback path, either an else arm or the false branch of a
 * conditional expression, yields no precondition, because each method returns 0 for a non-String
 * argument instead of failing.
 */
package io.github.cydebex.javafv.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.cydebex.javafv.JavaSources;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Preconditions the contract inference engine reads from method bodies.
 */
class ContractInferenceEngineTest {

    @Test
    void typeTestWithAnElseArmIsNoPrecondition() {
        JavaSources src = JavaSources.parse("""
                class C {
                    int len(Object o) { if (o instanceof String s) { return s.length(); } else { return 0; } }
                    int size(Object o) { return o instanceof String s ? s.length() : 0; }
                }
                """);
        ContractInferenceEngine engine = new ContractInferenceEngine();
        assertEquals(List.of(), engine.inferPreconditions(src.method("len"), src.context()));
        assertEquals(List.of(), engine.inferPreconditions(src.method("size"), src.context()));
    }
}
