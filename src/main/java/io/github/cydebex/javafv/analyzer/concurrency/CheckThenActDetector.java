package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CatchTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.SynchronizedTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.WhileLoopTree;

import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Detects non-atomic check-then-act patterns on collections.
 * <p>
 * This detector identifies common TOCTOU (time-of-check to time-of-use) vulnerabilities
 * on JDK collections that are NOT atomic, even if individual methods are thread-safe.
 * </p>
 *
 * <p>Detected patterns:</p>
 * <ul>
 *   <li>{@code containsKey()} followed by {@code put()} on a Map</li>
 *   <li>{@code contains()} followed by {@code add()} on a Collection</li>
 *   <li>{@code iterator()} loops on {@code Collections.synchronizedMap} without explicit lock</li>
 *   <li>{@code stream()} or {@code forEach()} on synchronized collections without lock</li>
 * </ul>
 *
 * <p>JDK Documentation Evidence:</p>
 * <p>From Collections.SynchronizedMap docs: "It is imperative that the user manually synchronize
 * on the returned map when iterating over any of its collection views using an Iterator,
 * Spliterator or Stream."</p>
 *
 * @see JdkConcurrentTypeDatabase
 * @see MonitorTracker
 *
 * <p>Design pattern: Visitor (scans method for TOCTOU patterns)
 * Stateless after construction
 */
public final class CheckThenActDetector {

    /**
     * Detects check-then-act violations in a method.
     *
     * @param methodTree the method to analyze
     * @param typeDatabase JDK type database for receiver classification
     * @param monitorRegions synchronized blocks already detected
     * @return list of detected violations (empty if safe)
     * @throws NullPointerException if any parameter is null
     */
    @NonNull
    public List<CheckThenActViolation> detect(
            @NonNull MethodTree methodTree,
            @NonNull JdkConcurrentTypeDatabase typeDatabase,
            @NonNull List<MonitorRegion> monitorRegions) {

        Objects.requireNonNull(methodTree, "methodTree must not be null");
        Objects.requireNonNull(typeDatabase, "typeDatabase must not be null");
        Objects.requireNonNull(monitorRegions, "monitorRegions must not be null");

        BlockTree body = methodTree.getBody();
        if (body == null) {
            return List.of();
        }

        List<CheckThenActViolation> violations = new ArrayList<>();
        // The scan starts with insideSynchronized false, so the synchronized modifier on the
        // method itself is not taken into account here.
        scanStatements(body.getStatements(), typeDatabase, monitorRegions, false, violations);

        // A copy is returned so that the caller cannot modify the working list.
        return List.copyOf(violations);
    }

    /**
     * Scans a list of statements for check-then-act patterns.
     */
    private void scanStatements(
            @NonNull List<? extends StatementTree> statements,
            @NonNull JdkConcurrentTypeDatabase typeDatabase,
            @NonNull List<MonitorRegion> monitorRegions,
            boolean insideSynchronized,
            @NonNull List<CheckThenActViolation> violations) {

        for (StatementTree stmt : statements) {
            scanStatement(stmt, typeDatabase, monitorRegions, insideSynchronized, violations);
        }
    }

