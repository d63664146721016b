package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds native (downcall) calls and restricted {@code reinterpret} calls in a method.
 *
 * <p>A downcall handle is a variable or field initialised with
 * {@code linker.downcallHandle(...)}; fields are looked up in the compilation unit of the context.
 * Each {@code invoke}, {@code invokeExact} or {@code invokeWithArguments} on such a handle is a
 * {@link NativeFunctionInfo.NativeCall}, listing the MemorySegment variables passed to native code.
 * Every {@code seg.reinterpret(...)} call gives a warning, because the new bounds are not checked.</p>
 *
 * @see MemorySafetyAnalysisPipeline
 */
public final class NativeFunctionAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(NativeFunctionAnalyzer.class);

    private static final Set<String> INVOKE_METHODS = Set.of("invoke", "invokeExact", "invokeWithArguments");

    /** Calls whose result is a MemorySegment. */
    private static final Set<String> SEGMENT_FACTORIES =
            Set.of("allocate", "allocateFrom", "allocateArray", "asSlice", "reinterpret", "ofArray", "ofAddress");

    /**
     * Analyzes a method for native calls.
     *
     * @param method  the method to analyze
     * @param context the analysis context (its compilation unit supplies handle fields)
     * @return the native calls and reinterpret warnings
     */
    public @NonNull NativeFunctionInfo analyze(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method");
        Objects.requireNonNull(context, "context");
        // Abstract and native methods have no body and yield an empty result.
        if (method.getBody() == null) {
            return NativeFunctionInfo.empty();
        }
        NativeScanner scanner = new NativeScanner();
        CompilationUnitTree unit = context.getCompilationUnit();
        // Fields are collected from the whole unit before the method is walked, so a handle field
        // declared below the method still counts. Without a unit, only handles bound inside the
        // method are found.
        if (unit != null) {
            new FieldHandleCollector(scanner.handles).scan(unit, null);
        }
        // Parameters go first, so MemorySegment parameters are already known as segments when the
        // body uses them.
        scanner.scan(method.getParameters(), null);
        scanner.scan(method.getBody(), null);
        if (!scanner.calls.isEmpty()) {
            LOGGER.debug("Method {}: {} native calls", method.getName(), scanner.calls.size());
        }
        return new NativeFunctionInfo(scanner.calls, scanner.reinterpreted);
    }

    /**
     * Only a direct downcallHandle(...) call counts. A handle copied from another variable is not
     * recognized.
     */
    private static boolean isDowncallHandle(@Nullable ExpressionTree value) {
        return value instanceof MethodInvocationTree call
                && "downcallHandle".equals(MemorySegmentAnalyzer.methodName(call));
    }

    /**
     * Collects fields of the compilation unit that hold downcall handles.
     */
    private static final class FieldHandleCollector extends TreeScanner<Void, Void> {

        private final Set<String> handles;

        FieldHandleCollector(Set<String> handles) {
            this.handles = handles;
        }

        /**
         * Only member fields and nested classes are visited. Local variables inside methods are
         * left to NativeScanner.
         */
        @Override
        public Void visitClass(ClassTree node, Void unused) {
            for (Tree member : node.getMembers()) {
                if (member instanceof VariableTree field && isDowncallHandle(field.getInitializer())) {
                    handles.add(field.getName().toString());
                } else if (member instanceof ClassTree nested) {
                    visitClass(nested, unused);
                }
            }
            return null;
        }
    }

    /**
     * Walks a method body in source order.
     */
    private static final class NativeScanner extends TreeScanner<Void, Void> {

        private final Set<String> handles = new HashSet<>();
        private final Set<String> segments = new HashSet<>();
        private final List<NativeFunctionInfo.NativeCall> calls = new ArrayList<>();
        private final List<String> reinterpreted = new ArrayList<>();

        /**
         * Local and anonymous class bodies are skipped, so their variables and calls are not
         * recorded. Lambdas are still walked.
         */
        @Override
        public Void visitClass(ClassTree node, Void unused) {
            return null;
        }

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            // The initializer is scanned before the name is bound, so calls inside it see the sets
            // as they stood before this declaration.
            super.visitVariable(node, unused);
            String name = node.getName().toString();
            // A declared MemorySegment type marks a segment. Other declarations become segments
            // only when bind sees a segment factory call.
            if (node.getType() != null && MemorySegmentAnalyzer.isTypeNamed(node.getType().toString(), "MemorySegment")) {
                segments.add(name);
            }
            bind(name, node.getInitializer());
            return null;
        }

        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            super.visitAssignment(node, unused);
            // Only plain names are bound, not this.x or array elements. Names are never removed,
            // so reassigning another value keeps an earlier binding.
            if (node.getVariable() instanceof IdentifierTree target) {
                bind(target.getName().toString(), node.getExpression());
            }
            return null;
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            super.visitMethodInvocation(node, unused);
            String method = MemorySegmentAnalyzer.methodName(node);
            ExpressionTree receiver = MemorySegmentAnalyzer.receiverOf(node);
            // The handle must be a plain variable name, and only argument names already known as
            // segments are listed. Inline expressions passed as arguments are left out.
            if (INVOKE_METHODS.contains(method) && receiver instanceof IdentifierTree handle
                    && handles.contains(handle.getName().toString())) {
                List<String> segmentArguments = new ArrayList<>();
                for (ExpressionTree argument : node.getArguments()) {
                    if (argument instanceof IdentifierTree id && segments.contains(id.getName().toString())) {
                        segmentArguments.add(id.getName().toString());
                    }
                }
                calls.add(new NativeFunctionInfo.NativeCall(handle.getName().toString(), segmentArguments));
            } else if ("reinterpret".equals(method) && receiver != null) {
                reinterpreted.add(receiver.toString());
            }
            return null;
        }

        private void bind(String name, @Nullable ExpressionTree value) {
            if (isDowncallHandle(value)) {
                handles.add(name);
            } else if (value instanceof MethodInvocationTree call
                    && SEGMENT_FACTORIES.contains(MemorySegmentAnalyzer.methodName(call))) {
                segments.add(name);
            }
        }
    }
}
