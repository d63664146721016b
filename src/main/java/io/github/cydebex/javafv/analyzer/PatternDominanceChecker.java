package io.github.cydebex.javafv.analyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the dominance order of pattern cases (JLS 14.11.1).
 *
 * <p>A case is dominated, and so can never be selected, when an earlier case without an
 * effective guard matches every value it matches: the unnamed pattern {@code _}, a type pattern
 * of the same type, or a type pattern of a wider type. Type patterns also dominate record
 * patterns of the same or a narrower record type.</p>
 *
 * <p>Without attribution, "wider" is known for {@code Object}, primitive types (through
 * {@link PrimitivePatternAnalyzer#dominates}) and a small table of {@code java.lang} supertypes
 * ({@code Number}, {@code CharSequence}, the {@code Throwable} hierarchy). Each dominated case
 * is reported once, against the first case that dominates it.</p>
 */
final class PatternDominanceChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(PatternDominanceChecker.class);

    /** Well-known java.lang supertypes and the types they cover. */
    private static final Map<String, Set<String>> KNOWN_SUBTYPES = Map.of(
            "Number", Set.of("Integer", "Long", "Short", "Byte", "Double", "Float",
                    "BigInteger", "BigDecimal", "AtomicInteger", "AtomicLong"),
            "CharSequence", Set.of("String", "StringBuilder", "StringBuffer"),
            "Throwable", Set.of("Exception", "Error", "RuntimeException", "IllegalArgumentException",
                    "IllegalStateException", "NullPointerException", "ArithmeticException",
                    "IndexOutOfBoundsException", "UnsupportedOperationException", "IOException"),
            "Exception", Set.of("RuntimeException", "IllegalArgumentException", "IllegalStateException",
                    "NullPointerException", "ArithmeticException", "IndexOutOfBoundsException",
                    "UnsupportedOperationException", "IOException"),
            "RuntimeException", Set.of("IllegalArgumentException", "IllegalStateException",
                    "NullPointerException", "ArithmeticException", "IndexOutOfBoundsException",
                    "UnsupportedOperationException"));

    private final PrimitivePatternAnalyzer primitiveAnalyzer = new PrimitivePatternAnalyzer();

    /**
     * Checks the cases of one switch for dominated cases.
     *
     * @param cases the cases in source order
     * @return one violation per dominated case; empty when the order is correct
     */
    @NonNull List<DominanceViolation> check(@NonNull List<PatternCaseInfo> cases) {
        Objects.requireNonNull(cases, "cases");
        List<DominanceViolation> violations = new ArrayList<>();
        for (int later = 0; later < cases.size(); later++) {
            PatternCaseInfo laterCase = cases.get(later);
            for (int earlier = 0; earlier < later; earlier++) {
                PatternCaseInfo earlierCase = cases.get(earlier);
                if (dominates(earlierCase, laterCase)) {
                    // Violations carry caseIndex values, not positions in the list, so the two may
                    // differ when the list skips indices.
                    violations.add(new DominanceViolation(laterCase.caseIndex(), earlierCase.caseIndex(),
                            String.format("Case %d (%s) is dominated by case %d (%s) and can never match",
                                    laterCase.caseIndex(), describe(laterCase),
                                    earlierCase.caseIndex(), describe(earlierCase)),
                            String.format("Move case %d before case %d or remove it",
                                    laterCase.caseIndex(), earlierCase.caseIndex())));
                    // Only the first dominating case is reported. A case dominated by several
                    // earlier cases still yields one violation.
                    break;
                }
            }
        }
        LOGGER.debug("Dominance check over {} cases: {} violations", cases.size(), violations.size());
        return violations;
    }

    private boolean dominates(PatternCaseInfo earlier, PatternCaseInfo later) {
        // A guarded earlier case never dominates, but the later case's own guard is ignored, so
        // "case String s when ok" after "case Object o" is still reported. Constant, null and
        // default labels are never reported here.
        if (!isUnconditional(earlier) || !isPattern(later)) {
            return false;
        }
        // An unguarded _ dominates every later pattern, another _ included. Such a case also
        // appears in PatternRedundancyDetector's results.
        if (earlier.labelKind() == PatternCaseInfo.CaseLabelKind.UNNAMED_PATTERN) {
            return true;
        }
        if (earlier.labelKind() != PatternCaseInfo.CaseLabelKind.TYPE_PATTERN) {
            // A record pattern matches only some values of its type, so it dominates nothing
            // except an identical case, which PatternRedundancyDetector reports.
            return false;
        }
        // Only simple names are compared, so type arguments never matter: "List<String> a"
        // dominates a later "List<Integer> b". For a record pattern the name is the record type,
        // so "case Object o" before "case Point(...)" is reported.
        String wider = simpleName(earlier.patternTypeName());
        String narrower = simpleName(later.patternTypeName());
        // A pattern without a type name is never counted as dominated or dominating.
        if (wider == null || narrower == null) {
            return false;
        }
        return covers(wider, narrower);
    }

    private boolean covers(String wider, String narrower) {
        boolean widerPrimitive = PrimitiveConversionTable.isPrimitive(wider);
        boolean narrowerPrimitive = PrimitiveConversionTable.isPrimitive(narrower);
        // A primitive and a reference type never cover each other here, so "case Object o" does
        // not dominate "case int i".
        if (widerPrimitive || narrowerPrimitive) {
            return widerPrimitive && narrowerPrimitive
                    && (wider.equals(narrower) || primitiveAnalyzer.dominates(wider, narrower));
        }
        // Object covers every reference name, including names missing from the table.
        if (wider.equals(narrower) || wider.equals("Object")) {
            return true;
        }
        // The table is looked up once, with no chaining through supertypes. Each covered name must
        // be listed under every supertype that should cover it, e.g. IOException under both
        // Throwable and Exception.
        Set<String> subtypes = KNOWN_SUBTYPES.get(wider);
        return subtypes != null && subtypes.contains(narrower);
    }

    /** True for a pattern case whose guard cannot fail. */
    private static boolean isUnconditional(PatternCaseInfo caseInfo) {
        // The guard text must be exactly "true". "(true)" or " true" counts as a real guard.
        return !caseInfo.hasGuard() || "true".equals(caseInfo.guardExpression());
    }

    private static boolean isPattern(PatternCaseInfo caseInfo) {
        return caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.TYPE_PATTERN
                || caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.RECORD_PATTERN
                || caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.UNNAMED_PATTERN;
    }

    /**
     * Drops type arguments and a package qualifier: {@code java.util.List<String>} gives {@code List}.
     */
    static @Nullable String simpleName(@Nullable String typeName) {
        if (typeName == null) {
            return null;
        }
        String name = typeName;
        // Type arguments are cut first because they may hold dots. "java.util.Map<K,
        // java.util.List<V>>" gives "java.util.Map" and then "Map". Cutting the qualifier first
        // would land inside the arguments.
        int generic = name.indexOf('<');
        if (generic >= 0) {
            name = name.substring(0, generic);
        }
        // Without a dot, lastIndexOf gives -1, so the whole name is kept. Array suffixes stay, so
        // "String[]" stays as it is.
        return name.substring(name.lastIndexOf('.') + 1).trim();
    }

    /**
     * Short source-like description of a case, e.g. {@code String s} or {@code Point(...)}.
     */
    static String describe(PatternCaseInfo caseInfo) {
        // The switch has no default, so adding a CaseLabelKind constant fails to compile until it
        // is handled here.
        return switch (caseInfo.labelKind()) {
            // Only the first binding is shown. A null type name prints as "null".
            case TYPE_PATTERN -> caseInfo.patternTypeName()
                    + (caseInfo.bindings().isEmpty() ? "" : " " + caseInfo.bindings().get(0).name());
            case RECORD_PATTERN -> caseInfo.patternTypeName() + "(...)";
            case UNNAMED_PATTERN -> "_";
            case CONSTANT -> "constant";
            case NULL -> "null";
            case NULL_DEFAULT -> "null, default";
            case DEFAULT -> "default";
        };
    }
}
