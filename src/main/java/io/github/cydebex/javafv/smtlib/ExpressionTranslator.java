package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ConditionalExpressionTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.InstanceOfTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberReferenceTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TypeCastTree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.util.SimpleTreeVisitor;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Translates Java expressions to SMT-LIB terms using visitor pattern.
 *
 * <p>This class serves as the central coordinator for expression translation,
 * delegating specialized translation tasks to other encoders in the SMT-LIB package.
 * It integrates with SSAEncoder for variable versioning and SmtLibContext for
 * type lookups.
 *
 * <p><b>Expression Categories:</b>
 * <ul>
 *   <li><b>Arithmetic</b>: PLUS/MINUS/MULT/DIV/MOD → mkAdd/Sub/Mul/Div/Mod</li>
 *   <li><b>Bitwise</b>: AND/OR/XOR/SHL/SHR/USHR → mkBvAnd/Or/Xor/Shl/Ashr/Lshr</li>
 *   <li><b>Comparison</b>: EQ/NE/LT/LE/GT/GE → mkEq/Lt/Le/Gt/Ge (with negation)</li>
 *   <li><b>Logical</b>: CONDITIONAL_AND/OR/NOT → mkAnd/Or/Not</li>
 *   <li><b>Identifiers</b>: Variable reference with SSA versioning</li>
 *   <li><b>Literals</b>: Int/Long/Boolean/Double/Char/String → constant terms</li>
 *   <li><b>Unary</b>: PREFIX/POSTFIX increment/decrement, NOT, NEGATE</li>
 *   <li><b>Assignments</b>: Assignment and compound assignment operators</li>
 *   <li><b>Conditional</b>: Ternary operator (cond ? true : false) → ite</li>
 *   <li><b>Calls</b>: Method invocations and array access → delegated; field access → opaque function</li>
 *   <li><b>Objects</b>: new, instanceof → opaque constants or boolean variables</li>
 * </ul>
 *
 * <p><b>SSA Versioning Contract:</b>
 * <ul>
 *   <li>Identifiers refer to <i>currentVersion</i> via {@code ssaEncoder.getCurrentVersionName(name)}</li>
 *   <li>Only assignments / compound assignments / prefix/postfix inc/dec <i>bump</i> versions via {@code ssaEncoder.nextVersion(...)}</li>
 * </ul>
 *
 * <pre>{@code
 * ExpressionTranslator translator = new ExpressionTranslator(context, builder, ssaEncoder);
 *
 * // x + 5
 * SmtLibTerm result = translator.translate(expr);
 * }</pre>
 */
public final class ExpressionTranslator {

    /**
     * Shared by every instance and every opaque name, so a single translation run sees gaps in the
     * numbering whenever another run draws names concurrently.
     */
    private static final AtomicLong OPAQUE_COUNTER = new AtomicLong(0);

    private final SmtLibContext context;
    private final SmtLibBuilder builder;
    private final SSAEncoder ssaEncoder;

    // Specialized translators (optional, set via setters)
    private MethodCallTranslator methodCallTranslator;
    private ArrayTranslator arrayTranslator;
    private TypeCastEncoder typeCastEncoder;
    /**
     * Per-instance index passed to each cast encoding; it only grows, so each cast in this
     * translator gets a distinct index.
     */
    private int castCounter = 0;

    /**
     * Create a new expression translator with required dependencies.
     *
     * @param context the SMT-LIB context (provides symbol table access)
     * @param builder the SMT-LIB builder (for term construction)
     * @param ssaEncoder the SSA encoder (for variable versioning)
     * @throws NullPointerException if any parameter is null
     */
    public ExpressionTranslator(@NonNull SmtLibContext context,
                               @NonNull SmtLibBuilder builder,
                               @NonNull SSAEncoder ssaEncoder) {
        this.context = Objects.requireNonNull(context, "context");
        this.builder = Objects.requireNonNull(builder, "builder");
        this.ssaEncoder = Objects.requireNonNull(ssaEncoder, "ssaEncoder");
    }

