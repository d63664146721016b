package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.DoWhileLoopTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.SynchronizedTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.WhileLoopTree;
import com.sun.source.util.TreeScanner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.lang.model.element.Modifier;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Details the exact regions of code protected by synchronized monitors.
 *
 * <p>Builds monitor region graphs from {@link ConcurrencyPrimitiveInfo}.
 * For each synchronized block, determines which shared field accesses are
 * protected by that monitor. Also detects reentrancy patterns and
 * wait/notify main-loop logic.
 *
 * @see MonitorRegion
 * @see MonitorAnalysisResult
 * @see WaitNotifyAnalysisResult
 */
public final class MonitorAnalyzer {

    /**
     * Analyzes a class to build monitor region graphs.
     *
     * <p>For each {@link ConcurrencyPrimitive.SynchronizedBlock} in the
     * primitive info, finds all {@link FieldAccessRecord}s whose AST nodes
     * are contained within that synchronized block's AST node. Also detects
     * reentrant patterns (synchronized methods calling other synchronized methods
     * on the same monitor) by scanning method bodies for invocations of
     * same-monitor peers.
     *
     * @param classTree      the class AST to analyze
     * @param primitiveInfo  detected concurrency primitives
     * @param fieldAccesses  all recorded field accesses
     * @return monitor analysis result
     */
    public @NonNull MonitorAnalysisResult analyze(
            @NonNull ClassTree classTree,
            @NonNull ConcurrencyPrimitiveInfo primitiveInfo,
            @NonNull List<FieldAccessRecord> fieldAccesses) {
        Objects.requireNonNull(classTree, "classTree must not be null");
        Objects.requireNonNull(primitiveInfo, "primitiveInfo must not be null");
        Objects.requireNonNull(fieldAccesses, "fieldAccesses must not be null");

        // Only SynchronizedBlock primitives matter here; the rest of the primitive list is
        // ignored, so a class with other primitives but no synchronized code still gets the empty
        // result.
        List<ConcurrencyPrimitive.SynchronizedBlock> syncBlocks = primitiveInfo.primitives().stream()
                .filter(p -> p instanceof ConcurrencyPrimitive.SynchronizedBlock)
                .map(p -> (ConcurrencyPrimitive.SynchronizedBlock) p)
                .toList();

        // With no synchronized blocks there is nothing to build, and the empty result is returned
        // before any tree walk.
        if (syncBlocks.isEmpty()) {
            return MonitorAnalysisResult.empty();
        }

        // Build monitor regions with nesting via Tree-walking visitor
        List<MonitorRegion> regions = buildMonitorRegions(syncBlocks, fieldAccesses, classTree);

        // Detect reentrant patterns
        List<MonitorAnalysisResult.ReentrantPattern> reentrantPatterns =
                detectReentrantPatterns(syncBlocks, classTree);

        // Regions come only from blocks that the scanner can match back to a SynchronizedBlock; an
        // unmatched synchronized tree in the class produces no region.
        return new MonitorAnalysisResult(regions, reentrantPatterns, true);
    }

    /**
     * Builds monitor regions with proper nesting detection.
     *
     * <p>Walks the class tree to find nested synchronized blocks and
     * correctly reports inner regions within outer regions. Uses a
     * {@link TreeScanner} that processes both {@link SynchronizedTree}
     * (synchronized blocks) and {@link MethodTree} (synchronized methods)
     * to maintain a nesting stack and build the parent-child hierarchy.
     */
    private @NonNull List<MonitorRegion> buildMonitorRegions(
            @NonNull List<ConcurrencyPrimitive.SynchronizedBlock> syncBlocks,
            @NonNull List<FieldAccessRecord> fieldAccesses,
            @NonNull ClassTree classTree) {

        List<MonitorRegion> regions = new ArrayList<>();
        // The scanner appends only top-level regions to this list; nested regions end up inside
        // their parent's nestedRegions instead.
        RegionBuildingScanner scanner = new RegionBuildingScanner(
                syncBlocks, fieldAccesses, regions);
        scanner.scan(classTree, null);
        return regions;
    }

