package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.BlockTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dataflow analyzer that orchestrates multiple dataflow analyses.
 * <p>
 * This class performs dataflow analysis on Java methods, combining:
 * </p>
 * <ul>
 *   <li>Reaching definitions analysis (which definitions reach each program point)</li>
 *   <li>Live variable analysis (which variables are live at each program point)</li>
 *   <li>Def-use chain construction</li>
 *   <li>Available expressions analysis (which expressions are available at each point)</li>
 * </ul>
 * <h2>Analysis Process</h2>
 * <ol>
 *   <li>Build control flow graph (CFG) using {@link ControlFlowAnalyzer}</li>
 *   <li>Collect definitions, uses, and expressions from the method</li>
 *   <li>Compute reaching definitions</li>
 *   <li>Compute live variables</li>
 *   <li>Build def-use chains from reaching definitions</li>
 *   <li>Compute available expressions</li>
 *   <li>Package results into immutable {@link DataflowInfo}</li>
 * </ol>
 * <h2>Usage Example</h2>
 * <pre>{@code
 * DataflowAnalyzer analyzer = new DataflowAnalyzer();
 *
 * // Analyze a method
 * DataflowInfo info = analyzer.analyze(methodTree, context);
 *
 * // Query reaching definitions at a statement
 * Set<Definition> reachingDefs = info.getReachingDefinitions(statementTree);
 *
 * // Check if variable is live
 * Set<String> liveVars = info.getLiveVariables(statementTree);
 *
 * // Find all uses of a definition
 * Set<Tree> uses = info.getUsesOf(definition);
 *
 * // Check if expression is available
 * boolean available = info.isAvailable(expression, statementTree);
 * }</pre>
 * <h2>Performance Considerations</h2>
 * <ul>
 *   <li>Results are cached in AnalysisContext per method</li>
 *   <li>Trivial methods (no body, empty body, or without variables) skip the analysis</li>
 * </ul>
 * <h2>Integration with AST-Centric Architecture</h2>
 * <p>
 * User-facing APIs use AST nodes (Tree) as the primary representation for queries.
 * CFG nodes are used internally during analysis and are mapped back to AST nodes
 * when returning results.
 * </p>
 *
 * @see DataflowInfo
 * @see ReachingDefinitionsAnalysis
 * @see LiveVariablesAnalysis
 * @see DefUseChainBuilder
 * @see AvailableExpressionsAnalysis
 * @see ControlFlowAnalyzer
 */
public final class DataflowAnalyzer implements StaticAnalyzer<DataflowInfo> {

    /**
     * Logger for debugging dataflow analysis.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DataflowAnalyzer.class);

    /**
     * Analysis implementations.
     */
    private final ReachingDefinitionsAnalysis reachingDefs;
    /**
     * Each analysis object is reused across calls to analyze, so one analyzer instance shares them
     * between methods.
     */
    private final LiveVariablesAnalysis liveVars;
    private final DefUseChainBuilder defUseChains;
    private final AvailableExpressionsAnalysis availableExprs;

    /**
     * Constructs a new dataflow analyzer with all analysis implementations.
     */
    public DataflowAnalyzer() {
        this.reachingDefs = new ReachingDefinitionsAnalysis();
        this.liveVars = new LiveVariablesAnalysis();
        this.defUseChains = new DefUseChainBuilder();
        this.availableExprs = new AvailableExpressionsAnalysis();
    }

    @Override
    public @NonNull Class<DataflowInfo> getResultType() {
        return DataflowInfo.class;
    }

