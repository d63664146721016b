package io.github.cydebex.javafv.lsp.codelens;

/**
 * Verification status for a specific method in the analyzed document.
 *
 * <p>Each status carries a {@link #codeLensTitle} string that is displayed as the
 * {@link org.eclipse.lsp4j.Command#getTitle()} of the corresponding {@link org.eclipse.lsp4j.CodeLens}.
 *
 * @see CodeLensProvider
 * @see VerificationStatusResolver
 */
public enum VerificationStatus {

    /** SMT-tier analysis completed without an ERROR-severity diagnostic for the method. */
    PROVEN("Java FV: Proven"),

    /** Method failed contract verification with at least one ERROR-severity diagnostic. */
    FAILED("Java FV: Failed"),

    /** Analysis has not yet reached the SMT tiers. */
    UNKNOWN("Java FV: Unknown"),

    /** Method is not tracked in {@link io.github.cydebex.javafv.lsp.analysis.TieredAnalysisResult#methodSummaries()}, or only syntax analysis ran. */
    NOT_ANALYZED("Java FV: Not Analyzed");

    /** The title displayed in the code lens above the method. */
    private final String codeLensTitle;

    VerificationStatus(final String codeLensTitle) {
        this.codeLensTitle = codeLensTitle;
    }

    /**
     * Returns the human-readable title to display as the code-lens command title.
     *
     * @return a non-null, non-empty string such as {@code "Java FV: Proven"}
     */
    public String toCodeLensTitle() {
        return codeLensTitle;
    }
}
