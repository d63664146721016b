/*
 * Holds one inferred specification clause with its confidence level, a free-text basis and its
 * clause kind, and renders it as an ACSL-style clause that can carry a trailing explanatory
 * comment. Each factory method fixes the kind, and the compact constructor rejects null
 * components.
 */
package io.github.cydebex.javafv.verification;

import io.github.cydebex.javafv.solver.ConfidenceLevel;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public record InferredContract(
    @NonNull String expression,
    @NonNull ConfidenceLevel confidence,
    @NonNull String basis,
    @NonNull ContractType type
) {

    /**
     * Each kind carries the keyword written before the expression; LOOP_INVARIANT's keyword
     * contains a space, so it renders as the two words loop invariant.
     */
    public enum ContractType {
        REQUIRES("requires"),
        ENSURES("ensures"),
        ASSIGNS("assigns"),
        LOOP_INVARIANT("loop invariant"),
        VARIANT("variant");

        private final String keyword;

        ContractType(String keyword) {
            this.keyword = keyword;
        }

        public String getKeyword() {
            return keyword;
        }
    }

    /**
     * Only null checks happen here; the expression and basis text are neither parsed nor
     * validated.
     */
    public InferredContract {
        Objects.requireNonNull(expression, "expression must not be null");
        Objects.requireNonNull(confidence, "confidence must not be null");
        Objects.requireNonNull(basis, "basis must not be null");
        Objects.requireNonNull(type, "type must not be null");
    }

    @NonNull
    public static InferredContract forPrecondition(
        @NonNull String expression,
        @NonNull ConfidenceLevel confidence,
        @NonNull String basis
    ) {
        return new InferredContract(expression, confidence, basis, ContractType.REQUIRES);
    }

    @NonNull
    public static InferredContract forPostcondition(
        @NonNull String expression,
        @NonNull ConfidenceLevel confidence,
        @NonNull String basis
    ) {
        return new InferredContract(expression, confidence, basis, ContractType.ENSURES);
    }

    @NonNull
    public static InferredContract forLoopInvariant(
        @NonNull String expression,
        @NonNull ConfidenceLevel confidence,
        @NonNull String basis
    ) {
        return new InferredContract(expression, confidence, basis, ContractType.LOOP_INVARIANT);
    }

    @NonNull
    public static InferredContract forAssigns(
        @NonNull String expression,
        @NonNull ConfidenceLevel confidence,
        @NonNull String basis
    ) {
        return new InferredContract(expression, confidence, basis, ContractType.ASSIGNS);
    }

    @NonNull
    public static InferredContract forVariant(
        @NonNull String expression,
        @NonNull ConfidenceLevel confidence,
        @NonNull String basis
    ) {
        return new InferredContract(expression, confidence, basis, ContractType.VARIANT);
    }

    @NonNull
    public String toAnnotationComment() {
        // The comment names the confidence constant and the basis but not the expression; for
        // example HIGH with basis loop bound gives // Inferred [HIGH]: loop bound.
        return String.format("// Inferred [%s]: %s", confidence.name(), basis);
    }

    @NonNull
    public String toAcslClause() {
        // The semicolon is supplied here; for example forPrecondition with expression x > 0
        // renders as requires x > 0; and a variant renders as variant followed by the expression.
        return String.format("%s %s;", type.getKeyword(), expression);
    }

    @NonNull
    public String toAcslWithComment() {
        // Joins clause and comment with one space, for example requires x > 0; // Inferred [HIGH]:
        // loop bound, all on one line.
        return String.format("%s %s", toAcslClause(), toAnnotationComment());
    }

    public boolean isHighConfidence() {
        return confidence == ConfidenceLevel.HIGH;
    }

    /**
     * isHighConfidence and needsReview each test a single constant, so a confidence level that is
     * neither HIGH nor LOW makes both return false.
     */
    public boolean needsReview() {
        return confidence == ConfidenceLevel.LOW;
    }
}
