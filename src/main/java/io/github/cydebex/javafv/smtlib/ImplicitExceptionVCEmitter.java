package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Emits implicit exception verification conditions (EXC-02, EXC-03) from
 * control-flow tree nodes.
 *
 * <p>Scans the AST for implicit NPE (EXC-02) and implicit ArithmeticException
 * (EXC-03) patterns and appends two-line VC guards to the builder:
 * <ol>
 *   <li>A {@code ;} comment identifying the pattern and source variable</li>
 *   <li>An assertion that the receiver is non-null or the divisor is non-zero</li>
 * </ol>
 *
 * <p>Key rules:
 * <ul>
 *   <li>Every diagnostic is marked {@link io.github.cydebex.javafv.analyzer.AnalysisDiagnostic.Severity#ERROR}</li>
 *   <li>Receivers with an empty or capitalized name (type references) are NOT flagged</li>
 *   <li>Receivers outside the known method-scope variables are NOT flagged</li>
 *   <li>Receivers known to be non-null: return empty diagnostics</li>
 *   <li>Other identifier receivers: assert {@code (not (= receiver_0 0))} and emit an ERROR diagnostic</li>
 *   <li>Division by a literal divisor: return empty diagnostics (no VC)</li>
 *   <li>Division by {@code IdentifierTree}: assert {@code (not (= divisor_0 0))} and emit an ERROR diagnostic</li>
 * </ul>
 */
public final class ImplicitExceptionVCEmitter {

    private final @NonNull SmtLibBuilder builder;

    /**
     * Names of local variables known statically non-null at the current scan point.
     * Defaults to an empty set; callers override via {@link #setKnownNonNullVariables}.
     */
    private @NonNull Set<String> knownNonNullVariables = Collections.emptySet();

    /**
     * Full set of local variables declared in the method being scanned.
     * Receivers not in this set are treated as non-local references and are
     * not flagged. {@code null} until {@link #setKnownMethodScopeVariables}
     * is called, in which case every receiver is considered.
     */
    private @Nullable Set<String> knownMethodScopeVariables = null;

    /**
     * Construct an ImplicitExceptionVCEmitter.
     *
     * @param builder the SmtLibBuilder to emit VC guards into
     * @throws NullPointerException if builder is null
     */
    public ImplicitExceptionVCEmitter(final @NonNull SmtLibBuilder builder) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
    }

    /**
     * Set the list of known non-null local variable names.
     *
     * <p>Variables in this set bypass VC emission for EXC-02: they are
     * statically known non-null and no VC is needed.
     *
     * @param nonNullVars names of variables known to be non-null. Must not be null.
     */
    public void setKnownNonNullVariables(final @NonNull Set<String> nonNullVars) {
        this.knownNonNullVariables = Objects.requireNonNull(nonNullVars, "nonNullVars must not be null");
    }

    /**
     * Set the complete method-scope variable set used to detect whether a
     * given receiver is a local variable.
     *
     * <p>When a receiver's name is not in this set, the receiver is treated
     * as a static class reference (method-scope analysis does not know about
     * it) and no EXC-02 diagnostic is emitted for it.
     *
     * @param methodScopeVars the set of names declared in the current method
     *                        via {@code VariableTree}. Must not be null.
     */
    public void setKnownMethodScopeVariables(final @NonNull Set<String> methodScopeVars) {
        this.knownMethodScopeVariables = Objects.requireNonNull(methodScopeVars, "methodScopeVars must not be null");
    }

    /**
     * Scan a tree node and emit any applicable implicit exception VCs.
     *
     * <p>Recognises these tree shapes:
     * <ul>
     *   <li>{@link ExpressionStatementTree} — unwraps to the inner expression</li>
     *   <li>{@link ReturnTree} — unwraps to the returned expression</li>
     *   <li>{@link VariableTree} — unwraps to the initializer</li>
     *   <li>any other {@link Tree} — used as-is</li>
     * </ul>
     *
     * @param tree the tree node to scan
     * @return list of diagnostics produced for this node
     * @throws NullPointerException if tree is null
     */
    public @NonNull List<AnalysisDiagnostic> scan(final @NonNull Tree tree) {
        Objects.requireNonNull(tree, "tree must not be null");

        final List<AnalysisDiagnostic> diagnostics = new ArrayList<>();

        // Unwrap ReturnTree, ExpressionStatementTree, or VariableTree to get the expression
        Tree innerTree = tree;
        // Statement wrappers are peeled one level only, so a division or call nested deeper inside
        // the expression is not scanned.
        if (tree instanceof ExpressionStatementTree exprStmt) {
            innerTree = exprStmt.getExpression();
        } else if (tree instanceof ReturnTree returnTree) {
            innerTree = returnTree.getExpression();
        } else if (tree instanceof VariableTree varTree) {
            // A declaration without an initializer yields null here; null matches neither
            // instanceof test below, so the scan returns an empty list.
            innerTree = varTree.getInitializer();
        }

        // Only a top-level method call or binary operator is examined; any other expression kind
        // produces no diagnostics and no SMT-LIB output.
        if (innerTree instanceof MethodInvocationTree invocation) {
            diagnostics.addAll(handleMethodInvocation(invocation));
        } else if (innerTree instanceof BinaryTree binary) {
            diagnostics.addAll(handleBinaryOp(binary));
        }

        return diagnostics;
    }

    /**
     * Handle method invocation — check for EXC-02 implicit NPE.
     *
     * <p>Pattern: receiver.method() where receiver is an identifier that is a
     * known local and not in knownNonNullVariables.
     * Asserts {@code (not (= receiver_0 0))} to encode the null-guard for the receiver.
     * Empty or capitalized receiver names are NOT flagged.
     * Receivers in knownNonNullVariables return empty diagnostics (no VC needed).
     */
    private @NonNull List<AnalysisDiagnostic> handleMethodInvocation(final @NonNull MethodInvocationTree invocation) {
        final Tree methodSelect = invocation.getMethodSelect();

        // Unqualified calls such as foo() have no receiver expression and so can never raise the
        // receiver check.
        if (methodSelect instanceof MemberSelectTree memberSelect) {
            final Tree receiverExpr = memberSelect.getExpression();

            // Extract the receiver name
            if (receiverExpr instanceof IdentifierTree receiverIdent) {
                final String receiverName = receiverIdent.getName().toString();

                // Skip empty names and capitalized names (type references)
                if (receiverName.isEmpty() || Character.isUpperCase(receiverName.charAt(0))) {
                    return List.of();
                }

                // EXC-02 only applies to receivers that method-scope analysis
                // tracks (local variables declared in this method). Anything
                // else is treated as a static-class reference and is not the
                // analyser's concern.
                if (knownMethodScopeVariables != null
                        && !knownMethodScopeVariables.contains(receiverName)) {
                    return List.of();
                }

                // Receivers known to be non-null need no VC.
                if (knownNonNullVariables.contains(receiverName)) {
                    return List.of();
                }

                // The receiver may be null: emit the ERROR diagnostic plus an SMT-LIB assertion.
                final String varName = receiverName + "_0";

                // Guard uses the initial SSA index (_0); null is encoded as 0.
                builder.addRawCommand("; EXC-02 guard: receiver non-null check for " + receiverName);
                builder.addRawCommand("(assert (not (= " + varName + " 0)))");

                AnalysisDiagnostic diag = AnalysisDiagnostic.builder(
                    AnalysisDiagnostic.Severity.ERROR,
                    "[javafv/EXC-02] Implicit NullPointerException — "
                        + receiverName + " may be null at method invocation")
                    .nodeKind(Tree.Kind.METHOD_INVOCATION)
                    .build();

                return List.of(diag);
            }

            // Non-identifier receivers - no VC
            return List.of();
        }

        return List.of();
    }

    /**
     * Handle binary operation — check for EXC-03 implicit ArithmeticException.
     *
     * <p>Pattern: a / b or a % b where b is an identifier. Asserts {@code (not (= b_0 0))}
     * and emits an ERROR diagnostic.
     * Literal divisors return empty diagnostics.
     */
    private @NonNull List<AnalysisDiagnostic> handleBinaryOp(final @NonNull BinaryTree binary) {
        // Only / and % can throw ArithmeticException on a zero divisor; every other binary
        // operator is skipped.
        if (binary.getKind() != Tree.Kind.DIVIDE && binary.getKind() != Tree.Kind.REMAINDER) {
            return List.of();
        }

        final Tree rightOperand = binary.getRightOperand();

        // Literal divisor: no EXC-03 VC is emitted.
        if (rightOperand instanceof LiteralTree literalTree) {
            if (literalTree.getKind() == Tree.Kind.INT_LITERAL) {
                final Object value = literalTree.getValue();
                if (value instanceof Integer intVal && intVal != 0) {
                    return List.of();
                }
                if (value instanceof Long longVal && longVal != 0L) {
                    return List.of();
                }
            }
            return List.of();
        } else if (rightOperand instanceof IdentifierTree denomIdent) {
            // Unknown divisor — always emit ERROR VC (divisor may be zero at runtime).

            final String denomName = denomIdent.getName().toString();
            // For a / n the guard asserts n_0 is not 0, again using the variable's version at
            // method entry.
            final String denomVar = denomName + "_0";

            builder.addRawCommand("; EXC-03 guard: division-by-zero check for " + denomName);
            builder.addRawCommand("(assert (not (= " + denomVar + " 0)))");

            AnalysisDiagnostic diag = AnalysisDiagnostic.builder(
                AnalysisDiagnostic.Severity.ERROR,
                "[javafv/EXC-03] Implicit ArithmeticException — "
                    + denomName + " may be zero in division/remainder")
                .nodeKind(Tree.Kind.DIVIDE)
                .build();

            return List.of(diag);
        }

        return List.of();
    }
}