    /**
     * Scans a single statement for check-then-act patterns.
     */
    private void scanStatement(
            @NonNull StatementTree stmt,
            @NonNull JdkConcurrentTypeDatabase typeDatabase,
            @NonNull List<MonitorRegion> monitorRegions,
            boolean insideSynchronized,
            @NonNull List<CheckThenActViolation> violations) {

        if (stmt instanceof IfTree ifTree) {
            checkIfStatement(ifTree, typeDatabase, monitorRegions, insideSynchronized, violations);
        } else if (stmt instanceof SynchronizedTree syncTree) {
            // Inside synchronized block - skip checks
            if (syncTree.getBlock() != null) {
                // Everything nested inside a synchronized block is scanned with the flag set to
                // true, whichever monitor object is used. The monitorRegions list is passed along
                // but never consulted.
                scanStatements(syncTree.getBlock().getStatements(), typeDatabase, monitorRegions, true, violations);
            }
        } else if (stmt instanceof BlockTree block) {
            scanStatements(block.getStatements(), typeDatabase, monitorRegions, insideSynchronized, violations);
        } else if (stmt instanceof TryTree tryTree) {
            scanStatement(tryTree.getBlock(), typeDatabase, monitorRegions, insideSynchronized, violations);
            for (CatchTree catchTree : tryTree.getCatches()) {
                scanStatement(catchTree.getBlock(), typeDatabase, monitorRegions, insideSynchronized, violations);
            }
            if (tryTree.getFinallyBlock() != null) {
                scanStatement(tryTree.getFinallyBlock(), typeDatabase, monitorRegions, insideSynchronized, violations);
            }
        } else if (stmt instanceof WhileLoopTree whileLoop) {
            scanStatement(whileLoop.getStatement(), typeDatabase, monitorRegions, insideSynchronized, violations);
        } else if (stmt instanceof ForLoopTree classicFor) {
            scanStatement(classicFor.getStatement(), typeDatabase, monitorRegions, insideSynchronized, violations);
        } else if (stmt instanceof EnhancedForLoopTree forLoop) {
            checkSynchronizedIteration(forLoop, typeDatabase, insideSynchronized, violations);
            // The iterated expression is checked first and then the loop body is scanned, so
            // findings in the body stay at the same synchronized level.
            scanStatement(forLoop.getStatement(), typeDatabase, monitorRegions, insideSynchronized, violations);
        } else if (stmt instanceof ExpressionStatementTree exprStmt) {
            // Only expression statements are checked for iteration calls, so something like var s
            // = map.stream() is not flagged.
            checkIterationMethodCall(exprStmt.getExpression(), typeDatabase, insideSynchronized, violations);
        }
        // Other statements don't contain check-then-act patterns at this level
    }

    /**
     * Checks if statement is a check-then-act pattern.
     */
    private void checkIfStatement(
            @NonNull IfTree ifTree,
            @NonNull JdkConcurrentTypeDatabase typeDatabase,
            @NonNull List<MonitorRegion> monitorRegions,
            boolean insideSynchronized,
            @NonNull List<CheckThenActViolation> violations) {

        // If already inside synchronized block, skip (pattern is safe)
        if (insideSynchronized) {
            // Still scan nested statements
            if (ifTree.getThenStatement() != null) {
                scanStatement(ifTree.getThenStatement(), typeDatabase, monitorRegions, true, violations);
            }
            if (ifTree.getElseStatement() != null) {
                scanStatement(ifTree.getElseStatement(), typeDatabase, monitorRegions, true, violations);
            }
            return;
        }

        // Extract condition method call (this is the check)
        MethodCallInfo checkCall = extractMethodCall(ifTree.getCondition());
        if (checkCall == null) {
            // Scan branches
            if (ifTree.getThenStatement() != null) {
                scanStatement(ifTree.getThenStatement(), typeDatabase, monitorRegions, false, violations);
            }
            if (ifTree.getElseStatement() != null) {
                scanStatement(ifTree.getElseStatement(), typeDatabase, monitorRegions, false, violations);
            }
            return;
        }

        // Check if body contains subsequent method call on SAME receiver (this is the act)
        // Look for method call in BOTH then branch AND else branch
        List<MethodCallInfo> thenCalls = extractAllMethodCalls(ifTree.getThenStatement());
        List<MethodCallInfo> elseCalls = ifTree.getElseStatement() != null
            ? extractAllMethodCalls(ifTree.getElseStatement())
            : List.of();

        // Combine all act calls from both branches
        List<MethodCallInfo> allBranchCalls = new ArrayList<>(thenCalls);
        allBranchCalls.addAll(elseCalls);

        // When the same act call sits under nested ifs, it can be reported again both here and by
        // the nested scan below.
        for (MethodCallInfo actCall : allBranchCalls) {
            // CRITICAL: Check receivers match FIRST before checking patterns
            // This prevents cross-receiver pattern matching (counts.contains() vs cache.put())
            if (!receiversMatch(checkCall.receiver, actCall.receiver)) {
                continue;
            }

            // Now check if method names form a check-then-act pattern
            for (CheckThenActPattern pattern : PATTERNS) {
                if (pattern.checkMethod.equals(checkCall.methodName) &&
                    pattern.actMethod.equals(actCall.methodName)) {

                    // Check receiver type is CONDITIONALLY_SAFE or THREAD_SAFE
                    JdkConcurrentTypeDatabase.ThreadSafetyLevel level =
                        typeDatabase.classify(checkCall.receiver);

                    if (level == JdkConcurrentTypeDatabase.ThreadSafetyLevel.THREAD_SAFE ||
                        level == JdkConcurrentTypeDatabase.ThreadSafetyLevel.CONDITIONALLY_SAFE) {

                        violations.add(new CheckThenActViolation(
                            checkCall.receiver,
                            pattern.checkMethod,
                            pattern.actMethod,
                            pattern.suggestion,
                            SourceLocation.UNKNOWN,
                            SourceLocation.UNKNOWN
                        ));
                    }
                    // Once a pattern matches, the loop breaks so that each act call produces at
                    // most one violation, even when its level is not reported.
                    break;
                }
            }
        }

        // Scan nested statements
        if (ifTree.getThenStatement() != null) {
            scanStatement(ifTree.getThenStatement(), typeDatabase, monitorRegions, false, violations);
        }
        if (ifTree.getElseStatement() != null) {
            scanStatement(ifTree.getElseStatement(), typeDatabase, monitorRegions, false, violations);
        }
    }

