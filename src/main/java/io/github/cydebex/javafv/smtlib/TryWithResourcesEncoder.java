package io.github.cydebex.javafv.smtlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes try-with-resources statements for Z3 verification.
 *
 * <p>Depends on {@link ExceptionPathEncoder} for exception flow and
 * {@link SmtLibBuilder} for SMT operations.
 *
 * <p><b>Theory:</b> Try-with-resources desugars to nested finally blocks
 * with AutoCloseable.close() calls in reverse order of resource initialization.
 * When both the try block and close() throw, the close() exceptions are
 * suppressed via {@code addSuppressed()}.
 *
 * <p><b>Example:</b>
 * <pre>{@code
 * TryWithResourcesEncoder encoder = new TryWithResourcesEncoder(exceptionPathEncoder);
 *
 * TryWithResourcesContext twrCtx = TryWithResourcesContext.builder()
 *     .addResource(new Resource("in", inType, initVCs, closeExceptions))
 *     .addResource(new Resource("out", outType, initVCs2, closeExceptions2))
 *     .tryBlockVCs(operationVCs)
 *     .catchClauses(catchClauses)
 *     .postcondition(postcondition)
 *     .build();
 *
 * List<SmtLibTerm> vcs = encoder.encodeTryWithResources(twrCtx);
 * }</pre>
 */
