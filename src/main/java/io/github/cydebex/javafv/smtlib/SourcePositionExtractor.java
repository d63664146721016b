package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.LineMap;
import com.sun.source.tree.Tree;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.Trees;

import javax.tools.Diagnostic;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Extracts the 1-based source position of a tree node for traceability of SMT-LIB assertions.
 *
 * <p>{@link #extract} never returns null: when no position can be found it returns
 * {@link SmtLibContext.SourceLocation#unknown(String)} (line and column -1).
 */
public final class SourcePositionExtractor {

    /** File name used when the compilation unit is unknown. */
    private static final String UNKNOWN_FILE = "<unknown>";

    private SourcePositionExtractor() {
        // utility class
    }

    /**
     * Returns the start position of {@code tree}.
     *
     * @param tree the node
     * @param trees the javac tree utilities
     * @param cu the compilation unit holding the node, or null if unknown
     * @return the location, or an unknown location (line -1) if none can be determined
     */
    public static SmtLibContext.@NonNull SourceLocation extract(@NonNull final Tree tree,
                                                                @NonNull final Trees trees,
                                                                @Nullable final CompilationUnitTree cu) {
        // Without a compilation unit there is neither a file name nor a line map, so even the file
        // stays unknown.
        if (cu == null) {
            return SmtLibContext.SourceLocation.unknown(UNKNOWN_FILE);
        }
        final String fileName = cu.getSourceFile() != null
            ? cu.getSourceFile().getName()
            : UNKNOWN_FILE;
        final LineMap lineMap = cu.getLineMap();
        // A null tree, trees or line map still gives an unknown location, but one that carries the
        // real file name.
        if (tree == null || trees == null || lineMap == null) {
            return SmtLibContext.SourceLocation.unknown(fileName);
        }
        final SourcePositions positions = trees.getSourcePositions();
        final long start = positions.getStartPosition(cu, tree);
        // Diagnostic.NOPOS is -1; the extra check also turns any other negative offset into an
        // unknown location.
        if (start == Diagnostic.NOPOS || start < 0) {
            return SmtLibContext.SourceLocation.unknown(fileName);
        }
        try {
            final long line = lineMap.getLineNumber(start);
            final long column = lineMap.getColumnNumber(start);
            // LineMap returns long values. Anything below 1 or above the int range is reported as
            // unknown, so the cast below never truncates.
            if (line < 1 || column < 1 || line > Integer.MAX_VALUE || column > Integer.MAX_VALUE) {
                return SmtLibContext.SourceLocation.unknown(fileName);
            }
            return new SmtLibContext.SourceLocation((int) line, (int) column, fileName);
        } catch (IndexOutOfBoundsException e) {
            // The position lies outside this unit's text (the tree belongs to another unit).
            return SmtLibContext.SourceLocation.unknown(fileName);
        }
    }
}
