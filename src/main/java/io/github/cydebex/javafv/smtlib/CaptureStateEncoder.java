package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.LambdaExpressionTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.CapturedVariableAnalyzer;
import io.github.cydebex.javafv.analyzer.NestedLambdaScopeAnalyzer;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.VariableElement;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes the state a lambda captures at its creation point.
 *
 * <p>Captured locals are effectively final, so the value a lambda sees is the SSA version of the
 * variable current when the lambda is created. {@link #encodeCaptureState} records that snapshot
 * in the script (one line per captured variable, plus the heap version when {@code this} is
 * captured), and {@link #buildCaptureTimeValues} returns the same versions as terms, in the order
 * {@link LambdaEncoder} uses for its {@code captured_} parameters.
 */
public final class CaptureStateEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(CaptureStateEncoder.class);

    private final HeapEncoder heapEncoder;
    private final SmtLibBuilder builder;
    /** Supplies the capture-time terms with exactly the sorts and names LambdaEncoder expects. */
    private final LambdaEncoder lambdaEncoder;

    /**
     * Creates a capture state encoder.
     *
     * @param ssaEncoder the SSA encoder holding the current variable versions
     * @param heapEncoder the heap encoder holding the current heap version
     * @param builder the SMT-LIB builder to record the snapshot in
     */
    public CaptureStateEncoder(@NonNull final SSAEncoder ssaEncoder,
                               @NonNull final HeapEncoder heapEncoder,
                               @NonNull final SmtLibBuilder builder) {
        this.heapEncoder = Objects.requireNonNull(heapEncoder, "heapEncoder must not be null");
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        // The LambdaEncoder shares ssaEncoder, so every lookup reads the SSA versions current at
        // call time, not at construction.
        this.lambdaEncoder = new LambdaEncoder(builder, new TypeSortMapper(),
            Objects.requireNonNull(ssaEncoder, "ssaEncoder must not be null"));
    }

    /**
     * Records the capture-time snapshot of a lambda: each directly captured variable, each variable
     * captured transitively through an enclosing lambda, and the heap when {@code this} is captured.
     *
     * @param lambda the lambda expression
     * @param captures the direct captures of the lambda
     * @param nestedScope the nested capture scope, or null for a lambda that is not nested
     * @param ctx the analysis context
     */
    public void encodeCaptureState(@NonNull final LambdaExpressionTree lambda,
                                   final CapturedVariableAnalyzer.@NonNull CaptureAnalysisResult captures,
                                   final NestedLambdaScopeAnalyzer.@Nullable CaptureScope nestedScope,
                                   @NonNull final AnalysisContext ctx) {
        Objects.requireNonNull(lambda, "lambda must not be null");
        Objects.requireNonNull(captures, "captures must not be null");
        Objects.requireNonNull(ctx, "ctx must not be null");

        // LinkedHashSet keeps the direct captures first, in their given order, and drops any
        // variable the nested scope reports again.
        final Set<VariableElement> all = new LinkedHashSet<>(captures.capturedVariables());
        boolean capturesThis = captures.capturesThis();
        // A null scope means only the direct captures are recorded.
        if (nestedScope != null) {
            all.addAll(nestedScope.getAllCaptures());
            // This is counted as captured if either the lambda itself or its nested scope captures
            // it.
            capturesThis |= nestedScope.capturesThis();
        }

        // The count is taken after de-duplication, so a variable found both directly and
        // transitively is counted once.
        builder.comment("Capture state: " + all.size() + " variable(s)"
            + (capturesThis ? " and this" : ""));
        final Map<VariableElement, SmtLibTerm> values = buildCaptureTimeValues(all);
        for (final Map.Entry<VariableElement, SmtLibTerm> entry : values.entrySet()) {
            final VariableElement variable = entry.getKey();
            // A variable that is both a direct and a transitive capture still gets the "via
            // enclosing lambda" note.
            final String origin = nestedScope != null && nestedScope.transitiveCaptures().contains(variable)
                ? " (via enclosing lambda)" : "";
            builder.comment("captured " + variable.getSimpleName() + " = " + entry.getValue().toSmtLib()
                + " : " + entry.getValue().getSort().toSmtLib() + origin);
        }
        if (capturesThis) {
            // The heap version is read at this point, so it reflects the heap at the moment of
            // capture.
            builder.comment("captured this with heap_" + heapEncoder.getHeapVersion());
        }
        LOGGER.debug("Recorded capture state of {} variable(s), this={}", all.size(), capturesThis);
    }

    /**
     * Returns the capture-time value of each captured variable: its current SSA version as a
     * variable term, in the iteration order of the set.
     *
     * @param captured the captured variables
     * @return an insertion-ordered map from variable to capture-time term
     */
    public @NonNull Map<VariableElement, SmtLibTerm> buildCaptureTimeValues(
            @NonNull final Set<VariableElement> captured) {
        Objects.requireNonNull(captured, "captured must not be null");
        return lambdaEncoder.buildCaptureTimeValues(captured);
    }
}