public final class TryWithResourcesEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(TryWithResourcesEncoder.class);

    private final ExceptionPathEncoder exceptionPathEncoder;
    private final SmtLibBuilder builder;

    /**
     * Immutable resource declaration for try-with-resources statement.
     *
     * <p>Represents a single resource with its type, initializer verification
     * conditions, and expected close() exceptions.
     *
     * @param name Resource variable name
     * @param type Resource type (must implement AutoCloseable)
     * @param initializerVCs Verification conditions for resource initialization
     * @param closeExceptionTypes Exceptions expected from close() method
     */
    public record Resource(
        @NonNull String name,
        @NonNull TypeMirror type,
        @NonNull List<SmtLibTerm> initializerVCs,
        @NonNull List<TypeMirror> closeExceptionTypes
    ) {
        public Resource {
            Objects.requireNonNull(name, "name must not be null");
            Objects.requireNonNull(type, "type must not be null");
            Objects.requireNonNull(initializerVCs, "initializerVCs must not be null");
            Objects.requireNonNull(closeExceptionTypes, "closeExceptionTypes must not be null");

            // Copies make the record immutable even if the caller later changes its lists;
            // List.copyOf also rejects null elements with a NullPointerException.
            initializerVCs = List.copyOf(initializerVCs);
            closeExceptionTypes = List.copyOf(closeExceptionTypes);
        }

        /**
         * Convenience constructor without initializer VCs or close() exceptions.
         */
        public Resource(@NonNull String name, @NonNull TypeMirror type) {
            // Both lists default to empty, so this resource adds only the non-null implication
            // during acquisition and no close exception types when desugared.
            this(name, type, Collections.emptyList(), Collections.emptyList());
        }
    }

    /**
     * Immutable context for try-with-resources encoding.
     *
     * <p>Encapsulates all verification conditions and metadata needed to encode
     * a try-with-resources statement. Postcondition represents the expected
     * behavior after the try-with-resources block completes.
     *
     * @param resources Resources declared in try-with-resources
     * @param tryBlockVCs Verification conditions for try block
     * @param catchClauses Catch clauses (optional)
     * @param postcondition Expected postcondition after completion
     */
    public record TryWithResourcesContext(
        @NonNull List<Resource> resources,
        @NonNull List<SmtLibTerm> tryBlockVCs,
        @NonNull List<ExceptionPathEncoder.CatchClause> catchClauses,
        @NonNull SmtLibTerm postcondition
    ) {
        public TryWithResourcesContext {
            Objects.requireNonNull(resources, "resources must not be null");
            // An empty resource list is rejected here as well as in the builder, so direct
            // construction cannot bypass the rule; the encoder's empty-list branches are therefore
            // never reached through this record.
            if (resources.isEmpty()) {
                throw new IllegalArgumentException("resources must not be empty");
            }
            Objects.requireNonNull(tryBlockVCs, "tryBlockVCs must not be null");
            Objects.requireNonNull(catchClauses, "catchClauses must not be null");
            Objects.requireNonNull(postcondition, "postcondition must not be null");

            // Defensive copies keep the context immutable and reject null elements; postcondition
            // is a single term and needs no copy.
            resources = List.copyOf(resources);
            tryBlockVCs = List.copyOf(tryBlockVCs);
            catchClauses = List.copyOf(catchClauses);
        }

        /**
         * Creates a builder for TryWithResourcesContext.
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Builder for TryWithResourcesContext.
         */
        public static final class Builder {
            private List<Resource> resources = new ArrayList<>();
            private List<SmtLibTerm> tryBlockVCs = new ArrayList<>();
            private List<ExceptionPathEncoder.CatchClause> catchClauses = new ArrayList<>();
            private @Nullable SmtLibTerm postcondition;

            private Builder() {
            }

            public Builder resources(@NonNull List<Resource> resources) {
                // Copying into a fresh ArrayList lets addResource keep appending even when the
                // caller passed an immutable list.
                this.resources = new ArrayList<>(Objects.requireNonNull(resources));
                return this;
            }

            public Builder addResource(@NonNull Resource resource) {
                this.resources.add(Objects.requireNonNull(resource));
                return this;
            }

            public Builder tryBlockVCs(@NonNull List<SmtLibTerm> vcs) {
                this.tryBlockVCs = new ArrayList<>(Objects.requireNonNull(vcs));
                return this;
            }

            public Builder addTryBlockVC(@NonNull SmtLibTerm vc) {
                this.tryBlockVCs.add(Objects.requireNonNull(vc));
                return this;
            }

            public Builder catchClauses(@NonNull List<ExceptionPathEncoder.CatchClause> clauses) {
                this.catchClauses = new ArrayList<>(Objects.requireNonNull(clauses));
                return this;
            }

            public Builder addCatchClause(ExceptionPathEncoder.CatchClause clause) {
                this.catchClauses.add(Objects.requireNonNull(clause));
                return this;
            }

            public Builder postcondition(@NonNull SmtLibTerm postcondition) {
                this.postcondition = Objects.requireNonNull(postcondition);
                return this;
            }

            /**
             * Builds the TryWithResourcesContext instance.
             */
            public TryWithResourcesContext build() {
                // Postcondition is the only field without a default, so build fails fast here
                // rather than inside the record constructor.
                Objects.requireNonNull(postcondition, "postcondition must be set");
                // Checked before construction so a missing resource surfaces as
                // IllegalStateException, the usual builder error, rather than
                // IllegalArgumentException.
                if (resources.isEmpty()) {
                    throw new IllegalStateException("At least one resource is required");
                }
                return new TryWithResourcesContext(resources, tryBlockVCs, catchClauses, postcondition);
            }
        }
    }

    /**
     * Constructs TryWithResourcesEncoder with injected dependencies.
     *
     * <p>The SMT-LIB builder is taken from the given exception path encoder.
     *
     * @param exceptionPathEncoder Shared instance for exception flow encoding
     */
    public TryWithResourcesEncoder(@NonNull ExceptionPathEncoder exceptionPathEncoder) {
        this.exceptionPathEncoder = Objects.requireNonNull(exceptionPathEncoder,
            "exceptionPathEncoder must not be null");
        // Both encoders write into the same builder, so assertions from either end up in one
        // SMT-LIB script.
        this.builder = exceptionPathEncoder.getBuilder();
    }

    /**
     * Encodes try-with-resources statement for verification.
     *
     * <p>Main entry point for try-with-resources encoding. Generates verification
     * conditions for resource acquisition, the normal completion path and the
     * exception paths.
     *
     * @param ctx Try-with-resources context
     * @return Immutable list of SMT-LIB terms representing all VCs
     */
    public @NonNull List<SmtLibTerm> encodeTryWithResources(@NonNull TryWithResourcesContext ctx) {
        Objects.requireNonNull(ctx, "ctx must not be null");

        List<SmtLibTerm> allVCs = new ArrayList<>();

        // 1. Resource acquisition (in declaration order)
        List<SmtLibTerm> acquisitionVCs = encodeResourceAcquisition(ctx.resources());
        allVCs.addAll(acquisitionVCs);

        // 2. Try block execution + normal completion path
        SmtLibTerm normalPathVC = encodeNormalPath(ctx);
        allVCs.add(normalPathVC);

        // 3. Exception paths with resource close() and suppression
        List<SmtLibTerm> exceptionPathVCs = encodeExceptionPathsWithSuppression(ctx);
        allVCs.addAll(exceptionPathVCs);

        LOGGER.debug("Generated {} VCs for try-with-resources: {} acquisition, 1 normal, {} exception",
            allVCs.size(), acquisitionVCs.size(), exceptionPathVCs.size());

        // The caller gets a read-only view; the backing list is local and not shared.
        return Collections.unmodifiableList(allVCs);
    }

    /**
     * Encodes resource acquisition for try-with-resources statement.
     *
     * <p>Resources are acquired in the order declared in the try-with-resources
     * parentheses. Each resource must be non-null after initialization.
     *
     * <p>For {@code try (A a = ...; B b = ...; C c = ...)}, resources are acquired
     * as: a, then b, then c.
     *
     * @param resources Resources in declaration order
     * @return Verification conditions for acquisition
     */
    public @NonNull List<SmtLibTerm> encodeResourceAcquisition(@NonNull List<Resource> resources) {
        Objects.requireNonNull(resources, "resources must not be null");

        List<SmtLibTerm> acquisitionVCs = new ArrayList<>();

        for (Resource resource : resources) {
            // Declare resource as acquired
            SmtLibTerm resourceAcquired = SmtLibTerm.variable(
                "resource_" + resource.name() + "_acquired", SmtLibSort.BOOL);

            // Resource reference must be non-null after acquisition
            SmtLibTerm resourceRef = SmtLibTerm.variable(resource.name() + "_ref", SmtLibSort.INT);
            // Null is modelled as the integer 0, so a non-null reference is any nonzero value.
            SmtLibTerm resourceNotNull = builder.mkNot(
                builder.mkEq(resourceRef, SmtLibTerm.constant("0", SmtLibSort.INT)));

            // If acquired, must be non-null
            SmtLibTerm acquisitionVC = builder.mkImplies(resourceAcquired, resourceNotNull);
            acquisitionVCs.add(acquisitionVC);

            // Add initializer VCs (conditioned on acquisition)
            for (SmtLibTerm initVC : resource.initializerVCs()) {
                // Initializer VCs are guarded by the acquired flag, so they constrain nothing on
                // paths where the resource was never acquired.
                SmtLibTerm conditionedInitVC = builder.mkImplies(resourceAcquired, initVC);
                acquisitionVCs.add(conditionedInitVC);
            }
        }

        return acquisitionVCs;
    }

    /**
     * Encodes resource closing for try-with-resources statement.
     *
     * <p>Resources are closed in reverse order of initialization (LIFO).
     *
     * <p>For resources acquired as {@code a, b, c}, they are closed as {@code c, b, a}.
     *
     * @param resources Resources in declaration order
     * @return Verification conditions for closing
     */
    public @NonNull List<SmtLibTerm> encodeResourceClosing(@NonNull List<Resource> resources) {
        Objects.requireNonNull(resources, "resources must not be null");

        List<SmtLibTerm> closingVCs = new ArrayList<>();

        // Close in reverse order of declaration
        List<Resource> reversed = new ArrayList<>(resources);
        Collections.reverse(reversed);

        for (Resource resource : reversed) {
            SmtLibTerm resourceClosed = SmtLibTerm.variable(
                "resource_" + resource.name() + "_closed", SmtLibSort.BOOL);

            // Track whether close() throws
            SmtLibTerm closeThrows = SmtLibTerm.variable(
                "resource_" + resource.name() + "_close_throws", SmtLibSort.BOOL);

            // Resource is closed (either normally or via exception in close())
            SmtLibTerm closeResult = builder.mkOr(
                builder.mkAnd(resourceClosed, builder.mkNot(closeThrows)),
                closeThrows  // If close throws, we track that the close was attempted
            );

            closingVCs.add(closeResult);
        }

        return closingVCs;
    }

    /**
     * Encodes normal (non-exceptional) completion path.
     *
     * <p>When try block completes normally and all resources close successfully,
     * the postcondition must hold.
     */
    private @NonNull SmtLibTerm encodeNormalPath(@NonNull TryWithResourcesContext ctx) {
        // All resources acquired successfully
        SmtLibTerm allResourcesAcquired = encodeAllResourcesAcquired(ctx.resources());

        // Try block completes normally
        SmtLibTerm trySucceeds = combineVCs(ctx.tryBlockVCs(), "try_succeeds");

        // All resources close successfully
        SmtLibTerm allResourcesClosed = encodeAllResourcesClosed(ctx.resources());

        // Normal path: (resources acquired) AND (try succeeds) AND (resources close) => postcondition
        SmtLibTerm antecedent = builder.mkAnd(allResourcesAcquired, trySucceeds, allResourcesClosed);
        return builder.mkImplies(antecedent, ctx.postcondition());
    }

    /**
     * Encodes exception paths with resource close() and suppression semantics.
     *
     * <p>Distinguishes between:
     * <ul>
     *   <li>Primary exceptions from try block</li>
     *   <li>Suppressed exceptions from close() throwing</li>
     *   <li>Both exception propagation AND suppression via addSuppressed()</li>
     * </ul>
     */
    public @NonNull List<SmtLibTerm> encodeExceptionPathsWithSuppression(
            @NonNull TryWithResourcesContext ctx) {
        Objects.requireNonNull(ctx, "ctx must not be null");

        List<SmtLibTerm> exceptionVCs = new ArrayList<>();

        // Try block can throw
        SmtLibTerm tryThrows = SmtLibTerm.variable("try_block_throws", SmtLibSort.BOOL);

        // Each resource's close() can throw
        List<SmtLibTerm> closeThrowsTerms = new ArrayList<>();
        for (Resource resource : ctx.resources()) {
            SmtLibTerm closeThrows = SmtLibTerm.variable(
                "resource_" + resource.name() + "_close_throws", SmtLibSort.BOOL);
            closeThrowsTerms.add(closeThrows);
        }

        // At least one exception occurs (try or any close)
        SmtLibTerm anyCloseThrows = closeThrowsTerms.isEmpty()
            ? SmtLibTerm.constant("false", SmtLibSort.BOOL)
            : builder.mkOr(closeThrowsTerms.toArray(new SmtLibTerm[0]));
        SmtLibTerm anyException = builder.mkOr(tryThrows, anyCloseThrows);

        // Exception reaches catch/finally
        SmtLibTerm exceptionReachesCatch = SmtLibTerm.variable("exception_reaches_catch", SmtLibSort.BOOL);
        // Any throw, from the try block or any close, forces the shared exception_reaches_catch
        // flag; every catch clause below reads that one flag.
        SmtLibTerm suppressionVC = builder.mkImplies(anyException, exceptionReachesCatch);
        exceptionVCs.add(suppressionVC);

        // SUPPRESSION SEMANTICS: If BOTH try and close() throw
        SmtLibTerm bothThrow = builder.mkAnd(tryThrows, anyCloseThrows);

        // Try exception becomes primary
        SmtLibTerm tryIsPrimary = SmtLibTerm.variable("try_exception_is_primary", SmtLibSort.BOOL);

        // Close exceptions become suppressed
        SmtLibTerm suppressed = SmtLibTerm.variable("has_suppressed_exceptions", SmtLibSort.BOOL);

        // Mirrors Java's rule that a try-block exception stays primary and close() exceptions are
        // added as suppressed when both occur.
        SmtLibTerm suppressionSemanticsVC = builder.mkImplies(
            bothThrow,
            builder.mkAnd(tryIsPrimary, suppressed)
        );
        exceptionVCs.add(suppressionSemanticsVC);

        // Catch clauses can handle the exception
        for (ExceptionPathEncoder.CatchClause catchClause : ctx.catchClauses()) {
            // Each catch clause yields one VC, so for two clauses this method returns 2 + 2 = 4
            // terms; the clause's caught type is not consulted.
            SmtLibTerm catchHandles = combineVCs(catchClause.bodyVCs(), "catch_handles");

            // Exception is caught and handled
            SmtLibTerm exceptionCaught = builder.mkAnd(exceptionReachesCatch, catchHandles);
            SmtLibTerm catchPathVC = builder.mkImplies(exceptionCaught, ctx.postcondition());
            exceptionVCs.add(catchPathVC);
        }

        return exceptionVCs;
    }

    /**
     * Desugars try-with-resources to try-finally for ExceptionPathEncoder.
     *
     * <p>Converts try-with-resources into equivalent try-finally structure where
     * resource close() calls are in the finally block.
     *
     * @param ctx Try-with-resources context
     * @return Equivalent TryContext for ExceptionPathEncoder
     */
    public ExceptionPathEncoder.TryContext desugar(@NonNull TryWithResourcesContext ctx) {
        Objects.requireNonNull(ctx, "ctx must not be null");

        // Generate finally block with nested close() calls
        List<SmtLibTerm> finallyVCs = buildNestedFinallyVCs(ctx.resources());

        // Collect all possible close() exceptions
        List<TypeMirror> allExceptions = new ArrayList<>();
        // Exception types are concatenated in declaration order without removing duplicates.
        for (Resource resource : ctx.resources()) {
            allExceptions.addAll(resource.closeExceptionTypes());
        }

        // Build TryContext for ExceptionPathEncoder
        return ExceptionPathEncoder.TryContext.builder()
            .tryBlockVCs(ctx.tryBlockVCs())
            .catchClauses(ctx.catchClauses())
            .finallyBlockVCs(finallyVCs)
            .possibleExceptions(allExceptions)
            .postcondition(ctx.postcondition())
            .build();
    }

    /**
     * Builds nested finally block VCs for resource closing.
     *
     * <p>Generates close() calls in reverse order (LIFO).
     */
    private @NonNull List<SmtLibTerm> buildNestedFinallyVCs(@NonNull List<Resource> resources) {
        List<SmtLibTerm> finallyVCs = new ArrayList<>();

        // Close in reverse order (LIFO)
        List<Resource> reversed = new ArrayList<>(resources);
        Collections.reverse(reversed);

        for (Resource resource : reversed) {
            // Close is called if resource is non-null
            SmtLibTerm resourceRef = SmtLibTerm.variable(resource.name() + "_ref", SmtLibSort.INT);
            SmtLibTerm resourceNotNull = builder.mkNot(
                builder.mkEq(resourceRef, SmtLibTerm.constant("0", SmtLibSort.INT)));

            // After finally: resource is closed
            SmtLibTerm resourceClosed = SmtLibTerm.variable(
                "resource_" + resource.name() + "_closed", SmtLibSort.BOOL);

            // Close is required only when the reference is nonzero, matching Java skipping close()
            // on a null resource.
            SmtLibTerm closeVC = builder.mkImplies(resourceNotNull, resourceClosed);
            finallyVCs.add(closeVC);
        }

        return finallyVCs;
    }

    /**
     * Encodes that all resources were successfully acquired.
     */
    private @NonNull SmtLibTerm encodeAllResourcesAcquired(@NonNull List<Resource> resources) {
        // Returning true keeps the conjunction well formed when no resources are given.
        if (resources.isEmpty()) {
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        List<SmtLibTerm> acquisitionFlags = new ArrayList<>();
        for (Resource resource : resources) {
            SmtLibTerm acquired = SmtLibTerm.variable(
                "resource_" + resource.name() + "_acquired", SmtLibSort.BOOL);
            acquisitionFlags.add(acquired);
        }

        return builder.mkAnd(acquisitionFlags.toArray(new SmtLibTerm[0]));
    }

    /**
     * Encodes that all resources were successfully closed.
     */
    private @NonNull SmtLibTerm encodeAllResourcesClosed(@NonNull List<Resource> resources) {
        if (resources.isEmpty()) {
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        List<SmtLibTerm> closeSuccessFlags = new ArrayList<>();
        for (Resource resource : resources) {
            // Close succeeded (didn't throw)
            SmtLibTerm closeThrows = SmtLibTerm.variable(
                "resource_" + resource.name() + "_close_throws", SmtLibSort.BOOL);
            SmtLibTerm closeSucceeds = builder.mkNot(closeThrows);
            closeSuccessFlags.add(closeSucceeds);
        }

        return builder.mkAnd(closeSuccessFlags.toArray(new SmtLibTerm[0]));
    }

    /**
     * Combines multiple VCs into a single conjunction.
     */
    private @NonNull SmtLibTerm combineVCs(@NonNull List<SmtLibTerm> vcs, String name) {
        if (vcs.isEmpty()) {
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }
        // A single VC is returned unwrapped rather than as a one-argument and.
        if (vcs.size() == 1) {
            return vcs.get(0);
        }
        return builder.mkAnd(vcs.toArray(new SmtLibTerm[0]));
    }

    /**
     * Adds verification conditions for try-with-resources to SMT-LIB builder.
     *
     * <p>Convenience method that encodes VCs and adds them as assertions.
     *
     * @param ctx Try-with-resources context
     * @param negate Whether to negate VCs (false = assert, true = assert negation)
     */
    public void addVerificationConditions(@NonNull TryWithResourcesContext ctx, boolean negate) {
        Objects.requireNonNull(ctx, "ctx must not be null");

        List<SmtLibTerm> vcs = encodeTryWithResources(ctx);

        // Add comment for clarity
        builder.comment("=== TRY-WITH-RESOURCES VCs ===");
        // Resource names are joined with ", ", for example "in, out"; "none" appears only for an
        // empty list.
        builder.comment("Resources: " + ctx.resources().stream()
            .map(Resource::name)
            .reduce((a, b) -> a + ", " + b)
            .orElse("none"));

        // Add VCs as assertions for Z3 verification
        for (int i = 0; i < vcs.size(); i++) {
            SmtLibTerm vc = vcs.get(i);
            // With negate set, the VCs are asserted after the loop as one negated conjunction,
            // so the assertions state that at least one VC fails.
            if (!negate) {
                builder.addAssert(vc);
            }
        }

        if (negate) {
            builder.addAssert(builder.mkNot(combineVCs(vcs, "all_paths")));
        }
    }

    /**
     * Returns the underlying ExceptionPathEncoder instance.
     *
     * @return Shared ExceptionPathEncoder instance
     */
    public @NonNull ExceptionPathEncoder getExceptionPathEncoder() {
        return exceptionPathEncoder;
    }

    /**
     * Returns the underlying SmtLibBuilder instance.
     *
     * @return Shared SmtLibBuilder instance
     */
    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }
}
