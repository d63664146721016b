package io.github.cydebex.javafv.smtlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Verifies loops using the inductive invariant approach with three verification phases.
 *
 * <p>Implements Hoare-style loop verification by generating three verification conditions (VCs)
 * corresponding to the three phases of an inductive proof:
 *
 * <ol>
 *   <li><b>Phase 1 - ESTABLISH</b>: Prove invariant holds at loop entry (base case)
 *   <li><b>Phase 2 - PRESERVE</b>: Prove invariant is maintained by each iteration (inductive step)
 *   <li><b>Phase 3 - USE</b>: Prove postcondition follows from invariant when loop exits
 * </ol>
 *
 * <p>This verifier is the core engine for automated loop verification. It generates SMT-LIB
 * terms that can be asserted to the solver to check each verification phase.
 */
public final class ThreePhaseLoopVerifier {

  /**
   * The three collaborators are set once in the constructor and never replaced. The verifier
   * writes assertions into the shared builder, so output from several calls accumulates there.
   */
  private final SmtLibBuilder builder;
  private final SSAEncoder ssaEncoder;
  private final LoopInvariantEncoder loopInvariantEncoder;

  /**
   * Creates a new ThreePhaseLoopVerifier.
   *
   * @param builder the SMT-LIB builder for term construction (must not be null)
   * @param ssaEncoder the SSA encoder for version management (must not be null)
   * @param loopInvariantEncoder the invariant encoder for versioning (must not be null)
   */
  public ThreePhaseLoopVerifier(
    @NonNull final SmtLibBuilder builder,
    @NonNull final SSAEncoder ssaEncoder,
    @NonNull final LoopInvariantEncoder loopInvariantEncoder) {
    this.builder = Objects.requireNonNull(builder, "builder must not be null");
    this.ssaEncoder = Objects.requireNonNull(ssaEncoder, "ssaEncoder must not be null");
    this.loopInvariantEncoder = Objects.requireNonNull(
      loopInvariantEncoder, "loopInvariantEncoder must not be null");
  }

  /**
   * Loop verification phase (ENTRY, ITERATION_START, ITERATION_END, EXIT).
   */
  public enum LoopPhase {
    /** Loop entry point (before guard check) */
    ENTRY,
    /** Start of loop body iteration (after guard check, before body) */
    ITERATION_START,
    /** End of loop body iteration (after body execution) */
    ITERATION_END,
    /** Loop exit point (after guard becomes false) */
    EXIT
  }

  /**
   * Immutable context for three-phase loop verification.
   *
   * <p>Uses fluent builder pattern for readable construction. Contains all information needed to
   * generate the three verification conditions for a loop.
   */
  public static final class LoopContext {
    private final SmtLibTerm guard;
    private final SmtLibTerm invariantAtEntry;
    private final SmtLibTerm invariantAtIterationStart;
    private final SmtLibTerm invariantAtIterationEnd;
    private final SmtLibTerm invariantAtExit;
    private final SmtLibTerm precondition;
    private final SmtLibTerm postcondition;

    /**
     * Fields are copied once from the builder. Calling the builder's setters after build() leaves
     * this context unchanged, and the same builder can be reused to make further contexts.
     */
    private LoopContext(final Builder builder) {
      // Guard, entry invariant, iteration-end invariant, precondition and postcondition are
      // mandatory. A missing one fails here with NullPointerException from build(), not later
      // during VC generation.
      this.guard = Objects.requireNonNull(builder.guard, "guard must not be null");
      this.invariantAtEntry = Objects.requireNonNull(
        builder.invariantAtEntry, "invariantAtEntry must not be null");

      // invariantAtIterationStart defaults to invariantAtEntry if not specified
      this.invariantAtIterationStart = builder.invariantAtIterationStart != null
        ? builder.invariantAtIterationStart
        : builder.invariantAtEntry;

      // Required even though iteration start and exit have defaults. Without an iteration-end
      // invariant there is nothing to fall back to for the exit invariant.
      this.invariantAtIterationEnd = Objects.requireNonNull(
        builder.invariantAtIterationEnd, "invariantAtIterationEnd must not be null");

      // invariantAtExit defaults to invariantAtIterationEnd if not specified
      this.invariantAtExit = builder.invariantAtExit != null
        ? builder.invariantAtExit
        : builder.invariantAtIterationEnd;

      this.precondition = Objects.requireNonNull(
        builder.precondition, "precondition must not be null");
      this.postcondition = Objects.requireNonNull(
        builder.postcondition, "postcondition must not be null");
    }

    /**
     * Creates a new builder for LoopContext.
     *
     * @return a new Builder instance (never null)
     */
    public static @NonNull Builder builder() {
      return new Builder();
    }

