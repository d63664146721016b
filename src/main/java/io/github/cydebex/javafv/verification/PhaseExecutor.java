package io.github.cydebex.javafv.verification;

import io.github.cydebex.javafv.analyzer.UncheckedOperationDetector;
import io.github.cydebex.javafv.smtlib.ControlFlowVCGenerator;
import io.github.cydebex.javafv.smtlib.SmtLibTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes individual verification phases with timing and error handling.
 *
 * <p>Single responsibility: Execute one phase and return standardized result.
 *
 * <p>Adapter methods convert existing phase-specific result types to standardized
 * {@link PhaseResult} format.
 *
 * @see PhaseResult for standardized result format
 */
public final class PhaseExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(PhaseExecutor.class);

    /**
     * Result of executing a verification phase.
     *
     * <p>Internal representation before adapting to {@link PhaseResult}.</p>
     *
     * @param vcs generated verification conditions
     * @param warnings generated warnings
     */
    public record PhaseOutput(
        @NonNull List<SmtLibTerm> vcs,
        @NonNull List<Warning> warnings
    ) {
        /**
         * Creates phase output with validation.
         *
         * @param vcs verification conditions list
         * @param warnings warnings list
         * @throws NullPointerException if any parameter is null
         */
        public PhaseOutput {
            Objects.requireNonNull(vcs, "vcs must not be null");
            Objects.requireNonNull(warnings, "warnings must not be null");
            // Copies detach the output from the lists the adapters build, and List.copyOf rejects
            // null elements with NullPointerException.
            vcs = List.copyOf(vcs);
            warnings = List.copyOf(warnings);
        }

        /**
         * Empty phase output (no VCs, no warnings).
         */
        public static final PhaseOutput EMPTY = new PhaseOutput(List.of(), List.of());

        /**
         * Creates empty phase output.
         *
         * @return empty phase output with no VCs or warnings
         */
        public static @NonNull PhaseOutput empty() {
            return EMPTY;
        }

        /**
         * Creates phase output with only VCs (no warnings).
         *
         * @param vcs verification conditions
         * @return phase output with VCs and empty warnings
         */
        public static @NonNull PhaseOutput ofVCs(@NonNull List<SmtLibTerm> vcs) {
            return new PhaseOutput(vcs, List.of());
        }

        /**
         * Creates phase output with VCs and warnings.
         *
         * @param vcs verification conditions
         * @param warnings warnings
         * @return phase output with VCs and warnings
         */
        public static @NonNull PhaseOutput of(@NonNull List<SmtLibTerm> vcs, @NonNull List<Warning> warnings) {
            return new PhaseOutput(vcs, warnings);
        }
    }

    /**
     * Executes a verification phase with timing and error handling.
     *
     * <p>Measures phase execution time and returns standardized result.
     *
     * @param phaseName human-readable phase name
     * @param requirementPrefix requirement prefix for VC matrix
     * @param phaseSupplier supplier that executes the phase and returns output
     * @return standardized phase result with timing
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull PhaseResult execute(
        @NonNull String phaseName,
        @NonNull String requirementPrefix,
        @NonNull Supplier<PhaseOutput> phaseSupplier
    ) {
        Objects.requireNonNull(phaseName, "phaseName must not be null");
        Objects.requireNonNull(requirementPrefix, "requirementPrefix must not be null");
        Objects.requireNonNull(phaseSupplier, "phaseSupplier must not be null");

        LOGGER.info("Starting phase: {}", phaseName);
        // Wall-clock time; a system clock adjustment during the phase can make the duration
        // negative or too large.
        var startTime = System.currentTimeMillis();

        // Anything the supplier throws passes through untimed and unlogged here; executeSafely is
        // the variant that catches it.
        var output = phaseSupplier.get();

        var endTime = System.currentTimeMillis();
        var durationMs = endTime - startTime;

        // Logs a NullPointerException from output.vcs() if the supplier returned null, since that
        // is not checked.
        LOGGER.info("Completed phase {}: {} VCs, {} warnings in {}ms",
            phaseName, output.vcs().size(), output.warnings().size(), durationMs);

        return new PhaseResult(
            phaseName,
            requirementPrefix,
            output.vcs(),
            output.warnings(),
            durationMs
        );
    }

    /**
     * Executes a phase with error handling and returns result even if exception occurs.
     *
     * <p>If phase throws exception, returns empty result with error warning.</p>
     *
     * @param phaseName human-readable phase name
     * @param requirementPrefix requirement prefix for VC matrix
     * @param phaseSupplier supplier that executes the phase
     * @return standardized phase result (may contain error warning)
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull PhaseResult executeSafely(
        @NonNull String phaseName,
        @NonNull String requirementPrefix,
        @NonNull Supplier<PhaseOutput> phaseSupplier
    ) {
        Objects.requireNonNull(phaseName, "phaseName must not be null");
        Objects.requireNonNull(requirementPrefix, "requirementPrefix must not be null");
        Objects.requireNonNull(phaseSupplier, "phaseSupplier must not be null");

        // Taken before delegating so that a failure still reports how long the phase ran before
        // throwing.
        var startTime = System.currentTimeMillis();

        try {
            return execute(phaseName, requirementPrefix, phaseSupplier);
        } catch (Exception e) {
            var endTime = System.currentTimeMillis();
            var durationMs = endTime - startTime;

            // Passing e as the last argument makes SLF4J log the stack trace as well as the
            // message.
            LOGGER.error("Phase {} failed with exception: {}", phaseName, e.getMessage(), e);

            // Any VCs the phase produced before failing are dropped; the result carries only this
            // single ERROR warning.
            var failureWarning = Warning.of(
                Severity.ERROR,
                String.format("Phase %s failed: %s", phaseName, e.getMessage()),
                SourceLocation.UNKNOWN,
                phaseName
            );

            return new PhaseResult(
                phaseName,
                requirementPrefix,
                List.of(),
                List.of(failureWarning),
                durationMs
            );
        }
    }

    // ===== Adapter Methods for Existing Phase Result Types =====

    /**
     * Adapter for ControlFlowVCGenerator.VerificationConditions.
     *
     * <p>Converts control flow verification conditions to standard format.</p>
     *
     * @param result the control flow result from ControlFlowVCGenerator
     * @return phase output with converted VCs
     */
    public static @NonNull PhaseOutput fromControlFlow(
        ControlFlowVCGenerator.VerificationConditions result
    ) {
        Objects.requireNonNull(result, "result must not be null");

        // Order is fixed: preconditions, path VCs, loop VCs, exception VCs, then postconditions;
        // callers matching VCs by position depend on it.
        var vcs = new ArrayList<SmtLibTerm>();

        // Collect preconditions as VCs
        vcs.addAll(result.preconditions());

        // Collect path VCs
        for (var pathVCs : result.pathConditions().values()) {
            vcs.addAll(pathVCs);
        }

        // Collect loop VCs
        for (var loopVCs : result.loopVCs().values()) {
            // Each loop always contributes exactly three VCs, in the order establish, preserve,
            // use.
            vcs.add(loopVCs.establish());
            vcs.add(loopVCs.preserve());
            vcs.add(loopVCs.use());
        }

        // Collect exception VCs
        for (var exVCs : result.exceptionVCs().values()) {
            vcs.addAll(exVCs.normalPath());
            vcs.addAll(exVCs.exceptionPaths());
            vcs.addAll(exVCs.finallyPath());
        }

        // Add postconditions
        vcs.addAll(result.postconditions());

        LOGGER.debug("Converted ControlFlow result: {} VCs", vcs.size());
        return PhaseOutput.ofVCs(vcs);
    }

    /**
     * Adapter for OOPVCGenerator.MethodVerificationResult.
     *
     * <p>Converts OOP verification result to standard format.</p>
     *
     * @param result the OOP result from OOPVCGenerator
     * @return phase output with converted VCs and warnings
     */
    public static @NonNull PhaseOutput fromOOP(
        OOPVCGenerator.MethodVerificationResult result
    ) {
        Objects.requireNonNull(result, "result must not be null");

        var vcs = new ArrayList<>(result.vcs());
        var warnings = new ArrayList<Warning>();

        // Convert issues to warnings
        for (var issue : result.issues()) {
            warnings.add(Warning.of(
                Severity.WARNING,
                issue,
                SourceLocation.UNKNOWN,
                "OOP"
            ));
        }

        LOGGER.debug("Converted OOP result: {} VCs, {} warnings", vcs.size(), warnings.size());
        return PhaseOutput.of(vcs, warnings);
    }

    /**
     * Adapter for ArrayVCGenerator.ArrayVerificationResult.
     *
     * <p>Converts array verification result to standard format.</p>
     *
     * @param result the array result from ArrayVCGenerator
     * @return phase output with converted VCs
     */
    public static @NonNull PhaseOutput fromArray(
        ArrayVCGenerator.ArrayVerificationResult result
    ) {
        Objects.requireNonNull(result, "result must not be null");

        var vcs = new ArrayList<SmtLibTerm>();

        // Collect all array-related VCs
        vcs.addAll(result.boundsVCs());
        vcs.addAll(result.aliasingVCs());
        vcs.addAll(result.covarianceVCs());
        vcs.addAll(result.allocationVCs());

        var warnings = new ArrayList<Warning>();

        // Convert array violations to warnings/errors
        var severity = result.hasErrors() ? Severity.ERROR : Severity.WARNING;
        for (var warning : result.warnings()) {
            warnings.add(Warning.of(
                severity,
                warning,
                SourceLocation.UNKNOWN,
                "Arrays"
            ));
        }

        LOGGER.debug("Converted Array result: {} VCs, {} warnings", vcs.size(), warnings.size());
        return PhaseOutput.of(vcs, warnings);
    }

    /**
     * Adapter for FunctionalVCGenerator.FunctionalVerificationResult.
     *
     * <p>Converts functional programming verification result to standard format.</p>
     *
     * @param result the functional result from FunctionalVCGenerator
     * @return phase output with converted VCs and warnings
     */
    public static @NonNull PhaseOutput fromFunctional(
        FunctionalVCGenerator.FunctionalVerificationResult result
    ) {
        Objects.requireNonNull(result, "result must not be null");

        var vcs = new ArrayList<>(result.vcs());
        var warnings = new ArrayList<Warning>();

        // Convert warnings
        for (var warning : result.warnings()) {
            warnings.add(Warning.of(
                Severity.WARNING,
                warning,
                SourceLocation.UNKNOWN,
                "Functional"
            ));
        }

        // Convert errors
        for (var error : result.errors()) {
            warnings.add(Warning.of(
                Severity.ERROR,
                error,
                SourceLocation.UNKNOWN,
                "Functional"
            ));
        }

        LOGGER.debug("Converted Functional result: {} VCs, {} warnings", vcs.size(), warnings.size());
        return PhaseOutput.of(vcs, warnings);
    }

    /**
     * Adapter for GenericVCGenerator.GenericVerificationResult.
     *
     * <p>Converts generics verification result to standard format.</p>
     *
     * @param result the generics result from GenericVCGenerator
     * @return phase output with converted VCs and warnings
     */
    public static @NonNull PhaseOutput fromGeneric(
        GenericVCGenerator.GenericVerificationResult result
    ) {
        Objects.requireNonNull(result, "result must not be null");

        var vcs = new ArrayList<>(result.verificationConditions());
        var warnings = new ArrayList<Warning>();

        // Convert issues
        for (var issue : result.issues()) {
            // Each issue keeps its own severity, unlike the array adapter which applies one
            // severity to all.
            var severity = mapGenericSeverity(issue.severity());
            warnings.add(Warning.of(
                severity,
                issue.message(),
                SourceLocation.UNKNOWN,
                "Generics"
            ));
        }

        LOGGER.debug("Converted Generic result: {} VCs, {} warnings", vcs.size(), warnings.size());
        return PhaseOutput.of(vcs, warnings);
    }

    /**
     * Adapter for GapFeaturesVCGenerator.GapFeaturesVerificationResult.
     *
     * <p>Converts gap features verification result to standard format.</p>
     *
     * @param result the gap features result from GapFeaturesVCGenerator
     * @return phase output with converted VCs and warnings
     */
    public static @NonNull PhaseOutput fromGapFeatures(
        GapFeaturesVCGenerator.GapFeaturesVerificationResult result
    ) {
        Objects.requireNonNull(result, "result must not be null");

        var vcs = new ArrayList<>(result.allVCs());
        var warnings = new ArrayList<Warning>();

        // Convert issues
        for (var issue : result.issues()) {
            var severity = mapGapFeaturesSeverity(issue.severity());
            warnings.add(Warning.of(
                severity,
                issue.message(),
                SourceLocation.UNKNOWN,
                "GapFeatures"
            ));
        }

        LOGGER.debug("Converted GapFeatures result: {} VCs, {} warnings", vcs.size(), warnings.size());
        return PhaseOutput.of(vcs, warnings);
    }

    // ===== Helper Methods =====

    private static Severity mapGenericSeverity(UncheckedOperationDetector.Severity severity) {
        // The switch has no default, so a new constant in the source enum fails compilation here
        // rather than being mapped silently.
        return switch (severity) {
            case ERROR -> Severity.ERROR;
            case WARNING -> Severity.WARNING;
            case INFO -> Severity.INFO;
        };
    }

    private static Severity mapGapFeaturesSeverity(GapFeaturesVCGenerator.Severity severity) {
        return switch (severity) {
            case ERROR -> Severity.ERROR;
            case WARNING -> Severity.WARNING;
            case INFO -> Severity.INFO;
        };
    }

    @Override
    public String toString() {
        return "PhaseExecutor{}";
    }
}
