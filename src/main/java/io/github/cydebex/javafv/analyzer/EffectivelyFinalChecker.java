package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.lang.model.element.Modifier;
import javax.lang.model.element.VariableElement;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects effectively final local variables and parameters for lambda expressions.
 *
 * <p>A variable is <i>effectively final</i> if it is never modified after initialization. This is
 * a key requirement for lambda capture in Java: lambdas can only capture local variables and
 * parameters that are effectively final.
 *
 * <p>This checker uses the {@link ReachingDefinitionsAnalysis} results to determine if a
 * variable has at most one value-bearing definition (or several, each made while it is
 * unassigned) and whether it is redefined after the capture point. If the variable is
 * reassigned after the capture point, it is not effectively final and cannot be captured by a
 * lambda.
 *
 * <h2>Example</h2>
 * <pre>
 * // Effectively final - single definition (initialization)
 * int x = 42;
 * Runnable r = () -> System.out.println(x); // OK
 *
 * // NOT effectively final - modified after capture
 * int y = 10;
 * Runnable r2 = () -> System.out.println(y); // Captures y
 * y = 20;  // ERROR: y is modified after capture
 * </pre>
 *
 * <h2>Implementation Details</h2>
 * <ul>
 *   <li>Uses {@link ReachingDefinitionsAnalysis} to track all definitions</li>
 *   <li>Checks that each variable has at most one value-bearing definition, or only ones
 *       made while it is unassigned</li>
 *   <li>Verifies no post-capture mutations (considering control flow)</li>
 * </ul>
 *
 * @see ReachingDefinitionsAnalysis
 * @see Definition
 */
