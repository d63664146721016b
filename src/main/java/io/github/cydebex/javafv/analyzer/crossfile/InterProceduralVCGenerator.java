package io.github.cydebex.javafv.analyzer.crossfile;

import io.github.cydebex.javafv.solver.ConfidenceLevel;
import io.github.cydebex.javafv.solver.MultiSolverResult;
import io.github.cydebex.javafv.solver.ParallelSolverOrchestrator;
import io.github.cydebex.javafv.solver.VerificationRequest;
import io.github.cydebex.javafv.solver.VerificationStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator for inter-procedural verification conditions.
 *
 * This is the main orchestration class for inter-procedural verification.
 * It processes methods in the call graph's topological order, generating
 * verification conditions at each call site and dispatching them to the
 * parallel solver orchestrator.
 *
 * For recursive calls: results are marked PARTIAL (UNKNOWN, LOW confidence).
 *
 * Key design principles:
 * - Call site VCs generated at each invocation (obligation + assumption)
 * - All solver dispatches go through ParallelSolverOrchestrator
 * - Recursive calls flagged as PARTIAL
 * - Traceability: every solver request carries caller, callee, line, requirementId metadata
 *
 * Note: Parameter/return variable naming uses placeholder names derived from the
 * callee's signature; actual variable bindings at call sites are not resolved.
 */
