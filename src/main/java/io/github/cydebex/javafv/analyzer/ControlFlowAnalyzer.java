package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.BlockTree;
import com.sun.source.tree.BreakTree;
import com.sun.source.tree.CaseTree;
import com.sun.source.tree.CatchTree;
import com.sun.source.tree.ContinueTree;
import com.sun.source.tree.DoWhileLoopTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.LabeledStatementTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.tree.SwitchTree;
import com.sun.source.tree.SynchronizedTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.tree.WhileLoopTree;
import com.sun.source.tree.YieldTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Constructs control flow graphs from AST with exception edge modeling.
 * <p>
 * Builds CFG during single-pass traversal, includes exception edges
 * to catch blocks. Caches results in AnalysisContext.
 * <p>
 * - ExceptionEdgeModeler handles exception edge logic
 * - ControlFlowAnalyzer focuses on CFG topology construction
 */
public final class ControlFlowAnalyzer implements StaticAnalyzer<ControlFlowInfo> {

    /**
     * Creates a new control flow analyzer.
     */
    public ControlFlowAnalyzer() {
    }

    @Override
    public @NonNull Class<ControlFlowInfo> getResultType() {
        return ControlFlowInfo.class;
    }

    @Override
    public @NonNull ControlFlowInfo analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        Objects.requireNonNull(node, "node must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Check cache first
        ControlFlowInfo cached = context.getCachedResult(node, ControlFlowInfo.class);
        if (cached != null) {
            return cached;
        }

        // The cache is checked before the type check, so a node that already has a cached result
        // is returned even if it is not a MethodTree.
        if (!(node instanceof MethodTree method)) {
            throw new IllegalArgumentException(
                    "ControlFlowAnalyzer can only analyze MethodTree nodes");
        }

        // Single-pass CFG construction
        ControlFlowInfo result = buildCFG(method, context);

        // Cache result
        context.cacheResult(node, result);

        return result;
    }

    /**
     * Builds control flow graph for a method.
     *
     * @param method  the method to analyze
     * @param context the analysis context
     * @return control flow information
     */
    private @NonNull ControlFlowInfo buildCFG(@NonNull MethodTree method,
                                              @NonNull AnalysisContext context) {
        // Create entry and exit nodes
        CFGNode entry = new CFGNode(method);
        // Entry and exit both wrap the method tree, so the graph tells them apart by identity or
        // role and not by their tree.
        CFGNode exit = new CFGNode(method);

        ControlFlowGraph cfg = new ControlFlowGraph(entry, exit);

        // Process method body and get first statement
        // Use CFGBuilder (extends TreeScanner) as visitor
        CFGBuilder builder = new CFGBuilder(cfg, entry, exit, context);

        BlockTree body = method.getBody();
        // An abstract or native method has a null body and is handled the same way as an empty
        // one: a single edge from entry to exit, and it counts as completing normally.
        if (body != null && !body.getStatements().isEmpty()) {
            // Get the first CFG node from processing the block
            CFGNode bodyStart = builder.processBlock(body);
            cfg.addEdge(entry, bodyStart);
        } else {
            // Empty method body - directly connect entry to exit
            cfg.addEdge(entry, exit);
            // This is set here because processBlock is never called for an empty or missing body.
            builder.canCompleteNormally = true;
        }

        // Collect thrown exceptions from method signature
        Set<TypeMirror> thrownExceptions = collectThrownExceptions(method, context);

        // Determine if method can return normally
        boolean canCompleteNormally = builder.canCompleteNormally;

        // The third argument is the negation: true means the method cannot complete normally.
        return ControlFlowInfo.create(cfg, thrownExceptions, !canCompleteNormally);
    }

