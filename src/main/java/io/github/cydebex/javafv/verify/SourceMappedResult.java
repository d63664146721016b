package io.github.cydebex.javafv.verify;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable source-mapped verification result.
 *
 * <p>
 * Immutable data class for source-mapped verification result. Wraps
 * VerificationResult with source location information for user-friendly error
 * reporting.
 *
 * <p>
 * Richer result type for IDE integration and user-friendly error reporting.
 */
public final class SourceMappedResult {

	/**
	 * Status, method name, timing and counterexample all live in the base result; this class only
	 * adds location data and delegates every status query to it.
	 */
	private final @NonNull VerificationResult baseResult;
	/**
	 * Empty for timeout, unknown and fromVerificationResult. Present for proved, failed and
	 * syntaxError, each of which rejects a null location before wrapping it.
	 */
	private final @NonNull Optional<SourceLocation> sourceLocation;
	/**
	 * Only the failed factory fills this, so formatError and toJson show an assertion name only
	 * for results built that way.
	 */
	private final @NonNull Optional<String> assertionName;
	/**
	 * Stored as an unmodifiable view, so callers of getRelatedLocations cannot add or remove
	 * entries through this object.
	 */
	private final @NonNull List<SourceLocation> relatedLocations;

	/**
	 * Immutable source location.
	 */
	public static final class SourceLocation {

		/**
		 * Kept exactly as given with no normalisation, so two different spellings of the same file
		 * make unequal locations.
		 */
		private final @NonNull String filePath;
		private final int line;
		private final int column;
		private final @NonNull Optional<String> snippet;

		/**
		 * Create source location.
		 *
		 * <p>
		 * Precondition: filePath must not be null.
		 * Precondition: line must be positive.
		 * Precondition: column must be positive.
		 * Precondition: snippet must not be null.
		 * Postcondition: all fields are set.
		 *
		 * @param filePath source file path
		 * @param line 1-based line number
		 * @param column 1-based column number
		 * @param snippet optional source code snippet
		 */
		public SourceLocation(final @NonNull String filePath, final int line, final int column,
				final @NonNull Optional<String> snippet) {
			// The null checks run before the range checks, so a null argument raises
			// NullPointerException even when line or column is also out of range.
			this.filePath = Objects.requireNonNull(filePath, "filePath must not be null");
			this.snippet = Objects.requireNonNull(snippet, "snippet must not be null");

			// Line and column are both 1-based and zero is rejected like a negative value, so a
			// 0-based position must be shifted by one before it is passed in.
			if (line < 1) {
				throw new IllegalArgumentException("line must be positive: " + line);
			}

			if (column < 1) {
				throw new IllegalArgumentException("column must be positive: " + column);
			}

			this.line = line;
			this.column = column;
		}

		/**
		 * Get file path.
		 *
		 * <p>
		 * Precondition: none.
		 * Postcondition: returns file path.
		 *
		 * @return file path
		 */
		public @NonNull String getFilePath() {
			return filePath;
		}

		/**
		 * Get line number.
		 *
		 * <p>
		 * Precondition: none.
		 * Postcondition: returns line >= 1.
		 *
		 * @return 1-based line number
		 */
		public int getLine() {
			return line;
		}

		/**
		 * Get column number.
		 *
		 * <p>
		 * Precondition: none.
		 * Postcondition: returns column >= 1.
		 *
		 * @return 1-based column number
		 */
		public int getColumn() {
			return column;
		}

		/**
		 * Get source code snippet.
		 *
		 * <p>
		 * Precondition: none.
		 * Postcondition: returns snippet (may be empty).
		 *
		 * @return optional source code snippet
		 */
		public @NonNull Optional<String> getSnippet() {
			return snippet;
		}

		/**
		 * Format as file.java:line:column.
		 *
		 * <p>
		 * Precondition: none.
		 * Postcondition: returns formatted location.
		 *
		 * @return formatted location string
		 */
		@Override
		public String toString() {
			// The snippet is left out, giving a compact form such as "Foo.java:12:5", which
			// formatError places after " at ".
			return filePath + ":" + line + ":" + column;
		}

