package io.github.cydebex.javafv.output;

import io.github.cydebex.javafv.analyzer.concurrency.DataRaceResult;
import io.github.cydebex.javafv.analyzer.concurrency.GuardedByContract;
import io.github.cydebex.javafv.analyzer.concurrency.RaceVerificationStatus;
import io.github.cydebex.javafv.message.CodedDiagnostic;
import io.github.cydebex.javafv.message.ErrorCode;
import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Formats {@link DataRaceResult} and {@link GuardedByContract} values into
 * {@link CodedDiagnostic} instances suitable for display.
 *
 * <p>Operates at two levels:
 * <ul>
 *   <li><strong>Per-field diagnostics</strong>: race found (E011), unverified (W011),
 *       race-free (I009) and inferred {@code @GuardedBy} contracts (I010).</li>
 *   <li><strong>Method-level diagnostics</strong>: lock-to-field summary (I011) and
 *       degraded analysis warnings (W012).</li>
 * </ul>
 *
 * <p>A single {@link SourceLocation} is constructed once per call to ensure all diagnostics
 * from one format call share identical file and line information.
 */
public final class ConcurrencyDiagnosticFormatter {

    /**
     * Formats a {@link DataRaceResult} into a list of typed {@link CodedDiagnostic}s.
     *
     * <p>Dispatches each field in {@link DataRaceResult#perFieldVerdicts()} to the appropriate
     * error code path ({@link ErrorCode#E011}, {@link ErrorCode#W011}, or {@link ErrorCode#I009})
     * based on the field's {@link RaceVerificationStatus}.
     *
     * @param result      the per-method analysis output
     * @param sourceFile  source file path for the diagnostic location (uses line 1 as sentinel)
     * @return an immutable list of formatted diagnostics; empty if there are no field verdicts
     */
    @NonNull
    public List<@NonNull CodedDiagnostic> formatRaceResults(
            @NonNull DataRaceResult result,
            @NonNull String sourceFile) {
        // Entries are emitted in the iteration order of perFieldVerdicts(), so output order
        // depends on the map that DataRaceResult supplies.
        var diagnostics = new ArrayList<CodedDiagnostic>();
        // Single location constructed once: ensures all diagnostics from one call share the
        // same file and line. Line is always 1.
        var location = SourceLocation.of(sourceFile, 1);

        // There is exactly one diagnostic per field verdict, and an empty verdict map yields an
        // empty list.
        for (var entry : result.perFieldVerdicts().entrySet()) {
            var fieldName = entry.getKey();
            var status = entry.getValue();
            diagnostics.add(formatFieldVerdict(fieldName, status, location));
        }

        // An immutable copy is returned so callers cannot change the formatter's output.
        // List.copyOf rejects null elements, and every branch of formatFieldVerdict returns a new
        // diagnostic.
        return List.copyOf(diagnostics);
    }

    /**
     * Formats inferred {@link GuardedByContract} entries as method-level information annotations.
     *
     * <p>Produces one {@link ErrorCode#I010} diagnostic per field in the supplied list.
     *
     * @param contracts   inferred {@code @GuardedBy} contracts for one method or class
     * @param sourceFile  source file path for the diagnostic location
     * @return an immutable list of formatted diagnostics; empty if {@code contracts} is empty
     */
    @NonNull
    public List<@NonNull CodedDiagnostic> formatGuardedByContracts(
            @NonNull List<@NonNull GuardedByContract> contracts,
            @NonNull String sourceFile) {
        // Line 1 is used here as in formatRaceResults, so diagnostics from every format method
        // point to the top of the file.
        var location = SourceLocation.of(sourceFile, 1);
        var diagnostics = new ArrayList<CodedDiagnostic>();

        // One I010 diagnostic is produced per contract, with no merging. Two contracts for the
        // same field therefore yield two diagnostics.
        for (var contract : contracts) {
            // Display only the simple field name (last segment of the qualified key).
            var fieldDisplay = extractFieldName(contract.fieldKey());
            // Single quotes are used around the lock expression, for example "@GuardedBy('lock')
            // inferred for field 'count'" for the key "Counter.count".
            var message = String.format("@GuardedBy('%s') inferred for field '%s'",
                    contract.guardLockExpression(), fieldDisplay);
            diagnostics.add(new CodedDiagnostic(ErrorCode.I010, message, location, List.of()));
        }

        return List.copyOf(diagnostics);
    }

