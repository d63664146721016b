package io.github.cydebex.javafv.lsp.codeaction;

import io.github.cydebex.javafv.lsp.document.DocumentStateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregates {@link CodeAction} results for a given source location.
 *
 * <p>Inspects the diagnostics in {@link CodeActionParams#getContext()} for {@code "java-fv"}-sourced
 * diagnostics, parses each diagnostic message for actionable patterns
 * (e.g., {@code @GuardedBy} violations, non-null precondition failures), and delegates to the
 * appropriate sub-action class.
 *
 * <p>This class is purely synchronous.
 *
 * <h3>Diagnostic detection heuristics</h3>
 * <ul>
 *   <li>If diagnostic message contains {@code @GuardedBy} or {@code "guarded by"} (case-insensitive)
 *       → add {@link GuardedByAnnotationAction}.</li>
 *   <li>If diagnostic message contains {@code "non-null"} / {@code "nonnull"}, or {@code "precondition"}
 *       combined with {@code "null"} (case-insensitive substring match) → add {@link NullCheckInsertionAction}.</li>
 * </ul>
 *
 * @see GuardedByAnnotationAction
 * @see NullCheckInsertionAction
 */
public final class CodeActionProvider {

    private static final Logger LOG = LoggerFactory.getLogger(CodeActionProvider.class);

    /**
     * The diagnostic source tag of diagnostics this provider acts on.
     */
    private static final String SOURCE = "java-fv";

    // Pre-compiled static patterns and tokens
    private static final Pattern GUARDED_BY_PATTERN =
            Pattern.compile("guarded\\s+by\\s+'([^']+)'|@GuardedBy\\(\"([^\"]+)\"\\)");
    private static final String NULL_TOKEN = "null";
    private static final String NON_NULL_TOKEN = "non-null";
    private static final String NON_NULL_ALT = "nonnull";

    /**
     * Held by the provider but not read by any method here.
     */
    private final DocumentStateManager documentManager;

    /**
     * Constructs a new {@code CodeActionProvider}.
     *
     * @param documentManager the document state manager backing this provider
     * @throws NullPointerException if {@code documentManager} is {@code null}
     */
    public CodeActionProvider(final DocumentStateManager documentManager) {
        this.documentManager = Objects.requireNonNull(documentManager, "documentManager must not be null");
    }

    /**
     * Returns code actions for the given {@link CodeActionParams}.
     *
     * <p>Iterates {@link CodeActionParams#getContext()} diagnostics, filtering for the
     * {@code "java-fv"} source, and delegates to the appropriate sub-action class.
     *
     * @param params the code action request parameters containing diagnostic context
     * @return a completed future containing a (possibly empty) list of wrapped code actions
     */
    public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(
            final CodeActionParams params) {

        final List<Either<Command, CodeAction>> actions = new ArrayList<>();

        for (final Diagnostic diag : params.getContext().getDiagnostics()) {
            if (!SOURCE.equals(diag.getSource())) {
                continue;
            }

            // Diagnostics from other sources and diagnostics without a message are skipped, so a
            // null message never reaches the lower-casing helpers.
            final String message = diag.getMessage();
            if (message == null) {
                continue;
            }

            // Check for @GuardedBy violation pattern
            if (isGuardedByDiagnostic(message)) {
                final String lockExpr = extractLockExpression(message);
                // A message can pass the loose substring test yet fail the stricter regex, for
                // example "guarded by" without a quoted lock; no action is offered then.
                if (lockExpr != null) {
                    final org.eclipse.lsp4j.CodeAction action =
                            GuardedByAnnotationAction.createAction(params, diag, lockExpr);
                    actions.add(Either.forRight(action));
                }
            }

            // Check for non-null precondition pattern
            if (isNullPreconditionDiagnostic(message)) {
                final String paramName = NullCheckInsertionAction.extractParameterName(message);
                // A null name means no extraction pattern matched; the action is dropped rather
                // than inserting a guard for an unknown identifier.
                if (paramName != null) {
                    final org.eclipse.lsp4j.CodeAction action =
                            NullCheckInsertionAction.createAction(params, diag, paramName);
                    actions.add(Either.forRight(action));
                }
            }
        }

        LOG.debug("Computed {} code actions", actions.size());
        // The work is done on the calling thread; the future is already complete when returned.
        return CompletableFuture.completedFuture(actions);
    }

    // ---- helpers ----

    /**
     * Returns {@code true} if {@code message} contains a {@code @GuardedBy} reference.
     * Case-insensitive.
     */
    static boolean isGuardedByDiagnostic(final String message) {
        // Lower-casing makes "@GuardedBy" and "Guarded By" match the same way; it uses the default
        // locale.
        final String lower = message.toLowerCase();
        return lower.contains("@guardedby") || lower.contains("guarded by");
    }

    /**
     * Returns {@code true} if {@code message} contains a non-null precondition marker.
     * Case-insensitive substring match.
     */
    static boolean isNullPreconditionDiagnostic(final String message) {
        final String lower = message.toLowerCase();
        // Either a non-null / nonnull marker, or "precondition" together with "null"
        return (lower.contains(NON_NULL_TOKEN) || lower.contains(NON_NULL_ALT))
                || (lower.contains("precondition") && lower.contains(NULL_TOKEN));
    }

    /**
     * Extracts the lock expression from a {@code @GuardedBy} diagnostic message.
     * Handles both {@code guarded by 'lock'} and {@code @GuardedBy("lock")} formats.
     *
     * @param message the diagnostic message
     * @return the lock expression, or {@code null} if not parseable
     */
    static String extractLockExpression(final String message) {
        // find() returns the first match anywhere in the message; later lock references in the
        // same message are ignored.
        final Matcher m = GUARDED_BY_PATTERN.matcher(message);
        if (m.find()) {
            // Group 1: `guarded by 'expr'` form; Group 2: `@GuardedBy("expr")` form
            final String result = m.group(1);
            return result != null ? result : m.group(2);
        }
        return null;
    }
}