    /**
     * Collects exceptions declared in throws clause.
     *
     * @param method  the method tree
     * @param context the analysis context
     * @return set of thrown exception types
     */
    private @NonNull Set<TypeMirror> collectThrownExceptions(@NonNull MethodTree method,
                                                              @NonNull AnalysisContext context) {
        // The result is a HashSet of TypeMirror, so whether duplicate throws entries collapse
        // depends on TypeMirror equality.
        Set<TypeMirror> exceptions = new HashSet<>();

        // Each throws entry takes its attributed type, which follows imports and the method's
        // package. Only an unattributed entry is resolved from its source text; one that then
        // cannot be resolved, such as an import-only name outside the listed packages, is dropped.
        for (ExpressionTree throwsTree : method.getThrows()) {
            // A qualified or generic-looking name keeps its full text. Anything with a dot skips
            // the package probing and must resolve exactly as written.
            String exceptionName = throwsTree.toString().trim();

            // Try to resolve the type
            TypeMirror exceptionType = context.typeOf(throwsTree);

            // If it's unattributed and a simple name (no dots), try common packages
            if (exceptionType == null && !exceptionName.contains(".")) {
                // Try to resolve using common exception packages
                String[] packages = {"java.lang", "java.io", "java.util", "java.sql", "javax.xml"};
                for (String pkg : packages) {
                    TypeElement typeElement = context.getElements().getTypeElement(pkg + "." + exceptionName);
                    if (typeElement != null) {
                        exceptionType = typeElement.asType();
                        break;
                    }
                }

                // If still not found, try as-is (might be fully qualified in default package)
                if (exceptionType == null) {
                    TypeElement typeElement = context.getElements().getTypeElement(exceptionName);
                    if (typeElement != null) {
                        exceptionType = typeElement.asType();
                    }
                }
            } else if (exceptionType == null) {
                // Fully qualified name
                TypeElement typeElement = context.getElements().getTypeElement(exceptionName);
                if (typeElement != null) {
                    exceptionType = typeElement.asType();
                }
            }

            if (exceptionType != null) {
                exceptions.add(exceptionType);
            }
        }

        return exceptions;
    }

    /**
     * TreeScanner-based visitor for CFG construction.
     * <p>
     * Extends TreeScanner<CFGNode, CFGNode> to traverse AST and build CFG.
     * <p>
     * Uses ExceptionEdgeModeler for exception edge generation.
     */
    private static final class CFGBuilder extends TreeScanner<CFGNode, CFGNode> {
        private final ControlFlowGraph cfg;
        private final CFGNode exit;
        private final ExceptionEdgeModeler exceptionEdgeModeler;

        // Loop context stack for break/continue
        private final Deque<LoopContext> loopStack = new ArrayDeque<>();

        // Switch expression context stack for yield
        private final Deque<SwitchExpressionContext> switchExprStack = new ArrayDeque<>();

        // Switch statement context stack for conventional switch break
        private final Deque<SwitchStatementContext> switchStmtStack = new ArrayDeque<>();

        // Loop stack depth at each enclosing switch statement, for choosing break targets
        private final Deque<Integer> switchLoopDepths = new ArrayDeque<>();

        // Node that leads on to the next statement, keyed by a construct's entry node
        private final Map<CFGNode, CFGNode> exitNodes = new IdentityHashMap<>();

        // Nesting depth of blocks being processed; 0 outside the method body
        private int blockDepth = 0;

        // Last node of the most recently processed block if it completes normally, else null
        private @Nullable CFGNode lastBlockEnd;

        /**
         * This flag is shared across every nested block in one method build and only ever goes
         * from false to true.
         */
        private boolean canCompleteNormally = false;

        /**
         * Record for passing multiple return values from switch expression processing.
         */
        private record SwitchExprNodes(CFGNode entryNode, CFGNode mergeNode) {}

        /**
         * The entry parameter is not stored; the caller links entry to the body itself.
         */
        CFGBuilder(ControlFlowGraph cfg, CFGNode entry, CFGNode exit,
                   AnalysisContext context) {
            this.cfg = cfg;
            this.exit = exit;
            this.exceptionEdgeModeler = new ExceptionEdgeModeler(cfg, context);
        }

        /**
         * Returns the total count of exception edges modeled.
         *
         * @return exception edge count
         */
        int getExceptionEdgeCount() {
            // This counts the edges across all modelled statements.
            return exceptionEdgeModeler.getTotalExceptionEdgeCount();
        }

