package io.github.cydebex.javafv.lsp.hover;

import io.github.cydebex.javafv.analyzer.concurrency.GuardedByContract;

import java.util.Objects;

/**
 * Renders the lock information inferred for a field as Markdown for hover: the field key, the
 * suggested {@code @GuardedBy} lock, whether every access holds it, and the confidence.
 */
public final class FieldInfoFormatter {

    /**
     * Formats one inferred {@code @GuardedBy} contract.
     *
     * @param contract the contract
     * @return the Markdown text
     */
    public String format(GuardedByContract contract) {
        Objects.requireNonNull(contract, "contract must not be null");
        // The lock expression is inserted verbatim between the quotes, and the confidence is
        // printed in its default string form.
        return "**" + contract.fieldKey() + "**\n\n"
                + "- `@GuardedBy(\"" + contract.guardLockExpression() + "\")`\n"
                + "- consistently guarded: " + (contract.isConsistentlyGuarded() ? "yes" : "no") + "\n"
                + "- confidence: " + contract.confidence() + "\n";
    }
}
