package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks {@code Arena} lifetimes in a method and reports uses after close (temporal safety).
 *
 * <p>The method body is walked in source order. An arena is created by {@code Arena.ofConfined()},
 * {@code ofShared()}, {@code ofAuto()} or {@code global()}; segments allocated from it (and slices
 * of those segments) belong to it. A confined or shared arena is closed by an explicit
 * {@code arena.close()} or at the end of the try-with-resources block that declares it. Any later
 * mention of one of its segments, or of the arena itself, is a {@link UseAfterCloseViolation}.</p>
 *
 * <p>The order is textual: a close inside a branch counts as a close for all code after it
 * (such a use fails on the path where the branch ran), and a close late in a loop body is not
 * seen by the start of the next iteration. Each variable is reported once.</p>
 *
 * @see MemorySafetyAnalysisPipeline
 */
public final class ArenaLifecycleAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArenaLifecycleAnalyzer.class);

    /** Segment methods whose result lives in the same arena as the receiver. */
    private static final Set<String> SAME_ARENA_METHODS = Set.of("asSlice", "asReadOnly");

    /**
     * Analyzes arena lifetimes in a method.
     *
     * @param method  the method to analyze
     * @param context the analysis context
     * @return the arenas created and the use-after-close violations
     */
    public @NonNull ArenaLifecycleInfo analyze(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method");
        Objects.requireNonNull(context, "context");
        // Abstract and native methods have no body and produce no arenas.
        if (method.getBody() == null) {
            return ArenaLifecycleInfo.empty();
        }
        // A fresh scanner per call keeps state from leaking between methods.
        LifecycleScanner scanner = new LifecycleScanner();
        scanner.scan(method.getBody(), null);
        if (!scanner.violations.isEmpty()) {
            LOGGER.debug("Method {}: {} use-after-close violations", method.getName(), scanner.violations.size());
        }
        return new ArenaLifecycleInfo(scanner.arenas, scanner.violations);
    }

    /**
     * Walks a method body in source order, tracking which arenas are closed.
     */
    private static final class LifecycleScanner extends TreeScanner<Void, Void> {

        private final List<ArenaLifecycleInfo.ArenaDeclaration> arenas = new ArrayList<>();
        private final List<UseAfterCloseViolation> violations = new ArrayList<>();

        /**
         * All four maps and sets are keyed by simple variable names. Same-named variables in
         * different scopes share one entry. owners maps a segment variable to its arena variable.
         */
        private final Map<String, ArenaType> arenaTypes = new HashMap<>();
        private final Map<String, String> owners = new HashMap<>();
        private final Set<String> closed = new HashSet<>();
        private final Set<String> reported = new HashSet<>();

        @Override
        public Void visitClass(ClassTree node, Void unused) {
            // Local and anonymous classes are analyzed as methods of their own.
            return null;
        }

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            // The initializer is scanned before the name is bound. "var t = seg.asSlice(0)" after
            // a close reports seg, and t becomes owned by the closed arena.
            scan(node.getInitializer(), unused);
            bind(node.getName().toString(), node.getInitializer());
            return null;
        }

        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            if (node.getVariable() instanceof IdentifierTree target) {
                // The assigned variable is written, not used, so only the value is scanned.
                scan(node.getExpression(), unused);
                bind(target.getName().toString(), node.getExpression());
                return null;
            }
            return super.visitAssignment(node, unused);
        }

        @Override
        public Void visitTry(TryTree node, Void unused) {
            scan(node.getResources(), unused);
            scan(node.getBlock(), unused);
            // Resources are closed when the block ends, before catch and finally run.
            for (Tree resource : node.getResources()) {
                // Only declared resources and plain variable names are tracked. Other resource
                // expressions are never marked closed.
                String name = resource instanceof VariableTree variable ? variable.getName().toString()
                        : resource instanceof IdentifierTree id ? id.getName().toString() : null;
                if (name != null) {
                    close(name);
                }
            }
            scan(node.getCatches(), unused);
            scan(node.getFinallyBlock(), unused);
            return null;
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            // The receiver is scanned first, so closing an arena twice counts as a use after close.
            super.visitMethodInvocation(node, unused);
            if ("close".equals(MemorySegmentAnalyzer.methodName(node))
                    && node.getArguments().isEmpty()
                    && MemorySegmentAnalyzer.receiverOf(node) instanceof IdentifierTree receiver) {
                close(receiver.getName().toString());
            }
            return null;
        }

        @Override
        public Void visitIdentifier(IdentifierTree node, Void unused) {
            String name = node.getName().toString();
            // A segment's owner is checked first. Otherwise the name counts only if it is itself
            // an arena.
            String arena = owners.containsKey(name) ? owners.get(name) : arenaTypes.containsKey(name) ? name : null;
            // reported.add is false on repeats, so each name is reported once until it is bound
            // again.
            if (arena != null && closed.contains(arena) && reported.add(name)) {
                violations.add(new UseAfterCloseViolation(name, arena, arenaTypes.get(arena)));
            }
            return null;
        }

        private void close(String arena) {
            ArenaType type = arenaTypes.get(arena);
            // close() on AUTO or GLOBAL throws instead of ending the lifetime, so those arenas are
            // never marked closed.
            if (type != null && type.isClosable()) {
                closed.add(arena);
            }
        }

        private void bind(String name, @Nullable ExpressionTree value) {
            // Rebinding a name drops its old owner. After "seg = other", seg follows only what
            // other is tied to.
            owners.remove(name);
            ArenaType type = MemorySegmentAnalyzer.arenaTypeOf(value);
            if (type != null) {
                arenaTypes.put(name, type);
                // A new arena under an old name starts open, and it can be reported again.
                closed.remove(name);
                reported.remove(name);
                arenas.add(new ArenaLifecycleInfo.ArenaDeclaration(name, type));
                return;
            }
            String owner = ownerOf(value);
            if (owner != null) {
                owners.put(name, owner);
                reported.remove(name);
            }
        }

        /**
         * Returns the arena that owns the segment an expression evaluates to.
         */
        private @Nullable String ownerOf(@Nullable ExpressionTree value) {
            if (value instanceof IdentifierTree id) {
                // An alias of a tracked segment shares its arena.
                return owners.get(id.getName().toString());
            }
            if (!(value instanceof MethodInvocationTree call)
                    || !(MemorySegmentAnalyzer.receiverOf(call) instanceof IdentifierTree receiver)) {
                return null;
            }
            String method = MemorySegmentAnalyzer.methodName(call);
            String receiverName = receiver.getName().toString();
            // Allocation counts only when the receiver is a tracked arena variable.
            if (MemorySegmentAnalyzer.ALLOCATION_METHODS.contains(method) && arenaTypes.containsKey(receiverName)) {
                return receiverName;
            }
            if (SAME_ARENA_METHODS.contains(method)) {
                // A slice of an untracked segment yields null, so it is not tracked either.
                return owners.get(receiverName);
            }
            return null;
        }
    }
}
