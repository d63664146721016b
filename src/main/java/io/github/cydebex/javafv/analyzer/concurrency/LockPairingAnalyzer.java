/*
 * Checks, for one method's syntax tree, that each ReentrantLock acquisition it is given is
 * released in the expected place, and returns a LockPairingResult of matched regions and
 * violations. analyze keeps only REENTRANT_LOCK operations, groups them by their lock expression
 * text, and splits each group into lock, tryLock and unlock calls. A lock() or lockInterruptibly()
 * must be the statement directly before a try whose finally calls unlock() on the same receiver
 * text. A tryLock() must sit in an if-condition whose then-branch unlocks and whose else-branch
 * does not. Private TreeScanner subclasses find statements, ifs and unlock calls by node identity;
 * each query creates its own scanner and discards it afterwards.
 */
package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Analyzes {@link ConcurrencyPrimitive.LockOperation} primitives for standard
 * {@link java.util.concurrent.locks.Lock} pairing correctness.
 *
 * <p>The analyzer groups lock operations by lock expression, then checks each lock
 * for a corresponding try-finally block that contains the unlock call. It also
 * handles {@code tryLock()} patterns where the unlock must be in the true branch
 * of an if-condition.
 *
 * <h2>Pairing Strategies</h2>
 * <ul>
 *   <li><strong>lock/unlock:</strong> lock() followed by try-finally with unlock() in finally</li>
 *   <li><strong>tryLock():</strong> tryLock() in if-condition, unlock() in true branch</li>
 * </ul>
 *
 * @see LockPairingResult
 * @see LockRegion
 * @see LockPairingViolation
 */
public final class LockPairingAnalyzer {

    /**
     * Analyzes a method body for lock pairing correctness.
     *
     * @param methodTree    the JCTree of the method to analyze
     * @param primitiveInfo the concurrency primitive info for the method
     * @return result with lock regions and any violations found
     * @throws NullPointerException if either argument is null
     */
    @NonNull
    public LockPairingResult analyze(@NonNull final Tree methodTree,
                                      @NonNull final ConcurrencyPrimitiveInfo primitiveInfo) {
        // Both checks run before any filtering, so a null argument fails even when the method has
        // no lock operations.
        Objects.requireNonNull(methodTree, "methodTree must not be null");
        Objects.requireNonNull(primitiveInfo, "primitiveInfo must not be null");

        // Operations of any other LockType are dropped here and yield neither regions nor
        // violations; the cast in map cannot fail because the filter already tested the type.
        final List<ConcurrencyPrimitive.LockOperation> lockOps = primitiveInfo.primitives().stream()
                .filter(p -> p instanceof ConcurrencyPrimitive.LockOperation lockOp
                        && lockOp.lockType() == ConcurrencyPrimitive.LockType.REENTRANT_LOCK)
                .map(p -> (ConcurrencyPrimitive.LockOperation) p)
                .toList();

        // With no ReentrantLock operations the result has two empty lists, so its isCorrect() is
        // true.
        if (lockOps.isEmpty()) {
            return new LockPairingResult(List.of(), List.of());
        }

        // Group operations by lock expression
        final Map<String, List<ConcurrencyPrimitive.LockOperation>> byLockExpr = new HashMap<>();
        for (final var op : lockOps) {
            // Keys are the exact expression text, so 'this.lock' and 'lock' form two separate
            // groups, and an unlock in one group never pairs with a lock in the other.
            byLockExpr.computeIfAbsent(op.lockExpression(), k -> new ArrayList<>()).add(op);
        }

        final List<LockRegion> regions = new ArrayList<>();
        final List<LockPairingViolation> violations = new ArrayList<>();

        // HashMap iteration order is unspecified, so the order of regions and violations across
        // different lock expressions is not stable; within one expression, lock() calls are
        // handled before tryLock() calls.
        for (final var entry : byLockExpr.entrySet()) {
            final String lockExpr = entry.getKey();
            final List<ConcurrencyPrimitive.LockOperation> ops = entry.getValue();

            // Separate by action type
            final List<ConcurrencyPrimitive.LockOperation> locks = new ArrayList<>();
            final List<ConcurrencyPrimitive.LockOperation> unlocks = new ArrayList<>();
            final List<ConcurrencyPrimitive.LockOperation> tryLocks = new ArrayList<>();

            for (final var op : ops) {
                switch (op.action()) {
                    // lockInterruptibly() is held to the same try/finally rule as lock(); any
                    // action other than these four cases is ignored.
                    case LOCK, LOCK_INTERRUPTIBLY -> locks.add(op);
                    case UNLOCK -> unlocks.add(op);
                    case TRY_LOCK -> tryLocks.add(op);
                    default -> { }
                }
            }

            // Analyze lock() operations
            for (final var lockOp : locks) {
                // Each acquisition is checked on its own against the whole method tree; the
                // unlocks list is only used to report the unlock's source location, never to match
                // counts.
                analyzeLockOperation(lockOp, lockExpr, methodTree, unlocks, regions, violations);
            }

            // Analyze tryLock() operations
            for (final var tryLockOp : tryLocks) {
                analyzeTryLockOperation(tryLockOp, lockExpr, methodTree, unlocks, regions, violations);
            }

            // If there's an unlock but no lock/tryLock
            if (locks.isEmpty() && tryLocks.isEmpty() && !unlocks.isEmpty()) {
                // An unlock is flagged only when its expression has no lock() or tryLock() at all;
                // counts are never compared, so a properly paired lock() plus a second stray
                // unlock() elsewhere produces no violation.
                for (final var unlockOp : unlocks) {
                    violations.add(new LockPairingViolation(
                            unlockOp,
                            LockPairingViolation.Kind.UNLOCK_WITHOUT_LOCK,
                            "unlock() called on '" + lockExpr + "' without corresponding lock()"));
                }
            }
        }

        // The record copies both lists, so later changes to these ArrayLists would not reach the
        // result.
        return new LockPairingResult(regions, violations);
    }

