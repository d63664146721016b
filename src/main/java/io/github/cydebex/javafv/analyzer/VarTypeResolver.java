package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves types for {@code var} declarations.
 * <p>
 * This class uses the {@link Trees} API to resolve inferred types of {@code var}
 * local variables as computed by the compiler.
 * </p>
 *
 * <h2>Type Resolution Strategy</h2>
 * <ol>
 *   <li>Detect var declaration by the end position of the type tree, falling back to its string form</li>
 *   <li>For var declarations: Use {@link Trees#getTypeMirror(TreePath)} on variable path</li>
 *   <li>For explicit types: Use {@link Trees#getTypeMirror(TreePath)} on type path</li>
 *   <li>Fallback: Resolve type from initializer expression if variable type not available</li>
 * </ol>
 *
 * <h2>Caching</h2>
 * <p>
 * Resolved types are cached; call {@link #clearCache()} to free memory after analysis is complete.
 * </p>
 *
 * <h2>Example Usage</h2>
 * <pre>{@code
 * VarTypeResolver resolver = new VarTypeResolver(trees, types);
 *
 * if (resolver.isVarDeclaration(varDecl, compilationUnit)) {
 *     TypeMirror resolvedType = resolver.resolveVarType(varDecl, compilationUnit);
 * }
 *
 * // When done with analysis
 * resolver.clearCache();
 * }</pre>
 *
 * @see javax.lang.model.util.Types
 */
public final class VarTypeResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(VarTypeResolver.class);

    private final Trees trees;

    private final Types types;

    /**
     * Type resolution cache.
     * <p>
     * Key: Variable tree identity (System.identityHashCode)
     * Value: Resolved TypeMirror
     * </p>
     * <p>
     * The cache is unbounded; call {@link #clearCache()} to release it.
     * </p>
     */
    private final ConcurrentHashMap<Integer, TypeMirror> typeCache = new ConcurrentHashMap<>();

    /**
     * The declaration that owns each cache slot, so colliding identity hash codes are told apart.
     */
    private final ConcurrentHashMap<Integer, VariableTree> cacheOwners = new ConcurrentHashMap<>();

    /**
     * @param trees The Trees API for compiler-assisted type resolution (must not be null)
     * @param types The Types utilities for type operations (must not be null)
     */
    public VarTypeResolver(@NonNull final Trees trees, @NonNull final Types types) {
        this.trees = Objects.requireNonNull(trees, "trees must not be null");
        this.types = Objects.requireNonNull(types, "types must not be null");
    }

    /**
     * Check if a variable declaration uses `var` (inferred type) vs explicit type.
     * <p>
     * Algorithm:
     * <ol>
     *   <li>Get type tree end position using {@link SourcePositions#getEndPosition}</li>
     *   <li>If there is no end position (-1), treat it as `var`</li>
     *   <li>Otherwise, compare the type tree's string form with "var"</li>
     * </ol>
     *
     * @param varDecl Variable declaration to check (must not be null)
     * @param compilationUnit The compilation unit containing the variable (must not be null)
     * @return true if this is a `var` declaration (inferred type), false for explicit types
     * @throws NullPointerException     if varDecl or compilationUnit is null
     */
    public boolean isVarDeclaration(@NonNull final VariableTree varDecl,
                                    @NonNull final CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(varDecl, "varDecl must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");

        Tree typeTree = varDecl.getType();
        if (typeTree == null) {
            // Lambda parameters without a written type have no type tree and are reported as
            // explicit here.
            return false; // No type tree - not a var
        }

        final SourcePositions sourcePositions = trees.getSourcePositions();
        // Positions come from the compilation unit passed in; a unit that does not contain varDecl
        // gives meaningless positions.
        long typeEndPos = sourcePositions.getEndPosition(compilationUnit, typeTree);

        // No end position (NOPOS = -1): the type was inferred
        if (typeEndPos == -1L) {
            return true; // var declaration
        }

        // Fallback: Check string representation
        String typeString = typeTree.toString();
        // This string test is reached only when a position exists, covering trees whose written
        // type prints as "var".
        if ("var".equals(typeString)) {
            return true; // var declaration
        }

        return false; // Explicit type (int, String, etc.)
    }

    /**
     * @param varDecl Variable declaration to check (must not be null)
     * @return true if this is a `var` declaration (inferred type), false for explicit types
     * @deprecated Use {@link #isVarDeclaration(VariableTree, CompilationUnitTree)} for accurate detection
     */
    @Deprecated
    public boolean isVarDeclaration(@NonNull final VariableTree varDecl) {
        Objects.requireNonNull(varDecl, "varDecl must not be null");

        Tree typeTree = varDecl.getType();
        if (typeTree == null) {
            return false; // No type tree - not a var
        }

        // Check string representation (less reliable)
        String typeString = typeTree.toString();
        // With no compilation unit this relies on the printed form alone, so an inferred type that
        // prints as its resolved name reads as explicit.
        if ("var".equals(typeString)) {
            return true; // var declaration
        }

        return false; // Explicit type (int, String, etc.)
    }

    /**
     * Resolve the type for a variable declaration.
     * <p>
     * Resolution strategy:
     * </p>
     * <ol>
     *   <li><b>Cache Check:</b> If type already resolved for this variable, return cached result</li>
     *   <li><b>For var declarations:</b> Use {@link Trees#getTypeMirror(TreePath)} on the variable path</li>
     *   <li><b>For explicit types:</b> Use {@link Trees#getTypeMirror(TreePath)} on the type path</li>
     *   <li><b>Fallback:</b> If the variable type is unavailable, try resolving the initializer expression type</li>
     * </ol>
     * <p>
     * <b>Caching Behavior:</b> Successful results are cached using identity-based keys.
     * Call {@link #clearCache()} to free memory.
     * </p>
     *
     * @param varDecl Variable declaration to resolve type for (must not be null)
     * @param compilationUnit The compilation unit containing the variable (must not be null)
     * @return The resolved TypeMirror, or null if resolution fails
     * @throws NullPointerException     if varDecl or compilationUnit is null
     */
    public @Nullable TypeMirror resolveVarType(@NonNull final VariableTree varDecl,
                                                        @NonNull final CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(varDecl, "varDecl must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");

        // Check cache first
        int cacheKey = System.identityHashCode(varDecl);
        // Keys are identity hash codes, not the trees themselves, so the declaration owning each
        // slot is recorded and a colliding declaration neither reads nor fills that slot.
        TypeMirror cached = cacheOwners.get(cacheKey) == varDecl ? typeCache.get(cacheKey) : null;
        // Failed resolutions are never stored, so a declaration that yields null is resolved again
        // on every call.
        if (cached != null) {
            LOGGER.debug("Using cached type for '{}': {}", varDecl.getName(), cached);
            return cached;
        }

        // Resolve type and cache result
        TypeMirror resolvedType = resolveTypeInternal(varDecl, compilationUnit);
        if (resolvedType != null) {
            // ConcurrentHashMap forbids null values; the null guard above is what keeps put from
            // throwing.
            VariableTree owner = cacheOwners.putIfAbsent(cacheKey, varDecl);
            if (owner == null || owner == varDecl) {
                typeCache.put(cacheKey, resolvedType);
            }
            LOGGER.debug("Resolved var '{}' to type: {}", varDecl.getName(), resolvedType);
        } else {
            LOGGER.warn("Could not resolve type for var '{}'", varDecl.getName());
        }

        return resolvedType;
    }

    /**
     * Clear the type resolution cache to free memory.
     */
    public void clearCache() {
        typeCache.clear();
        cacheOwners.clear();
        LOGGER.debug("VarTypeResolver cache cleared");
    }

    /**
     * Get the current cache size for monitoring memory usage.
     *
     * @return The number of cached type resolutions
     */
    public int getCacheSize() {
        return typeCache.size();
    }

    /**
     * Internal type resolution logic (without caching).
     *
     * @param varDecl Variable declaration to resolve
     * @param compilationUnit The compilation unit containing the variable
     * @return Resolved TypeMirror or null if resolution fails
     */
    private @Nullable TypeMirror resolveTypeInternal(final VariableTree varDecl,
                                                              final CompilationUnitTree compilationUnit) {
        // Detection decides which tree is asked for a type: the declaration for var, the type tree
        // otherwise.
        if (isVarDeclaration(varDecl, compilationUnit)) {
            // For var declarations, resolve the inferred type
            return resolveVarInitializerType(varDecl, compilationUnit);
        } else {
            // For explicit types, use standard type resolution
            return resolveExplicitType(varDecl, compilationUnit);
        }
    }

    /**
     * Resolve the type for a {@code var} declaration.
     * <p>
     * Uses {@link Trees#getTypeMirror(TreePath)} on the variable, falling back
     * to the initializer expression.
     * </p>
     *
     * @param varDecl Variable declaration with var
     * @param compilationUnit The compilation unit
     * @return The inferred TypeMirror or null if resolution fails
     */
    private @Nullable TypeMirror resolveVarInitializerType(final VariableTree varDecl,
                                                                    final CompilationUnitTree compilationUnit) {
        ExpressionTree initializer = varDecl.getInitializer();

        // Get the variable's path to resolve its type
        TreePath varPath = trees.getPath(compilationUnit, varDecl);
        // A null path means varDecl is not inside this compilation unit; no fallback is tried
        // then, even if an initializer exists.
        if (varPath == null) {
            LOGGER.debug("Could not get tree path for var '{}'", varDecl.getName());
            return null;
        }

        // Try to get the type of the variable itself
        @Nullable TypeMirror varType = trees.getTypeMirror(varPath);
        // The declaration's own type already reflects inference, so the initializer is only
        // consulted when this is unavailable.
        if (varType != null) {
            return varType;
        }

        // Fallback: Try to resolve from initializer
        if (initializer != null) {
            TreePath initPath = trees.getPath(compilationUnit, initializer);
            if (initPath != null) {
                // May still return null; that null reaches the caller and is not cached.
                return trees.getTypeMirror(initPath);
            }
        }

        // Unable to resolve type
        return null;
    }

    /**
     * Resolve the type for an explicit type declaration (e.g., {@code int x}, {@code String s}).
     *
     * @param varDecl Variable declaration with explicit type
     * @param compilationUnit The compilation unit
     * @return The resolved TypeMirror or null if resolution fails
     */
    private @Nullable TypeMirror resolveExplicitType(final VariableTree varDecl,
                                                              final CompilationUnitTree compilationUnit) {
        Tree typeTree = varDecl.getType();
        if (typeTree == null) {
            return null;
        }

        // Get the type tree's path and resolve its type
        TreePath typePath = trees.getPath(compilationUnit, typeTree);
        // When the type tree cannot be located, the declaration itself is asked, which carries the
        // same declared type.
        if (typePath == null) {
            // Fallback: Try variable path
            TreePath varPath = trees.getPath(compilationUnit, varDecl);
            if (varPath != null) {
                return trees.getTypeMirror(varPath);
            }
            return null;
        }

        return trees.getTypeMirror(typePath);
    }
}
