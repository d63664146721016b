/*
 * Recognizes a for loop that counts from literal 0 while below some `.length` and directly
 * contains a for loop that also counts from 0 and reads a two-level array element, then emits ACSL
 * loop annotations for it. match runs these shape checks in order and returns 0.0 at the first
 * failure, otherwise the score from calculateConfidence. generateInvariants repeats none of the
 * shape checks and falls back to default names when the parts it reads are missing, so it is meant
 * for loops that match scored above zero. It builds bounds invariants, a nested-sum invariant when
 * the inner body accumulates with +=, an assigns clause from EffectAnalyzer and a variant. Each
 * scanner is created per call, so no state is shared between calls.
 */
package io.github.cydebex.javafv.pattern;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.EffectAnalyzer;
import io.github.cydebex.javafv.analyzer.EffectInfo;
import io.github.cydebex.javafv.analyzer.RangeAnalyzer;
import io.github.cydebex.javafv.analyzer.RangeInfo;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NestedLoopPattern implements LoopPattern {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(NestedLoopPattern.class);
  
  @Override
  public @NonNull String name() {
    return "NestedLoopPattern";
  }
  
  @Override
  public double match(@NonNull Tree loop, @NonNull AnalysisContext context) {
    Objects.requireNonNull(loop, "loop must not be null");
    Objects.requireNonNull(context, "context must not be null");
    
    // Must be a ForLoopTree
    if (!(loop instanceof ForLoopTree)) {
      // While, do and enhanced-for loops are never matched.
      return 0.0;
    }
    
    ForLoopTree outerLoop = (ForLoopTree) loop;
    
    // Check outer loop has simple counter
    if (!hasSimpleCounter(outerLoop)) {
      LOGGER.debug("Outer loop has no simple counter");
      return 0.0;
    }
    
    // Check for array bounds
    if (!hasArrayBoundsCondition(outerLoop)) {
      LOGGER.debug("Outer loop has no array bounds condition");
      return 0.0;
    }
    
    // Check for inner loop
    ForLoopTree innerLoop = extractInnerLoop(outerLoop);
    // Only a for statement placed directly in the outer body counts; one wrapped in an if or an
    // inner block is not found.
    if (innerLoop == null) {
      LOGGER.debug("No inner loop found");
      return 0.0;
    }
    
    // Check inner loop has simple counter
    if (!hasSimpleCounter(innerLoop)) {
      LOGGER.debug("Inner loop has no simple counter");
      return 0.0;
    }
    
    // Check for 2D array access
    if (!has2DArrayAccess(innerLoop)) {
      LOGGER.debug("No 2D array access found in inner loop");
      return 0.0;
    }
    
    // Calculate confidence
    return calculateConfidence(outerLoop, innerLoop, context);
  }
  
  @Override
  public @NonNull PatternMatch generateInvariants(@NonNull Tree loop, @NonNull AnalysisContext context) {
    Objects.requireNonNull(loop, "loop must not be null");
    Objects.requireNonNull(context, "context must not be null");
    
    // A loop that is not a ForLoopTree throws ClassCastException here, since match's type test is
    // not repeated.
    ForLoopTree outerLoop = (ForLoopTree) loop;
    ForLoopTree innerLoop = extractInnerLoop(outerLoop);
    
    if (innerLoop == null) {
      return PatternMatch.builder(name())
          .confidence(0.0)
          .explanation("Not a nested loop pattern")
          .build();
    }
    
    // For a non-declaring initializer these fall back to "i", and the array name falls back to
    // "matrix".
    String outerVar = extractCounterVariable(outerLoop);
    String innerVar = extractCounterVariable(innerLoop);
    String arrayVar = extractArrayVariable(outerLoop);
    // Same score match would end with, but computed without its gating checks.
    double confidence = calculateConfidence(outerLoop, innerLoop, context);
    
    PatternMatch.Builder builder = PatternMatch.builder(name())
        .confidence(confidence)
        .explanation("Nested loop pattern operating on 2D array");
    
    // Use RangeAnalyzer for outer loop
    RangeAnalyzer rangeAnalyzer = new RangeAnalyzer();
    RangeInfo outerRangeInfo = rangeAnalyzer.analyze(outerLoop, context);
    generateLoopBoundsInvariant(builder, outerVar, arrayVar, outerRangeInfo, true);
    
    // Use RangeAnalyzer for inner loop
    RangeInfo innerRangeInfo = rangeAnalyzer.analyze(innerLoop, context);
    generateInnerLoopBoundsInvariant(builder, innerVar, arrayVar, outerVar, innerRangeInfo);
    
    // Check for accumulation pattern in inner loop
    if (hasAccumulationPattern(innerLoop) && !isTriangularPattern(innerLoop, outerLoop)) {
      // A triangular inner loop skips this, because the sum formula assumes every finished row was
      // summed over its full length.
      String accumulatorVar = extractAccumulatorVariable(innerLoop);
      if (accumulatorVar != null) {
        generateNestedAccumulationInvariant(builder, outerVar, innerVar, arrayVar, accumulatorVar);
      }
    }
    
    // Use EffectAnalyzer for assigns clause
    EffectAnalyzer effectAnalyzer = new EffectAnalyzer();
    EffectInfo outerEffects = effectAnalyzer.analyze(outerLoop, context);
    String assignsClause = outerEffects.toACSLAssignsClause();
    // The Java literal is `\nothing`, the ACSL keyword for assigning no locations, so no clause is
    // emitted in that case.
    if (!assignsClause.equals("\\nothing")) {
      builder.addInvariant(String.format("loop assigns %s;", assignsClause));
    }
    
    // Additional variant
    builder.addInvariant(String.format("loop variant %s.length - %s;", arrayVar, outerVar));
    
    // Annotations were added in this order: outer bounds, inner bounds, optional accumulation,
    // optional assigns, then the variant, e.g. `loop variant m.length - i;` for counter i over
    // array m.
    return builder.build();
  }
  
  /**
   * Only the first initializer is examined, and it must declare the variable: `i = 0` on an
   * existing variable returns false.
   */
  private boolean hasSimpleCounter(@NonNull ForLoopTree loop) {
    if (!loop.getInitializer().isEmpty()) {
      Tree init = loop.getInitializer().get(0);
      if (init instanceof VariableTree) {
        var var = (VariableTree) init;
        if (var.getInitializer() != null) {
          if (var.getInitializer() instanceof LiteralTree) {
            var lit = (LiteralTree) var.getInitializer();
            // A literal's value is boxed by its type, so `0L` (a Long) or `'\0'` (a Character)
            // fails, and `int i = 1` fails too.
            return Integer.valueOf(0).equals(lit.getValue());
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Only `<` is accepted, so `i <= m.length - 1` or `i < n` are rejected; the left operand is not
   * checked to be the counter.
   */
  private boolean hasArrayBoundsCondition(@NonNull ForLoopTree loop) {
    var condition = loop.getCondition();
    if (condition instanceof BinaryTree) {
      var binary = (BinaryTree) condition;
      if (binary.getKind() == Tree.Kind.LESS_THAN) {
        var right = binary.getRightOperand();
        return isArrayLengthAccess(right);
      }
    }
    return false;
  }
  
  private boolean isArrayLengthAccess(@NonNull Tree expr) {
    if (expr instanceof MemberSelectTree) {
      var member = (MemberSelectTree) expr;
      // The test is by member name alone, so any field called length on any expression qualifies.
      return member.getIdentifier().toString().equals("length");
    }
    return false;
  }
  
  private ForLoopTree extractInnerLoop(@NonNull ForLoopTree outerLoop) {
    Tree body = outerLoop.getStatement();
    
    if (body instanceof BlockTree) {
      var block = (BlockTree) body;
      // Returns the first for statement in the block; later ones are ignored.
      for (var stmt : block.getStatements()) {
        if (stmt instanceof ForLoopTree) {
          return (ForLoopTree) stmt;
        }
      }
    } else if (body instanceof ForLoopTree) {
      return (ForLoopTree) body;
    }
    
    return null;
  }
  
  private boolean has2DArrayAccess(@NonNull ForLoopTree loop) {
    Tree body = loop.getStatement();
    TwoDArrayAccessScanner scanner = new TwoDArrayAccessScanner();
    scanner.scan(body, null);
    return scanner.found2DAccess;
  }
  
  /**
   * Any element access whose array is itself an element access, such as `m[x][y]` with any index
   * expressions, sets the flag, including deeper accesses like `m[a][b][c]`.
   */
  private static class TwoDArrayAccessScanner extends TreeScanner<Void, Void> {
    boolean found2DAccess = false;
    
    @Override
    public Void visitArrayAccess(ArrayAccessTree node, Void unused) {
      // Check for matrix[i][j] pattern
      if (node.getExpression() instanceof ArrayAccessTree) {
        found2DAccess = true;
      }
      // Scanning goes on into child nodes; once set, the flag stays true.
      return super.visitArrayAccess(node, unused);
    }
  }
  
  /**
   * The first matching case wins, so an inner body with an if and a triangular bound scores 0.9,
   * not 0.8.
   */
  private double calculateConfidence(@NonNull ForLoopTree outerLoop, @NonNull ForLoopTree innerLoop, @NonNull AnalysisContext context) {
    // Special cases reduce confidence
    if (hasConditionalInBody(innerLoop)) {
      return 0.9;
    }
    
    if (isTriangularPattern(innerLoop, outerLoop)) {
      return 0.8;
    }
    
    if (hasComplexStructure(innerLoop)) {
      return 0.7;
    }
    
    return 1.0;
  }
  
  private boolean hasConditionalInBody(@NonNull ForLoopTree loop) {
    Tree body = loop.getStatement();
    ConditionalScanner scanner = new ConditionalScanner();
    scanner.scan(body, null);
    return scanner.foundConditional;
  }
  
  /**
   * Only if statements count; a `?:` expression or switch leaves the flag false.
   */
  private static class ConditionalScanner extends TreeScanner<Void, Void> {
    boolean foundConditional = false;
    
    @Override
    public Void visitIf(IfTree node, Void unused) {
      foundConditional = true;
      return super.visitIf(node, unused);
    }
  }
  
  /**
   * Detects only `j < i` where the right operand is a bare name equal to the outer counter; `j <=
   * i` or `j < i + 1` are not recognized.
   */
  private boolean isTriangularPattern(@NonNull ForLoopTree innerLoop, @NonNull ForLoopTree outerLoop) {
    // Check if inner loop condition references outer loop variable
    var condition = innerLoop.getCondition();
    if (condition instanceof BinaryTree) {
      var binary = (BinaryTree) condition;
      if (binary.getKind() == Tree.Kind.LESS_THAN) {
        // If the outer loop declares no counter this is the fallback "i", so an inner `j < i`
        // would still read as triangular.
        String outerVar = extractCounterVariable(outerLoop);
        var right = binary.getRightOperand();
        if (right instanceof IdentifierTree) {
          String rightName = ((IdentifierTree) right).getName().toString();
          return rightName.equals(outerVar);
        }
      }
    }
    return false;
  }
  
  /**
   * A block with three or more statements is complex; a single-statement body never is.
   */
  private boolean hasComplexStructure(@NonNull ForLoopTree loop) {
    Tree body = loop.getStatement();
    if (body instanceof BlockTree) {
      var block = (BlockTree) body;
      return block.getStatements().size() > 2;
    }
    return false;
  }
  
  private void generateLoopBoundsInvariant(PatternMatch.Builder builder, 
      @NonNull String counterVar, @NonNull String arrayVar, 
      @NonNull RangeInfo rangeInfo, boolean isOuter) {
    // The upper bound is inclusive because the counter equals the length when the final condition
    // check fails, e.g. `loop invariant 0 <= i <= m.length;`.
    builder.addInvariant(
        String.format("loop invariant 0 <= %s <= %s.length;", 
            counterVar, arrayVar));
  }
  
  private void generateInnerLoopBoundsInvariant(PatternMatch.Builder builder, 
      @NonNull String innerVar, @NonNull String arrayVar, @NonNull String outerVar, 
      @NonNull RangeInfo rangeInfo) {
    // The inner bound uses the row selected by the outer counter, e.g. `loop invariant 0 <= j <=
    // m[i].length;`.
    builder.addInvariant(
        String.format("loop invariant 0 <= %s <= %s[%s].length;", 
            innerVar, arrayVar, outerVar));
  }
  
  private void generateNestedAccumulationInvariant(PatternMatch.Builder builder, 
      @NonNull String outerVar, @NonNull String innerVar, @NonNull String arrayVar, 
      @NonNull String accumulatorVar) {
    // With outer i, inner j, array m and accumulator s this yields `s == \sum(0, i-1, \lambda
    // integer k; \sum(0, m[k].length-1, \lambda integer l; m[k][l])) + \sum(0, j-1, \lambda
    // integer l; m[i][l])`: all earlier rows plus the current row's first j elements.
    String invariant = String.format(
        "loop invariant %s == " +
        "\\sum(0, %s-1, \\lambda integer k; \\sum(0, %s[k].length-1, " +
        "\\lambda integer l; %s[k][l])) + " +
        "\\sum(0, %s-1, \\lambda integer l; %s[%s][l]);",
        accumulatorVar, outerVar, arrayVar, arrayVar, 
        innerVar, arrayVar, outerVar);
    builder.addInvariant(invariant);
  }
  
  /**
   * Only statements directly in the inner body are checked; a += nested in an if or inner block is
   * missed.
   */
  private boolean hasAccumulationPattern(@NonNull ForLoopTree loop) {
    Tree body = loop.getStatement();
    
    if (body instanceof BlockTree) {
      var block = (BlockTree) body;
      for (var stmt : block.getStatements()) {
        if (isAccumulatorUpdate(stmt)) {
          return true;
        }
      }
    } else {
      // A non-block body is a single statement and is tested on its own.
      return isAccumulatorUpdate(body);
    }
    
    return false;
  }
  
  private boolean isAccumulatorUpdate(@NonNull Tree tree) {
    if (tree instanceof ExpressionStatementTree) {
      var exprStmt = (ExpressionStatementTree) tree;
      var expr = exprStmt.getExpression();
      if (expr instanceof CompoundAssignmentTree) {
        var compound = (CompoundAssignmentTree) expr;
        // Any += qualifies, whatever its target or type, so `m[i][j] += 1` or string concatenation
        // also count.
        return compound.getKind() == Tree.Kind.PLUS_ASSIGNMENT;
      }
    }
    return false;
  }
  
  /**
   * Takes the first += assignment whose target is a plain name; an array element or field
   * target is skipped, and null is returned when no name is found.
   */
  private String extractAccumulatorVariable(@NonNull ForLoopTree loop) {
    Tree body = loop.getStatement();
    
    if (body instanceof BlockTree) {
      var block = (BlockTree) body;
      for (var stmt : block.getStatements()) {
        String varName = extractAccumulatorFromStatement(stmt);
        if (varName != null) {
          return varName;
        }
      }
    } else {
      return extractAccumulatorFromStatement(body);
    }
    
    return null;
  }
  
  private String extractAccumulatorFromStatement(@NonNull Tree tree) {
    if (tree instanceof ExpressionStatementTree) {
      var exprStmt = (ExpressionStatementTree) tree;
      var expr = exprStmt.getExpression();
      if (expr instanceof CompoundAssignmentTree) {
        var compound = (CompoundAssignmentTree) expr;
        var variable = compound.getVariable();
        // Only += is accepted here, matching the statement that made hasAccumulationPattern true.
        if (compound.getKind() == Tree.Kind.PLUS_ASSIGNMENT && variable instanceof IdentifierTree) {
          return ((IdentifierTree) variable).getName().toString();
        }
      }
    }
    return null;
  }
  
  private @NonNull String extractCounterVariable(@NonNull ForLoopTree loop) {
    if (!loop.getInitializer().isEmpty()) {
      var init = loop.getInitializer().get(0);
      if (init instanceof VariableTree) {
        return ((VariableTree) init).getName().toString();
      }
    }
    // Returned when there is no initializer or the first one is not a declaration.
    return "i";
  }
  
  private @NonNull String extractArrayVariable(@NonNull ForLoopTree loop) {
    var condition = loop.getCondition();
    if (condition instanceof BinaryTree) {
      var binary = (BinaryTree) condition;
      // The operator is not checked here, unlike hasArrayBoundsCondition.
      var right = binary.getRightOperand();
      String arrayName = extractArrayNameFromLengthAccess(right);
      if (arrayName != null) {
        return arrayName;
      }
    }
    // Returned when the right operand is not a recognized `.length` access.
    return "matrix";
  }
  
  /**
   * `m.length` and `m[0].length` both give "m", the index being dropped; `this.m.length` gives
   * null because its target is a member select.
   */
  private String extractArrayNameFromLengthAccess(@NonNull Tree expr) {
    if (expr instanceof MemberSelectTree) {
      var member = (MemberSelectTree) expr;
      if (member.getIdentifier().toString().equals("length")) {
        var arrayExpr = member.getExpression();
        if (arrayExpr instanceof IdentifierTree) {
          return ((IdentifierTree) arrayExpr).getName().toString();
        } else if (arrayExpr instanceof ArrayAccessTree) {
          var arrayAccess = (ArrayAccessTree) arrayExpr;
          if (arrayAccess.getExpression() instanceof IdentifierTree) {
            return ((IdentifierTree) arrayAccess.getExpression()).getName().toString();
          }
        }
      }
    }
    return null;
  }
}
