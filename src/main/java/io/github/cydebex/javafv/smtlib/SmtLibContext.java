package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.DataflowAnalyzer;
import io.github.cydebex.javafv.analyzer.DataflowInfo;
import io.github.cydebex.javafv.analyzer.EffectAnalyzer;
import io.github.cydebex.javafv.analyzer.EffectInfo;
import io.github.cydebex.javafv.analyzer.PostconditionAnalyzer;
import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionAnalyzer;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;
import io.github.cydebex.javafv.analyzer.RangeAnalyzer;
import io.github.cydebex.javafv.analyzer.RangeInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Central context for all analysis and verification information.
 * Maintains state for the entire analysis workflow including:
 * <ul>
 * <li>Current variable scope
 * <li>SSA encoder state
 * <li>Source location mappings
 * <li>Analyzer results
 * </ul>
 *
 * <p>This class integrates all analyzer results and provides
 * a unified interface for code generation.
 *
 * <p>This class is mutable and NOT thread-safe.
 */
public final class SmtLibContext {

  private final AnalysisContext analysisContext;
  private VariableScope currentScope;
  private final SSAEncoder ssaEncoder;

  // Maps AST trees to source locations for traceability
  private final Map<Tree, SourceLocation> sourceLocations;

  // Lazy-initialized analyzers (created on first use)
  private RangeAnalyzer rangeAnalyzer;
  private EffectAnalyzer effectAnalyzer;
  private PreconditionAnalyzer preconditionAnalyzer;
  private PostconditionAnalyzer postconditionAnalyzer;
  private DataflowAnalyzer dataflowAnalyzer;

  /**
   * Private constructor. Use {@link #create(AnalysisContext)} to instantiate.
   *
   * @param analysisContext the analysis context
   */
  private SmtLibContext(@NonNull final AnalysisContext analysisContext) {
    this.analysisContext = Objects.requireNonNull(analysisContext);
    this.currentScope = VariableScope.createRoot();
    this.ssaEncoder = new SSAEncoder();
    this.sourceLocations = new HashMap<>();
  }

  /**
   * Factory method to create a new SmtLibContext.
   *
   * @param ctx the analysis context
   * @return a new SmtLibContext instance
   * @throws NullPointerException if ctx is null
   */
  public static @NonNull SmtLibContext create(@NonNull final AnalysisContext ctx) {
    Objects.requireNonNull(ctx, "ctx must not be null");
    return new SmtLibContext(ctx);
  }

  /**
   * @return the analysis context (never null)
   */
  public @NonNull AnalysisContext getAnalysisContext() {
    return analysisContext;
  }

  /**
   * @return the current variable scope (never null)
   */
  public @NonNull VariableScope getCurrentScope() {
    return currentScope;
  }

  /**
   * Enters a nested scope with the given name.
   *
   * @param name the name of the new scope (e.g., "if-block", "method-body")
   * @return the new current scope (never null)
   * @throws NullPointerException if name is null
   */
  public @NonNull VariableScope enterScope(@NonNull final String name) {
    Objects.requireNonNull(name, "name must not be null");
    // The nested scope replaces the current one. exitScope restores the parent, and SSA state is
    // not touched by either call.
    currentScope = currentScope.enterScope(name);
    return currentScope;
  }

  /**
   * Exits the current scope and returns to the parent scope. Does not remove variables from the
   * SSA encoder.
   *
   * @throws IllegalStateException if already at root scope
   */
  public void exitScope() {
    // The root scope has no parent, so exiting it throws and the current scope is left unchanged.
    Optional<VariableScope> parent = currentScope.getParent();
    if (!parent.isPresent()) {
      throw new IllegalStateException("Cannot exit root scope");
    }
    currentScope = parent.get();
  }

  /**
   * @return the SSA encoder (never null)
   */
  public @NonNull SSAEncoder getSSAEncoder() {
    return ssaEncoder;
  }

  /**
   * Gets range information for the given tree node. Uses the RangeAnalyzer.
   *
   * @param tree the AST node to analyze (never null)
   * @return range information (never null)
   * @throws NullPointerException if tree is null
   */
  public @NonNull RangeInfo getRangeInfo(@NonNull final Tree tree) {
    Objects.requireNonNull(tree, "tree must not be null");
    // Each analyzer is created once per context and reused. Every call runs a new analysis, and
    // results are not cached here.
    if (rangeAnalyzer == null) {
      rangeAnalyzer = new RangeAnalyzer();
    }
    return rangeAnalyzer.analyze(tree, analysisContext);
  }

  /**
   * Gets effect information for the given tree node. Uses the EffectAnalyzer.
   *
   * @param tree the AST node to analyze (never null)
   * @return effect information (never null)
   * @throws NullPointerException if tree is null
   */
  public @NonNull EffectInfo getEffectInfo(@NonNull final Tree tree) {
    Objects.requireNonNull(tree, "tree must not be null");
    if (effectAnalyzer == null) {
      effectAnalyzer = new EffectAnalyzer();
    }
    return effectAnalyzer.analyze(tree, analysisContext);
  }

  /**
   * Gets precondition information for the given method. Uses the PreconditionAnalyzer.
   *
   * @param method the method to analyze (never null)
   * @return precondition information (never null)
   * @throws NullPointerException if method is null
   */
  public @NonNull PreconditionInfo getPreconditionInfo(@NonNull final MethodTree method) {
    Objects.requireNonNull(method, "method must not be null");
    if (preconditionAnalyzer == null) {
      preconditionAnalyzer = new PreconditionAnalyzer();
    }
    return preconditionAnalyzer.analyze(method, analysisContext);
  }

