package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Scans a compilation unit AST and detects all {@link ThreadLifecycleEvent} instances.
 *
 * <p>Detection logic:
 * <ul>
 *   <li>{@link ThreadLifecycleEvent.ThreadStart}: {@code MethodInvocationTree} where
 *       {@code methodSelect.getIdentifier().equals("start")} and the receiver
 *       (via {@code getExpression()}) is resolvable to a variable whose declared type
 *       contains {@code "Thread"}, OR is a {@code new} expression of a class whose name
 *       contains {@code "Thread"}.
 *   <li>{@link ThreadLifecycleEvent.ThreadJoin}: {@code MethodInvocationTree} where
 *       {@code methodSelect.getIdentifier().equals("join")} and the receiver matches the
 *       same heuristic.
 * </ul>
 *
 * <p>The detector operates purely on raw {@code com.sun.source} AST trees. Type resolution is
 * heuristic: a method is assumed to operate on a {@code Thread} if the receiver expression
 * string matches a known thread variable (recorded during the variable declaration scan) or is
 * a construction of a class whose name contains "Thread".
 *
 * <p>Not thread-safe: the detector keeps a variable-type map that is reset on each call to
 * {@link #detect}.
 *
 * @see ThreadLifecycleEvent
 */
public final class ThreadLifecycleDetector extends TreeScanner<Void, List<ThreadLifecycleEvent>> {

    /**
     * Matching is by substring, so "Thread" alone already covers "java.lang.Thread" and also
     * matches names like ThreadLocal or MyThreadPool.
     */
    private static final Set<String> THREAD_TYPE_FRAGMENTS = Set.of("Thread", "java.lang.Thread");

    // Declared variables: varName -> typeName
    private final Map<String, String> variableTypeMap = new HashMap<>();

    /**
     * Detects all {@link ThreadLifecycleEvent} instances in the given compilation unit.
     *
     * @param compilationUnit the root AST node of the file to scan; must not be null
     * @return an immutable list of detected thread lifecycle events; empty if none found
     * @throws NullPointerException if compilationUnit is null
     */
    public @NonNull List<ThreadLifecycleEvent> detect(@NonNull CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");
        // Cleared per call so names from a previous file do not classify receivers in this one; a
        // shared instance must not be used concurrently.
        variableTypeMap.clear();
        List<ThreadLifecycleEvent> events = new ArrayList<>();
        scan(compilationUnit, events);
        return List.copyOf(events);
    }

    // ========== Visitor overrides ==========

    @Override
    public Void visitVariable(VariableTree node, List<ThreadLifecycleEvent> events) {
        // Track variable declarations: "Thread t" or "MyThread helper"
        if (node.getType() != null) {
            String varName = node.getName().toString();
            String typeName = node.getType().toString();
            // Keyed by simple name across the whole file, so a later declaration with the same
            // name in another scope overwrites the earlier type.
            variableTypeMap.put(varName, typeName);
        }
        return super.visitVariable(node, events);
    }

    @Override
    public Void visitMethodInvocation(MethodInvocationTree node, List<ThreadLifecycleEvent> events) {
        ExpressionTree methodSelect = node.getMethodSelect();

        if (methodSelect instanceof MemberSelectTree memberSelect) {
            String methodName = memberSelect.getIdentifier().toString();
            ExpressionTree receiverExpr = memberSelect.getExpression();
            // Receiver text is the lookup key, so t.start() matches the map while this.t.start()
            // does not find "t".
            String receiverStr = receiverExpr.toString();

            if ("start".equals(methodName) && isThreadType(receiverExpr, receiverStr)) {
                events.add(new ThreadLifecycleEvent.ThreadStart(node, SourceLocation.UNKNOWN, receiverStr));
            } else if ("join".equals(methodName) && isThreadType(receiverExpr, receiverStr)) {
                events.add(new ThreadLifecycleEvent.ThreadJoin(node, SourceLocation.UNKNOWN, receiverStr));
            }
        }

        // Super is always called so nested invocations, such as a start() inside an argument, are
        // also detected.
        return super.visitMethodInvocation(node, events);
    }

    // ========== Helpers ==========

    /**
     * Heuristically determines whether the receiver of a {@code .start()} / {@code .join()}
     * call is a Thread object.
     */
    private boolean isThreadType(ExpressionTree receiverExpr, String receiverStr) {
        // Case 1: receiver is a simple identifier (variable)
        // Check the variable type recorded during visitVariable
        String declaredType = variableTypeMap.get(receiverStr);
        // A known variable decides the answer outright, even if its type is not thread-like, so
        // later cases are skipped.
        if (declaredType != null) {
            return isThreadTypeName(declaredType);
        }

        // Case 2: receiver is a NewClassTree -- "new Thread(...).start()"
        if (receiverExpr instanceof NewClassTree newClass) {
            // Uses the identifier text as written, so a qualified name like java.lang.Thread still
            // contains "Thread".
            String typeName = newClass.getIdentifier().toString();
            return isThreadTypeName(typeName);
        }

        // Case 3: receiver text looks like "new Thread(...)"
        // (for inline chained calls like new Thread(r).start())
        if (receiverStr.startsWith("new ")) {
            // e.g. "new Thread(r)" -> type name is "Thread"
            String afterNew = receiverStr.substring(4).trim();
            int parenIdx = afterNew.indexOf('(');
            // Requires at least one character before the parenthesis; a string with no parenthesis
            // falls through to false.
            if (parenIdx > 0) {
                String typeName = afterNew.substring(0, parenIdx).trim();
                return isThreadTypeName(typeName);
            }
        }

        return false;
    }

    private boolean isThreadTypeName(String typeName) {
        for (String fragment : THREAD_TYPE_FRAGMENTS) {
            if (typeName.contains(fragment)) {
                return true;
            }
        }
        return false;
    }
}
