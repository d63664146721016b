package io.github.cydebex.javafv.verify;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable proof obligation representing a single verification condition.
 *
 * <p>
 * Encapsulates a logical formula that Z3 must prove valid. Each obligation
 * corresponds to a specific verification requirement like loop invariant
 * initialization, preservation, or postcondition establishment.
 *
 * <p>
 * Thread-safe and effectively immutable.
 */
public final class Z3ProofObligation {

	/**
	 * Type of proof obligation.
	 */
	public enum Type {
		/** Loop invariant must hold before first iteration. */
		LOOP_INVARIANT_INIT,
		/** Loop invariant must be preserved by loop body. */
		LOOP_INVARIANT_PRESERVE,
		/** Loop variant must decrease on each iteration. */
		LOOP_VARIANT_DECREASES,
		/** Loop variant must be bounded. */
		LOOP_VARIANT_BOUNDED,
		/** Method precondition must hold at entry. */
		PRECONDITION,
		/** Method postcondition must hold at exit. */
		POSTCONDITION,
		/** Assertion must hold at its program point. */
		ASSERTION
	}

	/**
	 * The type records which rule the formula checks; it is printed in the SMT-LIB header by
	 * toSMTLIB.
	 */
	private final @NonNull Type type;
	private final @NonNull String description;
	/**
	 * Stored verbatim; nothing here parses or checks it as SMT-LIB2.
	 */
	private final @NonNull String smtFormula;

	/**
	 * Private constructor with validation.
	 *
	 * <p>
	 * Precondition: type must not be null.
	 * Precondition: description must not be null.
	 * Precondition: smtFormula must not be null.
	 * Postcondition: all fields are set to provided values.
	 *
	 * @param type obligation type
	 * @param description human-readable description
	 * @param smtFormula SMT-LIB2 formula to prove
	 */
	private Z3ProofObligation(
			final @NonNull Type type,
			final @NonNull String description,
			final @NonNull String smtFormula) {
		// The checks run in field order, so the first null argument decides the exception message.
		this.type = Objects.requireNonNull(type, "type must not be null");
		this.description = Objects.requireNonNull(description, "description must not be null");
		this.smtFormula = Objects.requireNonNull(smtFormula, "smtFormula must not be null");
	}

	/**
	 * Factory method for loop invariant initialization obligation.
	 *
	 * <p>
	 * Precondition: description must not be null.
	 * Precondition: smtFormula must not be null.
	 * Postcondition: returns obligation of type LOOP_INVARIANT_INIT.
	 *
	 * @param description human-readable description
	 * @param smtFormula SMT formula for invariant at start
	 * @return proof obligation for invariant initialization
	 */
	public static Z3ProofObligation loopInvariantInit(
			final @NonNull String description,
			final @NonNull String smtFormula) {
		// All factories differ only in the type they stamp; the description and formula are passed
		// through without content checks.
		return new Z3ProofObligation(Type.LOOP_INVARIANT_INIT, description, smtFormula);
	}

	/**
	 * Factory method for loop invariant preservation obligation.
	 *
	 * <p>
	 * Precondition: description must not be null.
	 * Precondition: smtFormula must not be null.
	 * Postcondition: returns obligation of type LOOP_INVARIANT_PRESERVE.
	 *
	 * @param description human-readable description
	 * @param smtFormula SMT formula for invariant preservation
	 * @return proof obligation for invariant preservation
	 */
	public static Z3ProofObligation loopInvariantPreserve(
			final @NonNull String description,
			final @NonNull String smtFormula) {
		return new Z3ProofObligation(Type.LOOP_INVARIANT_PRESERVE, description, smtFormula);
	}

	/**
	 * Factory method for loop variant decreases obligation.
	 *
	 * <p>
	 * Precondition: description must not be null.
	 * Precondition: smtFormula must not be null.
	 * Postcondition: returns obligation of type LOOP_VARIANT_DECREASES.
	 *
	 * @param description human-readable description
	 * @param smtFormula SMT formula for variant decreasing
	 * @return proof obligation for variant decreasing
	 */
	public static Z3ProofObligation loopVariantDecreases(
			final @NonNull String description,
			final @NonNull String smtFormula) {
		return new Z3ProofObligation(Type.LOOP_VARIANT_DECREASES, description, smtFormula);
	}