public final class InterProceduralVCGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(InterProceduralVCGenerator.class);

    /**
     * Default solver timeout in milliseconds for call site verification.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 5000L;

    /**
     * Suffix for merged summary keys (for virtual dispatch verification).
     *
     * When a call edge has EdgeKind.VIRTUAL_DISPATCH, the call may have
     * multiple potential targets. The merged summary key
     * (calleeKey + MERGED_SUFFIX) refers to the summary merged from all targets.
     */
    private static final String MERGED_SUFFIX = ":merged";

    private final ProjectAnalysisStore store;
    private final ProjectCallGraph callGraph;
    private final SummaryComputationEngine summaryEngine;
    private final CallSiteContractPropagator propagator;

    /**
     * Creates a new InterProceduralVCGenerator.
     *
     * @param store the project analysis store
     * @param callGraph the project call graph
     * @param summaryEngine the summary computation engine
     */
    public InterProceduralVCGenerator(
            @NonNull final ProjectAnalysisStore store,
            @NonNull final ProjectCallGraph callGraph,
            @NonNull final SummaryComputationEngine summaryEngine) {
        this.store = Objects.requireNonNull(store, "store must not be null");
        this.callGraph = Objects.requireNonNull(callGraph, "callGraph must not be null");
        this.summaryEngine = Objects.requireNonNull(summaryEngine, "summaryEngine must not be null");
        this.propagator = new CallSiteContractPropagator();
    }

    /**
     * Generates and verifies call site VCs for ALL methods in the project.
     *
     * Processes methods in the order given by the call graph's topological order.
     *
     * @param orchestrator the parallel solver orchestrator
     * @return map from method key to InterProceduralVerificationResult
     */
    @NonNull
    public Map<String, InterProceduralVerificationResult> verifyAllMethods(
            @NonNull final ParallelSolverOrchestrator orchestrator) {
        Objects.requireNonNull(orchestrator, "orchestrator must not be null");

        // Get methods in the call graph's topological order
        final List<String> order = callGraph.getTopologicalOrder();

        // LinkedHashMap keeps the results in the order methods were verified, which is the
        // topological order.
        final Map<String, InterProceduralVerificationResult> results = new LinkedHashMap<>();

        // Every method is verified exactly once, and a later method in the order may find callee
        // summaries already computed.
        for (final String methodKey : order) {
            final InterProceduralVerificationResult result = verifyMethodInternal(methodKey, orchestrator);
            results.put(methodKey, result);
        }

        return Collections.unmodifiableMap(results);
    }

    /**
     * Generates and verifies call site VCs for a SINGLE method.
     *
     * @param methodKey the method to verify
     * @param orchestrator the parallel solver orchestrator
     * @return inter-procedural verification result for the method
     */
    @NonNull
    public InterProceduralVerificationResult verifyMethod(
            @NonNull final String methodKey,
            @NonNull final ParallelSolverOrchestrator orchestrator) {
        Objects.requireNonNull(methodKey, "methodKey must not be null");
        Objects.requireNonNull(orchestrator, "orchestrator must not be null");

        return verifyMethodInternal(methodKey, orchestrator);
    }

    /**
     * Internal method for verifying a single method's call sites.
     *
     * Note: This uses placeholder parameter and argument names rather than
     * actual variable bindings at the call sites.
     *
     * @param callerKey the method to verify
     * @param orchestrator the parallel solver orchestrator
     * @return verification result for all call sites in this method
     */
    @NonNull
    private InterProceduralVerificationResult verifyMethodInternal(
            @NonNull final String callerKey,
            @NonNull final ParallelSolverOrchestrator orchestrator) {

        // Get all callee keys from the call graph
        final Set<String> callees = callGraph.getCallees(callerKey);
        final List<CallSiteVerificationResult> allResults = new ArrayList<>();

        // Check if recursive for marking PARTIAL
        final boolean isRecursive = callGraph.isRecursive(callerKey);

        // Get detailed call edges to identify virtual dispatch
        final Set<ProjectCallGraph.CallEdge> detailedEdges = callGraph.getDetailedEdges(callerKey);

        // This is a callee index, not a source line. It goes up once per distinct callee, so the
        // first callee is 1, the second is 2, and so on.
        int lineCounter = 1; // Pseudo line number for traceability

        for (final String calleeKey : callees) {
            // Resolve the correct summary key for this call site
            // Virtual dispatch edges use the merged summary key (methodKey:merged)
            final String summaryKey = resolveSummaryKey(callerKey, calleeKey, detailedEdges);

            // Get callee summary (computes on demand if needed)
            final EnhancedMethodSummary calleeSummary =
                    summaryEngine.getOrComputeSummaryForCall(summaryKey, store);

            // Build placeholder formal parameter names from callee signature
            final List<String> formalParamNames = generateFormalParamNames(calleeSummary);
            // Argument names carry the counter value, so two callees get distinct names. For
            // example, two parameters at counter 3 give arg0_line3 and arg1_line3.
            final List<String> actualArgVars = generateActualArgVars(formalParamNames.size(), lineCounter);
            final @Nullable String returnVar = generateReturnVar(calleeSummary, lineCounter);

            // Get caller fields for frame condition (currently always empty)
            final Set<String> callerFields = getCallerFields(callerKey);

            // Check for recursive call (direct self-recursion)
            final boolean isRecursiveCall = isRecursive && callerKey.equals(calleeKey);
            // Only direct self-calls count here. A method that is recursive through other methods
            // makes no call equal to itself, so its calls are still sent to the solver.
            if (isRecursiveCall) {
                // Log warning for recursive call
                LOGGER.warn("Recursive call detected: {} calls itself", callerKey);
            }

            // Generate the VCs for this call site
            final List<CallSiteVC> vcs = propagator.propagateContracts(
                    callerKey, calleeKey, lineCounter, formalParamNames, actualArgVars,
                    returnVar, calleeSummary, callerFields);

            // Process each VC
            for (final CallSiteVC vc : vcs) {
                // One call site can produce several VCs, such as an obligation, assumptions and
                // frame conditions. Each one becomes its own result.
                final CallSiteVerificationResult vcResult = processVC(
                        vc, callerKey, calleeKey, lineCounter, orchestrator, isRecursiveCall);
                allResults.add(vcResult);
            }

            // Goes up after all VCs for this callee, so they all share one counter value in their
            // names and metadata.
            lineCounter++;
        }

        return new InterProceduralVerificationResult(allResults);
    }

    /**
     * Resolves the correct summary key for a call edge.
     *
     * For virtual dispatch edges (EdgeKind.VIRTUAL_DISPATCH), use the merged summary
     * key (methodKey:merged) if it exists in the store. Otherwise, use the method
     * key directly.
     *
     * @param callerKey the caller method key
     * @param calleeKey the callee method key (base key without :merged suffix)
     * @param detailedEdges the detailed call edges from the call graph
     * @return the summary key to use for this call site
     */
    @NonNull
    private String resolveSummaryKey(
            @NonNull final String callerKey,
            @NonNull final String calleeKey,
            @NonNull final Set<ProjectCallGraph.CallEdge> detailedEdges) {

        // Check if this call edge is a virtual dispatch
        for (final ProjectCallGraph.CallEdge edge : detailedEdges) {
            // Only the first edge to this callee that is a virtual dispatch is checked. If its
            // merged summary is missing, the loop stops and the plain key is used.
            if (edge.calleeKey().equals(calleeKey)
                    && edge.kind() == ProjectCallGraph.EdgeKind.VIRTUAL_DISPATCH) {

                // Use merged summary for virtual dispatch
                final String mergedKey = calleeKey + MERGED_SUFFIX;

                // Check if merged summary exists in store
                if (store.getSummary(mergedKey).isPresent()) {
                    LOGGER.debug("Using merged summary for virtual dispatch: {} -> {}",
                            callerKey, mergedKey);
                    return mergedKey;
                } else {
                    LOGGER.debug("Merged summary not found for {}, falling back to direct key",
                            mergedKey);
                    // Fall through to use direct key
                    break;
                }
            }
        }

        // Use direct method key for non-virtual calls or if merged summary not available
        return calleeKey;
    }

    /**
     * Generates formal parameter names for the callee summary.
     *
     * Note: Uses simple naming convention rather than actual parameter names.
     *
     * @param summary the callee's summary
     * @return list of formal parameter names
     */
    @NonNull
    private static List<String> generateFormalParamNames(@NonNull final EnhancedMethodSummary summary) {
        // Use simple param0, param1, ... naming convention
        final List<String> paramTypes = summary.getFqn().paramTypes();
        // Names are based only on position. For example, (int, String) gives param0 and param1.
        final List<String> names = new ArrayList<>(paramTypes.size());
        for (int i = 0; i < paramTypes.size(); i++) {
            names.add("param" + i);
        }
        return names;
    }

    /**
     * Generates actual argument variable names at the call site.
     *
     * These are placeholder names, not resolved from the caller's code.
     *
     * @param paramCount number of parameters
     * @param lineNumber line number for traceability
     * @return list of actual argument variable names
     */
    @NonNull
    private static List<String> generateActualArgVars(final int paramCount, final int lineNumber) {
        final List<String> vars = new ArrayList<>(paramCount);
        for (int i = 0; i < paramCount; i++) {
            vars.add("arg" + i + "_line" + lineNumber);
        }
        return vars;
    }

    /**
     * Generates the return variable name at the call site.
     *
     * @param summary the callee's summary
     * @param lineNumber line number for traceability
     * @return return variable name, or null for void methods
     */
    @Nullable
    private static String generateReturnVar(@NonNull final EnhancedMethodSummary summary, final int lineNumber) {
        // A postcondition mentioning \result implies a return value
        final List<String> ensures = summary.getPostconditions().getEnsuresClauses();
        // A \result in any ensures clause means there is a return variable, whatever the declared
        // return type says.
        final boolean hasResult = ensures.stream().anyMatch(c -> c.contains("\\result"));

        if (hasResult) {
            return "ret_line" + lineNumber;
        }

        // Check method signature - if not void, assume non-void
        final String returnType = summary.getFqn().returnType();
        // Any return type other than the exact string "void" gets a return variable, including a
        // null return type.
        if (!"void".equals(returnType)) {
            return "ret_line" + lineNumber;
        }

        // Void method - no return variable
        return null;
    }

    /**
     * Gets the caller's fields for frame condition generation.
     *
     * Currently always returns an empty set (no frame axioms generated).
     *
     * @param callerKey the caller method key
     * @return set of caller's instance fields
     */
    @NonNull
    private Set<String> getCallerFields(@NonNull final String callerKey) {
        // Method keys have the form package.Class#method(...)desc
        final int hashIdx = callerKey.indexOf('#');
        if (hashIdx < 0) {
            return Collections.emptySet();
        }

        // Both branches return an empty set, so frame conditions get no caller fields to work
        // with.
        return Collections.emptySet();
    }

    /**
     * Processes a single VC through the appropriate dispatch logic.
     */
    @NonNull
    private CallSiteVerificationResult processVC(
            @NonNull final CallSiteVC vc,
            @NonNull final String callerKey,
            @NonNull final String calleeKey,
            final int lineNumber,
            @NonNull final ParallelSolverOrchestrator orchestrator,
            final boolean isRecursiveCall) {

        switch (vc.kind()) {
            case PRECONDITION_OBLIGATION:
                // Dispatch to solver for verification
                return dispatchToSolver(vc, callerKey, calleeKey, lineNumber, orchestrator, isRecursiveCall);

            // Assumptions are never sent to the solver. They are counted as PROVED with HIGH
            // confidence and zero duration.
            case POSTCONDITION_ASSUMPTION:
                // Assumptions are trusted without verification
                return new CallSiteVerificationResult(
                        vc, VerificationStatus.PROVED, ConfidenceLevel.HIGH, false, 0L);

            case FRAME_CONDITION:
                // Frame conditions are trusted without verification
                return new CallSiteVerificationResult(
                        vc, VerificationStatus.PROVED, ConfidenceLevel.HIGH, false, 0L);

            // Only reached if VCKind gains a value that this switch does not handle.
            default:
                throw new IllegalStateException("Unknown VCKind: " + vc.kind());
        }
    }

    /**
     * Dispatches a formula to the parallel solver orchestrator.
     */
    @NonNull
    private CallSiteVerificationResult dispatchToSolver(
            @NonNull final CallSiteVC vc,
            @NonNull final String callerKey,
            @NonNull final String calleeKey,
            final int lineNumber,
            @NonNull final ParallelSolverOrchestrator orchestrator,
            final boolean isRecursiveCall) {

        // The request is built before the recursion check, so a recursive call builds the request
        // but never sends it.
        final VerificationRequest request = VerificationRequest.builder()
                .formula(vc.smtLibFormula())
                .timeout(DEFAULT_TIMEOUT_MILLIS)
                .metadata("caller", callerKey)
                .metadata("callee", calleeKey)
                .metadata("line", String.valueOf(lineNumber))
                .metadata("requirementId", "INTER-03")
                .metadata("vcKind", vc.kind().name())
                .build();

        // A recursive call skips the solver and gets UNKNOWN and LOW, which makes the whole
        // method's confidence LOW.
        if (isRecursiveCall) {
            // For recursive calls: mark as UNKNOWN with LOW confidence
            LOGGER.warn("Recursive call at line {}: {} -> {}. Result marked as PARTIAL.",
                    lineNumber, callerKey, calleeKey);
            return new CallSiteVerificationResult(
                    vc, VerificationStatus.UNKNOWN, ConfidenceLevel.LOW, false, 0L);
        }

        // The voted status, confidence, disagreement flag and time all come from the
        // orchestrator's combined solver result.
        final MultiSolverResult result = orchestrator.verify(request);

        return new CallSiteVerificationResult(
                vc,
                result.votedStatus(),
                result.confidence(),
                result.hasDisagreement(),
                result.durationMillis());
    }
}
