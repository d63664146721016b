package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.ArrayBoundsAnalyzer;
import io.github.cydebex.javafv.analyzer.ControlFlowInfo;
import io.github.cydebex.javafv.analyzer.RangeInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Orchestrator for array bounds verification condition generation.
 *
 * <p>Combines array bounds analysis and null safety checking
 * to generate safety verification conditions for array accesses.
 *
 * <p><b>Verification Scope:</b>
 * <ul>
 *   <li>Index bounds (0 <= index < length)</li>
 *   <li>Null safety (array != null before access)</li>
 *   <li>Signed bounds checking using SMT-LIB2</li>
 * </ul>
 *
 * <p><b>Architecture:</b>
 * <ul>
 *   <li>Uses {@link ArrayBoundsAnalyzer} for pre-checking</li>
 *   <li>Uses {@link ArrayTranslator} for SMT-LIB2 encoding</li>
 *   <li>Uses {@link NullSafetyEncoder} for null checking</li>
 *   <li>Uses {@link SmtLibBuilder} for term construction</li>
 * </ul>
 *
 * <p><b>Usage:</b>
 * <pre>
 * ArrayBoundsVCGenerator generator = new ArrayBoundsVCGenerator(
 *     arrayTranslator, boundsAnalyzer, nullEncoder, builder);
 *
 * // Analyze a single array access
 * Optional&lt;SmtLibTerm&gt; vc = generator.generateBoundsVC(
 *     arrayAccessTree, rangeInfo, controlFlowInfo, context);
 *
 * // Generate all bounds checks for a method
 * List&lt;SmtLibTerm&gt; vcs = generator.generateAllBoundsVCs(
 *     methodTree, rangeInfo, controlFlowInfo, context);
 * </pre>
 *
 * <p><b>VC Structure:</b>
 * <pre>
 * ; Bounds check: 0 <= index < length
 * (and (>= index_expr 0) (< index_expr array_length))
 *
 * ; Null check: array != null
 * </pre>
 *
 * <p>Thread-safety: NOT thread-safe (SmtLibBuilder is not thread-safe)
 *
 * @see ArrayBoundsAnalyzer
 * @see ArrayTranslator
 * @see NullSafetyEncoder
 */
public final class ArrayBoundsVCGenerator {

    private final ArrayTranslator arrayTranslator;
    private final ArrayBoundsAnalyzer boundsAnalyzer;
    private final NullSafetyEncoder nullEncoder;
    private final SmtLibBuilder builder;

    /**
     * Creates a new array bounds VC generator.
     *
     * @param arrayTranslator the array translator for SMT operations, must not be null
     * @param boundsAnalyzer the bounds analyzer for pre-checking, must not be null
     * @param nullEncoder the null safety encoder, must not be null
     * @param builder the SMT-LIB2 term builder, must not be null
     * @throws NullPointerException if any parameter is null
     */
    public ArrayBoundsVCGenerator(@NonNull ArrayTranslator arrayTranslator,
                                  @NonNull ArrayBoundsAnalyzer boundsAnalyzer,
                                  @NonNull NullSafetyEncoder nullEncoder,
                                  @NonNull SmtLibBuilder builder) {
        this.arrayTranslator = Objects.requireNonNull(arrayTranslator, "arrayTranslator must not be null");
        this.boundsAnalyzer = Objects.requireNonNull(boundsAnalyzer, "boundsAnalyzer must not be null");
        this.nullEncoder = Objects.requireNonNull(nullEncoder, "nullEncoder must not be null");
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
    }

    /**
     * Creates a new array bounds VC generator with default dependencies.
     *
     * <p>Convenience constructor that creates default instances of all dependencies.
     *
     * @param builder the SMT-LIB2 term builder, must not be null
     * @throws NullPointerException if builder is null
     */
    public ArrayBoundsVCGenerator(@NonNull SmtLibBuilder builder) {
        // The check runs before any field is set, so a null builder fails here rather than inside
        // the ArrayTranslator or NullSafetyEncoder constructors.
        Objects.requireNonNull(builder, "builder must not be null");
        this.builder = builder;
        // The translator and the null encoder share this builder, so every term they build goes
        // through the same instance as this generator's own.
        this.arrayTranslator = new ArrayTranslator(builder);
        this.boundsAnalyzer = new ArrayBoundsAnalyzer();
        this.nullEncoder = new NullSafetyEncoder(builder);
    }