        CFGNode processBlock(@NonNull BlockTree block) {
            List<? extends StatementTree> statements = block.getStatements();
            // An empty block is represented by the exit node itself, and callers must treat a
            // returned exit as "no node of its own".
            if (statements.isEmpty()) {
                if (blockDepth == 0) {
                    canCompleteNormally = true;
                }
                lastBlockEnd = null;
                return exit;
            }

            CFGNode blockStart = null;
            CFGNode previous = null;
            boolean reachable = true;
            boolean outermost = blockDepth++ == 0;

            for (StatementTree stmt : statements) {
                // Skip unreachable statements
                if (!reachable) {
                    continue;
                }

                // Every statement gets a fresh node from processStatement, and compound statements
                // hand back their header node, so the edge from the previous statement goes to
                // that header and not into the body.
                CFGNode stmtNode = processStatement(stmt);

                if (blockStart == null) {
                    blockStart = stmtNode;
                }

                // The previous statement is never linked onward when its node is the exit node, so
                // a nested empty block that returned exit does not gain an edge from exit.
                if (previous != null && !previous.equals(exit)) {
                    cfg.addEdge(exitNodes.getOrDefault(previous, previous), stmtNode);
                }

                previous = stmtNode;

                // Check if this statement is terminating
                if (isTerminatingStatement(stmt)) {
                    reachable = false;
                }
            }

            blockDepth--;
            lastBlockEnd = reachable && previous != null && !previous.equals(exit)
                    ? exitNodes.getOrDefault(previous, previous) : null;

            // Only the method body connects its last statement to exit and sets completion status
            if (outermost && reachable) {
                canCompleteNormally = true;
                if (previous != null && !previous.equals(exit)) {
                    // Last statement is connected to exit
                    cfg.addEdge(exitNodes.getOrDefault(previous, previous), exit);
                }
            }

            // If the list has statements, the first one is always processed, so blockStart is set;
            // exit comes back only when the block is empty.
            return blockStart != null ? blockStart : exit;
        }

        /**
         * Checks if a statement is a terminating statement that doesn't complete normally.
         *
         * @param stmt the statement to check
         * @return true if statement terminates control flow
         */
        private boolean isTerminatingStatement(@Nullable StatementTree stmt) {
            if (stmt == null) {
                return false;
            }
            // This check looks only at the statement kind. An if whose branches both return, or a
            // nested block ending in return, is not treated as terminating here.
            return stmt.getKind() == Tree.Kind.RETURN ||
                   stmt.getKind() == Tree.Kind.THROW ||
                   stmt.getKind() == Tree.Kind.BREAK ||
                   stmt.getKind() == Tree.Kind.CONTINUE ||
                   stmt.getKind() == Tree.Kind.YIELD;
        }

        /**
         * Each call dispatches on the statement kind and passes the entry node of the built
         * construct to the exception modeler. Statement kinds not listed here get a node of their
         * own. A block or a try statement is not modelled as a whole, since each of its
         * statements is, against the catch that handles it.
         */
        private CFGNode processStatement(@NonNull StatementTree stmt) {
            // Create node for statement
            CFGNode node = new CFGNode(stmt);

            // Return the visited node based on statement kind
            switch (stmt.getKind()) {
                // Every branch returns the entry node of the construct it built; callers attach
                // incoming edges to that node.
                case IF:
                    return withExceptionEdges(processIf((IfTree) stmt));
                case WHILE_LOOP:
                    return withExceptionEdges(processWhileLoop((WhileLoopTree) stmt));
                case FOR_LOOP:
                    return withExceptionEdges(processForLoop((ForLoopTree) stmt));
                case ENHANCED_FOR_LOOP:
                    return withExceptionEdges(processEnhancedForLoop((EnhancedForLoopTree) stmt));
                case DO_WHILE_LOOP:
                    return withExceptionEdges(processDoWhileLoop((DoWhileLoopTree) stmt));
                case RETURN:
                    return withExceptionEdges(processReturn((ReturnTree) stmt));
                case BREAK:
                    return withExceptionEdges(processBreak((BreakTree) stmt));
                case CONTINUE:
                    return withExceptionEdges(processContinue((ContinueTree) stmt));
                case TRY:
                    return processTry((TryTree) stmt);
                case BLOCK:
                    return processBlock((BlockTree) stmt);
                case SWITCH:
                    return withExceptionEdges(processSwitch((SwitchTree) stmt));
                case YIELD:
                    return withExceptionEdges(processYield((YieldTree) stmt));
                case EXPRESSION_STATEMENT:
                    return withExceptionEdges(processExpressionStatement((ExpressionStatementTree) stmt));
                case VARIABLE:
                    return withExceptionEdges(processVariable((VariableTree) stmt));
                case LABELED_STATEMENT:
                    return processStatement(((LabeledStatementTree) stmt).getStatement());
                case SYNCHRONIZED:
                    cfg.registerNode(node);
                    CFGNode syncBody = processBlock(((SynchronizedTree) stmt).getBlock());
                    if (!syncBody.equals(exit)) {
                        cfg.addEdge(node, syncBody);
                    }
                    return withExceptionEdges(node);
                default:
                    // Leaf statement - add to CFG node registry and return the node itself
                    cfg.registerNode(node);

                    // Add exception edges using ExceptionEdgeModeler
                    return withExceptionEdges(node);
            }
        }

