package io.github.cydebex.javafv.lsp.analysis;

/**
 * Abstraction over the analysis pipeline.
 *
 * <p>This interface defines the contract for running tiered static analysis
 * on Java source files.
 *
 * <p>The pipeline runs analysis tiers in order (SYNTAX_ONLY, FAST_SMT, FULL)
 * up to the specified maximum tier.
 *
 * @see TieredAnalysisResult
 * @see AnalysisTier
 */
public interface AnalysisPipeline {

    /**
     * Runs analysis on the configured source file, up to the specified maximum tier.
     *
     * <p>The pipeline executes tiers in order, starting from SYNTAX_ONLY and
     * building up to the specified maxTier. Each tier's results are included
     * in the returned TieredAnalysisResult.
     *
     * @param maxTier the highest analysis tier to execute (inclusive)
     * @return the complete analysis result
     */
    TieredAnalysisResult run(AnalysisTier maxTier);
}