    /**
     * Generates bounds VC for a single array access.
     *
     * <p>Algorithm:
     * <ol>
     *   <li>Pre-check using bounds analyzer</li>
     *   <li>If PROVABLY_SAFE or GUARDED, return empty (no VC needed)</li>
     *   <li>Otherwise, generate full SMT-LIB2 VC with bounds check</li>
     * </ol>
     *
     * @param access the array access tree to verify, must not be null
     * @param rangeInfo range information from CFG analysis, may be null
     * @param cfInfo control flow information, may be null
     * @param context analysis context with type information, must not be null
     * @return optional SMT-LIB2 term representing the verification condition, or empty if not needed
     * @throws NullPointerException if access or context is null
     */
    public @NonNull Optional<SmtLibTerm> generateBoundsVC(
            com.sun.source.tree.@NonNull ArrayAccessTree access,
            @Nullable RangeInfo rangeInfo,
            @Nullable ControlFlowInfo cfInfo,
            @NonNull AnalysisContext context) {
        // Passing null for the compilation unit means the analyzer pre-checks without source code
        // context.
        return generateBoundsVC(access, rangeInfo, cfInfo, context, null);
    }

    /**
     * Generates bounds VC for a single array access with source code context.
     *
     * <p>Accepts an optional CompilationUnitTree, which is passed to the bounds
     * analyzer for its pre-check.
     *
     * @param access the array access tree to verify, must not be null
     * @param rangeInfo range information from CFG analysis, may be null
     * @param cfInfo control flow information, may be null
     * @param context analysis context with type information, must not be null
     * @param compilationUnit optional compilation unit for source code analysis, may be null
     * @return optional SMT-LIB2 term, or empty if verification can be skipped
     */
    public @NonNull Optional<SmtLibTerm> generateBoundsVC(
            com.sun.source.tree.@NonNull ArrayAccessTree access,
            @Nullable RangeInfo rangeInfo,
            @Nullable ControlFlowInfo cfInfo,
            @NonNull AnalysisContext context,
            com.sun.source.tree.@Nullable CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(access, "access must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Step 1: Pre-check using bounds analyzer; provably safe and guarded
        // accesses need no VC
        ArrayBoundsAnalyzer.BoundsCheckResult precheck = boundsAnalyzer.analyze(access, cfInfo, context, compilationUnit);
        // PROVABLY_SAFE and GUARDED both return empty, so callers cannot tell which reason skipped
        // the access; any other result, including ones added later, falls through to a full VC.
        if (precheck == ArrayBoundsAnalyzer.BoundsCheckResult.PROVABLY_SAFE) {
            return Optional.empty();
        }
        if (precheck == ArrayBoundsAnalyzer.BoundsCheckResult.GUARDED) {
            return Optional.empty();
        }

        // Step 2: Generate full SMT-LIB2 bounds check
        // This includes:
        // - 0 <= index
        // - index < array.length
        return Optional.of(generateFullBoundsVC(access, context));
    }

    /**
     * Generates null safety verification condition for array.
     *
     * <p>This ensures the array reference is not null before access.
     *
     * @param arrayName the name of the array to check, must not be null or empty
     * @return SMT-LIB2 term representing the null check
     * @throws NullPointerException if arrayName is null
     * @throws IllegalArgumentException if arrayName is empty
     */
    public @NonNull SmtLibTerm generateNullCheck(@NonNull String arrayName) {
        Objects.requireNonNull(arrayName, "arrayName must not be null");
        // An empty name would yield an SMT variable with no symbol, so it is rejected after the
        // null check.
        if (arrayName.isEmpty()) {
            throw new IllegalArgumentException("arrayName must not be empty");
        }

        // Create reference term for array
        SmtLibTerm arrayRef = SmtLibTerm.variable(arrayName, SmtLibSort.REF);

        // Generate null check using NullSafetyEncoder
        return nullEncoder.generateNullCheck(arrayRef);
    }

    /**
     * Generates full bounds check for array access.
     *
     * <p>Generates: {@code (and (>= index 0) (< index array_length))}
     *
     * <p>Note: This checks signed bounds only.
     *
     * @param indexTerm the index expression, must not be null
     * @param lengthTerm the array length term, must not be null
     * @return SMT-LIB2 term representing the bounds check
     * @throws NullPointerException if indexTerm or lengthTerm is null
     */
    public @NonNull SmtLibTerm generateFullBoundsCheck(
            @NonNull SmtLibTerm indexTerm,
            @NonNull SmtLibTerm lengthTerm) {
        Objects.requireNonNull(indexTerm, "indexTerm must not be null");
        Objects.requireNonNull(lengthTerm, "lengthTerm must not be null");

        // Use ArrayTranslator to generate bounds check
        return arrayTranslator.generateBoundsCheck(indexTerm, lengthTerm);
    }

    /**
     * Generates all verification conditions for a method.
     *
     * <p>Scans the method body for array accesses and generates VCs for each one.
     * Includes both null safety and bounds checking.
     *
     * <p><b>Algorithm:</b>
     * <ol>
     *   <li>Scan method body for all array accesses</li>
     *   <li>Generate one null check per named array</li>
     *   <li>For each access: generate bounds check, skipping those the analyzer proves safe</li>
     *   <li>Return list of VCs</li>
     * </ol>
     *
     * @param method the method to analyze, must not be null
     * @param rangeInfo range information from CFG analysis, may be null
     * @param cfInfo control flow information, may be null
     * @param context analysis context with type information, must not be null
     * @return list of SMT-LIB2 terms representing all verification conditions
     * @throws NullPointerException if method or context is null
     */
    public @NonNull List<SmtLibTerm> generateAllBoundsVCs(
            com.sun.source.tree.@NonNull MethodTree method,
            @Nullable RangeInfo rangeInfo,
            @Nullable ControlFlowInfo cfInfo,
            @NonNull AnalysisContext context) {
        return generateAllBoundsVCs(method, rangeInfo, cfInfo, context, null);
    }

    /**
     * Generates all verification conditions for a method with source code context.
     *
     * <p>Accepts an optional CompilationUnitTree, which is passed to the bounds
     * analyzer for each access.
     *
     * @param method the method to analyze, must not be null
     * @param rangeInfo range information from CFG analysis, may be null
     * @param cfInfo control flow information, may be null
     * @param context analysis context with type information, must not be null
     * @param compilationUnit optional compilation unit for source code analysis, may be null
     * @return list of SMT-LIB2 terms representing all verification conditions
     */
    public @NonNull List<SmtLibTerm> generateAllBoundsVCs(
            com.sun.source.tree.@NonNull MethodTree method,
            @Nullable RangeInfo rangeInfo,
            @Nullable ControlFlowInfo cfInfo,
            @NonNull AnalysisContext context,
            com.sun.source.tree.@Nullable CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Step 1: Collect all array accesses from method body
        List<com.sun.source.tree.ArrayAccessTree> accesses = collectArrayAccesses(method);

        // Step 2: Generate VCs for each access
        List<SmtLibTerm> vcs = new ArrayList<>();
        // Keys are the strings from extractArrayName, so "this.arr" and "arr" count as different
        // arrays, and every access into a nested array such as "a[i][j]" shares the key "a".
        Set<String> nullCheckedArrays = new HashSet<>();

        // Accesses are visited in the scanner's order, and each array's null check is added just
        // before its first bounds VC. For "a[i] + a[j]" the list is the null check on a, then
        // bounds on i, then bounds on j.
        for (com.sun.source.tree.ArrayAccessTree access : accesses) {
            // Extract array name for null check deduplication
            String arrayName = extractArrayName(access.getExpression());

            // Generate null check once per array (avoid duplicate checks)
            if (arrayName != null && !nullCheckedArrays.contains(arrayName)) {
                SmtLibTerm nullCheck = generateNullCheck(arrayName);
                vcs.add(nullCheck);
                nullCheckedArrays.add(arrayName);
            }

            // Generate bounds VC with source code analysis (if provided)
            Optional<SmtLibTerm> boundsVC = generateBoundsVC(access, rangeInfo, cfInfo, context, compilationUnit);
            // Accesses the pre-check skips add nothing, so the list can be empty, or hold only
            // null checks, for a method that has array accesses.
            boundsVC.ifPresent(vcs::add);
        }

        // The list is a fresh ArrayList the caller may change, and the method never returns null.
        return vcs;
    }

    /**
     * Generates all verification conditions for a method (alias method).
     *
     * <p>Delegates to {@link #generateAllBoundsVCs}.
     *
     * @param method the method to analyze
     * @param rangeInfo range information
     * @param cfInfo control flow info
     * @param context analysis context
     * @return list of all verification conditions
     */
    public @NonNull List<SmtLibTerm> generateAllVCs(
            com.sun.source.tree.@NonNull MethodTree method,
            @Nullable RangeInfo rangeInfo,
            @Nullable ControlFlowInfo cfInfo,
            @NonNull AnalysisContext context) {
        // This always goes through the four-argument overload, so it never passes a compilation
        // unit to the analyzer.
        return generateAllBoundsVCs(method, rangeInfo, cfInfo, context);
    }

    // ==================== Private Helper Methods ====================

    /**
     * Generates full bounds VC for an access.
     *
     * <p>Creates the complete SMT-LIB2 formula for bounds checking:
     * {@code (and (>= index 0) (< index array_length))}
     *
     * @param access the array access tree
     * @param context the analysis context
     * @return SMT-LIB2 term representing the bounds verification condition
     */
    private @NonNull SmtLibTerm generateFullBoundsVC(
            com.sun.source.tree.@NonNull ArrayAccessTree access,
            @NonNull AnalysisContext context) {

        // Extract array and index expressions
        com.sun.source.tree.ExpressionTree arrayExpr = access.getExpression();
        com.sun.source.tree.ExpressionTree indexExpr = access.getIndex();

        // Translate index expression to SMT-LIB2
        SmtLibTerm indexTerm = translateIndexExpression(indexExpr);

        // Get array length term
        String arrayName = extractArrayName(arrayExpr);
        // With a name, and not indexing a row of a nested array, the length is "<name>_length", so
        // "this.arr" gives "this.arr_length". A row of a nested array gets its own fresh length
        // variable. Every other access with no name shares the one "array_length" variable, which
        // ties unrelated arrays to the same length.
        SmtLibTerm lengthTerm;
        if (arrayExpr instanceof com.sun.source.tree.ArrayAccessTree) {
            // Row of a jagged array: its length is unrelated to the outer array's length
            lengthTerm = SmtLibTerm.variable("array_length_" + System.identityHashCode(arrayExpr),
                SmtLibSort.INT);
        } else if (arrayName != null) {
            // Create array variable
            SmtLibTerm arrayTerm = SmtLibTerm.variable(arrayName,
                SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT));
            // Get length of array
            lengthTerm = arrayTranslator.getArrayLength(arrayTerm);
        } else {
            // Fallback for complex expressions
            lengthTerm = SmtLibTerm.variable("array_length", SmtLibSort.INT);
        }

        // Generate full bounds check
        return generateFullBoundsCheck(indexTerm, lengthTerm);
    }