    /**
     * Set the method call translator for method invocations.
     *
     * @param translator the method call translator
     * @throws NullPointerException if translator is null
     */
    public void setMethodCallTranslator(@NonNull MethodCallTranslator translator) {
        this.methodCallTranslator = Objects.requireNonNull(translator, "translator");
    }

    /**
     * Set the array translator for array access expressions.
     *
     * @param translator the array translator
     * @throws NullPointerException if translator is null
     */
    public void setArrayTranslator(@NonNull ArrayTranslator translator) {
        this.arrayTranslator = Objects.requireNonNull(translator, "translator");
    }

    /**
     * Set the type cast encoder for type cast expressions.
     *
     * @param encoder the type cast encoder
     * @throws NullPointerException if encoder is null
     */
    public void setTypeCastEncoder(@NonNull TypeCastEncoder encoder) {
        this.typeCastEncoder = Objects.requireNonNull(encoder, "encoder");
    }

    /**
     * Translate an expression to an SMT-LIB term.
     *
     * <p>This is the main entry point for expression translation, delegating to
     * the visitor pattern via {@link ExpressionTree#accept(com.sun.source.tree.TreeVisitor, Object)}.
     *
     * @param expr the expression to translate
     * @return the SMT-LIB term representation
     * @throws NullPointerException if expr is null
     */
    @NonNull
    public SmtLibTerm translate(@NonNull ExpressionTree expr) {
        Objects.requireNonNull(expr, "expr");
        return expr.accept(new ExpressionVisitor(), null);
    }

    private static String freshOpaqueName(String prefix) {
        // Names are unique across all translator instances in the process because the counter is
        // static and atomic, e.g. prefix "call" yields call_0, then call_1.
        return prefix + "_" + OPAQUE_COUNTER.getAndIncrement();
    }

    /**
     * Visitor implementation for expression translation.
     */
    private final class ExpressionVisitor extends SimpleTreeVisitor<SmtLibTerm, Void> {

        @Override
        public SmtLibTerm visitLiteral(LiteralTree node, Void unused) {
            Object value = node.getValue();
            if (value instanceof Integer) {
                return SmtLibTerm.constant(value.toString(), SmtLibSort.INT);
            }
            if (value instanceof Long) {
                // Long values share the unbounded INT sort with ints, so no 64-bit overflow is
                // modelled.
                return SmtLibTerm.constant(value.toString(), SmtLibSort.INT);
            }
            if (value instanceof Boolean) {
                return SmtLibTerm.constant(value.toString(), SmtLibSort.BOOL);
            }
            if (value instanceof Double || value instanceof Float) {
                return builder.mkRealLiteral((Number) value);
            }
            if (value instanceof Character) {
                // A char is widened to its numeric value, so 'A' becomes the INT constant 65.
                int codePoint = (Character) value;
                return SmtLibTerm.constant(Integer.toString(codePoint), SmtLibSort.INT);
            }
            if (value instanceof String) {
                // Every string literal gets a fresh REF constant, so two equal literals are not
                // known to be equal.
                String opaqueName = freshOpaqueName("str");
                return SmtLibTerm.constant(opaqueName, SmtLibSort.REF);
            }
            // A null literal becomes the integer 0, the same term as the int literal 0.
            if (value == null) {
                return SmtLibTerm.constant("0", SmtLibSort.INT);
            }

            return SmtLibTerm.constant(freshOpaqueName("unsupported_literal"), SmtLibSort.INT);
        }

        @Override
        public SmtLibTerm visitIdentifier(IdentifierTree node, Void unused) {
            String varName = node.getName().toString();

            // Names not found in the current scope fall back to INT rather than failing, so
            // undeclared names still produce a term.
            Optional<SmtLibSort> sortOpt = context.getCurrentScope().lookupVariable(varName);
            SmtLibSort sort = sortOpt.orElse(SmtLibSort.INT);

            // Use current SSA version name
            String ssaName = ssaEncoder.getCurrentVersionName(varName);
            return SmtLibTerm.variable(ssaName, sort);
        }

