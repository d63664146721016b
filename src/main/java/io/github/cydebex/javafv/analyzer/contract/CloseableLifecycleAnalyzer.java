/*
 * Finds AutoCloseable locals that a method creates with new, and reports leaks and uses after
 * close, in three passes over the body. The first pass collects candidate declarations by name and
 * leaves out try-with-resources variables. The second pass sorts each name into escaped, closed in
 * a finally block, or closed elsewhere, by watching close() calls, arguments, returns, assignments
 * and initializers. The third pass, checkUseAfterClose, walks each block's statements in order.
 * Every pass matches variables by simple name only.
 */
package io.github.cydebex.javafv.analyzer.contract;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.StaticAnalyzer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks {@link AutoCloseable} locals a method allocates with {@code new} and checks they are
 * closed on all paths.
 *
 * <ul>
 *   <li>{@code [RESOURCE_LEAK]}: a resource declared outside try-with-resources is never closed, or
 *       is closed only outside a {@code finally} block (so an exception leaks it). A resource
 *       that escapes (returned, passed to a call or constructor, or assigned elsewhere) is owned
 *       by someone else and is not tracked.</li>
 *   <li>{@code E004}: a resource is used after the statement that closes it, in the same block.</li>
 * </ul>
 * Whether a type is AutoCloseable is decided from attributed types when available, else from
 * the allocated class's simple name. In-memory streams (byte array / string / char array) hold
 * no resource and are ignored.
 */
