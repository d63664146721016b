package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.MethodSummary;
import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Liskov Substitution Principle Verifier for JavaFV.
 *
 * Checks: overridePost ⟹ parentPost ∧ parentPre ⟹ overridePre
 * Verifies that subclass methods properly strengthen postconditions
 * and weaken preconditions according to Liskov Substitution Principle (LSP).
 *
 * All checks return Verification Conditions (VCs) for Z3 proof search:
 * - Precondition Weakening: parentPre ∧ ¬ overridePre satisfiable → violation
 * - Postcondition Strengthening: overridePost ∧ ¬ parentPost satisfiable → violation
 *
 * Parses precondition/postcondition string clauses into SMT-LIB terms,
 * building VCs for Z3. Handles common patterns:
 * - Comparisons: >=, >, <=, <, !=, ==
 * - Boolean constants: true, false
 * - Instanceof: use SMT function application
 */
public final class LSPVerifier {

    /**
     * All terms are built through this builder; the verifier holds no other state, so one instance
     * can serve many method pairs.
     */
    private final SmtLibBuilder builder;

    /**
     * Create an LSPVerifier with the given SMT-LIB builder.
     *
     * @param builder the SmtLibBuilder for generating SMT-LIB expressions
     * @throws NullPointerException if builder is null
     */
    public LSPVerifier(final @NonNull SmtLibBuilder builder) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
    }

    /**
     * Generate precondition weakening VC.
     *
     * Precondition weakening check: parentPre ∧ ¬ overridePre
     * Satisfiable means subclass strengthened precondition → LSP violation.
     *
     * If a subclass method requires MORE than its parent, the subclass is rejecting
     * inputs that the parent would accept → LSP violation.
     *
     * @param parentSummary method summary of the parent (superclass) method
     * @param overrideSummary method summary of the overriding subclass method
     * @return verification condition (parentPre ∧ ¬ overridePre) for Z3 proof search
     * @throws NullPointerException if any argument is null
     */
    public @NonNull SmtLibTerm generatePreconditionWeakeningVC(
        final @NonNull MethodSummary parentSummary,
        final @NonNull MethodSummary overrideSummary
    ) {
        Objects.requireNonNull(parentSummary, "parentSummary must not be null");
        Objects.requireNonNull(overrideSummary, "overrideSummary must not be null");

        // Formula: parentPre ∧ ¬ overridePre
        // Parse parent method's precondition clauses into SMT-LIB term
        SmtLibTerm parentPre = contractToTerm(parentSummary.getPreconditions());

        // Parse override method's precondition clauses into SMT-LIB term
        SmtLibTerm overridePre = contractToTerm(overrideSummary.getPreconditions());

        // Negate override precondition
        SmtLibTerm notOverridePre = builder.mkNot(overridePre);

        // Return conjunction: parentPre ∧ ¬ overridePre
        return builder.mkAnd(parentPre, notOverridePre);
    }

    /**
     * Generate postcondition strengthening VC.
     *
     * Postcondition strengthening check: overridePost ∧ ¬ parentPost
     * Satisfiable means subclass weakened postcondition → LSP violation.
     *
     * If a subclass method guarantees LESS than its parent, the subclass is failing
     * to provide the guarantees that the parent promises → LSP violation.
     *
     * @param parentSummary method summary of the parent (superclass) method
     * @param overrideSummary method summary of the overriding subclass method
     * @return verification condition (overridePost ∧ ¬ parentPost) for Z3 proof search
     * @throws NullPointerException if any argument is null
     */
    public @NonNull SmtLibTerm generatePostconditionStrengtheningVC(
        final @NonNull MethodSummary parentSummary,
        final @NonNull MethodSummary overrideSummary
    ) {
        Objects.requireNonNull(parentSummary, "parentSummary must not be null");
        Objects.requireNonNull(overrideSummary, "overrideSummary must not be null");

        // Formula: overridePost ∧ ¬ parentPost
        // Parse override method's postcondition clauses into SMT-LIB term
        SmtLibTerm overridePost = contractToTerm(overrideSummary.getPostconditions());

        // Parse parent method's postcondition clauses into SMT-LIB term
        SmtLibTerm parentPost = contractToTerm(parentSummary.getPostconditions());

        // Negate parent postcondition
        SmtLibTerm notParentPost = builder.mkNot(parentPost);

        // Return conjunction: overridePost ∧ ¬ parentPost
        return builder.mkAnd(overridePost, notParentPost);
    }

    /**
     * Adjust postcondition for covariant return type.
     *
     * If a subclass method returns a subtype of its parent's return type,
     * the postcondition must account for the refined type.
     *
     * Minimal implementation: add an instanceof assertion on the result.
     *
     * @param parentReturnType return type of parent method
     * @param overrideReturnType return type of overriding subclass method
     * @param postcondition postcondition term to adjust
     * @return postcondition adjusted for covariant return type (or unchanged if types match)
     * @throws NullPointerException if any argument is null
     */
    public @NonNull SmtLibTerm adjustForCovariantReturn(
        final @NonNull String parentReturnType,
        final @NonNull String overrideReturnType,
        final @NonNull SmtLibTerm postcondition
    ) {
        Objects.requireNonNull(parentReturnType, "parentReturnType must not be null");
        Objects.requireNonNull(overrideReturnType, "overrideReturnType must not be null");
        Objects.requireNonNull(postcondition, "postcondition must not be null");

        // Types are compared as plain strings, so two spellings of the same type, such as a simple
        // and a qualified name, count as different.
        if (parentReturnType.equals(overrideReturnType)) {
            // No refinement: return postcondition unchanged
            return postcondition;
        }

        // Encode the refinement as a type constraint: result instanceof overrideReturnType
        final SmtLibTerm typeConstraint = encodeInstanceOf("result", overrideReturnType);

        // Return conjunction: postcondition ∧ typeConstraint
        return builder.mkAnd(postcondition, typeConstraint);
    }

    /**
     * Generate verification conditions (VCs) for multiple inheritance.
     *
     * When a subclass implements multiple interfaces (multiple inheritance),
     * verify LSP for each parent/interface separately.
     *
     * Each parent gets its own LSP checks: diamond problem handling via independent VC checking.
     *
     * @param implSummary summary of the implementing class
     * @param parentSummaries summaries of all parent types (interfaces/superclasses)
     * @return list of verification conditions (2 VCs per parent: weakening + strengthening)
     * @throws NullPointerException if any argument is null
     */
    public @NonNull List<SmtLibTerm> generateMultipleInheritanceVCs(
        final @NonNull MethodSummary implSummary,
        final @NonNull List<MethodSummary> parentSummaries
    ) {
        Objects.requireNonNull(implSummary, "implSummary must not be null");
        Objects.requireNonNull(parentSummaries, "parentSummaries must not be null");

        final List<SmtLibTerm> vcs = new ArrayList<>();

        // For each parent, generate precondition and postcondition weakening/strengthening VCs
        for (final MethodSummary parentSummary : parentSummaries) {
            // Check precondition weakening
            final SmtLibTerm preVC = generatePreconditionWeakeningVC(parentSummary, implSummary);
            vcs.add(preVC);

            // Check postcondition strengthening
            final SmtLibTerm postVC = generatePostconditionStrengtheningVC(parentSummary, implSummary);
            vcs.add(postVC);
        }

        return vcs;
    }

    /**
     * Convert PreconditionInfo to SMT-LIB term by parsing clause strings.
     *
     * Parses string clauses like "x >= 0" into SmtLibTerm expressions.
     * Returns conjunction of all clauses: clause1 ∧ clause2 ∧ ...
     * Returns "true" (always satisfiable) for empty contracts.
     *
     * @param preconditions precondition info holding the requires clauses
     * @return SMT-LIB term representing conjunction of all precondition clauses
     */
    private @NonNull SmtLibTerm contractToTerm(final @NonNull PreconditionInfo preconditions) {
        final List<String> clauses = preconditions.getRequiresClauses();
        return clausesToTerm(clauses);
    }

    /**
     * Convert PostconditionInfo to SMT-LIB term by parsing clause strings.
     *
     * Parses string clauses like "result > 0" into SmtLibTerm expressions.
     * Returns conjunction of all clauses: clause1 ∧ clause2 ∧ ...
     * Returns "true" (always satisfiable) for empty contracts.
     *
     * @param postconditions postcondition info holding the ensures clauses
     * @return SMT-LIB term representing conjunction of all postcondition clauses
     */
    private @NonNull SmtLibTerm contractToTerm(final @NonNull PostconditionInfo postconditions) {
        final List<String> clauses = postconditions.getEnsuresClauses();
        return clausesToTerm(clauses);
    }

    /**
     * Convert list of string clauses to SMT-LIB term conjunction.
     *
     * Handles:
     * - Empty lists: return "true" boolean constant
     * - Single clause: parse directly
     * - Multiple clauses: conjunction (AND) all parsed clauses
     * - Parsing: recognize common operators (>=, >, <=, <, !=, ==) and convert to SMT terms
     *
     * @param clauses list of string clauses from contract annotations
     * @return SMT-LIB term representing the conjunction of all clauses
     */
    private @NonNull SmtLibTerm clausesToTerm(final @NonNull List<String> clauses) {
        if (clauses.isEmpty()) {
            // Empty contract: no requirements, trivially satisfied
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        // Parse each clause and build conjunction
        final List<SmtLibTerm> terms = clauses.stream()
            .map(this::parseClause)
            .toList();

        // A single clause is returned as is, with no one-argument conjunction around it.
        if (terms.size() == 1) {
            return terms.get(0);
        }

        // Build left-associative conjunction: (((t1 AND t2) AND t3) AND ...)
        return terms.stream()
            .reduce((a, b) -> builder.mkAnd(a, b))
            .orElseThrow();
    }

    /**
     * Parse a single string clause into an SMT-LIB term.
     *
     * Supported patterns (string operators instead of a full parser):
     * - "x >= 0" → (>= x 0)
     * - "x > 0" → (> x 0)
     * - "x <= 10" → (<= x 10)
     * - "x < 10" → (< x 10)
     * - "x != null" → (not (= x null))
     * - "x == y" → (= x y)
     * - "true" / "false" → boolean constants
     * - anything else → boolean variable
     *
     * @param clause string clause from @Requires or @Ensures annotation
     * @return SMT-LIB term representing the clause
     */
    private @NonNull SmtLibTerm parseClause(@NonNull String clause) {
        clause = clause.trim();

        // Pattern: x >= 0 or x > 5
        if (clause.contains(">=")) {
            // split keeps only the first two pieces; in "a >= b >= c" the text after the second
            // operator is dropped.
            final String[] parts = clause.split(">=");
            return builder.mkGe(
                parseOperand(parts[0].trim()),
                parseOperand(parts[1].trim())
            );
        }
        // Any clause that contains ">" anywhere is taken here, so a clause mixing operators is
        // read by whichever test comes first.
        if (clause.contains(">")) {
            final String[] parts = clause.split(">");
            return builder.mkGt(
                parseOperand(parts[0].trim()),
                parseOperand(parts[1].trim())
            );
        }
        if (clause.contains("<=")) {
            final String[] parts = clause.split("<=");
            return builder.mkLe(
                parseOperand(parts[0].trim()),
                parseOperand(parts[1].trim())
            );
        }
        if (clause.contains("<")) {
            final String[] parts = clause.split("<");
            return builder.mkLt(
                parseOperand(parts[0].trim()),
                parseOperand(parts[1].trim())
            );
        }
        // "!=" is tested before "==" and after the ordering operators; a clause like "x != y"
        // contains none of <, > or ==, so it reaches this test.
        if (clause.contains("!=")) {
            final String[] parts = clause.split("!=");
            final SmtLibTerm left = parseOperand(parts[0].trim());
            final SmtLibTerm right = parseOperand(parts[1].trim());
            return builder.mkNot(builder.mkEq(left, right));
        }
        if (clause.contains("==")) {
            final String[] parts = clause.split("==");
            return builder.mkEq(
                parseOperand(parts[0].trim()),
                parseOperand(parts[1].trim())
            );
        }
        // true and false match in any letter case, so "TRUE" also becomes the boolean constant.
        if ("true".equalsIgnoreCase(clause)) {
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }
        if ("false".equalsIgnoreCase(clause)) {
            return SmtLibTerm.constant("false", SmtLibSort.BOOL);
        }

        // Fallback: treat as a boolean variable name
        return SmtLibTerm.variable(clause, SmtLibSort.BOOL);
    }

    /**
     * Parse an operand in a clause.
     *
     * Operands can be:
     * - Integer literals: "0", "5", "-3"
     * - Variable names: "x", "y", "result"
     * - Special constants: "null"
     *
     * @param operand string representation of operand
     * @return SMT-LIB term for the operand
     */
    private @NonNull SmtLibTerm parseOperand(@NonNull String operand) {
        operand = operand.trim();

        // Special case: null literal
        if ("null".equals(operand)) {
            // null is given integer sort so it can sit on either side of = with integer operands
            // such as "x != null".
            return SmtLibTerm.constant("null", SmtLibSort.INT); // Treat null as integer for simplicity
        }

        // Try to parse as integer literal
        if (operand.matches("-?\\d+")) {
            return SmtLibTerm.constant(operand, SmtLibSort.INT);
        }

        // Treat as variable
        return SmtLibTerm.variable(operand, SmtLibSort.INT);
    }

    /**
     * Encode instanceof check for covariant return type.
     *
     * Creates a 'type_of' function application to represent instanceof.
     * For Z3 processing: type_of(var) == type_name → var instanceof type_name
     *
     * @param variable name of the variable to check type of
     * @param typeName the type to check instanceof against
     * @return SMT-LIB term representing the instanceof constraint
     */
    private @NonNull SmtLibTerm encodeInstanceOf(final @NonNull String variable, final @NonNull String typeName) {
        // Encode as: (= (type_of variable) typeName_type)
        // Where typeName_type is a fresh constant representing the type
        final SmtLibTerm varTerm = SmtLibTerm.variable(variable, SmtLibSort.INT);
        // type_of maps the result to an integer type code; two distinct type names get distinct
        // constants only by their names, e.g. "Dog" becomes Dog_type.
        final SmtLibTerm typeOf = SmtLibTerm.function("type_of", SmtLibSort.INT, varTerm);

        // Create fresh type constant
        final SmtLibTerm typeConst = SmtLibTerm.constant(typeName + "_type", SmtLibSort.INT);

        // Equality: type_of(var) == typeName_type
        return builder.mkEq(typeOf, typeConst);
    }

    /**
     * Result type for LSP verification violations.
     *
     * Represents a Liskov Substitution Principle violation.
     * Each violation contains the type of violation, descriptive message, and
     * the verification condition whose satisfiability indicates the violation.
     *
     * @param type the type of LSP violation
     * @param message description of the violation for user reporting
     * @param vc the verification condition causing the violation
     */
    public record LSPViolation(
        @NonNull LSPViolationType type,
        @NonNull String message,
        @NonNull SmtLibTerm vc
    ) {
        /**
         * Constructor with validation.
         *
         * @throws NullPointerException if any argument is null
         */
        public LSPViolation {
            Objects.requireNonNull(type, "type must not be null");
            Objects.requireNonNull(message, "message must not be null");
            Objects.requireNonNull(vc, "vc must not be null");
        }
    }

    /**
     * Types of LSP violations detected during verification.
     */
    public enum LSPViolationType {
        /**
         * Precondition not weakened: override method requires MORE than superclass method.
         * This violates LSP because the override rejects some inputs the parent accepted.
         * Example: parent.x requires x >= 0, override requires x >= 10 (more restrictive).
         */
        PRECONDITION_NOT_WEAKENED,

        /**
         * Postcondition not strengthened: override method provides LESS than superclass method.
         * This violates LSP because the override fails to provide guarantees the parent promises.
         * Example: parent.y ensures y > 0, override ensures y >= 0 (less guaranteed).
         */
        POSTCONDITION_NOT_STRENGTHENED
    }

    /**
     * Result type for LSP verification checks.
     *
     * Contains a list of violations detected during LSP verification.
     * If the list is empty, the override correctly satisfies LSP (parent substitution valid).
     *
     * @param violations list of LSPViolation records describing detected violations
     */
    public record LSPVerificationResult(
        @NonNull List<LSPViolation> violations
    ) {
        /**
         * Constructor with validation and immutability.
         *
         * @throws NullPointerException if violations is null
         */
        public LSPVerificationResult {
            Objects.requireNonNull(violations, "violations must not be null");
            // The list is copied so later changes to the caller's list do not alter a result
            // already built.
            violations = List.copyOf(violations);
        }

        /**
         * Check if LSP verification passed (no violations detected).
         *
         * @return true if no violations were detected
         */
        public boolean isValid() {
            return violations.isEmpty();
        }

        /**
         * Create a result for a check that does not apply (e.g., kind mismatch).
         *
         * @return empty result (no violations)
         */
        public static @NonNull LSPVerificationResult notApplicable() {
            // An empty result reports isValid() as true, so callers cannot tell a passed check
            // from one that did not apply.
            return new LSPVerificationResult(List.of());
        }
    }
}
