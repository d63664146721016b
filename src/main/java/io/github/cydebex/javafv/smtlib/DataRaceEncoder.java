package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.concurrency.FieldAccessRecord;
import io.github.cydebex.javafv.analyzer.concurrency.HappensBeforeEdge;
import io.github.cydebex.javafv.analyzer.concurrency.HappensBeforeGraph;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes data race verification conditions as SAT formulas to SMT-LIB2.
 * <p>
 * For a candidate pair of field accesses, builds a satisfiability problem asking
 * whether the two accesses are NON-ORDERED — i.e., neither has a happens-before edge
 * to the other. If {@code (check-sat)} returns {@code sat}, a data race exists (witness
 * found). If it returns {@code unsat} for all candidates, the program is race-free.
 * </p>
 * <p>
 * <b>Encoding scheme:</b>
 * </p>
 * <ul>
 *   <li>For every happens-before edge: {@code clock(source) < clock(target)}</li>
 *   <li>Race condition: NOT(event1.clock < event2.clock) AND NOT(event2.clock < event1.clock)</li>
 * </ul>
 */
public final class DataRaceEncoder {

    /** SMT-LIB builder context. */
    private final SmtLibBuilder builder;

    /** Clock variable registry from HappensBeforeEncoder. */
    private final HappensBeforeEncoder hbEncoder;

    /**
     * Constructs a DataRaceEncoder.
     *
     * @param builder   the SmtLibBuilder context for emitting assertions
     * @param hbEncoder the HappensBeforeEncoder holding the clock variable registry
     */
    public DataRaceEncoder(final @NonNull SmtLibBuilder builder,
                           final @NonNull HappensBeforeEncoder hbEncoder) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.hbEncoder = Objects.requireNonNull(hbEncoder, "hbEncoder must not be null");
    }

    /**
     * Encodes a race verification condition for one candidate pair.
     * <p>
     * Adds assertions stating that the two accesses are non-ordered, then emits
     * {@code (check-sat)}: SAT means a race exists, UNSAT means no race.
     * </p>
     *
     * @param fieldKey    the field key (e.g., "this.count")
     * @param access1   the first access record
     * @param access2   the second access record
     * @param hbGraph   the happens-before graph to extract edges from
     */
    public void encodeRaceVC(final @NonNull String fieldKey,
                             final @NonNull FieldAccessRecord access1,
                             final @NonNull FieldAccessRecord access2,
                             final @NonNull HappensBeforeGraph hbGraph) {
        Objects.requireNonNull(fieldKey, "fieldKey must not be null");
        Objects.requireNonNull(access1, "access1 must not be null");
        Objects.requireNonNull(access2, "access2 must not be null");
        Objects.requireNonNull(hbGraph, "hbGraph must not be null");

        // Each call emits its own comment, declarations, edges and check-sat, so several candidate
        // pairs can share one builder.
        builder.comment("Race VC for field: " + fieldKey);

        // Event names for the two accesses, derived from the sanitized field key
        final String event1Name = "access_" + sanitize(fieldKey) + "_T1_0";
        final String event2Name = "access_" + sanitize(fieldKey) + "_T2_0";

        // Declare Lamport clock constants for both events
        final String clock1Name = hbEncoder.declareClockConstant(event1Name);
        final String clock2Name = hbEncoder.declareClockConstant(event2Name);

        final SmtLibTerm clock1 = SmtLibTerm.variable(clock1Name, SmtLibSort.INT);
        final SmtLibTerm clock2 = SmtLibTerm.variable(clock2Name, SmtLibSort.INT);

        // Emit HB edges from the graph
        for (final HappensBeforeEdge edge : hbGraph.getEdges()) {
            // Every edge in the whole graph is re-asserted on each call, so repeated calls on one
            // builder add the same ordering assertions again.
            encodeHBEdge(edge);
        }

        // Race condition: NOT(clock1 < clock2) AND NOT(clock2 < clock1)
        // i.e., clock1 >= clock2 AND clock2 >= clock1, or clock1 = clock2
        // i.e., NOT(clock1 < clock2 OR clock2 < clock1)
        final SmtLibTerm ordered = builder.mkOr(
                builder.mkLt(clock1, clock2),
                builder.mkLt(clock2, clock1)
        );
        builder.addAssert(builder.mkNot(ordered));

        // Emit check-sat: SAT = race exists, UNSAT = no race
        builder.checkSat();
    }

    /**
     * Encodes a happens-before edge as an SMT-LIB assertion.
     * <p>
     * Asserts that the clock of the source event is less than the clock of the target event.
     * </p>
     *
     * @param edge the HB edge to encode
     */
    private void encodeHBEdge(final @NonNull HappensBeforeEdge edge) {
        // Declare/get clock variables for source and target
        final String sourceClock = hbEncoder.declareClockConstant(edge.sourceEvent());
        // Called per edge and per race check, so the happens-before encoder is expected to return
        // the existing name for an already declared event instead of declaring it again.
        final String targetClock = hbEncoder.declareClockConstant(edge.targetEvent());

        final SmtLibTerm sourceTerm = SmtLibTerm.variable(sourceClock, SmtLibSort.INT);
        final SmtLibTerm targetTerm = SmtLibTerm.variable(targetClock, SmtLibSort.INT);

        // Assert: source.clock < target.clock
        builder.addAssert(builder.mkLt(sourceTerm, targetTerm));
    }

    /**
     * Sanitizes a field key for use in SMT-LIB identifiers.
     * <p>
     * Replaces any non-alphanumeric, non-underscore characters with underscore.
     * </p>
     *
     * @param fieldKey the field key to sanitize
     * @return the sanitized string suitable for SMT-LIB identifiers
     */
    private static @NonNull String sanitize(final @NonNull String fieldKey) {
        // Every character outside ASCII letters, digits and underscore becomes "_", one for one,
        // e.g. "this.count" becomes "this_count".
        return fieldKey.replaceAll("[^a-zA-Z0-9_]", "_");
    }
}
