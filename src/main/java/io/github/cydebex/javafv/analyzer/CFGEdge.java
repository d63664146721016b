package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An edge in the Control Flow Graph.
 *
 * <p>CFGEdge represents a control flow transition between nodes. The
 * label indicates the type of transition:
 * <ul>
 *   <li>NORMAL - Regular sequential transition</li>
 *   <li>NPE - NullPointerException may occur</li>
 *   <li>AIOOBE - ArrayIndexOutOfBoundsException may occur</li>
 *   <li>ARITHMETIC_EXCEPTION - ArithmeticException may occur</li>
 *   <li>CLASS_CAST_EXCEPTION - ClassCastException may occur</li>
 *   <li>CHECKED - Checked exception with exception type</li>
 * </ul>
 *
 * <ul>
 *   <li>Edge with exception label and optional type</li>
 *   <li>CHECKED label requires an exception type</li>
 *   <li>Immutable (final class with final fields)</li>
 * </ul>
 */
public final class CFGEdge {
    /**
     * Edge label enum values.
     */
    public enum EdgeLabel {
        /** Normal sequential control flow */
        NORMAL,
        /** NullPointerException may occur */
        NPE,
        /** ArrayIndexOutOfBoundsException may occur */
        AIOOBE,
        /** ArithmeticException may occur */
        ARITHMETIC_EXCEPTION,
        /** ClassCastException may occur */
        CLASS_CAST_EXCEPTION,
        /** Checked exception (exceptionType field required) */
        CHECKED
    }

    private final CFGNode source;
    private final CFGNode target;
    private final EdgeLabel label;
    /**
     * The constructor enforces non-null for CHECKED; the other factories always pass null here.
     */
    private final @Nullable TypeMirror exceptionType;  // Required for CHECKED, null for others

    /**
     * Private constructor - use static factory methods.
     */
    private CFGEdge(@NonNull CFGNode source, @NonNull CFGNode target,
                    @NonNull EdgeLabel label, @Nullable TypeMirror exceptionType) {
        this.source = Objects.requireNonNull(source, "source must not be null");
        this.target = Objects.requireNonNull(target, "target must not be null");
        this.label = Objects.requireNonNull(label, "label must not be null");

        // CHECKED label requires exceptionType
        if (label == EdgeLabel.CHECKED && exceptionType == null) {
            throw new IllegalArgumentException("exceptionType is required for CHECKED edges");
        }

        this.exceptionType = exceptionType;
    }

    /**
     * Creates a normal control flow edge.
     *
     * @param source the source node
     * @param target the target node
     * @return normal edge
     * @throws NullPointerException if source or target is null
     */
    public static @NonNull CFGEdge normal(@NonNull CFGNode source, @NonNull CFGNode target) {
        return new CFGEdge(source, target, EdgeLabel.NORMAL, null);
    }

    /**
     * Creates an edge for NullPointerException.
     *
     * @param source the source node
     * @param target the target node
     * @return NPE edge
     * @throws NullPointerException if source or target is null
     */
    public static @NonNull CFGEdge npe(@NonNull CFGNode source, @NonNull CFGNode target) {
        return new CFGEdge(source, target, EdgeLabel.NPE, null);
    }

    /**
     * Creates an edge for ArrayIndexOutOfBoundsException.
     *
     * @param source the source node
     * @param target the target node
     * @return AIOOBE edge
     * @throws NullPointerException if source or target is null
     */
    public static @NonNull CFGEdge aioobe(@NonNull CFGNode source, @NonNull CFGNode target) {
        return new CFGEdge(source, target, EdgeLabel.AIOOBE, null);
    }

    /**
     * Creates an edge for ArithmeticException.
     *
     * @param source the source node
     * @param target the target node
     * @return ArithmeticException edge
     * @throws NullPointerException if source or target is null
     */
    public static @NonNull CFGEdge arithmetic(@NonNull CFGNode source, @NonNull CFGNode target) {
        return new CFGEdge(source, target, EdgeLabel.ARITHMETIC_EXCEPTION, null);
    }

    /**
     * Creates an edge for ClassCastException.
     *
     * @param source the source node
     * @param target the target node
     * @return ClassCastException edge
     * @throws NullPointerException if source or target is null
     */
    public static @NonNull CFGEdge classCast(@NonNull CFGNode source, @NonNull CFGNode target) {
        return new CFGEdge(source, target, EdgeLabel.CLASS_CAST_EXCEPTION, null);
    }

    /**
     * Creates an edge for a checked exception.
     *
     * <p>The exceptionType parameter is required for CHECKED edges.
     *
     * @param source the source node
     * @param target the target node
     * @param exceptionType the exception type
     * @return checked exception edge
     * @throws NullPointerException if source, target, or exceptionType is null
     */
    public static @NonNull CFGEdge checked(@NonNull CFGNode source, @NonNull CFGNode target,
                                            @NonNull TypeMirror exceptionType) {
        // Throws NullPointerException here rather than the constructor's IllegalArgumentException,
        // so callers of checked() see the documented exception.
        Objects.requireNonNull(exceptionType, "exceptionType must not be null for checked exceptions");
        return new CFGEdge(source, target, EdgeLabel.CHECKED, exceptionType);
    }

    /**
     * Gets the source node.
     *
     * @return the source node
     */
    public @NonNull CFGNode getSource() {
        return source;
    }

    /**
     * Gets the target node.
     *
     * @return the target node
     */
    public @NonNull CFGNode getTarget() {
        return target;
    }

    /**
     * Gets the edge label.
     *
     * @return the label
     */
    public @NonNull EdgeLabel getLabel() {
        return label;
    }

    /**
     * Gets the exception type for checked exception edges.
     *
     * <p>Returns null for all other edge types.
     *
     * @return the exception type, or null
     */
    public @Nullable TypeMirror getExceptionType() {
        return exceptionType;
    }

    /**
     * Checks if this is an exceptional control flow edge.
     *
     * <p>Returns true for all edges except NORMAL.
     *
     * @return true if this is an exceptional edge
     */
    public boolean isExceptional() {
        // Every label other than NORMAL is exceptional, including CHECKED; a new label added to
        // the enum would count as exceptional automatically.
        return label != EdgeLabel.NORMAL;
    }

    /**
     * Checks if this is a normal control flow edge.
     *
     * @return true if this is a normal edge
     */
    public boolean isNormal() {
        return label == EdgeLabel.NORMAL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CFGEdge cfgEdge = (CFGEdge) o;
        // Edges with the same endpoints, label and exception type are equal, so a node's edge set
        // holds at most one such edge. Nodes compare by identity, so endpoints must be the same
        // objects.
        return Objects.equals(source, cfgEdge.source) &&
               Objects.equals(target, cfgEdge.target) &&
               label == cfgEdge.label &&
               Objects.equals(exceptionType, cfgEdge.exceptionType);
    }

    @Override
    public int hashCode() {
        // Uses the nodes' identity hashes, which stay stable even while their successor sets
        // change.
        return Objects.hash(source, target, label, exceptionType);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CFGEdge{");
        // Prints only the tree kinds, not the nodes themselves, so printing stays short and does
        // not walk the graph.
        sb.append("source=").append(source.getNode().getKind());
        sb.append(", target=").append(target.getNode().getKind());
        sb.append(", label=").append(label);
        if (exceptionType != null) {
            sb.append(", exceptionType=").append(exceptionType);
        }
        sb.append('}');
        return sb.toString();
    }
}
