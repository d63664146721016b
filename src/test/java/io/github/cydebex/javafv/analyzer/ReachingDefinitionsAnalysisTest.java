package io.github.cydebex.javafv.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.MethodTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Reaching definitions over the control flow graph of a parsed method.
 */
class ReachingDefinitionsAnalysisTest {

    private MethodTree method;
    private ControlFlowGraph cfg;
    private Map<CFGNode, Set<Definition>> reaching;

    private void analyze(String body) throws Exception {
        String source = "class C { int m(int p) { " + body + " } }";
        JavaSources src = JavaSources.analyze(source);
        method = src.method("m");
        AnalysisContext ctx = src.context();
        cfg = new ControlFlowAnalyzer().analyze(method, ctx).getCFG();
        DefUseChainBuilder.DefUseCollector collector = new DefUseChainBuilder().createCollector();
        collector.scan(method.getBody(), null);
        reaching = new ReachingDefinitionsAnalysis().compute(cfg, collector.definitions, collector.definitionsByVariable);
    }

    /** Source text of the definitions reaching statement {@code index} of the body. */
    private Set<String> reachingAt(int index) {
        StatementTree stmt = method.getBody().getStatements().get(index);
        Set<String> result = new HashSet<>();
        for (CFGNode node : cfg.getNodesForTree(stmt)) {
            reaching.get(node).stream().map(d -> d.getLocation().toString()).forEach(result::add);
        }
        return result;
    }

    @Test
    void redefinitionKillsTheEarlierDefinition() throws Exception {
        analyze("int x = 1; int y = x; x = 2; return x + y;");

        assertEquals(Set.of("int y = x", "x = 2"), reachingAt(3));
        assertEquals(Set.of("int x = 1"), reachingAt(1));

        analyze("int x = 0; switch (p) { case 1: x = 1; break; default: x = 2; } return x;");
        assertEquals(Set.of("int x = 0", "x = 1", "x = 2"), reachingAt(2));
    }

    @Test
    void definitionInLoopBodyReachesTheLoopHeadAndBeyond() throws Exception {
        analyze("int s = 0; while (p > 0) { s = s + p; } return s;");

        assertEquals(Set.of("int s = 0", "s = s + p"), reachingAt(2));
        // every node of the graph has an entry
        assertTrue(reaching.keySet().containsAll(cfg.getAllNodes()));
    }

    @Test
    void nothingReachesTheFirstStatement() throws Exception {
        analyze("int x; x = p; return x;");

        assertTrue(reachingAt(0).isEmpty());
        assertEquals(Set.of("x = p"), reachingAt(2));
        Set<Tree.Kind> kinds = reaching.values().stream().flatMap(Set::stream)
                .map(d -> d.getLocation().getKind()).collect(Collectors.toSet());
        assertEquals(Set.of(Tree.Kind.VARIABLE, Tree.Kind.ASSIGNMENT), kinds);
    }

    @Test
    void useIsChainedOnlyToTheDefinitionsThatReachIt() throws Exception {
        JavaSources src = JavaSources.analyze("class C { int m(int p) { int x = 1; x = p; return x; } }");
        DataflowInfo info = new DataflowAnalyzer().analyze(src.method("m"), src.context());
        Map<String, Integer> useCounts = info.getAllDefinitions().stream()
                .collect(Collectors.toMap(d -> d.getLocation().toString(), d -> info.getUsesOf(d).size()));
        assertEquals(Map.of("int x = 1", 0, "x = p", 1), useCounts);
    }
}