	/**
	 * Factory method for loop variant bounded obligation.
	 *
	 * <p>
	 * Precondition: description must not be null.
	 * Precondition: smtFormula must not be null.
	 * Postcondition: returns obligation of type LOOP_VARIANT_BOUNDED.
	 *
	 * @param description human-readable description
	 * @param smtFormula SMT formula for variant bound
	 * @return proof obligation for variant bounded
	 */
	public static Z3ProofObligation loopVariantBounded(
			final @NonNull String description,
			final @NonNull String smtFormula) {
		return new Z3ProofObligation(Type.LOOP_VARIANT_BOUNDED, description, smtFormula);
	}

	/**
	 * Factory method for precondition obligation.
	 *
	 * <p>
	 * Precondition: description must not be null.
	 * Precondition: smtFormula must not be null.
	 * Postcondition: returns obligation of type PRECONDITION.
	 *
	 * @param description human-readable description
	 * @param smtFormula SMT formula for precondition
	 * @return proof obligation for precondition
	 */
	public static Z3ProofObligation precondition(
			final @NonNull String description,
			final @NonNull String smtFormula) {
		return new Z3ProofObligation(Type.PRECONDITION, description, smtFormula);
	}

	/**
	 * Factory method for postcondition obligation.
	 *
	 * <p>
	 * Precondition: description must not be null.
	 * Precondition: smtFormula must not be null.
	 * Postcondition: returns obligation of type POSTCONDITION.
	 *
	 * @param description human-readable description
	 * @param smtFormula SMT formula for postcondition
	 * @return proof obligation for postcondition
	 */
	public static Z3ProofObligation postcondition(
			final @NonNull String description,
			final @NonNull String smtFormula) {
		return new Z3ProofObligation(Type.POSTCONDITION, description, smtFormula);
	}

	/**
	 * Factory method for assertion obligation.
	 *
	 * <p>
	 * Precondition: description must not be null.
	 * Precondition: smtFormula must not be null.
	 * Postcondition: returns obligation of type ASSERTION.
	 *
	 * @param description human-readable description
	 * @param smtFormula SMT formula for assertion
	 * @return proof obligation for assertion
	 */
	public static Z3ProofObligation assertion(
			final @NonNull String description,
			final @NonNull String smtFormula) {
		return new Z3ProofObligation(Type.ASSERTION, description, smtFormula);
	}

	/**
	 * Get obligation type.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns obligation type.
	 *
	 * @return obligation type
	 */
	public @NonNull Type getType() {
		return type;
	}

	/**
	 * Get human-readable description.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns description.
	 *
	 * @return description
	 */
	public @NonNull String getDescription() {
		return description;
	}

	/**
	 * Get SMT-LIB2 formula.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns SMT formula.
	 *
	 * @return SMT-LIB2 formula
	 */
	public @NonNull String getSmtFormula() {
		return smtFormula;
	}

	/**
	 * Convert to SMT-LIB2 format with comment.
	 *
	 * <p>
	 * Generates the SMT-LIB2 formula preceded by a comment line with type and
	 * description.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns SMT-LIB2 text.
	 *
	 * @return SMT-LIB2 representation with comments
	 */
	public @NonNull String toSMTLIB() {
		final StringBuilder sb = new StringBuilder();
		// The leading "; " makes the header an SMT-LIB2 comment, so the text can go straight to a
		// solver. Only the description's first line is inside that comment; anything after a
		// newline in the description lands in the formula text.
		sb.append("; ").append(type).append(": ").append(description).append('\n');
		// No trailing newline is added after the formula, so callers joining several obligations
		// must add their own separators.
		sb.append(smtFormula);
		return sb.toString();
	}

	/**
	 * Equality based on all fields.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns true if all fields are equal.
	 *
	 * @param obj object to compare
	 * @return true if equal
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Z3ProofObligation)) {
			return false;
		}
		final Z3ProofObligation other = (Z3ProofObligation) obj;
		// Equality covers the type too, so the same formula used for two kinds of obligation gives
		// unequal objects.
		return type == other.type
				&& description.equals(other.description)
				&& smtFormula.equals(other.smtFormula);
	}

	/**
	 * Hash code based on all fields.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns hash code.
	 *
	 * @return hash code
	 */
	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so obligations stay usable as set members and map
		// keys.
		return Objects.hash(type, description, smtFormula);
	}

	/**
	 * String representation for debugging.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns debug string.
	 *
	 * @return debug string
	 */
	@Override
	public String toString() {
		// The formula is printed in full and may span several lines.
		return "Z3ProofObligation{" + "type=" + type + ", description='" + description + '\''
				+ ", smtFormula='" + smtFormula + '\'' + '}';
	}
}