        /**
         * Adds exception edges from the given node and returns it.
         */
        private CFGNode withExceptionEdges(CFGNode node) {
            exceptionEdgeModeler.modelExceptions(node);
            return node;
        }

        private CFGNode processExpressionStatement(@NonNull ExpressionStatementTree exprStmt) {
            // Check if this expression statement contains a switch expression
            ExpressionTree expr = exprStmt.getExpression();

            // A switch expression that stands as a statement is represented only by its entry
            // node. Its merge node gets no successor here.
            if (expr instanceof SwitchExpressionTree) {
                return processSwitchExpression((SwitchExpressionTree) expr);
            }

            // Regular expression statement
            CFGNode node = new CFGNode(exprStmt);
            cfg.registerNode(node);
            return node;
        }

        /**
         * Only the entry node is passed back, so the caller cannot link the merge node to what
         * follows.
         */
        private CFGNode processSwitchExpression(@NonNull SwitchExpressionTree switchExpr) {
            // Use the helper method that returns both entry and merge nodes
            SwitchExprNodes nodes = processSwitchExpressionNodes(switchExpr);
            return nodes.entryNode;
        }

        /**
         * The switch node fans out to one node per case, and the merge node collects the results.
         * The merge node is registered before the cases are processed, so yields inside them can
         * target it through switchExprStack.
         */
        private SwitchExprNodes processSwitchExpressionNodes(@NonNull SwitchExpressionTree switchExpr) {

            CFGNode switchNode = new CFGNode(switchExpr);
            cfg.registerNode(switchNode);

            CFGNode mergeNode = new CFGNode(switchExpr);
            cfg.registerNode(mergeNode);

            // Push switch expression context for yield handling
            switchExprStack.push(new SwitchExpressionContext(switchNode, mergeNode));

            // Process cases
            for (CaseTree caseTree : switchExpr.getCases()) {
                CFGNode caseNode = new CFGNode(caseTree);
                cfg.registerNode(caseNode);
                cfg.addEdge(switchNode, caseNode);

                // Process case body
                if (caseTree.getCaseKind() == CaseTree.CaseKind.RULE) {
                    // Arrow rule: expression or block
                    // Get body - for arrow rules, body can be expression or statement
                    Tree body = caseTree.getBody();

                    // An arrow case with a statement body, such as a block, connects its body
                    // entry straight to merge, on top of whatever edges yields inside it add.
                    if (body instanceof StatementTree) {
                        CFGNode bodyNode = processStatement((StatementTree) body);
                        cfg.addEdge(caseNode, bodyNode);
                        cfg.addEdge(bodyNode, mergeNode);
                    } else {
                        // Body is an expression - create a node for it
                        CFGNode bodyNode = new CFGNode(body);
                        cfg.registerNode(bodyNode);
                        cfg.addEdge(caseNode, bodyNode);
                        cfg.addEdge(bodyNode, mergeNode);
                    }
                } else {
                    // Traditional rule: statements (may have yield or fall-through)
                    List<? extends StatementTree> statements = caseTree.getStatements();
                    if (statements != null && !statements.isEmpty()) {
                        CFGNode prevStmt = caseNode;
                        for (StatementTree stmtInCase : statements) {
                            CFGNode stmtNode = processStatement(stmtInCase);
                            cfg.addEdge(prevStmt, stmtNode);

                            // Check for terminating statement
                            if (isTerminatingStatement(stmtInCase)) {
                                break;
                            }

                            prevStmt = stmtNode;
                        }
                        // Note: Fall-through is NOT added to merge node
                        // Only explicit yield statements connect to merge
                    }
                }
            }

            // Pop context
            switchExprStack.pop();

            return new SwitchExprNodes(switchNode, mergeNode);
        }

