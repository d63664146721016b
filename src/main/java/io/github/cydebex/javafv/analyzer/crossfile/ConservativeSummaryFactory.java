/*
 * Builds fallback method summaries for callees whose contract is not known. Each factory checks
 * the name, then fills the same builder with empty preconditions, no concurrency effects,
 * java.lang.Throwable as the thrown set and partial set to true; they differ only in the
 * modified-field markers, the postcondition and the source tag. isReflectionAPI is a separate
 * class-name test.
 */
package io.github.cydebex.javafv.analyzer.crossfile;

import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class ConservativeSummaryFactory {

    private static final String RECEIVER_MARKER = "*receiver";
    private static final String ARGS_MARKER = "*args";
    private static final String REFLECTION_MARKER = "*reflection";
    private static final Set<String> ANY_THROWABLE = Set.of("java.lang.Throwable");
    /**
     * Marker set naming the receiver and all arguments as possibly modified, rather than listing
     * real field names.
     */
    private static final Set<String> RECEIVER_AND_ARGS_SCOPE = Set.of(RECEIVER_MARKER, ARGS_MARKER);

    /**
     * Private constructor: the class only holds static factories.
     */
    private ConservativeSummaryFactory() {}

    public static @NonNull EnhancedMethodSummary forUnknownMethod(@NonNull MethodFQN fqn) {
        Objects.requireNonNull(fqn, "fqn must not be null");
        return EnhancedMethodSummary.builder(fqn)
            .withPreconditions(PreconditionInfo.empty())
            .withPostconditions(PostconditionInfo.empty())
            .withModifiedFields(RECEIVER_AND_ARGS_SCOPE)
            .withThrownExceptions(ANY_THROWABLE)
            .withConcurrencyEffects(List.of())
            .withPartial(true)
            .withSource(EnhancedMethodSummary.SummarySource.CONSERVATIVE)
            .build();
    }

    /**
     * The extra reflection marker makes CallSiteContractPropagator skip the frame condition for
     * calls using this summary, so no caller field is assumed preserved.
     */
    public static @NonNull EnhancedMethodSummary forReflectionCall(@NonNull MethodFQN fqn) {
        Objects.requireNonNull(fqn, "fqn must not be null");
        return EnhancedMethodSummary.builder(fqn)
            .withPreconditions(PreconditionInfo.empty())
            .withPostconditions(PostconditionInfo.empty())
            .withModifiedFields(Set.of(RECEIVER_MARKER, ARGS_MARKER, REFLECTION_MARKER))
            .withThrownExceptions(ANY_THROWABLE)
            .withConcurrencyEffects(List.of())
            .withPartial(true)
            .withSource(EnhancedMethodSummary.SummarySource.CONSERVATIVE)
            .build();
    }

    /**
     * Produces a summary equal in content to forUnknownMethod.
     */
    public static @NonNull EnhancedMethodSummary forNativeMethod(@NonNull MethodFQN fqn) {
        Objects.requireNonNull(fqn, "fqn must not be null");
        return EnhancedMethodSummary.builder(fqn)
            .withPreconditions(PreconditionInfo.empty())
            .withPostconditions(PostconditionInfo.empty())
            .withModifiedFields(RECEIVER_AND_ARGS_SCOPE)
            .withThrownExceptions(ANY_THROWABLE)
            .withConcurrencyEffects(List.of())
            .withPartial(true)
            .withSource(EnhancedMethodSummary.SummarySource.CONSERVATIVE)
            .build();
    }

    public static @NonNull EnhancedMethodSummary forSignatureInference(
        @NonNull MethodFQN fqn,
        boolean hasNonNullAnnotation,
        boolean isFinalOrImmutableReceiver
    ) {
        Objects.requireNonNull(fqn, "fqn must not be null");
        PostconditionInfo post;
        // With a non-null annotation the summary gains one ensures clause, which the propagator
        // later rewrites to the caller's return variable, e.g. r != \null.
        if (hasNonNullAnnotation) {
            post = PostconditionInfo.builder()
                .addEnsuresClause("\\result != \\null")
                .build();
        } else {
            post = PostconditionInfo.empty();
        }

        // A final class may still write its own fields, and any method may write its arguments,
        // so the receiver and arguments stay in the modified set even for a final or immutable
        // receiver.
        Set<String> modifiedFields = RECEIVER_AND_ARGS_SCOPE;

        // Unlike the other three factories, this one tags the summary INFERRED rather than
        // CONSERVATIVE.
        return EnhancedMethodSummary.builder(fqn)
            .withPreconditions(PreconditionInfo.empty())
            .withPostconditions(post)
            .withModifiedFields(modifiedFields)
            .withThrownExceptions(ANY_THROWABLE)
            .withConcurrencyEffects(List.of())
            .withPartial(true)
            .withSource(EnhancedMethodSummary.SummarySource.INFERRED)
            .build();
    }

    /**
     * Plain prefix test on a dot-separated name: java.lang.reflect.Method and
     * java.lang.invoke.MethodHandle return true, java.lang.Class returns false.
     */
    public static boolean isReflectionAPI(@NonNull String className) {
        Objects.requireNonNull(className, "className must not be null");
        return className.startsWith("java.lang.reflect.")
            || className.startsWith("java.lang.invoke.");
    }
}