        @Override
        public SmtLibTerm visitBinary(BinaryTree node, Void unused) {
            // Both operands are always translated, left before right, so side effects in the right
            // operand of && or || are applied even when Java would short-circuit them.
            SmtLibTerm left = translate(node.getLeftOperand());
            SmtLibTerm right = translate(node.getRightOperand());

            return switch (node.getKind()) {
                // Arithmetic
                case PLUS -> plus(left, right);
                case MINUS -> builder.mkSub(left, right);
                case MULTIPLY -> builder.mkMul(left, right);
                case DIVIDE -> builder.mkJavaDiv(left, right);
                case REMAINDER -> builder.mkJavaRem(left, right);

                // Logical / boolean
                case CONDITIONAL_AND -> builder.mkAnd(left, right);
                case CONDITIONAL_OR -> builder.mkOr(left, right);

                // Comparisons
                case EQUAL_TO -> builder.mkEq(left, right);
                // Inequality is encoded as the negation of equality, since the comparison set has
                // no separate not-equal builder.
                case NOT_EQUAL_TO -> builder.mkNot(builder.mkEq(left, right));
                case LESS_THAN -> builder.mkLt(left, right);
                case LESS_THAN_EQUAL -> builder.mkLe(left, right);
                case GREATER_THAN -> builder.mkGt(left, right);
                case GREATER_THAN_EQUAL -> builder.mkGe(left, right);

                // Bitwise / shifts
                case AND -> and(left, right);
                case OR -> or(left, right);
                case XOR -> xor(left, right);
                case LEFT_SHIFT -> builder.mkBvShl(left, right);
                case RIGHT_SHIFT -> builder.mkBvAshr(left, right);
                case UNSIGNED_RIGHT_SHIFT -> builder.mkBvLshr(left, right);

                default -> SmtLibTerm.constant(freshOpaqueName("unsupported_binop"), SmtLibSort.INT);
            };
        }

        /**
         * Java +, for {@code +} and {@code +=}: a string concatenation, an opaque reference, when
         * either side is a reference, else an addition.
         */
        private SmtLibTerm plus(SmtLibTerm left, SmtLibTerm right) {
            return SmtLibSort.REF.equals(left.getSort()) || SmtLibSort.REF.equals(right.getSort())
                    ? SmtLibTerm.constant(freshOpaqueName("str"), SmtLibSort.REF)
                    : builder.mkAdd(left, right);
        }

        /** Java &amp;, for {@code &} and {@code &=}: logical on booleans, else bitwise. */
        private SmtLibTerm and(SmtLibTerm left, SmtLibTerm right) {
            return SmtLibSort.BOOL.equals(left.getSort())
                    ? builder.mkAnd(left, right) : builder.mkBvAnd(left, right);
        }

        /** Java |, for {@code |} and {@code |=}: logical on booleans, else bitwise. */
        private SmtLibTerm or(SmtLibTerm left, SmtLibTerm right) {
            return SmtLibSort.BOOL.equals(left.getSort())
                    ? builder.mkOr(left, right) : builder.mkBvOr(left, right);
        }

        /** Java ^, for {@code ^} and {@code ^=}: inequality on booleans, else bitwise. */
        private SmtLibTerm xor(SmtLibTerm left, SmtLibTerm right) {
            return SmtLibSort.BOOL.equals(left.getSort())
                    ? builder.mkNot(builder.mkEq(left, right)) : builder.mkBvXor(left, right);
        }