    /**
     * Analyzes a lock() or lockInterruptibly() operation for proper try-finally pairing.
     */
    private void analyzeLockOperation(final ConcurrencyPrimitive.LockOperation lockOp,
                                       @NonNull final String lockExpr,
                                       @NonNull final Tree methodTree,
                                       @NonNull final List<ConcurrencyPrimitive.LockOperation> unlocks,
                                       @NonNull final List<LockRegion> regions,
                                       @NonNull final List<LockPairingViolation> violations) {
        // Find the statement containing this lock operation
        final StatementTree lockStmt = findStatementContaining(lockOp.astNode(), methodTree);
        // Null means no block statement reached from methodTree contains the lock call's node;
        // this is reported the same way as a missing try/finally.
        if (lockStmt == null) {
            violations.add(new LockPairingViolation(
                    lockOp,
                    LockPairingViolation.Kind.MISSING_TRY_FINALLY,
                    "lock() on '" + lockExpr + "' not followed by try/finally"));
            return;
        }

        // Find the next sibling statement
        final StatementTree nextStmt = findNextStatement(lockStmt, methodTree);
        // Null when the lock statement is the last one in its block, e.g. 'lock.lock();' closing a
        // method body.
        if (nextStmt == null) {
            violations.add(new LockPairingViolation(
                    lockOp,
                    LockPairingViolation.Kind.MISSING_TRY_FINALLY,
                    "lock() on '" + lockExpr + "' not followed by try/finally"));
            return;
        }

        // Only the immediately following statement counts. In 'lock.lock(); int n = 0; try { ... }
        // finally { lock.unlock(); }' the next statement is the declaration, so the else branch
        // reports MISSING_TRY_FINALLY.
        if (nextStmt instanceof TryTree tryTree) {
            // Check finally block exists
            if (tryTree.getFinallyBlock() == null) {
                // A try with catch clauses but no finally is rejected, because catch blocks are
                // never searched for unlock().
                violations.add(new LockPairingViolation(
                        lockOp,
                        LockPairingViolation.Kind.MISSING_TRY_FINALLY,
                        "lock() on '" + lockExpr + "' -- try block has no finally (exceptional path leak)"));
                return;
            }

            // Check finally contains unlock for the same lock expression
            if (!containsUnlockFor(tryTree.getFinallyBlock(), lockExpr)) {
                // The unlock may sit anywhere inside the finally, even nested in an if there,
                // because UnlockChecker scans the whole subtree.
                violations.add(new LockPairingViolation(
                        lockOp,
                        LockPairingViolation.Kind.MISSING_UNLOCK_IN_FINALLY,
                        "lock() on '" + lockExpr + "' -- finally block does not contain unlock()"));
                return;
            }

            // Valid pairing
            regions.add(new LockRegion(
                    lockExpr,
                    lockOp.location(),
                    findUnlockLocation(tryTree.getFinallyBlock(), lockExpr, unlocks, lockOp.location()),
                    false));
        } else {
            violations.add(new LockPairingViolation(
                    lockOp,
                    LockPairingViolation.Kind.MISSING_TRY_FINALLY,
                    "lock() on '" + lockExpr + "' not followed by try/finally"));
        }
    }

