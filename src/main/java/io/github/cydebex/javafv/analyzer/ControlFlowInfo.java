package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.Tree;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable result object containing control flow analysis results.
 * <p>
 * This class encapsulates information derived from control flow analysis of a Java method:
 * the control flow graph (CFG), the possible exceptions, and whether the method has
 * early returns.
 * </p>
 * <h2>Key Information</h2>
 * <ul>
 *   <li><b>CFG:</b> Control flow graph of the method</li>
 *   <li><b>Exceptions:</b> Set of exceptions that may be thrown</li>
 *   <li><b>Early Return:</b> Whether the method has early returns</li>
 *   <li><b>Completion:</b> Whether the method can complete normally</li>
 * </ul>
 * <h2>Immutability</h2>
 * <p>
 * All fields are final and the exception set is an unmodifiable copy.
 * </p>
 * <h2>Example Usage</h2>
 * <pre>{@code
 * ControlFlowInfo flowInfo = ControlFlowInfo.create(cfg, exceptions, earlyReturn);
 *
 * if (flowInfo.mayThrowExceptions()) {
 *     // Generate exception handling predicates
 * }
 *
 * if (flowInfo.hasEarlyReturn()) {
 *     // Generate postconditions for return paths
 * }
 *
 * if (!flowInfo.canCompleteNormally()) {
 *     System.err.println("Warning: Method never completes normally");
 * }
 * }</pre>
 *
 * @see ControlFlowGraph
 * @see ControlFlowAnalyzer
 */
public final class ControlFlowInfo {

    /**
     * The control flow graph representing the method's execution paths.
     */
    private final ControlFlowGraph cfg;

    /**
     * Set of exception types that may be thrown by the method.
     * An empty set indicates no possible exceptions were recorded.
     */
    private final Set<TypeMirror> thrownExceptions;

    /**
     * Flag indicating whether the method contains early return statements.
     */
    private final boolean hasEarlyReturn;

    /**
     * Private constructor for immutable ControlFlowInfo.
     * <p>
     * Instances are created through {@link #create(ControlFlowGraph, Set, boolean)}.
     * </p>
     *
     * @param cfg the control flow graph (must not be null)
     * @param thrownExceptions the set of possible exceptions (must not be null)
     * @param hasEarlyReturn whether method has early returns
     */
    private ControlFlowInfo(@NonNull ControlFlowGraph cfg,
                           @NonNull Set<TypeMirror> thrownExceptions,
                           boolean hasEarlyReturn) {
        this.cfg = Objects.requireNonNull(cfg, "cfg must not be null");
        // Defensive copy: later changes to the caller's set do not leak into this instance.
        this.thrownExceptions = Collections.unmodifiableSet(new HashSet<>(thrownExceptions));
        this.hasEarlyReturn = hasEarlyReturn;
    }

    /**
     * Creates a new ControlFlowInfo with the specified control flow information.
     *
     * @param cfg the control flow graph (must not be null)
     * @param thrownExceptions the set of possible exceptions (must not be null)
     * @param hasEarlyReturn whether method has early returns
     * @return new ControlFlowInfo instance (never null)
     * @throws NullPointerException if cfg or thrownExceptions is null
     */
    public static @NonNull ControlFlowInfo create(@NonNull ControlFlowGraph cfg,
                                                  @NonNull Set<TypeMirror> thrownExceptions,
                                                  boolean hasEarlyReturn) {
        Objects.requireNonNull(cfg, "cfg must not be null");
        Objects.requireNonNull(thrownExceptions, "thrownExceptions must not be null");
        return new ControlFlowInfo(cfg, thrownExceptions, hasEarlyReturn);
    }

    /**
     * Creates a ControlFlowInfo for a simple method with no exceptions and no early returns.
     *
     * @param cfg the control flow graph (must not be null)
     * @return new ControlFlowInfo instance with default values (never null)
     * @throws NullPointerException if cfg is null
     */
    public static @NonNull ControlFlowInfo createNormal(@NonNull ControlFlowGraph cfg) {
        // The empty set is copied by the constructor, so the instance owns its own empty set.
        return create(cfg, Collections.emptySet(), false);
    }

    /**
     * Returns a new ControlFlowInfo with updated exception information.
     * <p>
     * This method creates a new instance with the specified exceptions,
     * preserving all other information from the current instance.
     * </p>
     *
     * @param thrownExceptions the new set of possible exceptions (must not be null)
     * @return new ControlFlowInfo instance (never null)
     * @throws NullPointerException if thrownExceptions is null
     */
    public @NonNull ControlFlowInfo withExceptions(@NonNull Set<TypeMirror> thrownExceptions) {
        Objects.requireNonNull(thrownExceptions, "thrownExceptions must not be null");
        // The same graph instance is shared with the new object, not copied.
        return create(this.cfg, thrownExceptions, this.hasEarlyReturn);
    }

