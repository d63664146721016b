package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ClassTree;

import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipeline that wires {@link SealedHierarchyCollector} to build a {@link SealedHierarchy}.
 *
 * <p>Entry point for the sealed type analysis pipeline, handling the full analysis
 * of a sealed class hierarchy.</p>
 */
public final class SealedTypeAnalysisPipeline {

    private static final Logger LOGGER = LoggerFactory.getLogger(SealedTypeAnalysisPipeline.class);

    private final SealedHierarchyCollector collector;

    public SealedTypeAnalysisPipeline() {
        this.collector = new SealedHierarchyCollector();
    }

    public @NonNull SealedHierarchy analyze(
            @NonNull ClassTree sealedClass,
            @NonNull Map<String, ClassTree> peerTypes) {
        Objects.requireNonNull(sealedClass, "sealedClass");
        Objects.requireNonNull(peerTypes, "peerTypes");

        String typeName = sealedClass.getSimpleName().toString();
        LOGGER.debug("Analyzing sealed type: {}", typeName);

        // The collector does all the work; this class only adds logging around it.
        SealedHierarchy hierarchy = collector.collect(sealedClass, peerTypes);

        LOGGER.debug("Sealed type '{}': {} subtypes, kind={}",
                typeName, hierarchy.permittedSubtypes().size(), hierarchy.hierarchyKind());

        return hierarchy;
    }
}
