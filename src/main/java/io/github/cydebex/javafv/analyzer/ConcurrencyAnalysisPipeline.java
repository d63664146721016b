package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the per-method concurrency analyses of the plug-in: virtual-thread pinning
 * ({@link VirtualThreadAnalyzer}), structured concurrency ({@link StructuredConcurrencyAnalyzer})
 * and scoped values ({@link ScopedValueAnalyzer}).
 *
 * <p>{@link VirtualThreadAnalyzer} treats a lambda as a virtual-thread scope, so it is run on
 * each lambda that the method hands to a virtual thread: {@code Thread.startVirtualThread(r)},
 * {@code Thread.ofVirtual()...start(r)/unstarted(r)}, and {@code submit}/{@code execute} on
 * {@code Executors.newVirtualThreadPerTaskExecutor()} or a local variable holding one. Their
 * pinning risks are merged into one {@link VirtualThreadInfo}.</p>
 */
public final class ConcurrencyAnalysisPipeline {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConcurrencyAnalysisPipeline.class);

    /**
     * One analyzer of each kind serves every analyze call on this pipeline.
     */
    private final VirtualThreadAnalyzer virtualThreadAnalyzer = new VirtualThreadAnalyzer();
    private final StructuredConcurrencyAnalyzer structuredConcurrencyAnalyzer = new StructuredConcurrencyAnalyzer();
    private final ScopedValueAnalyzer scopedValueAnalyzer = new ScopedValueAnalyzer();

    /**
     * Combined concurrency results for one method.
     *
     * @param vtInfo virtual-thread scope and pinning risks
     * @param scInfo structured concurrency scope, forks and join
     * @param svInfo scoped value bindings and violations
     */
    public record ConcurrencyAnalysisResult(
            @NonNull VirtualThreadInfo vtInfo,
            @NonNull StructuredConcurrencyInfo scInfo,
            @NonNull ScopedValueInfo svInfo
    ) {

        /**
         * Compact constructor with null checks.
         */
        public ConcurrencyAnalysisResult {
            Objects.requireNonNull(vtInfo, "vtInfo");
            Objects.requireNonNull(scInfo, "scInfo");
            Objects.requireNonNull(svInfo, "svInfo");
        }

        /**
         * Tells whether the method uses any of the analyzed concurrency features.
         *
         * @return true when a virtual-thread scope, a structured scope or a scoped value was found
         */
        public boolean hasConcurrencyFeatures() {
            return vtInfo.inVirtualThreadScope() || !scInfo.isEmpty() || !svInfo.isEmpty();
        }
    }

    /**
     * Analyzes one method.
     *
     * @param method  the method
     * @param context the analysis context
     * @return the combined results
     */
    public @NonNull ConcurrencyAnalysisResult analyze(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method");
        Objects.requireNonNull(context, "context");

        // A method without a body, such as an abstract or native one, keeps this default and gets
        // no virtual-thread scan.
        VirtualThreadInfo vtInfo = VirtualThreadInfo.notInScope();
        if (method.getBody() != null) {
            VirtualThreadTaskFinder finder = new VirtualThreadTaskFinder();
            finder.scan(method.getBody(), null);
            List<PinningRisk> risks = new ArrayList<>();
            // Each task is analyzed on its own, and risks are concatenated in the order the tasks
            // were found.
            for (LambdaExpressionTree task : finder.tasks) {
                risks.addAll(virtualThreadAnalyzer.analyze(task, context).risks());
            }
            // Finding one task is enough to mark the scope. A task with no risks still gives an
            // in-scope result with an empty risk list.
            if (!finder.tasks.isEmpty()) {
                vtInfo = VirtualThreadInfo.withRisks(risks);
            }
        }
        // The structured and scoped-value analyses get the method itself, so they run even when
        // there is no body.
        StructuredConcurrencyInfo scInfo = structuredConcurrencyAnalyzer.analyze(method, context);
        ScopedValueInfo svInfo = scopedValueAnalyzer.analyze(method, context);

        ConcurrencyAnalysisResult result = new ConcurrencyAnalysisResult(vtInfo, scInfo, svInfo);
        LOGGER.debug("Concurrency analysis of {}: virtualThreads={}, pinningRisks={}, structured={}, scopedValues={}",
                method.getName(), vtInfo.inVirtualThreadScope(), vtInfo.risks().size(),
                !scInfo.isEmpty(), !svInfo.isEmpty());
        return result;
    }

    /**
     * Collects the lambdas a method body runs on virtual threads.
     */
    private static final class VirtualThreadTaskFinder extends TreeScanner<Void, Void> {

        private final List<LambdaExpressionTree> tasks = new ArrayList<>();
        private final Set<String> virtualExecutors = new HashSet<>();

        @Override
        public Void visitClass(ClassTree node, Void unused) {
            // Lambdas inside local or anonymous classes are not collected. Nested lambdas are
            // still entered.
            return null;
        }

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            // A name is recorded only when the initializer is the factory call itself; a null
            // initializer fails the instanceof check. Names are plain text shared across the whole
            // body, and none is ever removed.
            if (isVirtualExecutorFactory(node.getInitializer())) {
                virtualExecutors.add(node.getName().toString());
            }
            // super scans the initializer, so a lambda passed to a virtual thread inside it is
            // still found.
            return super.visitVariable(node, unused);
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            // Only a lambda literal in the first argument counts; method references or variables
            // holding a Runnable are not collected.
            if (startsVirtualThread(node) && !node.getArguments().isEmpty()
                    && node.getArguments().get(0) instanceof LambdaExpressionTree lambda) {
                tasks.add(lambda);
            }
            // The scan continues into the arguments, so calls nested in them are checked too.
            return super.visitMethodInvocation(node, unused);
        }

        private boolean startsVirtualThread(MethodInvocationTree call) {
            if (!(call.getMethodSelect() instanceof MemberSelectTree select)) {
                return false;
            }
            ExpressionTree receiver = select.getExpression();
            // Receivers are compared as source text, e.g. java.lang.Thread.startVirtualThread(r)
            // matches through endsWith(".Thread").
            String receiverText = receiver.toString();
            return switch (select.getIdentifier().toString()) {
                case "startVirtualThread" -> receiverText.equals("Thread") || receiverText.endsWith(".Thread");
                // Matches the builder chain anywhere in the receiver, e.g.
                // Thread.ofVirtual().name("w").start(r).
                case "start", "unstarted" -> receiverText.contains("ofVirtual()");
                case "submit", "execute" -> isVirtualExecutorFactory(receiver)
                        || (receiver instanceof IdentifierTree id && virtualExecutors.contains(id.getName().toString()));
                default -> false;
            };
        }

        private static boolean isVirtualExecutorFactory(ExpressionTree expression) {
            // Matches on the method name alone, whatever the receiver.
            return expression instanceof MethodInvocationTree call
                    && call.getMethodSelect() instanceof MemberSelectTree select
                    && "newVirtualThreadPerTaskExecutor".equals(select.getIdentifier().toString());
        }
    }
}
