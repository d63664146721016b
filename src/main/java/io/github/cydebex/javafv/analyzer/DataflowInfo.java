package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.Tree;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable result containing dataflow analysis information for a method.
 * <p>
 * This class consolidates results from multiple dataflow analyses:
 * </p>
 * <ul>
 *   <li>Reaching definitions (which definitions reach each program point)</li>
 *   <li>Live variables (which variables are live at each program point)</li>
 *   <li>Def-use chains (relationships between definitions and uses)</li>
 *   <li>Available expressions (which expressions are available at each point)</li>
 * </ul>
 * <h2>Immutability</h2>
 * <p>
 * All fields are final and all collections are unmodifiable copies.
 * </p>
 *
 * @see Definition
 * @see Expression
 * @see DataflowAnalyzer
 */
public final class DataflowInfo {

    /**
     * Reaching definitions at each program point (keyed by AST node).
     * Maps each AST node to the set of definitions that reach it.
     */
    private final Map<Tree, Set<Definition>> reachingDefinitions;

    /**
     * Live variables at each program point (keyed by AST node).
     * Maps each AST node to the set of variable names that are live at that point.
     */
    private final Map<Tree, Set<String>> liveVariables;

    /**
     * Definition-use chains.
     * Maps each definition to the set of AST nodes that use that definition.
     */
    private final Map<Definition, Set<Tree>> defUseChains;

    /**
     * Available expressions at each program point (keyed by AST node).
     * Maps each AST node to the set of expressions available (already computed).
     */
    private final Map<Tree, Set<Expression>> availableExpressions;

    /**
     * All definitions in the method.
     */
    private final Set<Definition> allDefinitions;

    /**
     * Constructs a new DataflowInfo with the specified analysis results.
     *
     * @param reachingDefinitions reaching definitions map
     * @param liveVariables live variables map
     * @param defUseChains definition-use chains map
     * @param availableExpressions available expressions map
     * @param allDefinitions all definitions set
     */
    private DataflowInfo(@NonNull Map<Tree, Set<Definition>> reachingDefinitions,
                         @NonNull Map<Tree, Set<String>> liveVariables,
                         @NonNull Map<Definition, Set<Tree>> defUseChains,
                         @NonNull Map<Tree, Set<Expression>> availableExpressions,
                         @NonNull Set<Definition> allDefinitions) {
        // Each inner set is copied and wrapped, so neither the caller's maps nor their sets can
        // change this result later.
        this.reachingDefinitions = deepUnmodifiableMap(reachingDefinitions);
        this.liveVariables = deepUnmodifiableMap(liveVariables);
        this.defUseChains = deepUnmodifiableMap(defUseChains);
        this.availableExpressions = deepUnmodifiableMap(availableExpressions);
        // allDefinitions is kept but not part of equals or hashCode.
        this.allDefinitions = Collections.unmodifiableSet(new HashSet<>(allDefinitions));
    }

    /**
     * Creates an empty DataflowInfo instance.
     *
     * @return empty dataflow info
     */
    public static @NonNull DataflowInfo empty() {
        return new DataflowInfo(
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptySet()
        );
    }

    /**
     * Returns a builder for constructing DataflowInfo instances.
     *
     * @return DataflowInfo builder
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * Returns the reaching definitions at the specified location.
     * <p>
     * Returns the set of definitions that reach this program point.
     * </p>
     *
     * @param location the location to query (AST node)
     * @return unmodifiable set of reaching definitions (never null, may be empty)
     */
    public @NonNull Set<Definition> getReachingDefinitions(@NonNull Tree location) {
        Objects.requireNonNull(location, "location must not be null");
        Set<Definition> defs = reachingDefinitions.get(location);
        // A location never analyzed and one with no reaching definitions both give an empty set.
        return defs != null ? defs : Collections.emptySet();
    }

    /**
     * Returns the live variables at the specified location.
     * <p>
     * Returns the set of variable names that are live (will be used later) at this program point.
     * </p>
     *
     * @param location the location to query (AST node)
     * @return unmodifiable set of live variable names (never null, may be empty)
     */
    public @NonNull Set<String> getLiveVariables(@NonNull Tree location) {
        Objects.requireNonNull(location, "location must not be null");
        Set<String> vars = liveVariables.get(location);
        return vars != null ? vars : Collections.emptySet();
    }

    /**
     * Returns the nodes that use the specified definition.
     * <p>
     * Returns all uses that may read the value assigned by this definition.
     * </p>
     *
     * @param def the definition to query
     * @return unmodifiable set of uses (never null, may be empty)
     */
    public @NonNull Set<Tree> getUsesOf(@NonNull Definition def) {
        Objects.requireNonNull(def, "def must not be null");
        Set<Tree> uses = defUseChains.get(def);
        // Lookup uses Definition equality, so an equal Definition built elsewhere finds the same
        // uses.
        return uses != null ? uses : Collections.emptySet();
    }

    /**
     * Returns the available expressions at the specified location.
     * <p>
     * Returns the set of expressions that have already been computed and can be reused.
     * </p>
     *
     * @param location the location to query (AST node)
     * @return unmodifiable set of available expressions (never null, may be empty)
     */
    public @NonNull Set<Expression> getAvailableExpressions(@NonNull Tree location) {
        Objects.requireNonNull(location, "location must not be null");
        Set<Expression> exprs = availableExpressions.get(location);
        return exprs != null ? exprs : Collections.emptySet();
    }