    /**
     * Returns the loop guard condition.
     *
     * @return the guard term (never null)
     */
    public @NonNull SmtLibTerm guard() {
      return guard;
    }

    /**
     * Returns the invariant at loop entry.
     *
     * @return the invariant term (never null)
     */
    public @NonNull SmtLibTerm invariantAtEntry() {
      return invariantAtEntry;
    }

    /**
     * Returns the invariant at loop iteration start.
     *
     * @return the invariant term (never null)
     */
    public @NonNull SmtLibTerm invariantAtIterationStart() {
      return invariantAtIterationStart;
    }

    /**
     * Returns the invariant at loop iteration end.
     *
     * @return the invariant term (never null)
     */
    public @NonNull SmtLibTerm invariantAtIterationEnd() {
      return invariantAtIterationEnd;
    }

    /**
     * Returns the invariant at loop exit.
     *
     * @return the invariant term (never null)
     */
    public @NonNull SmtLibTerm invariantAtExit() {
      return invariantAtExit;
    }

    /**
     * Returns the precondition of the loop.
     *
     * @return the precondition term (never null)
     */
    public @NonNull SmtLibTerm precondition() {
      return precondition;
    }

    /**
     * Returns the postcondition of the loop.
     *
     * @return the postcondition term (never null)
     */
    public @NonNull SmtLibTerm postcondition() {
      return postcondition;
    }

    /**
     * Builder for LoopContext instances.
     */
    public static final class Builder {
      private @Nullable SmtLibTerm guard;
      private @Nullable SmtLibTerm invariantAtEntry;
      private @Nullable SmtLibTerm invariantAtIterationStart;
      private @Nullable SmtLibTerm invariantAtIterationEnd;
      private @Nullable SmtLibTerm invariantAtExit;
      private @Nullable SmtLibTerm precondition;
      private @Nullable SmtLibTerm postcondition;

      private Builder() {
        // Private constructor - use LoopContext.builder() instead
      }

      /**
       * Sets the loop guard condition.
       *
       * @param guard the guard term (must not be null)
       * @return this builder (never null)
       */
      public @NonNull Builder guard(@NonNull final SmtLibTerm guard) {
        this.guard = guard;
        return this;
      }

      /**
       * Sets the invariant at loop entry.
       *
       * @param invariant the invariant term (must not be null)
       * @return this builder (never null)
       */
      public @NonNull Builder invariantAtEntry(@NonNull final SmtLibTerm invariant) {
        this.invariantAtEntry = invariant;
        return this;
      }

      /**
       * Sets the invariant at iteration start.
       *
       * <p>If not specified, defaults to invariantAtEntry value.
       *
       * @param invariant the invariant term (must not be null)
       * @return this builder (never null)
       */
      public @NonNull Builder invariantAtIterationStart(@NonNull final SmtLibTerm invariant) {
        this.invariantAtIterationStart = invariant;
        return this;
      }

      /**
       * Sets the invariant at iteration end.
       *
       * @param invariant the invariant term (must not be null)
       * @return this builder (never null)
       */
      public @NonNull Builder invariantAtIterationEnd(@NonNull final SmtLibTerm invariant) {
        this.invariantAtIterationEnd = invariant;
        return this;
      }

      /**
       * Sets the invariant at loop exit.
       *
       * <p>If not specified, defaults to invariantAtIterationEnd value.
       *
       * @param invariant the invariant term (must not be null)
       * @return this builder (never null)
       */
      public @NonNull Builder invariantAtExit(@NonNull final SmtLibTerm invariant) {
        this.invariantAtExit = invariant;
        return this;
      }

      /**
       * Sets the precondition.
       *
       * @param precondition the precondition term (must not be null)
       * @return this builder (never null)
       */
      public @NonNull Builder precondition(@NonNull final SmtLibTerm precondition) {
        this.precondition = precondition;
        return this;
      }

      /**
       * Sets the postcondition.
       *
       * @param postcondition the postcondition term (must not be null)
       * @return this builder (never null)
       */
      public @NonNull Builder postcondition(@NonNull final SmtLibTerm postcondition) {
        this.postcondition = postcondition;
        return this;
      }

      /**
       * Builds a new LoopContext.
       *
       * @return the constructed LoopContext (never null)
       * @throws NullPointerException if guard, invariantAtEntry, invariantAtIterationEnd,
       *     precondition, or postcondition is null
       */
      public @NonNull LoopContext build() {
        return new LoopContext(this);
      }
    }
  }

