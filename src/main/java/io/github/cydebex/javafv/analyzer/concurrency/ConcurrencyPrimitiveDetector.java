package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.SynchronizedTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.Modifier;
import javax.tools.Diagnostic;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the concurrency primitives of a class: synchronized methods and blocks, volatile fields,
 * explicit lock operations and atomic-variable operations.
 *
 * <p>Detection is syntactic. The type of a lock or atomic receiver is taken from the declaration
 * (field, parameter or local) whose name is the receiver's root identifier, or from the
 * {@code new X()} initializer when the declaration uses {@code var}. Operations on receivers whose
 * declaration is not found are not reported.
 *
 * <p>Locations are real when a compilation unit is known ({@link #detect(ClassTree, AnalysisContext)}
 * with a context that has one); otherwise they are {@link SourceLocation#UNKNOWN}.
 */
public final class ConcurrencyPrimitiveDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConcurrencyPrimitiveDetector.class);

    /** Lock acquisition/release method names of Lock, StampedLock and Semaphore. */
    private static final Map<String, ConcurrencyPrimitive.LockAction> LOCK_METHODS = Map.ofEntries(
            Map.entry("lock", ConcurrencyPrimitive.LockAction.LOCK),
            Map.entry("unlock", ConcurrencyPrimitive.LockAction.UNLOCK),
            Map.entry("tryLock", ConcurrencyPrimitive.LockAction.TRY_LOCK),
            Map.entry("lockInterruptibly", ConcurrencyPrimitive.LockAction.LOCK_INTERRUPTIBLY),
            Map.entry("writeLock", ConcurrencyPrimitive.LockAction.LOCK),
            Map.entry("readLock", ConcurrencyPrimitive.LockAction.LOCK),
            Map.entry("writeLockInterruptibly", ConcurrencyPrimitive.LockAction.LOCK_INTERRUPTIBLY),
            Map.entry("readLockInterruptibly", ConcurrencyPrimitive.LockAction.LOCK_INTERRUPTIBLY),
            Map.entry("tryWriteLock", ConcurrencyPrimitive.LockAction.TRY_LOCK),
            Map.entry("tryReadLock", ConcurrencyPrimitive.LockAction.TRY_LOCK),
            Map.entry("unlockWrite", ConcurrencyPrimitive.LockAction.UNLOCK),
            Map.entry("unlockRead", ConcurrencyPrimitive.LockAction.UNLOCK),
            Map.entry("acquire", ConcurrencyPrimitive.LockAction.LOCK),
            Map.entry("acquireUninterruptibly", ConcurrencyPrimitive.LockAction.LOCK),
            Map.entry("tryAcquire", ConcurrencyPrimitive.LockAction.TRY_LOCK),
            Map.entry("release", ConcurrencyPrimitive.LockAction.UNLOCK));

    /** ReadWriteLock views: {@code rw.readLock().lock()} has receiver {@code rw.readLock()}. */
    private static final Set<String> READ_WRITE_VIEWS = Set.of("readLock", "writeLock");

    /**
     * Detects the primitives of a class, with real locations when the context has a compilation
     * unit.
     *
     * @param classTree the class to scan
     * @param context   analysis context (nullable)
     * @return the primitives found, in source order
     */
    public @NonNull ConcurrencyPrimitiveInfo detect(
            @NonNull ClassTree classTree, @Nullable AnalysisContext context) {
        Objects.requireNonNull(classTree, "classTree must not be null");
        // One map covers the whole class, nested classes included, with no scoping. A name
        // declared in two methods takes the type of whichever declaration comes first in source
        // order.
        Map<String, String> declaredTypes = declaredTypes(classTree);
        List<ConcurrencyPrimitive> primitives = new ArrayList<>();
        // Primitives are appended during the scan. For each class, its volatile fields are added
        // before anything found inside its members.
        new PrimitiveScanner(primitives, declaredTypes, context).scan(classTree, null);
        LOGGER.debug("Detected {} concurrency primitives in class '{}'",
                primitives.size(), classTree.getSimpleName());
        return new ConcurrencyPrimitiveInfo(primitives);
    }

    /**
     * Source location of a node, or {@link SourceLocation#UNKNOWN} when the context has no
     * compilation unit or the node has no position.
     */
    static @NonNull SourceLocation locationOf(@NonNull Tree node, @Nullable AnalysisContext context) {
        // With no context or no compilation unit, every primitive gets UNKNOWN.
        if (context == null || context.getCompilationUnit() == null) {
            return SourceLocation.UNKNOWN;
        }
        CompilationUnitTree cu = context.getCompilationUnit();
        long pos = context.getTrees().getSourcePositions().getStartPosition(cu, node);
        // NOPOS marks a node that has no recorded position in the source file.
        if (pos == Diagnostic.NOPOS) {
            return SourceLocation.UNKNOWN;
        }
        // LineMap line and column numbers are 1-based and returned as long, hence the casts.
        return SourceLocation.of(cu.getSourceFile().getName(),
                (int) cu.getLineMap().getLineNumber(pos),
                (int) cu.getLineMap().getColumnNumber(pos));
    }

    /** Removes whole layers of enclosing parentheses, as MonitorAnalyzer does. */
    static @NonNull String stripParentheses(@NonNull String text) {
        String result = text.trim();
        // Example: "( (lock) )" becomes "lock", because the text is trimmed again after each layer
        // is removed.
        while (result.startsWith("(") && result.endsWith(")")) {
            result = result.substring(1, result.length() - 1).trim();
        }
        return result;
    }

    /** Root identifier of a receiver: {@code this.rw.readLock()} gives {@code rw}. */
    private static @NonNull String rootName(@NonNull ExpressionTree receiver) {
        // Walks left through call and member-select chains. Example: a receiver locks.get(0) gives
        // "locks", and a.b.c gives "a".
        ExpressionTree current = receiver;
        while (true) {
            if (current instanceof MethodInvocationTree mit) {
                current = mit.getMethodSelect();
            } else if (current instanceof MemberSelectTree ms) {
                // A "this." qualifier ends the walk at the field name, so this.rw and rw share the
                // root rw.
                if ("this".equals(ms.getExpression().toString())) {
                    return ms.getIdentifier().toString();
                }
                current = ms.getExpression();
            } else {
                return stripParentheses(current.toString());
            }
        }
    }

    /**
     * Maps the names declared under {@code root} (fields, parameters, locals) to their declared
     * type text, or to the class of the {@code new X()} initializer for {@code var}; the first
     * declaration of a name wins.
     */
    static @NonNull Map<String, String> declaredTypes(@NonNull Tree root) {
        Map<String, String> declaredTypes = new HashMap<>();
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitVariable(VariableTree node, Void unused) {
                // A declaration with no type tree, an empty type text or the text "var" is treated
                // as implicitly typed.
                String type = node.getType() != null ? node.getType().toString() : "var";
                if (("var".equals(type) || type.isEmpty())
                        && node.getInitializer() instanceof NewClassTree nct) {
                    // Example: var lock = new ReentrantLock() records "ReentrantLock", and new
                    // AtomicReference<>() records "AtomicReference<>", which the substring checks
                    // still match.
                    type = nct.getIdentifier().toString();
                }
                // putIfAbsent keeps the first declaration of a name; later ones are ignored, even
                // when their type differs.
                declaredTypes.putIfAbsent(node.getName().toString(), type);
                return super.visitVariable(node, unused);
            }
        }.scan(root, null);
        return declaredTypes;
    }

    /** Collects the primitives in source order. */
    private static final class PrimitiveScanner extends TreeScanner<Void, Void> {
        private final List<ConcurrencyPrimitive> primitives;
        private final Map<String, String> declaredTypes;
        private final @Nullable AnalysisContext context;
        private String currentClass = "";

        PrimitiveScanner(List<ConcurrencyPrimitive> primitives, Map<String, String> declaredTypes,
                         @Nullable AnalysisContext context) {
            this.primitives = primitives;
            this.declaredTypes = declaredTypes;
            this.context = context;
        }

        @Override
        public Void visitClass(ClassTree node, Void unused) {
            // The enclosing class name is saved and restored, so after a nested class the outer
            // class's primitives carry the outer name again.
            String previous = currentClass;
            currentClass = node.getSimpleName().toString();
            // Only direct member fields are checked here; fields of nested classes are handled
            // when the scan reaches those classes.
            for (Tree member : node.getMembers()) {
                if (member instanceof VariableTree field
                        && field.getModifiers().getFlags().contains(Modifier.VOLATILE)) {
                    primitives.add(new ConcurrencyPrimitive.VolatileField(
                            field, locationOf(field, context), field.getName().toString(), currentClass));
                }
            }
            super.visitClass(node, unused);
            currentClass = previous;
            return null;
        }

        @Override
        public Void visitMethod(MethodTree node, Void unused) {
            Set<Modifier> flags = node.getModifiers().getFlags();
            if (flags.contains(Modifier.SYNCHRONIZED)) {
                boolean isStatic = flags.contains(Modifier.STATIC);
                // The monitor text is "this" for an instance method and "Name.class" for a static
                // one, e.g. "Counter.class" for a static synchronized method of Counter.
                primitives.add(new ConcurrencyPrimitive.SynchronizedBlock(
                        node, locationOf(node, context),
                        isStatic ? currentClass + ".class" : "this", true, isStatic));
            }
            return super.visitMethod(node, unused);
        }

        @Override
        public Void visitSynchronized(SynchronizedTree node, Void unused) {
            // Example: synchronized (lock) records the monitor "lock" without parentheses.
            primitives.add(new ConcurrencyPrimitive.SynchronizedBlock(
                    node, locationOf(node, context),
                    stripParentheses(node.getExpression().toString()), false, false));
            return super.visitSynchronized(node, unused);
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            // A call without an explicit receiver, such as lock(), is never recorded.
            if (node.getMethodSelect() instanceof MemberSelectTree select) {
                String method = select.getIdentifier().toString();
                ExpressionTree receiver = select.getExpression();
                String receiverText = stripParentheses(receiver.toString());
                // A receiver whose declaration is not found gets the empty type, which matches no
                // lock or atomic type.
                String type = declaredTypes.getOrDefault(rootName(receiver), "");
                ConcurrencyPrimitive.LockAction action = LOCK_METHODS.get(method);
                ConcurrencyPrimitive.LockType lockType = lockTypeOf(type, receiver);
                ConcurrencyPrimitive.AtomicType atomicType = atomicTypeOf(type);
                // Lock operations are tested first. Any other method on an atomic receiver,
                // including plain reads such as get, is recorded as an atomic operation.
                if (action != null && lockType != null && acceptsMethod(lockType, method)) {
                    primitives.add(new ConcurrencyPrimitive.LockOperation(
                            node, locationOf(node, context), receiverText, lockType, action));
                } else if (atomicType != null) {
                    primitives.add(new ConcurrencyPrimitive.AtomicOperation(
                            node, locationOf(node, context), receiverText, atomicType, method));
                }
            }
            return super.visitMethodInvocation(node, unused);
        }

        private static ConcurrencyPrimitive.@Nullable LockType lockTypeOf(
                String type, ExpressionTree receiver) {
            // Types are matched as substrings, so qualified and generic forms such as
            // java.util.concurrent.Semaphore also match.
            if (type.contains("StampedLock")) {
                return ConcurrencyPrimitive.LockType.STAMPED_LOCK;
            }
            if (type.contains("ReadWriteLock")) {
                // Only the readLock()/writeLock() views are locks; calls on the container itself
                // (other than those views) are not lock operations.
                return receiver instanceof MethodInvocationTree mit
                        && mit.getMethodSelect() instanceof MemberSelectTree ms
                        && READ_WRITE_VIEWS.contains(ms.getIdentifier().toString())
                        ? ConcurrencyPrimitive.LockType.READ_WRITE_LOCK : null;
            }
            if (type.contains("Semaphore")) {
                return ConcurrencyPrimitive.LockType.SEMAPHORE;
            }
            // "Lock" must be the whole name or its last qualified part, so a type named MyLock is
            // not a lock, while any name containing ReentrantLock is.
            if (type.equals("Lock") || type.endsWith(".Lock") || type.contains("ReentrantLock")) {
                return ConcurrencyPrimitive.LockType.REENTRANT_LOCK;
            }
            return null;
        }

        /** Each lock type has its own method vocabulary. */
        private static boolean acceptsMethod(ConcurrencyPrimitive.LockType lockType, String method) {
            // Example: rw.readLock().lock() is a READ_WRITE_LOCK lock, sl.writeLock() is a
            // STAMPED_LOCK lock and sem.acquire() is a SEMAPHORE lock, but lock() on a StampedLock
            // is not accepted.
            return switch (lockType) {
                case REENTRANT_LOCK, READ_WRITE_LOCK ->
                        Set.of("lock", "unlock", "tryLock", "lockInterruptibly").contains(method);
                case SEMAPHORE ->
                        Set.of("acquire", "acquireUninterruptibly", "tryAcquire", "release").contains(method);
                case STAMPED_LOCK -> !Set.of("acquire", "acquireUninterruptibly", "tryAcquire", "release",
                        "lock", "tryLock", "lockInterruptibly").contains(method);
            };
        }

        private static ConcurrencyPrimitive.@Nullable AtomicType atomicTypeOf(String type) {
            if (type.contains("AtomicInteger")) {
                return ConcurrencyPrimitive.AtomicType.ATOMIC_INTEGER;
            }
            if (type.contains("AtomicLong")) {
                return ConcurrencyPrimitive.AtomicType.ATOMIC_LONG;
            }
            if (type.contains("AtomicBoolean")) {
                return ConcurrencyPrimitive.AtomicType.ATOMIC_BOOLEAN;
            }
            if (type.contains("AtomicReference")) {
                return ConcurrencyPrimitive.AtomicType.ATOMIC_REFERENCE;
            }
            return null;
        }
    }
}