    /**
     * Translates an index expression to SMT-LIB2 term.
     *
     * <p>Handles:
     * <ul>
     *   <li>Literals: constant values</li>
     *   <li>Identifiers: variables</li>
     *   <li>Nested array accesses: select terms</li>
     *   <li>Binary expressions: arithmetic operations</li>
     *   <li>Unary minus: negation</li>
     * </ul>
     *
     * @param indexExpr the index expression tree
     * @return SMT-LIB2 term representing the index
     */
    private @NonNull SmtLibTerm translateIndexExpression(com.sun.source.tree.@NonNull ExpressionTree indexExpr) {
        // Handle literal
        if (indexExpr instanceof com.sun.source.tree.LiteralTree literal) {
            Object value = literal.getValue();
            if (value instanceof Number number) {
                // Integer and long literals both widen through longValue(), so 3 becomes "3". A
                // char literal's value is a Character, not a Number, so it misses this branch and
                // drops to the fresh default variable at the end.
                return SmtLibTerm.constant(String.valueOf(number.longValue()), SmtLibSort.INT);
            }
        }

        // Handle identifier
        if (indexExpr instanceof com.sun.source.tree.IdentifierTree identifier) {
            // Only the simple name is kept, so two variables called i in different scopes map to
            // the same SMT symbol.
            return SmtLibTerm.variable(identifier.getName().toString(), SmtLibSort.INT);
        }

        // Handle nested array access (e.g., arr[matrix[i]])
        if (indexExpr instanceof com.sun.source.tree.ArrayAccessTree nestedAccess) {
            // The inner array goes through translateArrayExpression, so it gets the same
            // name-based symbol that extractArrayName would give it.
            SmtLibTerm innerArray = translateArrayExpression(nestedAccess.getExpression());
            SmtLibTerm innerIndex = translateIndexExpression(nestedAccess.getIndex());
            return builder.mkSelect(innerArray, innerIndex);
        }

        // Handle binary expression (e.g., i + 1)
        if (indexExpr instanceof com.sun.source.tree.BinaryTree binary) {
            SmtLibTerm left = translateIndexExpression(binary.getLeftOperand());
            SmtLibTerm right = translateIndexExpression(binary.getRightOperand());

            // Operators other than the five listed, such as shifts or bitwise ops, become an
            // unconstrained "expr_<identityHashCode>" variable. Both operands are still translated
            // first, but those results are then discarded.
            return switch (binary.getKind()) {
                case PLUS -> builder.mkAdd(left, right);
                case MINUS -> builder.mkSub(left, right);
                case MULTIPLY -> builder.mkMul(left, right);
                // Java's / truncates toward zero and % keeps the sign of the dividend, unlike
                // SMT-LIB's Euclidean div and mod, so -7 % 2 is -1 here, not 1.
                case DIVIDE -> builder.mkJavaDiv(left, right);
                case REMAINDER -> builder.mkJavaRem(left, right);
                default -> SmtLibTerm.variable("expr_" + System.identityHashCode(indexExpr), SmtLibSort.INT);
            };
        }

        // Handle unary expression (e.g., -i)
        if (indexExpr instanceof com.sun.source.tree.UnaryTree unary) {
            // The operand is translated for every unary kind, but its term is used only for
            // UNARY_MINUS.
            SmtLibTerm operand = translateIndexExpression(unary.getExpression());

            // Only negation is translated
            if (unary.getKind() == com.sun.source.tree.Tree.Kind.UNARY_MINUS) {
                // Negate: -operand = 0 - operand
                SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);
                return builder.mkSub(zero, operand);
            }

            // Other unary operators fall through to the default below
        }

