package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodTree;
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
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Classifies access scopes for data race detection.
 *
 * <p>This class analyzes AST nodes representing variable accesses and determines
 * their AccessScope using scope analysis and alias resolution.
 *
 * <p><b>Scope Classification Rules:</b>
 * <ul>
 *   <li>LOCAL: Declared within method, not captured by lambda</li>
 *   <li>INSTANCE_FIELD: this.field or implicit this</li>
 *   <li>STATIC_FIELD: ClassName.field (uppercase first letter)</li>
 *   <li>ARRAY_ELEMENT: arr[i]</li>
 *   <li>HEAP_OBJECT: field access on non-this object reference</li>
 * </ul>
 *
 * <p>Design pattern: Scope Analysis
 * SOLID: Single Responsibility (access scope classification only)
 *
 * @see AccessScope
 * @see LocksetAnalyzer
 */
public final class AccessScopeClassifier {

    /**
     * Maximum depth for alias resolution chains.
     */
    private static final int MAX_ALIAS_DEPTH = 10;

    /**
     * Classifies an access scope for an AST node.
     *
     * <p>Examines the structure of the access expression and determines its scope
     * based on syntactic patterns.
     *
     * @param accessNode the AST node representing the access
     * @param context analysis context (may be null for basic classification)
     * @return the access scope
     * @throws NullPointerException if accessNode is null
     */
    public @NonNull AccessScope classify(@NonNull Tree accessNode, @Nullable AnalysisContext context) {
        Objects.requireNonNull(accessNode, "accessNode must not be null");

        // Handle identifiers (could be local or implicit this)
        if (accessNode instanceof IdentifierTree identifierTree) {
            // An empty local set is passed here, so every identifier other than "this" falls
            // through to INSTANCE_FIELD; a plain local variable is only recognised by
            // classifyWithAliasResolution.
            return classifyIdentifier(identifierTree, Set.of(), context);
        }

        // Handle field accesses
        if (accessNode instanceof MemberSelectTree memberSelect) {
            return classifyMemberSelect(memberSelect, context);
        }

        // Handle array accesses
        if (accessNode instanceof ArrayAccessTree) {
            // Indexing depth is not examined, so both arr[i] and matrix[2][3] give ARRAY_ELEMENT.
            return AccessScope.ARRAY_ELEMENT;
        }

        // Default to heap object for unclear cases
        return AccessScope.HEAP_OBJECT;
    }

    /**
     * Classifies an access scope with alias resolution.
     *
     * <p>Tracks local variable aliases and resolves them to their underlying scope.
     * For example, if {@code var x = this.field}, then accessing {@code x} is
     * classified as INSTANCE_FIELD.
     *
     * @param accessNode the AST node representing the access
     * @param enclosingMethod the method containing the access
     * @param context analysis context (may be null)
     * @return the access scope after alias resolution
     * @throws NullPointerException if accessNode or enclosingMethod is null
     */
    public @NonNull AccessScope classifyWithAliasResolution(
            @NonNull Tree accessNode,
            @NonNull MethodTree enclosingMethod,
            @Nullable AnalysisContext context) {
        Objects.requireNonNull(accessNode, "accessNode must not be null");
        Objects.requireNonNull(enclosingMethod, "enclosingMethod must not be null");

        // Build local variable set
        Set<String> localVariables = buildLocalVariableSet(enclosingMethod);

        // Handle identifiers with alias resolution
        if (accessNode instanceof IdentifierTree identifierTree) {
            // The alias map is built only for identifiers, since member selects and array accesses
            // are classified without looking at aliases.
            Map<String, ExpressionTree> aliasMap = buildAliasMap(enclosingMethod);
            return classifyIdentifierWithAliases(identifierTree, localVariables, aliasMap, context, 0);
        }

        // Handle field accesses
        if (accessNode instanceof MemberSelectTree memberSelect) {
            return classifyMemberSelect(memberSelect, context);
        }

        // Handle array accesses
        if (accessNode instanceof ArrayAccessTree) {
            return AccessScope.ARRAY_ELEMENT;
        }

        // Default to heap object
        return AccessScope.HEAP_OBJECT;
    }

