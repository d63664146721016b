/*
 * Supplies analyzers through the AnalysisPipelineFactory interface, where each create method
 * builds a new NullSafetyAnalyzer, RangeAnalyzer or ContractInferenceEngine with its no-argument
 * constructor.
 */
package io.github.cydebex.javafv.lsp.analysis;

import io.github.cydebex.javafv.analyzer.ContractInferenceEngine;
import io.github.cydebex.javafv.analyzer.NullSafetyAnalyzer;
import io.github.cydebex.javafv.analyzer.RangeAnalyzer;

/**
 * Default implementation of AnalysisPipelineFactory that instantiates real analyzer components.
 */
public final class DefaultAnalysisPipelineFactory implements AnalysisPipelineFactory {

    @Override
    public NullSafetyAnalyzer createNullSafetyAnalyzer() {
        return new NullSafetyAnalyzer();
    }

    @Override
    public RangeAnalyzer createRangeAnalyzer() {
        return new RangeAnalyzer();
    }

    @Override
    public ContractInferenceEngine createContractInferenceEngine() {
        // Like the other two methods, this builds a new engine on every call and caches nothing,
        // so separate callers never get the same instance.
        return new ContractInferenceEngine();
    }
}
