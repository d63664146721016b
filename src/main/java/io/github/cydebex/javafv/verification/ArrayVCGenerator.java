package io.github.cydebex.javafv.verification;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.ControlFlowAnalyzer;
import io.github.cydebex.javafv.analyzer.ControlFlowInfo;
import io.github.cydebex.javafv.analyzer.RangeAnalyzer;
import io.github.cydebex.javafv.analyzer.RangeInfo;
import io.github.cydebex.javafv.smtlib.ArrayAliasingEncoder;
import io.github.cydebex.javafv.smtlib.ArrayBoundsVCGenerator;
import io.github.cydebex.javafv.smtlib.ArrayCovarianceEncoder;
import io.github.cydebex.javafv.smtlib.ArrayTranslator;
import io.github.cydebex.javafv.smtlib.BulkArrayOperationEncoder;
import io.github.cydebex.javafv.smtlib.EnhancedForArrayEncoder;
import io.github.cydebex.javafv.smtlib.MultiDimensionalArrayEncoder;
import io.github.cydebex.javafv.smtlib.SmtLibBuilder;
import io.github.cydebex.javafv.smtlib.SmtLibSort;
import io.github.cydebex.javafv.smtlib.SmtLibTerm;
import io.github.cydebex.javafv.smtlib.TypeHierarchyEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.type.ArrayType;
import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the array verification conditions of a method by driving the array encoders:
 * <ul>
 *   <li>bounds: {@link ArrayBoundsVCGenerator} for every access {@code a[i]} (one null check per
 *       array and {@code 0 <= i < a.length}, skipping accesses proven safe or guarded),
 *       {@link MultiDimensionalArrayEncoder} for the row index {@code j} of {@code a[i][j]},
 *       {@link EnhancedForArrayEncoder} for the implicit index of {@code for (x : a)}, and the
 *       range preconditions of {@code System.arraycopy} and {@code Arrays.fill} from
 *       {@link BulkArrayOperationEncoder};</li>
 *   <li>aliasing: {@link ArrayAliasingEncoder} for the source and destination of
 *       {@code System.arraycopy};</li>
 *   <li>covariance: {@link ArrayCovarianceEncoder} for stores into arrays of reference type
 *       ({@code ArrayStoreException});</li>
 *   <li>allocation: every dimension of {@code new T[n]} is non-negative.</li>
 * </ul>
 *
 * <p>A negative literal index or array size is reported as an error; an {@code arraycopy} within one
 * array as a warning (the copy model assumes distinct arrays).
 */
