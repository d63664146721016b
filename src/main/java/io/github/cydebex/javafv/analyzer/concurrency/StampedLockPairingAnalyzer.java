/*
 * Pairs StampedLock stamps with their releases and finds fields read inside optimistic-read
 * windows. analyze first gathers the lock names and the class's field names, then runs a fresh
 * MethodScanner over each method body. The scanner keys regions by stamp variable. Acquisitions in
 * initializers or plain assignments open regions. One-argument calls on a lock that pass a tracked
 * stamp are checked against the stamp's mode. Field reads go to every region whose optimistic
 * window is still open, until validate closes it. All scanners append to one shared violations
 * list, and each method's regions are collected after its whole body has been scanned.
 */
package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ties each {@link java.util.concurrent.locks.StampedLock} stamp variable to the calls that use
 * it and reports stamp mismatches.
 *
 * <p>{@link ConcurrencyPrimitive.LockAction} cannot express the StampedLock modes, so the class is
 * scanned directly, method by method in source order:
 * <ul>
 *   <li>{@code s = sl.writeLock()/readLock()/tryWriteLock()/tryReadLock()/tryOptimisticRead()}
 *       and {@code s = sl.tryConvertToWriteLock(t)} open a region for stamp {@code s};</li>
 *   <li>{@code sl.unlockRead(s)} on a write stamp, {@code sl.unlockWrite(s)} on a read stamp, and
 *       any unlock of an optimistic stamp are mismatches (they throw
 *       {@code IllegalMonitorStateException});</li>
 *   <li>fields read between {@code tryOptimisticRead()} and {@code sl.validate(s)} are recorded
 *       as havoced reads (their values may be stale).</li>
 * </ul>
 */
