package io.github.cydebex.javafv.lsp.hover;

import io.github.cydebex.javafv.analyzer.MethodSummary;

import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Renders the inferred contract of a method as Markdown for hover.
 *
 * <p>The heading is the method key (name and simple parameter types). Below it come one line per
 * {@code requires} clause (preconditions), {@code ensures} clause and {@code assigns} clause
 * (postconditions), and a {@code modifies} line listing the fields the method may change. A method
 * without any of these reads "no inferred contracts".
 */
public final class ContractFormatter {

    /**
     * Formats the contract of one method.
     *
     * @param methodKey the method key, e.g. {@code abs(int)}
     * @param summary the method's summary
     * @return the Markdown text
     */
    public String format(String methodKey, MethodSummary summary) {
        Objects.requireNonNull(methodKey, "methodKey must not be null");
        Objects.requireNonNull(summary, "summary must not be null");
        // Example: key abs(int) with one requires clause x != 0 renders "**abs(int)**", a blank
        // line, then "- `requires x != 0`".
        StringBuilder sb = new StringBuilder("**").append(methodKey).append("**\n\n");
        int lines = 0;
        lines += appendClauses(sb, "requires", summary.getPreconditions().getRequiresClauses());
        lines += appendClauses(sb, "ensures", summary.getPostconditions().getEnsuresClauses());
        lines += appendClauses(sb, "assigns", summary.getPostconditions().getAssignsClauses());
        if (!summary.getModifiedFields().isEmpty()) {
            // The TreeSet sorts the field names and drops duplicates, so the line is the same on
            // every run.
            sb.append("- `modifies ").append(String.join(", ", new TreeSet<>(summary.getModifiedFields())))
                    .append("`\n");
            lines++;
        }
        // lines counts every emitted bullet. The placeholder appears only when all three clause
        // lists and the field set are empty.
        if (lines == 0) {
            sb.append("_no inferred contracts_\n");
        }
        return sb.toString();
    }

    private static int appendClauses(StringBuilder sb, String keyword, List<String> clauses) {
        for (String clause : clauses) {
            sb.append("- `").append(keyword).append(' ').append(clause).append("`\n");
        }
        // Clauses keep their list order; an empty list adds nothing and returns 0.
        return clauses.size();
    }
}
