package io.github.cydebex.javafv.verification;

import io.github.cydebex.javafv.smtlib.SmtLibTerm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines verification conditions (VCs) from multiple phases into a single list.
 * <p>
 * <strong>Architecture:</strong>
 * The VCCombiner collects VCs from all given phase results into one list,
 * to be treated as a conjunction (AND): ALL conditions from ALL phases
 * must hold for verification to succeed.
 * <p>
 * <strong>VC Combination Strategy: Conservative AND</strong>
 * <pre>
 * Phase 1 VCs: [vc1a, vc1b]
 * Phase 2 VCs: [vc2a]
 * Phase 3 VCs: [vc3a, vc3b, vc3c]
 *
 * Combined VCs: vc1a AND vc1b AND vc2a AND vc3a AND vc3b AND vc3c
 * </pre>
 * <p>
 * <strong>Deduplication:</strong>
 * VCs with identical SMT-LIB representations are deduplicated to avoid
 * redundant solver queries. Uses LinkedHashMap to preserve insertion order.
 * <p>
 * <strong>Thread Safety:</strong>
 * This class is stateless and thread-safe.
 *
 * @see PhaseResult
 * @see SmtLibTerm
 */
public final class VCCombiner {

    private static final Logger LOGGER = LoggerFactory.getLogger(VCCombiner.class);

    /**
     * Creates a new VC combiner.
     * <p>
     * <strong>Design por Contrato:</strong>
     * <pre>
     * POSTCONDITIONS:
     *   - Returns a non-null VCCombiner
     *   - VCCombiner is ready to combine VCs
     * </pre>
     *
     * @return a new VC combiner, never null
     */
    public static @NonNull VCCombiner create() {
        return new VCCombiner();
    }

    /**
     * Combines VCs from all phase results into a single list.
     * <p>
     * <strong>Design por Contrato:</strong>
     * <pre>
     * PRECONDITIONS:
     *   - phaseResults must not be null
     *   - all phase results must be non-null
     *
     * POSTCONDITIONS:
     *   - Returns an immutable list of combined VCs
     *   - Duplicate VCs (same SMT-LIB) are removed
     *   - Order is preserved (first occurrence wins)
     * </pre>
     *
     * @param phaseResults all phase results to combine, must not be null
     * @return combined list of unique VCs, never null
     * @throws NullPointerException if phaseResults or any result is null
     */
    public @NonNull List<SmtLibTerm> combineVCs(
            final @NonNull List<PhaseResult> phaseResults) {
        Objects.requireNonNull(phaseResults, "phaseResults must not be null");

        final Map<String, SmtLibTerm> uniqueVCs = new LinkedHashMap<>();
        int totalVCs = 0;
        int duplicates = 0;

        for (final PhaseResult result : phaseResults) {
            // A null PhaseResult in the list throws NullPointerException here when vcs() is called
            // on it.
            for (final SmtLibTerm vc : result.vcs()) {
                totalVCs++;
                final String smtLib = vc.toSmtLib();

                // The key is the rendered SMT-LIB text, so two terms that print the same are
                // treated as one even if they are distinct objects, and the first one seen is
                // kept.
                if (!uniqueVCs.containsKey(smtLib)) {
                    uniqueVCs.put(smtLib, vc);
                } else {
                    duplicates++;
                    LOGGER.debug("Deduplicated VC from phase {}: {}",
                        result.phaseName(), truncateSmtLib(smtLib, 50));
                }
            }
        }

        LOGGER.debug("Combined {} VCs from {} phases: {} unique, {} duplicates removed",
            totalVCs, phaseResults.size(), uniqueVCs.size(), duplicates);

        // LinkedHashMap values come out in first-insertion order; for the example in the class
        // comment that is vc1a, vc1b, vc2a, vc3a, vc3b, vc3c.
        return List.copyOf(uniqueVCs.values());
    }

