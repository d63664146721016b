package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TypeCastTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Models runtime exception edges in the Control Flow Graph.
 *
 * <p>Adds exception edges for standard Java runtime exceptions that can
 * be thrown during program execution. This enables verification of exception safety
 * and helps detect potential NullPointerExceptions, ArrayIndexOutOfBoundsExceptions,
 * ArithmeticExceptions, and ClassCastExceptions.
 *
 * <p><b>Features:</b>
 * </p>
 * <ul>
 *   <li>Exception edge generation for standard Java exceptions</li>
 *   <li>Conservative analysis (unknown types are assumed to be able to throw)</li>
 *   <li>Method exit as default exception target (can be overridden for try-catch)</li>
 *   <li>Statistics tracking for exception edge counts</li>
 * </ul>
 *
 * <p><b>Exception Types Modeled:</b>
 * </p>
 * <ul>
 *   <li><b>NullPointerException</b>: Field access, method invocation on objects, array access</li>
 *   <li><b>ArrayIndexOutOfBoundsException</b>: Array access operations</li>
 *   <li><b>ArithmeticException</b>: Integral division and remainder operations</li>
 *   <li><b>ClassCastException</b>: Non-primitive type cast operations</li>
 * </ul>
 *
 * <p><b>Usage Example:</b>
 * </p>
 * <pre>{@code
 * ExceptionEdgeModeler modeler = new ExceptionEdgeModeler(cfg, context);
 *
 * // Model exceptions for a statement
 * CFGNode fieldAccessNode = cfg.getNodeForTree(fieldAccessTree);
 * modeler.modelExceptions(fieldAccessNode);
 * }</pre>
 *
 * @see ControlFlowGraph
 * @see CFGEdge
 */
public final class ExceptionEdgeModeler {

    /** The control flow graph being modified. */
    private final ControlFlowGraph cfg;

    /** Analysis context (for type information). */
    private final AnalysisContext context;

    /** Stack of exception targets (for try-catch blocks). */
    private final Deque<CFGNode> exceptionTargetStack;

    /** Method exit node (default exception target). */
    private final CFGNode methodExit;

    /** Statistics: Number of NPE edges added. */
    private int npeEdgeCount = 0;

    /** Statistics: Number of AIOOBE edges added. */
    private int aioobeEdgeCount = 0;

    /** Statistics: Number of Arithmetic edges added. */
    private int arithmeticEdgeCount = 0;

    /** Statistics: Number of CCE edges added. */
    private int classCastEdgeCount = 0;

    /**
     * Constructs an exception edge modeler for the given CFG.
     *
     * <p>The method exit node is set as the default exception target.
     * Use {@link #pushExceptionTarget(CFGNode)} to handle try-catch blocks.
     *
     * @param cfg the control flow graph
     * @param context the analysis context
     * @throws NullPointerException if any argument is null
     */
    public ExceptionEdgeModeler(@NonNull ControlFlowGraph cfg, @NonNull AnalysisContext context) {
        // The exit node is taken at construction time, so a later change to the CFG's exit does
        // not change the default target.
        this.cfg = Objects.requireNonNull(cfg, "cfg must not be null");
        this.context = Objects.requireNonNull(context, "context must not be null");
        this.methodExit = cfg.getExit();
        this.exceptionTargetStack = new ArrayDeque<>();
        // The exit stays at the bottom of the stack for the modeler's life; popExceptionTarget
        // refuses to remove it, so peek never returns null.
        this.exceptionTargetStack.push(methodExit);
    }

    /**
     * Models runtime exceptions for the given CFG node.
     *
     * <p>Analyzes the node's AST tree and adds exception edges for any
     * potentially-throwing operations (field access, array access, division, cast).
     *
     * @param node the CFG node to analyze
     * @throws NullPointerException if node is null
     */
    public void modelExceptions(@NonNull CFGNode node) {
        Objects.requireNonNull(node, "node must not be null");

        Tree tree = node.getNode();
        ExceptionScanner scanner = new ExceptionScanner(node);
        // Every potentially throwing operation anywhere in the node's tree adds an edge from this
        // one node, so a statement with two array accesses gets two NPE and two AIOOBE edges to
        // the same target.
        scanner.scan(tree, null);
    }

    /**
     * Pushes an exception target onto the target stack.
     *
     * <p>Use this when entering a try block with a catch clause.
     *
     * @param target the CFG node to target for exceptions
     * @throws NullPointerException if target is null
     */
    public void pushExceptionTarget(@NonNull CFGNode target) {
        Objects.requireNonNull(target, "target must not be null");
        // Targets are last in, first out, so nested try blocks must be pushed and popped in
        // matching order; edges always go to the innermost target.
        exceptionTargetStack.push(target);
    }