        /**
         * The returned switchNode is the entry for the caller. afterSwitch collects breaks,
         * non-terminating arrow bodies and the last fall-through, and the enclosing block links
         * it to the statement after the switch.
         */
        private CFGNode processSwitch(@NonNull SwitchTree switchTree) {
            CFGNode switchNode = new CFGNode(switchTree);
            cfg.registerNode(switchNode);

            // Create merge node for all cases to converge to
            CFGNode afterSwitch = new CFGNode(switchTree);
            cfg.registerNode(afterSwitch);
            // The merge node leads on to the statement after the switch
            exitNodes.put(switchNode, afterSwitch);
            // A value that matches no case skips the switch body
            cfg.addEdge(switchNode, afterSwitch);

            // Push switch statement context for break handling
            switchStmtStack.push(new SwitchStatementContext(switchNode, afterSwitch));
            switchLoopDepths.push(loopStack.size());

            List<? extends CaseTree> cases = switchTree.getCases();
            // This holds the last node of a traditional case that did not end in a terminating
            // statement. It is consumed by the next case, so each fall-through edge is added only
            // once.
            CFGNode previousCaseFallThrough = null;

            for (int i = 0; i < cases.size(); i++) {
                CaseTree caseTree = cases.get(i);
                CFGNode caseNode = new CFGNode(caseTree);
                cfg.registerNode(caseNode);
                cfg.addEdge(switchNode, caseNode);

                // If previous case fell through, connect it to this case
                if (previousCaseFallThrough != null) {
                    cfg.addEdge(previousCaseFallThrough, caseNode);
                    previousCaseFallThrough = null;
                }

                // Process case body
                if (caseTree.getCaseKind() == CaseTree.CaseKind.RULE) {
                    // Arrow rule: expression or block - never falls through
                    Tree body = caseTree.getBody();

                    if (body instanceof StatementTree) {
                        CFGNode bodyNode = processStatement((StatementTree) body);
                        cfg.addEdge(caseNode, bodyNode);

                        // Connect to afterSwitch if doesn't terminate
                        if (!isTerminatingStatement((StatementTree) body)) {
                            cfg.addEdge(bodyNode, afterSwitch);
                        }
                    } else {
                        // Body is an expression - create a node for it
                        CFGNode bodyNode = new CFGNode(body);
                        cfg.registerNode(bodyNode);
                        cfg.addEdge(caseNode, bodyNode);
                        cfg.addEdge(bodyNode, afterSwitch);
                    }
                } else {
                    // Traditional rule: statements (may fall through)
                    List<? extends StatementTree> statements = caseTree.getStatements();
                    if (statements != null && !statements.isEmpty()) {
                        CFGNode prevStmt = caseNode;
                        boolean terminated = false;

                        for (StatementTree stmtInCase : statements) {
                            CFGNode stmtNode = processStatement(stmtInCase);
                            cfg.addEdge(prevStmt, stmtNode);

                            // Check for terminating statement
                            if (isTerminatingStatement(stmtInCase)) {
                                terminated = true;
                                break;
                            }

                            prevStmt = stmtNode;
                        }

                        // Track fall-through for next case
                        if (!terminated) {
                            previousCaseFallThrough = prevStmt;
                        }
                    } else {
                        // Empty case - falls through to next
                        previousCaseFallThrough = caseNode;
                    }
                }
            }

            // Last case fall-through also goes to afterSwitch
            if (previousCaseFallThrough != null) {
                cfg.addEdge(previousCaseFallThrough, afterSwitch);
            }

            // Pop switch statement context
            switchStmtStack.pop();
            switchLoopDepths.pop();

            return switchNode;
        }