    /**
     * Detects synchronized methods that call other synchronized methods
     * on the same monitor (reentrancy pattern).
     *
     * <p>For each synchronized method on a class, scans its body for
     * invocations of other methods that are also synchronized on the
     * same monitor (same instance for instance methods, same Class
     * object for static methods).
     */
    private @NonNull List<MonitorAnalysisResult.ReentrantPattern> detectReentrantPatterns(
            @NonNull List<ConcurrencyPrimitive.SynchronizedBlock> syncBlocks,
            @NonNull ClassTree classTree) {

        // Build a set of instance and static synchronized method names for quick lookup
        Set<String> instanceSyncMethods = new java.util.HashSet<>();
        Set<String> staticSyncMethods = new java.util.HashSet<>();
        // Only direct members of this class are read, so synchronized methods of nested or inner
        // classes are never counted as peers.
        for (Tree member : classTree.getMembers()) {
            if (member instanceof MethodTree method
                    && method.getModifiers() != null
                    && method.getModifiers().getFlags().contains(Modifier.SYNCHRONIZED)) {
                String methodName = method.getName().toString();
                // Static and instance synchronized methods lock different monitors (the Class
                // object versus this), so they are kept apart to avoid calls across the two being
                // reported as reentrant.
                if (method.getModifiers().getFlags().contains(Modifier.STATIC)) {
                    staticSyncMethods.add(methodName);
                } else {
                    instanceSyncMethods.add(methodName);
                }
            }
        }

        List<MonitorAnalysisResult.ReentrantPattern> patterns = new ArrayList<>();

        // For each synchronized method, scan its body for calls to other
        // synchronized methods on the same monitor
        for (Tree member : classTree.getMembers()) {
            if (member instanceof MethodTree method
                    && method.getModifiers() != null
                    && method.getModifiers().getFlags().contains(Modifier.SYNCHRONIZED)) {

                String outerMethodName = method.getName().toString();
                boolean isStatic = method.getModifiers().getFlags().contains(Modifier.STATIC);
                // This id follows the same "class_" + simple name and "this" scheme as
                // RegionBuildingScanner, so ids from both places match for a given method.
                String monitorId = isStatic
                        ? "class_" + classTree.getSimpleName().toString()
                        : "this";

                // Choose the set to check based on static/instance (same-monitor rule)
                Set<String> targetSet = isStatic ? staticSyncMethods : instanceSyncMethods;

                // Abstract and native methods have no body and produce no pattern.
                if (method.getBody() != null) {
                    // Scan method body for calls to other sync methods on the same monitor
                    Set<String> calledMethods = collectCalledMethodNames(method.getBody());
                    for (String calledMethod : calledMethods) {
                        // Self-recursion is skipped; only calls to a different same-monitor method
                        // count. Names are matched without parameter types, so any overload of a
                        // synchronized name matches.
                        if (targetSet.contains(calledMethod) && !calledMethod.equals(outerMethodName)) {
                            patterns.add(new MonitorAnalysisResult.ReentrantPattern(
                                    monitorId, outerMethodName, calledMethod));
                        }
                    }
                }
            }
        }

        return patterns;
    }

    /**
     * Collects all method names called (via unqualified or this.-qualified invocations)
     * within a block. Only collects `this.method(...)` and plain `method(...)` calls
     * (same-object calls). Calls to other objects' methods are excluded.
     */
    private @NonNull Set<String> collectCalledMethodNames(@NonNull BlockTree block) {
        Set<String> calledMethods = new java.util.HashSet<>();

        // Use a TreeScanner to visit all MethodInvocationTree nodes in the block
        CalledMethodCollector collector = new CalledMethodCollector(calledMethods);
        // The collector also descends into lambdas and local or anonymous classes in the body, so
        // calls made there are collected as if they were direct calls.
        collector.scan(block, null);

        return calledMethods;
    }

    /**
     * Analyzes wait/notify usage to determine presence of main loop pattern.
     *
     * <p>Scans the class for:
     * <ul>
     *   <li>wait() calls with preceding condition check in while loop (main loop)</li>
     *   <li>Bare wait() calls outside while loops (missing main loop -- hazard)</li>
     *   <li>wait()/notify()/notifyAll() outside synchronized (IllegalMonitorStateException)</li>
     *   <li>notify() where notifyAll() would be safer (wakes one thread arbitrarily)</li>
     * </ul>
     *
     * @param classTree the class AST to analyze
     * @return wait/notify analysis result
     */
    public @NonNull WaitNotifyAnalysisResult analyzeWaitNotify(@NonNull ClassTree classTree) {
        Objects.requireNonNull(classTree, "classTree must not be null");

        // Use a TreeScanner to walk the class and find wait/notify/notifyAll calls
        WaitNotifyScanner scanner = new WaitNotifyScanner();
        scanner.scan(classTree, null);

        return scanner.buildResult();
    }