  /**
   * Verifies a loop using the three-phase inductive approach.
   *
   * <p>Generates three verification conditions (VCs) based on the loop context:
   *
   * <ol>
   *   <li><b>Phase 1 - ESTABLISH</b>: Prove invariant holds at loop entry
   *       <pre>precondition → invariantAtEntry</pre>
   *   <li><b>Phase 2 - PRESERVE</b>: Prove invariant is maintained by iteration
   *       <pre>invariantAtIterationStart AND guard → invariantAtIterationEnd</pre>
   *   <li><b>Phase 3 - USE</b>: Prove postcondition follows when loop exits
   *       <pre>invariantAtExit AND NOT guard → postcondition</pre>
   * </ol>
   *
   * <p>All three VCs should be valid (i.e., their negations unsatisfiable) for correct loops.
   *
   * @param ctx the loop context with all phase information (must not be null)
   * @return list of three verification conditions [establish, preserve, use] (never null, always
   *     has exactly 3 elements)
   * @throws NullPointerException if ctx is null
   */
  public @NonNull List<SmtLibTerm> verifyLoop(@NonNull final LoopContext ctx) {
    Objects.requireNonNull(ctx, "ctx must not be null");

    // Capacity 3 matches the fixed ESTABLISH, PRESERVE, USE layout. Callers such as
    // addVerificationConditions index positions 0, 1 and 2 directly.
    final List<SmtLibTerm> vcs = new ArrayList<>(3);

    // Phase 1: ESTABLISH - precondition AND NOT invariantAtEntry should be UNSAT
    final SmtLibTerm establishVC = establishmentVC(
      ctx.precondition(),
      ctx.invariantAtEntry()
    );
    // Index 0 must stay ESTABLISH. addVerificationConditions reads it by position.
    vcs.add(establishVC);

    // Phase 2: PRESERVE - invariantAtIterStart AND guard AND NOT invariantAtIterEnd should be UNSAT
    final SmtLibTerm preserveVC = preservationVC(
      ctx.invariantAtIterationStart(),
      ctx.guard(),
      ctx.invariantAtIterationEnd()
    );
    // Index 1 must stay PRESERVE. Reordering these adds would silently attach the wrong phase
    // comment to each assertion.
    vcs.add(preserveVC);

    // Phase 3: USE - invariantAtExit AND NOT guard AND NOT postcondition should be UNSAT
    final SmtLibTerm useVC = useVC(
      ctx.invariantAtExit(),
      ctx.guard(),
      ctx.postcondition()
    );
    // Index 2 must stay USE.
    vcs.add(useVC);

    // Read-only view, so callers cannot add, remove or reorder phases and break the fixed
    // three-element contract.
    return Collections.unmodifiableList(vcs);
  }

  /**
   * Generates the ESTABLISH phase verification condition.
   *
   * <p>Proves that the loop invariant holds at loop entry (base case of induction).
   *
   * <p>VC = precondition → invariant
   * <p>This VC should be valid (i.e., its negation should be unsatisfiable).
   *
   * @param precondition the loop's precondition (must not be null)
   * @param invariant the loop invariant (must not be null)
   * @return the ESTABLISH phase verification condition (never null)
   * @throws NullPointerException if precondition or invariant is null
   */
  public @NonNull SmtLibTerm establishmentVC(
    @NonNull final SmtLibTerm precondition,
    @NonNull final SmtLibTerm invariant) {
    Objects.requireNonNull(precondition, "precondition must not be null");
    Objects.requireNonNull(invariant, "invariant must not be null");

    // The implication is returned un-negated, so it must be valid. To use it with check-sat,
    // negate it first (as addVerificationConditions does when negate is true): UNSAT of the
    // negation means the implication holds.
    return builder.mkImplies(precondition, invariant);
  }

  /**
   * Generates the PRESERVE phase verification condition.
   *
   * <p>Proves that if the invariant holds at the start of an iteration and the loop guard is true,
   * then the invariant will hold after the iteration (inductive step).
   *
   * <p>VC = (invariant AND guard) → invariantAfter
   * <p>This VC should be valid (i.e., its negation should be unsatisfiable).
   *
   * @param invariant the loop invariant before the iteration (must not be null)
   * @param guard the loop guard condition (must not be null)
   * @param invariantAfter the loop invariant after the iteration (must not be null)
   * @return the PRESERVE phase verification condition (never null)
   * @throws NullPointerException if any parameter is null
   */
  public @NonNull SmtLibTerm preservationVC(
    @NonNull final SmtLibTerm invariant,
    @NonNull final SmtLibTerm guard,
    @NonNull final SmtLibTerm invariantAfter) {
    Objects.requireNonNull(invariant, "invariant must not be null");
    Objects.requireNonNull(guard, "guard must not be null");
    Objects.requireNonNull(invariantAfter, "invariantAfter must not be null");

    // The guard is conjoined as part of the premise. The inductive step only has to hold for
    // states where another iteration actually runs.
    final SmtLibTerm premise = builder.mkAnd(invariant, guard);
    return builder.mkImplies(premise, invariantAfter);
  }