        private CFGNode processYield(@NonNull YieldTree yieldTree) {
            CFGNode yieldNode = new CFGNode(yieldTree);
            cfg.registerNode(yieldNode);

            // This binds to the innermost switch expression. A yield with no enclosing switch
            // expression goes to exit rather than failing.
            if (!switchExprStack.isEmpty()) {
                SwitchExpressionContext switchCtx = switchExprStack.peek();
                // Connect yield to switch expression merge node
                cfg.addEdge(yieldNode, switchCtx.mergeNode);
            } else {
                // Yield outside of switch expression - connect to exit
                cfg.addEdge(yieldNode, exit);
            }

            return yieldNode;
        }

        private CFGNode processIf(@NonNull IfTree ifTree) {
            CFGNode ifNode = new CFGNode(ifTree);
            cfg.registerNode(ifNode);

            // Process then branch
            StatementTree thenStmt = ifTree.getThenStatement();
            // Each branch is linked only from the if node. Neither branch gets an edge to a join
            // point; the branch entries are all the block's chaining sees.
            CFGNode thenNode = processStatement(thenStmt);
            cfg.addEdge(ifNode, thenNode);

            // Process else branch
            StatementTree elseStmt = ifTree.getElseStatement();
            if (elseStmt != null) {
                CFGNode elseNode = processStatement(elseStmt);
                cfg.addEdge(ifNode, elseNode);
            } else {
                // No else - the enclosing block links the if node to the next statement
            }

            return ifNode;
        }

        /**
         * The while, for, enhanced-for and do-while handlers build the same shape: header to body,
         * body back to header, and header to afterLoop. afterLoop is the target for break, and
         * the enclosing block links it to the code after the loop.
         */
        private CFGNode processWhileLoop(@NonNull WhileLoopTree loop) {
            CFGNode loopNode = new CFGNode(loop);
            cfg.registerNode(loopNode);

            CFGNode afterLoop = new CFGNode(loop);
            cfg.registerNode(afterLoop);
            exitNodes.put(loopNode, afterLoop);

            // Push loop context for break/continue
            loopStack.push(new LoopContext(loopNode, afterLoop));

            // Process loop body
            StatementTree body = loop.getStatement();
            CFGNode bodyNode = processStatement(body);
            cfg.addEdge(loopNode, bodyNode);
            // The back edge starts at the body's entry node, not its last node. When the body was
            // an empty block (exit was returned), the back edge is skipped so that exit gets no
            // outgoing edge.
            if (!bodyNode.equals(exit)) {
                cfg.addEdge(bodyNode, loopNode); // Back edge
            }

            // Exit loop condition
            cfg.addEdge(loopNode, afterLoop);

            loopStack.pop();

            return loopNode;
        }

        private CFGNode processForLoop(@NonNull ForLoopTree loop) {
            CFGNode loopNode = new CFGNode(loop);
            cfg.registerNode(loopNode);

            CFGNode afterLoop = new CFGNode(loop);
            cfg.registerNode(afterLoop);
            exitNodes.put(loopNode, afterLoop);

            // Push loop context for break/continue
            loopStack.push(new LoopContext(loopNode, afterLoop));

            // Process loop body
            StatementTree body = loop.getStatement();
            CFGNode bodyNode = processStatement(body);
            cfg.addEdge(loopNode, bodyNode);
            if (!bodyNode.equals(exit)) {
                cfg.addEdge(bodyNode, loopNode); // Back edge
            }

            // Exit loop condition
            cfg.addEdge(loopNode, afterLoop);

            loopStack.pop();

            return loopNode;
        }

        private CFGNode processEnhancedForLoop(@NonNull EnhancedForLoopTree loop) {
            CFGNode loopNode = new CFGNode(loop);
            cfg.registerNode(loopNode);

            CFGNode afterLoop = new CFGNode(loop);
            cfg.registerNode(afterLoop);
            exitNodes.put(loopNode, afterLoop);

            // Push loop context for break/continue
            loopStack.push(new LoopContext(loopNode, afterLoop));

            // Process loop body
            StatementTree body = loop.getStatement();
            CFGNode bodyNode = processStatement(body);
            cfg.addEdge(loopNode, bodyNode);
            if (!bodyNode.equals(exit)) {
                cfg.addEdge(bodyNode, loopNode); // Back edge
            }

            // Exit loop condition
            cfg.addEdge(loopNode, afterLoop);

            loopStack.pop();

            return loopNode;
        }