    // ======================== Inline Visitor Classes ========================

    /**
     * Scanner that builds monitor regions with correct nesting hierarchy.
     * Maintains a stack of active monitor contexts during tree walking.
     * When a synchronized block/method is entered, its monitor is pushed;
     * nested sync blocks become children of the current region.
     */
    private static final class RegionBuildingScanner extends TreeScanner<Void, Void> {
        /**
         * Candidate blocks are matched against AST nodes while the scanner walks; a tree that
         * matches none of them produces no region.
         */
        private final List<ConcurrencyPrimitive.SynchronizedBlock> syncBlocks;
        private final List<FieldAccessRecord> fieldAccesses;
        private final List<MonitorRegion> topLevelRegions;

        // Monitor nesting stack: monitor IDs currently active
        private final Deque<String> monitorStack = new ArrayDeque<>();

        // Region builder stack: regions being built
        private final Deque<RegionBuilder> regionBuilderStack = new ArrayDeque<>();

        // Current class name for static synchronized method monitor ID
        private String currentClassName = "<unknown>";

        RegionBuildingScanner(
                List<ConcurrencyPrimitive.SynchronizedBlock> syncBlocks,
                List<FieldAccessRecord> fieldAccesses,
                List<MonitorRegion> topLevelRegions) {
            this.syncBlocks = syncBlocks;
            this.fieldAccesses = fieldAccesses;
            this.topLevelRegions = topLevelRegions;
        }

        @Override
        public Void visitClass(ClassTree node, Void unused) {
            String previousClassName = currentClassName;
            // The name is saved and restored so that after leaving a nested class, static monitor
            // ids use the outer class name again; for an anonymous class the simple name is empty.
            currentClassName = node.getSimpleName().toString();
            Void result = super.visitClass(node, unused);
            currentClassName = previousClassName;
            return result;
        }

        @Override
        public Void visitMethod(MethodTree node, Void unused) {
            // Check if this method is synchronized
            if (node.getModifiers() != null
                    && node.getModifiers().getFlags().contains(Modifier.SYNCHRONIZED)) {
                boolean isStatic = node.getModifiers().getFlags().contains(Modifier.STATIC);
                String monitorId = isStatic
                        ? "class_" + currentClassName
                        : "this";

                // Find matching sync block by AST node identity
                ConcurrencyPrimitive.SynchronizedBlock matchingSyncBlock =
                        findMatchingSyncBlockForMethod(node);

                if (matchingSyncBlock != null) {
                    // The method body is scanned inside the region, so synchronized blocks within
                    // the method become its nested regions.
                    return processSynchronizedRegion(monitorId, matchingSyncBlock,
                            () -> super.visitMethod(node, unused));
                }
            }
            return super.visitMethod(node, unused);
        }

        @Override
        public Void visitSynchronized(SynchronizedTree node, Void unused) {
            // The source text with outer parentheses removed is the monitor id, so "(lock)" and
            // "lock" give the same id, while this.lock and lock stay distinct.
            String monitorExpr = stripParentheses(node.getExpression().toString());
            String monitorId = monitorExpr;

            // Find matching sync block by AST node identity or monitor expression
            ConcurrencyPrimitive.SynchronizedBlock matchingSyncBlock =
                    findMatchingSyncBlockForBlock(node, monitorExpr);

            if (matchingSyncBlock != null) {
                return processSynchronizedRegion(monitorId, matchingSyncBlock,
                        () -> super.visitSynchronized(node, unused));
            }
            return super.visitSynchronized(node, unused);
        }

