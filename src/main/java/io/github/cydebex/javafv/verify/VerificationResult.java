package io.github.cydebex.javafv.verify;

import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable verification result value object.
 *
 * <p>
 * Encapsulates the outcome of verifying a proof obligation against Z3 solver.
 * Represents PROVED, FAILED (with counterexample), TIMEOUT, UNKNOWN, or
 * SYNTAX_ERROR (with error message).
 *
 * <p>
 * Thread-safe and effectively immutable. All fields are final.
 */
public final class VerificationResult {

	/**
	 * Verification status enumeration.
	 */
	public enum Status {
		/** Proof obligation proved successfully. */
		PROVED,
		/** Proof obligation failed with counterexample. */
		FAILED,
		/** Z3 solver timeout. */
		TIMEOUT,
		/** Z3 solver returned unknown result (not timeout). */
		UNKNOWN,
		/** Specification expression malformed or unsupported. */
		SYNTAX_ERROR
	}

	/**
	 * The status decides what counterexample means: a model for FAILED, an error message for
	 * SYNTAX_ERROR.
	 */
	private final @NonNull Status status;
	private final @NonNull String obligation;
	/**
	 * Present for FAILED and SYNTAX_ERROR and empty for every other status; the factories are the
	 * only way to build a result, so they enforce this pairing.
	 */
	private final @NonNull Optional<String> counterexample;
	/**
	 * Part of equals and hashCode, so two runs of the same obligation that differ only in elapsed
	 * time compare unequal.
	 */
	private final long timeMillis;
	private final @NonNull String methodName;

	/**
	 * Private constructor with validation.
	 *
	 * <p>
	 * Precondition: status must not be null.
	 * Precondition: obligation must not be null.
	 * Precondition: counterexample must not be null (but may be empty).
	 * Precondition: timeMillis must be non-negative.
	 * Precondition: methodName must not be null.
	 * Postcondition: all fields are set to provided values.
	 *
	 * @param status verification status
	 * @param obligation description of the verified obligation
	 * @param counterexample optional counterexample or error message
	 * @param timeMillis verification time in milliseconds
	 * @param methodName method name
	 */
	private VerificationResult(
			final @NonNull Status status,
			final @NonNull String obligation,
			final @NonNull Optional<String> counterexample,
			final long timeMillis,
			final @NonNull String methodName) {
		// The null checks come before the time check, so a null argument is reported even when the
		// time is negative.
		this.status = Objects.requireNonNull(status, "status must not be null");
		this.obligation = Objects.requireNonNull(obligation, "obligation must not be null");
		this.counterexample = Objects.requireNonNull(counterexample,
				"counterexample must not be null");
		this.methodName = Objects.requireNonNull(methodName, "methodName must not be null");

		// Zero is accepted; only negative durations are rejected.
		if (timeMillis < 0) {
			throw new IllegalArgumentException("time must not be negative: " + timeMillis);
		}
		this.timeMillis = timeMillis;
	}

	/**
	 * Factory method for successful verification.
	 *
	 * <p>
	 * Precondition: methodName must not be null.
	 * Precondition: obligation must not be null.
	 * Precondition: timeMillis must be non-negative.
	 * Postcondition: returns result with PROVED status.
	 *
	 * @param methodName method being verified
	 * @param obligation description of verified obligation
	 * @param timeMillis verification time in milliseconds
	 * @return verification result with PROVED status
	 */
	public static VerificationResult proved(
			final @NonNull String methodName,
			final @NonNull String obligation,
			final long timeMillis) {
		// PROVED always carries an empty counterexample.
		return new VerificationResult(Status.PROVED, obligation, Optional.empty(), timeMillis, methodName);
	}

	/**
	 * Factory method for failed verification.
	 *
	 * <p>
	 * Precondition: methodName must not be null.
	 * Precondition: obligation must not be null.
	 * Precondition: counterexample must not be null.
	 * Precondition: timeMillis must be non-negative.
	 * Postcondition: returns result with FAILED status and counterexample.
	 *
	 * @param methodName method being verified
	 * @param obligation description of failed obligation
	 * @param counterexample Z3 counterexample showing failure
	 * @param timeMillis verification time in milliseconds
	 * @return verification result with FAILED status
	 */
	public static VerificationResult failed(
			final @NonNull String methodName,
			final @NonNull String obligation,
			final @NonNull String counterexample,
			final long timeMillis) {
		// Optional.of throws on a null counterexample before the constructor runs, so FAILED can
		// never hold an empty counterexample.
		return new VerificationResult(Status.FAILED, obligation, Optional.of(counterexample), timeMillis,
				methodName);
	}

