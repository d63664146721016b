package io.github.cydebex.javafv.lsp.analysis;

import io.github.cydebex.javafv.analyzer.ContractInferenceEngine;
import io.github.cydebex.javafv.analyzer.NullSafetyAnalyzer;
import io.github.cydebex.javafv.analyzer.RangeAnalyzer;

/**
 * Factory for creating analyzer instances per analysis run.
 *
 * @see NullSafetyAnalyzer
 * @see RangeAnalyzer
 * @see ContractInferenceEngine
 */
public interface AnalysisPipelineFactory {

    /**
     * Creates a new {@link NullSafetyAnalyzer} for a fresh analysis run.
     *
     * @return a new NullSafetyAnalyzer instance
     */
    NullSafetyAnalyzer createNullSafetyAnalyzer();

    /**
     * Creates a new {@link RangeAnalyzer} for a fresh analysis run.
     *
     * @return a new RangeAnalyzer instance
     */
    RangeAnalyzer createRangeAnalyzer();

    /**
     * Creates a new {@link ContractInferenceEngine} for a fresh analysis run.
     *
     * @return a new ContractInferenceEngine instance
     */
    ContractInferenceEngine createContractInferenceEngine();
}