        /**
         * Processes a synchronized region (block or method): determines reentrancy,
         * builds the region, and adds it to the appropriate parent.
         */
        private Void processSynchronizedRegion(
                String monitorId,
                ConcurrencyPrimitive.SynchronizedBlock syncBlock,
                java.util.function.Supplier<Void> bodyScan) {

            // Determine if this is a reentrant entry
            boolean isReentrant = monitorStack.contains(monitorId);

            // Push monitor onto stack
            monitorStack.push(monitorId);

            // Create a new region builder to collect nested regions
            RegionBuilder builder = new RegionBuilder(monitorId, syncBlock, isReentrant);
            // Both stacks must be pushed before the body scan so that nested regions attach to
            // this builder and see this monitor as held.
            regionBuilderStack.push(builder);

            // Visit the body (this will find nested sync blocks and field accesses)
            bodyScan.get();

            // Pop both
            regionBuilderStack.pop();
            // Popping happens before the region is attached, so peek() below returns the enclosing
            // builder, not this one.
            monitorStack.pop();

            // Collect protected field accesses (those within this block's AST node)
            List<FieldAccessRecord> protectedAccesses =
                    collectProtectedAccesses(syncBlock, builder.nestedRegions);

            // Build the region
            MonitorRegion region = new MonitorRegion(
                    monitorId, syncBlock, protectedAccesses,
                    builder.nestedRegions, isReentrant);

            // Add to parent or top-level
            if (!regionBuilderStack.isEmpty()) {
                // This region is nested inside the parent
                regionBuilderStack.peek().nestedRegions.add(region);
            } else {
                // Top-level region
                topLevelRegions.add(region);
            }

            return null;
        }

        /**
         * Collects field accesses that are directly within the synchronized block's AST node,
         * but NOT within any nested synchronized block's AST node.
         */
        private List<FieldAccessRecord> collectProtectedAccesses(
                ConcurrencyPrimitive.SynchronizedBlock syncBlock,
                List<MonitorRegion> nestedRegions) {

            // Containment is checked against the SynchronizedBlock's own astNode, not the tree
            // currently being visited; when the match came from the monitor-expression fallback,
            // the two can differ.
            Tree syncAstNode = syncBlock.astNode();

            // Collect the AST nodes of all nested sync blocks
            Set<Tree> nestedAstNodes = new HashSet<>();
            for (MonitorRegion nested : nestedRegions) {
                nestedAstNodes.add(nested.syncBlock().astNode());
            }

            List<FieldAccessRecord> protectedAccessList = new ArrayList<>();
            // Every access is checked against this block, which re-scans the subtree once per
            // access, so the cost grows with the number of accesses times the block size.
            for (FieldAccessRecord access : fieldAccesses) {
                // Check if access is inside this sync block
                if (isContainedIn(access.astNode(), syncAstNode)) {
                    // Check it's NOT inside any nested sync block
                    boolean inNestedBlock = isInAnyNestedRegion(access.astNode(), nestedRegions);
                    if (!inNestedBlock) {
                        protectedAccessList.add(access);
                    }
                }
            }
            return protectedAccessList;
        }

        /**
         * Checks if childNode is physically within the subtree rooted at parentNode.
         */
        private boolean isContainedIn(Tree child, Tree parent) {
            if (child == parent) {
                // A node is not counted as inside itself; only real descendants count.
                return false; // The parent itself is not "contained in" the parent
            }
            // Use a simple approach: scan from parent and look for child
            ContainmentChecker checker = new ContainmentChecker(child);
            checker.scan(parent, null);
            return checker.found;
        }

        /**
         * Checks if a tree node is contained within any nested sync block.
         */
        private boolean isInAnyNestedRegion(Tree node, List<MonitorRegion> nestedRegions) {
            for (MonitorRegion nested : nestedRegions) {
                // Only direct children are checked; deeper descendants lie inside a child's
                // subtree, so that subtree check covers them too.
                if (isContainedIn(node, nested.syncBlock().astNode())) {
                    return true;
                }
            }
            return false;
        }

        private ConcurrencyPrimitive.SynchronizedBlock findMatchingSyncBlockForMethod(MethodTree method) {
            // Match by AST identity
            for (ConcurrencyPrimitive.SynchronizedBlock sb : syncBlocks) {
                // Identity comparison: this needs the same Tree instances that produced the
                // primitives, not equal copies.
                if (sb.isMethod() && sb.astNode() == method) {
                    return sb;
                }
            }
            return null;
        }

        private ConcurrencyPrimitive.SynchronizedBlock findMatchingSyncBlockForBlock(
                SynchronizedTree syncTree, String monitorExpr) {
            // First pass: match by AST identity
            for (ConcurrencyPrimitive.SynchronizedBlock sb : syncBlocks) {
                if (!sb.isMethod() && sb.astNode() == syncTree) {
                    return sb;
                }
            }
            // Second pass: match by monitor expression (for when AST identity doesn't hold)
            for (ConcurrencyPrimitive.SynchronizedBlock sb : syncBlocks) {
                // The fallback returns the first block with the same monitor text, so two blocks
                // on the same expression can both map to one SynchronizedBlock.
                if (!sb.isMethod() && sb.monitorExpression().equals(monitorExpr)) {
                    return sb;
                }
            }
            return null;
        }

