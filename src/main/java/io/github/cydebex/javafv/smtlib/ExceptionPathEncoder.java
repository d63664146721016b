package io.github.cydebex.javafv.smtlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exception Path Encoder for formal verification.
 *
 * Handles try/catch/finally semantics with formal verification conditions.
 * Generates VCs for normal execution, exceptional paths, and finally blocks.
 *
 * Architecture:
 * - Encodes try/catch/finally as verification conditions
 * - Normal path: try succeeds → finally executes → postcondition holds
 * - Exception path: try throws E → catch(E) handles → finally executes → postcondition
 * - Multi-catch: different VCs for each exception type
 * - Exception propagation: no matching catch → exception propagates
 *
 * Example:
 * <pre>
 * Java:
 *   try {
 *       y = 10;
 *       if (x < 0) throw new IllegalArgumentException();
 *       z = y;
 *   } catch (IllegalArgumentException e) {
 *       y = -1;
 *   } finally {
 *       count = count + 1;
 *   }
 *   assert count > 0;
 *
 * SMT-LIB (normal path VC):
 *   (=> (and (not (< x 0))      ;; Try doesn't throw
 *            (= y@1 10)          ;; Try block
 *            (= z@1 y@1)
 *            (= count@1 (+ count 1))  ;; Finally executes
 *        )
 *        (> count@1 0))         ;; Postcondition
 *
 * SMT-LIB (exception path VC):
 *   (=> (and (< x 0)               ;; Exception thrown
 *            (= y@1 -1)            ;; Catch block
 *            (= count@1 (+ count 1))  ;; Finally executes
 *        )
 *        (> count@1 0))            ;; Postcondition
 * </pre>
 */
