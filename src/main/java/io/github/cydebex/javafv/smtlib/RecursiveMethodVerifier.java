package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.analyzer.CallGraphInfo;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verification support for recursive methods: recognises recursion and encodes the termination
 * measure obligation.
 *
 * <p>A method is recursive when the call graph lists it among its own callees, or when its body
 * calls a method of the same name with the same number of arguments, unqualified or on
 * {@code this} (a direct self-call). The second check lets the verifier work with an empty call
 * graph.
 *
 * <p>Termination of a recursive method is argued with a measure that stays non-negative and
 * decreases on each recursive call; {@link #encodeNonNegativeMeasure} gives the first obligation.
 */
public final class RecursiveMethodVerifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecursiveMethodVerifier.class);

    private final SmtLibBuilder builder;
    /** Encoder for the recursive call sites; held for callers that encode the calls. */
    private final MethodCallEncoder methodCallEncoder;
    private final CallGraphInfo callGraph;

    /**
     * Creates a recursive method verifier.
     *
     * @param builder the SMT-LIB builder (must not be null)
     * @param methodCallEncoder the encoder for method calls (must not be null)
     * @param callGraph the call graph, possibly empty (must not be null)
     */
    public RecursiveMethodVerifier(@NonNull final SmtLibBuilder builder,
                                   @NonNull final MethodCallEncoder methodCallEncoder,
                                   @NonNull final CallGraphInfo callGraph) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.methodCallEncoder = Objects.requireNonNull(methodCallEncoder, "methodCallEncoder must not be null");
        this.callGraph = Objects.requireNonNull(callGraph, "callGraph must not be null");
    }

    /**
     * Tells whether the method calls itself, directly or per the call graph.
     *
     * @param method the method to check
     * @return true if the method is recursive
     */
    public boolean isRecursive(@NonNull final MethodTree method) {
        // The call graph answer wins outright; the body is scanned only when the graph does not
        // report recursion, so an empty graph still gets direct self-calls detected.
        Objects.requireNonNull(method, "method must not be null");
        if (callGraph.isRecursive(method)) {
            return true;
        }
        // Abstract and native methods have no body, so unless the call graph says otherwise they
        // count as non-recursive.
        if (method.getBody() == null) {
            return false;
        }
        final String name = method.getName().toString();
        // Only name and argument count are compared, so an overload with the same parameter count
        // also counts as a self-call, while a call with a different count does not.
        final int arity = method.getParameters().size();
        // One-element array so the anonymous scanner can set the result; a captured local has to
        // be effectively final.
        final boolean[] found = {false};
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitMethodInvocation(final MethodInvocationTree call, final Void unused) {
                if (call.getArguments().size() == arity && isSelfSelect(call.getMethodSelect(), name)) {
                    found[0] = true;
                }
                // Scanning continues after a match and into the arguments, so calls nested inside
                // them are checked too.
                return super.visitMethodInvocation(call, unused);
            }

            // Returning without calling super skips the whole class body; lambda bodies are not
            // classes and are still scanned.
            @Override
            public Void visitClass(final ClassTree node, final Void unused) {
                // Calls inside nested or anonymous classes target another receiver.
                return null;
            }
        }.scan(method.getBody(), null);
        if (found[0]) {
            LOGGER.debug("Method {} calls itself", name);
        }
        return found[0];
    }

    /**
     * Encodes the obligation that a termination measure is non-negative: {@code (>= measure 0)}.
     *
     * @param measure the measure term (an Int)
     * @return the non-negativity condition
     */
    public @NonNull SmtLibTerm encodeNonNegativeMeasure(@NonNull final SmtLibTerm measure) {
        Objects.requireNonNull(measure, "measure must not be null");
        // The zero constant is Int-sorted, so the measure has to be an Int term for the comparison
        // to be well sorted.
        return builder.mkGe(measure, SmtLibTerm.constant("0", SmtLibSort.INT));
    }

    /**
     * Matches f(...) and this.f(...) only; super.f(...), Outer.this.f(...) and calls on any other
     * receiver are not treated as self-calls.
     */
    private static boolean isSelfSelect(final Tree select, final String name) {
        if (select instanceof IdentifierTree id) {
            return id.getName().contentEquals(name);
        }
        if (select instanceof MemberSelectTree member) {
            return member.getIdentifier().contentEquals(name)
                && member.getExpression() instanceof IdentifierTree receiver
                && receiver.getName().contentEquals("this");
        }
        return false;
    }
}