        private static String stripParentheses(String str) {
            String result = str.trim();
            // Whole layers of outer parentheses are peeled, so "((a))" becomes "a". An expression
            // like "(a) + (b)" starts and ends with a parenthesis but is not wrapped, and gets
            // truncated to "a) + (b".
            while (result.startsWith("(") && result.endsWith(")")) {
                result = result.substring(1, result.length() - 1).trim();
            }
            return result;
        }
    }

    /**
     * Helper class to build a MonitorRegion with pre-allocated nested region list.
     */
    private static final class RegionBuilder {
        final String monitorId;
        final ConcurrencyPrimitive.SynchronizedBlock syncBlock;
        final boolean isReentrant;
        /**
         * This list is filled by child regions while the body is scanned and then passed to
         * MonitorRegion, which copies it.
         */
        final List<MonitorRegion> nestedRegions = new ArrayList<>();

        RegionBuilder(String monitorId, ConcurrencyPrimitive.SynchronizedBlock syncBlock, boolean isReentrant) {
            this.monitorId = monitorId;
            this.syncBlock = syncBlock;
            this.isReentrant = isReentrant;
        }
    }

    /**
     * Scanner that checks if a target tree node is contained within a subtree.
     */
    private static final class ContainmentChecker extends TreeScanner<Void, Void> {
        private final Tree target;
        boolean found;

        ContainmentChecker(Tree target) {
            this.target = target;
        }

        @Override
        public Void scan(Tree node, Void unused) {
            // The scan stops early once the target is found; identity equality is used, not
            // equals.
            if (found) {
                return null;
            }
            if (node == target) {
                found = true;
                return null;
            }
            return super.scan(node, unused);
        }
    }

    /**
     * Scanner that collects all locally-called method names.
     * Only collects unqualified calls (methodName()) and this.methodName() calls.
     * Cross-object calls like other.methodName() are excluded.
     */
    private static final class CalledMethodCollector extends TreeScanner<Void, Void> {
        private final Set<String> calledMethods;

        CalledMethodCollector(Set<String> calledMethods) {
            this.calledMethods = calledMethods;
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            ExpressionTree methodSelect = node.getMethodSelect();
            // Plain calls are recorded by name text; a call through super or another qualifier is
            // dropped unless the receiver's text is exactly "this".
            if (methodSelect.getKind() == Tree.Kind.IDENTIFIER) {
                // Unqualified call: methodName()
                calledMethods.add(methodSelect.toString());
            }
            if (methodSelect instanceof MemberSelectTree memberSelect) {
                // Qualified call: this.methodName() only
                String receiver = memberSelect.getExpression().toString();
                if ("this".equals(receiver)) {
                    calledMethods.add(memberSelect.getIdentifier().toString());
                }
            }
            return super.visitMethodInvocation(node, unused);
        }
    }

    /**
     * Scanner that collects wait/notify/notifyAll calls with context about
     * their location (inside loops, inside synchronized blocks, etc.).
     */
    private static final class WaitNotifyScanner extends TreeScanner<Void, Void> {
        private final List<WaitNotifyCall> calls = new ArrayList<>();

        // Track whether we're inside a synchronized block
        private boolean inSynchronizedBlock = false;
        private String currentMonitorExpression = null;

        // Track loop nesting for while-guard detection
        private final Deque<Tree> loopStack = new ArrayDeque<>();

        @Override
        public Void visitSynchronized(SynchronizedTree node, Void unused) {
            boolean prevInSync = inSynchronizedBlock;
            String prevMonitor = currentMonitorExpression;
            inSynchronizedBlock = true;
            // Only the text of the innermost monitor is kept. The previous value is restored
            // afterwards, so leaving a nested block brings back the outer monitor.
            currentMonitorExpression = stripParentheses(node.getExpression().toString());
            super.visitSynchronized(node, unused);
            inSynchronizedBlock = prevInSync;
            currentMonitorExpression = prevMonitor;
            return null;
        }

        @Override
        public Void visitMethod(MethodTree node, Void unused) {
            boolean prevInSync = inSynchronizedBlock;
            String prevMonitor = currentMonitorExpression;
            if (node.getModifiers() != null
                    && node.getModifiers().getFlags().contains(Modifier.SYNCHRONIZED)
                    && !node.getModifiers().getFlags().contains(Modifier.STATIC)) {
                inSynchronizedBlock = true;
                currentMonitorExpression = "this";
            }
            super.visitMethod(node, unused);
            inSynchronizedBlock = prevInSync;
            currentMonitorExpression = prevMonitor;
            return null;
        }

