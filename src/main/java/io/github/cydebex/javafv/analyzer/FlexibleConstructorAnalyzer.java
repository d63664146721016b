package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.StatementTree;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits a constructor body at its explicit {@code super(...)} or {@code this(...)} call
 * (flexible constructor bodies, JEP 482/513).
 *
 * <p>The statements before that call form the prologue, which may not read or call
 * members of the instance under construction ({@link PrologueFieldVerifier} checks this).
 * Only top-level statements of the body are considered, as the call must be a top-level
 * statement. A constructor without an explicit call (javac inserts {@code super()} first
 * after attribution) has an empty prologue.</p>
 */
public final class FlexibleConstructorAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(FlexibleConstructorAnalyzer.class);

    /**
     * Splits a constructor body.
     *
     * @param constructor the constructor ({@code <init>} method)
     * @return the prologue, the call and the epilogue
     */
    public @NonNull ConstructorPrologueInfo analyze(@NonNull MethodTree constructor) {
        Objects.requireNonNull(constructor, "constructor");
        // With no body there is no prologue, no call and no epilogue.
        if (constructor.getBody() == null) {
            return new ConstructorPrologueInfo(List.of(), null, List.of());
        }
        List<? extends StatementTree> statements = constructor.getBody().getStatements();
        // The first top-level super/this call splits the body. Calls nested inside blocks or
        // lambdas are never matched.
        for (int i = 0; i < statements.size(); i++) {
            if (isConstructorCall(statements.get(i))) {
                LOGGER.debug("Constructor call at statement {} of {}", i, statements.size());
                // List.copyOf detaches the parts from the tree's statement list and makes them
                // unmodifiable.
                return new ConstructorPrologueInfo(List.copyOf(statements.subList(0, i)), statements.get(i),
                        List.copyOf(statements.subList(i + 1, statements.size())));
            }
        }
        // No explicit call: the whole body is the epilogue and the call is null.
        return new ConstructorPrologueInfo(List.of(), null, List.copyOf(statements));
    }

    /**
     * True for {@code super(...)}, {@code this(...)} and qualified {@code outer.super(...)}.
     */
    private static boolean isConstructorCall(StatementTree statement) {
        // Only a statement that is itself a method invocation can be the call. An invocation used
        // as an argument or initializer is not.
        if (!(statement instanceof ExpressionStatementTree expression)
                || !(expression.getExpression() instanceof MethodInvocationTree call)) {
            return false;
        }
        String name;
        if (call.getMethodSelect() instanceof IdentifierTree id) {
            name = id.getName().toString();
        } else if (call.getMethodSelect() instanceof MemberSelectTree select) {
            // This covers `outer.super(...)`. `super.m()` has the identifier `m`, so it is not
            // taken for a constructor call.
            name = select.getIdentifier().toString();
        } else {
            return false;
        }
        return "super".equals(name) || "this".equals(name);
    }
}