public final class ArrayVCGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArrayVCGenerator.class);

    private final AnalysisContext context;
    private final SmtLibBuilder builder;
    private final ArrayBoundsVCGenerator boundsGenerator;
    private final ArrayAliasingEncoder aliasingEncoder;
    private final BulkArrayOperationEncoder bulkEncoder;
    private final MultiDimensionalArrayEncoder multiDimEncoder;
    private final EnhancedForArrayEncoder enhancedForEncoder;
    private final ArrayCovarianceEncoder covarianceEncoder;

    private ArrayVCGenerator(@NonNull final AnalysisContext context, @NonNull final SmtLibBuilder builder) {
        this.context = context;
        this.builder = builder;
        final ArrayTranslator translator = new ArrayTranslator(builder);
        this.boundsGenerator = new ArrayBoundsVCGenerator(builder);
        this.aliasingEncoder = new ArrayAliasingEncoder(builder);
        this.bulkEncoder = new BulkArrayOperationEncoder(builder, boundsGenerator, aliasingEncoder);
        this.multiDimEncoder = new MultiDimensionalArrayEncoder(builder, translator);
        this.enhancedForEncoder = new EnhancedForArrayEncoder(builder, boundsGenerator, translator);
        this.covarianceEncoder = new ArrayCovarianceEncoder(
            builder, new TypeHierarchyEncoder(builder), context.getTypes());
    }

    /**
     * Creates an array VC generator with its own builder (logic {@code QF_AUFLIA}).
     *
     * @param context the analysis context (must not be null)
     * @return the generator
     */
    public static @NonNull ArrayVCGenerator create(@NonNull final AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");
        return new ArrayVCGenerator(context, new SmtLibBuilder().setLogic("QF_AUFLIA"));
    }

    /**
     * Returns the builder shared by the array encoders.
     *
     * @return the builder
     */
    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    /**
     * Generates the array verification conditions of a method.
     *
     * @param method the method (must not be null)
     * @return the conditions, warnings and errors
     */
    public @NonNull ArrayVerificationResult verifyMethod(@NonNull final MethodTree method) {
        Objects.requireNonNull(method, "method must not be null");
        final String methodName = method.getName().toString();
        final List<SmtLibTerm> bounds = new ArrayList<>();
        final List<SmtLibTerm> aliasing = new ArrayList<>();
        final List<SmtLibTerm> covariance = new ArrayList<>();
        final List<SmtLibTerm> allocation = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        if (method.getBody() == null) {
            return new ArrayVerificationResult(methodName, bounds, aliasing, covariance, allocation, warnings, errors);
        }

        final CompilationUnitTree unit = context.getCompilationUnit();
        final RangeInfo ranges = rangeInfo(method);
        final ControlFlowInfo flow = controlFlowInfo(method);
        final Set<String> nullChecked = new HashSet<>();

        new TreeScanner<Void, Void>() {
            @Override
            public Void visitArrayAccess(final ArrayAccessTree node, final Void unused) {
                final Long index = literalValue(node.getIndex());
                if (index != null && index < 0) {
                    report(errors, warnings, "Negative array index " + index + " in " + node);
                }
                ExpressionTree root = node.getExpression();
                while (root instanceof ArrayAccessTree nested) {
                    root = nested.getExpression();
                }
                if (root instanceof IdentifierTree array && nullChecked.add(array.getName().toString())) {
                    bounds.add(boundsGenerator.generateNullCheck(array.getName().toString()));
                }
                if (node.getExpression() instanceof ArrayAccessTree) {
                    // a[i][j]: the index j is checked against the length of row a[i]; the access
                    // a[i] inside it is visited on its own.
                    addRowBounds(node, bounds);
                } else {
                    boundsGenerator.generateBoundsVC(node, ranges, flow, context, unit).ifPresent(bounds::add);
                }
                return super.visitArrayAccess(node, unused);
            }

            @Override
            public Void visitAssignment(final AssignmentTree node, final Void unused) {
                if (node.getVariable() instanceof ArrayAccessTree access) {
                    addCovariance(access, node.getExpression(), covariance);
                }
                return super.visitAssignment(node, unused);
            }

            @Override
            public Void visitNewArray(final NewArrayTree node, final Void unused) {
                for (final ExpressionTree dimension : node.getDimensions()) {
                    final Long size = literalValue(dimension);
                    if (size != null && size < 0) {
                        report(errors, warnings, "Negative array size " + size + " in " + node);
                    }
                    allocation.add(builder.mkGe(indexTerm(dimension), zero()));
                }
                return super.visitNewArray(node, unused);
            }

            @Override
            public Void visitEnhancedForLoop(final EnhancedForLoopTree node, final Void unused) {
                if (node.getExpression() instanceof IdentifierTree array
                        && enhancedForEncoder.isArrayEnhancedFor(node, context.getTypes())) {
                    final String name = array.getName().toString();
                    bounds.addAll(enhancedForEncoder.generateImplicitBoundsVCs(
                        name, enhancedForEncoder.createSyntheticIndex(name)));
                }
                return super.visitEnhancedForLoop(node, unused);
            }

            @Override
            public Void visitMethodInvocation(final MethodInvocationTree node, final Void unused) {
                encodeBulkOperation(node, bounds, aliasing, warnings);
                return super.visitMethodInvocation(node, unused);
            }

            @Override
            public Void visitClass(final ClassTree node, final Void unused) {
                return null;
            }
        }.scan(method.getBody(), null);

        final ArrayVerificationResult result =
            new ArrayVerificationResult(methodName, bounds, aliasing, covariance, allocation, warnings, errors);
        LOGGER.debug("Array VCs for {}: {} bounds, {} aliasing, {} covariance, {} allocation, {} errors",
            methodName, bounds.size(), aliasing.size(), covariance.size(), allocation.size(), errors.size());
        return result;
    }

    /** Errors are listed among the warnings too, which is where phase reports read findings from. */
    private static void report(final List<String> errors, final List<String> warnings, final String message) {
        errors.add(message);
        warnings.add(message);
    }

    /** Bounds of the last index of a multi-dimensional access against its row length. */
    private void addRowBounds(final ArrayAccessTree access, final List<SmtLibTerm> bounds) {
        final List<ExpressionTree> indices = new ArrayList<>();
        ExpressionTree current = access;
        while (current instanceof ArrayAccessTree nested) {
            indices.add(0, nested.getIndex());
            current = nested.getExpression();
        }
        if (!(current instanceof IdentifierTree array)) {
            return;
        }
        final List<SmtLibTerm> terms = new ArrayList<>();
        for (final ExpressionTree index : indices) {
            terms.add(indexTerm(index));
        }
        final List<SmtLibTerm> perDimension =
            multiDimEncoder.generateMultiDimBoundsVCs(array.getName().toString(), terms);
        bounds.add(perDimension.get(perDimension.size() - 1));
    }

    /** ArrayStoreException check for a store into an array of reference type. */
    private void addCovariance(final ArrayAccessTree access, final ExpressionTree value,
                               final List<SmtLibTerm> covariance) {
        if (!(access.getExpression() instanceof IdentifierTree array)) {
            return;
        }
        final TypeMirror arrayType = context.typeOf(access.getExpression());
        if (arrayType == null || !covarianceEncoder.needsCovarianceCheck(arrayType)) {
            return;
        }
        final String valueName = value instanceof IdentifierTree id
            ? id.getName().toString() : "value_" + (covariance.size() + 1);
        covariance.add(covarianceEncoder.encodeArrayStoreCheck(
            array.getName().toString(), valueName, ((ArrayType) arrayType).getComponentType()));
    }

    /** {@code System.arraycopy} and {@code Arrays.fill(a, from, to, v)}. */
    private void encodeBulkOperation(final MethodInvocationTree call, final List<SmtLibTerm> bounds,
                                     final List<SmtLibTerm> aliasing, final List<String> warnings) {
        if (!(call.getMethodSelect() instanceof MemberSelectTree select)) {
            return;
        }
        final String receiver = select.getExpression().toString();
        final String name = select.getIdentifier().toString();
        final List<? extends ExpressionTree> args = call.getArguments();

        if ("arraycopy".equals(name) && receiver.endsWith("System") && args.size() == 5
                && args.get(0) instanceof IdentifierTree src && args.get(2) instanceof IdentifierTree dest) {
            final String srcName = src.getName().toString();
            final String destName = dest.getName().toString();
            final SmtLibTerm distinct = aliasingEncoder.encodeDistinct(srcName, destName);
            for (final SmtLibTerm pre : bulkEncoder.getArraycopyPreconditions(
                    srcName, indexTerm(args.get(1)), destName, indexTerm(args.get(3)), indexTerm(args.get(4)))) {
                // The no-alias precondition is reported with the aliasing conditions.
                if (!pre.toSmtLib().equals(distinct.toSmtLib())) {
                    bounds.add(pre);
                }
            }
            aliasing.add(distinct);
            if (srcName.equals(destName)) {
                warnings.add("System.arraycopy copies within array '" + srcName
                    + "'; the copy model assumes distinct source and destination");
            }
        } else if ("fill".equals(name) && receiver.endsWith("Arrays") && args.size() == 4
                && args.get(0) instanceof IdentifierTree array) {
            bounds.addAll(bulkEncoder.getFillPreconditions(
                array.getName().toString(), indexTerm(args.get(1)), indexTerm(args.get(2))));
        }
    }

    /** Integer term for an index or size expression: literals, variables and + - * of them. */
    private SmtLibTerm indexTerm(final ExpressionTree expression) {
        final Long literal = literalValue(expression);
        if (literal != null) {
            return SmtLibTerm.constant(Long.toString(literal), SmtLibSort.INT);
        }
        if (expression instanceof ParenthesizedTree parenthesized) {
            return indexTerm(parenthesized.getExpression());
        }
        if (expression instanceof IdentifierTree id) {
            return SmtLibTerm.variable(id.getName().toString(), SmtLibSort.INT);
        }
        if (expression instanceof MemberSelectTree select && select.getIdentifier().contentEquals("length")) {
            return SmtLibTerm.variable(select.getExpression().toString().replaceAll("[^A-Za-z0-9_]", "_")
                + "_length", SmtLibSort.INT);
        }
        if (expression instanceof BinaryTree binary) {
            final SmtLibTerm left = indexTerm(binary.getLeftOperand());
            final SmtLibTerm right = indexTerm(binary.getRightOperand());
            switch (binary.getKind()) {
                case PLUS:
                    return builder.mkAdd(left, right);
                case MINUS:
                    return builder.mkSub(left, right);
                case MULTIPLY:
                    return builder.mkMul(left, right);
                default:
                    break;
            }
        }
        return SmtLibTerm.variable("index_" + Integer.toHexString(System.identityHashCode(expression)),
            SmtLibSort.INT);
    }

    private static @Nullable Long literalValue(final ExpressionTree expression) {
        if (expression instanceof LiteralTree literal && literal.getValue() instanceof Number number) {
            return number.longValue();
        }
        if (expression instanceof UnaryTree unary && unary.getKind() == Tree.Kind.UNARY_MINUS) {
            final Long operand = literalValue(unary.getExpression());
            return operand == null ? null : -operand;
        }
        return null;
    }

    private static SmtLibTerm zero() {
        return SmtLibTerm.constant("0", SmtLibSort.INT);
    }

    private @Nullable RangeInfo rangeInfo(final MethodTree method) {
        try {
            return new RangeAnalyzer().analyze(method, context);
        } catch (RuntimeException e) {
            LOGGER.debug("Range analysis failed for {}: {}", method.getName(), e.toString());
            return null;
        }
    }

    private @Nullable ControlFlowInfo controlFlowInfo(final MethodTree method) {
        try {
            return new ControlFlowAnalyzer().analyze(method, context);
        } catch (RuntimeException e) {
            LOGGER.debug("Control flow analysis failed for {}: {}", method.getName(), e.toString());
            return null;
        }
    }

    /**
     * Array verification conditions of one method.
     *
     * @param methodName the method name
     * @param boundsVCs index bounds and null checks
     * @param aliasingVCs distinctness of arrays that must not alias
     * @param covarianceVCs ArrayStoreException checks
     * @param allocationVCs non-negative allocation sizes
     * @param warnings every finding, the errors included
     * @param errors definite violations
     */
    public record ArrayVerificationResult(
            @NonNull String methodName,
            @NonNull List<SmtLibTerm> boundsVCs,
            @NonNull List<SmtLibTerm> aliasingVCs,
            @NonNull List<SmtLibTerm> covarianceVCs,
            @NonNull List<SmtLibTerm> allocationVCs,
            @NonNull List<String> warnings,
            @NonNull List<String> errors) {

        /**
         * Compact constructor with defensive copies.
         */
        public ArrayVerificationResult {
            Objects.requireNonNull(methodName, "methodName must not be null");
            boundsVCs = List.copyOf(boundsVCs);
            aliasingVCs = List.copyOf(aliasingVCs);
            covarianceVCs = List.copyOf(covarianceVCs);
            allocationVCs = List.copyOf(allocationVCs);
            warnings = Collections.unmodifiableList(new ArrayList<>(warnings));
            errors = Collections.unmodifiableList(new ArrayList<>(errors));
        }

        /**
         * Tells whether a definite violation was found.
         *
         * @return true if there are errors
         */
        public boolean hasErrors() {
            return !errors.isEmpty();
        }
    }
}
