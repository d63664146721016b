package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes reflection calls found by {@code ReflectionSafetyAnalyzer} as SMT-LIB contracts.
 *
 * <ul>
 *   <li>{@code Class.forName("lit")} with a constant target: the target is a known member of the
 *       loadable classes, encoded as a Boolean membership flag asserted {@code true};</li>
 *   <li>a dynamic target cannot be encoded; it becomes a {@code REFLECTION_DYNAMIC} diagnostic;</li>
 *   <li>{@code Field.get/set} and {@code Constructor.newInstance}: an access-permitted flag
 *       asserted {@code true}, the contract the reflective access relies on.</li>
 * </ul>
 *
 * <p>The encoder keeps no per-script state and one instance is shared. Because the same target can
 * occur several times in one method, each emitted flag gets a unique numeric suffix.
 */
public final class ReflectionSafetyEncoder {

    /** Unique suffixes for the declared flags. */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * Creates a reflection safety encoder.
     */
    public ReflectionSafetyEncoder() {
        // Stateless.
    }

    /**
     * Emits the constant membership-true contract for {@code Class.forName("className")}.
     *
     * @param b the builder to write into
     * @param className the literal class name
     */
    public void encodeConstantTarget(@NonNull final SmtLibBuilder b, @NonNull final String className) {
        Objects.requireNonNull(b, "builder must not be null");
        Objects.requireNonNull(className, "className must not be null");
        // The comment goes out before the declaration so the script shows which reflective call
        // each flag comes from.
        b.comment("Reflection: Class.forName constant target " + className);
        assertFlag(b, "reflect_class_" + sanitize(className));
    }

    /**
     * Builds the diagnostic for a reflection call whose target is not a constant.
     *
     * @param targetExpr the source text of the target expression
     * @param line the source line (0 if unknown)
     * @param severity the configured reflection warning severity
     * @return the {@code REFLECTION_DYNAMIC} diagnostic
     */
    public @NonNull AnalysisDiagnostic encodeDynamicTarget(@NonNull final String targetExpr,
                                                           final long line,
                                                           final PluginConfig.@NonNull WarningSeverity severity) {
        Objects.requireNonNull(targetExpr, "targetExpr must not be null");
        Objects.requireNonNull(severity, "severity must not be null");
        // There is no default branch, so a new WarningSeverity constant has to be mapped here.
        // IGNORE still yields a diagnostic, only at INFO.
        final AnalysisDiagnostic.Severity mapped = switch (severity) {
            case ERROR -> AnalysisDiagnostic.Severity.ERROR;
            case WARNING -> AnalysisDiagnostic.Severity.WARNING;
            case IGNORE -> AnalysisDiagnostic.Severity.INFO;
        };
        // The line is passed through as given; 0 stands for an unknown line.
        return AnalysisDiagnostic.builder(mapped,
                "REFLECTION_DYNAMIC: reflective target '" + targetExpr
                    + "' is not a compile-time constant and cannot be verified")
            .nodeKind(Tree.Kind.METHOD_INVOCATION)
            .line(line)
            .build();
    }

    /**
     * Emits the field-access contract for {@code Field.get/set} on the given receiver.
     *
     * @param b the builder to write into
     * @param sanitizedReceiver the receiver name, already a legal SMT-LIB symbol part
     */
    public void encodeFieldAccess(@NonNull final SmtLibBuilder b, @NonNull final String sanitizedReceiver) {
        Objects.requireNonNull(b, "builder must not be null");
        Objects.requireNonNull(sanitizedReceiver, "sanitizedReceiver must not be null");
        b.comment("Reflection: field access via " + sanitizedReceiver);
        // Sanitizing again leaves an already legal symbol part unchanged, so this only matters
        // when the caller's text still holds illegal characters.
        assertFlag(b, "reflect_field_accessible_" + sanitize(sanitizedReceiver));
    }

    /**
     * Emits the constructor-access contract for {@code Constructor.newInstance}.
     *
     * @param b the builder to write into
     * @param className the constructed class name (or a placeholder)
     */
    public void encodeConstructorAccess(@NonNull final SmtLibBuilder b, @NonNull final String className) {
        Objects.requireNonNull(b, "builder must not be null");
        Objects.requireNonNull(className, "className must not be null");
        b.comment("Reflection: constructor access for " + className);
        assertFlag(b, "reflect_ctor_accessible_" + sanitize(className));
    }

    /** Declares a fresh Boolean flag with the given stem and asserts it. */
    private static void assertFlag(final SmtLibBuilder b, final String stem) {
        // The counter is static and never reset, so suffixes keep growing across all instances and
        // scripts. Names stay distinct even when sanitize maps different targets to the same stem.
        final String name = stem + "_" + SEQUENCE.incrementAndGet();
        // The flag is declared before it is asserted, because SMT-LIB requires a symbol to be
        // declared before any use.
        b.declareConst(name, SmtLibSort.BOOL);
        b.addAssert(SmtLibTerm.variable(name, SmtLibSort.BOOL));
    }

    /** Maps dots, dollars and other characters that SMT-LIB symbols reject to underscores. */
    private static String sanitize(final String text) {
        // Every character outside ASCII letters, digits and underscore becomes "_", so "a.b" and
        // "a$b" both give "a_b"; the numeric suffix keeps the declarations apart. An empty name
        // becomes "empty" so the stem never ends in a bare underscore.
        final String cleaned = text.replaceAll("[^A-Za-z0-9_]", "_");
        return cleaned.isEmpty() ? "empty" : cleaned;
    }
}