    /**
     * Pops an exception target from the target stack.
     *
     * <p>Use this when exiting a try block.
     * Must not pop the method exit node.
     *
     * @throws IllegalStateException if attempting to pop method exit
     */
    public void popExceptionTarget() {
        // A size of 1 means only the method exit remains.
        if (exceptionTargetStack.size() <= 1) {
            throw new IllegalStateException("Cannot pop method exit exception target");
        }
        exceptionTargetStack.pop();
    }

    /**
     * Returns the current exception target (top of stack).
     *
     * @return the current exception target node
     */
    public @NonNull CFGNode getCurrentExceptionTarget() {
        return exceptionTargetStack.peek();
    }

    /**
     * Returns the total number of exception edges added.
     *
     * @return the count of exception edges
     */
    public int getTotalExceptionEdgeCount() {
        return npeEdgeCount + aioobeEdgeCount + arithmeticEdgeCount + classCastEdgeCount;
    }

    /**
     * Returns the number of NullPointerException edges added.
     *
     * @return the NPE edge count
     */
    public int getNpeEdgeCount() {
        return npeEdgeCount;
    }

    /**
     * Returns the number of ArrayIndexOutOfBoundsException edges added.
     *
     * @return the AIOOBE edge count
     */
    public int getAioobeEdgeCount() {
        return aioobeEdgeCount;
    }

    /**
     * Returns the number of ArithmeticException edges added.
     *
     * @return the Arithmetic edge count
     */
    public int getArithmeticEdgeCount() {
        return arithmeticEdgeCount;
    }

    /**
     * Returns the number of ClassCastException edges added.
     *
     * @return the CCE edge count
     */
    public int getClassCastEdgeCount() {
        return classCastEdgeCount;
    }

    /**
     * Adds a NullPointerException edge from the given node.
     *
     * @param sourceNode the source CFG node
     */
    private void addNpeEdge(@NonNull CFGNode sourceNode) {
        CFGNode target = getCurrentExceptionTarget();
        CFGEdge edge = CFGEdge.npe(sourceNode, target);
        // Each call adds a new edge; nothing here stops the same source and target from being
        // linked more than once.
        cfg.addEdge(edge);
        npeEdgeCount++;
    }

    /**
     * Adds an ArrayIndexOutOfBoundsException edge from the given node.
     *
     * @param sourceNode the source CFG node
     */
    private void addAioobeEdge(@NonNull CFGNode sourceNode) {
        CFGNode target = getCurrentExceptionTarget();
        CFGEdge edge = CFGEdge.aioobe(sourceNode, target);
        cfg.addEdge(edge);
        aioobeEdgeCount++;
    }

    /**
     * Adds an ArithmeticException edge from the given node.
     *
     * @param sourceNode the source CFG node
     */
    private void addArithmeticEdge(@NonNull CFGNode sourceNode) {
        CFGNode target = getCurrentExceptionTarget();
        CFGEdge edge = CFGEdge.arithmetic(sourceNode, target);
        cfg.addEdge(edge);
        arithmeticEdgeCount++;
    }

    /**
     * Adds a ClassCastException edge from the given node.
     *
     * @param sourceNode the source CFG node
     */
    private void addClassCastEdge(@NonNull CFGNode sourceNode) {
        CFGNode target = getCurrentExceptionTarget();
        CFGEdge edge = CFGEdge.classCast(sourceNode, target);
        cfg.addEdge(edge);
        classCastEdgeCount++;
    }

    /**
     * Checks if the given type is an integral type (byte, short, int, long, char).
     *
     * @param type the type to check
     * @return true if the type is integral
     */
    private boolean isIntegralType(@Nullable TypeMirror type) {
        if (type == null) {
            return false;
        }
        TypeKind kind = type.getKind();
        return kind == TypeKind.BYTE || kind == TypeKind.SHORT ||
               kind == TypeKind.INT || kind == TypeKind.LONG ||
               kind == TypeKind.CHAR;
    }

    /**
     * Checks if the given type is a boxed integral type (Byte, Short, Integer, Long, Character).
     *
     * @param type the type to check
     * @return true if the type is a boxed integral type
     */
    private boolean isBoxedIntegralType(@Nullable TypeMirror type) {
        if (type == null || type.getKind() != TypeKind.DECLARED) {
            return false;
        }
        CharSequence name = ((TypeElement) ((DeclaredType) type).asElement()).getQualifiedName();
        String n = name.toString();
        return n.equals("java.lang.Byte") || n.equals("java.lang.Short")
                || n.equals("java.lang.Integer") || n.equals("java.lang.Long")
                || n.equals("java.lang.Character");
    }

