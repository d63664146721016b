package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.PatternCaseInfo;
import io.github.cydebex.javafv.analyzer.PatternSwitchInfo;
import io.github.cydebex.javafv.analyzer.PermittedSubtype;
import io.github.cydebex.javafv.analyzer.PrimitivePatternAnalyzer;
import io.github.cydebex.javafv.analyzer.RecordPatternInfo;
import io.github.cydebex.javafv.analyzer.SealedHierarchy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes pattern exhaustiveness verification for pattern switches.
 * <p>
 * Where:
 * <ul>
 * <li><b>T</b> -- the selector type (sealed interface or record)</li>
 * <li><b>s</b> -- a symbolic selector value</li>
 * <li><b>C</b> -- the set of pattern cases (instanceof conditions)</li>
 * </ul>
 * <p>
 * This class is package-private -- its output is the
 * {@link ExhaustivenessResult} value object with its {@code vcComment} field.
 *
 * @see ExhaustivenessResult
 */
final class ExhaustivenessEncoder {

  /**
   * Logger for debugging exhaustiveness analysis.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ExhaustivenessEncoder.class);

  /**
   * The SMT-LIB builder for emitting SMT commands.
   */
  private final SmtLibBuilder builder;

  /**
   * Result of an exhaustiveness check.
   *
   * @param exhaustive   whether the pattern switch is provably exhaustive
   * @param missingCases the type names that the switch fails to cover (empty if exhaustive)
   * @param vcComment human-readable comment for the verification condition
   */
  record ExhaustivenessResult(
      boolean exhaustive,
      @NonNull List<String> missingCases,
      @NonNull String vcComment
  ) {

    /**
     * Canonical constructor that validates all components.
     *
     * @param exhaustive    whether the switch is exhaustive
     * @param missingCases  the missing/uncovered cases
     * @param vcComment     descriptive comment for the VC
     */
    ExhaustivenessResult {
      Objects.requireNonNull(missingCases, "missingCases");
      Objects.requireNonNull(vcComment, "vcComment");
      // The defensive copy means later changes to the caller's list never reach this result, and
      // List.copyOf also rejects null elements.
      missingCases = List.copyOf(missingCases);
    }
  }

  /**
   * Creates a new exhaustiveness encoder with the given builder.
   *
   * @param builder the SMT-LIB builder for command emission
   */
  ExhaustivenessEncoder(@NonNull SmtLibBuilder builder) {
    this.builder = Objects.requireNonNull(builder, "builder");
  }

  /**
   * Verifies that a pattern switch on a sealed type covers all permits subtypes.
   * <p>
   * Checks both named type patterns (e.g., {@code case Circle c}) and the
   * unnamed pattern {@code _}, which covers all permitted subtypes.
   *
   * @param switchInfo the pattern switch metadata
   * @param hierarchy  the sealed hierarchy of the selector type
   * @return the exhaustiveness result
   * @throws NullPointerException if switchInfo or hierarchy is null
   */
  @NonNull ExhaustivenessResult checkSealed(
      @NonNull PatternSwitchInfo switchInfo,
      @NonNull SealedHierarchy hierarchy
  ) {
    Objects.requireNonNull(switchInfo, "switchInfo");
    Objects.requireNonNull(hierarchy, "hierarchy");

    LOGGER.debug("Checking sealed exhaustiveness for '{}' with {} subtypes",
        hierarchy.typeName(), hierarchy.permittedSubtypes().size());

    // Check for unnamed pattern _
    // LIMITATION: This fires on ANY UNNAMED_PATTERN case, not just _ for permits subtypes.
    // A generic UNNAMED_PATTERN over a sealed type is always treated as totality.
    for (PatternCaseInfo caseInfo : switchInfo.cases()) {
      // The first unguarded unnamed case ends the check, so type patterns after it are never
      // collected and no SMT VC is emitted on this path.
      if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.UNNAMED_PATTERN
          && isEffectiveForExhaustiveness(caseInfo)) {
        // Unnamed pattern over a sealed type is treated as total; only null may be missing
        List<String> missingForNull = switchInfo.hasNullCase()
            ? List.of()
            : List.of("null");
        // With an unnamed pattern present, null is the only possible gap, so the missing list
        // holds either nothing or just "null".
        boolean exhaustive = missingForNull.isEmpty();
        String comment = exhaustive
            ? "Exhaustiveness: unnamed pattern provides total coverage for sealed type '"
            + hierarchy.typeName() + "'"
            : "Exhaustiveness: unnamed pattern covers all subtypes but missing null for '"
            + hierarchy.typeName() + "'";
        return new ExhaustivenessResult(exhaustive, missingForNull, comment);
      }
    }

