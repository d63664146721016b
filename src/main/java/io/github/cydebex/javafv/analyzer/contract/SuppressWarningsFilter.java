package io.github.cydebex.javafv.analyzer.contract;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Post-analysis utility that downgrades {@link
 * AnalysisDiagnostic}s based on {@link SuppressWarnings} annotations
 * encountered on the starting element or its enclosing elements.
 *
 * <p>Recognizes:
 * <ul>
 *   <li>{@code "javafv"} &mdash; suppress all JavaFV diagnostics in the
 *       annotated scope.
 *   <li>{@code "nullness"} &mdash; suppress diagnostics whose message
 *       contains {@code EXC_IMPLICIT_NPE} or {@code EXC-02}.
 *   <li>{@code "javafv:<kind>"} &mdash; suppress diagnostics whose message
 *       contains {@code <kind>} (e.g. {@code "ASSERT_VIOLATION"}).
 * </ul>
 *
 * <p>Suppressed diagnostics are not dropped; they are downgraded to
 * {@link AnalysisDiagnostic.Severity#INFO} and tagged with {@code [ANN-03]}.
 *
 * <p>{@link #apply(List, Element, AnalysisContext)} returns a
 * {@link SuppressResult} comprising both the filtered diagnostics and the
 * count of suppressed entries.
 */
public final class SuppressWarningsFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(
            SuppressWarningsFilter.class);

    /**
     * Result of applying {@link SuppressWarningsFilter} to a diagnostic list.
     *
     * @param diagnostics     filtered diagnostics; never {@code null}
     * @param suppressedCount number of diagnostics downgraded to INFO;
     *                        {@code >= 0}
     */
    public record SuppressResult(
            @NonNull List<AnalysisDiagnostic> diagnostics,
            int suppressedCount) {}

    /**
     * Applies {@code @SuppressWarnings} filtering to the given diagnostic list.
     *
     * <p>Walks from {@code startElement} up through enclosing elements
     * (method, class), stopping before the package, to collect all active
     * suppress keys. Any diagnostic whose message matches an active key is
     * replaced with a downgraded INFO diagnostic tagged {@code [ANN-03]} and
     * counted in the returned {@link SuppressResult#suppressedCount()}.
     *
     * @param diagnostics  the diagnostics to filter; never {@code null}
     * @param startElement the element at which suppress lookup begins;
     *                     never {@code null}
     * @param context      the current analysis context; never {@code null}
     * @return a {@link SuppressResult} containing the filtered diagnostics and
     *         suppressed count; never {@code null}
     * @throws NullPointerException if any argument is {@code null}
     */
    public @NonNull SuppressResult apply(
            final @NonNull List<AnalysisDiagnostic> diagnostics,
            final @NonNull Element startElement,
            final @NonNull AnalysisContext context) {
        Objects.requireNonNull(diagnostics, "diagnostics must not be null");
        Objects.requireNonNull(startElement, "startElement must not be null");
        Objects.requireNonNull(context, "context must not be null");

        final Set<String> suppressKeys = collectHierarchicalSuppressKeys(startElement);
        if (suppressKeys.isEmpty()) {
            // With no active keys the input is returned as an unmodifiable copy with a count of 0.
            return new SuppressResult(List.copyOf(diagnostics), 0);
        }

        final List<AnalysisDiagnostic> result = new ArrayList<>(diagnostics.size());
        int suppressedCount = 0;
        for (final AnalysisDiagnostic diagnostic : diagnostics) {
            // When several keys match, the one returned depends on hash-set iteration order, so
            // the key named in the message is not fixed.
            final String matchedKey = findMatchingKey(suppressKeys, diagnostic);
            if (matchedKey != null) {
                LOGGER.debug("SuppressWarningsFilter: suppressing diagnostic via key '{}': {}",
                        matchedKey, diagnostic.getMessage());
                // Downgrade to INFO with [ANN-03] tag — never drop entirely
                result.add(AnalysisDiagnostic.builder(
                        AnalysisDiagnostic.Severity.INFO,
                        "[ANN-03] Suppressed via @SuppressWarnings(\"" + matchedKey
                                + "\") — original: " + diagnostic.getMessage())
                        .nodeKind(diagnostic.getNodeKind())
                        .build());
                suppressedCount++;
            } else {
                result.add(diagnostic);
            }
        }
        return new SuppressResult(result, suppressedCount);
    }

    private @NonNull Set<String> collectHierarchicalSuppressKeys(
            final @NonNull Element element) {
        final Set<String> keys = new HashSet<>();
        Element current = element;
        // Keys from every level up to but not including the package are merged, so a class-level
        // suppression covers all its methods.
        while (current != null
                && current.getKind() != javax.lang.model.element.ElementKind.PACKAGE) {
            keys.addAll(collectSuppressKeys(current));
            current = current.getEnclosingElement();
        }
        return keys;
    }

    private @NonNull Set<String> collectSuppressKeys(
            final @NonNull Element element) {
        final Set<String> keys = new HashSet<>();
        // Match @SuppressWarnings by simple name on the annotation mirrors
        for (final AnnotationMirror mirror : element.getAnnotationMirrors()) {
            // Matching by simple name means any annotation called SuppressWarnings is honored, not
            // only java.lang.SuppressWarnings.
            final String simpleName = mirror.getAnnotationType().asElement()
                    .getSimpleName().toString();
            if ("SuppressWarnings".equals(simpleName)) {
                extractKeysFromMirror(mirror, keys);
            }
        }
        return keys;
    }

    private void extractKeysFromMirror(
            final @NonNull AnnotationMirror mirror,
            final @NonNull Set<String> keys) {
        // Reads the explicitly given "value" entries; only recognized keys are kept
        mirror.getElementValues().forEach((execElem, annotVal) -> {
            if (!"value".equals(execElem.getSimpleName().toString())) {
                return;
            }
            final Object val = annotVal.getValue();
            // An array value arrives as a list of AnnotationValue, while a single value written
            // without braces is handled by the String branch.
            if (val instanceof final List<?> list) {
                for (final Object item : list) {
                    if (item instanceof final AnnotationValue av) {
                        final String key = av.getValue().toString();
                        if (isRecognizedKey(key)) {
                            keys.add(key);
                        }
                    }
                }
            } else if (val instanceof final String s && isRecognizedKey(s)) {
                keys.add(s);
            }
        });
    }

    /**
     * Unrecognized keys such as "unchecked" are dropped so they can never suppress anything.
     */
    private boolean isRecognizedKey(final @NonNull String key) {
        return "javafv".equals(key)
                || "nullness".equals(key)
                || key.startsWith("javafv:");
    }

    private @Nullable String findMatchingKey(
            final @NonNull Set<String> keys,
            final @NonNull AnalysisDiagnostic d) {
        for (final String key : keys) {
            if (matchesDiagnostic(key, d)) {
                return key;
            }
        }
        return null;
    }

    private boolean matchesDiagnostic(
            final @NonNull String key,
            final @NonNull AnalysisDiagnostic d) {
        return switch (key) {
            case "javafv" -> true;
            // Matching is by substring in the message, so any message quoting either tag is
            // suppressed too.
            case "nullness" -> d.getMessage().contains("EXC_IMPLICIT_NPE")
                    || d.getMessage().contains("EXC-02");
            // A bare "javafv:" has an empty suffix, which every message contains, so it suppresses
            // everything just like "javafv".
            default -> key.startsWith("javafv:")
                    && d.getMessage().contains(
                            key.substring("javafv:".length()));
        };
    }

}