    /**
     * Combines VCs from phase results, preserving metadata for each VC.
     * <p>
     * <strong>Design por Contrato:</strong>
     * <pre>
     * PRECONDITIONS:
     *   - phaseResults must not be null
     *   - defaultLocation must not be null
     *
     * POSTCONDITIONS:
     *   - Returns an immutable list of VCWithMetadata instances
     *   - Each VC has metadata linking it to its source phase
     *   - Duplicate VCs (same SMT-LIB) are removed
     * </pre>
     *
     * @param phaseResults all phase results to combine, must not be null
     * @param defaultLocation default source location for VCs without explicit location
     * @return combined list of VCs with metadata, never null
     * @throws NullPointerException if phaseResults or defaultLocation is null
     */
    public @NonNull List<VCWithMetadata> combineWithMetadata(
            final @NonNull List<PhaseResult> phaseResults,
            final @NonNull SourceLocation defaultLocation) {
        Objects.requireNonNull(phaseResults, "phaseResults must not be null");
        Objects.requireNonNull(defaultLocation, "defaultLocation must not be null");

        final Map<String, VCWithMetadata> uniqueVCs = new LinkedHashMap<>();
        int totalVCs = 0;
        int duplicates = 0;

        for (final PhaseResult result : phaseResults) {
            // The index restarts at zero for each phase and is raised before use, so a phase's VCs
            // become PREFIX-01, PREFIX-02 and so on.
            int vcIndex = 0;
            for (final SmtLibTerm vc : result.vcs()) {
                totalVCs++;
                // The index counts duplicates too, so if a phase's second VC is a duplicate, its
                // third unique VC is still numbered -03.
                vcIndex++;
                final String smtLib = vc.toSmtLib();

                if (!uniqueVCs.containsKey(smtLib)) {
                    // Create requirement ID from phase prefix and index
                    final String requirementId = extractRequirementId(result, vcIndex);

                    final VCWithMetadata vcMeta = new VCWithMetadata(
                        vc,
                        defaultLocation,
                        result.phaseName(),
                        requirementId,
                        null, // not available at combiner level
                        0L    // not available at combiner level
                    );
                    uniqueVCs.put(smtLib, vcMeta);
                } else {
                    duplicates++;
                    LOGGER.debug("Deduplicated VC from phase {} (req {}): {}",
                        result.phaseName(), extractRequirementId(result, vcIndex),
                        truncateSmtLib(smtLib, 50));
                }
            }
        }

        LOGGER.debug("Combined {} VCs with metadata: {} unique, {} duplicates removed",
            totalVCs, uniqueVCs.size(), duplicates);

        return List.copyOf(uniqueVCs.values());
    }

    /**
     * Extracts a requirement ID from the phase result and VC index.
     *
     * @param result the phase result
     * @param vcIndex the VC index (1-based)
     * @return requirement ID in format "PREFIX-NN"
     */
    private @NonNull String extractRequirementId(@NonNull final PhaseResult result, final int vcIndex) {
        // %02d pads to two digits but does not cap, so index 7 gives "-07" and index 123 gives
        // "-123".
        return String.format("%s-%02d", result.requirementPrefix(), vcIndex);
    }

    /**
     * Truncates SMT-LIB string for logging.
     *
     * @param smtLib SMT-LIB string
     * @param maxLength maximum length
     * @return truncated string with ellipsis if needed
     */
    private static String truncateSmtLib(final String smtLib, final int maxLength) {
        if (smtLib.length() <= maxLength) {
            return smtLib;
        }
        // The cut keeps room for the ellipsis: with maxLength 50 the result is 47 characters plus
        // "...", exactly 50; maxLength below 3 would make substring throw.
        return smtLib.substring(0, maxLength - 3) + "...";
    }

    @Override
    public String toString() {
        return "VCCombiner{strategy=ConservativeAND,deduplication=SMT-LIB}";
    }
}