    /**
     * Analyzes a tryLock() operation for proper if-branch pairing.
     */
    private void analyzeTryLockOperation(final ConcurrencyPrimitive.LockOperation tryLockOp,
                                          @NonNull final String lockExpr,
                                          @NonNull final Tree methodTree,
                                          @NonNull final List<ConcurrencyPrimitive.LockOperation> unlocks,
                                          @NonNull final List<LockRegion> regions,
                                          @NonNull final List<LockPairingViolation> violations) {
        // Find the if-statement whose condition contains the tryLock() call
        final IfTree enclosingIf = findEnclosingIf(tryLockOp.astNode(), methodTree);
        // A tryLock whose result is stored first, as in 'boolean ok = lock.tryLock(); if (ok) {
        // ... }', has no if-condition containing the call and ends up here.
        if (enclosingIf == null) {
            violations.add(new LockPairingViolation(
                    tryLockOp,
                    LockPairingViolation.Kind.TRYLOCK_UNLOCK_OUTSIDE_TRUE_BRANCH,
                    "tryLock() on '" + lockExpr + "' not inside an if-condition"));
            return;
        }

        // Check that unlock is in the true branch (then-statement)
        final boolean unlockInThen = enclosingIf.getThenStatement() != null
                && containsUnlockFor(enclosingIf.getThenStatement(), lockExpr);
        // Without an else clause getElseStatement() returns null, so unlockInElse is false and
        // only the then-branch decides.
        final boolean unlockInElse = enclosingIf.getElseStatement() != null
                && containsUnlockFor(enclosingIf.getElseStatement(), lockExpr);

        // The then-branch test runs first, so each tryLock gets at most one violation; unlocking
        // in both branches passes this test and is caught by the next one.
        if (!unlockInThen) {
            violations.add(new LockPairingViolation(
                    tryLockOp,
                    LockPairingViolation.Kind.TRYLOCK_UNLOCK_OUTSIDE_TRUE_BRANCH,
                    "tryLock() on '" + lockExpr + "' -- unlock not in true branch"));
            return;
        }

        if (unlockInElse) {
            violations.add(new LockPairingViolation(
                    tryLockOp,
                    LockPairingViolation.Kind.TRYLOCK_UNLOCK_OUTSIDE_TRUE_BRANCH,
                    "tryLock() on '" + lockExpr + "' -- unlock incorrectly in else branch"));
            return;
        }

        // Valid tryLock pairing
        final SourceLocation unlockLoc = findUnlockLocationInTree(
                enclosingIf.getThenStatement(), lockExpr, unlocks, tryLockOp.location());
        // The region runs from the tryLock call to the first unlock found in scan order within the
        // then-branch; true marks the if-pattern.
        regions.add(new LockRegion(lockExpr, tryLockOp.location(), unlockLoc, true));
    }

    // --- Private helper methods (tree navigation) ---

    /**
     * Finds the statement directly containing the given target tree within a method body.
     */
    @Nullable
    private StatementTree findStatementContaining(@NonNull final Tree target,
                                                    @NonNull final Tree methodTree) {
        // A fresh finder per query keeps one lock operation's result from carrying over to the
        // next.
        final var finder = new StatementFinder(target);
        finder.scan(methodTree, null);
        // This holds the innermost block statement whose subtree contains the target, or null when
        // none does.
        return finder.containingStatement;
    }