public final class ExceptionPathEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionPathEncoder.class);

    private final SmtLibBuilder builder;
    private final SSAEncoder ssaEncoder;
    private final Types types;

    /**
     * Represents a catch clause with its exception type and verification conditions.
     *
     * <p>Each catch clause contains:
     * <ul>
     *   <li>Exception type: The type of exception this catch handles (e.g., IllegalArgumentException)</li>
     *   <li>Parameter name: Variable name for the caught exception (e.g., "e" in catch(... e))</li>
     *   <li>Body VCs: Verification conditions from this catch handler's code</li>
     * </ul>
     *
     * <p>Example:
     * <pre>
     * Java:
     *   catch (IllegalArgumentException e) {
     *       y = -1;
     *       log(e.getMessage());
     *   }
     *
     * CatchClause:
     *   exceptionType = IllegalArgumentException
     *   parameterName = "e"
     *   bodyVCs = [(= y@1 -1)]
     * </pre>
     */
    public record CatchClause(
        @NonNull TypeMirror exceptionType,
        @NonNull String parameterName,
        @NonNull List<SmtLibTerm> bodyVCs
    ) {
        public CatchClause {
            Objects.requireNonNull(exceptionType, "exceptionType must not be null");
            Objects.requireNonNull(parameterName, "parameterName must not be null");
            Objects.requireNonNull(bodyVCs, "bodyVCs must not be null");
            // The list is copied, so later changes to the caller's list do not affect this clause.
            // List.copyOf also rejects null elements.
            bodyVCs = List.copyOf(bodyVCs);
        }

        /**
         * Creates a catch clause with no body VCs.
         */
        public CatchClause(@NonNull TypeMirror exceptionType, @NonNull String parameterName) {
            this(exceptionType, parameterName, Collections.emptyList());
        }
    }

    /**
     * Represents a multi-catch clause that handles multiple exception types.
     *
     * <p>Multi-catch allows catching multiple exception types in a single handler:
     * <pre>
     * catch (IllegalArgumentException | NullPointerException e) {
     *     y = -1;
     * }
     * </pre>
     *
     * <p>When matched, it is converted to a {@link CatchClause} for the matching type
     * that shares the parameter name and body VCs.
     *
     * <p>Example:
     * <pre>
     * Java:
     *   catch (IOException | SQLException e) {
     *       y = -1;
     *   }
     *
     * MultiCatchClause:
     *   exceptionTypes = [IOException, SQLException]
     *   parameterName = "e"
     *   bodyVCs = [(= y@1 -1)]
     * </pre>
     */
    public record MultiCatchClause(
        @NonNull List<TypeMirror> exceptionTypes,
        @NonNull String parameterName,
        @NonNull List<SmtLibTerm> bodyVCs
    ) {
        public MultiCatchClause {
            Objects.requireNonNull(exceptionTypes, "exceptionTypes must not be null");
            // An empty list is rejected because a multi-catch with no types could never match any
            // exception.
            if (exceptionTypes.isEmpty()) {
                throw new IllegalArgumentException("exceptionTypes must not be empty");
            }
            Objects.requireNonNull(parameterName, "parameterName must not be null");
            Objects.requireNonNull(bodyVCs, "bodyVCs must not be null");
            // The lists are copied so the record stays immutable. Null elements are rejected by
            // List.copyOf.
            exceptionTypes = List.copyOf(exceptionTypes);
            bodyVCs = List.copyOf(bodyVCs);
        }
    }

    /**
     * Represents the context of a try/catch/finally block for VC generation.
     *
     * <p>Uses builder pattern for flexible construction:
     * <pre>
     * TryContext.builder()
     *     .tryBlockVCs(List.of(SmtLibTerm.eq(y1, TEN)))
     *     .addCatchClause(catchClause)
     *     .postcondition(SmtLibTerm.gt(count1, ZERO))
     *     .build();
     * </pre>
     */
    public record TryContext(
        @NonNull List<SmtLibTerm> tryBlockVCs,
        @NonNull List<CatchClause> catchClauses,
        @NonNull List<SmtLibTerm> finallyBlockVCs,
        @NonNull List<TypeMirror> possibleExceptions,
        @NonNull SmtLibTerm postcondition
    ) {
        public TryContext {
            Objects.requireNonNull(tryBlockVCs, "tryBlockVCs must not be null");
            Objects.requireNonNull(catchClauses, "catchClauses must not be null");
            Objects.requireNonNull(finallyBlockVCs, "finallyBlockVCs must not be null");
            Objects.requireNonNull(possibleExceptions, "possibleExceptions must not be null");
            Objects.requireNonNull(postcondition, "postcondition must not be null");
            // All lists are copied here, so a Builder can keep being changed after build() without
            // affecting a TryContext it already returned.
            tryBlockVCs = List.copyOf(tryBlockVCs);
            catchClauses = List.copyOf(catchClauses);
            finallyBlockVCs = List.copyOf(finallyBlockVCs);
            possibleExceptions = List.copyOf(possibleExceptions);
        }

        /**
         * Builder for TryContext.
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Builder class for TryContext.
         */
        public static final class Builder {
            private List<SmtLibTerm> tryBlockVCs = new ArrayList<>();
            private List<CatchClause> catchClauses = new ArrayList<>();
            private List<SmtLibTerm> finallyBlockVCs = new ArrayList<>();
            private List<TypeMirror> possibleExceptions = new ArrayList<>();
            /**
             * Only the postcondition has no default. Every list starts empty, and an empty list
             * encodes as true.
             */
            private @Nullable SmtLibTerm postcondition;

            private Builder() {}

            public Builder tryBlockVCs(@NonNull List<SmtLibTerm> vcs) {
                // The list setters copy their argument, so a later change to the caller's list
                // does not reach the builder, and each setter replaces anything added before.
                this.tryBlockVCs = new ArrayList<>(Objects.requireNonNull(vcs));
                return this;
            }

            public Builder addTryBlockVC(@NonNull SmtLibTerm vc) {
                this.tryBlockVCs.add(Objects.requireNonNull(vc));
                return this;
            }

            public Builder catchClauses(@NonNull List<CatchClause> clauses) {
                this.catchClauses = new ArrayList<>(Objects.requireNonNull(clauses));
                return this;
            }

            public Builder addCatchClause(@NonNull CatchClause clause) {
                this.catchClauses.add(Objects.requireNonNull(clause));
                return this;
            }

            public Builder finallyBlockVCs(@NonNull List<SmtLibTerm> vcs) {
                this.finallyBlockVCs = new ArrayList<>(Objects.requireNonNull(vcs));
                return this;
            }

            public Builder addFinallyBlockVC(@NonNull SmtLibTerm vc) {
                this.finallyBlockVCs.add(Objects.requireNonNull(vc));
                return this;
            }

            public Builder possibleExceptions(@NonNull List<TypeMirror> exceptions) {
                this.possibleExceptions = new ArrayList<>(Objects.requireNonNull(exceptions));
                return this;
            }

            public Builder addPossibleException(@NonNull TypeMirror exception) {
                this.possibleExceptions.add(Objects.requireNonNull(exception));
                return this;
            }

            public Builder postcondition(@NonNull SmtLibTerm postcondition) {
                this.postcondition = Objects.requireNonNull(postcondition);
                return this;
            }

            public TryContext build() {
                // build() fails if postcondition was never set, because every path VC needs a
                // consequent.
                Objects.requireNonNull(postcondition, "postcondition must be set");
                return new TryContext(
                    tryBlockVCs,
                    catchClauses,
                    finallyBlockVCs,
                    possibleExceptions,
                    postcondition
                );
            }
        }
    }

    /**
     * Constructs an ExceptionPathEncoder with required dependencies.
     *
     * @param builder the SMT-LIB builder for term construction
     * @param ssaEncoder the SSA encoder for variable tracking
     * @param types type utility for exception hierarchy queries
     */
    public ExceptionPathEncoder(
        @NonNull SmtLibBuilder builder,
        @NonNull SSAEncoder ssaEncoder,
        @NonNull Types types
    ) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.ssaEncoder = Objects.requireNonNull(ssaEncoder, "ssaEncoder must not be null");
        this.types = Objects.requireNonNull(types, "types must not be null");
    }

    /**
     * Encodes a try/catch/finally block as verification conditions.
     *
     * <p>Generates VCs for:
     * <ol>
     *   <li>Normal path: try succeeds → finally executes → postcondition</li>
     *   <li>Exception path per possible exception type: caught (catch and finally execute → postcondition)
     *       or propagated (finally executes → method signals exception)</li>
     * </ol>
     *
     * @param ctx the try block context
     * @return list of verification conditions (normal path VC + exception path VCs)
     */
    public @NonNull List<SmtLibTerm> encodeTryCatch(@NonNull TryContext ctx) {
        Objects.requireNonNull(ctx, "ctx must not be null");

        List<SmtLibTerm> allVCs = new ArrayList<>();

        // 1. Normal path VC
        SmtLibTerm normalPathVC = encodeNormalPath(ctx);
        allVCs.add(normalPathVC);

        // 2. Exception path VCs (one per possible exception type)
        List<SmtLibTerm> exceptionPathVCs = encodeExceptionPaths(ctx);
        allVCs.addAll(exceptionPathVCs);

        // The count logged is the total number of VCs, which is the exception path count plus one.
        LOGGER.debug("Generated {} VCs for try/catch/finally: 1 normal, {} exception paths",
            allVCs.size(), exceptionPathVCs.size());

        // The list is unmodifiable, with the normal path VC first and then one VC per entry of
        // ctx.possibleExceptions(), in that order. With no possible exceptions the list has
        // exactly one element.
        return Collections.unmodifiableList(allVCs);
    }

    /**
     * Encodes the normal execution path (try block succeeds).
     *
     * <p>VC structure:
     * <pre>
     * (=> (and no_exception_thrown
     *          try_vc1 try_vc2 ...
     *          finally_vc1 finally_vc2 ...)
     *     postcondition)
     * </pre>
     *
     * @param ctx the try block context
     * @return normal path verification condition
     */
    public @NonNull SmtLibTerm encodeNormalPath(@NonNull TryContext ctx) {
        Objects.requireNonNull(ctx, "ctx must not be null");

        // Combine try and finally VCs
        SmtLibTerm tryCompletesNormally = combineVCs(ctx.tryBlockVCs(), "try_completes_normally");
        SmtLibTerm finallyCompletes = combineVCs(ctx.finallyBlockVCs(), "finally_completes");

        // Antecedent: no exception thrown AND try completes AND finally completes
        SmtLibTerm noException = SmtLibTerm.variable("no_exception_thrown", SmtLibSort.BOOL);
        // The variables no_exception_thrown and exception_X_thrown are free booleans with no link
        // between them. The normal path and each exception path are therefore separate
        // implications, and nothing states that exactly one of them holds.
        SmtLibTerm antecedent = builder.mkAnd(noException, tryCompletesNormally, finallyCompletes);

        // VC: antecedent => postcondition
        return builder.mkImplies(antecedent, ctx.postcondition());
    }

    /**
     * Encodes exception paths for all possible exception types.
     *
     * <p>For each possible exception type, creates a VC for the path where that exception is thrown.
     *
     * @param ctx the try block context
     * @return list of exception path verification conditions
     */
    public @NonNull List<SmtLibTerm> encodeExceptionPaths(@NonNull TryContext ctx) {
        Objects.requireNonNull(ctx, "ctx must not be null");

        List<SmtLibTerm> exceptionVCs = new ArrayList<>();

        // Generate VC for each possible exception type
        for (TypeMirror exceptionType : ctx.possibleExceptions()) {
            SmtLibTerm exceptionVC = encodeExceptionPath(ctx, exceptionType);
            exceptionVCs.add(exceptionVC);
        }

        return exceptionVCs;
    }

    /**
     * Encodes a single exception path for a specific exception type.
     *
     * <p>VC structure when a catch clause matches:
     * <pre>
     * (=> (and exception_EType_thrown
     *          catch_body_vc1 catch_body_vc2 ...
     *          finally_vc1 finally_vc2 ...)
     *     postcondition)
     * </pre>
     * Otherwise the propagation VC is produced.
     *
     * @param ctx the try block context
     * @param exceptionType the exception type being thrown
     * @return exception path verification condition
     */
    public @NonNull SmtLibTerm encodeExceptionPath(
        @NonNull TryContext ctx,
        @NonNull TypeMirror exceptionType
    ) {
        Objects.requireNonNull(ctx, "ctx must not be null");
        Objects.requireNonNull(exceptionType, "exceptionType must not be null");

        // Exception occurs: exception_TypeName_thrown = true
        String exceptionName = getExceptionTypeName(exceptionType);
        // The variable name comes only from the simple type name. Two entries in
        // possibleExceptions with the same simple name produce the same guard variable and two
        // separate VCs.
        SmtLibTerm exceptionThrown = SmtLibTerm.variable(
            "exception_" + exceptionName + "_thrown",
            SmtLibSort.BOOL
        );

        // Find matching catch clause
        Optional<CatchClause> matchingCatch = findMatchingCatch(exceptionType, ctx.catchClauses());

        // Only ctx.catchClauses() is searched here. Multi-catch clauses take part only through
        // findMatchingCatchWithMulti, so callers must flatten them into CatchClause entries to
        // have them used on this path.
        if (matchingCatch.isPresent()) {
            // Exception is caught - handle catch body
            return encodeCaughtExceptionPath(ctx, exceptionThrown, matchingCatch.get());
        } else {
            // Exception propagates - no catch body execution, only finally
            return encodePropagationPath(ctx, exceptionThrown);
        }
    }

    /**
     * Encodes a path where an exception is caught by a catch clause.
     *
     * @param ctx the try block context
     * @param exceptionThrown boolean variable indicating exception was thrown
     * @param catchClause the matching catch clause
     * @return VC for exception caught path
     */
    private @NonNull SmtLibTerm encodeCaughtExceptionPath(
        @NonNull TryContext ctx,
        @NonNull SmtLibTerm exceptionThrown,
        @NonNull CatchClause catchClause
    ) {
        // Combine catch body and finally VCs
        SmtLibTerm catchHandles = combineVCs(catchClause.bodyVCs(), "catch_handles");
        // The finally VCs are used on every path, normal, caught and propagated, so the finally
        // constraints apply however the try block ends.
        SmtLibTerm finallyCompletes = combineVCs(ctx.finallyBlockVCs(), "finally_completes");

        // Antecedent: exception thrown AND catch handles AND finally completes
        SmtLibTerm antecedent = builder.mkAnd(exceptionThrown, catchHandles, finallyCompletes);

        // VC: antecedent => postcondition
        return builder.mkImplies(antecedent, ctx.postcondition());
    }

    /**
     * Encodes a path where an exception propagates (no matching catch).
     *
     * @param ctx the try block context
     * @param exceptionThrown boolean variable indicating exception was thrown
     * @return VC for exception propagation path
     */
    private @NonNull SmtLibTerm encodePropagationPath(
        @NonNull TryContext ctx,
        @NonNull SmtLibTerm exceptionThrown
    ) {
        // Combine finally VCs (finally always executes)
        SmtLibTerm finallyCompletes = combineVCs(ctx.finallyBlockVCs(), "finally_completes");

        // Antecedent: exception thrown AND finally completes
        SmtLibTerm antecedent = builder.mkAnd(exceptionThrown, finallyCompletes);

        // VC: antecedent => method_signals_exception
        // For propagation, the method itself signals the exception
        SmtLibTerm methodSignalsException = SmtLibTerm.variable(
            "method_signals_exception",
            SmtLibSort.BOOL
        );

        // A propagated exception does not need the postcondition. Its path only implies the free
        // boolean method_signals_exception, and the try block VCs are not part of its antecedent.
        return builder.mkImplies(antecedent, methodSignalsException);
    }

    /**
     * Finds the first catch clause that matches the given exception type.
     *
     * <p>Follows Java semantics: catch clauses are checked in order, and the first
     * that can handle the exception (via subtype check) is used.
     *
     * @param exceptionType the exception type being thrown
     * @param catches list of catch clauses to check
     * @return the matching catch clause, or empty if none match
     */
    public @NonNull Optional<CatchClause> findMatchingCatch(
        @NonNull TypeMirror exceptionType,
        @NonNull List<CatchClause> catches
    ) {
        Objects.requireNonNull(exceptionType, "exceptionType must not be null");
        Objects.requireNonNull(catches, "catches must not be null");

        // Check catch clauses in order
        for (CatchClause catchClause : catches) {
            // The types are tested with types.isSubtype in list order, and the first clause whose
            // type is a supertype of the thrown type wins. Putting a broad type such as Exception
            // before a narrower one means the narrower clause never matches.
            if (types.isSubtype(exceptionType, catchClause.exceptionType())) {
                LOGGER.trace("Exception {} caught by catch({})",
                    exceptionType, catchClause.exceptionType());
                return Optional.of(catchClause);
            }
        }

        LOGGER.trace("Exception {} not caught by any catch clause", exceptionType);
        return Optional.empty();
    }

    /**
     * Finds the first multi-catch clause that matches the given exception type.
     *
     * <p>Multi-catch allows catching multiple exception types in a single handler.
     * This method checks if the thrown exception is a subtype of ANY of the types
     * in the multi-catch clause.
     *
     * <p>Example:
     * <pre>
     * catch (IOException | SQLException e) { ... }
     * </pre>
     *
     * <p>Matches if: throws IOException OR throws SQLException OR throws any subtype
     *
     * @param exceptionType the exception type being thrown
     * @param catches list of regular catch clauses (checked first)
     * @param multiCatches list of multi-catch clauses to check
     * @return the matching catch clause, or empty if none match
     */
    public @NonNull Optional<CatchClause> findMatchingCatchWithMulti(
        @NonNull TypeMirror exceptionType,
        @NonNull List<CatchClause> catches,
        @NonNull List<MultiCatchClause> multiCatches
    ) {
        Objects.requireNonNull(exceptionType, "exceptionType must not be null");
        Objects.requireNonNull(catches, "catches must not be null");
        Objects.requireNonNull(multiCatches, "multiCatches must not be null");

        // First check regular catches
        Optional<CatchClause> regularMatch = findMatchingCatch(exceptionType, catches);
        // Regular catch clauses are always checked before any multi-catch clause, whatever their
        // order in the source. A thrown type matched by both therefore takes the regular handler.
        if (regularMatch.isPresent()) {
            return regularMatch;
        }

        // Then check multi-catches
        for (MultiCatchClause multiCatch : multiCatches) {
            // Check if exception matches ANY of the types in the multi-catch
            for (TypeMirror catchType : multiCatch.exceptionTypes()) {
                if (types.isSubtype(exceptionType, catchType)) {
                    LOGGER.trace("Exception {} caught by multi-catch(... | {} | ...)",
                        exceptionType, catchType);
                    // Convert MultiCatchClause to CatchClause for uniform handling
                    return Optional.of(new CatchClause(
                        catchType,  // Use the matching type
                        multiCatch.parameterName(),
                        multiCatch.bodyVCs()
                    ));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Encodes the finally block semantics.
     *
     * <p>Finally block ALWAYS executes, regardless of how try completes:
     * <ul>
     *   <li>Normal completion (no exception)</li>
     *   <li>Exception thrown and caught</li>
     *   <li>Exception thrown and propagated</li>
     * </ul>
     *
     * <p>VC structure:
     * <pre>
     * (=> (or normal_path exception_path)
     *     finally_vc1 finally_vc2 ...)
     * </pre>
     *
     * @param finallyBlockVCs the verification conditions from the finally block
     * @param normalPath the normal path condition
     * @param exceptionPath the exception path condition
     * @return VC ensuring finally always executes
     */
    public @NonNull SmtLibTerm encodeFinallyAlwaysExecutes(
        @NonNull List<SmtLibTerm> finallyBlockVCs,
        @NonNull SmtLibTerm normalPath,
        @NonNull SmtLibTerm exceptionPath
    ) {
        Objects.requireNonNull(finallyBlockVCs, "finallyBlockVCs must not be null");
        Objects.requireNonNull(normalPath, "normalPath must not be null");
        Objects.requireNonNull(exceptionPath, "exceptionPath must not be null");

        SmtLibTerm finallyCompletes = combineVCs(finallyBlockVCs, "finally_completes");

        // Either normal or exception path leads to finally execution
        SmtLibTerm pathTaken = builder.mkOr(normalPath, exceptionPath);

        // VC: (normal OR exception) => finally_completes
        return builder.mkImplies(pathTaken, finallyCompletes);
    }

    /**
     * Encodes return statement semantics with finally block.
     *
     * <p>When a return statement appears in a try block, the finally block
     * executes BEFORE the method returns. If finally also has a return,
     * the finally return value overrides the try return value.
     *
     * <p>Example:
     * <pre>
     * int test() {
     *     try {
     *         return 1;  ;; Want to return 1
     *     } finally {
     *         return 2;  ;; But finally return 2 wins!
     *     }
     * }
     * // Actual return: 2
     * </pre>
     *
     * <p>VC structure:
     * <pre>
     * (and finally_vc1 finally_vc2 ...
     *      (= method_result return_value))
     * </pre>
     * where return_value is the finally return value if present, otherwise the try return value.
     *
     * <p>IMPORTANT: JVM computes return value BEFORE finally executes, but
     * finally's return OVERWRITES it.
     * </p>
     *
     * @param returnValueInTry the return value from try block
     * @param finallyBlockVCs the verification conditions from the finally block
     * @param returnValueInFinally the return value from finally block (null if no return in finally)
     * @return VC for return value semantics
     */
    public @NonNull SmtLibTerm encodeReturnWithFinally(
        @NonNull SmtLibTerm returnValueInTry,
        @NonNull List<SmtLibTerm> finallyBlockVCs,
        @Nullable SmtLibTerm returnValueInFinally
    ) {
        Objects.requireNonNull(returnValueInTry, "returnValueInTry must not be null");
        Objects.requireNonNull(finallyBlockVCs, "finallyBlockVCs must not be null");
        // returnValueInFinally can be null

        SmtLibTerm finallyCompletes = combineVCs(finallyBlockVCs, "finally_completes");

        // Create result variable
        SmtLibTerm resultVar = SmtLibTerm.variable("method_result", returnValueInTry.getSort());

        // If finally has return, use its value; otherwise use try's value
        SmtLibTerm resultValue;
        // A return value in finally replaces the try value completely. The try value still fixes
        // the sort of method_result, so the two values must share one sort.
        if (returnValueInFinally != null) {
            resultValue = returnValueInFinally;
        } else {
            resultValue = returnValueInTry;
        }

        // VC: result = resultValue AND finally_completes
        SmtLibTerm resultAssignment = builder.mkEq(resultVar, resultValue);

        // Both result assignment and finally completion are required
        return builder.mkAnd(finallyCompletes, resultAssignment);
    }

    /**
     * Adds try/catch/finally verification conditions to the SMT-LIB builder.
     *
     * @param ctx the try block context
     * @param negate whether to negate the VCs (for proving unsatisfiability)
     */
    public void addVerificationConditions(@NonNull TryContext ctx, boolean negate) {
        Objects.requireNonNull(ctx, "ctx must not be null");

        List<SmtLibTerm> vcs = encodeTryCatch(ctx);

        builder.comment("=== TRY/CATCH/FINALLY VCs ===");

        for (int i = 0; i < vcs.size(); i++) {
            SmtLibTerm vc = vcs.get(i);
            // Index 0 is always the normal path, because encodeTryCatch adds it first. The
            // exception paths are numbered from 1 in the order of possibleExceptions.
            String name = (i == 0) ? "NORMAL_PATH" : "EXCEPTION_PATH_" + i;

            builder.comment(name);

            // With negate set, the VCs are asserted after the loop as one negated conjunction,
            // so an unsat result says that every VC holds.
            if (!negate) {
                builder.addAssert(vc);
            }
        }

        if (negate) {
            builder.addAssert(builder.mkNot(combineVCs(vcs, "all_paths")));
        }
    }

    /**
     * Combines multiple VCs into a single conjunction.
     *
     * <p>If the list is empty, returns "true":
     * <pre>
     * [] => "true"
     * [vc] => vc
     * [vc1, vc2, vc3] => (and vc1 vc2 vc3)
     * </pre>
     *
     * @param vcs the list of VCs to combine
     * @param name descriptive name of the combined condition (not used in the resulting term)
     * @return combined VC
     */
    private @NonNull SmtLibTerm combineVCs(@NonNull List<SmtLibTerm> vcs, String name) {
        if (vcs.isEmpty()) {
            // An empty list gives the constant true, so a missing try, catch or finally body adds
            // no constraint to its conjunction.
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        } else if (vcs.size() == 1) {
            // A single VC is returned as it is, so no one-argument "and" is built. The name
            // argument is never used in the result.
            return vcs.get(0);
        } else {
            return builder.mkAnd(vcs.toArray(new SmtLibTerm[0]));
        }
    }

    /**
     * Converts a TypeMirror exception type to a valid SMT-LIB identifier.
     *
     * <p>Example:
     * <pre>
     * IllegalArgumentException => "IllegalArgumentException"
     * com.example.MyException => "MyException"
     * List&lt;String&gt; => "List_String_"
     * </pre>
     *
     * @param type the exception type
     * @return valid SMT-LIB identifier name
     */
    private @NonNull String getExceptionTypeName(@NonNull TypeMirror type) {
        String fullName = type.toString();

        // Extract simple class name (remove package qualifiers)
        int lastDot = fullName.lastIndexOf('.');
        // Only the text after the last dot is kept, so types with the same simple name in
        // different packages share one "exception_X_thrown" variable. With generics a dot inside
        // the type arguments also splits the name: "java.util.List<java.lang.String>" becomes
        // "String_".
        String simpleName = (lastDot >= 0) ? fullName.substring(lastDot + 1) : fullName;

        // Replace invalid characters (generics, spaces, etc.)
        return simpleName.replaceAll("[^a-zA-Z0-9_]", "_");
    }

    /**
     * Gets the SMT-LIB builder.
     */
    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    /**
     * Gets the SSA encoder.
     */
    public @NonNull SSAEncoder getSSAEncoder() {
        return ssaEncoder;
    }

    /**
     * Gets the Types utility.
     */
    public @NonNull Types getTypes() {
        return types;
    }
}
