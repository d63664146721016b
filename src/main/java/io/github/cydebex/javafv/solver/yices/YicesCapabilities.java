package io.github.cydebex.javafv.solver.yices;

/**
 * Reports the capability flags for the Yices solver.
 */
public record YicesCapabilities(boolean supportsUnsatCores, boolean supportsModels) {

    /**
     * Create the capabilities for a standard Yices instance (models enabled,
     * unsat cores disabled).
     *
     * @return capabilities with models enabled
     */
    public static YicesCapabilities standard() {
        // Order is (supportsUnsatCores, supportsModels): models on, unsat cores off, matching the
        // YicesConfig defaults.
        return new YicesCapabilities(false, true);
    }

    /**
     * Create capabilities for Yices with push/pop enabled.
     *
     * @return capabilities with both unsat cores and models enabled
     */
    public static YicesCapabilities pushPop() {
        // Both flags on; this is the only factory here that reports unsat core support.
        return new YicesCapabilities(true, true);
    }
}
