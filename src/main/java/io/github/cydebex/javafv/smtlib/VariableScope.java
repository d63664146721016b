package io.github.cydebex.javafv.smtlib;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Manages variable lifetimes and scope hierarchy for SMT-LIB code generation.
 * Tracks declared variables and their sorts within different scopes.
 *
 * <p>The VariableScope class maintains a hierarchical scope structure where
 * each scope can contain variable declarations. Lookups traverse up the
 * parent chain if a variable is not found in the current scope.
 *
 * <p>Example usage:
 * <pre>{@code
 * VariableScope root = VariableScope.createRoot();
 * root.declareVariable("x", SmtLibSort.INT);
 *
 * VariableScope inner = root.enterScope("block");
 * inner.declareVariable("y", SmtLibSort.BOOL);
 * // Can lookup both "x" and "y"
 * }</pre>
 *
 * <p><strong>Thread Safety:</strong> This class is NOT thread-safe. External
 * synchronization is required for concurrent modifications.
 *
 * <p><strong>Null Safety:</strong> All public methods enforce @NonNull contracts
 * and will throw NullPointerException if null is passed.
 *
 * @see SmtLibSort
 */
public final class VariableScope {
    /**
     * Insertion order is not kept, so getCurrentScopeVariables and toString list names in hash
     * order.
     */
    private final Map<String, SmtLibSort> variables;
    /**
     * Each child holds its parent, never the reverse, so a child scope is reachable only through
     * the reference returned by enterScope.
     */
    private final Optional<VariableScope> parent;
    private final String scopeName;

    /**
     * Private constructor enforcing use of factory methods.
     *
     * @param scopeName the name of this scope
     * @param parent the parent scope (empty for root)
     */
    private VariableScope(@NonNull String scopeName, @NonNull Optional<VariableScope> parent) {
        Objects.requireNonNull(scopeName, "scopeName must not be null");
        Objects.requireNonNull(parent, "parent must not be null");
        this.scopeName = scopeName;
        this.parent = parent;
        // Every scope owns a fresh map, so a declaration in a child never lands in the parent or
        // in a sibling.
        this.variables = new HashMap<>();
    }

    /**
     * Creates a root scope with no parent.
     *
     * @return a new root scope
     */
    @NonNull
    public static VariableScope createRoot() {
        // Root scopes are always named "root"; enterScope does not check child names, so a child
        // may reuse that name or share one with a sibling.
        return new VariableScope("root", Optional.empty());
    }

    /**
     * Enters a new child scope.
     *
     * @param name the name of the new scope
     * @return a new child scope with this scope as parent
     * @throws NullPointerException if name is null
     */
    @NonNull
    public VariableScope enterScope(@NonNull String name) {
        Objects.requireNonNull(name, "name must not be null");
        // Nothing in the parent changes, so the parent stays usable after the child is dropped,
        // and several children can share one parent.
        return new VariableScope(name, Optional.of(this));
    }

    /**
     * Exits this scope.
     *
     * <p>This method is a no-op.
     */
    public void exitScope() {
        // No-op
    }

    /**
     * Declares a variable in this scope.
     *
     * <p>If the variable is already declared in this scope, it will be overwritten.
     *
     * @param name the variable name
     * @param sort the SMT-LIB sort of the variable
     * @throws NullPointerException if name or sort is null
     */
    public void declareVariable(@NonNull String name, @NonNull SmtLibSort sort) {
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(sort, "sort must not be null");
        // A second declaration in the same scope replaces the sort; the same name in a child
        // shadows the parent entry without touching it.
        variables.put(name, sort);
    }

    /**
     * Looks up a variable in this scope and all ancestor scopes.
     *
     * <p>The lookup traverses from the current scope up to the root scope,
     * returning the first declaration found. This implements lexical scoping
     * semantics where inner scopes shadow outer scopes.
     *
     * @param name the variable name to lookup
     * @return Optional containing the variable's sort if found, empty otherwise
     * @throws NullPointerException if name is null
     */
    @NonNull
    public Optional<SmtLibSort> lookupVariable(@NonNull String name) {
        Objects.requireNonNull(name, "name must not be null");
        // containsKey is checked before get so the lookup stops at the nearest scope that declares
        // the name, which is what makes shadowing work.
        if (variables.containsKey(name)) {
            return Optional.of(variables.get(name));
        }
        if (parent.isPresent()) {
            // Recursion depth equals nesting depth, so a chain of a few thousand scopes could
            // overflow the stack.
            return parent.get().lookupVariable(name);
        }
        return Optional.empty();
    }

    /**
     * Checks if a variable is declared in this scope or any ancestor scope.
     *
     * @param name the variable name
     * @return true if the variable is declared, false otherwise
     * @throws NullPointerException if name is null
     */
    public boolean isVariableDeclared(@NonNull String name) {
        Objects.requireNonNull(name, "name must not be null");
        return lookupVariable(name).isPresent();
    }

    /**
     * Gets all variable names visible in this scope.
     *
     * <p>Returns an unmodifiable set containing the names of all variables
     * declared in this scope and all ancestor scopes.
     *
     * @return unmodifiable set of all visible variable names
     */
    @NonNull
    public Set<String> getAllVariables() {
        Set<String> allVars = new HashSet<>();
        if (parent.isPresent()) {
            // Parent names go in first, but since only names are collected, a shadowed name
            // appears once and its sort is not part of the result.
            allVars.addAll(parent.get().getAllVariables());
        }
        allVars.addAll(variables.keySet());
        // A new set is built on every call, so later declarations do not show up in a set already
        // returned.
        return Collections.unmodifiableSet(allVars);
    }

    /**
     * Gets variables declared directly in this scope.
     *
     * <p>Returns an unmodifiable map of variables declared in this scope only,
     * excluding variables from ancestor scopes.
     *
     * @return unmodifiable map of variables in this scope
     */
    @NonNull
    public Map<String, SmtLibSort> getCurrentScopeVariables() {
        // This is a read-only view over the live map, not a snapshot, so later declarations in
        // this scope are visible through it.
        return Collections.unmodifiableMap(variables);
    }

    /**
     * Gets the name of this scope.
     *
     * @return the scope name
     */
    @NonNull
    public String getScopeName() {
        return scopeName;
    }

    /**
     * Gets the parent scope.
     *
     * @return Optional containing the parent scope if present, empty for root
     */
    @NonNull
    public Optional<VariableScope> getParent() {
        return parent;
    }

    /**
     * Returns a string representation of this scope.
     *
     * <p>Format: VariableScope{name='scopeName', vars=[var1, var2, ...]}, with
     * ", hasParent=true" appended before the closing brace when a parent exists.
     *
     * @return string representation of this scope
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("VariableScope{name='").append(scopeName).append("'");
        // Only this scope's own names are printed; ancestor variables are left out.
        sb.append(", vars=").append(variables.keySet());
        if (parent.isPresent()) {
            sb.append(", hasParent=true");
        }
        sb.append("}");
        return sb.toString();
    }
}