    /**
     * Checks if an expression is available at the specified location.
     * <p>
     * An expression is available if it has been computed on all paths to this point
     * and none of its operands have been modified.
     * </p>
     *
     * @param expr the expression to check
     * @param location the location to query (AST node)
     * @return true if the expression is available, false otherwise
     */
    public boolean isAvailable(@NonNull Expression expr, @NonNull Tree location) {
        Objects.requireNonNull(expr, "expr must not be null");
        Objects.requireNonNull(location, "location must not be null");
        // Also false for a location that was never analyzed, not only for unavailable expressions.
        return getAvailableExpressions(location).contains(expr);
    }

    /**
     * Returns all definitions in the method.
     *
     * @return unmodifiable set of all definitions (never null, may be empty)
     */
    public @NonNull Set<Definition> getAllDefinitions() {
        return allDefinitions;
    }

    /**
     * Creates a deeply unmodifiable map.
     *
     * @param map the map to make unmodifiable
     * @return deeply unmodifiable map
     */
    private static <K, V> Map<K, Set<V>> deepUnmodifiableMap(Map<K, Set<V>> map) {
        Objects.requireNonNull(map, "map must not be null");
        Map<K, Set<V>> result = new HashMap<>();
        for (Map.Entry<K, Set<V>> entry : map.entrySet()) {
            // A null inner set would fail here when copied, so every value must be non-null.
            result.put(entry.getKey(), Collections.unmodifiableSet(new HashSet<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(result);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataflowInfo that = (DataflowInfo) o;
        // allDefinitions is left out, so two results differing only in it are equal.
        return Objects.equals(reachingDefinitions, that.reachingDefinitions) &&
                Objects.equals(liveVariables, that.liveVariables) &&
                Objects.equals(defUseChains, that.defUseChains) &&
                Objects.equals(availableExpressions, that.availableExpressions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reachingDefinitions, liveVariables, defUseChains, availableExpressions);
    }

    @Override
    public String toString() {
        return "DataflowInfo{" +
                "reachingDefs=" + reachingDefinitions.size() +
                ", liveVars=" + liveVariables.size() +
                ", defUseChains=" + defUseChains.size() +
                ", availExprs=" + availableExpressions.size() +
                '}';
    }

    /**
     * Builder for constructing DataflowInfo instances.
     */
    public static final class Builder {
        private final Map<Tree, Set<Definition>> reachingDefinitions = new HashMap<>();
        private final Map<Tree, Set<String>> liveVariables = new HashMap<>();
        private final Map<Definition, Set<Tree>> defUseChains = new HashMap<>();
        private final Map<Tree, Set<Expression>> availableExpressions = new HashMap<>();
        private final Set<Definition> allDefinitions = new HashSet<>();

        private Builder() {
        }

        /**
         * Sets the reaching definitions.
         *
         * @param reachingDefinitions reaching definitions map
         * @return this builder
         */
        public @NonNull Builder withReachingDefinitions(@NonNull Map<Tree, Set<Definition>> reachingDefinitions) {
            Objects.requireNonNull(reachingDefinitions, "reachingDefinitions must not be null");
            // Each setter replaces rather than merges, so the last call for a field wins.
            this.reachingDefinitions.clear();
            // Only the outer map is copied here; inner sets are copied later by the constructor.
            this.reachingDefinitions.putAll(reachingDefinitions);
            return this;
        }

        /**
         * Sets the live variables.
         *
         * @param liveVariables live variables map
         * @return this builder
         */
        public @NonNull Builder withLiveVariables(@NonNull Map<Tree, Set<String>> liveVariables) {
            Objects.requireNonNull(liveVariables, "liveVariables must not be null");
            this.liveVariables.clear();
            this.liveVariables.putAll(liveVariables);
            return this;
        }

        /**
         * Sets the definition-use chains.
         *
         * @param defUseChains def-use chains map
         * @return this builder
         */
        public @NonNull Builder withDefUseChains(@NonNull Map<Definition, Set<Tree>> defUseChains) {
            Objects.requireNonNull(defUseChains, "defUseChains must not be null");
            this.defUseChains.clear();
            this.defUseChains.putAll(defUseChains);
            return this;
        }

        /**
         * Sets the available expressions.
         *
         * @param availableExpressions available expressions map
         * @return this builder
         */
        public @NonNull Builder withAvailableExpressions(@NonNull Map<Tree, Set<Expression>> availableExpressions) {
            Objects.requireNonNull(availableExpressions, "availableExpressions must not be null");
            this.availableExpressions.clear();
            this.availableExpressions.putAll(availableExpressions);
            return this;
        }

        /**
         * Sets all definitions.
         *
         * @param allDefinitions all definitions set
         * @return this builder
         */
        public @NonNull Builder withAllDefinitions(@NonNull Set<Definition> allDefinitions) {
            Objects.requireNonNull(allDefinitions, "allDefinitions must not be null");
            this.allDefinitions.clear();
            this.allDefinitions.addAll(allDefinitions);
            return this;
        }

        /**
         * Builds the DataflowInfo instance.
         *
         * @return built dataflow info
         */
        public @NonNull DataflowInfo build() {
            // The builder stays usable after build, and later changes to it do not affect the
            // built instance because the constructor copies everything.
            return new DataflowInfo(
                    reachingDefinitions,
                    liveVariables,
                    defUseChains,
                    availableExpressions,
                    allDefinitions
            );
        }
    }
}