public final class CloseableLifecycleAnalyzer implements StaticAnalyzer<CloseableLifecycleInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloseableLifecycleAnalyzer.class);

    /**
     * These in-memory types are matched by simple name before any type lookup, so they are never
     * tracked even when attributed types show them as AutoCloseable.
     */
    private static final Set<String> IN_MEMORY = Set.of("ByteArrayInputStream", "ByteArrayOutputStream",
            "StringReader", "StringWriter", "CharArrayReader", "CharArrayWriter");

    /**
     * This is the fallback when no attributed type is available: a simple class name ending in any
     * of these counts as closeable, so BufferedReader counts through 'Reader'.
     */
    private static final List<String> CLOSEABLE_SUFFIXES = List.of("InputStream", "OutputStream", "Reader",
            "Writer", "Socket", "Channel", "Connection", "Scanner", "Formatter", "RandomAccessFile",
            "Executor", "ExecutorService", "Arena");

    @Override
    public @NonNull Class<CloseableLifecycleInfo> getResultType() {
        return CloseableLifecycleInfo.class;
    }

    @Override
    public @NonNull CloseableLifecycleInfo analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        return node instanceof MethodTree method ? analyze(method, context) : CloseableLifecycleInfo.empty();
    }

    /**
     * Checks the lifecycle of the resources a method allocates.
     *
     * @param method  the method
     * @param context the analysis context
     * @return the diagnostics found
     */
    public @NonNull CloseableLifecycleInfo analyze(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");
        if (method.getBody() == null) {
            return CloseableLifecycleInfo.empty();
        }
        String name = method.getName().toString();
        // Entries are keyed by variable name in declaration order, so diagnostics come out in that
        // order. A later declaration with the same name in another scope replaces the earlier
        // entry.
        Map<String, VariableTree> resources = new LinkedHashMap<>();
        Set<VariableTree> tryResources = new HashSet<>();
        CompilationUnitTree cu = context.getCompilationUnit();
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitTry(TryTree node, Void unused) {
                // Resources are recorded before super.visitTry visits them, so visitVariable below
                // already finds them in tryResources and skips them.
                node.getResources().forEach(r -> {
                    if (r instanceof VariableTree v) {
                        tryResources.add(v);
                    }
                });
                return super.visitTry(node, unused);
            }

            @Override
            public Void visitVariable(VariableTree node, Void unused) {
                // Only an initializer that is itself a new expression is tracked. A resource
                // obtained from a factory call, or assigned after a declaration without an
                // initializer, is not.
                if (!tryResources.contains(node) && node.getInitializer() instanceof NewClassTree created
                        && isCloseable(node, created, cu, context)) {
                    resources.put(node.getName().toString(), node);
                }
                return super.visitVariable(node, unused);
            }
        }.scan(method.getBody(), null);
        // When nothing was allocated, the escape pass and the use-after-close check are skipped.
        if (resources.isEmpty()) {
            return CloseableLifecycleInfo.empty();
        }

        Set<String> escaped = new HashSet<>();
        Set<String> closedInFinally = new HashSet<>();
        Set<String> closedElsewhere = new HashSet<>();
        // The Boolean tells whether the node lies inside a finally block. visitTry passes TRUE
        // only into the finally part and passes its own value everywhere else, so a try nested in
        // a finally stays TRUE.
        new TreeScanner<Void, Boolean>() {
            @Override
            public Void visitTry(TryTree node, Boolean inFinally) {
                for (Tree r : node.getResources()) {
                    // An existing variable named as a try-with-resources resource, as in 'try
                    // (in)', is closed by that try and so is recorded as closed in finally.
                    if (r instanceof ExpressionTree e) {
                        escape(e, closedInFinally);
                    }
                }
                scan(node.getResources(), inFinally);
                scan(node.getBlock(), inFinally);
                scan(node.getCatches(), inFinally);
                scan(node.getFinallyBlock(), Boolean.TRUE);
                return null;
            }

            @Override
            public Void visitMethodInvocation(MethodInvocationTree node, Boolean inFinally) {
                String closed = closedVariable(node);
                // A resource that is closed both inside and outside a finally block counts as
                // closed in finally and is not reported.
                if (closed != null && resources.containsKey(closed)) {
                    (Boolean.TRUE.equals(inFinally) ? closedInFinally : closedElsewhere).add(closed);
                }
                // Passing a resource as a bare argument makes it escape. A call made on it, such
                // as r.read(buf), does not, because only the arguments are inspected.
                node.getArguments().forEach(a -> escape(a, escaped));
                return super.visitMethodInvocation(node, inFinally);
            }

            @Override
            public Void visitNewClass(NewClassTree node, Boolean inFinally) {
                node.getArguments().forEach(a -> escape(a, escaped));
                return super.visitNewClass(node, inFinally);
            }

            @Override
            public Void visitReturn(ReturnTree node, Boolean inFinally) {
                escape(node.getExpression(), escaped);
                return super.visitReturn(node, inFinally);
            }

            @Override
            public Void visitAssignment(AssignmentTree node, Boolean inFinally) {
                // Only the right-hand side is inspected: 'field = r' makes r escape, while 'r =
                // other' does not.
                escape(node.getExpression(), escaped);
                return super.visitAssignment(node, inFinally);
            }

            @Override
            public Void visitVariable(VariableTree node, Boolean inFinally) {
                // Tracked declarations are skipped because their initializer is the new
                // expression. Any other declaration initialized with a bare resource name, such as
                // 'InputStream alias = in', makes that resource escape.
                if (!resources.containsValue(node)) {
                    escape(node.getInitializer(), escaped);
                }
                return super.visitVariable(node, inFinally);
            }
        }.scan(method.getBody(), Boolean.FALSE);

        List<AnalysisDiagnostic> diagnostics = new ArrayList<>();
        resources.forEach((var, decl) -> {
            if (escaped.contains(var) || closedInFinally.contains(var)) {
                return;
            }
            // The cast holds because only declarations with a new initializer were put into
            // resources.
            String type = ((NewClassTree) decl.getInitializer()).getIdentifier().toString();
            String problem = closedElsewhere.contains(var)
                    ? "is closed outside a finally block and leaks if an exception is thrown first"
                    : "is never closed";
            diagnostics.add(AnnotationContractAnalyzer.diagnostic(AnalysisDiagnostic.Severity.ERROR,
                    "[RESOURCE_LEAK] '" + var + "' (" + type + ") in '" + name + "' " + problem
                            + "; use try-with-resources", decl, context));
        });
        checkUseAfterClose(method, resources.keySet(), name, context, diagnostics);
        LOGGER.debug("Closeable lifecycle of '{}': {} resources, {} diagnostics",
                name, resources.size(), diagnostics.size());
        return new CloseableLifecycleInfo(diagnostics);
    }

    private static boolean isCloseable(VariableTree variable, NewClassTree created, CompilationUnitTree cu,
                                       AnalysisContext context) {
        String simple = created.getIdentifier().toString();
        // Type arguments are cut off and then the package, so 'java.util.zip.GZIPInputStream'
        // becomes 'GZIPInputStream' and 'Foo<>' becomes 'Foo'.
        simple = simple.replaceAll("<.*>", "");
        simple = simple.substring(simple.lastIndexOf('.') + 1);
        if (IN_MEMORY.contains(simple)) {
            return false;
        }
        TreePath path = cu != null ? TreePath.getPath(cu, variable) : null;
        // This is the type attributed to the variable's declaration. It is null without a
        // compilation unit or attributed trees, and the suffix list then decides.
        TypeMirror type = path != null ? context.getTrees().getTypeMirror(path) : null;
        TypeElement closeable = context.getElements().getTypeElement("java.lang.AutoCloseable");
        if (type != null && type.getKind() == TypeKind.DECLARED && closeable != null) {
            // Erasure drops type arguments before the assignability test against AutoCloseable.
            return context.getTypes().isAssignable(context.getTypes().erasure(type), closeable.asType());
        }
        return CLOSEABLE_SUFFIXES.stream().anyMatch(simple::endsWith);
    }

    /** {@code v} for a call {@code v.close()}, else null. */
    private static String closedVariable(MethodInvocationTree call) {
        // Only a no-argument v.close() or (v).close() matches. this.v.close(), or close() on a
        // call result, gives null.
        return call.getMethodSelect() instanceof MemberSelectTree ms
                && "close".contentEquals(ms.getIdentifier()) && call.getArguments().isEmpty()
                && AnnotationContractAnalyzer.stripParens(ms.getExpression()) instanceof IdentifierTree id
                ? id.getName().toString() : null;
    }

    /**
     * Only a bare name, optionally parenthesized, is recorded. An expression such as r.field does
     * not make r escape.
     */
    private static void escape(ExpressionTree expression, Set<String> escaped) {
        if (AnnotationContractAnalyzer.stripParens(expression) instanceof IdentifierTree id) {
            escaped.add(id.getName().toString());
        }
    }

    /** Uses of a resource in statements after the one that closes it, in the same block. */
    private static void checkUseAfterClose(MethodTree method, Set<String> resources, String name,
                                           AnalysisContext context, List<AnalysisDiagnostic> out) {
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitBlock(BlockTree block, Void unused) {
                // Each block starts with its own empty closed set, so a close inside a nested
                // block does not affect the statements after that block.
                Set<String> closed = new HashSet<>();
                for (StatementTree statement : block.getStatements()) {
                    // Uses are checked before the statement's own close is recorded, so the
                    // closing statement itself is never reported.
                    for (String var : closed) {
                        Tree use = firstUse(statement, var);
                        if (use != null) {
                            out.add(AnnotationContractAnalyzer.diagnostic(AnalysisDiagnostic.Severity.ERROR,
                                    "E004: '" + var + "' is used after close() in '" + name + "'", use, context));
                        }
                    }
                    // Only a close() that forms a whole expression statement of this block marks
                    // the variable closed. A close inside an if or a loop does not.
                    if (statement instanceof ExpressionStatementTree es
                            && es.getExpression() instanceof MethodInvocationTree call) {
                        String var = closedVariable(call);
                        if (var != null && resources.contains(var)) {
                            closed.add(var);
                        }
                    }
                }
                // Nested blocks are scanned afterwards with their own sets. Statements holding
                // those blocks were already searched for uses of variables closed earlier in this
                // block.
                return super.visitBlock(block, unused);
            }
        }.scan(method.getBody(), null);
    }

    private static Tree firstUse(Tree statement, String var) {
        // A one-element array serves as a writable holder, because the anonymous scanner cannot
        // assign a captured local.
        Tree[] found = new Tree[1];
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitMemberSelect(MemberSelectTree node, Void unused) {
                // A use is a member access on the variable other than close, so a repeated close()
                // or passing the variable as a plain argument is not reported. Only the first
                // match is kept.
                if (found[0] == null && AnnotationContractAnalyzer.stripParens(node.getExpression())
                        instanceof IdentifierTree id && id.getName().contentEquals(var)
                        && !"close".contentEquals(node.getIdentifier())) {
                    found[0] = node;
                }
                return super.visitMemberSelect(node, unused);
            }
        }.scan(statement, null);
        return found[0];
    }
}