    /**
     * Checks if the given operand type is integral, primitive or boxed; an unknown type counts as
     * integral (conservative).
     *
     * @param type the type to check, or null when unknown
     * @return true if the type is integral or unknown
     */
    private boolean isIntegralOrUnknown(@Nullable TypeMirror type) {
        return type == null || isIntegralType(type) || isBoxedIntegralType(type);
    }

    /**
     * Checks if the given type is a floating-point type (float, double).
     *
     * @param type the type to check
     * @return true if the type is floating-point
     */
    private boolean isFloatingPointType(@Nullable TypeMirror type) {
        if (type == null) {
            return false;
        }
        TypeKind kind = type.getKind();
        return kind == TypeKind.FLOAT || kind == TypeKind.DOUBLE;
    }

    /**
     * Checks if the given type is a primitive type.
     *
     * @param type the type to check
     * @return true if the type is primitive
     */
    private boolean isPrimitiveType(@Nullable TypeMirror type) {
        if (type == null) {
            return false;
        }
        TypeKind kind = type.getKind();
        // This method is unused by the scanner, which calls isPrimitive on the TypeKind directly.
        return kind.isPrimitive();
    }

    /**
     * Determines if a cast is a widening primitive cast (safe, cannot throw).
     * <p>
     * Widening primitive conversions:
     * - byte → short, int, long, float, double
     * - short → int, long, float, double
     * - char → int, long, float, double
     * - int → long, float, double
     * - long → float, double
     * - float → double
     *
     * @param fromType the source type
     * @param toType the target type
     * @return true if this is a safe widening conversion
     */
    private boolean isWideningPrimitiveCast(
            @Nullable TypeMirror fromType,
            @Nullable TypeMirror toType) {
        if (fromType == null || toType == null) {
            return false;
        }

        TypeKind from = fromType.getKind();
        TypeKind to = toType.getKind();

        // Check both are primitive types
        if (!from.isPrimitive() || !to.isPrimitive()) {
            return false;
        }

        // Widening conversions
        switch (from) {
            case BYTE:
                return to == TypeKind.SHORT || to == TypeKind.INT || to == TypeKind.LONG
                        || to == TypeKind.FLOAT || to == TypeKind.DOUBLE;
            case SHORT:
                return to == TypeKind.INT || to == TypeKind.LONG || to == TypeKind.FLOAT || to == TypeKind.DOUBLE;
            case CHAR:
                return to == TypeKind.INT || to == TypeKind.LONG || to == TypeKind.FLOAT || to == TypeKind.DOUBLE;
            case INT:
                return to == TypeKind.LONG || to == TypeKind.FLOAT || to == TypeKind.DOUBLE;
            case LONG:
                return to == TypeKind.FLOAT || to == TypeKind.DOUBLE;
            case FLOAT:
                return to == TypeKind.DOUBLE;
            default:
                return false;
        }
    }

    /**
     * Tree scanner that detects potentially-throwing operations.
     */
    private final class ExceptionScanner extends TreeScanner<Void, Void> {

        /** The CFG node being analyzed. */
        private final CFGNode cfgNode;

        /**
         * Constructs an exception scanner for the given node.
         *
         * @param cfgNode the CFG node to analyze
         */
        ExceptionScanner(@NonNull CFGNode cfgNode) {
            this.cfgNode = cfgNode;
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void p) {
            // Method calls: obj.method() can throw NullPointerException
            ExpressionTree methodSelect = node.getMethodSelect();

            // Check if it's a member select (obj.method or ClassName.method)
            if (methodSelect instanceof MemberSelectTree) {
                // Conservative approach: assume any member select can throw NPE
                addNpeEdge(cfgNode);
            }

            // Calling super continues into the receiver and arguments, where the method select
            // itself is visited again by visitMemberSelect.
            return super.visitMethodInvocation(node, p);
        }

        @Override
        public Void visitMemberSelect(MemberSelectTree node, Void p) {
            // Field access: obj.field can throw NullPointerException
            // We check if this is not a method call context (already handled by visitMethodInvocation)
            Tree parent = getParentTree(node);
            // getParentTree always returns null, so this test always passes and every member
            // select, including a method's select, adds an NPE edge; a call like obj.m() therefore
            // adds two.
            if (!(parent instanceof MethodInvocationTree)) {
                addNpeEdge(cfgNode);
            }
            return super.visitMemberSelect(node, p);
        }