		/**
		 * Equality based on all fields.
		 *
		 * <p>
		 * Precondition: none.
		 * Postcondition: returns true if all fields equal.
		 *
		 * @param obj object to compare
		 * @return true if equal
		 */
		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof SourceLocation)) {
				return false;
			}
			final SourceLocation other = (SourceLocation) obj;
			// The snippet takes part in equality, so the same position with and without a snippet
			// gives two unequal locations. hashCode uses the same four fields to stay consistent
			// with this.
			return line == other.line && column == other.column && filePath.equals(other.filePath)
					&& snippet.equals(other.snippet);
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
			return Objects.hash(filePath, line, column, snippet);
		}
	}

	/**
	 * Private constructor - use static factory methods.
	 *
	 * <p>
	 * Precondition: baseResult must not be null.
	 * Precondition: sourceLocation must not be null.
	 * Precondition: assertionName must not be null.
	 * Precondition: relatedLocations must not be null.
	 * Postcondition: all fields are set and relatedLocations is unmodifiable.
	 *
	 * @param baseResult base verification result
	 * @param sourceLocation primary source location
	 * @param assertionName optional assertion name
	 * @param relatedLocations related source locations
	 */
	private SourceMappedResult(final @NonNull VerificationResult baseResult,
			final @NonNull Optional<SourceLocation> sourceLocation,
			final @NonNull Optional<String> assertionName,
			final @NonNull List<SourceLocation> relatedLocations) {
		// The checks run in field order, so the first null argument decides which message the
		// exception carries.
		this.baseResult = Objects.requireNonNull(baseResult, "baseResult must not be null");
		this.sourceLocation = Objects.requireNonNull(sourceLocation, "sourceLocation must not be null");
		this.assertionName = Objects.requireNonNull(assertionName, "assertionName must not be null");
		// This wraps the list rather than copying it, so writes are blocked here, but changes by
		// anyone still holding the passed list remain visible. Every factory in this class passes
		// List.of().
		this.relatedLocations = Collections.unmodifiableList(
				Objects.requireNonNull(relatedLocations, "relatedLocations must not be null"));
	}

	/**
	 * Factory: Create PROVED result.
	 *
	 * <p>
	 * Precondition: result must not be null.
	 * Precondition: location must not be null.
	 * Postcondition: returns PROVED result with location.
	 *
	 * @param result base verification result
	 * @param location source location
	 * @return SourceMappedResult with PROVED status
	 */
	public static SourceMappedResult proved(final @NonNull VerificationResult result,
			final @NonNull SourceLocation location) {
		// The location is checked here so the message names this parameter; the result itself is
		// checked by the constructor.
		Objects.requireNonNull(location, "location must not be null");
		// The status of the given result is not inspected, so the status reported comes from the
		// result, not from the factory name.
		return new SourceMappedResult(result, Optional.of(location), Optional.empty(), List.of());
	}

	/**
	 * Factory: Create FAILED result.
	 *
	 * <p>
	 * Precondition: result must not be null.
	 * Precondition: location must not be null.
	 * Precondition: assertionName must not be null.
	 * Postcondition: returns FAILED result with location.
	 *
	 * @param result base verification result
	 * @param location source location
	 * @param assertionName assertion name
	 * @return SourceMappedResult with FAILED status
	 */
	public static SourceMappedResult failed(final @NonNull VerificationResult result,
			final @NonNull SourceLocation location, final @NonNull String assertionName) {
		// Both extra arguments are checked before anything is built, so a failed result always
		// carries a location and an assertion name.
		Objects.requireNonNull(location, "location must not be null");
		Objects.requireNonNull(assertionName, "assertionName must not be null");
		return new SourceMappedResult(result, Optional.of(location), Optional.of(assertionName),
				List.of());
	}

	/**
	 * Factory: Create TIMEOUT result.
	 *
	 * <p>
	 * Precondition: result must not be null.
	 * Postcondition: returns TIMEOUT result without location.
	 *
	 * @param result base verification result
	 * @return SourceMappedResult with TIMEOUT status
	 */
	public static SourceMappedResult timeout(final @NonNull VerificationResult result) {
		// No location is attached, so formatError prints only the status line plus any
		// counterexample.
		return new SourceMappedResult(result, Optional.empty(), Optional.empty(), List.of());
	}

	/**
	 * Factory: Create UNKNOWN result.
	 *
	 * <p>
	 * Precondition: result must not be null.
	 * Postcondition: returns UNKNOWN result without location.
	 *
	 * @param result base verification result
	 * @return SourceMappedResult with UNKNOWN status
	 */
	public static SourceMappedResult unknown(final @NonNull VerificationResult result) {
		return new SourceMappedResult(result, Optional.empty(), Optional.empty(), List.of());
	}

	/**
	 * Factory: Create SYNTAX_ERROR result.
	 *
	 * <p>
	 * Precondition: result must not be null.
	 * Precondition: location must not be null.
	 * Postcondition: returns SYNTAX_ERROR result with location.
	 *
	 * @param result base verification result
	 * @param location source location
	 * @return SourceMappedResult with SYNTAX_ERROR status
	 */
	public static SourceMappedResult syntaxError(final @NonNull VerificationResult result,
			final @NonNull SourceLocation location) {
		Objects.requireNonNull(location, "location must not be null");
		return new SourceMappedResult(result, Optional.of(location), Optional.empty(), List.of());
	}

	/**
	 * Factory: Wrap base result without location info.
	 *
	 * <p>
	 * Precondition: result must not be null.
	 * Postcondition: returns SourceMappedResult wrapping base result.
	 *
	 * @param result base verification result
	 * @return SourceMappedResult without location
	 */
	public static SourceMappedResult fromVerificationResult(final @NonNull VerificationResult result) {
		// Same shape as timeout and unknown; only the wrapped result decides the status.
		return new SourceMappedResult(result, Optional.empty(), Optional.empty(), List.of());
	}

	/**
	 * Get base verification result.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns base result.
	 *
	 * @return base verification result
	 */
	public @NonNull VerificationResult getBaseResult() {
		return baseResult;
	}

	/**
	 * Get source location.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns optional location.
	 *
	 * @return optional source location
	 */
	public @NonNull Optional<SourceLocation> getSourceLocation() {
		return sourceLocation;
	}

	/**
	 * Get assertion name.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns optional assertion name.
	 *
	 * @return optional assertion name
	 */
	public @NonNull Optional<String> getAssertionName() {
		return assertionName;
	}

	/**
	 * Get related locations.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns unmodifiable list.
	 *
	 * @return unmodifiable list of related locations
	 */
	public @NonNull List<SourceLocation> getRelatedLocations() {
		return relatedLocations;
	}

	/**
	 * Get verification status.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns status from base result.
	 *
	 * @return verification status
	 */
	public VerificationResult.@NonNull Status getStatus() {
		return baseResult.getStatus();
	}

	/**
	 * Check if verified.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns true if status is PROVED.
	 *
	 * @return true if PROVED
	 */
	public boolean isVerified() {
		return baseResult.isVerified();
	}

	/**
	 * Format human-readable error message.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns formatted error/success message.
	 *
	 * @return formatted error message
	 */
	public @NonNull String formatError() {
		final StringBuilder sb = new StringBuilder();

		// The enum name is lowercased and underscores become spaces, e.g. SYNTAX_ERROR becomes
		// "Verification syntax error".
		sb.append("Verification ").append(getStatus().name().toLowerCase().replace('_', ' '));

		// The pieces are appended in a fixed order, e.g. "Verification failed at Foo.java:12:5:
		// inv1", then the counterexample and the snippet each on their own indented line.
		if (sourceLocation.isPresent()) {
			sb.append(" at ").append(sourceLocation.get().toString());
		}

		if (assertionName.isPresent()) {
			sb.append(": ").append(assertionName.get());
		}

		// Include counterexample if present
		baseResult.getCounterexample()
				.ifPresent(ce -> sb.append("\n  ").append(ce));

		// Include snippet if present
		sourceLocation.flatMap(SourceLocation::getSnippet)
				.ifPresent(snippet -> sb.append("\n  ").append(snippet));

		return sb.toString();
	}

	/**
	 * Convert to JSON for IDE integration.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns JSON representation.
	 *
	 * @return JSON string
	 */
	public @NonNull String toJson() {
		// Manual JSON construction
		final StringBuilder sb = new StringBuilder();
		// The JSON is built by hand with a fixed key order: status, methodName, verified,
		// timeMillis, then the optional location, assertion and counterexample. Absent optional
		// values are left out as keys, not written as null.
		sb.append("{");

		// Status
		sb.append("\"status\":\"").append(getStatus()).append("\"");

		// Method name
		sb.append(",\"methodName\":\"").append(baseResult.getMethodName()).append("\"");

		// Verified
		sb.append(",\"verified\":").append(isVerified());

		// Time
		sb.append(",\"timeMillis\":").append(baseResult.getTimeMillis());

		// Source location (if present)
		if (sourceLocation.isPresent()) {
			// The snippet is not written into the location object; only file, line and column are.
			final SourceLocation loc = sourceLocation.get();
			sb.append(",\"location\":{");
			// The file path goes through escapeJson so quotes or backslashes in a path keep the
			// string literal well formed.
			sb.append("\"file\":\"").append(escapeJson(loc.getFilePath())).append("\"");
			sb.append(",\"line\":").append(loc.getLine());
			sb.append(",\"column\":").append(loc.getColumn());
			sb.append("}");
		}

		// Assertion name (if present)
		if (assertionName.isPresent()) {
			sb.append(",\"assertion\":\"").append(escapeJson(assertionName.get())).append("\"");
		}

		// Counterexample (if present)
		baseResult.getCounterexample()
				.ifPresent(ce -> sb.append(",\"counterexample\":\"").append(escapeJson(ce)).append("\""));

		sb.append("}");
		return sb.toString();
	}

	/**
	 * Escape JSON string.
	 *
	 * @param str string to escape
	 * @return escaped string
	 */
	private String escapeJson(final String str) {
		// The backslash must be replaced first. If it came later, the backslashes added by the
		// other replacements would be doubled again, so a quote would come out as \\\" instead of
		// \".
		return str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\t", "\\t");
	}

	/**
	 * Equality based on all fields.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns true if all fields equal.
	 *
	 * @param obj object to compare
	 * @return true if equal
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SourceMappedResult)) {
			return false;
		}
		final SourceMappedResult other = (SourceMappedResult) obj;
		// Equality includes the whole base result, so equal locations with different timings still
		// compare unequal.
		return baseResult.equals(other.baseResult) && sourceLocation.equals(other.sourceLocation)
				&& assertionName.equals(other.assertionName)
				&& relatedLocations.equals(other.relatedLocations);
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
		return Objects.hash(baseResult, sourceLocation, assertionName, relatedLocations);
	}

	/**
	 * String representation for debugging.
	 *
	 * <p>
	 * Precondition: none.
	 * Postcondition: returns comprehensive string representation.
	 *
	 * @return string representation
	 */
	@Override
	public String toString() {
		// Related locations are not included in this debug text.
		return "SourceMappedResult{" + "status=" + getStatus() + ", verified=" + isVerified()
				+ ", sourceLocation=" + sourceLocation + ", assertionName=" + assertionName
				+ ", baseResult=" + baseResult + '}';
	}
}
