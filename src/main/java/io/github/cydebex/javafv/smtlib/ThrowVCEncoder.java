package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes throw statements in SMT-LIB2 for use in Verification Conditions (VCs).
 *
 * <p>This encoder implements:
 *
 * <ul>
 *   <li><b>EXC-01</b>: Undeclared exception throws emit [javafv/EXC-01] diagnostics
 *   <li><b>EXC-02</b>: Checked exception (declared) emits preservation + propagation axioms
 *   <li><b>EXC-03</b>: Unchecked throws (RuntimeException, Error) emit no SMT assertion
 *   <li><b>EXC-04</b>: {@code throw null} guard emits VC failure + diagnostic
 * </ul>
 *
 * <p>Stateless — no internal mutable state; all interaction from {@link #encodeThrow} parameters.
 *
 * Parameter-based state (not instance fields) prevents cross-invocation pollution.
 */
public final class ThrowVCEncoder {

  /**
   * Unchecked exception types (RuntimeException, Error, and their subclasses by simple name).
   *
   * <p>Types not present in this set AND not declared via @throws are treated as implicitly checked,
   * so the unchecked-exemption guard (EXC-03) does not accidentally exempt them.
   */
  private static final Set<String> UNCHECKED_TYPES =
    Set.of(
      // RuntimeException, Error and RuntimeException subclasses (JLS §11.1.1)
      "RuntimeException",
      "Error",
      "NullPointerException",
      "IllegalArgumentException",
      "IllegalStateException",
      "IndexOutOfBoundsException",
      "ArrayIndexOutOfBoundsException",
      "StringIndexOutOfBoundsException",
      "ArithmeticException",
      "ClassCastException",
      "UnsupportedOperationException",
      // Error subclasses (JLS §11.1.1)
      "StackOverflowError",
      "OutOfMemoryError",
      "AssertionError",
      "NumberFormatException", // IllegalArgumentException subclass
      "ConcurrentModificationException", // RuntimeException subclass
      "NoSuchElementException" // RuntimeException subclass
    );

  // =========================================================================
  // Fields
  // =========================================================================

  private final @NonNull CheckedExceptionEncoder checkedExceptionEncoder;
  private final @NonNull SmtLibBuilder builder;

  // =========================================================================
  // Constructor
  // =========================================================================

  /**
   * Constructs a new ThrowVCEncoder.
   *
   * @param checkedExceptionEncoder encoder for checked-exception seed + propagation axioms (delegated to
   *                                for EXC-02)
   * @param builder                 SMT-LIB2 builder for adding VC assertions; never null
   */
  public ThrowVCEncoder(
    @NonNull final CheckedExceptionEncoder checkedExceptionEncoder,
    @NonNull final SmtLibBuilder builder) {
    this.checkedExceptionEncoder =
      Objects.requireNonNull(
        checkedExceptionEncoder,
        "checkedExceptionEncoder must not be null"
      );
    this.builder =
      Objects.requireNonNull(builder, "builder must not be null");
  }

  // =========================================================================
  // Public API
  // =========================================================================

  /**
   * Encodes a throw statement in SMT-LIB2 and returns any diagnostics.
   *
   * <p>Every throw first emits the EXC-04 throw-null guard assertion. Then, by throw kind:
   *
   * <ul>
   *   <li><b>throw null</b> (EXC-04): emits diagnostic [javafv/EXC-04]; syntactic check
   *   <li><b>unchecked (RuntimeException/Error)</b> (EXC-03): exempt — no SMT VC
   *   <li><b>checked + declared</b> (EXC-02): delegates to {@link CheckedExceptionEncoder#encode} to
   *       emit seed + propagation axioms; no diagnostic
   *   <li><b>checked + undeclared</b> (EXC-01): emits [javafv/EXC-01] diagnostic
   * </ul>
   *
   * @param throwTree         the throw statement AST node; must not be null
   * @param declaredThrows    throws clause of the enclosing method as simple names like {@code "IOException"};
   *                          may be empty but never null
   * @param pathCondition     SMT-LIB2 path condition expression; must not be null
   * @param catchParamTypes   mapping of in-scope catch-parameter names to their exception types;
   *                          may be empty but never null — used to resolve IDENTIFIER throw operands
   * @return list of diagnostics (empty = no error); never null
   */
  public @NonNull List<AnalysisDiagnostic> encodeThrow(
    @NonNull final ThrowTree throwTree,
    @NonNull final Set<String> declaredThrows,
    @NonNull final String pathCondition,
    @NonNull final Map<String, String> catchParamTypes) {
    // All four arguments are checked before anything is written to the builder, so a null argument
    // leaves the SMT output untouched.
    Objects.requireNonNull(throwTree, "throwTree must not be null");
    Objects.requireNonNull(declaredThrows, "declaredThrows must not be null");
    Objects.requireNonNull(pathCondition, "pathCondition must not be null");
    Objects.requireNonNull(catchParamTypes, "catchParamTypes must not be null");

    final ExpressionTree expr = throwTree.getExpression();

    // Parameter-based state: thrownType recomputed per invocation; never stored in instance field.

    // -----------------------------------------------------------------------
    // EXC-04: throw null — always NPE, no axioms needed
    // -----------------------------------------------------------------------
    builder.addRawCommand("; EXC-04 guard: throw-null check");
    // Emitted before the null-literal check. Every call, whatever the throw kind, adds this
    // comment and assertion to the builder, including calls that return early below.
    builder.addRawCommand("(assert (not (= thrown_expr_0 0)))");

    // A null literal returns right after the guard. Type resolution, the unchecked exemption and
    // the declared-throws check are never reached for it.
    if (expr.getKind() == Tree.Kind.NULL_LITERAL) {
      // Emit diagnostic for null throw — JLS §14.18 mandates NullPointerException
      final AnalysisDiagnostic diagnostic = AnalysisDiagnostic
        .builder(
          AnalysisDiagnostic.Severity.ERROR,
          "[javafv/EXC-04] throw null — NullPointerException per JLS §14.18"
        )
        .nodeKind(Tree.Kind.THROW)
        .build();

      return List.of(diagnostic);
    }

    // -----------------------------------------------------------------------
    // Resolve the thrown type from the expression
    // -----------------------------------------------------------------------
    final String thrownTypeName = extractThrownTypeName(expr, catchParamTypes);

    // -----------------------------------------------------------------------
    // EXC-03: unchecked exemption — RuntimeException / Error subtree
    // -----------------------------------------------------------------------
    if (isUnchecked(thrownTypeName)) {
      // No SMT assertions for unchecked — JLS §11.1.1 mandates they
      // need not be declared.
      return List.of();
    }

    // -----------------------------------------------------------------------
    // Check if the thrown type is declared in the throws clause
    // -----------------------------------------------------------------------
    // Match by full name or simple name (e.g. "IOException" matches "java.io.IOException")
    final boolean isDeclared = declaredThrows
      .stream()
      .anyMatch(d -> {
        // Both sides are compared in simple-name form and also raw. "java.io.IOException" in the
        // throws clause matches a thrown "IOException", and a bare declared name matches directly.
        // A declared Exception or Throwable covers every checked exception type.
        final String dSimple = simpleName(d);
        return dSimple.equals(thrownTypeName) || d.equals(thrownTypeName)
          || dSimple.equals("Exception") || dSimple.equals("Throwable");
      });

    // Only declared checked throws reach the checked-exception encoder. An undeclared one gets a
    // diagnostic and adds no axioms.
    if (isDeclared) {
      // -----------------------------------------------------------------------
      // EXC-02: declared checked exception — emit seed + propagation axioms
      // -----------------------------------------------------------------------
      final var assertions = checkedExceptionEncoder.encode(thrownTypeName, pathCondition);
      // Assertions are added in the order the encoder returns them, as raw commands, with no extra
      // wrapping.
      for (final String assertion : assertions) {
        builder.addRawCommand(assertion);
      }
      // no diagnostic for declared throws
      return List.of();
    }

    // -----------------------------------------------------------------------
    // EXC-01: undeclared checked exception — emit [javafv/EXC-01] diagnostic
    // -----------------------------------------------------------------------
    final AnalysisDiagnostic diagnostic = AnalysisDiagnostic
      .builder(
        AnalysisDiagnostic.Severity.ERROR,
        "[javafv/EXC-01] Throw of " + thrownTypeName + " not declared in throws clause"
      )
      .nodeKind(Tree.Kind.THROW)
      .build();

    return List.of(diagnostic);
  }

  // =========================================================================
  // Private helpers
  // =========================================================================

  /**
   * Extracts the canonical (simple) type name from the throw expression.
   *
   * <p>Handles:
   *
   * <ul>
   *   <li>{@code NewClassTree}: {@code throw new IOException(...)} → {@code "IOException"}
   *   <li>{@code IdentifierTree} with resolved catch-param type: {@code throw e} (where
   *       {@code e} is {@code catch (IOException e)}) → resolved type name
   *   <li>{@code IdentifierTree} with unresolved type: {@code throw e} (generic catch-var) →
   *       variable name itself as fallback
   * </ul>
   *
   * <p>When {@code catchParamTypes} contains an entry for the identifier name, returns the
   * registered exception type (e.g. {@code "IOException"}) instead of the variable name, so that
   * rethrows such as {@code catch (IOException e) { throw e; }} are checked against the declared
   * throws clause and unchecked rethrows are exempted.
   *
   * @param expr the throw expression AST node; must not be null
   * @param catchParamTypes catch-parameter variable name → exception type name (never null)
   * @return simple type name or variable name; never null
   */
  private static @NonNull String extractThrownTypeName(
    @NonNull final ExpressionTree expr,
    @NonNull final Map<String, String> catchParamTypes) {
    // For new X(...), the class identifier is used, not the argument list. "new
    // java.io.IOException(msg)" yields "IOException".
    if (expr instanceof NewClassTree nct) {
      // Use the type identifier as the canonical type name
      return simpleName(nct.getIdentifier().toString());
    }

    // For `throw e` where `e` is a catch parameter with a known type, return that type so
    // isUnchecked() can exempt RuntimeException/Error rethrows and declaredThrows can gate
    // checked rethrows.
    if (expr.getKind() == Tree.Kind.IDENTIFIER) {
      final String paramName = expr.toString();
      // A catch parameter resolves to its declared type. That is why "catch (IllegalStateException
      // e) { throw e; }" is exempt as unchecked rather than reported under the name "e".
      final String resolvedType = catchParamTypes.get(paramName);
      if (resolvedType != null) {
        return simpleName(resolvedType);
      }
      // Unresolved identifier: fallback to variable name (conservative — may produce EXC-01
      // diagnostic for undeclared generic exceptions).
      return paramName;
    }

    // Fallback: use the expression's string representation
    return simpleName(expr.toString());
  }

  /**
   * Returns whether the given simple type name is a known unchecked exception type.
   *
   * @param simpleTypeName the simple class name (no package prefix); never null
   * @return {@code true} if the type is in the unchecked set; {@code false} otherwise
   */
  private static boolean isUnchecked(@NonNull final String simpleTypeName) {
    // Matching is by exact simple name only. A subclass not listed here, for example a custom
    // RuntimeException subclass, is treated as checked.
    return UNCHECKED_TYPES.contains(simpleTypeName);
  }

  /**
   * Strips any package prefix or constructor-arg suffix from a qualified/constructor type name.
   *
   * <ul>
   *   <li>{@code "java.io.IOException"} → {@code "IOException"}
   *   <li>{@code "IOException(args)"} → {@code "IOException"} (strips constructor call suffix)
   *   <li>{@code "NullPointerException"} → {@code "NullPointerException"} (unchanged)
   * </ul>
   *
   * @param fullName qualified or simple type name; never null
   * @return simple type name with no package prefix and no constructor arguments; never null
   */
  private static @NonNull String simpleName(@NonNull final String fullName) {
    // Strip constructor call suffix (args) if present
    String stripped = fullName;
    // The parenthesis is cut before the dot search, so dots inside constructor arguments cannot be
    // mistaken for a package separator. "a.B(x.y)" becomes "B", not "y)".
    final int parenIdx = stripped.indexOf('(');
    if (parenIdx >= 0) {
      stripped = stripped.substring(0, parenIdx).trim();
    }
    // Strip package prefix
    final int dotIdx = stripped.lastIndexOf('.');
    // A trailing dot gives an empty string. A name without dots is returned unchanged.
    return dotIdx >= 0 ? stripped.substring(dotIdx + 1) : stripped;
  }
}