        @Override
        public Void visitArrayAccess(ArrayAccessTree node, Void p) {
            // Array access: arr[i] can throw NullPointerException and ArrayIndexOutOfBoundsException
            addNpeEdge(cfgNode);
            // NPE is added before AIOOBE, so the two edges for one access are created in that
            // order.
            addAioobeEdge(cfgNode);
            return super.visitArrayAccess(node, p);
        }

        @Override
        public Void visitBinary(BinaryTree node, Void p) {
            // Division and remainder: a / b, a % b can throw ArithmeticException
            Tree.Kind kind = node.getKind();
            if (kind == Tree.Kind.DIVIDE || kind == Tree.Kind.REMAINDER) {
                addDivisionEdge(node.getLeftOperand(), node.getRightOperand());
            }
            return super.visitBinary(node, p);
        }

        @Override
        public Void visitCompoundAssignment(CompoundAssignmentTree node, Void p) {
            // Compound division and remainder: a /= b, a %= b can throw ArithmeticException
            Tree.Kind kind = node.getKind();
            if (kind == Tree.Kind.DIVIDE_ASSIGNMENT || kind == Tree.Kind.REMAINDER_ASSIGNMENT) {
                addDivisionEdge(node.getVariable(), node.getExpression());
            }
            return super.visitCompoundAssignment(node, p);
        }

        /**
         * Adds the ArithmeticException edge of a division or remainder with the given operands.
         */
        private void addDivisionEdge(ExpressionTree left, ExpressionTree right) {
            // Only integer division by zero throws ArithmeticException
            // Floating-point division by zero produces Infinity/NaN (no exception)
            TypeMirror leftType = getExpressionType(left);
            TypeMirror rightType = getExpressionType(right);

            // Unknown operand types are treated as integral (conservative)
            boolean leftIntegral = isIntegralOrUnknown(leftType);
            boolean rightIntegral = isIntegralOrUnknown(rightType);
            boolean leftFloat = isFloatingPointType(leftType);
            boolean rightFloat = isFloatingPointType(rightType);

            // Add edge only if both operands are integral or of unknown type
            if (!leftFloat && !rightFloat && (leftIntegral && rightIntegral)) {
                addArithmeticEdge(cfgNode);
            }
        }

        @Override
        public Void visitTypeCast(TypeCastTree node, Void p) {
            // Type cast: (Type) obj can throw ClassCastException
            // However, primitive casts (e.g., (double)x) cannot throw
            TypeMirror fromType = getExpressionType(node.getExpression());
            TypeMirror toType = getTypeFromTree(node.getType());

            // Widening primitive conversions (byte→int, int→long, etc.) never throw
            boolean isWideningPrimitiveCast = isWideningPrimitiveCast(fromType, toType);

            // Conservative: add CCE edge when the target type is non-primitive or unknown
            if (!isWideningPrimitiveCast && (toType == null || !toType.getKind().isPrimitive())) {
                addClassCastEdge(cfgNode);
            }

            return super.visitTypeCast(node, p);
        }

        // Helper methods

        /**
         * Gets the type of an expression tree.
         * Returns null if type information is unavailable (conservative).
         */
        private @Nullable TypeMirror getExpressionType(Tree tree) {
            try {
                // The path is looked up from the first compilation unit that parse returns, so a
                // tree from any other unit finds no path and, through the caught exception, counts
                // as unknown.
                return context.getTrees().getTypeMirror(
                    context.getTrees().getPath(
                        context.getTask().parse().iterator().next(), tree));
            } catch (Exception e) {
                // Every failure, including a missing path or a parse error, becomes an unknown
                // type, which the callers treat as able to throw.
                return null; // Conservative: treat as unknown type
            }
        }

        /**
         * Gets the type from a type tree (e.g., for cast expressions).
         */
        private @Nullable TypeMirror getTypeFromTree(Tree typeTree) {
            try {
                return context.getTrees().getTypeMirror(
                    context.getTrees().getPath(
                        context.getTask().parse().iterator().next(), typeTree));
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Gets the parent Tree of a given Tree.
         * Note: This is a simple implementation that returns null.
         * A full implementation would require parent tracking during scanning.
         */
        private @Nullable Tree getParentTree(Tree tree) {
            // Returning null treats all member selects as field accesses
            // (conservative approach)
            return null;
        }
    }
}
