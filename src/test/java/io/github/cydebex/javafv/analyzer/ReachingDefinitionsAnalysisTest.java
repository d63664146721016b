/*
 * Builds the control flow graph of a one-method class, collects its definitions with the def-use
 * collector, and runs reaching definitions over them. The tests then read which definitions reach
 * chosen top-level statements, or feed the same graph and definitions to the effectively-final
 * checker. analyze stores the method, graph, collector and result in fields, so each test must
 * call it before reachingAt or the checker. A second call replaces all of them.
 */
package io.github.cydebex.javafv.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.BlockTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.lang.model.element.VariableElement;

import org.junit.jupiter.api.Test;

/**
 * Reaching definitions over the control flow graph of a parsed method.
 */
class ReachingDefinitionsAnalysisTest {

    /**
     * Filled by analyze and read by reachingAt and the checker tests.
     */
    private MethodTree method;
    private ControlFlowGraph cfg;
    private Map<CFGNode, Set<Definition>> reaching;
    private JavaSources src;
    private DefUseChainBuilder.DefUseCollector collector;

    private void analyze(String body) throws Exception {
        // Each body is wrapped in method m, whose int parameter p gives branches and loops a value
        // the analysis cannot know.
        String source = "class C { int m(int p) { " + body + " } }";
        src = JavaSources.analyze(source);
        method = src.method("m");
        AnalysisContext ctx = src.context();
        cfg = new ControlFlowAnalyzer().analyze(method, ctx).getCFG();
        collector = new DefUseChainBuilder().createCollector();
        collector.scan(method.getBody(), null);
        // compute takes the graph and both collections the collector filled during the scan, so
        // the scan has to come first.
        reaching = new ReachingDefinitionsAnalysis().compute(cfg, collector.definitions, collector.definitionsByVariable);
    }

    /** Source text of the definitions reaching statement {@code index} of the body. */
    private Set<String> reachingAt(int index) {
        // Only top-level statements of the body can be chosen, and one statement may map to
        // several graph nodes, so their sets are merged.
        StatementTree stmt = method.getBody().getStatements().get(index);
        Set<String> result = new HashSet<>();
        for (CFGNode node : cfg.getNodesForTree(stmt)) {
            // Definitions are named by the source text of their tree, such as "int x = 1", which
            // is what the expected sets list.
            reaching.get(node).stream().map(d -> d.getLocation().toString()).forEach(result::add);
        }
        return result;
    }

    @Test
    void redefinitionKillsTheEarlierDefinition() throws Exception {
        // At the return, x = 2 has replaced int x = 1, and y's definition still reaches; at int y
        // = x only int x = 1 has been made.
        analyze("int x = 1; int y = x; x = 2; return x + y;");

        assertEquals(Set.of("int y = x", "x = 2"), reachingAt(3));
        assertEquals(Set.of("int x = 1"), reachingAt(1));

        analyze("int x = 0; switch (p) { case 1: x = 1; break; default: x = 2; } return x;");
        assertEquals(Set.of("int x = 0", "x = 1", "x = 2"), reachingAt(2));
    }

    @Test
    void definitionInLoopBodyReachesTheLoopHeadAndBeyond() throws Exception {
        // The back edge of the loop carries s = s + p to the loop head, and the loop exits from
        // the head, so the return sees both definitions of s.
        analyze("int s = 0; while (p > 0) { s = s + p; } return s;");

        assertEquals(Set.of("int s = 0", "s = s + p"), reachingAt(2));
        // every node of the graph has an entry
        assertTrue(reaching.keySet().containsAll(cfg.getAllNodes()));
    }

    @Test
    void nothingReachesTheFirstStatement() throws Exception {
        // The declaration int x; without a value still counts as a definition and is replaced by x
        // = p, so only x = p reaches the return.
        analyze("int x; x = p; return x;");

        assertTrue(reachingAt(0).isEmpty());
        assertEquals(Set.of("x = p"), reachingAt(2));
        Set<Tree.Kind> kinds = reaching.values().stream().flatMap(Set::stream)
                .map(d -> d.getLocation().getKind()).collect(Collectors.toSet());
        // Declarations appear as VARIABLE and assignments as ASSIGNMENT; no other tree kind is
        // expected to define a variable here.
        assertEquals(Set.of(Tree.Kind.VARIABLE, Tree.Kind.ASSIGNMENT), kinds);
    }

    @Test
    void useIsChainedOnlyToTheDefinitionsThatReachIt() throws Exception {
        // x = p replaces int x = 1 before any read, so the return's use of x is chained to x = p
        // alone.
        JavaSources src = JavaSources.analyze("class C { int m(int p) { int x = 1; x = p; return x; } }");
        DataflowInfo info = new DataflowAnalyzer().analyze(src.method("m"), src.context());
        Map<String, Integer> useCounts = info.getAllDefinitions().stream()
                .collect(Collectors.toMap(d -> d.getLocation().toString(), d -> info.getUsesOf(d).size()));
        assertEquals(Map.of("int x = 1", 0, "x = p", 1), useCounts);
    }

    @Test
    void sameNamedLocalsOfSeparateBlocksAreSeparateVariablesForCapture() throws Exception {
        // Both blocks declare an x; the second is a separate variable, so its assignment must not
        // count against the first x captured by the lambda.
        analyze("{ int x = 1; Runnable r = () -> System.out.println(x); } { int x = 2; } return p;");
        BlockTree block = (BlockTree) method.getBody().getStatements().get(0);
        VariableTree decl = (VariableTree) block.getStatements().get(0);
        // Getting the element needs an attributed tree, which is why analyze rather than parse is
        // used.
        VariableElement x = (VariableElement) Trees.instance(src.task()).getElement(TreePath.getPath(src.unit(), decl));
        var checker = new EffectivelyFinalChecker(cfg, collector.definitions, collector.definitionsByVariable);
        assertTrue(checker.checkEffectivelyFinal(x, block.getStatements().get(1)).isEffectivelyFinal());
    }

    @Test
    void localAssignedOnceOnEachBranchIsEffectivelyFinalForCapture() throws Exception {
        // x is assigned once on each path through the if, and the lambda captures it after both
        // paths join.
        analyze("int x; if (p > 0) { x = 1; } else { x = 2; } Runnable r = () -> System.out.println(x); return p;");
        VariableTree decl = (VariableTree) method.getBody().getStatements().get(0);
        VariableElement x = (VariableElement) Trees.instance(src.task()).getElement(TreePath.getPath(src.unit(), decl));
        var checker = new EffectivelyFinalChecker(cfg, collector.definitions, collector.definitionsByVariable);
        assertTrue(checker.checkEffectivelyFinal(x, method.getBody().getStatements().get(2)).isEffectivelyFinal());
    }
}
