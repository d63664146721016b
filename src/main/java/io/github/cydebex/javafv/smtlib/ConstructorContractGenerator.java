package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.analyzer.ConstructorPrologueInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates ACSL contracts for constructors based on flexible constructor body detection.
 * <p>
 * Uses {@link ConstructorPrologueInfo} from
 * {@link io.github.cydebex.javafv.analyzer.ConstructorPrologueAnalyzer}
 * to generate appropriate ACSL contract blocks:
 * </p>
 * <ul>
 *   <li><b>Traditional constructors</b>: Unified contract with {@code \ensures \initialized(this)}</li>
 *   <li><b>Flexible constructors</b>: Split contracts with prologue/epilogue blocks</li>
 * </ul>
 *
 * <h2>Flexible Constructor Contract Generation</h2>
 *
 * <p>For constructors with prologue statements (Java 25 JEP 513), generates:</p>
 * <ul>
 *   <li>{@code prologueContract}: {@code \requires} clauses from prologue guards + {@code \assigns} clauses</li>
 *   <li>{@code epilogueContract}: Parameter-to-field {@code \requires} + {@code \initialized(this)} postcondition</li>
 * </ul>
 *
 * <h3>Example: PositiveBalance Constructor</h3>
 *
 * <pre>{@code
 * public class PositiveBalance extends BankAccount {
 *     private int balance;
 *
 *     public PositiveBalance(int initialBalance) {
 *         if (initialBalance < 0 || initialBalance > 10000) {  // Prologue guard
 *             throw new IllegalArgumentException("Invalid balance");
 *         }
 *         super(initialBalance);  // Boundary - prologue ends
 *         this.balance = initialBalance;  // Epilogue starts
 *     }
 * }
 * }</pre>
 *
 * <h3>Generated ACSL Contracts</h3>
 *
 * <pre>
 * // Prologue contract:
 * /*@ \requires !(initialBalance &lt; 0 || initialBalance &gt; 10000); @*&#47;
 *
 * // Epilogue contract:
 * /*@ \ensures \initialized(this); @*&#47;
 * </pre>
 *
 * <h3>Traditional Constructor Example</h3>
 *
 * <pre>
 * // Traditional constructor (no prologue):
 * public BankAccount(int initialBalance) {
 *     super();
 *     this.balance = initialBalance;
 * }
 *
 * // Unified contract:
 * /*@ \ensures \initialized(this); @*&#47;
 * </pre>
 */