    /**
     * Formats a lock-to-field mapping summary as method-level information.
     *
     * <p>Groups all fields by their guarding lock and emits one
     * {@link ErrorCode#I011} diagnostic per distinct lock. Output is sorted by lock expression
     * ascending for deterministic ordering. Returns an empty list if {@code contracts} is empty.
     *
     * @param contracts   inferred {@code @GuardedBy} contracts for a class or method
     * @param sourceFile  source file path for the diagnostic location
     * @return an immutable list of formatted lock-to-field summaries; empty if no contracts
     */
    @NonNull
    public List<@NonNull CodedDiagnostic> formatLockMappingSummary(
            @NonNull List<@NonNull GuardedByContract> contracts,
            @NonNull String sourceFile) {
        var location = SourceLocation.of(sourceFile, 1);

        // Group field names by lock expression; TreeMap sorts locks ascending for determinism
        var lockToFields = new TreeMap<String, List<String>>();
        for (var contract : contracts) {
            // Extract simple field name from qualified key ("Class.field" -> "field")
            var fieldDisplay = extractFieldName(contract.fieldKey());
            // Contracts sharing a lock expression collect into one list. Duplicate field names are
            // kept, so the same field guarded twice by one lock appears twice in the summary.
            lockToFields
                .computeIfAbsent(contract.guardLockExpression(), k -> new ArrayList<>())
                .add(fieldDisplay);
        }

        var diagnostics = new ArrayList<CodedDiagnostic>();
        for (var entry : lockToFields.entrySet()) {
            var lockExpr = entry.getKey();
            // Fields are sorted within each lock so the text does not depend on contract order.
            // For example, fields count and total under lock "this" give "Lock 'this' protects
            // fields: count, total".
            var fieldList = entry.getValue().stream()
                    .sorted()
                    .collect(Collectors.joining(", "));
            var message = String.format("Lock '%s' protects fields: %s", lockExpr, fieldList);
            diagnostics.add(new CodedDiagnostic(ErrorCode.I011, message, location, List.of()));
        }

        return List.copyOf(diagnostics);
    }

    /**
     * Emits {@link ErrorCode#W012} when concurrency primitives were detected but analysis was
     * incomplete.
     *
     * <p>This is <em>not</em> triggered when analysis completes fully or when there are no
     * concurrency primitives. The diagnostic helps users know that results may be incomplete
     * rather than silently omitting the concurrency section.
     *
     * @param hasConcurrencyPrimitives {@code true} if concurrency primitives were detected
     * @param analysisComplete         {@code true} if the analyzer completed normally
     * @param sourceFile               source file path for the diagnostic location
     * @return an {@link Optional#of} the W012 warning if the conditions are met, else empty
     */
    @NonNull
    public Optional<@NonNull CodedDiagnostic> formatDegradedAnalysis(
            boolean hasConcurrencyPrimitives,
            boolean analysisComplete,
            @NonNull String sourceFile) {
        // W012 fires only when primitives were seen and analysis did not finish. With no
        // primitives, or with a completed run, nothing is emitted regardless of the other flag.
        if (!hasConcurrencyPrimitives || analysisComplete) {
            return Optional.empty();
        }

        var location = SourceLocation.of(sourceFile, 1);
        var message = "Degraded concurrency analysis: some concurrency primitives were detected "
                + "but the analysis could not complete. Results may be incomplete.";
        // Unlike the I-codes, this warning carries one fixed suggestion so users have a next step.
        return Optional.of(new CodedDiagnostic(
                ErrorCode.W012,
                message,
                location,
                List.of("Ensure all synchronization patterns are standard Java concurrency constructs")));
    }

    // ---- Private helpers ----

    /**
     * Dispatches a single field's race-verification status to the appropriate diagnostic format.
     */
    private @NonNull CodedDiagnostic formatFieldVerdict(
            @NonNull String fieldName,
            @NonNull RaceVerificationStatus status,
            @NonNull SourceLocation location) {
        // The switch is exhaustive over the three variants with no default, so adding a
        // RaceVerificationStatus variant makes this fail to compile until it is handled here.
        return switch (status) {
            case RaceVerificationStatus.RaceFree raceFree ->
                formatRaceFree(fieldName, raceFree, location);
            case RaceVerificationStatus.RaceFound raceFound ->
                formatRaceFound(fieldName, raceFound, location);
            case RaceVerificationStatus.Unverified unverified ->
                formatUnverified(fieldName, unverified, location);
        };
    }