  /**
   * Gets postcondition information for the given method. Uses the PostconditionAnalyzer.
   *
   * @param method the method to analyze (never null)
   * @return postcondition information (never null)
   * @throws NullPointerException if method is null
   */
  public @NonNull PostconditionInfo getPostconditionInfo(@NonNull final MethodTree method) {
    Objects.requireNonNull(method, "method must not be null");
    if (postconditionAnalyzer == null) {
      postconditionAnalyzer = new PostconditionAnalyzer();
    }
    return postconditionAnalyzer.analyze(method, analysisContext);
  }

  /**
   * Gets dataflow information for the given tree node. Uses the DataflowAnalyzer.
   *
   * @param tree the AST node to analyze (never null)
   * @return dataflow information (never null)
   * @throws NullPointerException if tree is null
   */
  public @NonNull DataflowInfo getDataflowInfo(@NonNull final Tree tree) {
    Objects.requireNonNull(tree, "tree must not be null");
    if (dataflowAnalyzer == null) {
      dataflowAnalyzer = new DataflowAnalyzer();
    }
    return dataflowAnalyzer.analyze(tree, analysisContext);
  }

  /**
   * Records a source location for the given AST tree. Used for mapping SMT-LIB formulas back to
   * original source for error reporting.
   *
   * <p>Prefers the position extracted from the AST; the given line and column are used only when
   * extraction fails.
   *
   * @param tree the AST node (never null)
   * @param line the source line number (1-indexed)
   * @param column the source column number (1-indexed)
   * @throws NullPointerException if tree is null
   * @throws IllegalArgumentException if line or column is not positive
   */
  public void recordSourceLocation(@NonNull final Tree tree, final int line, final int column) {
    Objects.requireNonNull(tree, "tree must not be null");
    // This check runs even when the extracted position wins, so invalid fallback values are
    // rejected regardless.
    if (line < 1 || column < 1) {
      throw new IllegalArgumentException("Line and column must be positive");
    }
    // Try to extract real position from AST
    SourceLocation extracted = SourcePositionExtractor.extract(
        tree, analysisContext.getTrees(), analysisContext.getCompilationUnit());

    // If extraction failed, use the provided line/column
    SourceLocation loc = extracted.getLine() != -1
        ? extracted
        : new SourceLocation(line, column, extracted.getFileName());

    // A later record for the same key replaces the earlier location.
    sourceLocations.put(tree, loc);
  }

  /**
   * Gets the source location for the given AST tree.
   *
   * @param tree the AST node (never null)
   * @return the source location if recorded, empty otherwise
   * @throws NullPointerException if tree is null
   */
  public @NonNull Optional<SourceLocation> getSourceLocation(@NonNull final Tree tree) {
    Objects.requireNonNull(tree, "tree must not be null");
    // An empty result means no location was recorded for this tree.
    return Optional.ofNullable(sourceLocations.get(tree));
  }

  /** Represents a source code location for traceability. Immutable value object. */
  public static final class SourceLocation {
    private final int line;
    private final int column;
    private final String fileName;

    /**
     * Creates a new SourceLocation.
     *
     * @param line the line number (1-indexed)
     * @param column the column number (1-indexed)
     * @param fileName the source file name (never null)
     * @throws IllegalArgumentException if line or column is not positive
     */
    public SourceLocation(final int line, final int column, @NonNull final String fileName) {
      // Only positive values are accepted here, so -1 can only come from unknown().
      if (line < 1 || column < 1) {
        throw new IllegalArgumentException("Line and column must be positive");
      }
      this.line = line;
      this.column = column;
      this.fileName = Objects.requireNonNull(fileName);
    }

    /**
     * Factory method for error cases when position cannot be extracted.
     *
     * <p>Returns a SourceLocation with line=-1, column=-1 to indicate
     * unknown/fallback position.
     *
     * @param fileName the source file name (never null)
     * @return a SourceLocation with unknown position
     */
    public static @NonNull SourceLocation unknown(@NonNull final String fileName) {
      // The sentinel has line and column -1, which the public constructor would reject. That is
      // why the private overload is needed.
      return new SourceLocation(-1, -1, fileName, true); // bypass validation for sentinel
    }

    /**
     * Private constructor for unknown() factory method with validation bypass.
     * Only used internally for the unknown() sentinel value; the boolean parameter
     * only distinguishes this overload.
     */
    private SourceLocation(final int line, final int column, @NonNull final String fileName, final boolean sentinel) {
      this.line = line;
      this.column = column;
      this.fileName = Objects.requireNonNull(fileName);
    }

    /** @return the line number (1-indexed, or -1 if unknown) */
    public int getLine() {
      return line;
    }

    /** @return the column number (1-indexed, or -1 if unknown) */
    public int getColumn() {
      return column;
    }

    /** @return the source file name (never null) */
    public @NonNull String getFileName() {
      return fileName;
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof SourceLocation)) {
        return false;
      }
      final SourceLocation other = (SourceLocation) obj;
      // The sentinel compares equal to another unknown location for the same file, because both
      // use -1 for line and column.
      return line == other.line && column == other.column && fileName.equals(other.fileName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(line, column, fileName);
    }

    @Override
    public String toString() {
      return fileName + ":" + line + ":" + column;
    }
  }
}
