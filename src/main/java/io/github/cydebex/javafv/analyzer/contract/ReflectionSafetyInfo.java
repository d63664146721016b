package io.github.cydebex.javafv.analyzer.contract;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable value object carrying reflection-safety contracts resolved from
 * {@code Class.forName} and {@code Method.invoke} calls.
 *
 * <p>Diagnostics are grouped by category: dynamic calls, access violations,
 * type violations, null violations and module-boundary violations.
 *
 * <p>{@code constantCallContracts} holds SMT-LIB2 assert strings for calls where the
 * target class is a string constant and the method signature is present.
 */
public record ReflectionSafetyInfo(
        @NonNull List<AnalysisDiagnostic> dynamicCallDiagnostics,
        @NonNull List<String> constantCallContracts,
        @NonNull List<AnalysisDiagnostic> accessViolations,
        @NonNull List<AnalysisDiagnostic> typeViolations,
        @NonNull List<AnalysisDiagnostic> nullViolations,
        @NonNull List<AnalysisDiagnostic> moduleBoundaryViolations,
        @NonNull String smtScript) {

	/**
	 * Compact constructor: validates non-null arguments and wraps lists
	 * defensively using {@link List#copyOf} for immutability.
	 *
	 * @param dynamicCallDiagnostics never {@code null}
	 * @param constantCallContracts never {@code null}
	 * @param accessViolations never {@code null}
	 * @param typeViolations never {@code null}
	 * @param nullViolations never {@code null}
	 * @param moduleBoundaryViolations never {@code null}
	 * @param smtScript the SMT-LIB2 assertion script for this method body;
	 *        never {@code null}, may be empty
	 */
	public ReflectionSafetyInfo {
		Objects.requireNonNull(dynamicCallDiagnostics,
				"dynamicCallDiagnostics must not be null");
		Objects.requireNonNull(constantCallContracts,
				"constantCallContracts must not be null");
		Objects.requireNonNull(accessViolations,
				"accessViolations must not be null");
		Objects.requireNonNull(typeViolations,
				"typeViolations must not be null");
		Objects.requireNonNull(nullViolations,
				"nullViolations must not be null");
		Objects.requireNonNull(moduleBoundaryViolations,
				"moduleBoundaryViolations must not be null");
		Objects.requireNonNull(smtScript,
				"smtScript must not be null");
		// Copying makes each list unmodifiable and independent of the caller's list; List.copyOf
		// also rejects null elements with a NullPointerException.
		dynamicCallDiagnostics = List.copyOf(dynamicCallDiagnostics);
		constantCallContracts = List.copyOf(constantCallContracts);
		accessViolations = List.copyOf(accessViolations);
		typeViolations = List.copyOf(typeViolations);
		nullViolations = List.copyOf(nullViolations);
		moduleBoundaryViolations = List.copyOf(moduleBoundaryViolations);
	}

	/**
	 * Creates an empty result instance with no reflection contracts and an
	 * empty SMT script. Used as a safe default.
	 *
	 * @return an empty {@link ReflectionSafetyInfo}; never {@code null}
	 */
	public static @NonNull ReflectionSafetyInfo empty() {
		// Shared default for skipped, bodiless and non-method inputs; every list is empty and the
		// SMT script is the empty string.
		return new ReflectionSafetyInfo(
				Collections.emptyList(),
				Collections.emptyList(),
				Collections.emptyList(),
				Collections.emptyList(),
				Collections.emptyList(),
				Collections.emptyList(),
				"");
	}

	/**
	 * Creates a result carrying both diagnostics and constant-call contracts.
	 * The SMT script is empty.
	 *
	 * @param dynamicCallDiagnostics diagnostics for dynamic {@code Class.forName} calls
	 * @param constantCallContracts SMT-LIB2 assert strings for constant-target calls
	 * @return a new {@link ReflectionSafetyInfo} with diagnostics and contracts;
	 *         never {@code null}
	 */
	public static @NonNull ReflectionSafetyInfo of(
			final @NonNull List<AnalysisDiagnostic> dynamicCallDiagnostics,
			final @NonNull List<String> constantCallContracts) {
		return new ReflectionSafetyInfo(
				dynamicCallDiagnostics,
				constantCallContracts,
				Collections.emptyList(),
				Collections.emptyList(),
				Collections.emptyList(),
				Collections.emptyList(),
				"");
	}

	/**
	 * Returns all diagnostics from every violation category combined into a
	 * single flat list. The order is: dynamic call diagnostics, access
	 * violations, type violations, null violations, module boundary violations.
	 *
	 * @return unmodifiable combined diagnostic list; never {@code null}, may be empty
	 */
	public @NonNull List<AnalysisDiagnostic> getDiagnostics() {
		// The order of categories is fixed here, so callers that present diagnostics in sequence
		// see dynamic calls first and module-boundary violations last.
		final List<AnalysisDiagnostic> combined = new ArrayList<>();
		combined.addAll(dynamicCallDiagnostics);
		combined.addAll(accessViolations);
		combined.addAll(typeViolations);
		combined.addAll(nullViolations);
		combined.addAll(moduleBoundaryViolations);
		// The result is a fresh list on every call, wrapped so callers cannot modify it.
		return Collections.unmodifiableList(combined);
	}

}