public final class StampedLockPairingAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(StampedLockPairingAnalyzer.class);

    /**
     * Analyzes the StampedLock usage of a class.
     *
     * @param classTree     the class to scan
     * @param primitiveInfo primitives of the class (its STAMPED_LOCK operations name lock receivers)
     * @return regions and mismatch descriptions
     */
    public @NonNull StampedLockPairingResult analyze(
            @NonNull ClassTree classTree, @NonNull ConcurrencyPrimitiveInfo primitiveInfo) {
        Objects.requireNonNull(classTree, "classTree must not be null");
        Objects.requireNonNull(primitiveInfo, "primitiveInfo must not be null");

        // Lock names are kept in the normalized form that lockOf produces, so the lookups during
        // scanning compare equal. Fields are only the variable members declared directly in this
        // class.
        Set<String> stampedLocks = new HashSet<>();
        Set<String> fields = new HashSet<>();
        for (Tree member : classTree.getMembers()) {
            if (member instanceof VariableTree field) {
                fields.add(field.getName().toString());
            }
        }
        // The match is a substring test on the declared type text, so any type name containing
        // StampedLock counts as a lock.
        ConcurrencyPrimitiveDetector.declaredTypes(classTree).forEach((name, type) -> {
            if (type.contains("StampedLock")) {
                stampedLocks.add(name);
            }
        });
        for (ConcurrencyPrimitive p : primitiveInfo.primitives()) {
            if (p instanceof ConcurrencyPrimitive.LockOperation op
                    && op.lockType() == ConcurrencyPrimitive.LockType.STAMPED_LOCK) {
                stampedLocks.add(LocksetAnalyzer.normalizeLockId(op.lockExpression()));
            }
        }
        // Without any known lock, no method body is scanned at all.
        if (stampedLocks.isEmpty()) {
            return new StampedLockPairingResult(List.of(), List.of());
        }

        List<StampedLockRegion> regions = new ArrayList<>();
        List<String> violations = new ArrayList<>();
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitMethod(MethodTree node, Void unused) {
                // Abstract and native methods have no body and are skipped. Methods of member
                // classes are still reached through the outer scanner's class visit.
                if (node.getBody() != null) {
                    MethodScanner scanner = new MethodScanner(stampedLocks, fields,
                            node.getName().toString(), violations);
                    scanner.scan(node.getBody(), null);
                    // Builders are turned into regions only after the whole body is scanned, so
                    // each region carries every read its window saw. Map insertion order sets the
                    // report order.
                    scanner.regions.values().forEach(r -> regions.add(r.build()));
                }
                return null;
            }
        }.scan(classTree, null);
        LOGGER.debug("StampedLock analysis of '{}': {} regions, {} violations",
                classTree.getSimpleName(), regions.size(), violations.size());
        return new StampedLockPairingResult(regions, violations);
    }

    /** A region under construction; reads are added while an optimistic window is open. */
    private static final class RegionBuilder {
        final String lockExpression;
        final String stampVar;
        StampedLockRegion.StampedLockMode mode;
        final boolean isTryLock;
        final Set<String> reads = new LinkedHashSet<>();
        /**
         * This is true only while an optimistic stamp has not yet been passed to validate. Reads
         * are recorded only while it is true.
         */
        boolean windowOpen;

        RegionBuilder(String lockExpression, String stampVar,
                      StampedLockRegion.StampedLockMode mode, boolean isTryLock) {
            this.lockExpression = lockExpression;
            this.stampVar = stampVar;
            this.mode = mode;
            this.isTryLock = isTryLock;
            this.windowOpen = mode == StampedLockRegion.StampedLockMode.OPTIMISTIC_READ;
        }

        StampedLockRegion build() {
            // Reads keep first-seen order, and a field read twice appears once.
            return new StampedLockRegion(lockExpression, stampVar, mode, isTryLock, List.copyOf(reads));
        }
    }

    /** Scans one method body in source order. */
    private static final class MethodScanner extends TreeScanner<Void, Void> {
        private final Set<String> stampedLocks;
        private final Set<String> fields;
        private final String methodName;
        /**
         * This list is shared with every other MethodScanner of the same analyze call and is only
         * appended to.
         */
        private final List<String> violations;
        /** Current region per stamp variable; a re-acquired stamp variable starts a new region. */
        final Map<String, RegionBuilder> regions = new LinkedHashMap<>();
        /**
         * Numbers the archived keys of re-acquired stamps; it restarts at 0 for each method.
         */
        private int generation;

        MethodScanner(Set<String> stampedLocks, Set<String> fields, String methodName,
                      List<String> violations) {
            this.stampedLocks = stampedLocks;
            this.fields = fields;
            this.methodName = methodName;
            this.violations = violations;
        }

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            // The initializer is visited before the region opens, so field reads inside the
            // acquiring expression are not recorded into the new region.
            super.visitVariable(node, unused);
            if (node.getInitializer() != null) {
                acquire(node.getName().toString(), node.getInitializer());
            }
            return null;
        }

        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            super.visitAssignment(node, unused);
            // Only a plain name on the left opens a region; a target such as this.s or an array
            // element does not.
            if (node.getVariable() instanceof IdentifierTree id) {
                acquire(id.getName().toString(), node.getExpression());
            }
            return null;
        }

        private void acquire(String stampVar, ExpressionTree init) {
            // Only a direct call of the form receiver.method(...) is considered; a stamp obtained
            // through a cast, ternary or helper call opens nothing.
            if (!(init instanceof MethodInvocationTree mit)
                    || !(mit.getMethodSelect() instanceof MemberSelectTree ms)) {
                return;
            }
            String lock = lockOf(ms);
            if (lock == null) {
                return;
            }
            String call = ms.getIdentifier().toString();
            // For example, long s = sl.tryReadLock() gives READ_LOCK with isTryLock true.
            // tryOptimisticRead and tryConvertToWriteLock also start with try but are stored with
            // isTryLock false.
            StampedLockRegion.StampedLockMode mode = switch (call) {
                case "writeLock", "writeLockInterruptibly", "tryWriteLock" ->
                        StampedLockRegion.StampedLockMode.WRITE_LOCK;
                case "readLock", "readLockInterruptibly", "tryReadLock" ->
                        StampedLockRegion.StampedLockMode.READ_LOCK;
                case "tryOptimisticRead" -> StampedLockRegion.StampedLockMode.OPTIMISTIC_READ;
                case "tryConvertToWriteLock" -> StampedLockRegion.StampedLockMode.CONVERT_TO_WRITE;
                default -> null;
            };
            if (mode == null) {
                return;
            }
            // For example, when s is assigned from writeLock twice, the first region moves to key
            // s#0 and the second takes key s. A later unlock(s) is then checked against the newest
            // region only.
            RegionBuilder previous = regions.remove(stampVar);
            if (previous != null) {
                // Keep the finished region under a unique key so it is still reported.
                regions.put(stampVar + "#" + (generation++), previous);
            }
            regions.put(stampVar, new RegionBuilder(lock, stampVar, mode, call.startsWith("try")
                    && mode != StampedLockRegion.StampedLockMode.OPTIMISTIC_READ
                    && mode != StampedLockRegion.StampedLockMode.CONVERT_TO_WRITE));
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            super.visitMethodInvocation(node, unused);
            // The call qualifies only if it is on a known lock and takes exactly one argument that
            // is a plain name. So sl.unlockRead(s) is checked, while sl.unlockRead(s + 0) or a
            // two-argument call is ignored.
            if (!(node.getMethodSelect() instanceof MemberSelectTree ms)
                    || node.getArguments().size() != 1
                    || !(node.getArguments().get(0) instanceof IdentifierTree arg)
                    || lockOf(ms) == null) {
                return null;
            }
            RegionBuilder region = regions.get(arg.getName().toString());
            // A stamp not acquired earlier in this method, such as one received as a parameter, is
            // not checked.
            if (region == null) {
                return null;
            }
            String call = ms.getIdentifier().toString();
            StampedLockRegion.StampedLockMode mode = region.mode;
            boolean optimistic = mode == StampedLockRegion.StampedLockMode.OPTIMISTIC_READ;
            // A converted stamp is treated as a write stamp for release checks.
            boolean write = mode == StampedLockRegion.StampedLockMode.WRITE_LOCK
                    || mode == StampedLockRegion.StampedLockMode.CONVERT_TO_WRITE;
            // unlockRead is a mismatch for write, convert and optimistic stamps. unlockWrite is a
            // mismatch for read and optimistic stamps. Plain unlock is a mismatch only for
            // optimistic stamps. For example, s = sl.writeLock() followed by sl.unlockRead(s) is
            // reported.
            switch (call) {
                // Closing the window is harmless for non-optimistic stamps, because their window
                // was never open.
                case "validate" -> region.windowOpen = false;
                case "unlockRead" -> {
                    if (write || optimistic) {
                        mismatch(region, call);
                    }
                }
                case "unlockWrite" -> {
                    if (!write) {
                        mismatch(region, call);
                    }
                }
                case "unlock" -> {
                    if (optimistic) {
                        mismatch(region, call);
                    }
                }
                default -> { }
            }
            return null;
        }

        private void mismatch(RegionBuilder region, String call) {
            // The message reads, for example, sl.unlockRead(s) in 'put' releases a WRITE_LOCK
            // stamp.
            violations.add(region.lockExpression + "." + call + "(" + region.stampVar + ") in '"
                    + methodName + "' releases a " + region.mode + " stamp");
        }

        @Override
        public Void visitIdentifier(IdentifierTree node, Void unused) {
            // Every occurrence of a name counts, including assignment targets and method names,
            // provided the name is one of the class's fields.
            recordRead(node.getName().toString());
            return null;
        }

        @Override
        public Void visitMemberSelect(MemberSelectTree node, Void unused) {
            // The test compares the receiver's text with this. For other receivers only the
            // subexpressions are visited, so other.count records other (if it is a field) but
            // never count.
            if ("this".equals(node.getExpression().toString())) {
                recordRead(node.getIdentifier().toString());
                return null;
            }
            return super.visitMemberSelect(node, unused);
        }

        private void recordRead(String name) {
            // Lock fields are excluded, so calls such as sl.validate(s) add no reads.
            if (!fields.contains(name) || stampedLocks.contains(name)) {
                return;
            }
            // If several optimistic stamps are open at once, each of them receives the read.
            for (RegionBuilder region : regions.values()) {
                if (region.windowOpen) {
                    region.reads.add(name);
                }
            }
        }

        private @Nullable String lockOf(MemberSelectTree select) {
            // Parentheses are removed and the receiver is normalized as in analyze, so
            // (sl).readLock() matches the lock sl.
            String receiver = LocksetAnalyzer.normalizeLockId(
                    ConcurrencyPrimitiveDetector.stripParentheses(select.getExpression().toString()));
            return stampedLocks.contains(receiver) ? receiver : null;
        }
    }
}