    /**
     * Checks for synchronized iteration pattern.
     */
    private void checkSynchronizedIteration(
            @NonNull EnhancedForLoopTree forLoop,
            @NonNull JdkConcurrentTypeDatabase typeDatabase,
            boolean insideSynchronized,
            @NonNull List<CheckThenActViolation> violations) {

        if (insideSynchronized) {
            // Inside synchronized block - safe
            return;
        }

        // Get iterated expression
        ExpressionTree expr = forLoop.getExpression();

        // Check if expression is a method call on synchronized collection
        // (This is simplified - full implementation would track variable types)
        MethodCallInfo iterCall = extractMethodCall(expr);
        if (iterCall != null && ITERATION_METHODS.contains(iterCall.methodName)) {
            JdkConcurrentTypeDatabase.ThreadSafetyLevel level =
                typeDatabase.classify(iterCall.receiver);

            // Only CONDITIONALLY_SAFE receivers are reported here, unlike the if check, which also
            // accepts THREAD_SAFE ones.
            if (level == JdkConcurrentTypeDatabase.ThreadSafetyLevel.CONDITIONALLY_SAFE) {
                violations.add(new CheckThenActViolation(
                    iterCall.receiver,
                    iterCall.methodName,
                    "iterate",
                    "Collections.synchronizedMap requires external synchronization for iteration (JDK docs)",
                    SourceLocation.UNKNOWN,
                    SourceLocation.UNKNOWN
                ));
            }
        }

        // Simple identifier iteration (variables) is not checked: their types are not tracked
        if (expr instanceof IdentifierTree idTree) {
            idTree.getName().toString();
        }
    }

    /**
     * Checks for iteration method calls on synchronized collections.
     */
    private void checkIterationMethodCall(
            @NonNull ExpressionTree expr,
            @NonNull JdkConcurrentTypeDatabase typeDatabase,
            boolean insideSynchronized,
            @NonNull List<CheckThenActViolation> violations) {

        if (insideSynchronized) {
            return;
        }

        MethodCallInfo call = extractMethodCall(expr);
        if (call != null && ITERATION_METHODS.contains(call.methodName)) {
            JdkConcurrentTypeDatabase.ThreadSafetyLevel level =
                typeDatabase.classify(call.receiver);

            if (level == JdkConcurrentTypeDatabase.ThreadSafetyLevel.CONDITIONALLY_SAFE) {
                violations.add(new CheckThenActViolation(
                    call.receiver,
                    call.methodName,
                    "iterate",
                    "Collections.synchronizedMap requires external synchronization for iteration (JDK docs)",
                    SourceLocation.UNKNOWN,
                    SourceLocation.UNKNOWN
                ));
            }
        }
    }

    /**
     * Extracts method call information from expression.
     */
    @Nullable
    private MethodCallInfo extractMethodCall(@Nullable ExpressionTree expr) {
        if (expr == null) {
            return null;
        }

        // Handle parenthesized expressions
        if (expr instanceof ParenthesizedTree paren) {
            return extractMethodCall(paren.getExpression());
        }

        // Handle unary NOT
        if (expr instanceof UnaryTree unary && unary.getKind() == Tree.Kind.LOGICAL_COMPLEMENT) {
            // Negation is stripped off so that a condition like !map.containsKey(k) is still
            // recognised as the check.
            return extractMethodCall(unary.getExpression());
        }

        // Direct method invocation
        if (expr instanceof MethodInvocationTree invocation) {
            ExpressionTree methodSelect = invocation.getMethodSelect();

            // A call with no receiver, such as put(k, v), has no MemberSelectTree and is skipped,
            // so implicit-this calls never match.
            if (methodSelect instanceof MemberSelectTree memberSelect) {
                String receiver = memberSelect.getExpression().toString();
                String methodName = memberSelect.getIdentifier().toString();
                // The receiver is normalised here and again in receiversMatch; because normalising
                // twice gives the same result, both paths agree.
                return new MethodCallInfo(normalizeReceiver(receiver), methodName, invocation);
            }
        }

        return null;
    }

