package io.github.cydebex.javafv.lsp.analysis;

/**
 * Defines analysis tiers for tiered diagnostic budget management.
 * <p>
 * Analysis tiers progress from lightweight (syntax-only) to comprehensive (full),
 * with increasing time budgets.
 * </p>
 * <p>
 * Tier semantics:
 * <ul>
 *   <li><b>SYNTAX_ONLY</b>: syntax-level analysis (100 ms budget)</li>
 *   <li><b>FAST_SMT</b>: fast SMT checks (2 second total budget)</li>
 *   <li><b>FULL</b>: complete analysis with no time budget</li>
 * </ul>
 * </p>
 */
public enum AnalysisTier {
    /**
     * Lightweight syntax-only analysis with a 100 ms budget.
     */
    SYNTAX_ONLY("Syntax Only", 100L),

    /**
     * Fast SMT-based verification with a 2 second total budget.
     */
    FAST_SMT("Fast SMT", 2000L),

    /**
     * Full verification with no time budget.
     */
    FULL("Full", Long.MAX_VALUE);

    private final String displayName;
    /**
     * Stays Long.MAX_VALUE for FULL, so callers adding it to a start time can overflow to a
     * negative deadline.
     */
    private final long timeBudgetMs;

    AnalysisTier(String displayName, long timeBudgetMs) {
        this.displayName = displayName;
        this.timeBudgetMs = timeBudgetMs;
    }

    /**
     * Returns the human-readable display name for this tier.
     *
     * @return display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the total time budget for this tier in milliseconds.
     *
     * @return time budget in milliseconds (Long.MAX_VALUE for FULL tier)
     */
    public long getTimeBudgetMs() {
        return timeBudgetMs;
    }

    /**
     * Parses tier configuration string into AnalysisTier enum.
     * <p>
     * Supported values (case-insensitive; '-' and ' ' are treated as '_'):
     * <ul>
     *   <li>"syntax-only" or "syntax" → SYNTAX_ONLY</li>
     *   <li>"fast-smt" or "fastsmt" → FAST_SMT</li>
     *   <li>"full" → FULL</li>
     * </ul>
     * A null value yields FULL.
     *
     * @param value configuration string
     * @return corresponding AnalysisTier
     * @throws IllegalArgumentException if value is not recognized
     */
    public static AnalysisTier fromConfigString(String value) {
        // A missing setting means no budget limit, so null maps to the most thorough tier rather
        // than failing.
        if (value == null) {
            return FULL;
        }

        // Normalizing case and turning '-' and ' ' into '_' lets "Syntax-Only", "syntax only" and
        // "SYNTAX_ONLY" all reach the same case label; an empty string matches nothing and throws.
        return switch (value.toLowerCase().replace("-", "_").replace(" ", "_")) {
            case "syntax_only", "syntax" -> SYNTAX_ONLY;
            case "fast_smt", "fastsmt" -> FAST_SMT;
            case "full" -> FULL;
            default -> throw new IllegalArgumentException(
                "Unknown analysis tier: " + value + ". Expected: syntax-only, fast-smt, or full");
        };
    }
}
