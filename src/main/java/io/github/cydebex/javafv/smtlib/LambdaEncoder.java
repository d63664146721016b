package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ConditionalExpressionTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.SimpleTreeVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes Java 8+ lambda expressions as first-class functional objects in SMT-LIB.
 *
 * <p>Lambda expressions are encoded as named {@code define-fun} declarations with
 * captured variables passed as additional parameters.
 *
 * <h2>Encoding Strategy</h2>
 * <ul>
 *   <li><b>Named SMT functions</b>: Each lambda generates a unique {@code define-fun}</li>
 *   <li><b>Captured variables</b>: Become explicit function parameters</li>
 * </ul>
 *
 * <h2>Example Encoding</h2>
 * <pre>
 * Java:  Function&lt;Integer,Integer&gt; f = x -&gt; x * 2;
 * ---
 * SMT-LIB:
 *   (define-fun lambda_1 ((x Int)) Int
 *     (* x 2))
 * </pre>
 *
 * <h2>Closure Semantics</h2>
 * Lambda expressions with captured variables take the captured values as extra parameters:
 * <pre>
 * int n = 10;
 * Function&lt;Integer,Integer&gt; f = x -&gt; x + n;
 * ---
 * (define-fun lambda_2 ((x Int) (captured_n Int)) Int
 *   (+ x captured_n))
 * // Where captured_n is the value of n at capture time
 * </pre>
 */