        @Override
        public SmtLibTerm visitUnary(UnaryTree node, Void unused) {
            return switch (node.getKind()) {
                case LOGICAL_COMPLEMENT -> {
                    SmtLibTerm operand = translate(node.getExpression());
                    yield builder.mkNot(operand);
                }
                case UNARY_MINUS -> {
                    SmtLibTerm operand = translate(node.getExpression());
                    // Negation is encoded as 0 minus the operand, with the zero built in the
                    // operand's own sort.
                    yield builder.mkSub(SmtLibTerm.constant("0", operand.getSort()), operand);
                }
                case UNARY_PLUS -> translate(node.getExpression());
                case BITWISE_COMPLEMENT -> {
                    SmtLibTerm operand = translate(node.getExpression());
                    yield builder.mkBvNot(operand);
                }
                case PREFIX_INCREMENT -> {
                    // Prefix forms translate the operand first so the read uses the current
                    // version, then bump; the returned term is the old version plus or minus one,
                    // e.g. x_2 + 1 while x_3 becomes current.
                    SmtLibTerm current = translate(node.getExpression());
                    SmtLibTerm incremented = builder.mkAdd(current, SmtLibTerm.constant("1", SmtLibSort.INT));
                    bumpSsaIfIdentifier(node.getExpression());
                    yield incremented;
                }
                case PREFIX_DECREMENT -> {
                    SmtLibTerm current = translate(node.getExpression());
                    SmtLibTerm decremented = builder.mkSub(current, SmtLibTerm.constant("1", SmtLibSort.INT));
                    bumpSsaIfIdentifier(node.getExpression());
                    yield decremented;
                }
                case POSTFIX_INCREMENT -> {
                    // Postfix yields the value read before the bump, so the caller sees the old
                    // version; no incremented term is built and the new SSA version is left
                    // unconstrained here.
                    SmtLibTerm oldValue = translate(node.getExpression());
                    bumpSsaIfIdentifier(node.getExpression());
                    yield oldValue;
                }
                case POSTFIX_DECREMENT -> {
                    SmtLibTerm oldValue = translate(node.getExpression());
                    bumpSsaIfIdentifier(node.getExpression());
                    yield oldValue;
                }
                default -> SmtLibTerm.constant(freshOpaqueName("unsupported_unary"), SmtLibSort.INT);
            };
        }

        @Override
        public SmtLibTerm visitAssignment(AssignmentTree node, Void unused) {
            // The right-hand side must be translated before the bump so that in x = x + 1 the read
            // refers to the old version and not the fresh one; the returned term is the value
            // only, with no equality to the new version asserted here.
            SmtLibTerm rhs = translate(node.getExpression());
            bumpSsaIfIdentifier(node.getVariable());
            return rhs;
        }

        @Override
        public SmtLibTerm visitCompoundAssignment(CompoundAssignmentTree node, Void unused) {
            // Both operands are read before any bump, so in x += x both sides use the same current
            // version.
            SmtLibTerm lhs = translate(node.getVariable());
            SmtLibTerm rhs = translate(node.getExpression());

            SmtLibTerm newValue;
            switch (node.getKind()) {
                case PLUS_ASSIGNMENT -> newValue = plus(lhs, rhs);
                case MINUS_ASSIGNMENT -> newValue = builder.mkSub(lhs, rhs);
                case MULTIPLY_ASSIGNMENT -> newValue = builder.mkMul(lhs, rhs);
                case DIVIDE_ASSIGNMENT -> newValue = builder.mkJavaDiv(lhs, rhs);
                case REMAINDER_ASSIGNMENT -> newValue = builder.mkJavaRem(lhs, rhs);
                case AND_ASSIGNMENT -> newValue = and(lhs, rhs);
                case OR_ASSIGNMENT -> newValue = or(lhs, rhs);
                case XOR_ASSIGNMENT -> newValue = xor(lhs, rhs);
                case LEFT_SHIFT_ASSIGNMENT -> newValue = builder.mkBvShl(lhs, rhs);
                case RIGHT_SHIFT_ASSIGNMENT -> newValue = builder.mkBvAshr(lhs, rhs);
                case UNSIGNED_RIGHT_SHIFT_ASSIGNMENT -> newValue = builder.mkBvLshr(lhs, rhs);
                // Returning early skips the bump below, so an unsupported operator leaves the
                // variable at its current version.
                default -> {
                    // Unsupported operator: no SSA version bump
                    return SmtLibTerm.constant(freshOpaqueName("unsupported_compound"), SmtLibSort.INT);
                }
            }

            // Only identifiers get a new version; for field or array targets the new value is
            // computed but no version changes.
            bumpSsaIfIdentifier(node.getVariable());
            return newValue;
        }

