package io.github.cydebex.javafv.e2e;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.cydebex.javafv.verification.VerificationUnit;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Witness text for a violation and for a correctness verdict, in both formats.
 */
class WitnessGeneratorTest {

    @Test
    void writesViolationAndCorrectnessWitnesses() {
        // An empty unit keeps the correctness witness free of invariants, which the last assertion
        // relies on.
        VerificationUnit unit = VerificationUnit.empty("Demo.java");
        Path source = Path.of("src", "Demo.java");
        WitnessGenerator.ViolationInfo violation = new WitnessGenerator.ViolationInfo(7, "division by zero");

        // The no-argument constructor produces the YAML form, which starts with a
        // violation_sequence entry.
        String yaml = new WitnessGenerator().generateViolationWitness(unit, source, violation);
        assertTrue(yaml.startsWith("- entry_type: violation_sequence\n"), yaml);
        assertTrue(yaml.contains("input_files:\n      - \"Demo.java\"\n"), yaml);
        assertTrue(yaml.contains("file_name: \"Demo.java\"\n                line: 7\n              action: target"), yaml);

        // In GraphML, the violation becomes a single edge from the entry node to the violation
        // node, carrying the line as startline.
        String graphml = new WitnessGenerator(WitnessFormat.GRAPHML).generateViolationWitness(unit, source, violation);
        assertTrue(graphml.contains("<edge source=\"entry\" target=\"violation\">\n      <data key=\"startline\">7</data>"),
                graphml);

        String correct = new WitnessGenerator().generateCorrectnessWitness(unit, source);
        // For the empty unit, the invariant set holds an empty content list.
        assertTrue(correct.startsWith("- entry_type: invariant_set\n") && correct.contains("content: []"), correct);
    }
}
