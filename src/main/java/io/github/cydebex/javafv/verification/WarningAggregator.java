package io.github.cydebex.javafv.verification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable builder for collecting and deduplicating warnings from all pipeline phases.
 *
 * <p><b>Design Philosophy:</b></p>
 * <ul>
 *   <li>Mutable during construction, immutable when emitted to VerificationUnit</li>
 *   <li>Automatic deduplication by message + source location</li>
 *   <li>Sorted output by severity (highest level first) then line number</li>
 *   <li>No dependencies on compiler API (domain layer)</li>
 * </ul>
 *
 * <p><b>Usage Pattern:</b></p>
 * <pre>
 * var aggregator = new WarningAggregator();
 *
 * // Collect warnings from pipeline stages
 * aggregator.addWarning(Warning.of(...));
 * aggregator.addWarnings(controlFlowWarnings);
 * aggregator.addWarnings(vcWarnings);
 *
 * // Output to VerificationUnit
 * var finalWarnings = aggregator.getAggregatedWarnings();
 * var unit = new VerificationUnit(..., finalWarnings, ...);
 * </pre>
 *
 * <p><b>Thread Safety:</b> NOT thread-safe.</p>
 *
 * @see Warning
 * @see AggregatedWarning
 * @see VerificationUnit
 */
public final class WarningAggregator {
    private static final Logger LOGGER = LoggerFactory.getLogger(WarningAggregator.class);

    /**
     * Comparator for sorting warnings by severity (descending) then line number (ascending).
     */
    private static final Comparator<Warning> WARNING_COMPARATOR =
        Comparator.comparing(Warning::severity, Comparator.comparingInt((Severity s) -> -s.getLevel()))
                  .thenComparing(w -> w.sourceLocation().line());

    private final List<Warning> allWarnings;
    /**
     * Holds deduplication keys; it must be cleared together with allWarnings or
     * later adds would be wrongly dropped.
     */
    private final Set<String> seenKeys;

    /**
     * Creates empty warning aggregator.
     */
    public WarningAggregator() {
        this.allWarnings = new ArrayList<>();
        this.seenKeys = new HashSet<>();
    }

    /**
     * Adds a single warning, deduplicating by message + location.
     *
     * <p>If a warning with identical message and source location was already added,
     * it is ignored (deduplication).</p>
     *
     * @param warning warning to add (required, non-null)
     * @return this aggregator for method chaining
     * @throws NullPointerException if warning is null
     */
    public @NonNull WarningAggregator addWarning(@NonNull Warning warning) {
        Objects.requireNonNull(warning, "warning must not be null");

        var key = warning.deduplicationKey();
        // The first warning with a key wins; later duplicates are logged and discarded even if
        // their severity is higher.
        if (!seenKeys.contains(key)) {
            seenKeys.add(key);
            allWarnings.add(warning);
            LOGGER.trace("Added warning from {}: {}", warning.phaseOrigin(), warning.message());
        } else {
            LOGGER.debug("Deduplicated warning from {}: {} at {}",
                warning.phaseOrigin(),
                truncateMessage(warning.message(), 50),
                warning.sourceLocation().toDisplayString());
        }

        return this;
    }

    /**
     * Adds multiple warnings, deduplicating within the batch.
     *
     * @param warnings list of warnings to add (required, non-null)
     * @return this aggregator for method chaining
     * @throws NullPointerException if warnings is null
     */
    public @NonNull WarningAggregator addWarnings(@NonNull List<Warning> warnings) {
        Objects.requireNonNull(warnings, "warnings must not be null");

        // A null element reaches addWarning and throws there; warnings before it in the list have
        // already been added.
        for (var warning : warnings) {
            addWarning(warning);
        }

        return this;
    }

    /**
     * Adds warnings from a collection (Set, Queue, etc.).
     *
     * @param warnings collection of warnings to add (required, non-null)
     * @return this aggregator for method chaining
     * @throws NullPointerException if warnings is null
     */
    public @NonNull WarningAggregator addWarnings(@NonNull Collection<? extends Warning> warnings) {
        Objects.requireNonNull(warnings, "warnings must not be null");

        for (var warning : warnings) {
            addWarning(warning);
        }

        return this;
    }

    /**
     * Returns aggregated warnings in sorted order (highest severity first, then by line).
     *
     * <p>Converts internal Warning instances to AggregatedWarning for inclusion
     * in VerificationUnit output.</p>
     *
     * @return immutable list of aggregated warnings
     */
    public @NonNull List<AggregatedWarning> getAggregatedWarnings() {
        // Sorts a copy at each call, so insertion order in allWarnings is preserved and repeated
        // calls give the same result.
        return allWarnings.stream()
                          .sorted(WARNING_COMPARATOR)
                          .map(Warning::toAggregated)
                          .toList();
    }

    /**
     * Clears all accumulated warnings.
     *
     * @return this aggregator for method chaining
     */
    public @NonNull WarningAggregator clear() {
        allWarnings.clear();
        seenKeys.clear();
        return this;
    }

    /**
     * Checks if no warnings have been collected.
     *
     * @return true if aggregator is empty
     */
    public boolean isEmpty() {
        return allWarnings.isEmpty();
    }

    /**
     * Returns total count of warnings collected.
     *
     * @return warning count
     */
    public int size() {
        return allWarnings.size();
    }

    /**
     * Returns count of warnings with specific severity.
     *
     * @param severity severity level to count
     * @return count of warnings matching the specified severity
     */
    public int countBySeverity(@NonNull Severity severity) {
        Objects.requireNonNull(severity, "severity must not be null");

        return (int) allWarnings.stream()
                                .filter(w -> w.severity() == severity)
                                .count();
    }

    /**
     * Checks if any warnings with specific severity were collected.
     *
     * @param severity severity level to check
     * @return true if at least one warning with this severity exists
     */
    public boolean hasWarningsWithSeverity(@NonNull Severity severity) {
        Objects.requireNonNull(severity, "severity must not be null");

        return allWarnings.stream()
                          .anyMatch(w -> w.severity() == severity);
    }

    /**
     * Checks if any ERROR-level warnings were collected.
     *
     * @return true if at least one error exists
     */
    public boolean hasErrors() {
        return hasWarningsWithSeverity(Severity.ERROR);
    }

    /**
     * Truncates message to specified length for logging.
     *
     * @param message message to truncate
     * @param maxLength maximum length
     * @return truncated message
     */
    private static String truncateMessage(String message, int maxLength) {
        if (message.length() <= maxLength) {
            return message;
        }
        // Result is exactly maxLength characters, e.g. 50 gives 47 characters plus "...". Needs
        // maxLength of at least 3.
        return message.substring(0, maxLength - 3) + "...";
    }

    /**
     * Returns a summary string for logging or display.
     *
     * @return summary string (e.g., "WarningAggregator{count=5, errors=2, warnings=2, info=1}")
     */
    @Override
    public String toString() {
        int errors = countBySeverity(Severity.ERROR);
        int warnings = countBySeverity(Severity.WARNING);
        int infos = countBySeverity(Severity.INFO);
        // count may exceed errors+warnings+info if Severity has other values.
        return String.format("WarningAggregator{count=%d, errors=%d, warnings=%d, info=%d}",
            size(), errors, warnings, infos);
    }
}
