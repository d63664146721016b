package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.ForkInfo;
import io.github.cydebex.javafv.analyzer.JoinerPolicy;
import io.github.cydebex.javafv.analyzer.StructuredConcurrencyInfo;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Generates ACSL contracts for structured concurrency (StructuredTaskScope).
 *
 * <p>Translates structured concurrency patterns into ACSL contracts.
 * Contracts specify task lifecycle, joiner policy behaviors, result accessibility,
 * and scope cleanup guarantees.
 *
 * <h2>Generated Contract Components</h2>
 * <ul>
 *   <li><b>Lifecycle Preconditions</b>: Scope must be open before fork calls</li>
 *   <li><b>Fork Preconditions</b>: Each forked task must be valid and unique</li>
 *   <li><b>Joiner Behaviors</b>: ACSL behaviors for success/failure conditions</li>
 *   <li><b>Result Postconditions</b>: Join completion ensures result accessibility</li>
 *   <li><b>Nested Scope Constraints</b>: Inner failure propagates to outer</li>
 * </ul>
 */
public final class StructuredConcurrencyContractGenerator {

    /**
     * Generates an ACSL contract for structured concurrency.
     *
     * @param info The structured concurrency information. Must not be null.
     * @return The generated ACSL contract as a string. Empty string if info is empty.
     * @throws NullPointerException If info is null
     */
    public @NonNull String generate(@NonNull StructuredConcurrencyInfo info) {
        // The empty check comes first, so an empty info produces "" with no ACSL comment
        // delimiters at all.
        Objects.requireNonNull(info, "info must not be null");

        if (info.isEmpty()) {
            return "";
        }

        final StringBuilder contract = new StringBuilder();
        contract.append("/*@\n");

        // Generate lifecycle preconditions
        generateLifecyclePreconditions(contract, info);

        // Generate fork preconditions (one per task)
        generateForkPreconditions(contract, info);

        // Generate joiner behaviors (success/failure)
        generateJoinerBehaviors(contract, info);

        // Generate result postconditions
        generateResultPostconditions(contract, info);

        // Generate nested scope constraints
        generateNestedScopeConstraints(contract, info);

        // Generate warning about missing join if applicable
        if (info.hasMissingJoin()) {
            // This is emitted as a line comment inside the annotation, so it adds no clause that a
            // prover checks.
            contract.append("    // WARNING: Missing join() - tasks may not complete before scope closes\n");
        }

        // Generate timed join behavior if applicable
        if (info.join().isPresent() && info.join().get().isTimedJoin()) {
            // The timeout behavior comes after the success and failure behaviors, so it is listed
            // last among them.
            generateTimedJoinBehavior(contract, info);
        }

        // This closes the annotation. Anything appended after it would fall outside the ACSL
        // block.
        contract.append("*/\n");

        return contract.toString();
    }

    /**
     * Encodes the structured concurrency scope as SMT-LIB constraints.
     *
     * <p>This method generates SMT-LIB assertions to encode:
     * <ul>
     *   <li>Scope state</li>
     *   <li>Declaration and lifecycle of each forked task</li>
     *   <li>Join completion constraint</li>
     * </ul>
     *
     * @param info The structured concurrency information. Must not be null.
     * @param builder The SMT-LIB builder to add assertions to. Must not be null.
     * @throws NullPointerException If info or builder is null
     */
    public void encodeToSmt(@NonNull StructuredConcurrencyInfo info,
                             @NonNull SmtLibBuilder builder) {
        Objects.requireNonNull(info, "info must not be null");
        Objects.requireNonNull(builder, "builder must not be null");

        if (info.isEmpty()) {
            return;
        }

        // One encoder is shared by the scope and all tasks, so everything lands in the same
        // builder.
        final TaskStateEncoder encoder = new TaskStateEncoder(builder);

        // Encode scope state
        final String scopeVar = info.scopeVariable();
        // When there is no scope variable, scope state is skipped, but tasks are still encoded.
        if (scopeVar != null) {
            encoder.encodeScopeState(scopeVar);
        }

        // Encode task states for all forked tasks
        final List<ForkInfo> forks = info.forks();
        for (ForkInfo fork : forks) {
            // Each fork is declared and then given its lifecycle, in list order; a repeated task
            // id is encoded again.
            encoder.encodeTaskDeclaration(fork.taskId());
            encoder.encodeTaskLifecycle(fork.taskId());
        }

        // Encode join completion constraint if join is present
        if (info.join().isPresent() && !forks.isEmpty()) {
            final List<String> taskIds = forks.stream()
                .map(ForkInfo::taskId)
                .collect(Collectors.toList());
            encoder.encodeJoinConstraint(taskIds);
        }
    }