        /**
         * A do-while is modelled exactly like a while loop here. The header node comes first, so
         * the graph does not force the body to run at least once.
         */
        private CFGNode processDoWhileLoop(@NonNull DoWhileLoopTree loop) {
            CFGNode loopNode = new CFGNode(loop);
            cfg.registerNode(loopNode);

            CFGNode afterLoop = new CFGNode(loop);
            cfg.registerNode(afterLoop);
            exitNodes.put(loopNode, afterLoop);

            // Push loop context for break/continue
            loopStack.push(new LoopContext(loopNode, afterLoop));

            // Process loop body (executes first)
            StatementTree body = loop.getStatement();
            CFGNode bodyNode = processStatement(body);
            cfg.addEdge(loopNode, bodyNode);
            if (!bodyNode.equals(exit)) {
                cfg.addEdge(bodyNode, loopNode); // Back edge (condition at end)
            }

            // Exit loop condition
            cfg.addEdge(loopNode, afterLoop);

            loopStack.pop();

            return loopNode;
        }

        /**
         * For "return switch (...)" the flow runs switch, then the cases, then merge, then return,
         * then exit. The switch entry is returned, so earlier statements chain into the switch and
         * not into the return node.
         */
        private CFGNode processReturn(@NonNull ReturnTree returnTree) {
            // Check if return statement contains a switch expression
            ExpressionTree returnExpr = returnTree.getExpression();

            if (returnExpr instanceof SwitchExpressionTree) {
                // Process switch expression (reuse existing logic)
                SwitchExpressionTree switchExpr = (SwitchExpressionTree) returnExpr;
                SwitchExprNodes switchNodes = processSwitchExpressionNodes(switchExpr);

                // merge -> return -> exit
                CFGNode returnNode = new CFGNode(returnTree);
                cfg.registerNode(returnNode);

                // Connect merge node to return
                cfg.addEdge(switchNodes.mergeNode, returnNode);

                // Return exits method
                cfg.addEdge(returnNode, exit);

                return switchNodes.entryNode;
            }

            // Regular return (no switch expression)
            CFGNode returnNode = new CFGNode(returnTree);
            cfg.registerNode(returnNode);
            cfg.addEdge(returnNode, exit);
            return returnNode;
        }

        private CFGNode processVariable(@NonNull VariableTree varTree) {
            // Check if variable initializer is a switch expression
            ExpressionTree initializer = varTree.getInitializer();

            // For a variable initialised with a switch expression, merge leads to the declaration
            // node, and the switch entry is returned. The enclosing block links the declaration
            // node to the statement after it.
            if (initializer instanceof SwitchExpressionTree) {
                // Process switch expression
                SwitchExpressionTree switchExpr = (SwitchExpressionTree) initializer;
                SwitchExprNodes switchNodes = processSwitchExpressionNodes(switchExpr);

                // merge -> variable (no exit edge)
                CFGNode varNode = new CFGNode(varTree);
                cfg.registerNode(varNode);

                // Connect merge to variable declaration
                cfg.addEdge(switchNodes.mergeNode, varNode);
                exitNodes.put(switchNodes.entryNode, varNode);

                return switchNodes.entryNode;
            }

            // Regular variable declaration
            CFGNode varNode = new CFGNode(varTree);
            cfg.registerNode(varNode);
            return varNode;
        }

        private CFGNode processBreak(@NonNull BreakTree breakTree) {
            CFGNode breakNode = new CFGNode(breakTree);
            cfg.registerNode(breakNode);

            // A switch entered inside the innermost loop is the target (break exits switch)
            if (!switchStmtStack.isEmpty() && switchLoopDepths.peek() == loopStack.size()) {
                SwitchStatementContext switchCtx = switchStmtStack.peek();
                cfg.addEdge(breakNode, switchCtx.afterSwitch);
            } else if (!loopStack.isEmpty()) {
                LoopContext loop = loopStack.peek();
                cfg.addEdge(breakNode, loop.afterLoop);
            } else {
                cfg.addEdge(breakNode, exit);
            }

            return breakNode;
        }