    // A default branch or a total type pattern covers every subtype; only null may be missing
    if (switchInfo.hasDefaultCase() || hasTotalPattern(switchInfo)) {
      List<String> missingForNull = switchInfo.hasNullCase() ? List.of() : List.of("null");
      return new ExhaustivenessResult(missingForNull.isEmpty(), missingForNull,
          "Exhaustiveness: default or total pattern covers all subtypes of sealed type '"
          + hierarchy.typeName() + "'");
    }

    // Collect covered subtypes from case labels
    Set<String> coveredSubtypes = collectCoveredSubtypes(switchInfo);

    // Check each permits subtype
    List<String> missingCases = new ArrayList<>();
    for (PermittedSubtype subtype : hierarchy.permittedSubtypes()) {
      if (!coveredSubtypes.contains(subtype.name())) {
        missingCases.add(subtype.name());
      }
    }

    // Check null handling
    if (!switchInfo.hasNullCase()) {
      // "null" goes into the same list as subtype names, so a switch covering every subtype but
      // lacking case null is still reported as not exhaustive.
      missingCases.add("null");
    }

    boolean exhaustive = missingCases.isEmpty();
    String vcComment = generateSealedVcComment(hierarchy.typeName(), coveredSubtypes, missingCases, exhaustive);

    // Generate the SMT VC for the complement when cases are missing
    if (!exhaustive && !missingCases.isEmpty()) {
      // The VC is built from covered subtypes only. When the single miss is "null", it still
      // asserts that s avoids every covered constructor, because null is not part of the encoded
      // hierarchy.
      generateSealedVc(hierarchy, coveredSubtypes);
    }

    LOGGER.debug("Sealed exhaustiveness for '{}': exhaustive={}, missing={}",
        hierarchy.typeName(), exhaustive, missingCases);