    /**
     * Extracts all method calls from a statement (in block or single statement),
     * including the branches of nested if statements.
     */
    @NonNull
    private List<MethodCallInfo> extractAllMethodCalls(@Nullable StatementTree stmt) {
        if (stmt == null) {
            return List.of();
        }

        List<MethodCallInfo> calls = new ArrayList<>();
        collectMethodCalls(stmt, calls);
        return calls;
    }

    /**
     * Recursively collects all method calls from a statement.
     */
    private void collectMethodCalls(@NonNull Tree tree, @NonNull List<MethodCallInfo> calls) {
        // Only statement-level calls are collected; a call used as an argument or assigned to a
        // variable (x = map.get(k)) is not counted as an act.
        if (tree instanceof ExpressionStatementTree exprStmt) {
            MethodCallInfo call = extractMethodCall(exprStmt.getExpression());
            if (call != null) {
                calls.add(call);
            }
        } else if (tree instanceof BlockTree block) {
            for (StatementTree stmt : block.getStatements()) {
                collectMethodCalls(stmt, calls);
            }
        } else if (tree instanceof IfTree ifTree) {
            // Only collect from nested then/else branches (they're at the same TOCTOU level)
            if (ifTree.getThenStatement() != null) {
                collectMethodCalls(ifTree.getThenStatement(), calls);
            }
            if (ifTree.getElseStatement() != null) {
                collectMethodCalls(ifTree.getElseStatement(), calls);
            }
        }
    }

    /**
     * Normalizes receiver expression for matching (removes "this." prefix).
     */
    @NonNull
    private static String normalizeReceiver(@NonNull String receiver) {
        if (receiver.startsWith("this.")) {
            // Five is the length of "this.", so "this.cache" becomes "cache" and matches a bare
            // "cache".
            return receiver.substring(5);
        }
        return receiver;
    }

    /**
     * Checks if two receiver expressions match after normalization.
     * @param receiver1 first receiver expression
     * @param receiver2 second receiver expression
     * @return true if receivers match after normalization
     */
    private static boolean receiversMatch(@NonNull String receiver1, @NonNull String receiver2) {
        return normalizeReceiver(receiver1).equals(normalizeReceiver(receiver2));
    }

    // Data structures

    /**
     * Method call information extracted from AST.
     */
    private record MethodCallInfo(
        String receiver,
        String methodName,
        MethodInvocationTree invocation
    ) {}

    /**
     * Check-then-act pattern definition.
     */
    private record CheckThenActPattern(
        String checkMethod,
        String actMethod,
        String receiverTypePattern,
        String suggestion
    ) {}

    // Constants

    /**
     * Known check-then-act patterns that are unsafe with synchronized collections.
     */
    private static final List<CheckThenActPattern> PATTERNS = List.of(
        // Map patterns
        new CheckThenActPattern(
            "containsKey", "put", "Map",
            "use putIfAbsent() instead of containsKey()+put()"
        ),
        new CheckThenActPattern(
            "containsKey", "get", "Map",
            "use getOrDefault() instead of containsKey()+get()"
        ),
        new CheckThenActPattern(
            "containsKey", "remove", "Map",
            "use remove(key) which returns null if absent"
        ),

        // Collection patterns
        new CheckThenActPattern(
            "contains", "add", "Collection",
            "use CopyOnWriteArrayList.addIfAbsent() or check atomicity"
        ),

        // List patterns
        new CheckThenActPattern(
            "size", "get", "List",
            "use atomic size-and-get pattern"
        ),

        // Queue patterns
        new CheckThenActPattern(
            "isEmpty", "remove", "Queue",
            "use poll() which returns null if empty"
        ),
        new CheckThenActPattern(
            "isEmpty", "poll", "Queue",
            "use poll() which returns null if empty"
        )
    );

    /**
     * Iteration methods that require external synchronization on synchronized collections.
     */
    private static final Set<String> ITERATION_METHODS = Set.of(
        "iterator",
        "listIterator",
        "stream",
        "parallelStream",
        "forEach",
        "entrySet",
        "keySet",
        "values",
        "spliterator"
    );
}