    /**
     * Finds the next statement after the given statement in its parent block.
     */
    @Nullable
    private StatementTree findNextStatement(@NonNull final StatementTree stmt,
                                             @NonNull final Tree methodTree) {
        // Matching is by reference, so stmt must be the exact node that findStatementContaining
        // returned from this same tree.
        final var finder = new NextStatementFinder(stmt);
        finder.scan(methodTree, null);
        return finder.nextStatement;
    }

    /**
     * Checks if the given tree contains an unlock() call for the specified lock expression.
     */
    private boolean containsUnlockFor(@NonNull final Tree block,
                                       @NonNull final String lockExpression) {
        // Receiver comparison is textual (see isUnlockCall), and the search covers only the given
        // subtree.
        final var checker = new UnlockChecker(lockExpression);
        checker.scan(block, null);
        return checker.found;
    }

    /**
     * Finds the first if-statement whose condition contains the given tree.
     */
    @Nullable
    private IfTree findEnclosingIf(@NonNull final Tree tryLockExpr,
                                    @NonNull final Tree methodTree) {
        // Only each if's condition is tested, so a tryLock inside an if's body does not make that
        // if the enclosing one.
        final var finder = new EnclosingIfFinder(tryLockExpr);
        finder.scan(methodTree, null);
        return finder.enclosingIf;
    }

    /**
     * Finds the source location of an unlock() call in a finally block.
     */
    @NonNull
    private SourceLocation findUnlockLocation(@NonNull final BlockTree finallyBlock,
                                               @NonNull final String lockExpression,
                                               @NonNull final List<ConcurrencyPrimitive.LockOperation> unlocks,
                                               @NonNull final SourceLocation fallback) {
        return findUnlockLocationInTree(finallyBlock, lockExpression, unlocks, fallback);
    }

    /**
     * Finds the source location of an unlock() call in a tree.
     */
    @NonNull
    private SourceLocation findUnlockLocationInTree(@NonNull final Tree tree,
                                                     @NonNull final String lockExpression,
                                                     @NonNull final List<ConcurrencyPrimitive.LockOperation> unlocks,
                                                     @NonNull final SourceLocation fallback) {
        final var finder = new UnlockLocationFinder(lockExpression, unlocks);
        finder.scan(tree, null);
        // The fallback is the acquiring call's own location, so a region always gets a non-null
        // unlock location even when the scan finds no unlock call.
        return finder.unlockLocation != null ? finder.unlockLocation : fallback;
    }

    // --- Tree visitors ---

    private static final class StatementFinder extends TreeScanner<Void, Void> {
        private final Tree target;
        /**
         * Overwritten at each nesting level during descent, so after the scan it holds the deepest
         * matching statement.
         */
        @Nullable StatementTree containingStatement;

        StatementFinder(final Tree target) {
            this.target = target;
        }

        /**
         * Statements are only examined inside blocks; blocks whose statements do not contain the
         * target are never descended into.
         */
        @Override
        public Void visitBlock(final BlockTree node, final Void unused) {
            for (final var stmt : node.getStatements()) {
                final var checker = new ContainmentChecker(target);
                checker.scan(stmt, null);
                if (checker.found) {
                    containingStatement = stmt;
                    // super.scan dispatches through accept, so nested blocks re-enter visitBlock.
                    // For 'if (c) { lock.lock(); }' the if is recorded first, then replaced by the
                    // inner 'lock.lock();'.
                    super.scan(stmt, unused);
                    return null;
                }
            }
            return null;
        }
    }

    private static final class NextStatementFinder extends TreeScanner<Void, Void> {
        private final StatementTree targetStmt;
        @Nullable StatementTree nextStatement;

        NextStatementFinder(final StatementTree targetStmt) {
            this.targetStmt = targetStmt;
        }

        @Override
        public Void visitBlock(final BlockTree node, final Void unused) {
            final var stmts = node.getStatements();
            // The loop stops one short of the end, so a target that is the last statement leaves
            // nextStatement null.
            for (int i = 0; i < stmts.size() - 1; i++) {
                if (stmts.get(i) == targetStmt) {
                    nextStatement = stmts.get(i + 1);
                    return null;
                }
            }
            // Only blocks that do not directly hold the target are descended, to reach nested
            // blocks such as try or if bodies.
            return super.visitBlock(node, unused);
        }
    }