    @Override
    public @NonNull DataflowInfo analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        Objects.requireNonNull(node, "node must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Check cache first
        DataflowInfo cached = context.getCachedResult(node, getResultType());
        if (cached != null) {
            // Cache is keyed by the tree node, so the same MethodTree analyzed twice returns the
            // same instance.
            LOGGER.debug("Returning cached dataflow info for {}", node.getKind());
            return cached;
        }

        // Verify node is a method
        if (!(node instanceof MethodTree)) {
            LOGGER.warn("DataflowAnalyzer can only analyze MethodTree nodes, got {}", node.getKind());
            // Non-method input is not cached, so each such call logs the warning again.
            return DataflowInfo.empty();
        }

        MethodTree method = (MethodTree) node;

        // Early termination for trivial methods
        if (canSkipAnalysis(method)) {
            LOGGER.debug("Skipping dataflow analysis for method: {} (early termination)", method.getName());
            DataflowInfo emptyResult = DataflowInfo.empty();
            // Skipped methods are cached too, so the skip check and its tree scan run once per
            // method.
            context.cacheResult(node, emptyResult);
            return emptyResult;
        }

        LOGGER.debug("Analyzing dataflow for method: {}", method.getName());

        // Perform complete dataflow analysis
        DataflowInfo result = performAnalysis(method, context);

        // Cache result
        context.cacheResult(node, result);

        return result;
    }

