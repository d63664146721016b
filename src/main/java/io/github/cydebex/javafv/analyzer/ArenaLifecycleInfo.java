package io.github.cydebex.javafv.analyzer;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Arena declarations and temporal-safety violations found in one method by
 * {@link ArenaLifecycleAnalyzer}.
 *
 * @param arenas     arenas created in the method
 * @param violations segments or arenas used after their arena was closed
 */
public record ArenaLifecycleInfo(
        @NonNull List<ArenaDeclaration> arenas,
        @NonNull List<UseAfterCloseViolation> violations
) {

    /**
     * An arena created by one of the {@code Arena} factories and assigned to a variable.
     *
     * @param name the variable name
     * @param type the arena kind, from the factory called
     */
    public record ArenaDeclaration(@NonNull String name, @NonNull ArenaType type) {

        /**
         * Compact constructor with null checks.
         */
        public ArenaDeclaration {
            // Both are required, because violations and reports print the name and the type.
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(type, "type");
        }
    }

    /**
     * Compact constructor with null checks and defensive copies.
     */
    public ArenaLifecycleInfo {
        // List.copyOf gives unmodifiable lists and throws on null elements. Later changes to the
        // scanner's lists do not show here.
        arenas = List.copyOf(Objects.requireNonNull(arenas, "arenas"));
        violations = List.copyOf(Objects.requireNonNull(violations, "violations"));
    }

    /**
     * Result for a method that creates no arena.
     *
     * @return an info with no arenas and no violations
     */
    public static @NonNull ArenaLifecycleInfo empty() {
        return new ArenaLifecycleInfo(List.of(), List.of());
    }

    /**
     * Tells whether nothing arena-related was found.
     *
     * @return true when there are neither arenas nor violations
     */
    public boolean isEmpty() {
        return arenas.isEmpty() && violations.isEmpty();
    }
}