public final class LambdaEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(LambdaEncoder.class);

    private final SmtLibBuilder builder;
    private final TypeSortMapper typeSortMapper;
    private final SSAEncoder ssaEncoder;
    private final AtomicInteger lambdaCounter;

    /**
     * Creates a new LambdaEncoder.
     *
     * @param builder SMT-LIB builder
     * @param typeSortMapper Maps Java types to SMT-LIB sorts
     * @param ssaEncoder SSA encoder for resolving captured variables
     * @throws NullPointerException if any argument is null
     */
    public LambdaEncoder(
            @NonNull final SmtLibBuilder builder,
            @NonNull final TypeSortMapper typeSortMapper,
            @NonNull final SSAEncoder ssaEncoder) {

        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.typeSortMapper = Objects.requireNonNull(typeSortMapper, "typeSortMapper must not be null");
        this.ssaEncoder = Objects.requireNonNull(ssaEncoder, "ssaEncoder must not be null");
        this.lambdaCounter = new AtomicInteger(0);
    }

    /**
     * Returns the builder being used for code generation.
     *
     * @return SMT-LIB builder
     */
    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    /**
     * Returns the type-to-sort mapper being used.
     *
     * @return Type-to-sort mapper
     */
    public @NonNull TypeSortMapper getTypeSortMapper() {
        return typeSortMapper;
    }

    /**
     * Returns the SSA encoder for variable versioning.
     *
     * @return SSA encoder
     */
    public @NonNull SSAEncoder getSSAEncoder() {
        return ssaEncoder;
    }

    /**
     * Returns the current lambda counter value.
     *
     * @return Number of lambdas encoded
     */
    public int getLambdaCount() {
        return lambdaCounter.get();
    }

    /**
     * Resets the lambda counter to zero.
     */
    public void reset() {
        // After a reset, names restart at lambda_1. If the same builder still holds earlier
        // definitions, redefining lambda_1 would clash, so reset only when the builder output is
        // also being started fresh.
        lambdaCounter.set(0);
    }

    /**
     * Encode lambda expression as named SMT-LIB function.
     *
     * <p>Generates a {@code define-fun} declaration with captured variables
     * passed as additional parameters. The lambda's return sort is mapped
     * from the given return type.
     *
     * <h3>SMT-LIB Format</h3>
     * <pre>
     * (define-fun lambda_N ((param1 Type1) ... (captured_var1 Type1) ...) ReturnType
     *   body)
     * </pre>
     *
     * <h3>Example Encoding</h3>
     * <pre>
     * Java:
     *   int n = 10;
     *   Function&lt;Integer,Integer&gt; add = x -&gt; x + n;
     *
     * SMT-LIB:
     *   (define-fun lambda_1 ((x Int) (captured_n Int)) Int
     *     (+ x captured_n))
     *
     * With capture-time value:
     *   captured_n = 10 (value of n at lambda creation)
     * </pre>
     *
     * @param lambda The lambda expression tree
     * @param capturedVars Variables captured from enclosing scope
     * @param captureTimeValues Capture-time values for captured variables
     * @param returnType The return type of the lambda
     * @return LambdaEncoding containing function definition and metadata
     * @throws NullPointerException if any argument is null
     */
    public @NonNull LambdaEncoding encodeLambda(
            @NonNull final LambdaExpressionTree lambda,
            @NonNull final Set<VariableElement> capturedVars,
            @NonNull final Map<VariableElement, SmtLibTerm> captureTimeValues,
            @NonNull final TypeMirror returnType) {

        Objects.requireNonNull(lambda, "lambda must not be null");
        Objects.requireNonNull(capturedVars, "capturedVars must not be null");
        Objects.requireNonNull(captureTimeValues, "captureTimeValues must not be null");
        Objects.requireNonNull(returnType, "returnType must not be null");

        // 1. Generate unique lambda name
        final int lambdaId = lambdaCounter.incrementAndGet();
        final String lambdaName = "lambda_" + lambdaId;

        LOGGER.debug("Encoding lambda {} with {} captured variables", lambdaName, capturedVars.size());

        // 2. Build parameter list: original params + captured vars
        final List<SmtLibParam> params = buildParameterList(lambda, capturedVars);

        // 3. Map return type to SMT-LIB sort
        final SmtLibSort returnSort = mapReturnType(returnType);

        // 4. Translate lambda body to SMT-LIB term
        final SmtLibTerm body = translateLambdaBody(lambda, capturedVars);

        // 5. Generate define-fun SMT-LIB code
        final String smtDefinition = generateDefineFun(lambdaName, params, returnSort, body);

        // 6. Add to builder as raw command
        builder.addRawCommand(smtDefinition);

        LOGGER.debug("Generated SMT definition: {}", smtDefinition);

        // 7. Return encoding metadata
        return new LambdaEncoding(
                lambdaName,
                params,
                captureTimeValues,
                smtDefinition,
                returnSort
        );
    }

    /**
     * Encode a simple lambda without capturing variables.
     *
     * <p>Convenience method for lambdas with no capturing. Uses empty
     * capture-time values.
     *
     * @param paramNames Names of lambda parameters
     * @param paramSorts SMT-LIB sorts for parameters
     * @param body Lambda body as SMT-LIB term
     * @param returnSort Return sort of lambda
     * @return LambdaEncoding
     * @throws NullPointerException if any argument is null
     * @throws IllegalArgumentException if paramNames and paramSorts sizes differ
     */
    public @NonNull LambdaEncoding encodeSimpleLambda(
            @NonNull final List<String> paramNames,
            @NonNull final List<SmtLibSort> paramSorts,
            @NonNull final SmtLibTerm body,
            @NonNull final SmtLibSort returnSort) {

        Objects.requireNonNull(paramNames, "paramNames must not be null");
        Objects.requireNonNull(paramSorts, "paramSorts must not be null");
        Objects.requireNonNull(body, "body must not be null");
        Objects.requireNonNull(returnSort, "returnSort must not be null");

        // Names and sorts are paired by index, so unequal sizes would leave parameters without a
        // sort or sorts without a name.
        if (paramNames.size() != paramSorts.size()) {
            throw new IllegalArgumentException(
                "paramNames and paramSorts must have same size: " +
                paramNames.size() + " vs " + paramSorts.size());
        }

        // 1. Generate unique lambda name
        final int lambdaId = lambdaCounter.incrementAndGet();
        final String lambdaName = "lambda_" + lambdaId;

        // 2. Build parameter list (no captures)
        final List<SmtLibParam> params = new ArrayList<>();
        for (int i = 0; i < paramNames.size(); i++) {
            params.add(new SmtLibParam(paramNames.get(i), paramSorts.get(i)));
        }

        // 3. Generate define-fun SMT-LIB code
        final String smtDefinition = generateDefineFun(lambdaName, params, returnSort, body);

        // 4. Add to builder as raw command
        builder.addRawCommand(smtDefinition);

        // 5. Return encoding metadata
        return new LambdaEncoding(
                lambdaName,
                params,
                Collections.emptyMap(),
                smtDefinition,
                returnSort
        );
    }

    /**
     * Encode lambda application at call site.
     *
     * <p>Generates a function application with arguments in SMT-LIB.
     *
     * @param encoding Lambda encoding metadata
     * @param arguments Argument terms to pass to lambda
     * @return SMT-LIB function application term
     * @throws NullPointerException if encoding or arguments is null
     */
    public @NonNull SmtLibTerm encodeApplication(
            @NonNull final LambdaEncoding encoding,
            @NonNull final List<SmtLibTerm> arguments) {

        Objects.requireNonNull(encoding, "encoding must not be null");
        Objects.requireNonNull(arguments, "arguments must not be null");

        // Combine arguments with capture-time values
        final List<SmtLibTerm> allArgs = new ArrayList<>(arguments);
        // Captured values are appended after the call-site arguments in the map's iteration order.
        // This must match the order in which buildParameterList appended the captured_ parameters,
        // so captureTimeValues should be built by iterating the same capturedVars set, as
        // buildCaptureTimeValues does.
        for (SmtLibTerm capturedValue : encoding.captureTimeValues().values()) {
            allArgs.add(capturedValue);
        }

        // Happens only when the lambda has no explicit parameters and no captures. A zero-arity
        // define-fun is referenced by bare name in SMT-LIB, not as an application with empty
        // parentheses.
        if (allArgs.isEmpty()) {
            // No arguments, return function name as constant
            return SmtLibTerm.variable(encoding.name(), encoding.returnSort());
        }

        // Generate function application
        return SmtLibTerm.function(
                encoding.name(),
                encoding.returnSort(),
                allArgs.toArray(new SmtLibTerm[0])
        );
    }

    /**
     * Helper method: Get capture-time value of variable.
     *
     * <p>Maps variable element to its SSA version at capture time and returns
     * the corresponding SMT-LIB variable term.
     *
     * @param varElement Variable element to get value for
     * @param sort SMT-LIB sort of the variable
     * @return SMT-LIB term representing the variable's value at capture time
     * @throws NullPointerException if any argument is null
     */
    public @NonNull SmtLibTerm getCaptureTimeValue(
            @NonNull final VariableElement varElement,
            @NonNull final SmtLibSort sort) {

        Objects.requireNonNull(varElement, "varElement must not be null");
        Objects.requireNonNull(sort, "sort must not be null");

        // Get current SSA version of variable
        final String varName = varElement.getSimpleName().toString();
        // The current version is read at the moment this method is called. The capture-time
        // meaning holds only if the call happens at the lambda's creation point, before any later
        // assignments are versioned.
        final String ssaVersion = ssaEncoder.getCurrentVersionName(varName);

        // Return variable term with SSA version
        return SmtLibTerm.variable(ssaVersion, sort);
    }

    /**
     * Build capture-time values for a set of captured variables.
     *
     * <p>Convenience method that creates a map of captured variables to their
     * SMT-LIB values using type information from the element's declared type.
     *
     * @param capturedVars Set of captured variables
     * @return Map of variable elements to their SMT-LIB values
     * @throws NullPointerException if capturedVars is null
     */
    public @NonNull Map<VariableElement, SmtLibTerm> buildCaptureTimeValues(
            @NonNull final Set<VariableElement> capturedVars) {

        Objects.requireNonNull(capturedVars, "capturedVars must not be null");

        // A LinkedHashMap keeps the iteration order of capturedVars, which lines the values up
        // with the captured_ parameters.
        final Map<VariableElement, SmtLibTerm> captureTimeValues = new LinkedHashMap<>();

        for (VariableElement var : capturedVars) {
            // Map variable's type to SMT-LIB sort
            final SmtLibSort sort = mapVariableType(var.asType());

            // Get capture-time value
            final SmtLibTerm captureValue = getCaptureTimeValue(var, sort);

            captureTimeValues.put(var, captureValue);
        }

        return captureTimeValues;
    }

    // ========================================================================
    // Private Helper Methods - Type Mapping
    // ========================================================================

    /**
     * Build parameter list combining lambda params and captured vars.
     */
    private List<SmtLibParam> buildParameterList(
            final LambdaExpressionTree lambda,
            final Set<VariableElement> capturedVars) {

        final List<SmtLibParam> params = new ArrayList<>();

        // 1. Add lambda parameters in order
        for (VariableTree param : lambda.getParameters()) {
            final String paramName = param.getName().toString();
            final SmtLibSort paramSort = inferParameterSort(param);
            params.add(new SmtLibParam(paramName, paramSort));
        }

        // 2. Add captured variables after lambda parameters
        for (VariableElement captured : capturedVars) {
            // The captured_ prefix keeps a capture from colliding with a lambda parameter of the
            // same name. visitIdentifier must use the same prefix so that body references resolve
            // to this parameter.
            final String captureName = "captured_" + captured.getSimpleName();
            final SmtLibSort captureSort = mapVariableType(captured.asType());
            params.add(new SmtLibParam(captureName, captureSort));
        }

        return params;
    }

    /**
     * Infer parameter sort from VariableTree.
     *
     * <p>For explicitly typed parameters like {@code (Integer x) -> ...},
     * uses the explicit type. For inferred parameters like {@code x -> ...},
     * defaults to Int.
     *
     * @param param Lambda parameter
     * @return Inferred SMT-LIB sort
     */
    private SmtLibSort inferParameterSort(VariableTree param) {
        // Check if parameter has explicit type
        if (param.getType() != null) {
            // Map explicit Java type to SMT-LIB sort
            final String typeName = param.getType().toString();
            return mapTypeName(typeName);
        }

        // Type inference: default to Int for numeric operations
        return SmtLibSort.INT;
    }

    /**
     * Map Java type name to SMT-LIB sort.
     *
     * @param typeName Java type name (e.g., "int", "Integer")
     * @return Corresponding SMT-LIB sort
     */
    private SmtLibSort mapTypeName(String typeName) {
        return switch (typeName) {
            case "int", "Integer", "java.lang.Integer" -> SmtLibSort.INT;
            // Long shares the unbounded Int sort, so long overflow wraparound is not modelled.
            case "long", "Long", "java.lang.Long" -> SmtLibSort.INT; // Long maps to Int
            case "boolean", "Boolean", "java.lang.Boolean" -> SmtLibSort.BOOL;
            case "double", "Double", "java.lang.Double" -> SmtLibSort.REAL;
            // Float and double both map to Real, which is exact arithmetic, so IEEE rounding is
            // not modelled.
            case "float", "Float", "java.lang.Float" -> SmtLibSort.REAL;
            default -> SmtLibSort.INT; // Default to Int
        };
    }

    /**
     * Map Java variable type to SMT-LIB sort.
     */
    private SmtLibSort mapVariableType(TypeMirror type) {
        final TypeKind kind = type.getKind();
        if (kind.isPrimitive()) {
            return typeSortMapper.mapType(kind);
        }
        // For reference types, default to Int (reference equality)
        return SmtLibSort.INT;
    }

    /**
     * Map lambda return type to SMT-LIB sort.
     */
    private SmtLibSort mapReturnType(TypeMirror returnType) {
        final TypeKind kind = returnType.getKind();
        if (kind == TypeKind.VOID) {
            // Void-returning lambdas get Bool return type (dummy)
            return SmtLibSort.BOOL;
        }
        if (kind.isPrimitive()) {
            return typeSortMapper.mapType(kind);
        }
        // For reference types, default to Int (reference identity)
        return SmtLibSort.INT;
    }

    // ========================================================================
    // Private Helper Methods - Body Translation
    // ========================================================================

    /**
     * Translate lambda body to SMT-LIB term.
     *
     * <p>Handles both expression lambdas (x -> x + 1) and block lambdas
     * (x -> { return x + 1; }).
     */
    private SmtLibTerm translateLambdaBody(
            final LambdaExpressionTree lambda,
            final Set<VariableElement> capturedVars) {

        return switch (lambda.getBodyKind()) {
            case EXPRESSION -> {
                // Expression lambda: x -> x + 1
                final ExpressionTree expr = (ExpressionTree) lambda.getBody();
                yield translateExpression(expr, capturedVars);
            }
            case STATEMENT -> {
                // Block lambda: x -> { return x + 1; }
                final BlockTree block = (BlockTree) lambda.getBody();
                yield translateBlockBody(block, capturedVars);
            }
            // The switch covers both BodyKind constants. This branch only guards against a kind
            // added later and yields Int 0.
            default -> {
                // Unsupported lambda body kind
                LOGGER.warn("Unknown lambda body kind: {}", lambda.getBodyKind());
                yield SmtLibTerm.constant("0", SmtLibSort.INT);
            }
        };
    }

    /**
     * Translate expression to SMT-LIB term.
     *
     * <p>Uses a recursive visitor pattern to handle all expression types.
     */
    private SmtLibTerm translateExpression(
            final ExpressionTree expr,
            final Set<VariableElement> capturedVars) {

        // Use visitor to translate expression
        return new LambdaBodyTranslator(capturedVars).translate(expr);
    }

    /**
     * Translate block body to SMT-LIB term.
     *
     * <p>Translates the first return statement, with the local declarations before it bound by
     * {@code let}. For blocks without a return value, returns a conservative over-approximation.
     */
    private SmtLibTerm translateBlockBody(
            final BlockTree block,
            final Set<VariableElement> capturedVars) {

        // Initialized local declarations before the return, in order
        final List<VariableTree> locals = new ArrayList<>();
        // Find return statement in block
        for (StatementTree stmt : block.getStatements()) {
            // Only the first top-level return is used, with the initialized local declarations
            // before it; other statements and nested returns inside if or loop blocks are not
            // examined.
            if (stmt instanceof VariableTree local && local.getInitializer() != null) {
                locals.add(local);
            }
            if (stmt instanceof ReturnTree returnTree) {
                final ExpressionTree returnExpr = returnTree.getExpression();
                if (returnExpr != null) {
                    // Wrapped from the last local outwards, so each initializer sees the locals before it
                    SmtLibTerm body = translateExpression(returnExpr, capturedVars);
                    for (int i = locals.size() - 1; i >= 0; i--) {
                        body = SmtLibTerm.raw("(let ((" + locals.get(i).getName() + " "
                                + translateExpression(locals.get(i).getInitializer(), capturedVars).toSmtLib()
                                + ")) " + body.toSmtLib() + ")", body.getSort());
                    }
                    return body;
                }
                // Void return
                return SmtLibTerm.constant("true", SmtLibSort.BOOL);
            }
        }

        // No return statement found - conservative over-approximation
        return SmtLibTerm.constant("true", SmtLibSort.BOOL);
    }

    /**
     * Generate SMT-LIB define-fun code.
     */
    private String generateDefineFun(
            final String name,
            final List<SmtLibParam> params,
            final SmtLibSort returnSort,
            final SmtLibTerm body) {

        final StringBuilder sb = new StringBuilder();
        // An empty parameter list still prints (), which SMT-LIB requires for a zero-arity
        // define-fun.
        sb.append("(define-fun ").append(name).append(" (");

        // Add parameters
        for (int i = 0; i < params.size(); i++) {
            final SmtLibParam param = params.get(i);
            sb.append("(").append(param.name()).append(" ")
              .append(param.sort().toSmtLib()).append(")");
            // A separator is placed only between parameters. For example, two params give
            // (define-fun lambda_1 ((x Int) (captured_n Int)) Int body).
            if (i < params.size() - 1) {
                sb.append(" ");
            }
        }

        sb.append(") ").append(returnSort.toSmtLib()).append(" ");
        sb.append(body.toSmtLib());
        sb.append(")");

        return sb.toString();
    }

    // ========================================================================
    // Inner Class - Lambda Body Translator
    // ========================================================================

    /**
     * Visitor for translating lambda body expressions to SMT-LIB.
     *
     * <p>Implements recursive descent translation for common Java expressions.
     */
    private class LambdaBodyTranslator extends SimpleTreeVisitor<SmtLibTerm, Void> {

        private final Set<VariableElement> capturedVars;

        LambdaBodyTranslator(final Set<VariableElement> capturedVars) {
            this.capturedVars = capturedVars;
        }

        SmtLibTerm translate(final ExpressionTree expr) {
            // The visitor is stateless apart from capturedVars, so a fresh instance per expression
            // is enough. Recursion passes through translate.
            return expr.accept(this, null);
        }

        @Override
        public SmtLibTerm visitLiteral(final LiteralTree node, final Void unused) {
            final Object value = node.getValue();
            if (value instanceof Integer || value instanceof Long) {
                // Integer and Long literals print their decimal value directly. A negative literal
                // arrives as a UNARY_MINUS node, not a negative value here.
                return SmtLibTerm.constant(value.toString(), SmtLibSort.INT);
            }
            if (value instanceof Boolean) {
                return SmtLibTerm.constant(value.toString(), SmtLibSort.BOOL);
            }
            if (value instanceof Double || value instanceof Float) {
                return builder.mkRealLiteral((Number) value);
            }
            // Literals that are not numeric or boolean, such as strings, chars and null, all
            // become the Int constant 0.
            return SmtLibTerm.constant("0", SmtLibSort.INT);
        }

        @Override
        public SmtLibTerm visitIdentifier(final IdentifierTree node, final Void unused) {
            final String name = node.getName().toString();

            // Check if this is a captured variable
            for (VariableElement captured : capturedVars) {
                if (captured.getSimpleName().toString().equals(name)) {
                    // The sort matches the one given to the captured_ parameter by mapVariableType.
                    return SmtLibTerm.variable("captured_" + name, mapVariableType(captured.asType()));
                }
            }

            // Regular parameter or variable
            return SmtLibTerm.variable(name, SmtLibSort.INT);
        }

        @Override
        public SmtLibTerm visitBinary(final BinaryTree node, final Void unused) {
            // Both operands are translated before the operator is known, so unsupported operators
            // still translate and log their operands.
            final SmtLibTerm left = translate(node.getLeftOperand());
            final SmtLibTerm right = translate(node.getRightOperand());

            return switch (node.getKind()) {
                case PLUS -> builder.mkAdd(left, right);
                case MINUS -> builder.mkSub(left, right);
                case MULTIPLY -> builder.mkMul(left, right);
                case DIVIDE -> builder.mkJavaDiv(left, right);
                case REMAINDER -> builder.mkJavaRem(left, right);
                case GREATER_THAN -> builder.mkGt(left, right);
                case GREATER_THAN_EQUAL -> builder.mkGe(left, right);
                case LESS_THAN -> builder.mkLt(left, right);
                case LESS_THAN_EQUAL -> builder.mkLe(left, right);
                case EQUAL_TO -> builder.mkEq(left, right);
                // Java != has no single SMT-LIB operator, so it is encoded as (not (= l r)).
                case NOT_EQUAL_TO -> builder.mkNot(builder.mkEq(left, right));
                // && and || map to strict and/or. The short-circuit evaluation order does not
                // matter because the translated terms have no side effects.
                case CONDITIONAL_AND -> builder.mkAnd(left, right);
                case CONDITIONAL_OR -> builder.mkOr(left, right);
                default -> {
                    LOGGER.warn("Unsupported binary operator: {}", node.getKind());
                    // An unsupported operator yields Int 0, which may not match the sort expected
                    // by the surrounding term.
                    yield SmtLibTerm.constant("0", SmtLibSort.INT);
                }
            };
        }

        @Override
        public SmtLibTerm visitUnary(final UnaryTree node, final Void unused) {
            final SmtLibTerm operand = translate(node.getExpression());

            return switch (node.getKind()) {
                case LOGICAL_COMPLEMENT -> builder.mkNot(operand);
                // SMT-LIB unary minus is written here as (- 0 x). For example, -x becomes (- 0 x),
                // which is Int-sorted because of the Int constant 0.
                case UNARY_MINUS -> builder.mkSub(SmtLibTerm.constant("0", SmtLibSort.INT), operand);
                // Unary plus does not change the value, so the operand term is returned unchanged.
                case UNARY_PLUS -> operand;
                default -> {
                    LOGGER.warn("Unsupported unary operator: {}", node.getKind());
                    // Other unary kinds, such as ++ and --, are translated as their bare operand,
                    // so any side effect is dropped.
                    yield operand;
                }
            };
        }

        @Override
        public SmtLibTerm visitParenthesized(final ParenthesizedTree node, final Void unused) {
            return translate(node.getExpression());
        }

        @Override
        public SmtLibTerm visitConditionalExpression(final ConditionalExpressionTree node, final Void unused) {
            final SmtLibTerm condition = translate(node.getCondition());
            final SmtLibTerm thenExpr = translate(node.getTrueExpression());
            final SmtLibTerm elseExpr = translate(node.getFalseExpression());

            // The ite sort is taken from the then-branch only. Both branches are assumed to
            // translate to the same sort.
            return SmtLibTerm.function("ite", thenExpr.getSort(), condition, thenExpr, elseExpr);
        }

        @Override
        protected SmtLibTerm defaultAction(final Tree node, final Void unused) {
            LOGGER.warn("Unsupported expression in lambda body: {}", node.getKind());
            // Any unhandled node, such as a method call, field access or cast, yields the Int
            // constant 0 after a warning.
            return SmtLibTerm.constant("0", SmtLibSort.INT);
        }
    }

    // ========================================================================
    // Inner Record Types
    // ========================================================================

    /**
     * Result of lambda encoding containing function metadata.
     *
     * <p>This record encapsulates all information about an encoded lambda:
     * <ul>
     *   <li><b>name</b>: Unique lambda function name (e.g., "lambda_1")</li>
     *   <li><b>params</b>: Function parameters (original + captured)</li>
     *   <li><b>captureTimeValues</b>: Values of captured variables at capture time</li>
     *   <li><b>smtDefinition</b>: Generated SMT-LIB define-fun code</li>
     *   <li><b>returnSort</b>: Return type sort</li>
     * </ul>
     *
     * @param name Lambda function name
     * @param params Lambda parameters (including captured variables)
     * @param captureTimeValues Captured variable values
     * @param smtDefinition SMT-LIB define-fun code
     * @param returnSort Return type sort
     */
    public record LambdaEncoding(
            @NonNull String name,
            @NonNull List<SmtLibParam> params,
            @NonNull Map<VariableElement, SmtLibTerm> captureTimeValues,
            @NonNull String smtDefinition,
            @NonNull SmtLibSort returnSort) {

        public LambdaEncoding {
            Objects.requireNonNull(name, "name must not be null");
            Objects.requireNonNull(params, "params must not be null");
            Objects.requireNonNull(captureTimeValues, "captureTimeValues must not be null");
            Objects.requireNonNull(smtDefinition, "smtDefinition must not be null");
            Objects.requireNonNull(returnSort, "returnSort must not be null");

            // Defensive copies keep the record's contents fixed after construction, even if the
            // caller later mutates the lists or maps it passed in.
            params = List.copyOf(params);
            // Keep insertion order so captured values line up with the captured parameters
            captureTimeValues = Collections.unmodifiableMap(new LinkedHashMap<>(captureTimeValues));
        }

        /**
         * Returns the number of explicit parameters (excluding captured variables).
         *
         * @return Parameter count
         */
        public int parameterCount() {
            // Assumes captureTimeValues holds exactly one entry per captured_ parameter in params.
            // If the caller passes a map of a different size, this count no longer equals the
            // number of explicit parameters. For example, 3 params with 1 capture gives 2.
            return params.size() - captureTimeValues.size();
        }

        /**
         * Returns the number of captured variables.
         *
         * @return Capture count
         */
        public int captureCount() {
            return captureTimeValues.size();
        }

        /**
         * Checks if this lambda captures any variables.
         *
         * @return true if lambda has captured variables
         */
        public boolean hasCaptures() {
            return !captureTimeValues.isEmpty();
        }
    }

    /**
     * Function parameter with name and sort.
     *
     * <p>Represents a typed parameter in a lambda function definition.
     *
     * @param name Parameter name
     * @param sort Parameter sort
     */
    public record SmtLibParam(
            @NonNull String name,
            @NonNull SmtLibSort sort) {

        public SmtLibParam {
            Objects.requireNonNull(name, "name must not be null");
            Objects.requireNonNull(sort, "sort must not be null");
        }
    }
}