        @Override
        public SmtLibTerm visitConditionalExpression(ConditionalExpressionTree node, Void unused) {
            SmtLibTerm condition = translate(node.getCondition());
            SmtLibTerm thenExpr = translate(node.getTrueExpression());
            SmtLibTerm elseExpr = translate(node.getFalseExpression());

            // The result sort is taken from the true branch; the false branch is assumed to share
            // it.
            SmtLibSort resultSort = thenExpr.getSort();
            return SmtLibTerm.function("ite", resultSort, condition, thenExpr, elseExpr);
        }

        @Override
        public SmtLibTerm visitParenthesized(ParenthesizedTree node, Void unused) {
            return translate(node.getExpression());
        }

        @Override
        public SmtLibTerm visitInstanceOf(InstanceOfTree node, Void unused) {
            // Get expression name
            ExpressionTree exprTree = node.getExpression();
            String varName;
            SmtLibSort exprSort = SmtLibSort.INT;
            if (exprTree.getKind() == Tree.Kind.IDENTIFIER) {
                String baseName = ((IdentifierTree) exprTree).getName().toString();
                exprSort = context.getCurrentScope().lookupVariable(baseName).orElse(SmtLibSort.INT);
                varName = ssaEncoder.getCurrentVersionName(baseName);
            } else {
                // A non-identifier operand gets a fresh base name, so each such instanceof
                // produces an independent boolean with no link to the operand's term.
                varName = "expr_" + OPAQUE_COUNTER.getAndIncrement();
            }

            // Get type name from type tree
            Tree typeTree = node.getType();
            String typeName;
            if (typeTree != null) {
                // Extract simple name from type tree (e.g., "List" from "java.util.List")
                String typeStr = typeTree.toString();
                int dotIdx = typeStr.lastIndexOf('.');
                typeName = dotIdx >= 0 ? typeStr.substring(dotIdx + 1) : typeStr;
            } else {
                typeName = "Type" + OPAQUE_COUNTER.getAndIncrement();
            }

            // Create boolean variable: expr_is_Type
            String boolVarName = varName + "_is_" + typeName;

            // Pattern variable (if present): expr_as_Type_ref
            if (node.getPattern() != null) {
                // The witness and the operand share the operand's scope sort, falling back to INT.
                SmtLibTerm witnessVar = SmtLibTerm.variable(varName + "_as_" + typeName + "_ref", exprSort);
                // Axiom: (=> expr_is_Type (= expr_as_Type_ref expr))
                // When instanceof is true, the witness variable should equal the original expression
                SmtLibTerm instanceofTerm = SmtLibTerm.variable(boolVarName, SmtLibSort.BOOL);
                SmtLibTerm exprTerm = SmtLibTerm.variable(varName, exprSort);
                // This assertion is added to the builder as a side effect of translating the
                // expression, so translating the same instanceof twice adds it twice.
                builder.addAssert(
                    builder.mkImplies(instanceofTerm, builder.mkEq(witnessVar, exprTerm))
                );
            }

            // Return boolean result
            return SmtLibTerm.variable(boolVarName, SmtLibSort.BOOL);
        }

