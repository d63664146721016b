package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.DefaultMethodAnalyzer;
import io.github.cydebex.javafv.analyzer.MethodSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.lang.model.element.ExecutableElement;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes default method contracts as SMT-LIB verification conditions for override checking.
 *
 * <p>This encoder generates comprehensive VCs that ensure overriding methods respect both
 * interface contracts and inferred contracts from default implementations. It implements the
 * Liskov Substitution Principle (LSP) to guarantee behavioral subtyping.
 *
 * <p><b>Override Verification Strategy:</b>
 * <ol>
 *   <li><b>Precondition Weakening:</b> Override must accept all inputs that interface/inferred
 *       contract accepts</li>
 *   <li><b>Postcondition Strengthening:</b> Override must provide at least as strong guarantees
 *       as interface/inferred contract</li>
 * </ol>
 *
 * <p><b>Key Features:</b>
 * <ul>
 *   <li>Generates VCs for both declared and inferred contracts when available</li>
 *   <li>Provides user-friendly violation messages with counterexamples</li>
 * </ul>
 *
 * <p><b>Example Usage:</b>
 * <pre>{@code
 * DefaultMethodContractEncoder encoder = new DefaultMethodContractEncoder(lspVerifier);
 * DefaultMethodOverrideVC vcs = encoder.generateOverrideVCs(
 *     dualContract,
 *     overridingMethodContract
 * );
 * }</pre>
 *
 * @see DefaultMethodOverrideVC
 * @see LSPVerifier
 * @see DefaultMethodAnalyzer
 */