  /**
   * Generates the USE phase verification condition.
   *
   * <p>Proves that when the loop exits (guard becomes false) and the invariant holds, the
   * postcondition will hold.
   *
   * <p>VC = (invariant AND NOT guard) → postcondition
   * <p>This VC should be valid (i.e., its negation should be unsatisfiable).
   *
   * @param invariant the loop invariant at exit (must not be null)
   * @param guard the loop guard condition (must not be null)
   * @param postcondition the loop's postcondition (must not be null)
   * @return the USE phase verification condition (never null)
   * @throws NullPointerException if any parameter is null
   */
  public @NonNull SmtLibTerm useVC(
    @NonNull final SmtLibTerm invariant,
    @NonNull final SmtLibTerm guard,
    @NonNull final SmtLibTerm postcondition) {
    Objects.requireNonNull(invariant, "invariant must not be null");
    Objects.requireNonNull(guard, "guard must not be null");
    Objects.requireNonNull(postcondition, "postcondition must not be null");

    // The guard is negated here, while PRESERVE uses it as is. Swapping the two would check the
    // postcondition on states where the loop keeps running.
    final SmtLibTerm notGuard = builder.mkNot(guard);
    final SmtLibTerm premise = builder.mkAnd(invariant, notGuard);
    // Example: with invariant (<= i n), guard (< i n) and postcondition (= i n), the VC is ((<= i
    // n) AND NOT (< i n)) → (= i n), which is valid for integers.
    return builder.mkImplies(premise, postcondition);
  }

  /**
   * Encodes a loop invariant at a specific SSA version.
   *
   * <p>This is a convenience method that delegates to LoopInvariantEncoder for versioning.
   *
   * @param invariantExpr the invariant expression (must not be null)
   * @param versionMap map from variable names to versions (must not be null)
   * @return the versioned invariant term (never null)
   * @throws NullPointerException if any parameter is null
   */
  public @NonNull SmtLibTerm encodeInvariantAtVersion(
    @NonNull final String invariantExpr,
    @NonNull final Map<String, Integer> versionMap) {
    Objects.requireNonNull(invariantExpr, "invariantExpr must not be null");
    Objects.requireNonNull(versionMap, "versionMap must not be null");

    // Versioning is done entirely by the invariant encoder. This class adds only the null checks.
    return loopInvariantEncoder.encodeAtVersion(invariantExpr, versionMap);
  }

  /**
   * Adds verification conditions to the SmtLibBuilder.
   *
   * <p>Generates all three VCs (ESTABLISH, PRESERVE, USE) and adds them as assertions to the
   * builder. Each VC is annotated with a comment indicating its purpose.
   *
   * <p>If {@code negate} is true, the conjunction of the VCs is wrapped with {@code (not ...)} and
   * asserted once, so that {@code check-sat} returns UNSAT when every VC holds universally.
   *
   * @param ctx the loop context (must not be null)
   * @param negate if true, negate the conjunction of the VCs for UNSAT-when-valid convention
   * @throws NullPointerException if ctx is null
   */
  public void addVerificationConditions(
    @NonNull final LoopContext ctx,
    final boolean negate) {
    Objects.requireNonNull(ctx, "ctx must not be null");

    // VCs are built before any comment or assertion is emitted. If verifyLoop throws, the builder
    // receives nothing, rather than a partial set of phases.
    final List<SmtLibTerm> vcs = verifyLoop(ctx);

    // Comments are emitted before each assert, so each label sits directly above the assertion it
    // describes in the output.
    builder.comment("Loop verification conditions");

    builder.comment("Phase 1: ESTABLISH - precondition implies invariant at entry");
    SmtLibTerm establishVC = vcs.get(0);
    // With negate true, the three phases are combined into one (not (and ...)) assertion, so one
    // check-sat returns UNSAT only when every VC is valid.
    if (!negate) {
      builder.addAssert(establishVC);
    }

    builder.comment("Phase 2: PRESERVE - invariant and guard imply invariant after iteration");
    SmtLibTerm preserveVC = vcs.get(1);
    if (!negate) {
      builder.addAssert(preserveVC);
    }

    builder.comment("Phase 3: USE - invariant and NOT guard imply postcondition");
    SmtLibTerm useVC = vcs.get(2);
    if (!negate) {
      builder.addAssert(useVC);
    } else {
      builder.addAssert(
        builder.mkNot(builder.mkAnd(builder.mkAnd(establishVC, preserveVC), useVC)));
    }
  }
}
