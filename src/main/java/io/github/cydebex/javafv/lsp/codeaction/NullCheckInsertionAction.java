package io.github.cydebex.javafv.lsp.codeaction;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;

/**
 * Produces a {@link CodeAction} that inserts a null-check guard statement for a non-null
 * parameter inside the method body, on the line after the diagnostic location.
 *
 * <p>The resulting {@link org.eclipse.lsp4j.WorkspaceEdit} adds an {@code if (param == null)}
 * guard statement at {@code line+1} of the diagnostic's start line.
 *
 * <p>This class is stateless.
 *
 * <h3>Parameter-name extraction heuristics</h3>
 * The static {@link #extractParameterName(String)} method attempts to parse a parameter name
 * from these diagnostic message patterns, in order:
 * <ol>
 *   <li>{@code parameter 'name'} — single-quoted form.</li>
 *   <li>{@code parameter name} — unquoted form.</li>
 *   <li>{@code precondition name != null} — keyword form.</li>
 *   <li>{@code for 'name'} — context-specific form.</li>
 *   <li>{@code 'name' must be non-null}.</li>
 *   <li>{@code non-null ... name != null}.</li>
 * </ol>
 * If no pattern matches, the method returns {@code null} and the caller should skip the action.
 */
public final class NullCheckInsertionAction {

    /**
     * Compiled regex patterns tried in priority order by
     * {@link #extractParameterName(String)}.
     */
    private static final Pattern[] PARAM_PATTERNS = {
        Pattern.compile("parameter\\s+'(\\w+)'"),           // parameter 'name'
        Pattern.compile("parameter\\s+(\\w+)"),             // parameter name
        Pattern.compile("precondition\\s+(\\w+)\\s*!=\\s*null"), // precondition name != null
        Pattern.compile("for\\s+'(\\w+)'"),                 // for 'name'
        Pattern.compile("'(\\w+)'\\s+must\\s+be\\s+non-null"), // 'name' must be non-null
        Pattern.compile("non-null.*?\\b(\\w+)\\b\\s*!=\\s*null"), // non-null guard name != null
    };

    private NullCheckInsertionAction() {
        // utility class — no instances
    }

    /**
     * Creates a {@link CodeAction} that inserts a null-check guard for {@code parameterName}
     * on the line after the diagnostic location.
     *
     * @param params        the original code action request parameters (provides the document URI)
     * @param diag          the diagnostic that triggered this action
     * @param parameterName the name of the parameter to guard (e.g., {@code "account"})
     * @return a non-null {@link CodeAction} wrapping the workspace edit
     * @throws NullPointerException if any argument is {@code null}
     */
    public static CodeAction createAction(
            final CodeActionParams params,
            final Diagnostic diag,
            final String parameterName) {

        Objects.requireNonNull(params, "params must not be null");
        Objects.requireNonNull(diag, "diag must not be null");
        Objects.requireNonNull(parameterName, "parameterName must not be null");

        final String uri = params.getTextDocument().getUri();

        final CodeAction action = new CodeAction();
        action.setTitle("Add null check for '" + parameterName + "'");
        action.setKind(CodeActionKind.QuickFix);
        action.setDiagnostics(List.of(diag));

        // The guard is inserted one line below the diagnostic start, so the diagnostic is expected
        // to point at the method's opening line whose body begins on the next line.
        final int methodLine = diag.getRange().getStart().getLine();

        // Indentation is a fixed eight spaces, the depth of a method body inside a class at
        // four-space steps.
        final String nullCheck =
                "        if (" + parameterName + " == null) { throw new IllegalArgumentException(\""
                + parameterName + " must not be null\"); }\n";

        final TextEdit edit = new TextEdit(
                new Range(new Position(methodLine + 1, 0), new Position(methodLine + 1, 0)),
                nullCheck);

        final WorkspaceEdit wsEdit = new WorkspaceEdit();
        wsEdit.setChanges(Map.of(uri, List.of(edit)));
        action.setEdit(wsEdit);

        return action;
    }

    /**
     * Extracts the parameter name from a diagnostic {@code message} using heuristic patterns.
     *
     * <p>Tries patterns in priority order (single-quoted form first), returning the first match.
     * Returns {@code null} if no pattern matches or if {@code message} is {@code null}.
     *
     * @param message the diagnostic message to parse
     * @return the extracted parameter name, or {@code null} if not determinable
     */
    public static String extractParameterName(final String message) {
        if (message == null) {
            return null;
        }
        // The first pattern that finds anything wins, even if a later pattern would give a better
        // name; "parameter of x" returns "of".
        for (final Pattern pattern : PARAM_PATTERNS) {
            final Matcher m = pattern.matcher(message);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }
}