    private static final class UnlockChecker extends TreeScanner<Void, Void> {
        private final String lockExpression;
        boolean found;

        UnlockChecker(final String lockExpression) {
            this.lockExpression = lockExpression;
        }

        @Override
        public Void visitMethodInvocation(final MethodInvocationTree node, final Void unused) {
            // After a match, remaining invocations are skipped, so the scan does no further work.
            if (found) {
                return null;
            }
            if (isUnlockCall(node, lockExpression)) {
                found = true;
                return null;
            }
            // Non-matching calls are descended so that calls nested in their receiver or arguments
            // are still examined.
            return super.visitMethodInvocation(node, unused);
        }
    }

    private static final class EnclosingIfFinder extends TreeScanner<Void, Void> {
        private final Tree tryLockExpr;
        @Nullable IfTree enclosingIf;

        EnclosingIfFinder(final Tree tryLockExpr) {
            this.tryLockExpr = tryLockExpr;
        }

        @Override
        public Void visitIf(final IfTree node, final Void unused) {
            // Keeps the first match in scan order; every later if is ignored.
            if (enclosingIf != null) {
                return null;
            }
            final var checker = new ContainmentChecker(tryLockExpr);
            checker.scan(node.getCondition(), null);
            if (checker.found) {
                enclosingIf = node;
                return null;
            }
            // Branches are still scanned, so a tryLock in the condition of an if nested inside
            // another if's body is found.
            return super.visitIf(node, unused);
        }
    }

    private static final class UnlockLocationFinder extends TreeScanner<Void, Void> {
        private final String lockExpression;
        private final List<ConcurrencyPrimitive.LockOperation> unlocks;
        @Nullable SourceLocation unlockLocation;

        UnlockLocationFinder(final String lockExpression,
                             final List<ConcurrencyPrimitive.LockOperation> unlocks) {
            this.lockExpression = lockExpression;
            this.unlocks = unlocks;
        }

        @Override
        public Void visitMethodInvocation(final MethodInvocationTree node, final Void unused) {
            // The first unlock in scan order wins.
            if (unlockLocation != null) {
                return null;
            }
            // A matching call that is not among the detected unlock operations gets
            // SourceLocation.UNKNOWN, and the caller's fallback is then not used.
            if (isUnlockCall(node, lockExpression)) {
                // The location is the detected unlock operation's own (UNKNOWN when detected
                // without a compilation unit).
                unlockLocation = unlocks.stream().filter(op -> op.astNode() == node)
                        .map(ConcurrencyPrimitive.LockOperation::location)
                        .findFirst().orElse(SourceLocation.UNKNOWN);
                return null;
            }
            return super.visitMethodInvocation(node, unused);
        }
    }

    private static final class ContainmentChecker extends TreeScanner<Void, Void> {
        private final Tree target;
        boolean found;

        ContainmentChecker(final Tree target) {
            this.target = target;
        }

        /**
         * Overriding scan rather than a visit method applies the identity test to every node,
         * including the root passed in. A null child never equals the target, and super.scan
         * ignores it.
         */
        @Override
        public Void scan(final Tree node, final Void unused) {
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
     * Matches only calls of the form receiver.unlock(...) and compares the receiver's source text
     * exactly. For lockExpression 'lock', 'lock.unlock()' matches but 'this.lock.unlock()' does
     * not. A bare 'unlock()', whose select is an identifier, never matches, and arguments are not
     * checked.
     */
    private static boolean isUnlockCall(@NonNull final MethodInvocationTree invocation,
                                         @NonNull final String lockExpression) {
        final ExpressionTree methodSelect = invocation.getMethodSelect();
        if (methodSelect instanceof MemberSelectTree memberSelect) {
            final String methodName = memberSelect.getIdentifier().toString();
            if ("unlock".equals(methodName)) {
                final String receiver = memberSelect.getExpression().toString();
                return receiver.equals(lockExpression);
            }
        }
        return false;
    }
}
