package io.github.cydebex.javafv.analyzer.crossfile;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * One verification condition tied to a single call site, with the requirement id used to map
 * solver results back.
 */
public record CallSiteVC(
    @NonNull String callerKey,           // "com/example/Caller.method(Ljava/lang/String;)V"
    @NonNull String calleeKey,           // "com/example/Callee.helper(I)I"
    int lineNumber,                      // source line of call site
    @NonNull String smtLibFormula,       // complete SMT-LIB formula
    @NonNull String requirementId,       // unique ID for result mapping
    @NonNull VCKind kind                 // VC type
) {
    public enum VCKind {
        PRECONDITION_OBLIGATION,         // caller must prove callee's requires
        POSTCONDITION_ASSUMPTION,        // caller can assume callee's ensures
        FRAME_CONDITION                  // field value preservation across call
    }

    public CallSiteVC {
        Objects.requireNonNull(callerKey, "callerKey must not be null");
        Objects.requireNonNull(calleeKey, "calleeKey must not be null");
        // Line numbers must be 1 or more, so a call site with no known source line cannot be
        // represented.
        if (lineNumber <= 0) {
            throw new IllegalArgumentException(
                "lineNumber must be positive, got: " + lineNumber);
        }
        Objects.requireNonNull(smtLibFormula, "smtLibFormula must not be null");
        Objects.requireNonNull(requirementId, "requirementId must not be null");
        Objects.requireNonNull(kind, "kind must not be null");
    }
}