final class ConstructorContractGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConstructorContractGenerator.class);

    /**
     * Mapping from Tree.Kind boolean operators to their logical negation.
     * <p>
     * Used by {@link #negateCondition(ExpressionTree)} to negate binary comparison
     * expressions without using "!" prefix.
     * </p>
     */
    private static final Map<Tree.Kind, String> NEGATED_OPERATORS = Map.of(
        Tree.Kind.LESS_THAN, ">=",
        Tree.Kind.LESS_THAN_EQUAL, ">",
        Tree.Kind.GREATER_THAN, "<=",
        Tree.Kind.GREATER_THAN_EQUAL, "<",
        Tree.Kind.EQUAL_TO, "!=",
        Tree.Kind.NOT_EQUAL_TO, "=="
    );

    /**
     * Container for constructor contract blocks.
     * <p>
     * For traditional constructors, {@code hasPrologue} is false and {@code prologueContract}
     * is empty. For flexible constructors, both contract blocks are populated.
     * </p>
     *
     * @param prologueContract ACSL contract for prologue phase (requires + assigns)
     * @param epilogueContract ACSL contract for epilogue phase (requires parameter-field + ensures initialized)
     * @param hasPrologue whether constructor has prologue (flexible constructor)
     */
    record ConstructorContract(
        /**
         * ACSL contract for prologue phase (guards + assigns).
         * <p>For traditional constructors, this is empty.</p>
         * <p>For flexible constructors, contains:</p>
         * <ul>
         *   <li>{@code \requires} clauses from prologue guard conditions</li>
         *   <li>{@code \assigns} clauses for fields assigned in prologue</li>
         * </ul>
         */
        @NonNull String prologueContract,

        /**
         * ACSL contract for epilogue phase (parameter-field equality + initialized).
         * <p>Contains:</p>
         * <ul>
         *   <li>{@code \requires} clauses linking parameters to assigned fields</li>
         *   <li>{@code \ensures \initialized(this)} postcondition</li>
         * </ul>
         */
        @NonNull String epilogueContract,

        /**
         * Whether constructor has prologue (flexible constructor).
         * <p>Used to distinguish traditional vs flexible constructors.</p>
         */
        boolean hasPrologue
    ) {
        /**
         * Creates a new ConstructorContract.
         *
         * @throws NullPointerException if prologueContract or epilogueContract is null
         */
        ConstructorContract {
            // Empty strings are accepted; a traditional constructor uses "" as its prologue
            // contract.
            Objects.requireNonNull(prologueContract, "prologueContract");
            Objects.requireNonNull(epilogueContract, "epilogueContract");
        }
    }

    /**
     * Represents a single ACSL contract clause (keyword + expression).
     * <p>
     * Used internally to build structured ACSL blocks before formatting to string.
     * Supports ACSL keywords: {@code \requires}, {@code \ensures}, {@code \assigns}.
     * </p>
     *
     * @param keyword ACSL keyword ({@code \requires}, {@code \ensures}, {@code \assigns})
     * @param expression expression text (without trailing semicolon)
     */
    record ContractClause(@NonNull String keyword, @NonNull String expression) {
        /**
         * Creates a new ContractClause.
         *
         * @throws NullPointerException if keyword or expression is null
         */
        ContractClause {
            Objects.requireNonNull(keyword, "keyword");
            Objects.requireNonNull(expression, "expression");
        }

        /**
         * Formats this clause as ACSL syntax.
         *
         * @return ACSL clause string (e.g., "{@code \requires balance >= 0;}")
         */
        String toAcsl() {
            // Plain concatenation, e.g. keyword "\requires" and expression "x >= 0" give
            // "\requires x >= 0;".
            return keyword + " " + expression + ";";
        }
    }

    /**
     * Generates constructor contract from ConstructorPrologueInfo.
     * <p>
     * Factory method that detects constructor type and generates appropriate
     * ACSL contract blocks.
     * </p>
     *
     * @param info constructor prologue information from analyzer (must not be null)
     * @param className the declaring class name for logging (must not be null)
     * @return constructor contract with prologue and epilogue blocks (never null)
     * @throws NullPointerException if info or className is null
     */
    @NonNull ConstructorContract generate(@NonNull ConstructorPrologueInfo info, @NonNull String className) {
        Objects.requireNonNull(info, "info");
        Objects.requireNonNull(className, "className");

        // When there is no prologue, the prologue statements are not looked at and the result
        // always has an empty prologue string and hasPrologue false.
        if (!info.hasPrologue()) {
            // Traditional constructor - unified contract
            LOGGER.debug("Traditional constructor for {} -- generating unified contract", className);
            String unified = formatAcslBlock(List.of(
                new ContractClause("\\ensures", "\\initialized(this)")
            ));
            return new ConstructorContract("", unified, false);
        }

        // Flexible constructor - prologue/epilogue split
        LOGGER.debug("Flexible constructor for {} -- generating prologue/epilogue contracts", className);

        // Prologue contract: \requires (from guards) + \assigns (for assigned fields)
        List<ContractClause> prologueClauses = new ArrayList<>();

        // Extract \requires from prologue guard conditions
        List<ContractClause> requiresClauses = extractPrologueRequires(info.prologue());
        // Requires clauses come before assigns clauses, so clause order in the block follows
        // prologue statement order within each kind.
        prologueClauses.addAll(requiresClauses);

        // Add \assigns for fields assigned in prologue
        List<String> assignedFields = extractPrologueAssigns(info.prologue());
        // A field assigned twice in the prologue appears twice, because the list is not
        // de-duplicated.
        for (String field : assignedFields) {
            prologueClauses.add(new ContractClause("\\assigns", "this." + field));
        }

        String prologueContract = formatAcslBlock(prologueClauses);

        // Epilogue contract: parameter-to-field \requires + \ensures \initialized(this)
        List<ContractClause> epilogueClauses = new ArrayList<>();

        // Link parameters to assigned fields
        for (String field : assignedFields) {
            // This gives the right-hand side of the first matching assignment, which may be any
            // expression text, not only a parameter name.
            String paramName = findParameterForField(info.prologue(), field);
            // For example, given this.balance = initialBalance, the clause is "\requires
            // this.balance == initialBalance;".
            epilogueClauses.add(new ContractClause("\\requires", "this." + field + " == " + paramName));
        }

        // Add \ensures \initialized(this) postcondition
        epilogueClauses.add(new ContractClause("\\ensures", "\\initialized(this)"));

        String epilogueContract = formatAcslBlock(epilogueClauses);

        return new ConstructorContract(prologueContract, epilogueContract, true);
    }

    /**
     * Extracts \requires clauses from prologue guard conditions.
     * <p>
     * Finds if statements with throw statements, negates their conditions,
     * and creates \requires clauses.
     * </p>
     *
     * @param prologue list of prologue statements (must not be null)
     * @return list of \requires clauses (never null)
     */
    @NonNull List<ContractClause> extractPrologueRequires(@NonNull List<StatementTree> prologue) {
        List<ContractClause> requires = new ArrayList<>();

        for (StatementTree stmt : prologue) {
            // Only top-level if statements whose then-branch is a throw, bare or alone in a
            // block, count; a guard nested deeper yields no clause. Else branches are ignored.
            if (stmt instanceof IfTree ifTree) {
                // Pattern: if (condition) throw ...
                StatementTree thenBranch = ifTree.getThenStatement();
                if (thenBranch instanceof BlockTree block && block.getStatements().size() == 1) {
                    thenBranch = block.getStatements().get(0);
                }

                if (thenBranch instanceof ThrowTree) {
                    // Extract condition, negate it for \requires
                    ExpressionTree condition = ifTree.getCondition();
                    // Several guards give several separate requires clauses, one per if statement,
                    // in source order.
                    String negated = negateCondition(condition);

                    requires.add(new ContractClause("\\requires", negated));
                    LOGGER.debug("Extracted requires clause: {}", negated);
                }
            }
        }

        return requires;
    }

    /**
     * Extracts \assigns clauses from prologue field assignments.
     * <p>
     * Finds assignment expressions where left side is {@code this.field}.
     * </p>
     *
     * @param prologue list of prologue statements (must not be null)
     * @return list of field names assigned in prologue (never null)
     */
    @NonNull List<String> extractPrologueAssigns(@NonNull List<StatementTree> prologue) {
        List<String> assigns = new ArrayList<>();

        for (StatementTree stmt : prologue) {
            // Only statement-level plain '=' assignments count. Compound assignments such as +=
            // and assignments nested inside other expressions are not matched.
            if (stmt instanceof ExpressionStatementTree exprStmt) {
                ExpressionTree expr = exprStmt.getExpression();

                if (expr instanceof AssignmentTree assignment) {
                    // Check if left side is this.field
                    String fieldName = extractThisFieldName(assignment.getVariable());
                    if (fieldName != null) {
                        assigns.add(fieldName);
                        LOGGER.debug("Extracted assigns field: {}", fieldName);
                    }
                }
            }
        }

        return assigns;
    }

    /**
     * Negates a boolean condition expression for ACSL {@code \requires} clause.
     * <p>
     * Applies logical negation using Tree.Kind-based operator mapping.
     * For binary comparisons (e.g., {@code <}), flips to complementary operator (e.g., {@code >=}).
     * For other expressions, wraps in "!" prefix.
     * </p>
     *
     * <h3>Examples</h3>
     * <pre>
     * if (balance &lt; 0) throw ... → requires: balance &gt;= 0;
     * if (amount &lt;= 0) throw ... → requires: amount &gt; 0;
     * if (account == null) throw ... → requires: account != null;
     * if (isActive) throw ... → requires: !(isActive);
     * </pre>
     *
     * @param condition the boolean condition expression (must not be null)
     * @return the negated condition string suitable for ACSL {@code \requires} clause
     */
    private String negateCondition(ExpressionTree condition) {
        // If-conditions arrive wrapped in parentheses; look at the inner expression
        ExpressionTree inner = condition;
        // javac keeps the parentheses of an if condition as a ParenthesizedTree; without
        // unwrapping them no comparison would ever match and every guard would fall back to the
        // "!(...)" form.
        while (inner instanceof ParenthesizedTree parenthesized) {
            inner = parenthesized.getExpression();
        }

        // Handle binary comparisons (comparison and equality operators)
        if (inner instanceof BinaryTree binary) {
            // Look up negated operator using Tree.Kind
            String negatedOp = NEGATED_OPERATORS.get(binary.getKind());

            // Logical operators such as || and && are not in the map and fall back to "!(...)".
            // For example, "a < 0 || a > 9" becomes "!(a < 0 || a > 9)" rather than being
            // distributed.
            if (negatedOp != null) {
                // Found known operator - flip it
                return binary.getLeftOperand().toString() + " " + negatedOp + " " +
                       binary.getRightOperand().toString();
            }
        }

        // Fallback: wrap in negation
        // Note: for simple boolean variables like "isActive", this creates "!(isActive)"
        return "!(" + inner.toString() + ")";
    }

    /**
     * Finds the parameter that is assigned to a field in the prologue.
     * <p>
     * Used to link field to parameter in epilogue {@code \requires} clause.
     * </p>
     *
     * <h3>Example</h3>
     * <pre>
     * Given: this.balance = initialBalance;
     * findParameterForField(prologue, "balance") → "initialBalance"
     * </pre>
     *
     * @param prologue list of prologue statements (must not be null)
     * @param fieldName field name to find assigned parameter for (must not be null)
     * @return parameter name or field name if no assignment exists (never null)
     */
    private String findParameterForField(List<StatementTree> prologue, String fieldName) {
        // Find assignment: this.fieldName = paramName
        for (StatementTree stmt : prologue) {
            if (stmt instanceof ExpressionStatementTree exprStmt) {
                ExpressionTree expr = exprStmt.getExpression();

                if (expr instanceof AssignmentTree assignment) {
                    String name = extractThisFieldName(assignment.getVariable());
                    // The field name comes first in equals because the name extracted from the
                    // assignment is null for targets that are not this.field.
                    if (fieldName.equals(name)) {
                        // Found assignment - return parameter name
                        return assignment.getExpression().toString();
                    }
                }
            }
        }

        // Fallback: use field name (shouldn't happen in well-formed code)
        return fieldName;
    }

    /**
     * Extracts field name from this.field expression.
     * <p>
     * Returns null if expression is not a this.field access.
     * </p>
     *
     * @param expr the expression to check (must not be null)
     * @return field name if this.field, null otherwise
     */
    private String extractThisFieldName(ExpressionTree expr) {
        // Pattern: this.fieldName → MemberSelectTree
        if (expr instanceof MemberSelectTree memberSelect) {
            ExpressionTree object = memberSelect.getExpression();

            if (object instanceof IdentifierTree idTree) {
                // Only the literal receiver 'this' matches; a bare field name or an outer-class
                // receiver such as Outer.this.x is not treated as a field assignment.
                if ("this".equals(idTree.getName().toString())) {
                    return memberSelect.getIdentifier().toString();
                }
            }
        }

        return null;
    }

    /**
     * Formats a list of ContractClause objects as a single-line ACSL block comment.
     * <p>
     * The block consists of the opening {@code /*@}, all clauses separated by spaces,
     * and the closing marker. An empty list yields an empty block.
     * </p>
     *
     * <h3>Example Output</h3>
     * <pre>
     * /*@ \requires balance &gt;= 0; \assigns this.balance; @*&#47;
     * </pre>
     *
     * @param clauses list of contract clauses to format (may be empty, never null)
     * @return formatted ACSL block as a single-line string
     */
    private String formatAcslBlock(List<ContractClause> clauses) {
        if (clauses.isEmpty()) {
            // An empty list still gives a well-formed block rather than an empty string.
            return "/*@ @*/";
        }

        final StringBuilder sb = new StringBuilder();

        // Opening marker
        sb.append("/*@");

        // Contract clauses
        for (final ContractClause clause : clauses) {
            sb.append(" ").append(clause.toAcsl());
        }

        // Closing marker
        sb.append(" @*/");

        return sb.toString();
    }
}