    /**
     * Determines if dataflow analysis can be skipped for performance optimization.
     * <p>
     * Analysis can be skipped if:
     * </p>
     * <ul>
     *   <li>Method body is null (abstract methods, interfaces)</li>
     *   <li>Method body is empty (no statements)</li>
     *   <li>Method has no parameters and only returns a literal</li>
     *   <li>Method has no parameters and no local variables (nothing to track)</li>
     * </ul>
     *
     * @param method the method to check
     * @return true if analysis can be skipped, false otherwise
     */
    private boolean canSkipAnalysis(@NonNull MethodTree method) {
        BlockTree body = method.getBody();

        // Abstract method or interface method
        if (body == null) {
            return true;
        }

        // Empty method body
        if (body.getStatements().isEmpty()) {
            return true;
        }

        // No parameters and a single statement (optimization for trivial methods)
        if (method.getParameters().isEmpty() && body.getStatements().size() == 1) {
            // A parameterless single return of a literal, e.g. return 42;, has no variable to
            // track.
            StatementTree stmt = body.getStatements().get(0);
            // Only a return statement
            if (stmt instanceof ReturnTree) {
                ReturnTree ret = (ReturnTree) stmt;
                // Return of a literal
                if (ret.getExpression() instanceof LiteralTree) {
                    return true;
                }
            }
        }

        // Check if method has any variables at all
        if (method.getParameters().isEmpty()) {
            // Only parameterless methods reach this scan; any parameter counts as a variable and
            // forces the full analysis.
            VariableCounter counter = new VariableCounter();
            counter.scan(body, null);
            // Counts declarations only; assignments to fields without a local declaration do not
            // keep the analysis alive.
            if (counter.variableCount == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Performs the complete dataflow analysis for a method.
     *
     * @param method the method to analyze
     * @param context the analysis context
     * @return the dataflow analysis result
     */
    private @NonNull DataflowInfo performAnalysis(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        // Handle empty method body
        if (method.getBody() == null || method.getBody().getStatements().isEmpty()) {
            // Repeats the skip checks so this method stays correct if called without
            // canSkipAnalysis first.
            LOGGER.debug("Empty method body, returning empty dataflow info");
            return DataflowInfo.empty();
        }

        // Step 1: Build CFG
        ControlFlowAnalyzer cfgAnalyzer = new ControlFlowAnalyzer();
        // The CFG analyzer gets the same context, so its own result may come from or go into that
        // cache.
        ControlFlowInfo cfgInfo = cfgAnalyzer.analyze(method, context);
        ControlFlowGraph cfg = cfgInfo.getCFG();

        // Step 2: Collect definitions, uses, and expressions
        DefUseChainBuilder.DefUseCollector collector = defUseChains.createCollector();
        // Must run before steps 3 to 6, which all read the collector's definitions, uses and
        // expressions.
        collector.scan(method.getBody(), null);

        // Step 3: Compute reaching definitions
        Map<CFGNode, Set<Definition>> reachingDefResults =
            reachingDefs.compute(cfg, collector.definitions, collector.definitionsByVariable);

        // Step 4: Compute live variables
        Map<CFGNode, Set<String>> liveVarResults =
            liveVars.compute(cfg, collector.uses, collector.definitionsByVariable);

        // Step 5: Build def-use chains
        Map<Definition, Set<Tree>> defUseChainResults =
            defUseChains.build(reachingDefResults, collector.uses);

        // Step 6: Compute available expressions
        Map<CFGNode, Set<Expression>> availExprResults =
            availableExprs.compute(cfg, collector.expressions, collector.definitionsByVariable);

        // Step 7: Convert CFG node results to AST results
        Map<Tree, Set<Definition>> reachingDefsByTree = convertToTreeMap(reachingDefResults);
        Map<Tree, Set<String>> liveVarsByTree = convertToTreeMapString(liveVarResults);
        Map<Tree, Set<Expression>> availExprsByTree = convertToTreeMapExpr(availExprResults);

        // Step 8: Package results
        return DataflowInfo.builder()
                .withReachingDefinitions(reachingDefsByTree)
                .withLiveVariables(liveVarsByTree)
                .withDefUseChains(defUseChainResults)
                .withAvailableExpressions(availExprsByTree)
                .withAllDefinitions(new HashSet<>(collector.definitions))
                .build();
    }

    /**
     * Converts CFG node-based reaching definitions to AST tree-based map.
     *
     * @param nodeMap the CFG node-based map
     * @return the AST tree-based map
     */
    private @NonNull Map<Tree, Set<Definition>> convertToTreeMap(@NonNull Map<CFGNode, Set<Definition>> nodeMap) {
        Map<Tree, Set<Definition>> result = new HashMap<>();
        for (Map.Entry<CFGNode, Set<Definition>> entry : nodeMap.entrySet()) {
            // Several CFG nodes of one tree overwrite each other, so the last one iterated wins
            // for that tree.
            result.put(entry.getKey().getNode(), new HashSet<>(entry.getValue()));
        }
        return result;
    }

    /**
     * Converts CFG node-based live variables to AST tree-based map.
     *
     * @param nodeMap the CFG node-based map
     * @return the AST tree-based map
     */
    private @NonNull Map<Tree, Set<String>> convertToTreeMapString(@NonNull Map<CFGNode, Set<String>> nodeMap) {
        Map<Tree, Set<String>> result = new HashMap<>();
        for (Map.Entry<CFGNode, Set<String>> entry : nodeMap.entrySet()) {
            // Same last-wins rule for trees with several CFG nodes as in convertToTreeMap.
            result.put(entry.getKey().getNode(), new HashSet<>(entry.getValue()));
        }
        return result;
    }

    /**
     * Converts CFG node-based available expressions to AST tree-based map.
     *
     * @param nodeMap the CFG node-based map
     * @return the AST tree-based map
     */
    private @NonNull Map<Tree, Set<Expression>> convertToTreeMapExpr(@NonNull Map<CFGNode, Set<Expression>> nodeMap) {
        Map<Tree, Set<Expression>> result = new HashMap<>();
        for (Map.Entry<CFGNode, Set<Expression>> entry : nodeMap.entrySet()) {
            // Same last-wins rule for trees with several CFG nodes as in convertToTreeMap.
            result.put(entry.getKey().getNode(), new HashSet<>(entry.getValue()));
        }
        return result;
    }

    /**
     * Simple visitor to count variables in a tree.
     */
    private static final class VariableCounter extends TreeScanner<Void, Void> {
        int variableCount = 0;

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            variableCount++;
            // Continues into children, so variables nested in blocks, loops and lambdas are
            // counted.
            return super.visitVariable(node, unused);
        }
    }
}