        @Override
        public Void visitWhileLoop(WhileLoopTree node, Void unused) {
            loopStack.push(node);
            super.visitWhileLoop(node, unused);
            loopStack.pop();
            return null;
        }

        @Override
        public Void visitDoWhileLoop(DoWhileLoopTree node, Void unused) {
            loopStack.push(node);
            super.visitDoWhileLoop(node, unused);
            loopStack.pop();
            return null;
        }

        @Override
        public Void visitForLoop(ForLoopTree node, Void unused) {
            loopStack.push(node);
            super.visitForLoop(node, unused);
            loopStack.pop();
            return null;
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            ExpressionTree methodSelect = node.getMethodSelect();
            String methodName = null;
            String receiverExpr = null;

            if (methodSelect instanceof MemberSelectTree memberSelect) {
                methodName = memberSelect.getIdentifier().toString();
                receiverExpr = stripParentheses(memberSelect.getExpression().toString());
            } else if (methodSelect.getKind() == Tree.Kind.IDENTIFIER) {
                methodName = methodSelect.toString();
                // An unqualified wait() or notify() is treated as a call on "this".
                receiverExpr = "this";
            }

            if (methodName != null) {
                WaitNotifyCall.Type type = switch (methodName) {
                    case "wait" -> WaitNotifyCall.Type.WAIT;
                    case "notify" -> WaitNotifyCall.Type.NOTIFY;
                    case "notifyAll" -> WaitNotifyCall.Type.NOTIFY_ALL;
                    default -> null;
                };

                if (type != null) {
                    // Any enclosing while, do-while or for loop counts as a guard, even a for loop
                    // or one whose condition is unrelated; enhanced-for loops are not pushed.
                    boolean hasWhileGuard = !loopStack.isEmpty();
                    // Only the innermost monitor is compared, so "this.wait()" inside
                    // synchronized(this) matches, while a plain wait() inside an outer
                    // synchronized(this) wrapped by another block does not. Instance synchronized
                    // methods count as holding "this".
                    boolean isInsideSynchronized = inSynchronizedBlock
                            && receiverExpr != null
                            && receiverExpr.equals(currentMonitorExpression);

                    String monitorExpr = receiverExpr != null ? receiverExpr : "<unknown>";
                    // Any argument makes a wait timed, so both wait(ms) and wait(ms, ns) count.
                    boolean isTimed = type == WaitNotifyCall.Type.WAIT && node.getArguments().size() >= 1;

                    calls.add(new WaitNotifyCall(type, monitorExpr, node,
                            hasWhileGuard, isInsideSynchronized, isTimed));
                }
            }
            return super.visitMethodInvocation(node, unused);
        }

        WaitNotifyAnalysisResult buildResult() {
            if (calls.isEmpty()) {
                return WaitNotifyAnalysisResult.empty();
            }

            List<WaitNotifyCall> waitCalls = calls.stream()
                    .filter(c -> c.type() == WaitNotifyCall.Type.WAIT)
                    .toList();

            boolean hasCorrectWhileGuard = waitCalls.stream()
                    .anyMatch(c -> c.hasWhileGuard() && c.isInsideSynchronized());

            boolean hasBareWait = waitCalls.stream()
                    .anyMatch(c -> !c.hasWhileGuard() && c.isInsideSynchronized());

            boolean hasOutOfSyncWait = waitCalls.stream()
                    .anyMatch(c -> !c.isInsideSynchronized());

            boolean hasNotify = calls.stream()
                    .anyMatch(c -> c.type() == WaitNotifyCall.Type.NOTIFY);

            // The risk flag needs at least two wait calls in the class and at least one notify();
            // notifyAll alone never sets it. The wait calls need not share a monitor.
            boolean hasMultiWaiterNotifyRisk = waitCalls.size() > 1 && hasNotify;

            return new WaitNotifyAnalysisResult(calls, hasCorrectWhileGuard, hasBareWait,
                    hasOutOfSyncWait, hasMultiWaiterNotifyRisk, List.of());
        }

        private static String stripParentheses(String str) {
            String result = str.trim();
            while (result.startsWith("(") && result.endsWith(")")) {
                result = result.substring(1, result.length() - 1).trim();
            }
            return result;
        }
    }
}