    /**
     * Builds a set of local variable names declared in the method.
     *
     * <p>Includes:
     * <ul>
     *   <li>Method parameters</li>
     *   <li>Local variable declarations (excluding those in lambdas)</li>
     * </ul>
     *
     * @param method the method to analyze
     * @return set of local variable names
     */
    @NonNull
    public Set<String> buildLocalVariableSet(@NonNull MethodTree method) {
        Objects.requireNonNull(method, "method must not be null");

        // The names are held as plain strings, so a variable that shadows a field or reuses a name
        // from another block is treated as the same local.
        Set<String> locals = new HashSet<>();

        // Add method parameters
        for (VariableTree param : method.getParameters()) {
            locals.add(param.getName().toString());
        }

        // Collect local variable declarations (using scanner)
        if (method.getBody() != null) {
            // The collector adds names directly into this set, so parameters and body declarations
            // end up in one mutable set that is returned to the caller.
            LocalVariableCollector collector = new LocalVariableCollector(locals);
            collector.scan(method.getBody(), null);
        }

        return locals;
    }

    /**
     * Classifies an identifier based on local variable set.
     *
     * @param identifier the identifier node
     * @param localVariables set of local variable names
     * @param context analysis context (unused in this simplified version)
     * @return the access scope
     */
    @NonNull
    private AccessScope classifyIdentifier(
            @NonNull IdentifierTree identifier,
            @NonNull Set<String> localVariables,
            @Nullable AnalysisContext context) {
        String name = identifier.getName().toString();

        // "this" keyword indicates instance access
        if ("this".equals(name)) {
            // A bare "this" is counted as an instance access so that it agrees with the
            // "this.field" case in classifyMemberSelect.
            return AccessScope.INSTANCE_FIELD;
        }

        // Check if it's a local variable
        if (localVariables.contains(name)) {
            return AccessScope.LOCAL;
        }

        // Not a local variable, assume instance field (implicit this)
        return AccessScope.INSTANCE_FIELD;
    }

    /**
     * Classifies an identifier with alias resolution.
     *
     * @param identifier the identifier node
     * @param localVariables set of local variable names
     * @param aliasMap map of variable names to their assignment expressions
     * @param context analysis context
     * @param depth current resolution depth (for preventing infinite loops)
     * @return the access scope after alias resolution
     */
    @NonNull
    private AccessScope classifyIdentifierWithAliases(
            @NonNull IdentifierTree identifier,
            @NonNull Set<String> localVariables,
            @NonNull Map<String, ExpressionTree> aliasMap,
            @Nullable AnalysisContext context,
            int depth) {
        String name = identifier.getName().toString();

        // "this" keyword indicates instance access
        if ("this".equals(name)) {
            return AccessScope.INSTANCE_FIELD;
        }

        // Check if it's a local variable
        if (localVariables.contains(name)) {
            // Try to resolve alias
            ExpressionTree aliasTarget = aliasMap.get(name);
            // Depth is capped at MAX_ALIAS_DEPTH so that cycles such as a = b; b = a end up as
            // LOCAL instead of recursing forever.
            if (aliasTarget != null && depth < MAX_ALIAS_DEPTH) {
                // Resolve the alias
                return resolveAlias(aliasTarget, localVariables, aliasMap, context, depth + 1);
            }
            // No alias or max depth reached, classify as LOCAL
            return AccessScope.LOCAL;
        }

        // Not a local variable, assume instance field (implicit this)
        return AccessScope.INSTANCE_FIELD;
    }

    /**
     * Resolves an alias expression to its underlying scope.
     *
     * @param target the aliased expression
     * @param localVariables set of local variable names
     * @param aliasMap map of variable names to their assignment expressions
     * @param context analysis context
     * @param depth current resolution depth
     * @return the resolved access scope
     */
    @NonNull
    private AccessScope resolveAlias(
            @NonNull ExpressionTree target,
            @NonNull Set<String> localVariables,
            @NonNull Map<String, ExpressionTree> aliasMap,
            @Nullable AnalysisContext context,
            int depth) {
        // If target is an identifier, resolve it recursively
        if (target instanceof IdentifierTree identifierTree) {
            // The depth value, which was already incremented by the caller, is passed through here
            // so that chained aliases share a single depth budget.
            return classifyIdentifierWithAliases(identifierTree, localVariables, aliasMap, context, depth);
        }

        // If target is a member select, classify it directly
        if (target instanceof MemberSelectTree memberSelect) {
            return classifyMemberSelect(memberSelect, context);
        }

        // If target is an array access, it's array element
        if (target instanceof ArrayAccessTree) {
            return AccessScope.ARRAY_ELEMENT;
        }

        // Other expressions - conservatively classify as local
        return AccessScope.LOCAL;
    }

