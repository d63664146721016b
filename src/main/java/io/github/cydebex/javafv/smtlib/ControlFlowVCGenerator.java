package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.ArrayTypeTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CatchTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.DoWhileLoopTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.LabeledStatementTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.PrimitiveTypeTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.UnionTypeTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.tree.WhileLoopTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.PostconditionAnalyzer;
import io.github.cydebex.javafv.analyzer.PreconditionAnalyzer;
import io.github.cydebex.javafv.pattern.PatternMatch;
import io.github.cydebex.javafv.pattern.PatternMatcher;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the control-flow verification conditions of a method: the three inductive conditions
 * of every loop, the path conditions of every try/catch/finally, the branch conditions of the
 * method, and the exception diagnostics EXC-01 to EXC-04.
 *
 * <p>The work is done by the encoders this class drives:
 * <ul>
 *   <li>expressions: {@link ExpressionTranslator} over {@link SSAEncoder} versions, with array
 *       reads and stores through {@link ArrayTranslator};</li>
 *   <li>loops: invariants come from {@link PatternMatcher} (the best loop pattern, or the
 *       conservative fallback), are versioned by {@link LoopInvariantEncoder} and turned into the
 *       ESTABLISH, PRESERVE and USE conditions by {@link ThreePhaseLoopVerifier};</li>
 *   <li>try statements: {@link ExceptionPathEncoder}, and {@link TryWithResourcesEncoder} for
 *       statements with resources;</li>
 *   <li>exception diagnostics: {@link ThrowVCEncoder} (with {@link CheckedExceptionEncoder}) for
 *       explicit {@code throw}s and {@link ImplicitExceptionVCEmitter} for implicit null
 *       dereferences and divisions by zero.</li>
 * </ul>
 *
 * <p>Statements are encoded in SSA form: an assignment {@code x = e} yields {@code (= x_k e)} over
 * the versions current before it. Each loop and each try statement is encoded from a fresh SSA
 * state; a loop's head state havocs (gives fresh versions to) every variable the loop assigns, so
 * the PRESERVE condition reads {@code inv(head) && guard(head) && body(head, end) ==> inv(end)}.
 * Statements the encoder cannot follow (nested branches and loops, calls) havoc the variables they
 * assign. With bounded arithmetic the PRESERVE condition assumes the integers at the loop head are
 * in the 32-bit range and requires every integer updated in the loop to stay in it (no overflow).
 *
 * <p>The try/catch/finally conditions carry the effects of each path with the postcondition
 * {@code true}; the method contract itself is checked by the method-level VC.
 * The USE condition concludes the invariant at exit, which is what the code after the loop can
 * rely on.
 *
 * <p>Not thread-safe: {@link #getExceptionDiagnostics()} reports the last {@link #generateVCs} call.
 */
public final class ControlFlowVCGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ControlFlowVCGenerator.class);

    /** {@code loop invariant <expr>;}: group 1 is the expression. */
    private static final Pattern INVARIANT_CLAUSE = Pattern.compile("^\\s*loop\\s+invariant\\s+(.+?)\\s*;?\\s*$");

    /**
     * Shared constant: the guard of a for loop without a condition and the postcondition of every
     * try path.
     */
    private static final SmtLibTerm TRUE = SmtLibTerm.constant("true", SmtLibSort.BOOL);

    private final AnalysisContext context;
    private final Types types;
    private final boolean useBitvectorArithmetic;
    private final PatternMatcher patternMatcher = new PatternMatcher();
    private final CheckedExceptionEncoder checkedExceptionEncoder = new CheckedExceptionEncoder();

    /** Diagnostics of the last {@link #generateVCs} call. */
    private List<AnalysisDiagnostic> exceptionDiagnostics = List.of();

    /**
     * Creates a generator using mathematical integers.
     *
     * @param context the analysis context
     * @param types the javac type utilities
     */
    public ControlFlowVCGenerator(@NonNull final AnalysisContext context, @NonNull final Types types) {
        this(context, types, false);
    }

    /**
     * Creates a generator.
     *
     * @param context the analysis context
     * @param types the javac type utilities
     * @param useBitvectorArithmetic whether integers are 32-bit machine integers; loop preservation
     *     then also requires that updated integers do not overflow
     */
    public ControlFlowVCGenerator(@NonNull final AnalysisContext context, @NonNull final Types types,
                                  final boolean useBitvectorArithmetic) {
        this.context = Objects.requireNonNull(context, "context must not be null");
        this.types = Objects.requireNonNull(types, "types must not be null");
        this.useBitvectorArithmetic = useBitvectorArithmetic;
    }

    /**
     * Generates the control-flow verification conditions of a method.
     *
     * @param method the method (must not be null)
     * @return the verification conditions
     */
    public @NonNull VerificationConditions generateVCs(@NonNull final MethodTree method) {
        Objects.requireNonNull(method, "method must not be null");
        LOGGER.debug("Generating control flow VCs for {}", method.getName());

        // QF_AUFLIA is the SMT-LIB logic of quantifier-free formulas over arrays, uninterpreted
        // functions and linear integer arithmetic; one builder serves every condition of the
        // method.
        final SmtLibBuilder builder = new SmtLibBuilder().setLogic("QF_AUFLIA");
        // This map is handed to every Translator of the call and grows when a loop adds its
        // synthetic iteration index, so it is built afresh for each call.
        final Map<String, SmtLibSort> sorts = collectSorts(method);

        final List<SmtLibTerm> preconditions = encodePreconditions(method, builder);
        final List<SmtLibTerm> postconditions = encodePostconditions(method, builder, sorts);

        final Map<Tree, LoopVCs> loopVCs = new LinkedHashMap<>();
        final Map<TryTree, ExceptionVCs> exceptionVCs = new LinkedHashMap<>();
        final Map<String, List<SmtLibTerm>> pathConditions = new LinkedHashMap<>();

        // A method without a body (abstract or native) gets only its contract terms and no loop,
        // try or branch conditions.
        if (method.getBody() != null) {
            // Each component gets its own SSAEncoder, so versions drawn by one do not shift the
            // numbering of another.
            final ThreePhaseLoopVerifier loopVerifier = new ThreePhaseLoopVerifier(
                builder, new SSAEncoder(), new LoopInvariantEncoder(builder, new SSAEncoder(), false));
            final ExceptionPathEncoder pathEncoder = new ExceptionPathEncoder(builder, new SSAEncoder(), types);
            final TryWithResourcesEncoder resourcesEncoder = new TryWithResourcesEncoder(pathEncoder);
            // Statements before a loop in its block establish the loop's entry state.
            final Map<Tree, List<? extends StatementTree>> prefixes = new IdentityHashMap<>();

            // A block is visited before its statements, so a loop's prefix is recorded before the
            // loop visit below looks it up.
            new TreeScanner<Void, Void>() {
                @Override
                public Void visitBlock(final BlockTree node, final Void unused) {
                    final List<? extends StatementTree> statements = node.getStatements();
                    for (int i = 0; i < statements.size(); i++) {
                        Tree statement = statements.get(i);
                        // A labelled loop is keyed by the loop itself, since that is the node the
                        // loop visits receive.
                        while (statement instanceof LabeledStatementTree labeled) {
                            statement = labeled.getStatement();
                        }
                        // The prefix covers only the earlier statements of the innermost enclosing
                        // block; a loop that is not a direct block statement, such as the unbraced
                        // body of an if, falls back to an empty prefix.
                        prefixes.put(statement, statements.subList(0, i));
                    }
                    return super.visitBlock(node, unused);
                }

                @Override
                public Void visitForLoop(final ForLoopTree node, final Void unused) {
                    // The loop is encoded before its body is scanned, so an outer loop precedes
                    // its inner loops in the insertion-ordered map.
                    loopVCs.put(node, encodeLoop(node, prefixes.getOrDefault(node, List.of()),
                        builder, sorts, loopVerifier));
                    return super.visitForLoop(node, unused);
                }

                @Override
                public Void visitWhileLoop(final WhileLoopTree node, final Void unused) {
                    loopVCs.put(node, encodeLoop(node, prefixes.getOrDefault(node, List.of()),
                        builder, sorts, loopVerifier));
                    return super.visitWhileLoop(node, unused);
                }

                @Override
                public Void visitDoWhileLoop(final DoWhileLoopTree node, final Void unused) {
                    loopVCs.put(node, encodeLoop(node, prefixes.getOrDefault(node, List.of()),
                        builder, sorts, loopVerifier));
                    return super.visitDoWhileLoop(node, unused);
                }

                @Override
                public Void visitEnhancedForLoop(final EnhancedForLoopTree node, final Void unused) {
                    loopVCs.put(node, encodeLoop(node, prefixes.getOrDefault(node, List.of()),
                        builder, sorts, loopVerifier));
                    return super.visitEnhancedForLoop(node, unused);
                }

                @Override
                public Void visitTry(final TryTree node, final Void unused) {
                    // Nested try statements are reached by the super call and get their own
                    // entries.
                    exceptionVCs.put(node, encodeTry(node, builder, sorts, pathEncoder, resourcesEncoder));
                    return super.visitTry(node, unused);
                }

                @Override
                public Void visitClass(final ClassTree node, final Void unused) {
                    return null; // local and anonymous classes have their own methods
                }

                @Override
                public Void visitLambdaExpression(final LambdaExpressionTree node, final Void unused) {
                    return null; // a lambda body is a separate method
                }
            }.scan(method.getBody(), null);

            // Branch conditions come from a separate pass over the whole body, independent of the
            // loop and try encodings.
            collectPathConditions(method.getBody(), builder, sorts, pathConditions);
        }

        // The list is replaced, not appended to, on every call, even for a method without a body.
        exceptionDiagnostics = List.copyOf(scanExceptions(method, builder, checkedExceptionEncoder));

        final VerificationConditions result = new VerificationConditions(
            preconditions, postconditions, loopVCs, exceptionVCs, pathConditions);
        LOGGER.debug("Method {}: {} control flow VCs, {} exception diagnostics",
            method.getName(), result.totalVCCount(), exceptionDiagnostics.size());
        return result;
    }

    /**
     * Returns the exception diagnostics (EXC-01 to EXC-04) of the last {@link #generateVCs} call.
     *
     * @return the diagnostics; empty before the first call
     */
    public @NonNull List<AnalysisDiagnostic> getExceptionDiagnostics() {
        return exceptionDiagnostics;
    }

    /**
     * Scans a method for exception diagnostics without generating VCs: undeclared checked throws
     * (EXC-01), implicit null dereferences (EXC-02) and divisions by zero (EXC-03), and
     * {@code throw null} (EXC-04).
     *
     * @param method the method to scan
     * @return the diagnostics, in source order per kind
     */
    public static @NonNull List<AnalysisDiagnostic> scanMethodForExceptionDiagnostics(
            @NonNull final MethodTree method) {
        Objects.requireNonNull(method, "method must not be null");
        // The static form needs no context, so it builds its own builder and checked-exception
        // encoder.
        return scanExceptions(method, new SmtLibBuilder().setLogic("QF_AUFLIA"), new CheckedExceptionEncoder());
    }

    // ------------------------------------------------------------------------------------------
    // Exception diagnostics
    // ------------------------------------------------------------------------------------------

    private static List<AnalysisDiagnostic> scanExceptions(final MethodTree method, final SmtLibBuilder builder,
                                                           final CheckedExceptionEncoder checkedEncoder) {
        final List<AnalysisDiagnostic> diagnostics = new ArrayList<>();
        if (method.getBody() == null) {
            return diagnostics;
        }
        final Set<String> declared = new LinkedHashSet<>();
        for (final ExpressionTree thrown : method.getThrows()) {
            // Declared types are kept as written in the throws clause, while handler types below
            // are reduced to simple names.
            declared.add(thrown.toString());
        }

        final ThrowVCEncoder throwEncoder = new ThrowVCEncoder(checkedEncoder, builder);
        final ImplicitExceptionVCEmitter implicitEmitter = new ImplicitExceptionVCEmitter(builder);
        final Set<String> scopeVariables = new HashSet<>();
        final Set<String> nonNullVariables = new HashSet<>();
        for (final VariableTree parameter : method.getParameters()) {
            scopeVariables.add(parameter.getName().toString());
        }
        // The emitter keeps the live sets; the scan adds each local before the statements that
        // follow its declaration are looked at.
        implicitEmitter.setKnownMethodScopeVariables(scopeVariables);
        implicitEmitter.setKnownNonNullVariables(nonNullVariables);

        new TreeScanner<Void, Void>() {
            /** Exception types caught around the current point (try blocks only). */
            private final Deque<List<String>> caught = new ArrayDeque<>();
            /** Catch parameter name to its type, for rethrows. */
            private final Map<String, String> catchParams = new HashMap<>();

            @Override
            public Void visitTry(final TryTree node, final Void unused) {
                final List<String> handled = new ArrayList<>();
                for (final CatchTree catchTree : node.getCatches()) {
                    handled.addAll(alternatives(catchTree.getParameter().getType()));
                }
                // Resources are scanned before this try's handlers are pushed, and the catches and
                // finally after they are popped, so a throw inside a handler or finally block is
                // checked only against outer handlers and the declared types.
                scan(node.getResources(), null);
                caught.push(handled);
                scan(node.getBlock(), null);
                caught.pop();
                scan(node.getCatches(), null);
                scan(node.getFinallyBlock(), null);
                return null;
            }

            @Override
            public Void visitCatch(final CatchTree node, final Void unused) {
                final VariableTree parameter = node.getParameter();
                final List<String> alternatives = alternatives(parameter.getType());
                // For a multi-catch the declared type of the parameter is the union; its first
                // alternative stands for it.
                catchParams.put(parameter.getName().toString(), alternatives.isEmpty() ? "Exception" : alternatives.get(0));
                return super.visitCatch(node, unused);
            }

            @Override
            public Void visitVariable(final VariableTree node, final Void unused) {
                scopeVariables.add(node.getName().toString());
                final ExpressionTree init = node.getInitializer();
                // Only an initializer that is a new-expression or a non-null literal marks a
                // variable non-null; later reassignments are not tracked.
                if (init instanceof NewClassTree || (init instanceof LiteralTree literal
                        && literal.getKind() != Tree.Kind.NULL_LITERAL)) {
                    nonNullVariables.add(node.getName().toString());
                }
                // The variable is already in scope when the emitter sees its declaration, so "int
                // q = a / b;" is checked like any other statement.
                diagnostics.addAll(implicitEmitter.scan(node));
                return super.visitVariable(node, unused);
            }

            @Override
            public Void visitExpressionStatement(final ExpressionStatementTree node, final Void unused) {
                diagnostics.addAll(implicitEmitter.scan(node));
                return super.visitExpressionStatement(node, unused);
            }

            @Override
            public Void visitReturn(final ReturnTree node, final Void unused) {
                // A bare "return;" has nothing to dereference or divide.
                if (node.getExpression() != null) {
                    diagnostics.addAll(implicitEmitter.scan(node));
                }
                return super.visitReturn(node, unused);
            }

            @Override
            public Void visitThrow(final ThrowTree node, final Void unused) {
                // A fresh set per throw: the declared types plus the handlers of every try block
                // enclosing this throw.
                final Set<String> allowed = new LinkedHashSet<>(declared);
                // push adds at the head, so iteration runs from the innermost try outwards.
                for (final List<String> handled : caught) {
                    allowed.addAll(handled);
                    if (handled.contains("Exception") || handled.contains("Throwable")) {
                        // A catch-all handler takes any thrown type.
                        final String thrown = thrownTypeText(node.getExpression());
                        // For "throw e" the catch parameter's recorded type is used, so e caught
                        // as IOException adds "IOException"; for "throw new Foo()" the class name
                        // "Foo" is added.
                        allowed.add(simpleName(catchParams.getOrDefault(thrown, thrown)));
                    }
                }
                // "true" is passed as the path condition of every throw.
                diagnostics.addAll(throwEncoder.encodeThrow(node, allowed, "true", catchParams));
                return super.visitThrow(node, unused);
            }

            @Override
            public Void visitClass(final ClassTree node, final Void unused) {
                return null;
            }

            @Override
            public Void visitLambdaExpression(final LambdaExpressionTree node, final Void unused) {
                return null;
            }
        }.scan(method.getBody(), null);
        return diagnostics;
    }

    private static List<String> alternatives(final Tree typeTree) {
        final List<String> names = new ArrayList<>();
        // Each multi-catch alternative is returned separately; "IOException | SQLException" gives
        // both simple names.
        if (typeTree instanceof UnionTypeTree union) {
            for (final Tree alternative : union.getTypeAlternatives()) {
                names.add(simpleName(alternative.toString()));
            }
        } else if (typeTree != null) {
            names.add(simpleName(typeTree.toString()));
        }
        return names;
    }

    private static String thrownTypeText(final ExpressionTree expression) {
        // A new-expression gives its class name; any other expression, such as a variable, gives
        // its source text.
        return expression instanceof NewClassTree newClass ? newClass.getIdentifier().toString() : expression.toString();
    }

    private static String simpleName(final String name) {
        // Type arguments are cut first so a dot inside them is ignored; "java.util.List<a.B>"
        // gives "List", and a name without a dot is returned whole.
        final int generic = name.indexOf('<');
        final String raw = generic >= 0 ? name.substring(0, generic) : name;
        return raw.substring(raw.lastIndexOf('.') + 1);
    }

    // ------------------------------------------------------------------------------------------
    // Method contracts
    // ------------------------------------------------------------------------------------------

    private List<SmtLibTerm> encodePreconditions(final MethodTree method, final SmtLibBuilder builder) {
        final List<SmtLibTerm> terms = new ArrayList<>();
        final PreconditionEncoder encoder = new PreconditionEncoder(builder, false);
        // Clauses are numbered from 1 in analysis order.
        final List<String> clauses = new PreconditionAnalyzer().analyze(method, context).getRequiresClauses();
        for (int i = 0; i < clauses.size(); i++) {
            try {
                terms.add(encoder.encodeClause(clauses.get(i), i + 1));
            } catch (RuntimeException e) {
                // An unencodable clause is dropped without shifting the numbers of the others.
                LOGGER.debug("Precondition '{}' not encodable: {}", clauses.get(i), e.toString());
            }
        }
        return terms;
    }

    private List<SmtLibTerm> encodePostconditions(final MethodTree method, final SmtLibBuilder builder,
                                                  final Map<String, SmtLibSort> sorts) {
        final List<SmtLibTerm> terms = new ArrayList<>();
        // A constructor has no return type tree and gets Int as the result sort.
        final SmtLibSort resultSort = method.getReturnType() == null ? SmtLibSort.INT
            : sortOf(method.getReturnType());
        final PostconditionEncoder encoder = new PostconditionEncoder(builder, new SSAEncoder(), resultSort);
        for (final String clause : new PostconditionAnalyzer().analyze(method, context).getEnsuresClauses()) {
            try {
                terms.add(encoder.encodeClause(clause));
            } catch (RuntimeException e) {
                LOGGER.debug("Postcondition '{}' not encodable: {}", clause, e.toString());
            }
        }
        return terms;
    }

    // ------------------------------------------------------------------------------------------
    // Loops
    // ------------------------------------------------------------------------------------------

    private LoopVCs encodeLoop(final Tree loop, final List<? extends StatementTree> prefix,
                               final SmtLibBuilder builder, final Map<String, SmtLibSort> sorts,
                               final ThreePhaseLoopVerifier verifier) {
        // Each loop starts from a fresh SSA state, so its prefix is encoded from the first
        // versions and the conditions of different loops share no versions.
        final SSAEncoder ssa = new SSAEncoder();
        final Translator translator = new Translator(context, builder, ssa, sorts);
        final EdgeCaseVerifier edgeCases = new EdgeCaseVerifier(builder); // the 32-bit range of an int
        final List<SmtLibTerm> entryFacts = new ArrayList<>();
        // Entry facts: the prefix first, then a for loop's initializer.
        translator.encodeStatements(prefix, entryFacts);
        final List<StatementTree> body = new ArrayList<>();
        final List<String> invariantExpressions = new ArrayList<>();
        ExpressionTree condition = null;

        if (loop instanceof ForLoopTree forLoop) {
            translator.encodeStatements(forLoop.getInitializer(), entryFacts);
            condition = forLoop.getCondition();
            body.add(forLoop.getStatement());
            // The update follows the body, so one iteration is the body and then the update.
            body.addAll(forLoop.getUpdate());
        } else if (loop instanceof WhileLoopTree whileLoop) {
            condition = whileLoop.getCondition();
            body.add(whileLoop.getStatement());
        } else if (loop instanceof DoWhileLoopTree doWhile) {
            // Checked as a while loop whose guard is evaluated at the head.
            condition = doWhile.getCondition();
            body.add(doWhile.getStatement());
        } else if (loop instanceof EnhancedForLoopTree enhancedFor) {
            // for (T x : a) iterates a synthetic index from 0 to a.length.
            final String array = enhancedFor.getExpression() instanceof IdentifierTree id
                ? id.getName().toString() : "iterable";
            // For "for (int v : data)" the index is "__iter_data_idx"; a source that is not a
            // plain identifier uses "iterable".
            final String index = "__iter_" + array + "_idx";
            // This writes into the per-call map, so later Translators of the same call declare the
            // index as Int.
            sorts.putIfAbsent(index, SmtLibSort.INT);
            entryFacts.add(builder.mkEq(translator.assign(index), SmtLibTerm.constant("0", SmtLibSort.INT)));
            // Synthetic invariants are listed before the pattern invariants.
            invariantExpressions.add("0 <= " + index + " <= " + array + ".length");
            translator.enhancedFor = enhancedFor;
            translator.enhancedForIndex = index;
            body.add(enhancedFor.getStatement());
        }

        final List<String> invariants = new ArrayList<>(invariantExpressions);
        invariants.addAll(invariantsFor(loop));
        final Set<String> invariantVariables = new LinkedHashSet<>();
        final LoopInvariantEncoder versioning = new LoopInvariantEncoder(builder, ssa, false);
        for (final String invariant : invariants) {
            try {
                // Variables of an unparsable invariant are skipped here; the invariant itself is
                // dropped again when it fails to encode below.
                invariantVariables.addAll(versioning.extractVariables(invariant));
            } catch (RuntimeException e) {
                LOGGER.debug("Invariant '{}' not parsable: {}", invariant, e.toString());
            }
        }
        // Entry state: versions after the initialisation. Array lengths are never negative.
        final Map<String, Integer> entryVersions = versionsOf(ssa, invariantVariables);
        for (final String variable : invariantVariables) {
            // A name ending in "_length" is taken as an array length; data_length at entry version
            // k gives (>= data_length_k 0).
            if (variable.endsWith("_length")) {
                entryFacts.add(builder.mkGe(SmtLibTerm.variable(variable + "_" + entryVersions.get(variable),
                    SmtLibSort.INT), SmtLibTerm.constant("0", SmtLibSort.INT)));
            }
        }
        final SmtLibTerm precondition = conjunction(builder, entryFacts);

        // Head state: every variable the loop assigns gets a fresh, unconstrained version.
        final Set<String> modified = assignedVariables(loop);
        // The synthetic index is never assigned in source, so it is added to the havocked set by
        // hand.
        if (translator.enhancedForIndex != null) {
            modified.add(translator.enhancedForIndex);
        }
        for (final String variable : modified) {
            // Havocking after the entry facts gives every modified variable a head version
            // distinct from its entry version; unmodified variables keep their entry versions at
            // the head.
            translator.havoc(variable);
        }
        final Map<String, Integer> headVersions = versionsOf(ssa, invariantVariables);
        // Translated over head versions; a for loop without a condition gets the guard true.
        SmtLibTerm guard = condition == null ? TRUE : translator.translate(condition, SmtLibSort.BOOL);

        // One iteration. With machine integers every int at the head is in range.
        final List<SmtLibTerm> transition = new ArrayList<>();
        if (useBitvectorArithmetic) {
            // Sorted names give a stable clause order; every Int variable, not only the modified
            // ones, is assumed in range at its head version.
            for (final String variable : new TreeSet<>(sorts.keySet())) {
                if (sorts.get(variable) == SmtLibSort.INT) {
                    // These range facts sit in the transition, on the assumption side of PRESERVE.
                    transition.add(edgeCases.generateOverflowCheck(translator.current(variable), TypeKind.INT));
                }
            }
        }
        if (translator.enhancedForIndex != null) {
            // This guard replaces the one above and is built before the body so it reads the head
            // version of the index.
            guard = translator.enhancedForGuard();
            // The element is bound before the body, so the body reads the array at the head index.
            translator.encodeEnhancedForElement(transition);
        }
        translator.encodeStatements(body, transition);
        if (translator.enhancedForIndex != null) {
            // The index increment follows the body, matching the order of one iteration.
            translator.encodeIncrement(translator.enhancedForIndex, transition);
        }
        final Map<String, Integer> endVersions = versionsOf(ssa, invariantVariables);

        final List<SmtLibTerm> atEntry = new ArrayList<>();
        final List<SmtLibTerm> atHead = new ArrayList<>();
        final List<SmtLibTerm> atEnd = new ArrayList<>();
        for (final String invariant : invariants) {
            try {
                // All three versions are encoded before any is kept, so an invariant that fails at
                // one version is dropped from all three lists and they stay aligned.
                final SmtLibTerm entry = verifier.encodeInvariantAtVersion(invariant, entryVersions);
                final SmtLibTerm head = verifier.encodeInvariantAtVersion(invariant, headVersions);
                final SmtLibTerm end = verifier.encodeInvariantAtVersion(invariant, endVersions);
                atEntry.add(entry);
                atHead.add(head);
                atEnd.add(end);
            } catch (RuntimeException e) {
                LOGGER.debug("Invariant '{}' skipped: {}", invariant, e.toString());
            }
        }
        if (useBitvectorArithmetic) {
            for (final String variable : modified) {
                // Modified variables with no recorded sort count as Int; their range checks go
                // into the conclusion, so PRESERVE also requires that they do not overflow.
                if (sorts.getOrDefault(variable, SmtLibSort.INT) == SmtLibSort.INT) {
                    atEnd.add(edgeCases.generateOverflowCheck(
                        SmtLibTerm.variable(ssa.getCurrentVersionName(variable), SmtLibSort.INT), TypeKind.INT));
                }
            }
        }

        final SmtLibTerm invariantAtHead = conjunction(builder, atHead);
        final List<SmtLibTerm> step = new ArrayList<>();
        step.add(guard);
        step.addAll(transition);
        // ESTABLISH reads entry versions: the prefix and initializer facts must imply the
        // invariants before the first iteration.
        final SmtLibTerm establish = verifier.establishmentVC(precondition, conjunction(builder, atEntry));
        final SmtLibTerm preserve = verifier.preservationVC(
            invariantAtHead, conjunction(builder, step), conjunction(builder, atEnd));
        // After the loop the code relies on the invariant at the exit state, which is the head
        // state with the guard false.
        final SmtLibTerm use = verifier.useVC(invariantAtHead, guard, invariantAtHead);
        return new LoopVCs(establish, preserve, use);
    }

    /** The {@code loop invariant} expressions for a loop: the best pattern, else the fallback. */
    private List<String> invariantsFor(final Tree loop) {
        PatternMatch match;
        try {
            // The conservative fallback runs only when no pattern matches; an exception from
            // either gives no invariants at all.
            match = patternMatcher.matchLoop(loop, context)
                .orElseGet(() -> patternMatcher.generateConservativeInvariants(loop, context));
        } catch (RuntimeException e) {
            LOGGER.debug("No invariants for {} loop: {}", loop.getKind(), e.toString());
            return List.of();
        }
        final List<String> expressions = new ArrayList<>();
        for (final String clause : match.getInvariants()) {
            final Matcher matcher = INVARIANT_CLAUSE.matcher(clause);
            if (matcher.matches()) {
                // Only "loop invariant" clauses are kept; "loop invariant 0 <= i;" gives "0 <= i",
                // and other clause kinds are dropped.
                expressions.add(matcher.group(1));
            }
        }
        return expressions;
    }

    private static Map<String, Integer> versionsOf(final SSAEncoder ssa, final Set<String> variables) {
        final Map<String, Integer> versions = new HashMap<>();
        for (final String variable : variables) {
            versions.put(variable, ssa.getCurrentVersionNumber(variable));
        }
        return versions;
    }

    private static Set<String> assignedVariables(final Tree tree) {
        final Set<String> names = new LinkedHashSet<>();
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitAssignment(final AssignmentTree node, final Void unused) {
                addTarget(node.getVariable());
                return super.visitAssignment(node, unused);
            }

            @Override
            public Void visitCompoundAssignment(final CompoundAssignmentTree node, final Void unused) {
                addTarget(node.getVariable());
                return super.visitCompoundAssignment(node, unused);
            }

            @Override
            public Void visitUnary(final UnaryTree node, final Void unused) {
                switch (node.getKind()) {
                    // Increments and decrements count as assignments of their operand.
                    case PREFIX_INCREMENT, PREFIX_DECREMENT, POSTFIX_INCREMENT, POSTFIX_DECREMENT ->
                        addTarget(node.getExpression());
                    default -> { }
                }
                return super.visitUnary(node, unused);
            }

            @Override
            public Void visitVariable(final VariableTree node, final Void unused) {
                // A variable declared inside the loop counts as modified, since it takes a new
                // value each iteration.
                names.add(node.getName().toString());
                return super.visitVariable(node, unused);
            }

            @Override
            public Void visitClass(final ClassTree node, final Void unused) {
                return null;
            }

            @Override
            public Void visitLambdaExpression(final LambdaExpressionTree node, final Void unused) {
                return null;
            }

            private void addTarget(final ExpressionTree target) {
                ExpressionTree current = target;
                // An element store counts as an assignment of the whole array; "a[i][j] = v" adds
                // "a".
                while (current instanceof ArrayAccessTree access) {
                    current = access.getExpression();
                }
                // Field targets such as this.x are not identifiers and are not recorded.
                if (current instanceof IdentifierTree id) {
                    names.add(id.getName().toString());
                }
            }
        }.scan(tree, null);
        return names;
    }

    // ------------------------------------------------------------------------------------------
    // Try statements
    // ------------------------------------------------------------------------------------------

    private ExceptionVCs encodeTry(final TryTree tryTree, final SmtLibBuilder builder,
                                   final Map<String, SmtLibSort> sorts, final ExceptionPathEncoder pathEncoder,
                                   final TryWithResourcesEncoder resourcesEncoder) {
        final SSAEncoder ssa = new SSAEncoder();
        final Translator translator = new Translator(context, builder, ssa, sorts);

        final List<SmtLibTerm> tryVCs = new ArrayList<>();
        // The try block, the finally block and then each catch block are encoded on one SSA chain
        // in that order, so catch versions continue after the finally block's versions.
        translator.encodeStatements(tryTree.getBlock().getStatements(), tryVCs);
        final List<SmtLibTerm> finallyVCs = new ArrayList<>();
        if (tryTree.getFinallyBlock() != null) {
            translator.encodeStatements(tryTree.getFinallyBlock().getStatements(), finallyVCs);
        }

        final List<ExceptionPathEncoder.CatchClause> catches = new ArrayList<>();
        final List<TypeMirror> possible = new ArrayList<>();
        final Set<String> possibleNames = new HashSet<>();
        // Duplicates are dropped by type text, keeping the first occurrence.
        for (final TypeMirror thrown : thrownTypes(tryTree.getBlock())) {
            if (possibleNames.add(thrown.toString())) {
                possible.add(thrown);
            }
        }
        for (final CatchTree catchTree : tryTree.getCatches()) {
            final List<SmtLibTerm> catchVCs = new ArrayList<>();
            translator.encodeStatements(catchTree.getBlock().getStatements(), catchVCs);
            final String parameter = catchTree.getParameter().getName().toString();
            final Tree type = catchTree.getParameter().getType();
            // A single type is wrapped in a list so both forms go through the same loop.
            final List<Tree> alternatives = type instanceof UnionTypeTree union
                ? new ArrayList<>(union.getTypeAlternatives()) : List.of(type);
            for (final Tree alternative : alternatives) {
                final TypeMirror caught = resolveType(alternative);
                // Multi-catch alternatives become separate clauses sharing parameter and body.
                catches.add(new ExceptionPathEncoder.CatchClause(caught, parameter, catchVCs));
                // A handler exists for this type, so its path is taken into account even when
                // only an unchecked or unresolved call can raise it.
                if (possibleNames.add(caught.toString())) {
                    possible.add(caught);
                }
            }
        }

        // Every path is checked against true; the method contract belongs to the method-level
        // condition.
        final SmtLibTerm postcondition = TRUE;
        // One shared symbol stands for whether the try completed without an exception.
        final SmtLibTerm noException = SmtLibTerm.variable("no_exception_thrown", SmtLibSort.BOOL);
        final List<SmtLibTerm> finallyPath = new ArrayList<>();

        if (!tryTree.getResources().isEmpty()) {
            final List<TryWithResourcesEncoder.Resource> resources = new ArrayList<>();
            for (final Tree resource : tryTree.getResources()) {
                if (resource instanceof VariableTree variable) {
                    resources.add(new TryWithResourcesEncoder.Resource(
                        variable.getName().toString(), resolveType(variable.getType())));
                } else if (resource instanceof ExpressionTree expression) {
                    // An expression resource has no name, so its text is turned into an
                    // identifier; "this.in" becomes "this_in".
                    resources.add(new TryWithResourcesEncoder.Resource(
                        expression.toString().replaceAll("[^A-Za-z0-9_]", "_"), resolveType(expression)));
                }
            }
            final TryWithResourcesEncoder.TryWithResourcesContext twr =
                TryWithResourcesEncoder.TryWithResourcesContext.builder()
                    .resources(resources)
                    .tryBlockVCs(tryVCs)
                    .catchClauses(catches)
                    .postcondition(postcondition)
                    .build();
            final ExceptionPathEncoder.TryContext desugared = resourcesEncoder.desugar(twr);
            // Resource acquisition comes before the normal path of the desugared statement.
            final List<SmtLibTerm> normal = new ArrayList<>(resourcesEncoder.encodeResourceAcquisition(resources));
            normal.add(pathEncoder.encodeNormalPath(desugared));
            // The closes produced by desugaring come before the condition for the user's finally
            // block.
            finallyPath.addAll(desugared.finallyBlockVCs());
            if (!finallyVCs.isEmpty()) {
                finallyPath.add(pathEncoder.encodeFinallyAlwaysExecutes(
                    finallyVCs, noException, builder.mkNot(noException)));
            }
            return new ExceptionVCs(normal, resourcesEncoder.encodeExceptionPathsWithSuppression(twr), finallyPath);
        }

        final ExceptionPathEncoder.TryContext tryContext = ExceptionPathEncoder.TryContext.builder()
            .tryBlockVCs(tryVCs)
            .catchClauses(catches)
            .finallyBlockVCs(finallyVCs)
            .possibleExceptions(possible)
            .postcondition(postcondition)
            .build();
        if (tryTree.getFinallyBlock() != null) {
            finallyPath.add(pathEncoder.encodeFinallyAlwaysExecutes(
                finallyVCs, noException, builder.mkNot(noException)));
        }
        return new ExceptionVCs(
            List.of(pathEncoder.encodeNormalPath(tryContext)),
            pathEncoder.encodeExceptionPaths(tryContext),
            finallyPath);
    }

    /** Types of the exceptions a block can raise: {@code throw new X(..)} and declared throws of calls. */
    private List<TypeMirror> thrownTypes(final BlockTree block) {
        final List<TypeMirror> thrown = new ArrayList<>();
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitThrow(final ThrowTree node, final Void unused) {
                if (node.getExpression() instanceof NewClassTree newClass) {
                    thrown.add(resolveType(newClass.getIdentifier()));
                }
                return super.visitThrow(node, unused);
            }

            @Override
            public Void visitMethodInvocation(final MethodInvocationTree node, final Void unused) {
                final Element element = elementOf(node);
                if (element instanceof ExecutableElement executable) {
                    // Only calls that resolve to a method contribute, with their declared throws;
                    // unresolved calls add nothing.
                    thrown.addAll(executable.getThrownTypes());
                }
                return super.visitMethodInvocation(node, unused);
            }

            @Override
            public Void visitTry(final TryTree node, final Void unused) {
                // Exceptions raised inside a nested try are not counted for the outer one, even
                // when the nested handlers do not catch them.
                return null; // a nested try handles its own exceptions
            }

            @Override
            public Void visitClass(final ClassTree node, final Void unused) {
                return null;
            }

            @Override
            public Void visitLambdaExpression(final LambdaExpressionTree node, final Void unused) {
                return null;
            }
        }.scan(block, null);
        return thrown;
    }

    private @Nullable TreePath pathOf(final Tree tree) {
        final CompilationUnitTree unit = context.getCompilationUnit();
        // Without a compilation unit no tree has a path; TreePath.getPath also returns null for a
        // tree outside the unit.
        return unit == null ? null : TreePath.getPath(unit, tree);
    }

    private @Nullable Element elementOf(final Tree tree) {
        try {
            final TreePath path = pathOf(tree);
            return path == null ? null : context.getTrees().getElement(path);
        } catch (RuntimeException e) {
            // Any failure of the element lookup is treated as no element.
            return null;
        }
    }

    /**
     * Resolves the type named by a tree: from attribution when the tree belongs to the context's
     * compilation unit, else by name ({@code java.lang} first), else {@code java.lang.Throwable}.
     */
    private TypeMirror resolveType(final Tree typeTree) {
        try {
            final TreePath path = pathOf(typeTree);
            if (path != null) {
                final TypeMirror mirror = context.getTrees().getTypeMirror(path);
                // Error and none kinds mean attribution did not resolve the type, so the name
                // lookups below are tried.
                if (mirror != null && mirror.getKind() != TypeKind.ERROR && mirror.getKind() != TypeKind.NONE) {
                    return mirror;
                }
            }
        } catch (RuntimeException e) {
            LOGGER.debug("Type of {} not attributed: {}", typeTree, e.toString());
        }
        final String name = typeTree.toString();
        // java.lang is tried first so a simple name like "RuntimeException" resolves; a qualified
        // name falls through to the direct lookup.
        TypeElement element = context.getElements().getTypeElement("java.lang." + name);
        if (element == null) {
            element = context.getElements().getTypeElement(name);
        }
        if (element == null) {
            // Throwable is the last resort, so some type is always returned.
            element = context.getElements().getTypeElement("java.lang.Throwable");
        }
        return element.asType();
    }

    // ------------------------------------------------------------------------------------------
    // Branch conditions
    // ------------------------------------------------------------------------------------------

    private void collectPathConditions(final BlockTree body, final SmtLibBuilder builder,
                                       final Map<String, SmtLibSort> sorts,
                                       final Map<String, List<SmtLibTerm>> pathConditions) {
        // Branch conditions are expressed over the values at method entry (version 0).
        final Translator translator = new Translator(context, builder, new SSAEncoder(), sorts);
        final Deque<SmtLibTerm> enclosing = new ArrayDeque<>();
        // An array holds the counter because the anonymous scanner cannot assign a local; ids
        // follow preorder, so an if nested in the then branch of if_1 is if_2 with conditions [c1,
        // c2].
        final int[] counter = {0};
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitIf(final IfTree node, final Void unused) {
                final int id = ++counter[0];
                final SmtLibTerm condition = translator.translate(node.getCondition(), SmtLibSort.BOOL);
                // The list for each branch is copied when it is stored, so later pushes do not
                // change it.
                enclosing.addLast(condition);
                pathConditions.put("if_" + id + "_then", List.copyOf(enclosing));
                scan(node.getThenStatement(), null);
                enclosing.removeLast();
                enclosing.addLast(builder.mkNot(condition));
                // An else entry is recorded even when the if has no else branch.
                pathConditions.put("if_" + id + "_else", List.copyOf(enclosing));
                // An else-if is scanned here, so its conditions start with the negation of the
                // outer one.
                scan(node.getElseStatement(), null);
                enclosing.removeLast();
                // Children are scanned by hand above; calling super would visit them a second
                // time.
                return null;
            }

            @Override
            public Void visitClass(final ClassTree node, final Void unused) {
                return null;
            }

            @Override
            public Void visitLambdaExpression(final LambdaExpressionTree node, final Void unused) {
                return null;
            }
        }.scan(body, null);
    }

    // ------------------------------------------------------------------------------------------
    // Sorts and translation
    // ------------------------------------------------------------------------------------------

    /** Sorts of the parameters and locals of a method, from their declared types. */
    private static Map<String, SmtLibSort> collectSorts(final MethodTree method) {
        final Map<String, SmtLibSort> sorts = new HashMap<>();
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitVariable(final VariableTree node, final Void unused) {
                // A variable without a type tree gets no entry; a name declared twice keeps the
                // sort of the last declaration scanned.
                if (node.getType() != null) {
                    sorts.put(node.getName().toString(), sortOf(node.getType()));
                }
                return super.visitVariable(node, unused);
            }
        }.scan(method, null);
        return sorts;
    }

    private static SmtLibSort sortOf(final Tree type) {
        if (type instanceof PrimitiveTypeTree primitive) {
            return switch (primitive.getPrimitiveTypeKind()) {
                case BOOLEAN -> SmtLibSort.BOOL;
                // Floating types map to Real; every other primitive, including long and char, maps
                // to Int.
                case FLOAT, DOUBLE -> SmtLibSort.REAL;
                default -> SmtLibSort.INT;
            };
        }
        if (type instanceof ArrayTypeTree array) {
            // Arrays are Int-indexed; int[][] becomes an array of Int arrays.
            return SmtLibSort.array(SmtLibSort.INT, sortOf(array.getType()));
        }
        // Reference types are modelled as Int.
        return SmtLibSort.INT;
    }

    private static SmtLibTerm conjunction(final SmtLibBuilder builder, final List<SmtLibTerm> terms) {
        return builder.mkAnd(terms.toArray(new SmtLibTerm[0])); // true when empty, the term when single
    }

    /**
     * Encodes code over SSA versions with {@link ExpressionTranslator} (array reads through
     * {@link ArrayTranslator}, versions through {@link SSAEncoder}). What stays here is what that
     * translator leaves to its caller: the SSA equation of each assignment, array stores, havocs,
     * the synthetic index of an enhanced for, and {@link #fit fitting} its terms to the symbols of
     * {@link LoopInvariantEncoder} and to the integer logic of the conditions.
     */
    private static final class Translator {
        /** Names ExpressionTranslator draws for what it does not model (calls, fields, objects, ...). */
        private static final Pattern OPAQUE =
            Pattern.compile("(call|str|newObj|newArr|lambda|methodRef|unsupported\\w*|field_\\w+)_\\d+");
        private static final Set<String> BIT_VECTOR_OPS =
            Set.of("bvand", "bvor", "bvxor", "bvnot", "bvshl", "bvashr", "bvlshr");
        private static final Set<String> BOOLEAN_OPS = Set.of("and", "or", "not", "=>");
        /** Arithmetic and comparisons: an Int left operand, a right operand of the left's sort. */
        private static final Set<String> INTEGER_OPS = Set.of("+", "-", "*", "div", "mod", "=", "<", "<=", ">", ">=");
        private static final Set<Tree.Kind> INCREMENTS = Set.of(Tree.Kind.PREFIX_INCREMENT,
            Tree.Kind.PREFIX_DECREMENT, Tree.Kind.POSTFIX_INCREMENT, Tree.Kind.POSTFIX_DECREMENT);
        private static final SmtLibTerm ONE = SmtLibTerm.constant("1", SmtLibSort.INT);
        private static final SmtLibSort INT_ARRAY = SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);

        private final SmtLibBuilder builder;
        private final SSAEncoder ssa;
        private final Map<String, SmtLibSort> sorts;
        private final ExpressionTranslator expressions;
        private final ArrayTranslator arrays;
        private int opaqueCounter;
        private @Nullable EnhancedForLoopTree enhancedFor;
        private @Nullable String enhancedForIndex;

        Translator(final AnalysisContext context, final SmtLibBuilder builder, final SSAEncoder ssa,
                   final Map<String, SmtLibSort> sorts) {
            this.builder = builder;
            this.ssa = ssa;
            this.sorts = sorts;
            final SmtLibContext smtContext = SmtLibContext.create(context);
            // Only names already in the map at construction are declared in this translator's
            // scope.
            sorts.forEach(smtContext.getCurrentScope()::declareVariable);
            this.expressions = new ExpressionTranslator(smtContext, builder, ssa);
            this.arrays = new ArrayTranslator(builder);
            expressions.setArrayTranslator(arrays);
        }

        SmtLibSort sortOf(final String variable) {
            return sorts.getOrDefault(variable, SmtLibSort.INT);
        }

        SmtLibTerm current(final String variable) {
            return SmtLibTerm.variable(ssa.getCurrentVersionName(variable), sortOf(variable));
        }

        /** Moves a variable to a new version and returns it. */
        SmtLibTerm assign(final String variable) {
            ssa.getVersion(variable); // registers version 0 so the new one is 1 or above
            return SmtLibTerm.variable(ssa.nextVersion(variable, sortOf(variable)), sortOf(variable));
        }

        void havoc(final String variable) {
            // A new version with no equation is unconstrained.
            assign(variable);
        }

        SmtLibTerm translate(final ExpressionTree expression, final SmtLibSort expected) {
            return fit(expressions.translate(expression), expected);
        }

        /**
         * Fits a term of the expression translator to the conditions: {@code a.length}, an opaque
         * field function of {@code a_k} there, becomes {@link LoopInvariantEncoder}'s
         * {@code a_length_k}; an opaque term, or a bit-vector operation over integers, becomes an
         * unconstrained symbol of the sort its place needs (a right operand takes the left's sort).
         */
        private SmtLibTerm fit(final SmtLibTerm term, final SmtLibSort expected) {
            final String name = term.getName();
            final List<SmtLibTerm> args = term.getArguments();
            if (name.startsWith("field_length_") && args.size() == 1 && isArray(args.get(0).getSort())) {
                // The SSA suffix is stripped, so "data_3" gives "data" and the length is read at
                // the current version of "data_length".
                final String array = args.get(0).getName().replaceFirst("_\\d+$", "");
                return SmtLibTerm.variable(ssa.getCurrentVersionName(array + "_length"), SmtLibSort.INT);
            }
            if (BIT_VECTOR_OPS.contains(name)) {
                // Each bit-vector operation becomes a new symbol, so two occurrences of the same
                // operation are unrelated.
                return SmtLibTerm.variable("opaque_" + (++opaqueCounter), expected);
            }
            // A name whose unversioned form is a program variable is not opaque; a local named
            // "call" at version 2 ("call_2") stays a variable.
            if (OPAQUE.matcher(name).matches() && !sorts.containsKey(name.replaceFirst("_\\d+$", ""))) {
                // An opaque application with arguments collapses to a constant of the same name,
                // so terms with the same drawn name become one symbol.
                return args.isEmpty() && term.getSort().equals(expected) ? term : SmtLibTerm.variable(name, expected);
            }
            if (args.isEmpty()) {
                return term;
            }
            final SmtLibTerm[] fitted = new SmtLibTerm[args.size()];
            for (int i = 0; i < fitted.length; i++) {
                final SmtLibTerm arg = args.get(i);
                final SmtLibSort sort;
                // && binds tighter than ||: every argument of a Boolean operator, and the first
                // argument of ite, is fitted to Bool.
                if (BOOLEAN_OPS.contains(name) || name.equals("ite") && i == 0) {
                    sort = SmtLibSort.BOOL;
                } else if (name.equals("ite")) {
                    sort = expected;
                } else if (name.equals("select")) {
                    // The index is Int; an array argument keeps its sort, anything else is fitted
                    // to an Int-to-Int array.
                    sort = i > 0 ? SmtLibSort.INT : isArray(arg.getSort()) ? arg.getSort() : INT_ARRAY;
                } else if (INTEGER_OPS.contains(name)) {
                    // The right operand takes the sort the left one fitted to, keeping both sides
                    // of a comparison in one sort.
                    sort = i == 0 ? SmtLibSort.INT : fitted[0].getSort();
                } else {
                    sort = arg.getSort();
                }
                fitted[i] = fit(arg, sort);
            }
            // An ite takes the sort of its then branch after fitting.
            return SmtLibTerm.function(name, name.equals("ite") ? fitted[1].getSort() : term.getSort(), fitted);
        }

        private static boolean isArray(final SmtLibSort sort) {
            // Sorts are told apart by their SMT-LIB text.
            return sort.toSmtLib().startsWith("(Array");
        }

        /** Encodes straight-line statements; anything else havocs the variables it assigns. */
        void encodeStatements(final List<? extends StatementTree> statements, final List<SmtLibTerm> out) {
            for (final StatementTree statement : statements) {
                encodeStatement(statement, out);
            }
        }

        private void encodeStatement(final StatementTree statement, final List<SmtLibTerm> out) {
            if (statement instanceof BlockTree block) {
                encodeStatements(block.getStatements(), out);
            } else if (statement instanceof VariableTree variable) {
                if (variable.getInitializer() != null) {
                    final String name = variable.getName().toString();
                    final SmtLibTerm value = translate(variable.getInitializer(), sortOf(name));
                    // A declaration without an initializer emits nothing and leaves the version
                    // unchanged.
                    out.add(builder.mkEq(assign(name), value));
                }
            } else if (statement instanceof ExpressionStatementTree expressionStatement) {
                encodeEffect(expressionStatement.getExpression(), out);
            } else if (statement != null) {
                // Any other statement, such as an if, a loop or a return, only havocs what it
                // assigns.
                for (final String name : assignedVariables(statement)) {
                    havoc(name);
                }
            }
        }

        /**
         * An assignment, compound assignment or increment of a variable: the expression translator
         * gives the value and moves the variable to its next version; this states their equation.
         */
        private void encodeEffect(final ExpressionTree expression, final List<SmtLibTerm> out) {
            ExpressionTree target = null;
            if (expression instanceof AssignmentTree assignment) {
                target = assignment.getVariable();
            } else if (expression instanceof CompoundAssignmentTree compound) {
                target = compound.getVariable();
            } else if (expression instanceof UnaryTree unary && INCREMENTS.contains(unary.getKind())) {
                target = unary.getExpression();
            }
            if (target instanceof IdentifierTree id) {
                final String name = id.getName().toString();
                ssa.getVersion(name); // registers version 0 so the new one is 1 or above
                final int before = ssa.getCurrentVersionNumber(name);
                // For an assignment, a compound assignment or a prefix form the value is the new
                // one; the translator also moves the variable to its next version.
                SmtLibTerm value = translate(expression, sortOf(name));
                // A postfix form yields the old value.
                if (expression.getKind() == Tree.Kind.POSTFIX_INCREMENT) {
                    // One is added back to the old value, so i++ over i_0 states (= i_1 (+ i_0
                    // 1)).
                    value = builder.mkAdd(value, ONE);
                } else if (expression.getKind() == Tree.Kind.POSTFIX_DECREMENT) {
                    value = builder.mkSub(value, ONE);
                }
                if (ssa.getCurrentVersionNumber(name) == before) {
                    havoc(name); // an operator the expression translator leaves unmodelled
                } else {
                    // After translation current(name) is the new version, so this ties it to the
                    // value.
                    out.add(builder.mkEq(current(name), value));
                }
                return;
            }
            // Only stores into an array named directly are modelled; "a[i][j] = v" or a field
            // array falls through to havoc.
            if (expression instanceof AssignmentTree assignment && target instanceof ArrayAccessTree access
                    && access.getExpression() instanceof IdentifierTree array) {
                final String name = array.getName().toString();
                final SmtLibTerm index = translate(access.getIndex(), SmtLibSort.INT);
                // The stored value is fitted to Int whatever the element sort.
                final SmtLibTerm value = translate(assignment.getExpression(), SmtLibSort.INT);
                final SmtLibTerm before = SmtLibTerm.variable(ssa.getCurrentVersionName(name), arraySort(name));
                final SmtLibTerm after = SmtLibTerm.variable(nextArrayVersion(name), arraySort(name));
                // a[i] = v over a_0 states that a_1 equals a_0 updated at i with v.
                out.add(builder.mkEq(after, arrays.translateAssignment(before, index, value)));
                return;
            }
            for (final String name : assignedVariables(expression)) {
                havoc(name);
            }
        }

        void encodeIncrement(final String name, final List<SmtLibTerm> out) {
            final SmtLibTerm old = current(name);
            // The old version is read before assign moves the variable on.
            out.add(builder.mkEq(assign(name), builder.mkAdd(old, ONE)));
        }

        /** Guard of an enhanced for over an array: {@code idx < a.length}. */
        SmtLibTerm enhancedForGuard() {
            final String array = arrayName();
            // The bound is the current version of "<array>_length", e.g. "data_length".
            return builder.mkLt(current(enhancedForIndex),
                SmtLibTerm.variable(ssa.getCurrentVersionName(array + "_length"), SmtLibSort.INT));
        }

        /** The loop variable of an enhanced for takes {@code a[idx]}. */
        void encodeEnhancedForElement(final List<SmtLibTerm> out) {
            final String array = arrayName();
            final String element = enhancedFor.getVariable().getName().toString();
            final SmtLibTerm read = arrays.translateAccess(
                SmtLibTerm.variable(ssa.getCurrentVersionName(array), arraySort(array)), current(enhancedForIndex));
            // The element variable gets a new version on each iteration.
            out.add(builder.mkEq(assign(element), read));
        }

        private String arrayName() {
            return enhancedFor.getExpression() instanceof IdentifierTree id ? id.getName().toString() : "iterable";
        }

        private SmtLibSort arraySort(final String name) {
            final SmtLibSort sort = sortOf(name);
            return isArray(sort) ? sort : INT_ARRAY;
        }

        private String nextArrayVersion(final String name) {
            ssa.getVersion(name);
            return ssa.nextVersion(name, arraySort(name));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Result types
    // ------------------------------------------------------------------------------------------

    /**
     * The control-flow verification conditions of one method.
     *
     * @param preconditions the method's requires clauses
     * @param postconditions the method's ensures clauses
     * @param loopVCs the three conditions of each loop, keyed by loop tree
     * @param exceptionVCs the path conditions of each try statement
     * @param pathConditions the branch conditions leading into each if branch, outermost first,
     *     keyed {@code if_<n>_then} / {@code if_<n>_else}
     */
    public record VerificationConditions(
            @NonNull List<SmtLibTerm> preconditions,
            @NonNull List<SmtLibTerm> postconditions,
            @NonNull Map<Tree, LoopVCs> loopVCs,
            @NonNull Map<TryTree, ExceptionVCs> exceptionVCs,
            @NonNull Map<String, List<SmtLibTerm>> pathConditions) {

        /**
         * Compact constructor with defensive copies that keep the insertion order.
         */
        public VerificationConditions {
            preconditions = List.copyOf(preconditions);
            postconditions = List.copyOf(postconditions);
            loopVCs = Collections.unmodifiableMap(new LinkedHashMap<>(loopVCs));
            exceptionVCs = Collections.unmodifiableMap(new LinkedHashMap<>(exceptionVCs));
            pathConditions = Collections.unmodifiableMap(new LinkedHashMap<>(pathConditions));
        }

        /**
         * Counts every condition: pre- and postconditions, three per loop, every exception path
         * condition and every branch condition list entry.
         *
         * @return the number of conditions
         */
        public int totalVCCount() {
            // Every loop counts as three conditions, whatever its invariants.
            int count = preconditions.size() + postconditions.size() + 3 * loopVCs.size();
            for (final ExceptionVCs vcs : exceptionVCs.values()) {
                count += vcs.normalPath().size() + vcs.exceptionPaths().size() + vcs.finallyPath().size();
            }
            for (final List<SmtLibTerm> conditions : pathConditions.values()) {
                count += conditions.size();
            }
            return count;
        }
    }

    /**
     * The inductive conditions of a loop; each must be valid.
     *
     * @param establish the precondition implies the invariant at entry
     * @param preserve the invariant, the guard and one iteration imply the invariant afterwards
     * @param use the invariant and the negated guard imply what holds after the loop
     */
    public record LoopVCs(@NonNull SmtLibTerm establish, @NonNull SmtLibTerm preserve, @NonNull SmtLibTerm use) {
        /**
         * Compact constructor with null checks.
         */
        public LoopVCs {
            Objects.requireNonNull(establish, "establish must not be null");
            Objects.requireNonNull(preserve, "preserve must not be null");
            Objects.requireNonNull(use, "use must not be null");
        }
    }

    /**
     * The path conditions of a try statement.
     *
     * @param normalPath the conditions of the path where the try block completes (for resources,
     *     their acquisition first)
     * @param exceptionPaths one condition per possible exception, caught or propagated
     * @param finallyPath the conditions that the finally part runs on every path
     */
    public record ExceptionVCs(@NonNull List<SmtLibTerm> normalPath, @NonNull List<SmtLibTerm> exceptionPaths,
                               @NonNull List<SmtLibTerm> finallyPath) {
        /**
         * Compact constructor with defensive copies.
         */
        public ExceptionVCs {
            normalPath = List.copyOf(normalPath);
            exceptionPaths = List.copyOf(exceptionPaths);
            finallyPath = List.copyOf(finallyPath);
        }
    }
}
