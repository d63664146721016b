package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.MethodTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.smtlib.MemorySafetyAnalysisResult;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrator that coordinates all memory safety analyzers.
 * Provides single entry point for memory safety analysis.
 *
 * <p>This pipeline orchestrates the following analyzers:</p>
 * <ul>
 *   <li>{@link MemorySegmentAnalyzer} - Detects MemorySegment operations</li>
 *   <li>{@link ArenaLifecycleAnalyzer} - Tracks Arena lifetimes</li>
 *   <li>{@link NativeFunctionAnalyzer} - Identifies native calls</li>
 * </ul>
 *
 * <p>Usage example:</p>
 * <pre>{@code
 * MemorySafetyAnalysisPipeline pipeline = new MemorySafetyAnalysisPipeline();
 * AnalysisContext context = ...;
 * MemorySafetyAnalysisResult result = pipeline.analyze(methodTree, context);
 *
 * if (!result.isEmpty()) {
 *     // Method contains memory safety features
 * }
 * }</pre>
 *
 * @see MemorySegmentAnalyzer for MemorySegment operation detection
 * @see ArenaLifecycleAnalyzer for Arena lifetime tracking
 * @see NativeFunctionAnalyzer for native call detection
 * @see MemorySafetyAnalysisResult for the aggregated result
 */
public final class MemorySafetyAnalysisPipeline {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(MemorySafetyAnalysisPipeline.class);

    private final MemorySegmentAnalyzer segmentAnalyzer;
    /**
     * Each analyzer is kept for the pipeline's lifetime and reused for every method analyzed.
     */
    private final ArenaLifecycleAnalyzer arenaAnalyzer;
    private final NativeFunctionAnalyzer nativeAnalyzer;

    /**
     * Creates MemorySafetyAnalysisPipeline with default analyzers.
     */
    public MemorySafetyAnalysisPipeline() {
        // The default analyzers are built fresh for each pipeline, so pipelines share none of
        // them.
        this(
            new MemorySegmentAnalyzer(),
            new ArenaLifecycleAnalyzer(),
            new NativeFunctionAnalyzer()
        );
    }

    /**
     * Creates MemorySafetyAnalysisPipeline with custom analyzers.
     *
     * @param segmentAnalyzer custom MemorySegment analyzer
     * @param arenaAnalyzer custom Arena lifecycle analyzer
     * @param nativeAnalyzer custom native function analyzer
     * @throws NullPointerException if any parameter is null
     */
    public MemorySafetyAnalysisPipeline(
            @NonNull MemorySegmentAnalyzer segmentAnalyzer,
            @NonNull ArenaLifecycleAnalyzer arenaAnalyzer,
            @NonNull NativeFunctionAnalyzer nativeAnalyzer) {
        this.segmentAnalyzer = Objects.requireNonNull(segmentAnalyzer,
            "segmentAnalyzer must not be null");
        this.arenaAnalyzer = Objects.requireNonNull(arenaAnalyzer,
            "arenaAnalyzer must not be null");
        this.nativeAnalyzer = Objects.requireNonNull(nativeAnalyzer,
            "nativeAnalyzer must not be null");
    }

    /**
     * Analyze a method for all memory safety features.
     *
     * <p>Orchestrates three analysis passes:</p>
     * <ol>
     *   <li>MemorySegment operation detection</li>
     *   <li>Arena lifetime tracking</li>
     *   <li>Native function call detection</li>
     * </ol>
     *
     * @param method the method to analyze
     * @param context the analysis context
     * @return aggregated memory safety analysis result
     * @throws NullPointerException if method or context is null
     */
    public @NonNull MemorySafetyAnalysisResult analyze(
            @NonNull MethodTree method,
            @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.debug("Analyzing memory safety for method: {}", method.getName());

        // Phase 1: Detect MemorySegment operations
        MemorySegmentInfo segmentInfo = segmentAnalyzer.analyze(method, context);

        // Phase 2: Track Arena lifecycles
        ArenaLifecycleInfo arenaInfo = arenaAnalyzer.analyze(method, context);

        // Phase 3: Identify native function calls
        NativeFunctionInfo nativeInfo = nativeAnalyzer.analyze(method, context);

        // Aggregate results
        MemorySafetyAnalysisResult result = new MemorySafetyAnalysisResult(
            segmentInfo,
            arenaInfo,
            nativeInfo
        );

        // Log summary if memory safety features were detected
        if (!result.isEmpty()) {
            LOGGER.info(
                "Memory safety features detected in method '{}': " +
                "segments={}, arenas={}, native={}",
                method.getName(),
                !segmentInfo.isEmpty(),
                !arenaInfo.isEmpty(),
                !nativeInfo.isEmpty());
        } else {
            LOGGER.debug("No memory safety features in method '{}'", method.getName());
        }

        return result;
    }

    /**
     * Get empty result for methods with no memory safety features.
     *
     * @return empty memory safety analysis result
     */
    public static @NonNull MemorySafetyAnalysisResult empty() {
        // This hands back MemorySafetyAnalysisResult.empty() and needs no pipeline instance.
        return MemorySafetyAnalysisResult.empty();
    }
}