    /**
     * Classifies a field access (member select).
     *
     * @param memberSelect the member select expression
     * @param context analysis context
     * @return the access scope
     */
    @NonNull
    private AccessScope classifyMemberSelect(
            @NonNull MemberSelectTree memberSelect,
            @Nullable AnalysisContext context) {
        ExpressionTree receiver = memberSelect.getExpression();
        // The receiver is matched by its source text, so "this" only matches when it is written
        // literally; a parenthesised or qualified this goes to the checks below.
        String receiverStr = receiver.toString();

        // "this.field" is an instance field
        if ("this".equals(receiverStr)) {
            return AccessScope.INSTANCE_FIELD;
        }

        // "ClassName.field" is a static field (uppercase first letter convention)
        if (!receiverStr.isEmpty() && Character.isUpperCase(receiverStr.charAt(0))) {
            return AccessScope.STATIC_FIELD;
        }

        // Other member selects are heap objects
        return AccessScope.HEAP_OBJECT;
    }

    /**
     * Builds an alias map for local variables in the method.
     *
     * @param method the method to analyze
     * @return map of variable names to their assignment expressions
     */
    @NonNull
    private Map<String, ExpressionTree> buildAliasMap(@NonNull MethodTree method) {
        Map<String, ExpressionTree> aliasMap = new HashMap<>();

        if (method.getBody() != null) {
            AliasMapBuilder builder = new AliasMapBuilder(aliasMap);
            builder.scan(method.getBody(), null);
        }

        return aliasMap;
    }

    /**
     * TreeScanner that collects local variable declarations.
     */
    private static final class LocalVariableCollector extends TreeScanner<Void, Void> {
        private final Set<String> locals;

        LocalVariableCollector(Set<String> locals) {
            this.locals = locals;
        }

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            locals.add(node.getName().toString());
            // Calling super keeps the scan going into the initializer, so variables declared
            // inside an initializer are collected too.
            return super.visitVariable(node, unused);
        }

        /**
         * Returning null without calling super means that neither lambda parameters nor locals
         * declared inside a lambda body are added to the set.
         */
        @Override
        public Void visitLambdaExpression(LambdaExpressionTree node, Void unused) {
            // Don't scan into lambda bodies for local variables
            // (they create closures and capture variables)
            return null;
        }
    }

    /**
     * TreeScanner that builds an alias map for local variables.
     */
    private static final class AliasMapBuilder extends TreeScanner<Void, Void> {
        private final Map<String, ExpressionTree> aliasMap;

        AliasMapBuilder(Map<String, ExpressionTree> aliasMap) {
            this.aliasMap = aliasMap;
        }

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            // Capture variable initialization
            ExpressionTree initializer = node.getInitializer();
            if (initializer != null) {
                // put overwrites any earlier entry, so whichever binding comes last in tree order
                // wins.
                aliasMap.put(node.getName().toString(), initializer);
            }
            return super.visitVariable(node, unused);
        }

        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            // Capture assignments to local variables
            ExpressionTree variable = node.getVariable();
            // Only assignments to a bare identifier are recorded; this.x = ... and arr[i] = ...
            // are not treated as aliases.
            if (variable instanceof IdentifierTree identifierTree) {
                aliasMap.put(identifierTree.getName().toString(), node.getExpression());
            }
            return super.visitAssignment(node, unused);
        }

        /**
         * Skipping the lambda body stops assignments made inside a lambda from replacing the outer
         * alias entries.
         */
        @Override
        public Void visitLambdaExpression(LambdaExpressionTree node, Void unused) {
            // Don't scan into lambda bodies
            // (lambdas create closures and capture variables)
            return null;
        }
    }
}