    /**
     * Formats a {@link RaceVerificationStatus.RaceFree} verdict as {@link ErrorCode#I009}.
     */
    private @NonNull CodedDiagnostic formatRaceFree(
            @NonNull String fieldName,
            RaceVerificationStatus.RaceFree raceFree,
            @NonNull SourceLocation location) {
        // Only the reason enum is read from the RaceFree verdict, and it decides the second
        // sentence of the I009 message.
        var protectionDesc = describeProtection(raceFree.reason());
        var message = String.format("Field '%s' is race-free. %s", fieldName, protectionDesc);
        return new CodedDiagnostic(ErrorCode.I009, message, location, List.of());
    }

    /**
     * Formats a {@link RaceVerificationStatus.RaceFound} verdict as {@link ErrorCode#E011}.
     */
    private @NonNull CodedDiagnostic formatRaceFound(
            @NonNull String fieldName,
            RaceVerificationStatus.RaceFound raceFound,
            @NonNull SourceLocation location) {
        // The unverified and race-found messages differ only in wording and code: E011 is an
        // error, while W011 is a warning for cases the analysis could not decide.
        var message = String.format(
                "Data race detected on field '%s'. No consistent lock protection.",
                fieldName);
        var suggestion = String.format("Synchronize all accesses to '%s' using a consistent lock",
                fieldName);
        return new CodedDiagnostic(ErrorCode.E011, message, location, List.of(suggestion));
    }

    /**
     * Formats a {@link RaceVerificationStatus.Unverified} verdict as {@link ErrorCode#W011}.
     */
    private @NonNull CodedDiagnostic formatUnverified(
            @NonNull String fieldName,
            RaceVerificationStatus.Unverified unverified,
            @NonNull SourceLocation location) {
        var message = String.format(
                "Potential data race on field '%s' (unverified). Consider adding synchronization.",
                fieldName);
        var suggestion = String.format(
                "Review concurrent access to '%s' and add synchronization if needed",
                fieldName);
        return new CodedDiagnostic(ErrorCode.W011, message, location, List.of(suggestion));
    }

    /**
     * Returns a human-readable description of the protection mechanism from a
     * {@link RaceVerificationStatus.RaceFree.RaceFreeReason}.
     */
    private @NonNull String describeProtection(RaceVerificationStatus.RaceFree.RaceFreeReason reason) {
        // The enum switch has no default, so every RaceFreeReason constant must be listed here and
        // a new constant breaks compilation.
        return switch (reason) {
            case THREAD_CONFINED    -> "Thread-confined (local variable or parameter).";
            case EFFECTIVELY_FINAL  -> "Effectively final (only written in constructor).";
            case VOLATILE_FIELD     -> "Declared volatile with JMM ordering guarantees.";
            case ATOMIC_TYPE        -> "Uses atomic type (inherently thread-safe).";
            case SYNCHRONIZED_ACCESS -> "Protected by consistent synchronization.";
            case CONCURRENT_COLLECTION -> "JDK concurrent collection (inherently thread-safe).";
            case FINAL_FIELD        -> "Declared final (safely publishable).";
        };
    }

    /**
     * Extracts just the simple field name from a qualified field key.
     *
     * <p>The segment after the final {@code '.'} is the simple field name; if no
     * {@code '.'} is present the full string is returned.
     *
     * @param fieldKey  the qualified field key (e.g., {@code "Counter.count"})
     * @return the simple field name (e.g., {@code "count"})
     */
    private @NonNull String extractFieldName(@NonNull String fieldKey) {
        // lastIndexOf is used so only the final segment is kept, for example "a.b.Counter.count"
        // becomes "count". A trailing dot yields an empty name, and a key with no dot is returned
        // unchanged.
        int lastDot = fieldKey.lastIndexOf('.');
        return lastDot >= 0 ? fieldKey.substring(lastDot + 1) : fieldKey;
    }
}