    /**
     * Generates lifecycle preconditions ensuring scope is open before fork calls.
     *
     * @param contract The contract builder. Must not be null.
     * @param info The structured concurrency information. Must not be null.
     */
    private void generateLifecyclePreconditions(@NonNull StringBuilder contract,
                                                 @NonNull StructuredConcurrencyInfo info) {
        // Requires clause: scope must be open before fork calls
        final String scopeVar = info.scopeVariable();
        // The clause is emitted only when a scope variable exists, as in encodeToSmt.
        if (scopeVar != null) {
            contract.append("    requires scope_is_open(").append(scopeVar).append(");\n");
        }
    }

    /**
     * Generates fork preconditions for each forked task.
     *
     * @param contract The contract builder. Must not be null.
     * @param info The structured concurrency information. Must not be null.
     */
    private void generateForkPreconditions(@NonNull StringBuilder contract,
                                           @NonNull StructuredConcurrencyInfo info) {
        // Requires clause for each fork: task must be valid and unique
        for (ForkInfo fork : info.forks()) {
            // Each fork adds two requires clauses, so n forks add 2n lines.
            contract.append("    requires \\valid(").append(fork.taskId()).append(");\n");
            contract.append("    requires !task_already_forked(").append(fork.taskId()).append(");\n");
        }
    }

    /**
     * Generates ACSL behaviors for joiner policy success/failure conditions.
     *
     * @param contract The contract builder. Must not be null.
     * @param info The structured concurrency information. Must not be null.
     */
    private void generateJoinerBehaviors(@NonNull StringBuilder contract,
                                         @NonNull StructuredConcurrencyInfo info) {
        final JoinerPolicy policy = info.policy();

        // Behavior: normal termination (success case)
        contract.append("    behavior success:\n");
        // The failure behavior below negates this same text, so the two assumes clauses are
        // complementary. The condition must be a single ACSL expression for "!" to apply to all of
        // it.
        contract.append("      assumes ").append(policy.successCondition()).append(";\n");
        contract.append("      ensures \\forall task t; forked(t) ==> completed(t);\n");

        // Behavior: policy triggered (failure case)
        contract.append("    behavior failure:\n");
        contract.append("      assumes !").append(policy.successCondition()).append(";\n");
        // The failure outcome text is inserted verbatim as an ensures expression.
        contract.append("      ensures ").append(policy.failureOutcome()).append(";\n");
    }

    /**
     * Generates postconditions about task results after join completes.
     *
     * @param contract The contract builder. Must not be null.
     * @param info The structured concurrency information. Must not be null.
     */
    private void generateResultPostconditions(@NonNull StringBuilder contract,
                                              @NonNull StructuredConcurrencyInfo info) {
        // Ensures clause: after join completes, all forked tasks have accessible results
        if (info.join().isPresent() && info.scopeVariable() != null) {
            final String scopeVar = info.scopeVariable();
            // The result clause is emitted only when a join exists and the scope variable is
            // present.
            contract.append("    ensures join_completed(").append(scopeVar).append(") ==>\n");
            contract.append("      \\forall task t; forked(t) ==> result_accessible(t);\n");
        }
    }

    /**
     * Generates nested scope constraints for inner-to-outer failure propagation.
     *
     * @param contract The contract builder. Must not be null.
     * @param info The structured concurrency information. Must not be null.
     */
    private void generateNestedScopeConstraints(@NonNull StringBuilder contract,
                                                @NonNull StructuredConcurrencyInfo info) {
        final List<StructuredConcurrencyInfo> nestedScopes = info.nestedScopes();
        if (nestedScopes.isEmpty()) {
            return;
        }

        // Generate ensures clauses for nested scope failure propagation
        contract.append("    // Nested scope constraints\n");
        for (StructuredConcurrencyInfo nested : nestedScopes) {
            final String innerScopeVar = nested.scopeVariable();
            // Nested scopes without a variable contribute nothing. Each named one repeats the same
            // propagation clause and adds its own "_closed" clause.
            if (innerScopeVar != null) {
                // Inner scope failure ensures outer scope failure
                contract.append("    ensures inner_scope_failure ==> outer_scope_failure;\n");
                contract.append("    ensures ").append(innerScopeVar).append("_closed;\n");
            }
        }
    }

    /**
     * Generates timed join behavior with timeout specification.
     *
     * @param contract The contract builder. Must not be null.
     * @param info The structured concurrency information. Must not be null.
     */
    private void generateTimedJoinBehavior(@NonNull StringBuilder contract,
                                           @NonNull StructuredConcurrencyInfo info) {
        contract.append("    behavior timeout:\n");
        // This behavior's assumes clause is independent of the success and failure ones, so it may
        // overlap with them.
        contract.append("      assumes timeout_reached;\n");
        contract.append("      ensures \\exists task t; forked(t) && !completed(t);\n");
    }
}
