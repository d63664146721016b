package io.github.cydebex.javafv.lsp.codeaction;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;

/**
 * Produces a {@link CodeAction} that adds a {@code @GuardedBy("lockExpr")} annotation.
 *
 * <p>The resulting {@link org.eclipse.lsp4j.WorkspaceEdit} contains two {@link TextEdit}s:
 * <ol>
 *   <li>An import insertion for {@code javax.annotation.concurrent.GuardedBy}.</li>
 *   <li>An annotation insertion on the field declaration line of the {@link Diagnostic}.</li>
 * </ol>
 *
 * <p>This class is stateless. All state flows through the method arguments.
 */
public final class GuardedByAnnotationAction {

    /** Import line inserted at line 1 of the document. */
    private static final String IMPORT_LINE =
            "import javax.annotation.concurrent.GuardedBy;\n";

    private GuardedByAnnotationAction() {
        // utility class — no instances
    }

    /**
     * Creates a {@link CodeAction} that inserts {@code @GuardedBy("lockExpression")} above the
     * field declaration referenced by {@code diag}.
     *
     * @param params         the original code action request parameters (provides the document URI)
     * @param diag           the diagnostic that triggered this action
     * @param lockExpression the lock expression to embed in the annotation (e.g., {@code "this"})
     * @return a non-null {@link CodeAction} wrapping the workspace edit
     * @throws NullPointerException if any argument is {@code null}
     */
    public static CodeAction createAction(
            final CodeActionParams params,
            final Diagnostic diag,
            final String lockExpression) {

        Objects.requireNonNull(params, "params must not be null");
        Objects.requireNonNull(diag, "diag must not be null");
        Objects.requireNonNull(lockExpression, "lockExpression must not be null");

        final String uri = params.getTextDocument().getUri();

        final CodeAction action = new CodeAction();
        action.setTitle("Add @GuardedBy(\"" + lockExpression + "\")");
        action.setKind(CodeActionKind.QuickFix);
        action.setDiagnostics(List.of(diag));

        // The import is always inserted at line 1, column 0.
        final TextEdit importEdit = new TextEdit(
                new Range(new Position(1, 0), new Position(1, 0)),
                IMPORT_LINE);

        // The annotation goes at column 0 of the diagnostic's start line, pushing that line down,
        // so the diagnostic must start on the field declaration itself.
        final int fieldLine = diag.getRange().getStart().getLine();
        final TextEdit annotationEdit = new TextEdit(
                new Range(new Position(fieldLine, 0), new Position(fieldLine, 0)),
                "    @GuardedBy(\"" + lockExpression + "\")\n");

        final WorkspaceEdit edit = new WorkspaceEdit();
        // Both edits share the same document; Map.of rejects a null uri with a
        // NullPointerException.
        edit.setChanges(Map.of(uri, List.of(importEdit, annotationEdit)));
        action.setEdit(edit);

        return action;
    }
}