        // Default: fresh variable keyed by the expression's identity
        return SmtLibTerm.variable("index_" + System.identityHashCode(indexExpr), SmtLibSort.INT);
    }

    /**
     * Translates an array expression to SMT-LIB2 term.
     *
     * @param arrayExpr the array expression tree
     * @return SMT-LIB2 term representing the array
     */
    private @NonNull SmtLibTerm translateArrayExpression(com.sun.source.tree.@NonNull ExpressionTree arrayExpr) {
        String arrayName = extractArrayName(arrayExpr);
        if (arrayName != null) {
            return SmtLibTerm.variable(arrayName,
                SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT));
        }
        // Fallback
        return SmtLibTerm.variable("array_" + System.identityHashCode(arrayExpr),
            SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT));
    }

    /**
     * Extracts array name from expression tree.
     *
     * @param expr the array expression
     * @return array name, or null if cannot extract
     */
    private @Nullable String extractArrayName(com.sun.source.tree.@NonNull ExpressionTree expr) {
        // Handle identifier (e.g., "arr")
        if (expr instanceof com.sun.source.tree.IdentifierTree identifier) {
            return identifier.getName().toString();
        }

        // Handle member select (e.g., "this.arr")
        if (expr instanceof com.sun.source.tree.MemberSelectTree memberSelect) {
            // The qualifier comes from the tree's toString(), so the name follows javac's printed
            // form of the expression, not the source text.
            return memberSelect.getExpression().toString() + "." + memberSelect.getIdentifier();
        }

        // Handle array access (e.g., "arr[i][j]")
        if (expr instanceof com.sun.source.tree.ArrayAccessTree nestedAccess) {
            // Recursively extract from nested expression
            return extractArrayName(nestedAccess.getExpression());
        }

        // Cannot extract
        return null;
    }

    /**
     * Collects all array accesses from a method.
     *
     * @param method the method to scan
     * @return list of array access trees
     */
    private @NonNull List<com.sun.source.tree.ArrayAccessTree> collectArrayAccesses(
            com.sun.source.tree.@NonNull MethodTree method) {
        List<com.sun.source.tree.ArrayAccessTree> accesses = new ArrayList<>();

        // The scanner visits inner accesses too, so "a[b[i]]" yields both the outer and the inner
        // access, each checked on its own.
        new com.sun.source.util.TreeScanner<Void, Void>() {
            @Override
            public Void visitArrayAccess(com.sun.source.tree.ArrayAccessTree node, Void unused) {
                accesses.add(node);
                // Calling super keeps the scan going into the array and index subtrees; without it
                // nested accesses would be missed.
                return super.visitArrayAccess(node, unused);
            }
        }.scan(method, null);

        return accesses;
    }

    /**
     * Gets the bounds analyzer.
     *
     * @return the bounds analyzer
     */
    public @NonNull ArrayBoundsAnalyzer getBoundsAnalyzer() {
        return boundsAnalyzer;
    }

    /**
     * Gets the array translator.
     *
     * @return the array translator
     */
    public @NonNull ArrayTranslator getArrayTranslator() {
        return arrayTranslator;
    }

    /**
     * Gets the null safety encoder.
     *
     * @return the null safety encoder
     */
    public @NonNull NullSafetyEncoder getNullEncoder() {
        return nullEncoder;
    }

    /**
     * Gets the SMT-LIB2 builder.
     *
     * @return the builder
     */
    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }
}