    /**
     * Returns a new ControlFlowInfo with updated early return information.
     * <p>
     * This method creates a new instance with the specified early return flag,
     * preserving all other information from the current instance.
     * </p>
     *
     * @param hasEarlyReturn whether method has early returns
     * @return new ControlFlowInfo instance (never null)
     */
    public @NonNull ControlFlowInfo withEarlyReturn(boolean hasEarlyReturn) {
        // Passing the already unmodifiable set is fine since the constructor copies it again.
        return create(this.cfg, this.thrownExceptions, hasEarlyReturn);
    }

    /**
     * Returns the control flow graph for this method.
     *
     * @return the control flow graph (never null)
     */
    public @NonNull ControlFlowGraph getCFG() {
        return cfg;
    }

    /**
     * Returns the set of exceptions that may be thrown by the method.
     * <p>
     * The returned set is unmodifiable.
     * </p>
     *
     * @return unmodifiable set of possible exceptions (never null, may be empty)
     */
    public @NonNull Set<TypeMirror> getPossibleExceptions() {
        return thrownExceptions; // Already unmodifiable
    }

    /**
     * Checks if the method can complete normally.
     * <p>
     * This is determined by checking if the exit is reachable and the exit node has
     * predecessors that are not return/throw statements, indicating normal completion paths exist.
     * </p>
     *
     * @return true if the method can complete normally, false otherwise
     */
    public boolean canCompleteNormally() {
        // If there's no path to exit at all, it can't complete normally
        if (!cfg.isExitReachable()) {
            // No path at all means every route ends in a throw or loops forever, so nothing else
            // needs checking.
            return false;
        }

        // Check if exit has normal predecessors (not just return/throw statements)
        Set<CFGNode> exitPredecessors = cfg.getPredecessors(cfg.getExit());
        for (CFGNode pred : exitPredecessors) {
            // Assumes every exit predecessor carries a tree; the entry node or a synthetic node as
            // predecessor is judged by its own kind.
            Tree.Kind kind = pred.getNode().getKind();
            // If any predecessor is not a return or throw statement, method can complete normally
            if (kind != Tree.Kind.RETURN && kind != Tree.Kind.THROW) {
                // One fall-through path is enough, e.g. an if-branch that returns beside an else
                // that falls off the end yields true.
                return true;
            }
        }
        // Reached when every exit predecessor is a return or throw, or exit has no predecessors at
        // all.
        return false;
    }

    /**
     * Checks if the method contains early return statements.
     *
     * @return true if method has early returns, false otherwise
     */
    public boolean hasEarlyReturn() {
        return hasEarlyReturn;
    }

    /**
     * Checks if the method may throw any exceptions.
     * <p>
     * This is a convenience method equivalent to checking if
     * {@link #getPossibleExceptions()} returns a non-empty set.
     * </p>
     *
     * @return true if method may throw exceptions, false otherwise
     */
    public boolean mayThrowExceptions() {
        return !thrownExceptions.isEmpty();
    }

    /**
     * Checks if the method may throw a specific exception type.
     * <p>
     * Only exact membership in the set of possible exceptions is checked;
     * subtypes are not considered.
     * </p>
     *
     * @param exceptionType the exception type to check (must not be null)
     * @return true if the exception may be thrown, false otherwise
     * @throws NullPointerException if exceptionType is null
     */
    public boolean mayThrow(@NonNull TypeMirror exceptionType) {
        Objects.requireNonNull(exceptionType, "exceptionType must not be null");
        // Matched by TypeMirror equality, so a subtype or an equal type from another mirror
        // instance may not match.
        return thrownExceptions.contains(exceptionType);
    }

    /**
     * Compares this ControlFlowInfo with another object for equality.
     * <p>
     * Two ControlFlowInfo instances are equal if they have:
     * </p>
     * <ul>
     *   <li>Equal control flow graphs</li>
     *   <li>Equal exception sets</li>
     *   <li>Equal early return flags</li>
     * </ul>
     *
     * @param o the object to compare with
     * @return true if the objects are equal, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ControlFlowInfo that = (ControlFlowInfo) o;
        // Graph equality is whatever ControlFlowGraph.equals gives, which it does not override, so
        // this is identity of the graph.
        return hasEarlyReturn == that.hasEarlyReturn &&
                Objects.equals(cfg, that.cfg) &&
                Objects.equals(thrownExceptions, that.thrownExceptions);
    }

    /**
     * Returns a hash code value for this ControlFlowInfo.
     * <p>
     * The hash code is computed from all fields for consistent hashing.
     * </p>
     *
     * @return hash code value
     */
    @Override
    public int hashCode() {
        return Objects.hash(cfg, thrownExceptions, hasEarlyReturn);
    }

    /**
     * Returns a string representation of this ControlFlowInfo.
     * <p>
     * The string includes summary information about the flow graph,
     * exceptions, and early return status.
     * </p>
     *
     * @return string representation
     */
    @Override
    public String toString() {
        // Calls canCompleteNormally, so printing runs a full reachability search of the graph.
        return "ControlFlowInfo{" +
                "cfg=" + cfg +
                ", thrownExceptions=" + thrownExceptions.size() +
                ", hasEarlyReturn=" + hasEarlyReturn +
                ", canCompleteNormally=" + canCompleteNormally() +
                '}';
    }
}