        @Override
        public SmtLibTerm visitTypeCast(TypeCastTree node, Void unused) {
            // The cast itself never changes the returned term; the encoder is only given a chance
            // to record constraints about it.
            SmtLibTerm inner = translate(node.getExpression());

            // Encode through TypeCastEncoder if available
            if (typeCastEncoder != null) {
                String targetTypeName = node.getType().toString();
                String sourceTypeName = inner.getSort().toSmtLib();
                typeCastEncoder.encodeCast(targetTypeName, sourceTypeName, inner, castCounter++);
            }

            return inner;
        }

        @Override
        public SmtLibTerm visitMemberSelect(MemberSelectTree node, Void unused) {
            SmtLibTerm receiver = translate(node.getExpression());
            String fieldName = node.getIdentifier().toString();

            // Every field access gets a fresh function name, so two reads of the same field on the
            // same receiver are not known to be equal.
            String opaqueName = freshOpaqueName("field_" + fieldName);
            return SmtLibTerm.function(opaqueName, SmtLibSort.INT, receiver);
        }

        @Override
        public SmtLibTerm visitMethodInvocation(MethodInvocationTree node, Void unused) {
            // Delegate to MethodCallTranslator if available
            if (methodCallTranslator != null) {
                // When a call translator is set, arguments and receiver are left entirely to it;
                // otherwise the call becomes a fresh INT constant and any side effects inside the
                // arguments are lost.
                return methodCallTranslator.translateCall(node);
            }

            String opaqueName = freshOpaqueName("call");
            return SmtLibTerm.constant(opaqueName, SmtLibSort.INT);
        }

        @Override
        public SmtLibTerm visitArrayAccess(ArrayAccessTree node, Void unused) {
            // Delegate to ArrayTranslator if available
            if (arrayTranslator == null) {
                return SmtLibTerm.constant(freshOpaqueName("unsupported_array_access"), SmtLibSort.INT);
            }

            SmtLibTerm array = translate(node.getExpression());
            SmtLibTerm index = translate(node.getIndex());
            return arrayTranslator.translateAccess(array, index);
        }

        @Override
        public SmtLibTerm visitNewClass(NewClassTree node, Void unused) {
            String opaqueName = freshOpaqueName("newObj");
            return SmtLibTerm.constant(opaqueName, SmtLibSort.REF);
        }

        @Override
        public SmtLibTerm visitNewArray(NewArrayTree node, Void unused) {
            String opaqueName = freshOpaqueName("newArr");
            // Every new array is typed as an INT-to-INT array regardless of its element type, and
            // its contents are unconstrained.
            SmtLibSort arraySort = SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);
            return SmtLibTerm.constant(opaqueName, arraySort);
        }

        @Override
        public SmtLibTerm visitLambdaExpression(LambdaExpressionTree node, Void unused) {
            String opaqueName = freshOpaqueName("lambda");
            return SmtLibTerm.constant(opaqueName, SmtLibSort.REF);
        }

        @Override
        public SmtLibTerm visitMemberReference(MemberReferenceTree node, Void unused) {
            String opaqueName = freshOpaqueName("methodRef");
            return SmtLibTerm.constant(opaqueName, SmtLibSort.REF);
        }

        @Override
        protected SmtLibTerm defaultAction(Tree node, Void unused) {
            // Any tree kind without its own visit method falls back to a fresh INT constant
            // instead of failing.
            return SmtLibTerm.constant(freshOpaqueName("unsupported"), SmtLibSort.INT);
        }

        /**
         * Starts a new SSA version only for plain identifiers, using the scope's sort or INT when
         * the name is not declared in the current scope; any other target kind is ignored.
         */
        private void bumpSsaIfIdentifier(ExpressionTree expr) {
            if (expr.getKind() == Tree.Kind.IDENTIFIER) {
                String varName = ((IdentifierTree) expr).getName().toString();

                Optional<SmtLibSort> sortOpt = context.getCurrentScope().lookupVariable(varName);
                SmtLibSort sort = sortOpt.orElse(SmtLibSort.INT);

                ssaEncoder.nextVersion(varName, sort);
            }
        }
    }
}
