package io.github.cydebex.javafv.analyzer.visitor;

import com.sun.source.tree.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ordered list of {@link NodeHandler}s. {@link #dispatch} passes a node to every handler that
 * accepts it, in the order they were added.
 */
public final class NodeHandlerChain {

    private static final Logger LOGGER = LoggerFactory.getLogger(NodeHandlerChain.class);

    private final List<NodeHandler> handlers;

    private NodeHandlerChain(List<NodeHandler> handlers) {
        // The handler list is copied, so handlers added to the builder after build() do not reach
        // this chain. Each call to build() gives a chain with its own list.
        this.handlers = List.copyOf(handlers);
    }

    /**
     * @return a builder for a new chain
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * Passes a node to the handlers that accept it. It never throws: the traversal calls it
     * outside any try block, so a failing handler is logged and the next one still runs.
     *
     * @param node    the visited node
     * @param context the traversal context
     */
    public void dispatch(@NonNull Tree node, @NonNull VisitorContext context) {
        for (NodeHandler handler : handlers) {
            // The try also covers canHandle. A handler whose test throws is logged and skipped,
            // the same as one whose handle throws. Only RuntimeException is caught; an Error still
            // propagates.
            try {
                if (handler.canHandle(node)) {
                    handler.handle(node, context);
                }
            } catch (RuntimeException e) {
                // With two placeholders and the exception as the extra last argument, SLF4J logs
                // the stack trace as well as the message.
                LOGGER.error("Handler {} failed on {} node", handler.getClass().getSimpleName(), node.getKind(), e);
            }
        }
    }

    /**
     * Builder collecting the handlers in order.
     */
    public static final class Builder {

        private final List<NodeHandler> handlers = new ArrayList<>();

        private Builder() {
        }

        /**
         * Appends a handler.
         *
         * @param handler the handler
         * @return this builder
         */
        public @NonNull Builder addHandler(@NonNull NodeHandler handler) {
            // A null handler is rejected here, so dispatch never meets one.
            handlers.add(Objects.requireNonNull(handler, "handler"));
            return this;
        }

        /**
         * @return a chain with the handlers added so far
         */
        public @NonNull NodeHandlerChain build() {
            return new NodeHandlerChain(handlers);
        }
    }
}
