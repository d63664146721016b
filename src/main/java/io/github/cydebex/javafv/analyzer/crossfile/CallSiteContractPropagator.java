/*
 * Turns one call site plus the callee's summary into SMT-LIB verification conditions.
 * propagateContracts runs three generators in a fixed order, each appending to one shared list, so
 * the result holds all precondition VCs, then all postcondition VCs, then at most one frame VC.
 * Each requires and ensures clause goes through substituteFormals, which swaps the callee's formal
 * names for the caller's argument variables before the text is embedded raw. Every formula uses
 * the QF_UFLIA logic and declares its variables as Int.
 */
package io.github.cydebex.javafv.analyzer.crossfile;

import io.github.cydebex.javafv.smtlib.SmtLibBuilder;
import io.github.cydebex.javafv.smtlib.SmtLibSort;
import io.github.cydebex.javafv.smtlib.SmtLibTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class CallSiteContractPropagator {

    private static final String UNKNOWN_MARKER = "*unknown";
    private static final String REFLECTION_MARKER = "*reflection";

    /**
     * Returns a new list that is empty when the callee has no requires or ensures clauses and no
     * frame VC applies; formalParamNames and actualArgVars are paired by position.
     */
    public @NonNull List<CallSiteVC> propagateContracts(
        @NonNull String callerKey,
        @NonNull String calleeKey,
        int lineNumber,
        @NonNull List<String> formalParamNames,
        @NonNull List<String> actualArgVars,
        @Nullable String returnVar,
        @NonNull EnhancedMethodSummary calleeSummary,
        @NonNull Set<String> callerFields
    ) {
        // returnVar is the only argument allowed to be null; lineNumber is not checked here, but
        // CallSiteVC rejects values below 1, so such a line throws as soon as any VC is built.
        Objects.requireNonNull(callerKey, "callerKey");
        Objects.requireNonNull(calleeKey, "calleeKey");
        Objects.requireNonNull(formalParamNames, "formalParamNames");
        Objects.requireNonNull(actualArgVars, "actualArgVars");
        Objects.requireNonNull(calleeSummary, "calleeSummary");
        Objects.requireNonNull(callerFields, "callerFields");

        List<CallSiteVC> vcs = new ArrayList<>();

        // 1. Precondition obligations (each !requires clause → separate VC)
        generatePreconditionObligations(
            callerKey, calleeKey, lineNumber, formalParamNames, actualArgVars,
            calleeSummary, vcs);

        // 2. Postcondition assumptions (each ensures clause → separate VC)
        generatePostconditionAssumptions(
            callerKey, calleeKey, lineNumber, formalParamNames, actualArgVars,
            returnVar, calleeSummary, vcs);

        // 3. Frame conditions (fields NOT modified)
        generateFrameConditions(
            callerKey, calleeKey, lineNumber, calleeSummary, callerFields, vcs);

        return vcs;
    }

    private void generatePreconditionObligations(
        String callerKey, String calleeKey, int lineNumber,
        List<String> formalParamNames, List<String> actualArgVars,
        EnhancedMethodSummary calleeSummary, List<CallSiteVC> vcs
    ) {
        List<String> requiresClauses = calleeSummary.getPreconditions().getRequiresClauses();

        for (int i = 0; i < requiresClauses.size(); i++) {
            String clause = requiresClauses.get(i);
            String substituted = substituteFormals(clause, formalParamNames, actualArgVars);

            SmtLibBuilder builder = new SmtLibBuilder();
            builder.setLogic("QF_UFLIA");
            builder.comment("Precondition obligation at line " + lineNumber);
            builder.comment("Original: " + clause);
            builder.comment("Substituted: " + substituted);

            // Declare arg vars
            for (String argVar : actualArgVars) {
                // Each actual argument is declared as an Int constant whatever its Java type, so
                // the raw clause can refer to it by name.
                builder.declareConst(argVar, SmtLibSort.INT);
            }

            // Assert NOT P (prove by refutation)
            SmtLibTerm precondTerm = SmtLibTerm.raw(substituted, SmtLibSort.BOOL);
            // Asserting the negation turns the check into refutation: unsat means no argument
            // values break the requires clause, while sat means a counterexample exists.
            builder.addAssert(builder.mkNot(precondTerm));
            builder.checkSat();

            // For callee key m and the second clause the id is pre-m-1.
            String requirementId = "pre-" + calleeKey + "-" + i;
            vcs.add(new CallSiteVC(callerKey, calleeKey, lineNumber, builder.build(),
                requirementId, CallSiteVC.VCKind.PRECONDITION_OBLIGATION));
        }
    }

    /**
     * Same loop shape as the precondition pass, but each clause is asserted as a fact the caller
     * may use after the call.
     */
    private void generatePostconditionAssumptions(
        String callerKey, String calleeKey, int lineNumber,
        List<String> formalParamNames, List<String> actualArgVars,
        @Nullable String returnVar,
        EnhancedMethodSummary calleeSummary, List<CallSiteVC> vcs
    ) {
        List<String> ensuresClauses = calleeSummary.getPostconditions().getEnsuresClauses();

        for (int i = 0; i < ensuresClauses.size(); i++) {
            String clause = ensuresClauses.get(i);
            String substituted = substituteFormals(clause, formalParamNames, actualArgVars);
            // Substitute \result with return var
            if (returnVar != null) {
                // The Java literal is backslash followed by result; with ensures \result == n + 1,
                // formals [n], actuals [k] and return var r the text becomes r == k + 1, and with
                // no return var the marker stays as written.
                substituted = substituted.replace("\\result", returnVar);
            }

            SmtLibBuilder builder = new SmtLibBuilder();
            builder.setLogic("QF_UFLIA");
            builder.comment("Postcondition assumption at line " + lineNumber);
            builder.comment("Original: " + clause);
            builder.comment("Substituted: " + substituted);

            // Declare return var and arg vars
            if (returnVar != null) {
                builder.declareConst(returnVar, SmtLibSort.INT);
            }
            for (String argVar : actualArgVars) {
                builder.declareConst(argVar, SmtLibSort.INT);
            }

            // Assert P (assume)
            SmtLibTerm postcondTerm = SmtLibTerm.raw(substituted, SmtLibSort.BOOL);
            // Unlike the obligation and frame formulas, this one ends after the assertion with no
            // check-sat command.
            builder.addAssert(postcondTerm);

            String requirementId = "post-" + calleeKey + "-" + i;
            vcs.add(new CallSiteVC(callerKey, calleeKey, lineNumber, builder.build(),
                requirementId, CallSiteVC.VCKind.POSTCONDITION_ASSUMPTION));
        }
    }

    private void generateFrameConditions(
        String callerKey, String calleeKey, int lineNumber,
        EnhancedMethodSummary calleeSummary, Set<String> callerFields, List<CallSiteVC> vcs
    ) {
        // A callee whose modified set holds either marker gets no frame VC, since no caller field
        // can then be listed as untouched.
        Set<String> modifiedFields = calleeSummary.getModifiedFields();

        // Special cases: *unknown or *reflection prevent frame conditions
        if (modifiedFields.contains(UNKNOWN_MARKER) || modifiedFields.contains(REFLECTION_MARKER)) {
            return;
        }

        // Preserved fields = caller fields NOT in modifiedFields
        List<String> preservedFields = callerFields.stream()
            .filter(f -> !modifiedFields.contains(f))
            .sorted()  // deterministic ordering
            .collect(Collectors.toList());

        if (preservedFields.isEmpty()) {
            return;  // no frame conditions to generate
        }

        SmtLibBuilder builder = new SmtLibBuilder();
        builder.setLogic("QF_UFLIA");
        builder.comment("Frame conditions at line " + lineNumber);
        builder.comment("Preserved fields: " + preservedFields);

        // Generate: field_pre == field_post for each preserved field
        List<SmtLibTerm> equalities = new ArrayList<>();
        for (String field : preservedFields) {
            // Example: callerFields {count, name} with modified {name} leaves [count], giving
            // constants count_pre and count_post and one equality between them.
            String preVar = field + "_pre";
            String postVar = field + "_post";
            builder.declareConst(preVar, SmtLibSort.INT);
            builder.declareConst(postVar, SmtLibSort.INT);

            SmtLibTerm preTerm = SmtLibTerm.variable(preVar, SmtLibSort.INT);
            SmtLibTerm postTerm = SmtLibTerm.variable(postVar, SmtLibSort.INT);
            equalities.add(builder.mkEq(preTerm, postTerm));
        }

        SmtLibTerm frameAssertion = builder.mkAnd(
            equalities.toArray(new SmtLibTerm[0])
        );
        builder.addAssert(frameAssertion);
        builder.checkSat();

        // The id carries no index because a call site yields at most one frame VC.
        String requirementId = "frame-" + calleeKey;
        vcs.add(new CallSiteVC(callerKey, calleeKey, lineNumber, builder.build(),
            requirementId, CallSiteVC.VCKind.FRAME_CONDITION));
    }

    /**
     * Package-private rewrite shared by the pre- and postcondition passes; it replaces whole-word
     * occurrences of each formal with the actual at the same position.
     */
    String substituteFormals(@NonNull String clause, @NonNull List<String> formals,
                                     @NonNull List<String> actuals) {
        String result = clause;
        // Pairs beyond the shorter list are ignored: with formals [a, b] and actuals [x], only a
        // is replaced and b stays as written.
        int size = Math.min(formals.size(), actuals.size());

        // With no pairs the alternation would be empty, so the clause is returned untouched.
        if (size == 0) {
            return result;
        }
        StringBuilder alternation = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                alternation.append('|');
            }
            alternation.append(Pattern.quote(formals.get(i)));
        }

        // Use word-boundary matching to avoid substring collisions; all formals are replaced in
        // one pass so substituted text is never matched again.
        Matcher matcher = Pattern.compile("\\b(?:" + alternation + ")\\b").matcher(result);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // matcher.group() is always one of the formals, so indexOf finds it; if a formal name
            // appears twice, its first position decides which actual is used.
            String actual = actuals.get(formals.indexOf(matcher.group()));
            // quoteReplacement keeps a dollar sign or backslash in the actual from being read as a
            // group reference; since replacements go straight to the buffer, a < b with formals
            // [a, b] and actuals [b, a] becomes b < a.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(actual));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }
}