        private CFGNode processContinue(@NonNull ContinueTree continueTree) {
            CFGNode continueNode = new CFGNode(continueTree);
            cfg.registerNode(continueNode);

            // Continue returns to the innermost loop header and ignores any label. With no
            // enclosing loop it goes to exit.
            if (!loopStack.isEmpty()) {
                LoopContext loop = loopStack.peek();
                cfg.addEdge(continueNode, loop.loopHeader);
            } else {
                cfg.addEdge(continueNode, exit);
            }

            return continueNode;
        }

        private CFGNode processTry(@NonNull TryTree tryTree) {
            CFGNode tryNode = new CFGNode(tryTree);
            cfg.registerNode(tryNode);

            // Find first catch block and prepare for exception edges
            CFGNode firstCatchNode = null;
            List<? extends CatchTree> catches = tryTree.getCatches();
            if (!catches.isEmpty()) {
                CatchTree firstCatch = catches.get(0);
                firstCatchNode = new CFGNode(firstCatch);
                cfg.registerNode(firstCatchNode);
            }

            // Push exception target for try block
            if (firstCatchNode != null) {
                exceptionEdgeModeler.pushExceptionTarget(firstCatchNode);
            }

            // Process try block
            BlockTree tryBlock = tryTree.getBlock();
            CFGNode tryBodyNode = processBlock(tryBlock);
            // Where the try body leads on to finally: its end, or the try node if it cannot complete
            CFGNode tryBodyEnd = lastBlockEnd != null ? lastBlockEnd : tryNode;
            cfg.addEdge(tryNode, tryBodyNode);

            // Pop exception target
            if (firstCatchNode != null) {
                exceptionEdgeModeler.popExceptionTarget();
            }

            // Process all catch blocks
            List<CFGNode> catchEnds = new ArrayList<>();
            for (int i = 0; i < catches.size(); i++) {
                CatchTree catchTree = catches.get(i);
                CFGNode catchNode;

                // The first catch reuses the pre-registered node, so the exception edges and the
                // tryNode edge end at one node. Later catches get fresh nodes.
                if (i == 0 && firstCatchNode != null) {
                    catchNode = firstCatchNode;
                } else {
                    catchNode = new CFGNode(catchTree);
                    cfg.registerNode(catchNode);
                }

                // Every catch is also linked directly from the try node, whether or not any
                // exception edge reached it.
                cfg.addEdge(tryNode, catchNode);

                BlockTree catchBlock = catchTree.getBlock();
                CFGNode catchBodyNode = processBlock(catchBlock);
                cfg.addEdge(catchNode, catchBodyNode);
                catchEnds.add(lastBlockEnd != null ? lastBlockEnd : catchNode);
            }

            // Process finally block if present
            BlockTree finallyBlock = tryTree.getFinallyBlock();
            // The finally block is linked from the end of the try body and of each catch body.
            // The finally entry is not linked to any later node.
            if (finallyBlock != null) {
                CFGNode finallyNode = processBlock(finallyBlock);
                // Finally executes after the try body and after each catch body
                cfg.addEdge(tryBodyEnd, finallyNode);
                for (CFGNode catchEnd : catchEnds) {
                    cfg.addEdge(catchEnd, finallyNode);
                }
            }

            return tryNode;
        }

        /**
         * Loop context for break/continue handling.
         */
        private static final class LoopContext {
            final CFGNode loopHeader;
            final CFGNode afterLoop;

            LoopContext(CFGNode loopHeader, CFGNode afterLoop) {
                this.loopHeader = loopHeader;
                this.afterLoop = afterLoop;
            }
        }

        /**
         * Switch expression context for yield handling.
         */
        private static final class SwitchExpressionContext {
            final CFGNode switchNode;
            final CFGNode mergeNode;

            SwitchExpressionContext(CFGNode switchNode, CFGNode mergeNode) {
                this.switchNode = switchNode;
                this.mergeNode = mergeNode;
            }
        }

        /**
         * Switch statement context for break handling.
         * <p>
         * Tracks afterSwitch node for conventional switch statements to properly
         * handle break statements that exit the switch.
         */
        private static final class SwitchStatementContext {
            final CFGNode switchNode;
            final CFGNode afterSwitch;

            SwitchStatementContext(CFGNode switchNode, CFGNode afterSwitch) {
                this.switchNode = switchNode;
                this.afterSwitch = afterSwitch;
            }
        }
    }
}