    return new ExhaustivenessResult(exhaustive, missingCases, vcComment);
  }

  /**
   * Verifies that a pattern switch with record patterns
   * covers all component combinations.
   * <p>
   * Record patterns provide component-level exhaustiveness in addition to
   * the type-level coverage that {@link #checkSealed} provides.
   * <p>
   * The implementation delegates to {@link ComponentExhaustivenessEncoder}
   * for component-level exhaustiveness.
   *
   * @param switchInfo     the pattern switch metadata
   * @param recordPatterns the record pattern metadata keyed by case label index
   * @param componentHierarchies sealed hierarchies for record component types,
   *        keyed by component type name
   * @return the exhaustiveness result
   * @throws NullPointerException if any argument is null
   */
  @NonNull ExhaustivenessResult checkRecordPatterns(
      @NonNull PatternSwitchInfo switchInfo,
      @NonNull Map<Integer, RecordPatternInfo> recordPatterns,
      @NonNull Map<String, SealedHierarchy> componentHierarchies
  ) {
    Objects.requireNonNull(switchInfo, "switchInfo");
    Objects.requireNonNull(recordPatterns, "recordPatterns");
    Objects.requireNonNull(componentHierarchies, "componentHierarchies");

    LOGGER.debug("Checking record pattern exhaustiveness for '{}' with {} record patterns",
        switchInfo.selectorTypeName(), recordPatterns.size());

    String recordTypeName = switchInfo.selectorTypeName();

    // Collect all record patterns from the switch cases
    List<RecordPatternInfo> casePatterns = new ArrayList<>();
    // Kept parallel to casePatterns: index i of both lists describes the same case, so the two
    // adds below must stay together.
    List<Boolean> caseGuardEffective = new ArrayList<>();

    for (PatternCaseInfo caseInfo : switchInfo.cases()) {
      // A RECORD_PATTERN label whose recordPattern is null is skipped, so it neither covers nor
      // blocks anything.
      if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.RECORD_PATTERN
          && caseInfo.recordPattern() != null) {
        casePatterns.add(caseInfo.recordPattern());
        caseGuardEffective.add(isEffectiveForExhaustiveness(caseInfo));
      }
    }

    // No usable record pattern means component analysis has nothing to check, so only default or
    // total-pattern coverage can make the switch exhaustive.
    if (casePatterns.isEmpty() || switchInfo.hasDefaultCase() || hasTotalPattern(switchInfo)) {
      // No record patterns found, or a default/total case covers all -- fall back to checkNonSealed
      return checkNonSealed(switchInfo);
    }

    // Delegate to ComponentExhaustivenessEncoder for full exhaustiveness check
    ComponentExhaustivenessEncoder componentEncoder = new ComponentExhaustivenessEncoder();
    // The recordPatterns map is only logged above; coverage comes from the patterns read off the
    // switch cases, in case order.
    ComponentExhaustivenessEncoder.ComponentExhaustivenessResult componentResult =
        componentEncoder.check(
            recordTypeName,
            casePatterns,
            caseGuardEffective,
            null,
            componentHierarchies);

    // Add the component-level VC comment to the builder when an encoding exists
    if (!componentResult.smtEncoding().isEmpty()) {
      builder.comment("Component exhaustiveness encoding for record patterns");
      // The prefix turns the VC comment into an SMT-LIB comment line. A line break inside
      // vcComment would end that comment early.
      builder.addRawCommand("; " + componentResult.vcComment());
    }

    return new ExhaustivenessResult(
        componentResult.exhaustive(),
        componentResult.missingCases(),
        componentResult.vcComment());
  }

  /**
   * Verifies that a pattern switch on a non-sealed type has either a
   * default case or a total pattern (e.g., {@code Object}, the selector type,
   * an unnamed pattern or an exhausting primitive pattern).
   *
   * @param switchInfo the pattern switch metadata
   * @return the exhaustiveness result
   * @throws NullPointerException if switchInfo is null
   */
  @NonNull ExhaustivenessResult checkNonSealed(@NonNull PatternSwitchInfo switchInfo) {
    Objects.requireNonNull(switchInfo, "switchInfo");

    LOGGER.debug("Checking non-sealed exhaustiveness for '{}'",
        switchInfo.selectorTypeName());

    // Check for default case
    if (switchInfo.hasDefaultCase()) {
      return new ExhaustivenessResult(
          true,
          List.of(),
          "Exhaustiveness: default case provides total coverage for non-sealed type '"
              + switchInfo.selectorTypeName() + "'"
      );
    }

    // Check for total type pattern (e.g., case Object o)
    if (hasTotalPattern(switchInfo)) {
      return new ExhaustivenessResult(
          true,
          List.of(),
          "Exhaustiveness: total type pattern provides coverage for non-sealed type '"
              + switchInfo.selectorTypeName() + "'"
      );
    }

    // Not exhaustive
    List<String> missingCases = List.of("default");
    return new ExhaustivenessResult(
        false,
        missingCases,
        "Exhaustiveness: non-sealed type '" + switchInfo.selectorTypeName()
            + "' requires default case or total type pattern"
    );
  }

  /**
   * Collects all subtype names that have a guard-free instanceof pattern case.
   * <p>
   * Type patterns with a guard do NOT count as covering that subtype for exhaustiveness;
   * only unguarded (or {@code when true}) type patterns cover the subtype.
   *
   * @param switchInfo the pattern switch metadata
   * @return set of covered subtype names (guard-free only)
   */
  private Set<String> collectCoveredSubtypes(PatternSwitchInfo switchInfo) {
    Set<String> covered = new HashSet<>();
    for (PatternCaseInfo caseInfo : switchInfo.cases()) {
      // Type patterns without a type name are ignored. Guarded patterns are ignored too, because a
      // guard can fail at run time.
      if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.TYPE_PATTERN
          && caseInfo.patternTypeName() != null
          && isEffectiveForExhaustiveness(caseInfo)) {
        covered.add(caseInfo.patternTypeName());
      }
    }
    return covered;
  }

  /**
   * Returns whether a pattern's guard is effective for exhaustiveness purposes.
   * <p>
   * A guard blocks exhaustiveness unless absent or {@code "true"} (trivially satisfied).
   * Any other expression is treated as not exhaustive-making.
   *
   * @param caseInfo the case to test
   * @return {@code true} if the case is effective for exhaustiveness; {@code false} if guarded
   */
  private boolean isEffectiveForExhaustiveness(PatternCaseInfo caseInfo) {
    if (!caseInfo.hasGuard()) {
      return true;
    }
    // Only the exact text "true" counts. "(true)" or " true" is treated as a real guard that may
    // fail.
    return "true".equals(caseInfo.guardExpression());
  }

  /**
   * Checks if the switch has a total type pattern that covers all possible values.
   * <p>
   * An unnamed pattern ({@code _}) without an effective guard provides total coverage.
   * A TYPE_PATTERN with a guard does NOT provide total coverage; only
   * guard-free patterns (or {@code when true} guards) are effective.
   * A type pattern like {@code case Object o} or one naming the selector type covers all values.
   * A primitive catch-all pattern like {@code case int i} covers all
   * values of the selector when it exhausts the selector type,
   * but ONLY when its guard is absent or {@code when true}.
   *
   * @param switchInfo the pattern switch metadata
   * @return {@code true} if there is an effective total type pattern
   */
  private boolean hasTotalPattern(PatternSwitchInfo switchInfo) {
    String selectorType = switchInfo.selectorTypeName();
    // A new analyzer is built on every call. It is used only for primitive catch-all patterns.
    PrimitivePatternAnalyzer primAnalyzer = new PrimitivePatternAnalyzer();

    for (PatternCaseInfo caseInfo : switchInfo.cases()) {
      // An unguarded unnamed pattern matches every value, so it settles totality before any type
      // is examined.
      if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.UNNAMED_PATTERN
          && isEffectiveForExhaustiveness(caseInfo)) {
        return true;
      }
      if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.TYPE_PATTERN
          && isEffectiveForExhaustiveness(caseInfo)) {
        // Object or selector-type pattern is total
        if (isTotalType(caseInfo.patternTypeName(), selectorType)) {
          return true;
        }
        // Primitive catch-all: a primitive pattern that exhausts the selector type
        if (caseInfo.patternTypeName() != null
            && primAnalyzer.isPrimitivePattern(caseInfo.patternTypeName())
            && primAnalyzer.exhaustsSelector(selectorType, caseInfo.patternTypeName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns whether the given pattern type name covers all values of the selector type.
   *
   * @param patternTypeName the pattern type (may be null)
   * @param selectorType    the selector type name
   * @return true if the pattern is a total type (Object or selector type itself)
   */
  private boolean isTotalType(@Nullable String patternTypeName, String selectorType) {
    if (patternTypeName == null) {
      return false;
    }
    // Both checks compare simple text. "java.lang.Object" does not match "Object", and a selector
    // name written differently from the pattern name counts as not total.
    return "Object".equals(patternTypeName) || patternTypeName.equals(selectorType);
  }

  /**
   * Generates a human-readable verification condition comment for sealed exhaustiveness.
   *
   * @param typeName   the sealed type name
   * @param covered    the set of covered subtypes
   * @param missing    the missing cases
   * @param exhaustive whether all cases are covered
   * @return the VC comment string
   */
  private String generateSealedVcComment(
      String typeName,
      Set<String> covered,
      List<String> missing,
      boolean exhaustive
  ) {
    if (exhaustive) {
      return "Exhaustiveness: sealed type '" + typeName
          + "' is fully covered by " + covered.size() + " case(s)";
    }
    return "Exhaustiveness: sealed type '" + typeName
        + "' is missing case(s): " + String.join(", ", missing);
  }

  /**
   * Generates the SMT VC for sealed exhaustiveness and emits it to the builder.
   * <p>
   * The VC checks whether any permits subtype is NOT covered. If the solver
   * returns {@code sat}, the switch is not exhaustive (there exists a value
   * not handled by any case).
   *
   * @param hierarchy       the sealed hierarchy
   * @param coveredSubtypes the set of covered subtype names
   */
  private void generateSealedVc(SealedHierarchy hierarchy, Set<String> coveredSubtypes) {
    builder.comment("Exhaustiveness VC for sealed type '" + hierarchy.typeName() + "'");

    if (hierarchy.hierarchyKind() == SealedHierarchy.HierarchyKind.SIMPLE) {
      // Build assertion: selector does NOT match any covered subtype
      List<String> testerParts = new ArrayList<>();
      for (PermittedSubtype subtype : hierarchy.permittedSubtypes()) {
        if (coveredSubtypes.contains(subtype.name())) {
          // Each tester uses the mk-<Name> constructor naming scheme, which must match the
          // datatype declared elsewhere for s; otherwise the solver rejects the term.
          testerParts.add("((_ is mk-" + subtype.name() + ") s)");
        }
      }
      // With nothing covered, "(assert true)" leaves s unconstrained, so any value of the datatype
      // is a counterexample and check-sat returns sat.
      if (testerParts.isEmpty()) {
        builder.addRawCommand("(assert true)");
      } else {
        // An or with a single argument is avoided. For example, one covered subtype Circle gives
        // (assert (not ((_ is mk-Circle) s))).
        String coverage = testerParts.size() == 1
            ? testerParts.getFirst()
            : "(or " + String.join(" ", testerParts) + ")";
        builder.addRawCommand("(assert (not " + coverage + "))");
      }
      builder.checkSat();
    } else {
      // For complex hierarchies, check type predicates for covered subtypes
      builder.comment("Complex hierarchy - type predicate negation");
      for (PermittedSubtype subtype : hierarchy.permittedSubtypes()) {
        if (coveredSubtypes.contains(subtype.name())) {
          // Like the SIMPLE branch, this asserts that s_type avoids each covered subtype. sat
          // here shows a value that is unhandled.
          builder.addRawCommand("(assert (not (subtype s_type " + subtype.name() + ")))");
        }
      }
      builder.checkSat();
    }
  }
}