public final class DefaultMethodContractEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMethodContractEncoder.class);

    /**
     * Shared by every call; the encoder holds no other state, so one instance can serve many
     * overrides.
     */
    private final @NonNull LSPVerifier lspVerifier;

    /**
     * Represents the level of contract being checked.
     */
    public enum ContractLevel {
        /** Interface-level contract (declared in interface) */
        INTERFACE,

        /** Inferred contract (from default implementation) */
        INFERRED
    }

    /**
     * Represents the type of LSP violation.
     */
    public enum ViolationType {
        /** Precondition is too strong */
        PRECONDITION_STRENGTHENED,

        /** Postcondition is too weak */
        POSTCONDITION_WEAKENED
    }

    /**
     * Represents a potential LSP contract violation identified during VC generation.
     *
     * <p>This structure captures metadata about what might violate the Liskov Substitution
     * Principle, used to generate user-friendly violation messages.
     *
     * <p><b>Design Pattern:</b> Value Object (Immutable)
     *
     * @param level the contract level being checked (interface or inferred)
     * @param type the type of violation (precondition/postcondition)
     * @param description human-readable description of the potential violation
     */
    public record ContractViolation(
        @NonNull ContractLevel level,
        @NonNull ViolationType type,
        @NonNull String description
    ) {
        /**
         * Validates non-null constraints.
         *
         * @throws NullPointerException if any parameter is null
         */
        public ContractViolation {
            Objects.requireNonNull(level, "level must not be null");
            Objects.requireNonNull(type, "type must not be null");
            Objects.requireNonNull(description, "description must not be null");
        }
    }

    /**
     * Represents verification conditions for a default method override.
     *
     * <p>This structure captures all SMT-LIB formulas needed to verify that an overriding
     * method respects the LSP for both interface and inferred contracts.
     *
     * <p><b>Design Pattern:</b> Value Object (Immutable)
     *
     * @param preconditionVCs precondition weakening VCs (no contracts violated if UNSAT)
     * @param postconditionVCs postcondition strengthening VCs (no contracts violated if UNSAT)
     * @param baseContract the dual contract from the default method
     * @param overrideContract the contract from the overriding method
     * @param potentialViolations list of potential LSP violations identified
     */
    public record DefaultMethodOverrideVC(
        @NonNull List<SmtLibTerm> preconditionVCs,
        @NonNull List<SmtLibTerm> postconditionVCs,
        DefaultMethodAnalyzer.@NonNull DualContract baseContract,
        @NonNull MethodSummary overrideContract,
        @NonNull List<ContractViolation> potentialViolations
    ) {
        /**
         * Validates non-null constraints and makes collections immutable.
         *
         * @throws NullPointerException if any parameter is null
         */
        public DefaultMethodOverrideVC {
            Objects.requireNonNull(preconditionVCs, "preconditionVCs must not be null");
            Objects.requireNonNull(postconditionVCs, "postconditionVCs must not be null");
            Objects.requireNonNull(baseContract, "baseContract must not be null");
            Objects.requireNonNull(overrideContract, "overrideContract must not be null");
            Objects.requireNonNull(potentialViolations, "potentialViolations must not be null");

            // Make collections immutable (defensive copy)
            preconditionVCs = List.copyOf(preconditionVCs);
            postconditionVCs = List.copyOf(postconditionVCs);
            potentialViolations = List.copyOf(potentialViolations);
        }

        /**
         * Returns whether this VC set includes inferred contract checking.
         *
         * @return true if inferred contract is stronger and was included in verification
         */
        public boolean checksInferredContract() {
            // Mirrors the condition used in generateOverrideVCs, so true here means the lists hold
            // two VCs each rather than one.
            return baseContract.isInferredStronger();
        }

        /**
         * Returns the total number of VCs generated.
         *
         * @return count of precondition and postcondition VCs
         */
        public int totalVCCount() {
            // Ranges from 2 to 4 when built by generateOverrideVCs: one pre and one post VC per
            // contract level checked.
            return preconditionVCs.size() + postconditionVCs.size();
        }

        /**
         * Returns all VCs (both precondition and postcondition) as a single list.
         *
         * @return immutable list of all verification conditions
         */
        public @NonNull List<SmtLibTerm> allVCs() {
            // Precondition VCs come first, then postcondition VCs, matching the order of the two
            // input lists.
            List<SmtLibTerm> all = new ArrayList<>(preconditionVCs);
            all.addAll(postconditionVCs);
            return List.copyOf(all);
        }
    }

    /**
     * Constructs a new encoder with the specified LSP verifier.
     *
     * @param lspVerifier the verifier for generating LSP contract VCs
     * @throws NullPointerException if lspVerifier is null
     */
    public DefaultMethodContractEncoder(@NonNull LSPVerifier lspVerifier) {
        this.lspVerifier = Objects.requireNonNull(lspVerifier, "lspVerifier must not be null");
    }

    /**
     * Generates verification conditions for a default method override.
     *
     * <p>This method creates SMT-LIB formulas that verify the overriding method respects
     * the full inheritance hierarchy:
     * <pre>{@code
     * For each contract level (interface, inferred if stronger):
     *   VC_pre = NOT(contract_pre => override_pre)
     *   VC_post = NOT(override_post => contract_post)
     * }</pre>
     *
     * <p><b>Contract Levels:</b>
     * <ul>
     *   <li><b>Interface:</b> Always checked (declared contract override must respect)</li>
     *   <li><b>Inferred:</b> Checked only if stronger than interface (implementation provides more)</li>
     * </ul>
     *
     * <p><b>Expected Results:</b>
     * <ul>
     *   <li>All VCs UNSAT → VALID override (LSP satisfied)</li>
     *   <li>Any VC SAT → INVALID override (LSP violated, counterexample available)</li>
     * </ul>
     *
     * <p><b>Performance:</b> Generates 2-4 VCs depending on whether inferred contract is stronger.
     * Each VC is independent and can be solved in parallel.
     *
     * @param baseContract the dual contract from the default method in interface
     * @param overrideContract the contract from the overriding method in implementing class
     * @return DefaultMethodOverrideVC containing all verification conditions
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull DefaultMethodOverrideVC generateOverrideVCs(
            DefaultMethodAnalyzer.@NonNull DualContract baseContract,
            @NonNull MethodSummary overrideContract) {

        Objects.requireNonNull(baseContract, "baseContract must not be null");
        Objects.requireNonNull(overrideContract, "overrideContract must not be null");

        LOGGER.debug("Generating override VCs for method: {}", overrideContract.getMethodName());

        List<SmtLibTerm> preconditionVCs = new ArrayList<>();
        List<SmtLibTerm> postconditionVCs = new ArrayList<>();
        List<ContractViolation> hints = new ArrayList<>();

        // Always check against interface contract (declared behavior)
        LOGGER.trace("Generating VCs against interface contract");

        // Interface VCs are always generated first so index 0 of each VC list and the first two
        // hints refer to the interface contract.
        SmtLibTerm interfacePreVC = lspVerifier.generatePreconditionWeakeningVC(
            baseContract.interfaceContract(), overrideContract);
        SmtLibTerm interfacePostVC = lspVerifier.generatePostconditionStrengtheningVC(
            baseContract.interfaceContract(), overrideContract);

        preconditionVCs.add(interfacePreVC);
        postconditionVCs.add(interfacePostVC);

        // Hints are added in the same order as the VCs: pre then post, interface before inferred.
        // Code that pairs a SAT VC with its hint relies on this order.
        hints.add(new ContractViolation(
            ContractLevel.INTERFACE,
            ViolationType.PRECONDITION_STRENGTHENED,
            "Override precondition may be stronger than interface contract"
        ));
        hints.add(new ContractViolation(
            ContractLevel.INTERFACE,
            ViolationType.POSTCONDITION_WEAKENED,
            "Override postcondition may be weaker than interface contract"
        ));

        // Check against inferred contract if it's stronger (requires more from override)
        if (baseContract.isInferredStronger()) {
            LOGGER.debug("Inferred contract is stronger - generating additional VCs");

            SmtLibTerm inferredPreVC = lspVerifier.generatePreconditionWeakeningVC(
                baseContract.inferredContract(), overrideContract);
            SmtLibTerm inferredPostVC = lspVerifier.generatePostconditionStrengtheningVC(
                baseContract.inferredContract(), overrideContract);

            preconditionVCs.add(inferredPreVC);
            postconditionVCs.add(inferredPostVC);

            hints.add(new ContractViolation(
                ContractLevel.INFERRED,
                ViolationType.PRECONDITION_STRENGTHENED,
                "Override precondition may be stronger than default implementation's refined precondition"
            ));
            // This hint is the postcondition counterpart for the inferred level; its text
            // describes the default implementation rather than the override.
            hints.add(new ContractViolation(
                ContractLevel.INFERRED,
                ViolationType.POSTCONDITION_WEAKENED,
                "Default implementation may provide stronger guarantees than interface contract"
            ));
        }

        LOGGER.info("Generated {} precondition VCs and {} postcondition VCs",
            preconditionVCs.size(), postconditionVCs.size());

        // The record constructor copies all three lists, so the local lists built here are not
        // shared with the result.
        return new DefaultMethodOverrideVC(
            preconditionVCs,
            postconditionVCs,
            baseContract,
            overrideContract,
            hints
        );
    }

    /**
     * Checks if a dual contract requires verification.
     *
     * <p>A contract requires verification if it has any contracts (preconditions or
     * postconditions). Empty contracts (e.g., only "true") don't need SMT solving.
     *
     * @param baseContract the dual contract to check
     * @return true if the contract needs verification, false if it's trivial
     * @throws NullPointerException if baseContract is null
     */
    public boolean needsVerification(DefaultMethodAnalyzer.@NonNull DualContract baseContract) {
        Objects.requireNonNull(baseContract, "baseContract must not be null");

        // Check if interface contract has any preconditions or postconditions
        boolean hasInterfacePreconditions = !baseContract.interfaceContract()
            .getPreconditions().getRequiresClauses().isEmpty();
        boolean hasInterfacePostconditions = !baseContract.interfaceContract()
            .getPostconditions().getEnsuresClauses().isEmpty();

        // Check if inferred contract is stronger (always needs verification in that case)
        boolean hasInferredContract = baseContract.isInferredStronger();

        // Returns false only when the interface has no requires or ensures clauses and the
        // inferred contract is not stronger.
        return hasInterfacePreconditions || hasInterfacePostconditions || hasInferredContract;
    }

    /**
     * Returns the LSP verifier used by this encoder.
     *
     * @return the LSPVerifier instance
     */
    public @NonNull LSPVerifier getLspVerifier() {
        return lspVerifier;
    }

    /**
     * Represents a structured LSP violation message.
     *
     * <p>This provides user-friendly error messages for Java developers with actionable
     * suggestions for fixing contract violations.
     *
     * <p><b>Design Pattern:</b> Value Object (Immutable)
     *
     * @param methodSignature the full signature of the overriding method
     * @param location source file location of the method
     * @param violation the contract violation that was detected
     * @param interfaceEnsures the interface contract formatted for display
     * @param defaultEnsures the default implementation contract (if applicable)
     * @param overrideEnsures the overriding method's contract
     * @param counterexample SMT-LIB model from solver (if available)
     * @param suggestion actionable advice for fixing the violation
     */
    public record ViolationMessage(
        @NonNull String methodSignature,
        @NonNull String location,
        @NonNull ContractViolation violation,
        @NonNull String interfaceEnsures,
        @Nullable String defaultEnsures,
        @NonNull String overrideEnsures,
        @Nullable String counterexample,
        @NonNull String suggestion
    ) {
        /**
         * Validates non-null constraints.
         *
         * @throws NullPointerException if required fields are null
         */
        public ViolationMessage {
            Objects.requireNonNull(methodSignature, "methodSignature must not be null");
            Objects.requireNonNull(location, "location must not be null");
            Objects.requireNonNull(violation, "violation must not be null");
            Objects.requireNonNull(interfaceEnsures, "interfaceEnsures must not be null");
            // defaultEnsures can be null (not applicable for some violations)
            Objects.requireNonNull(overrideEnsures, "overrideEnsures must not be null");
            // counterexample can be null (not available for UNKNOWN results)
            Objects.requireNonNull(suggestion, "suggestion must not be null");
        }

        /**
         * Formats the violation as a user-friendly multi-line message.
         *
         * <p>Format template:
         * <pre>
         * LSP Violation: [methodSignature]
         *   Location: [location]
         *   Issue: [formatted issue]
         *     Interface ensures: [interfaceEnsures]
         *     Default implementation ensures: [defaultEnsures] (if present)
         *     Override ensures: [overrideEnsures]
         *   Counterexample: [counterexample] (if available)
         *   Suggestion: [suggestion]
         * </pre>
         *
         * @return formatted multi-line error message
         */
        public @NonNull String format() {
            var sb = new StringBuilder();

            sb.append("LSP Violation: ").append(methodSignature).append("\n");
            sb.append("  Location: ").append(location).append("\n");
            sb.append("  Issue: ").append(formatIssue(violation)).append("\n");

            // The default-implementation line needs both an INFERRED violation and a non-null
            // defaultEnsures; an INTERFACE violation hides it even when present.
            if (violation.level() == ContractLevel.INFERRED && defaultEnsures != null) {
                sb.append("    Interface ensures: ").append(interfaceEnsures).append("\n");
                sb.append("    Default implementation ensures: ").append(defaultEnsures).append("\n");
            } else {
                sb.append("    Interface ensures: ").append(interfaceEnsures).append("\n");
            }

            sb.append("    Override ensures: ").append(overrideEnsures).append("\n");

            // Null and empty counterexamples are both omitted, so UNKNOWN results and unparseable
            // empty models add no line.
            if (counterexample != null && !counterexample.isEmpty()) {
                sb.append("  Counterexample: ").append(counterexample).append("\n");
            }

            // The suggestion is the last line and carries no trailing newline, unlike the lines
            // above it.
            sb.append("  Suggestion: ").append(suggestion);

            return sb.toString();
        }

        /**
         * Formats the violation type into a human-readable issue description.
         *
         * @param violation the contract violation
         * @return formatted issue string
         */
        private static @NonNull String formatIssue(@NonNull ContractViolation violation) {
            // The switch covers every ViolationType, so adding a constant makes this fail to
            // compile until handled.
            return switch (violation.type()) {
                case PRECONDITION_STRENGTHENED -> "Precondition not weakened";
                case POSTCONDITION_WEAKENED -> "Postcondition not strengthened";
            };
        }
    }

    /**
     * Represents the result from an SMT solver.
     *
     * <p>Captures both the SAT/UNSAT/UNKNOWN status and optional model for counterexample
     * extraction.
     *
     * <p><b>Design Pattern:</b> Value Object (Immutable)
     *
     * @param isSat true if VC is satisfiable (contract violated), false if unsatisfiable (valid)
     * @param model SMT-LIB model string for SAT results (counterexample), null for UNSAT/UNKNOWN
     */
    public record SolverResult(
        boolean isSat,
        @Nullable String model
    ) {
        /**
         * Creates a SAT result with a counterexample model.
         *
         * @param model the SMT-LIB model from the solver
         * @return SolverResult indicating SAT status
         * @throws NullPointerException if model is null
         */
        public static @NonNull SolverResult sat(@NonNull String model) {
            // SAT is the only factory that stores a model, so model is non-null exactly when sat()
            // built the result.
            return new SolverResult(true, Objects.requireNonNull(model));
        }

        /**
         * Creates an UNSAT result (no counterexample).
         *
         * @return SolverResult indicating UNSAT status
         */
        public static @NonNull SolverResult unsat() {
            return new SolverResult(false, null);
        }

        /**
         * Creates an UNKNOWN result (solver could not determine result).
         *
         * @return SolverResult indicating UNKNOWN status
         */
        public static @NonNull SolverResult unknown() {
            // UNKNOWN builds the same value as unsat(), so callers cannot tell the two apart from
            // this record; both report isSat false with no model.
            return new SolverResult(false, null);
        }
    }

    /**
     * Formats a user-friendly violation message from verification results.
     *
     * <p>This method takes the first potential violation from the VC result and generates
     * a structured error message with interface/inferred/override contracts, counterexamples,
     * and actionable suggestions.
     *
     * <p><b>Violation Selection:</b>
     * <ul>
     *   <li>Uses the first potential violation of the VC result</li>
     *   <li>Falls back to an unknown INTERFACE level postcondition violation if there is none</li>
     *   <li>Includes full inheritance chain context</li>
     * </ul>
     *
     * <p><b>Example Output:</b>
     * <pre>
     * LSP Violation: Payment.netAmount(BigDecimal)
     *   Location: Payment.java
     *   Issue: Precondition not weakened
     *     Interface ensures: amount != null
     *     Default implementation ensures: amount >= 0 AND amount != null
     *     Override ensures: amount > 0
     *   Counterexample: amount = BigDecimal.ZERO
     *   Suggestion: Weaken override precondition to accept at least the same inputs as the default implementation
     * </pre>
     *
     * @param vcResult the DefaultMethodOverrideVC containing contracts and violations
     * @param overrideMethod the overriding method being verified
     * @param solverResult the SAT solver result with optional model
     * @return formatted ViolationMessage for display to developers
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull ViolationMessage formatViolationMessage(
            @NonNull DefaultMethodOverrideVC vcResult,
            @NonNull ExecutableElement overrideMethod,
            @NonNull SolverResult solverResult) {

        Objects.requireNonNull(vcResult, "vcResult must not be null");
        Objects.requireNonNull(overrideMethod, "overrideMethod must not be null");
        Objects.requireNonNull(solverResult, "solverResult must not be null");

        // Extract counterexample from solver model if available
        String counterexample = solverResult.isSat() && solverResult.model() != null
            ? extractCounterexample(solverResult.model())
            : null;

        // Take the first potential violation, or a generic one if there is none
        ContractViolation violation = vcResult.potentialViolations().isEmpty()
            ? new ContractViolation(ContractLevel.INTERFACE, ViolationType.POSTCONDITION_WEAKENED,
                "Unknown violation")
            : vcResult.potentialViolations().get(0);

        // Build suggestion based on violation type
        String suggestion = buildSuggestion(violation);

        return new ViolationMessage(
            formatMethodSignature(overrideMethod),
            getLocation(overrideMethod),
            violation,
            formatContract(vcResult.baseContract().interfaceContract()),
            vcResult.baseContract().isInferredStronger()
                ? formatContract(vcResult.baseContract().inferredContract())
                : null,
            formatContract(vcResult.overrideContract()),
            counterexample,
            suggestion
        );
    }

    /**
     * Builds an actionable suggestion based on the violation type.
     *
     * <p>The suggestion provides specific guidance for fixing the LSP violation,
     * considering whether it's a violation of the interface contract or the inferred
     * contract from a default implementation.
     *
     * @param violation the contract violation
     * @return actionable suggestion string
     * @throws NullPointerException if violation is null
     */
    public @NonNull String buildSuggestion(@NonNull ContractViolation violation) {
        Objects.requireNonNull(violation, "violation must not be null");

        // Chooses wording by both type and level; adding a ContractLevel would fall into the
        // interface wording unless this is updated.
        return switch (violation.type()) {
            case PRECONDITION_STRENGTHENED ->
                violation.level() == ContractLevel.INFERRED
                    ? "Weaken override precondition to accept at least the same inputs as the default implementation"
                    : "Weaken override precondition to accept at least the same inputs as interface";

            case POSTCONDITION_WEAKENED ->
                violation.level() == ContractLevel.INFERRED
                    ? "Strengthen override postcondition to match default implementation's guarantees"
                    : "Strengthen override postcondition to satisfy interface contract";
        };
    }

    /**
     * Formats a user-friendly violation message with all context.
     *
     * <p>This is an overload that accepts an explicit violation rather than
     * using the first violation from the VC result.
     *
     * @param vcResult the DefaultMethodOverrideVC containing contracts
     * @param overrideMethod the overriding method being verified
     * @param violation the specific contract violation to report
     * @param solverResult the SAT solver result with optional model
     * @return formatted ViolationMessage for display
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull ViolationMessage formatViolationMessage(
            @NonNull DefaultMethodOverrideVC vcResult,
            @NonNull ExecutableElement overrideMethod,
            @NonNull ContractViolation violation,
            @NonNull SolverResult solverResult) {

        Objects.requireNonNull(vcResult, "vcResult must not be null");
        Objects.requireNonNull(overrideMethod, "overrideMethod must not be null");
        Objects.requireNonNull(violation, "violation must not be null");
        Objects.requireNonNull(solverResult, "solverResult must not be null");

        // Extract counterexample if SAT
        String counterexample = solverResult.isSat() && solverResult.model() != null
            ? extractCounterexample(solverResult.model())
            : null;

        // Build appropriate suggestion
        String suggestion = buildSuggestion(violation);

        return new ViolationMessage(
            formatMethodSignature(overrideMethod),
            getLocation(overrideMethod),
            violation,
            formatContract(vcResult.baseContract().interfaceContract()),
            vcResult.baseContract().isInferredStronger()
                ? formatContract(vcResult.baseContract().inferredContract())
                : null,
            formatContract(vcResult.overrideContract()),
            counterexample,
            suggestion
        );
    }

    /**
     * Extracts a human-readable counterexample from an SMT-LIB model.
     *
     * <p>The model is typically a string from the SMT solver like:
     * <pre>{@code
     * ((define-fun amount () BigDecimal 0.0)
     *  (define-fun taxRate () BigDecimal 0.2))
     * }</pre>
     *
     * <p>This method extracts and formats the variable assignments into
     * a readable format for developers.
     *
     * @param model the SMT-LIB model string from solver
     * @return human-readable counterexample description
     * @throws NullPointerException if model is null
     */
    public @NonNull String extractCounterexample(@NonNull String model) {
        Objects.requireNonNull(model, "model must not be null");

        // An empty model maps to an empty string; ViolationMessage.format then omits the
        // Counterexample line because it skips empty values.
        if (model.isEmpty()) {
            return "";
        }

        // Simple parsing: match (define-fun varname () type value)
        var sb = new StringBuilder();
        // Splitting on "define-fun" followed by whitespace leaves any model preamble in parts[0],
        // so the loop starts at index 1. For "((define-fun amount () BigDecimal 0.0)" the piece is
        // "amount () BigDecimal 0.0)" and yields "amount = 0.0".
        String[] parts = model.split("define-fun\\s+");

        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int parenIdx = part.indexOf("()");
            // Requires a non-empty name before "()"; a piece with no "()" or starting with it is
            // skipped, not reported.
            if (parenIdx > 0) {
                String varName = part.substring(0, parenIdx).trim();
                String remainder = part.substring(parenIdx + 2).trim();

                // Extract value (skip type)
                int typeEnd = remainder.indexOf(' ');
                // The type is taken to be a single token ending at the first space, so a
                // parenthesised sort such as "(Array Int Int)" is split at its first space and the
                // text after it is treated as the value.
                if (typeEnd > 0) {
                    String valueAndRest = remainder.substring(typeEnd + 1).trim();
                    // The value runs to the first ')', so a compound value like "(- 5)" becomes
                    // "(- 5" cut short; an empty value (closeParen 0) is dropped.
                    int closeParen = valueAndRest.indexOf(')');
                    if (closeParen > 0) {
                        String value = valueAndRest.substring(0, closeParen).trim();

                        if (!sb.isEmpty()) {
                            sb.append(", ");
                        }
                        sb.append(varName).append(" = ").append(value);
                    }
                }
            }
        }

        // If nothing could be parsed the raw model is returned unchanged, so the caller always
        // gets some counterexample text for a non-empty model.
        return sb.isEmpty() ? model : sb.toString();
    }

    /**
     * Formats the full method signature for display.
     *
     * <p>Generates a readable signature like "ClassName.methodName(ParamType1, ParamType2)"
     * that helps developers quickly identify which method has the violation.
     *
     * @param method the executable element (method) to format
     * @return formatted method signature string
     * @throws NullPointerException if method is null
     */
    public @NonNull String formatMethodSignature(@NonNull ExecutableElement method) {
        Objects.requireNonNull(method, "method must not be null");

        // Uses the simple name of the enclosing element, so nested classes show only their own
        // name without the outer class.
        String className = method.getEnclosingElement().getSimpleName().toString();
        String methodName = method.getSimpleName().toString();

        // Parameter types are rendered by TypeMirror.toString, so names may be fully qualified and
        // generic, e.g. "java.math.BigDecimal"; a method with no parameters gives "()".
        String params = method.getParameters().stream()
            .map(p -> p.asType().toString())
            .reduce((a, b) -> a + ", " + b)
            .orElse("");

        return className + "." + methodName + "(" + params + ")";
    }

    /**
     * Gets the source location for error reporting.
     *
     * <p>Format: "ClassName.java", built from the simple name of the enclosing element.
     *
     * @param method the method to get location for
     * @return source location string for error messages
     * @throws NullPointerException if method is null
     */
    public @NonNull String getLocation(@NonNull ExecutableElement method) {
        Objects.requireNonNull(method, "method must not be null");

        // The file name is derived from the enclosing element's simple name, so for a nested class
        // it names the inner class, not the file it is declared in.
        String className = method.getEnclosingElement().getSimpleName().toString();

        // Best-effort: Return class name with .java extension
        return className + ".java";
    }

    /**
     * Formats a contract for display in violation messages.
     *
     * <p>Converts the MethodSummary contract into a readable string format
     * showing the postconditions (ensures clauses) in logical form.
     *
     * @param summary the MethodSummary to format
     * @return formatted contract string (ensures clauses joined by AND)
     * @throws NullPointerException if summary is null
     */
    public @NonNull String formatContract(@NonNull MethodSummary summary) {
        Objects.requireNonNull(summary, "summary must not be null");

        List<String> ensures = summary.getPostconditions().getEnsuresClauses();
        if (ensures.isEmpty()) {
            // Empty postconditions are shown as "true", the identity for the AND join below.
            return "true"; // No postconditions
        }

        // Clauses are joined with " AND " as plain text, e.g. ["x > 0", "y != null"] becomes "x >
        // 0 AND y != null"; clauses are not parenthesised.
        return String.join(" AND ", ensures);
    }
}
