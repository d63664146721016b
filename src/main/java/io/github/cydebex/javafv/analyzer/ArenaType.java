package io.github.cydebex.javafv.analyzer;

/**
 * Kind of a foreign-memory {@code Arena}, named after the factory that created it.
 *
 * <p>Only confined and shared arenas can be closed explicitly; automatic and global arenas
 * live until they become unreachable or for the whole program.</p>
 *
 * @see ArenaLifecycleAnalyzer
 * @see UseAfterCloseViolation
 */
public enum ArenaType {

    /** {@code Arena.ofConfined()}: closable, owned by one thread. */
    CONFINED,

    /** {@code Arena.ofShared()}: closable, accessible from any thread. */
    SHARED,

    /** {@code Arena.ofAuto()}: released by the garbage collector, {@code close()} throws. */
    AUTO,

    /** {@code Arena.global()}: never released, {@code close()} throws. */
    GLOBAL;

    /**
     * Tells whether {@code close()} ends the lifetime of this kind of arena.
     *
     * @return true for confined and shared arenas
     */
    public boolean isClosable() {
        // The analyzer ignores close() on arenas for which this is false. A new closable kind must
        // be added here.
        return this == CONFINED || this == SHARED;
    }
}
