package io.github.cydebex.javafv.solver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Chooses which solvers run on a formula, from its effective logic and each solver's
 * {@link SolverCapabilities}.
 *
 * <ul>
 *   <li>preferred: the logic is in {@code preferredLogics()}</li>
 *   <li>supported: the logic is in {@code supportedLogics()}, or that set contains
 *       {@code ALL}, and the solver is not preferred</li>
 *   <li>ordered: preferred, then supported, each in the given (registry) order</li>
 * </ul>
 * <p>A solver with an empty {@code preferredLogics()} has no routing bias: it is only ever
 * supported. If no solver is preferred or supported, every available solver runs, so the
 * solvers rather than the router judge an unknown logic.</p>
 *
 * <p>Stateless utility class; thread-safe.</p>
 */
public final class FormulaRouter {

    /** Logic name that stands for every logic in a solver's supported set. */
    private static final String ALL_LOGICS = "ALL";

    private FormulaRouter() {
        throw new AssertionError("Utility class -- do not instantiate");
    }

    /**
     * Routes a formula to solvers.
     *
     * @param characteristics the formula's characteristics
     * @param available registered solvers, in registry order
     * @return the routing decision; {@code orderedSolvers} holds each solver at most once
     */
    public static @NonNull RoutingDecision route(
            @NonNull FormulaCharacteristics characteristics,
            @NonNull List<SolverBackend> available) {
        Objects.requireNonNull(characteristics, "characteristics must not be null");
        Objects.requireNonNull(available, "available must not be null");

        // Logic names are compared as exact strings.
        String logic = characteristics.effectiveLogic();
        List<SolverBackend> preferred = new ArrayList<>();
        List<SolverBackend> supported = new ArrayList<>();
        for (SolverBackend solver : available) {
            // A solver listed twice in available is routed once, as judged by equals.
            if (preferred.contains(solver) || supported.contains(solver)) {
                continue;
            }
            SolverCapabilities capabilities = solver.getCapabilities();
            // Checked first, so a solver that both prefers and supports the logic appears only in
            // the preferred group.
            if (capabilities.preferredLogics().contains(logic)) {
                preferred.add(solver);
            } else if (capabilities.supportedLogics().contains(logic)
                    || capabilities.supportedLogics().contains(ALL_LOGICS)) {
                supported.add(solver);
            }
        }

        List<SolverBackend> ordered = new ArrayList<>(preferred);
        ordered.addAll(supported);
        if (ordered.isEmpty()) {
            // In this fallback preferredSolvers and supportedSolvers stay empty, so the decision
            // still shows that nothing matched. An empty available list gives an empty decision.
            available.stream().distinct().forEach(ordered::add);
        }
        return new RoutingDecision(ordered, preferred, supported);
    }

    /**
     * Outcome of routing.
     *
     * @param orderedSolvers solvers to run, preferred first, without duplicates
     * @param preferredSolvers solvers that prefer the formula's logic
     * @param supportedSolvers solvers that support but do not prefer the formula's logic
     */
    public record RoutingDecision(
            @NonNull List<SolverBackend> orderedSolvers,
            @NonNull List<SolverBackend> preferredSolvers,
            @NonNull List<SolverBackend> supportedSolvers) {

        /**
         * Compact constructor with defensive copying.
         *
         * @throws NullPointerException if a list is null
         */
        public RoutingDecision {
            // List.copyOf also rejects null elements, and the stored lists cannot be modified.
            orderedSolvers = List.copyOf(orderedSolvers);
            preferredSolvers = List.copyOf(preferredSolvers);
            supportedSolvers = List.copyOf(supportedSolvers);
        }
    }
}