	/**
	 * Factory method for timeout.
	 *
	 * <p>
	 * Precondition: methodName must not be null.
	 * Precondition: obligation must not be null.
	 * Precondition: timeMillis must be non-negative.
	 * Postcondition: returns result with TIMEOUT status.
	 *
	 * @param methodName method being verified
	 * @param obligation description of obligation that timed out
	 * @param timeMillis verification time in milliseconds
	 * @return verification result with TIMEOUT status
	 */
	public static VerificationResult timeout(
			final @NonNull String methodName,
			final @NonNull String obligation,
			final long timeMillis) {
		// TIMEOUT and UNKNOWN both carry no counterexample; only the status tells them apart.
		return new VerificationResult(Status.TIMEOUT, obligation, Optional.empty(), timeMillis, methodName);
	}

	/**
	 * Factory method for unknown result.
	 *
	 * <p>
	 * Precondition: methodName must not be null.
	 * Precondition: obligation must not be null.
	 * Precondition: timeMillis must be non-negative.
	 * Postcondition: returns result with UNKNOWN status.
	 *
	 * @param methodName method being verified
	 * @param obligation description of obligation with unknown result
	 * @param timeMillis verification time in milliseconds
	 * @return verification result with UNKNOWN status
	 */
	public static VerificationResult unknown(
			final @NonNull String methodName,
			final @NonNull String obligation,
			final long timeMillis) {
		return new VerificationResult(Status.UNKNOWN, obligation, Optional.empty(), timeMillis, methodName);
	}

	/**
	 * Factory method for syntax error.
	 *
	 * <p>
	 * Precondition: methodName must not be null.
	 * Precondition: obligation must not be null.
	 * Precondition: error must not be null.
	 * Precondition: timeMillis must be non-negative.
	 * Postcondition: returns result with SYNTAX_ERROR status and error message.
	 *
	 * @param methodName method being verified
	 * @param obligation description of obligation with syntax error
	 * @param error syntax error message
	 * @param timeMillis verification time in milliseconds
	 * @return verification result with SYNTAX_ERROR status
	 */
	public static VerificationResult syntaxError(
			final @NonNull String methodName,
			final @NonNull String obligation,
			final @NonNull String error,
			final long timeMillis) {
		// The error message is stored in the counterexample slot, so anything reading
		// getCounterexample sees it for SYNTAX_ERROR results too.
		return new VerificationResult(Status.SYNTAX_ERROR, obligation, Optional.of(error), timeMillis,
				methodName);
	}

	/**
	 * Get verification status.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns status.
	 *
	 * @return verification status
	 */
	public @NonNull Status getStatus() {
		return status;
	}

	/**
	 * Get obligation description.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns obligation description.
	 *
	 * @return obligation description
	 */
	public @NonNull String getObligation() {
		return obligation;
	}

	/**
	 * Get counterexample if present.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns counterexample if FAILED, error message if
	 * SYNTAX_ERROR, empty otherwise.
	 *
	 * @return optional counterexample
	 */
	public @NonNull Optional<String> getCounterexample() {
		return counterexample;
	}

	/**
	 * Get verification time in milliseconds.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns time.
	 *
	 * @return time in milliseconds
	 */
	public long getTimeMillis() {
		return timeMillis;
	}

	/**
	 * Get method name.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns method name.
	 *
	 * @return method name
	 */
	public @NonNull String getMethodName() {
		return methodName;
	}

	/**
	 * Check if verification succeeded.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns true if status is PROVED.
	 *
	 * @return true if status is PROVED
	 */
	public boolean isVerified() {
		// Only PROVED counts as verified. TIMEOUT and UNKNOWN return false here even though no
		// counterexample exists.
		return status == Status.PROVED;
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
		if (!(obj instanceof VerificationResult)) {
			return false;
		}
		final VerificationResult other = (VerificationResult) obj;
		// Enum values are singletons, so identity comparison is enough for status.
		return status == other.status
				&& obligation.equals(other.obligation)
				&& counterexample.equals(other.counterexample)
				&& timeMillis == other.timeMillis
				&& methodName.equals(other.methodName);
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
		return Objects.hash(status, obligation, counterexample, timeMillis, methodName);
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
		final StringBuilder sb = new StringBuilder();
		sb.append("VerificationResult{");
		sb.append("status=").append(status);
		sb.append(", methodName='").append(methodName).append('\'');
		sb.append(", obligation='").append(obligation).append('\'');
		// The counterexample key is omitted entirely when the value is empty.
		counterexample
				.ifPresent(ce -> sb.append(", counterexample='").append(ce).append('\''));
		sb.append(", timeMillis=").append(timeMillis);
		sb.append('}');
		return sb.toString();
	}
}
