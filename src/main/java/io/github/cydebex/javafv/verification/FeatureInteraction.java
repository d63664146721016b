package io.github.cydebex.javafv.verification;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a detected interaction between two or more Java language features.
 *
 * <p>Feature interactions occur when multiple Java language features are
 * used together in a way that affects verification. For example, using
 * generic lambdas that capture array parameters involves Generics, Functional,
 * and Arrays phases working together.</p>
 *
 * <p><b>Design principles applied:</b></p>
 * <ul>
 *   <li><b>SOLID - SRP</b>: Single responsibility of representing an interaction</li>
 *   <li><b>Immutable</b>: Record with defensive copying</li>
 *   <li><b>Factory Method</b>: Static factory method for two-feature interactions</li>
 *   <li><b>Fail-Fast</b>: Validates at 2+ features at construction time</li>
 * </ul>
 *
 * <p><b>Performance characteristics:</b></p>
 * <ul>
 *   <li><b>Time complexity:</b> O(n) for features list with defensive copy via List.copyOf()</li>
 *   <li><b>Space complexity:</b> O(n) for storing feature names (immutable)</li>
 * </ul>
 *
 * @param features the list of feature names involved in this interaction (minimum 2)
 * @param description human-readable description of the interaction
 * @param severity the severity/impact level of the interaction
 * @param verificationNote explanation of how verification handles this interaction
 * @requires features.size() >= 2
 * @ensures immutability of all fields guaranteed by record semantics
 * @ensures defensive copying of features list via List.copyOf()
 * @see InteractionSeverity
 * @see PhaseResult
 */
public record FeatureInteraction(
    @NonNull List<String> features,
    @NonNull String description,
    @NonNull InteractionSeverity severity,
    @NonNull String verificationNote) {

  /**
   * Compact canonical constructor with validation and defensive copying.
   * Ensures all fields are non-null and the features list has at least two elements.
   *
   * @param features the list of feature names (must have at least 2 elements)
   * @param description the interaction description (must not be null)
   * @param severity the interaction severity (must not be null)
   * @param verificationNote the verification note (must not be null)
   * @throws NullPointerException if any parameter is null
   * @throws IllegalArgumentException if features has fewer than 2 elements
   * @ensures defensive copying via List.copyOf() creates immutable list
   */
  public FeatureInteraction {
    // Null checks run before the size test, so a null list fails with NullPointerException and not
    // on the size call.
    Objects.requireNonNull(features, "features must not be null");
    Objects.requireNonNull(description, "description must not be null");
    Objects.requireNonNull(severity, "severity must not be null");
    Objects.requireNonNull(verificationNote, "verificationNote must not be null");
    // At least two features are required; one or none throws here, so feature1() and feature2()
    // can always index 0 and 1 safely.
    if (features.size() < 2) {
      throw new IllegalArgumentException(
          "features must have at least 2 elements for an interaction");
    }
    // List.copyOf runs after validation and yields an unmodifiable list, so later changes to the
    // caller's list are not seen; it also throws on any null element.
    features = List.copyOf(features);
  }

  /**
   * Create a feature interaction between exactly two features.
   *
   * <p>This is a convenience factory method for common two-feature interactions.</p>
   *
   * @param feature1 the first feature name
   * @param feature2 the second feature name
   * @param description a description of the interaction
   * @param severity the severity of the interaction
   * @param verificationNote how verification handles this interaction
   * @return a new FeatureInteraction instance
   * @throws NullPointerException if any parameter is null
   */
  public static @NonNull FeatureInteraction of(
      @NonNull String feature1,
      @NonNull String feature2,
      @NonNull String description,
      @NonNull InteractionSeverity severity,
      @NonNull String verificationNote) {
    // These checks give named messages; without them List.of would still throw, but with no
    // message saying which feature was null.
    Objects.requireNonNull(feature1, "feature1 must not be null");
    Objects.requireNonNull(feature2, "feature2 must not be null");
    return new FeatureInteraction(
        List.of(feature1, feature2), description, severity, verificationNote);
  }

  /**
   * Get the first feature name in this interaction.
   *
   * <p>For two-feature interactions, returns features.get(0).</p>
   *
   * @return the first feature name
   */
  public @NonNull String feature1() {
    // Returns index 0 even when there are more than two features, so for three or more this is
    // only the first of them.
    return features.get(0);
  }

  /**
   * Get the second feature name in this interaction.
   *
   * <p>For two-feature interactions, returns features.get(1).</p>
   *
   * @return the second feature name
   */
  public @NonNull String feature2() {
    // Index 1 always exists because the constructor rejects lists shorter than two.
    return features.get(1);
  }

  /**
   * Get the number of features involved in this interaction.
   *
   * @return the feature count (always at least 2)
   */
  public int featureCount() {
    return features.size();
  }

  /**
   * Check if this interaction involves a particular feature.
   *
   * @param featureName the feature to check for
   * @return true if the feature is involved in this interaction
   * @throws NullPointerException if featureName is null
   */
  public boolean involves(@NonNull String featureName) {
    Objects.requireNonNull(featureName, "featureName must not be null");
    // The match is exact and case sensitive; "generics" does not match "Generics".
    return features.contains(featureName);
  }

  /**
   * Get a formatted string of all features involved in this interaction.
   *
   * <p>Format: "Feature1 + Feature2 + ..."</p>
   *
   * @return the formatted features string
   */
  public @NonNull String featuresDisplay() {
    // Example: features ["Functional", "ControlFlow", "Arrays"] give "Functional + ControlFlow +
    // Arrays".
    return String.join(" + ", features);
  }

  /**
   * Convert this interaction to a Warning for reporting.
   *
   * @param location the source location of the interaction
   * @return a Warning representing this interaction
   * @throws NullPointerException if location is null
   */
  public @NonNull Warning toWarning(@NonNull SourceLocation location) {
    Objects.requireNonNull(location, "location must not be null");

    // This switch has no default branch, so adding an InteractionSeverity constant stops it
    // compiling until a mapping is added here.
    Severity warningSeverity = switch (severity) {
      // Only HANDLED drops to INFO; both WARNING and COMPLEXITY become Severity.WARNING.
      case HANDLED -> Severity.INFO;
      case WARNING -> Severity.WARNING;
      case COMPLEXITY -> Severity.WARNING;
    };

    // Example: "[Generics + Arrays] WARNING: Generic array creation. Type erasure ..." with the
    // note after the period.
    String message = String.format("[%s] %s: %s. %s",
        featuresDisplay(),
        severity.name(),
        description,
        verificationNote);

    // "FeatureInteraction" is passed as the fourth argument, so every warning built here carries
    // the same value.
    return Warning.of(warningSeverity, message, location, "FeatureInteraction");
  }

  /**
   * Get a human-readable description of this interaction.
   *
   * @return formatted description string with all components
   */
  public @NonNull String describe() {
    // The order differs from toWarning: the severity comes after the description, in parentheses.
    return String.format("[%s] %s (%s): %s",
        featuresDisplay(),
        description,
        severity.name(),
        verificationNote);
  }

  /**
   * String representation for debugging.
   *
   * @return the description as returned by {@link #describe()}
   */
  @Override
  public String toString() {
    return describe();
  }
}
