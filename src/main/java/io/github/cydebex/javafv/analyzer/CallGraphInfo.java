package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.MethodTree;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Call graph of the methods of a compilation unit.
 *
 * <p>Holds the methods, the call edges between them (with the callee name as written at the call)
 * and the methods that take part in recursion. Methods are compared by tree identity.</p>
 *
 * <p>Every method added to the builder has an entry: {@link #getCallees(MethodTree)} and
 * {@link #getCallers(MethodTree)} return an empty set for a method without edges, and also for a
 * method the graph does not know. Instances are immutable; {@link Builder#build()} copies the
 * builder state, so a builder can hand out intermediate snapshots and go on.</p>
 */
public final class CallGraphInfo {

    /**
     * Shared by every empty() call; it is built from a fresh builder, so all of its maps and sets
     * are empty and unmodifiable.
     */
    private static final CallGraphInfo EMPTY = new CallGraphInfo(new Builder());

    private final Map<MethodTree, Set<MethodTree>> callees;
    private final Map<MethodTree, Set<MethodTree>> callers;
    private final Set<MethodTree> recursiveMethods;
    private final int callCount;

    private CallGraphInfo(@NonNull final Builder builder) {
        // The builder's collections are copied here, so later builder calls never change a graph
        // that was already built.
        this.callees = copy(builder.callees);
        this.callers = copy(builder.callers);
        this.recursiveMethods = Collections.unmodifiableSet(new LinkedHashSet<>(builder.recursiveMethods));
        this.callCount = builder.callCount;
    }

    /**
     * Copies both the map and each set, and wraps both as unmodifiable. Linked collections keep
     * the builder's insertion order.
     */
    private static Map<MethodTree, Set<MethodTree>> copy(final Map<MethodTree, Set<MethodTree>> source) {
        // Trees do not override equals, so these maps and sets compare methods by identity.
        Map<MethodTree, Set<MethodTree>> copy = new LinkedHashMap<>();
        for (Map.Entry<MethodTree, Set<MethodTree>> entry : source.entrySet()) {
            copy.put(entry.getKey(), Collections.unmodifiableSet(new LinkedHashSet<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Returns the call graph without methods.
     *
     * @return the empty call graph
     */
    public static @NonNull CallGraphInfo empty() {
        return EMPTY;
    }

    /**
     * Starts a call graph.
     *
     * @return a new builder
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * Returns the methods called by a method.
     *
     * @param method the caller
     * @return unmodifiable set of callees; empty for a method without calls or not in the graph
     */
    public @NonNull Set<MethodTree> getCallees(@NonNull final MethodTree method) {
        // getOrDefault covers methods the graph does not know; the default set is immutable like
        // the stored ones.
        return callees.getOrDefault(method, Collections.emptySet());
    }

    /**
     * Returns the methods that call a method.
     *
     * @param method the callee
     * @return unmodifiable set of callers; empty for a method without callers or not in the graph
     */
    public @NonNull Set<MethodTree> getCallers(@NonNull final MethodTree method) {
        return callers.getOrDefault(method, Collections.emptySet());
    }

    /**
     * Returns whether a method takes part in (direct or mutual) recursion.
     *
     * @param method the method
     * @return true if the method was marked recursive
     */
    public boolean isRecursive(@NonNull final MethodTree method) {
        return recursiveMethods.contains(method);
    }

    @Override
    public String toString() {
        // Every node has a callees entry, so the size of that map is the node count, including
        // nodes without edges.
        return "CallGraphInfo{methods=" + callees.size() + ", calls=" + callCount
                + ", recursive=" + recursiveMethods.size() + '}';
    }

    /**
     * Builder for {@link CallGraphInfo}.
     */
    public static final class Builder {
        private final Map<MethodTree, Set<MethodTree>> callees = new LinkedHashMap<>();
        private final Map<MethodTree, Set<MethodTree>> callers = new LinkedHashMap<>();
        /**
         * Counts distinct caller-callee edges, not call sites: two calls from a to b count once.
         */
        private int callCount;
        private final Set<MethodTree> recursiveMethods = new LinkedHashSet<>();

        private Builder() {
        }

        /**
         * Adds a method (a node without edges).
         *
         * @param method the method
         * @return this builder
         */
        public @NonNull Builder addMethod(@NonNull final MethodTree method) {
            Objects.requireNonNull(method, "method must not be null");
            // Both maps get an entry so that addCall can look up either side with get() and never
            // see null.
            callees.computeIfAbsent(method, k -> new LinkedHashSet<>());
            callers.computeIfAbsent(method, k -> new LinkedHashSet<>());
            return this;
        }

        /**
         * Adds a call edge; both methods are added if not yet present. A repeated edge is kept
         * once.
         *
         * @param caller the calling method
         * @param callee the called method
         * @param calleeName the callee name as written at the call (only checked for null)
         * @return this builder
         */
        public @NonNull Builder addCall(@NonNull final MethodTree caller, @NonNull final MethodTree callee,
                                        @NonNull final String calleeName) {
            Objects.requireNonNull(calleeName, "calleeName must not be null");
            // Both sides are added before the lookups below, which also null-checks caller and
            // callee. A self-call (caller == callee) adds one node.
            addMethod(caller);
            addMethod(callee);
            // The reverse edge and the count change only when the edge is new, so callers mirrors
            // callees and callCount stays the number of distinct edges.
            if (callees.get(caller).add(callee)) {
                callers.get(callee).add(caller);
                callCount++;
            }
            return this;
        }

        /**
         * Marks a method as taking part in recursion.
         *
         * @param method the method
         * @return this builder
         */
        public @NonNull Builder addRecursiveMethod(@NonNull final MethodTree method) {
            Objects.requireNonNull(method, "method must not be null");
            // A recursive method also becomes a node, so it is counted in the method total even
            // without edges.
            addMethod(method);
            recursiveMethods.add(method);
            return this;
        }

        /**
         * Takes the bottom-up order of the methods. The graph does not keep it: nothing reads it.
         *
         * @param order methods, callees first
         * @return this builder
         */
        public @NonNull Builder withTopologicalOrder(@NonNull final List<MethodTree> order) {
            Objects.requireNonNull(order, "order must not be null");
            // The order is null-checked and then dropped; the built graph holds nothing from it.
            return this;
        }

        /**
         * Builds a snapshot of the current state.
         *
         * @return a new call graph
         */
        public @NonNull CallGraphInfo build() {
            return new CallGraphInfo(this);
        }
    }
}