public final class EffectivelyFinalChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(EffectivelyFinalChecker.class);

    private final ControlFlowGraph cfg;
    private final Map<CFGNode, Set<Definition>> reachingDefinitions;
    private final List<Definition> allDefinitions;
    private final Map<String, List<Definition>> definitionsByVariable;

    /**
     * Creates a new effectively final checker.
     *
     * <p>This constructor performs reaching definitions analysis on the CFG to determine
     * all variable definitions. The analysis is computed once and reused for all
     * variable checks.
     *
     * @param cfg the control flow graph
     * @param allDefinitions all variable definitions in the CFG
     * @param definitionsByVariable definitions grouped by variable name
     */
    public EffectivelyFinalChecker(
            @NonNull ControlFlowGraph cfg,
            @NonNull List<Definition> allDefinitions,
            @NonNull Map<String, List<Definition>> definitionsByVariable) {

        // Checked before the reaching definitions analysis runs, so a null argument fails here
        // with a named message rather than inside the analysis.
        Objects.requireNonNull(cfg, "cfg must not be null");
        Objects.requireNonNull(allDefinitions, "allDefinitions must not be null");
        Objects.requireNonNull(definitionsByVariable, "definitionsByVariable must not be null");

        this.cfg = cfg;
        // Both collections are copied so later changes by the caller do not alter lookups; the
        // analysis below receives the caller's originals, not these copies.
        this.allDefinitions = new ArrayList<>(allDefinitions);
        this.definitionsByVariable = new HashMap<>(definitionsByVariable);

        // Perform reaching definitions analysis
        ReachingDefinitionsAnalysis analysis = new ReachingDefinitionsAnalysis();
        // Computed once here and reused by every check; a checker therefore reflects the CFG as it
        // stood at construction, and edges added later are not seen.
        this.reachingDefinitions = analysis.compute(cfg, allDefinitions, definitionsByVariable);

        LOGGER.debug("EffectivelyFinalChecker initialized with {} nodes, {} definitions",
                     cfg.getAllNodes().size(), allDefinitions.size());
    }

    /**
     * Checks if a variable is effectively final at a capture point.
     *
     * <p>A variable is effectively final if:
     * <ul>
     *   <li>It is declared final, or</li>
     *   <li>It has at most one value-bearing definition (parameters/uninitialized have no value),
     *       or each one assigns it while it is unassigned (declared without initializer)</li>
     *   <li>No other code after the capture point modifies the variable</li>
     * </ul>
     *
     * <h3>Examples</h3>
     * <pre>
     * // Effectively final - no reassignment after capture
     * int x = 5;
     * Runnable r = () -> System.out.println(x); // OK
     *
     * // NOT effectively final - reassignment after capture
     * int y = 10;
     * Runnable r2 = () -> System.out.println(y);
     * y++;  // ERROR: y is modified after capture
     *
     * // Effectively final - parameters (never modified in example)
     * void method(int param) {
     *     Runnable r = () -> System.out.println(param); // OK
     * }
     * </pre>
     *
     * @param var the variable element to check
     * @param capturePoint the AST tree representing the lambda capture point
     * @return the effectively final analysis result with detailed information
     */
    public @NonNull EffectivelyFinalResult checkEffectivelyFinal(
            @NonNull VariableElement var,
            @NonNull Tree capturePoint) {

        Objects.requireNonNull(var, "var must not be null");
        Objects.requireNonNull(capturePoint, "capturePoint must not be null");

        String varName = var.getSimpleName().toString();
        LOGGER.debug("Checking effectively final for variable '{}' at capture point", varName);

        // Check if explicitly final
        if (var.getModifiers().contains(Modifier.FINAL)) {
            LOGGER.debug("Variable '{}' is explicitly final", varName);
            return EffectivelyFinalResult.effectivelyFinal(var, null);
        }

        // Find the capture point node in CFG
        CFGNode captureNode = findCaptureNode(capturePoint);

        // Get the definitions of the captured variable, not of same-named locals of other blocks
        List<Definition> allVarDefs = definitionsOfCapturedVariable(captureNode, varName);

        // Filter to value-bearing definitions only (excluding parameters)
        List<Definition> effectiveDefs = allVarDefs.stream()
                .filter(def -> def.hasValue())
                .collect(Collectors.toList());

        LOGGER.debug("Variable '{}' has {} total definitions, {} with values",
                     varName, allVarDefs.size(), effectiveDefs.size());

        // If multiple value-bearing definitions, not effectively final, unless each assigns the
        // variable while it is still unassigned (declared without initializer, assigned once per path)
        if (effectiveDefs.size() > 1 && !assignedOnlyWhileUnassigned(effectiveDefs, varName)) {
            List<Tree> mutationLocations = effectiveDefs.stream()
                    .map(Definition::getLocation)
                    .collect(Collectors.toList());

            String reason = String.format("Multiple definitions (%d) of variable", effectiveDefs.size());
            LOGGER.debug("Variable '{}' NOT effectively final: {}", varName, reason);

            return EffectivelyFinalResult.notEffectivelyFinal(var, reason, mutationLocations);
        }

        // If one definition, check for mutations after capture
        if (effectiveDefs.size() == 1) {
            Definition capturedDef = effectiveDefs.get(0);

            // findCaptureNode falls back to the entry node rather than null when nothing matches,
            // so this check is skipped only if the CFG itself has no entry.
            if (captureNode != null) {
                // Check if there are any definitions after the capture point
                List<Tree> postCaptureMutations = findPostCaptureMutations(
                        captureNode,
                        varName,
                        capturedDef,
                        allVarDefs);

                if (!postCaptureMutations.isEmpty()) {
                    String reason = String.format("Variable mutated after capture at %d location(s)",
                                                  postCaptureMutations.size());
                    LOGGER.debug("Variable '{}' NOT effectively final: {}", varName, reason);
                    return EffectivelyFinalResult.notEffectivelyFinal(var, reason, postCaptureMutations);
                }
            }

            LOGGER.debug("Variable '{}' is effectively final", varName);
            // With exactly one value-bearing definition and no later mutation, that definition is
            // recorded as the captured one.
            return EffectivelyFinalResult.effectivelyFinal(var, capturedDef);
        }

        // No value-bearing definitions - likely a parameter (always effectively final) - or several,
        // each made while the variable is unassigned
        LOGGER.debug("Variable '{}' has no value definitions (likely parameter) or none made while assigned",
                     varName);
        // Zero value-bearing definitions, including a name with no definitions at all, or several made
        // while unassigned, counts as effectively final with no captured definition.
        return EffectivelyFinalResult.effectivelyFinal(var, null);
    }

    /**
     * Checks multiple variables for effectively final status at a single capture point.
     *
     * <p>This is a batch version of {@link #checkEffectivelyFinal(VariableElement, Tree)}.
     *
     * @param variables set of variables to check
     * @param capturePoint the AST tree representing the lambda capture point
     * @return map from variable to effectively final result
     */
    public @NonNull Map<VariableElement, EffectivelyFinalResult> checkAll(
            @NonNull Set<VariableElement> variables,
            @NonNull Tree capturePoint) {

        Objects.requireNonNull(variables, "variables must not be null");
        Objects.requireNonNull(capturePoint, "capturePoint must not be null");

        // A fresh checkEffectivelyFinal call runs for each variable, so the capture node is looked
        // up again every time; an empty input set gives an empty map.
        Map<VariableElement, EffectivelyFinalResult> results = new HashMap<>();

        for (VariableElement var : variables) {
            EffectivelyFinalResult result = checkEffectivelyFinal(var, capturePoint);
            results.put(var, result);
        }

        return Collections.unmodifiableMap(results);
    }

    /**
     * Finds the CFG node corresponding to the capture point.
     *
     * <p>Uses multiple strategies to find the capture point:
     * <ol>
     *   <li>Direct lookup via {@link ControlFlowGraph#getNodeForTree(Tree)}</li>
     *   <li>Fallback lookup via {@link ControlFlowGraph#getNodesForTree(Tree)}</li>
     *   <li>Linear scan of all nodes for one whose tree contains the capture point</li>
     *   <li>Ultimate fallback: return entry node for conservative analysis</li>
     * </ol>
     *
     * @param capturePoint the AST tree representing the capture point
     * @return the CFG node for the capture point, or entry node as fallback
     */
    private @Nullable CFGNode findCaptureNode(@NonNull Tree capturePoint) {
        // Strategy 1: Direct lookup via getNodeForTree
        CFGNode node = cfg.getNodeForTree(capturePoint);
        // The strategies go from exact to loose; the first one that matches wins, so a precise
        // match is never replaced by a text match.
        if (node != null) {
            return node;
        }

        // Strategy 2: Fallback lookup of all nodes for the tree
        Set<CFGNode> nodes = cfg.getNodesForTree(capturePoint);
        if (!nodes.isEmpty()) {
            // Return the first matching node
            return nodes.iterator().next();
        }

        // Strategy 3: Linear scan for a node whose tree contains the capture point
        for (CFGNode cfgNode : cfg.getAllNodes()) {
            // Nodes without a tree, such as entry or exit, are skipped because treeContains needs
            // a non-null parent.
            if (cfgNode.getNode() != null && treeContains(cfgNode.getNode(), capturePoint)) {
                return cfgNode;
            }
        }

        // Ultimate fallback: return entry node for conservative analysis
        LOGGER.warn("Could not find CFG node for capture point, falling back to entry");
        // The entry node precedes every other node, so the later mutation search covers the whole
        // method and reports more mutations rather than fewer.
        return cfg.getEntry();
    }

    /**
     * Checks if a parent tree contains a child tree using string-based matching.
     *
     * <p>This is a conservative check for cases where identity matching fails.
     *
     * @param parent the parent tree
     * @param child the child tree to find
     * @return true if the parent likely contains the child
     */
    private boolean treeContains(@NonNull Tree parent, @NonNull Tree child) {
        // Identity check first
        if (parent == child) {
            return true;
        }

        // String-based check as fallback (conservative)
        String parentStr = parent.toString();
        String childStr = child.toString();
        // Source text is compared, so a parent can match a different but textually equal child,
        // for example a second occurrence of "x" elsewhere in the statement.
        return parentStr.contains(childStr);
    }

    /**
     * Gets reaching definitions at a node for a specific variable.
     *
     * @param node the CFG node
     * @param varName the variable name
     * @return set of reaching definitions for the variable
     */
    private @NonNull Set<Definition> getDefinitionsForVariable(
            @NonNull CFGNode node,
            @NonNull String varName) {

        // Nodes missing from the analysis result give no definitions rather than failing.
        Set<Definition> allDefs = reachingDefinitions.getOrDefault(node, Collections.emptySet());
        return allDefs.stream()
                .filter(def -> def.getVariableName().equals(varName))
                .collect(Collectors.toSet());
    }

    /**
     * Returns the definitions of the variable named {@code varName} that is in scope at the
     * capture node: those reaching it, joined with every assignment that one of them reaches or
     * that is reached by one of them. A declaration starts a new variable, so a same-named local
     * declared in another block is left out. If none reach the capture node, every definition of
     * the name is returned.
     *
     * @param captureNode the CFG node for the capture point
     * @param varName the variable name
     * @return the definitions of the captured variable, in declaration order
     */
    private @NonNull List<Definition> definitionsOfCapturedVariable(
            @Nullable CFGNode captureNode,
            @NonNull String varName) {

        List<Definition> sameName = definitionsByVariable.getOrDefault(varName, Collections.emptyList());
        Set<Definition> variableDefs = new HashSet<>();
        if (captureNode != null) {
            variableDefs.addAll(getDefinitionsForVariable(captureNode, varName));
        }
        boolean grown = !variableDefs.isEmpty();
        while (grown) {
            grown = false;
            for (CFGNode node : cfg.getAllNodes()) {
                for (Definition def : sameName) {
                    if (!(def.getLocation() instanceof VariableTree) && ReachingDefinitionsAnalysis.definesAt(def, node)) {
                        Set<Definition> reaching = getDefinitionsForVariable(node, varName);
                        if (variableDefs.contains(def) || !Collections.disjoint(variableDefs, reaching)) {
                            grown |= variableDefs.add(def) | variableDefs.addAll(reaching);
                        }
                    }
                }
            }
        }
        return variableDefs.isEmpty() ? sameName
                : sameName.stream().filter(variableDefs::contains).collect(Collectors.toList());
    }

    /**
     * Returns whether every value-bearing definition is an assignment, located at a CFG node, that
     * no value-bearing definition of the variable reaches: the variable is then definitely
     * unassigned before each assignment, as for a local without initializer assigned once in each
     * branch of an if/else.
     *
     * @param valueDefs the value-bearing definitions of the captured variable
     * @param varName the variable name
     * @return true if no assignment can overwrite a value
     */
    private boolean assignedOnlyWhileUnassigned(
            @NonNull List<Definition> valueDefs,
            @NonNull String varName) {

        return valueDefs.stream().allMatch(def -> {
            List<CFGNode> definingNodes = cfg.getAllNodes().stream()
                    .filter(node -> ReachingDefinitionsAnalysis.definesAt(def, node)).toList();
            return !(def.getLocation() instanceof VariableTree) && !definingNodes.isEmpty()
                    && definingNodes.stream().allMatch(node ->
                            Collections.disjoint(valueDefs, getDefinitionsForVariable(node, varName)));
        });
    }

    /**
     * Finds all mutations after the capture point.
     *
     * <p>A mutation after capture means there exists a code path from the capture point
     * where the variable is redefined. This is determined by traversing successor nodes
     * from the capture point and checking for definitions.
     *
     * @param captureNode the CFG node for the capture point
     * @param varName the variable name
     * @param capturedDef the definition that was captured
     * @param variableDefs the definitions of the captured variable
     * @return list of tree locations where the variable is mutated after capture
     */
    private @NonNull List<Tree> findPostCaptureMutations(
            @NonNull CFGNode captureNode,
            @NonNull String varName,
            @NonNull Definition capturedDef,
            @NonNull List<Definition> variableDefs) {

        List<Tree> mutations = new ArrayList<>();
        Set<CFGNode> visited = new HashSet<>();
        Deque<CFGNode> worklist = new ArrayDeque<>();

        // Start from the successors of the capture node
        worklist.addAll(cfg.getSuccessors(captureNode));

        while (!worklist.isEmpty()) {
            CFGNode current = worklist.removeFirst();

            if (visited.contains(current)) {
                continue;
            }
            // Each node is handled once, which ends the search on cyclic graphs; a node queued
            // several times before being visited is skipped after the first time.
            visited.add(current);

            // Check if this node defines the variable
            Set<Definition> defsHere = getDefinitionsForVariable(current, varName);
            for (Definition def : defsHere) {
                // If it's not the captured definition and has a value, it's a mutation
                if (!def.equals(capturedDef) && def.hasValue() && variableDefs.contains(def)) {
                    // Only count definitions located at this node
                    if (isDefinitionAtNode(def, current)) {
                        mutations.add(def.getLocation());
                    }
                }
            }

            // Add successors to worklist (visited set prevents infinite loops)
            worklist.addAll(cfg.getSuccessors(current));
        }

        // A definition reached along several paths appears only once, because each node is visited
        // once and the location test ties it to one node.
        return mutations;
    }

    /**
     * Checks if a definition occurs at a specific CFG node.
     *
     * @param def the definition to check
     * @param node the CFG node
     * @return true if the definition's location matches the node's tree
     */
    private boolean isDefinitionAtNode(@NonNull Definition def, @NonNull CFGNode node) {
        return def.getLocation().equals(node.getNode());
    }

    /**
     * Result of effectively final checking for a single variable.
     *
     * <p>This record captures the complete analysis result including the variable,
     * whether it's effectively final, the definition that made it effectively final,
     * and any mutations that violate the effectively final property.
     *
     * @param variable the variable being checked
     * @param isEffectivelyFinal true if the variable is effectively final
     * @param capturedDefinition the definition that made it effectively final (if applicable)
     * @param reason human-readable reason if not effectively final
     * @param mutationLocations tree locations where mutations occur
     */
    public record EffectivelyFinalResult(
            @NonNull VariableElement variable,
            boolean isEffectivelyFinal,
            @Nullable Definition capturedDefinition,
            @Nullable String reason,
            @NonNull List<Tree> mutationLocations) {

        /**
         * Canonical constructor with validation.
         */
        public EffectivelyFinalResult {
            Objects.requireNonNull(variable, "variable must not be null");
            Objects.requireNonNull(mutationLocations, "mutationLocations must not be null");

            // Make defensive copy
            mutationLocations = Collections.unmodifiableList(new ArrayList<>(mutationLocations));
        }

        /**
         * Creates a successful result (variable is effectively final).
         *
         * @param variable the variable
         * @param capturedDefinition the definition that makes it effectively final (may be null for params)
         * @return successful result
         */
        public static @NonNull EffectivelyFinalResult effectivelyFinal(
                @NonNull VariableElement variable,
                @Nullable Definition capturedDefinition) {
            return new EffectivelyFinalResult(
                    variable,
                    true,
                    capturedDefinition,
                    null,
                    Collections.emptyList());
        }

        /**
         * Creates a failure result (variable is NOT effectively final).
         *
         * @param variable the variable
         * @param reason why it's not effectively final
         * @param mutationLocations locations where mutations occur
         * @return failure result
         */
        public static @NonNull EffectivelyFinalResult notEffectivelyFinal(
                @NonNull VariableElement variable,
                @NonNull String reason,
                @NonNull List<Tree> mutationLocations) {
            // Failure results need a reason; the canonical constructor accepts a null one, so this
            // check applies only to this factory.
            Objects.requireNonNull(reason, "reason must not be null");

            return new EffectivelyFinalResult(
                    variable,
                    false,
                    null,
                    reason,
                    mutationLocations);
        }

        /**
         * Returns whether any mutation locations were recorded.
         *
         * @return true if there are mutation locations
         */
        public boolean hasMutations() {
            return !mutationLocations.isEmpty();
        }

        /**
         * Get the count of mutation locations.
         *
         * @return number of mutation locations
         */
        public int mutationCount() {
            return mutationLocations.size();
        }
    }
}
