package io.github.cydebex.javafv.smtlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Encodes Java records to SMT-LIB2 datatypes with invariants and contracts.
 *
 * <p>Generates SMT-LIB2 datatype declarations for records with:
 * <ul>
 *   <li>Constructor (mk-RecordName) with all component fields</li>
 *   <li>Automatic accessor functions for each field</li>
 *   <li>@ensures contracts on accessors (result == this.field)</li>
 *   <li>Equality axioms (records are structurally equal by fields)</li>
 *   <li>Invariant assertions from @invariant annotations</li>
 * </ul>
 *
 * <p><b>Example:</b>
 * <pre>
 * public record Point(int x, int y) {}
 * // with @invariant(x >= 0 && y >= 0)
 *
 * // Generates:
 * (declare-datatype Point ((mk-Point (x Int) (y Int))))
 * (assert (forall ((r Point)) (not (or (< (x r) 0) (< (y r) 0)))))
 * // @ensures \result == this.x for accessor x
 * // Equality: (assert (forall ((a Point) (b Point)) (= (= a b) (and (= (x a) (x b)) (= (y a) (y b))))))
 * </pre>
 */
final class RecordDatatypeEncoder {

    private final TypeSortMapper typeSortMapper;

    /**
     * Represents a record component (field).
     */
    record ComponentInfo(@NonNull String name, @NonNull SmtLibSort sort) {
        ComponentInfo {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(sort, "sort");
        }
    }

    /**
     * Represents a record's structure.
     */
    record RecordInfo(@NonNull String name, @NonNull List<ComponentInfo> components) {
        RecordInfo {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(components, "components");
            // A constructor with no fields is rejected here, and buildEqualityAxiom relies on this
            // because it reads components.get(0) for the one-component case.
            if (components.isEmpty()) {
                throw new IllegalArgumentException("Record must have at least one component");
            }
            components = List.copyOf(components);
        }
    }

    /**
     * Represents an invariant expression.
     */
    record InvariantInfo(
            @NonNull Set<String> fields,
            @NonNull Kind kind,
            @NonNull String operator,
            @NonNull List<String> leftOperands,
            @NonNull List<String> rightOperands,
            @Nullable List<InvariantInfo> subConditions
    ) {
        enum Kind {
            NON_NULL,      // Null check
            RANGE_BOUND,   // Field compared to constant
            INTER_FIELD,   // Field compared to another field
            CUSTOM         // Complex expression
        }

        InvariantInfo {
            Objects.requireNonNull(fields, "fields");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(operator, "operator");
            Objects.requireNonNull(leftOperands, "leftOperands");
            Objects.requireNonNull(rightOperands, "rightOperands");
            fields = Set.copyOf(fields);
            leftOperands = List.copyOf(leftOperands);
            rightOperands = List.copyOf(rightOperands);
            // subConditions stays null for leaf invariants; negateCondition uses null to decide
            // between the De Morgan path and the simple comparison path.
            if (subConditions != null) {
                subConditions = List.copyOf(subConditions);
            }
        }
    }

    /**
     * Result of encoding a record type.
     */
    record RecordEncoding(
            @NonNull String datatypeCommand,
            @NonNull List<String> invariantAssertions,
            @NonNull Map<String, String> accessorContracts,
            @NonNull String equalityAxiom,
            @NonNull String frameClause
    ) {
        RecordEncoding {
            Objects.requireNonNull(datatypeCommand, "datatypeCommand");
            Objects.requireNonNull(invariantAssertions, "invariantAssertions");
            Objects.requireNonNull(accessorContracts, "accessorContracts");
            Objects.requireNonNull(equalityAxiom, "equalityAxiom");
            Objects.requireNonNull(frameClause, "frameClause");

            invariantAssertions = List.copyOf(invariantAssertions);
            accessorContracts = Map.copyOf(accessorContracts);
        }
    }

    /**
     * Creates a new record datatype encoder.
     *
     * @param typeSortMapper type sort mapper for field types
     */
    RecordDatatypeEncoder(final @NonNull TypeSortMapper typeSortMapper) {
        this.typeSortMapper = Objects.requireNonNull(typeSortMapper, "typeSortMapper");
    }

    /**
     * Encodes a record datatype with all its features.
     *
     * @param recordInfo     record structure information
     * @param invariants     invariant expressions from @invariant annotations
     * @return record encoding result with datatype command, invariants, contracts, and equality axiom
     */
    @NonNull
    RecordEncoding encode(
            final @NonNull RecordInfo recordInfo,
            final @NonNull List<InvariantInfo> invariants
    ) {
        Objects.requireNonNull(recordInfo, "recordInfo");
        Objects.requireNonNull(invariants, "invariants");

        // 1. Generate datatype declaration command
        String datatypeCommand = buildDatatypeCommand(recordInfo);

        // 2. Generate invariant assertions
        List<String> invariantAssertions = buildInvariantAssertions(recordInfo, invariants);

        // 3. Generate accessor contracts
        Map<String, String> accessorContracts = buildAccessorContracts(recordInfo);

        // 4. Generate equality axiom
        String equalityAxiom = buildEqualityAxiom(recordInfo);

        // 5. Generate frame clause (records are immutable)
        String frameClause = "\\assigns \\nothing";

        return new RecordEncoding(
                datatypeCommand,
                invariantAssertions,
                accessorContracts,
                equalityAxiom,
                frameClause
        );
    }

    /**
     * Emits record encoding to SmtLibBuilder.
     *
     * @param recordInfo     record structure information
     * @param invariants     invariant expressions
     * @param builder        SMT-LIB2 builder to add commands to
     */
    void emitToBuilder(
            final @NonNull RecordInfo recordInfo,
            final @NonNull List<InvariantInfo> invariants,
            final @NonNull SmtLibBuilder builder
    ) {
        Objects.requireNonNull(builder, "builder");

        RecordEncoding encoding = encode(recordInfo, invariants);

        // Declare datatype using SmtLibBuilder API
        List<SmtLibBuilder.DatatypeField> fields = recordInfo.components().stream()
                .map(c -> new SmtLibBuilder.DatatypeField(c.name(), c.sort()))
                .collect(Collectors.toList());

        SmtLibBuilder.DatatypeConstructor constructor =
                new SmtLibBuilder.DatatypeConstructor("mk-" + recordInfo.name(), fields);

        builder.declareDatatype(recordInfo.name(), List.of(constructor));

        // Add invariant assertions as raw commands
        for (String assertion : encoding.invariantAssertions()) {
            builder.addRawCommand(assertion);
        }

        // Add equality axiom as raw command
        builder.addRawCommand(encoding.equalityAxiom());
    }

    /**
     * Builds the datatype declaration command.
     */
    @NonNull
    private String buildDatatypeCommand(final @NonNull RecordInfo recordInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("(declare-datatype ").append(recordInfo.name());
        sb.append(" ((").append("mk-").append(recordInfo.name());

        for (ComponentInfo comp : recordInfo.components()) {
            sb.append(" (").append(comp.name()).append(" ").append(comp.sort().toSmtLib()).append(")");
        }

        sb.append(")))");
        return sb.toString();
    }

    /**
     * Builds invariant assertions from invariant expressions.
     */
    @NonNull
    private List<String> buildInvariantAssertions(
            final @NonNull RecordInfo recordInfo,
            final @NonNull List<InvariantInfo> invariants
    ) {
        if (invariants.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> assertions = new ArrayList<>();
        String typeName = recordInfo.name();

        for (InvariantInfo invariant : invariants) {
            // Each invariant is emitted as the negation of its negated form: forall r. NOT(NOT(condition))
            String negatedCondition = negateCondition(invariant, "r");
            String assertion = "(assert (forall ((r " + typeName + ")) (not " + negatedCondition + ")))";
            assertions.add(assertion);
        }

        return Collections.unmodifiableList(assertions);
    }

    /**
     * Negates an invariant condition by flipping the operator.
     *
     * <p>Negation rules:
     * <ul>
     *   <li>&lt; → &gt;=</li>
     *   <li>&gt; → &lt;=</li>
     *   <li>&lt;= → &gt;</li>
     *   <li>&gt;= → &lt;</li>
     *   <li>== → !=</li>
     *   <li>!= → ==</li>
     *   <li>|| → negate each sub-condition, combine with and (De Morgan's law: NOT(A OR B) = NOT(A) AND NOT(B))</li>
     *   <li>&amp;&amp; → negate each sub-condition, combine with or (De Morgan's law: NOT(A AND B) = NOT(A) OR NOT(B))</li>
     * </ul>
     *
     * <p><b>Example:</b>
     * <pre>
     * Original: x >= 0
     * Negated:  (< (x r) 0)
     *
     * Original: x > 0 || y > 0
     * Negated:  NOT(x > 0) AND NOT(y > 0) = (<= x 0) AND (<= y 0)
     * </pre>
     *
     * @param invariant  the invariant to negate
     * @param varName    the quantified variable name (e.g., "r")
     * @return SMT-LIB2 expression for negated condition
     */
    @NonNull
    private String negateCondition(final @NonNull InvariantInfo invariant, final @NonNull String varName) {
        String op = invariant.operator();

        // Handle logical operators (||, &&) with De Morgan's law
        if ("||".equals(op) && invariant.subConditions() != null) {
            // NOT(A OR B) = NOT(A) AND NOT(B)
            List<String> negatedParts = invariant.subConditions().stream()
                    .map(sub -> negateCondition(sub, varName))
                    .collect(Collectors.toList());
            // A single subcondition is returned unwrapped; with zero subconditions the result is
            // "(and )".
            if (negatedParts.size() == 1) {
                return negatedParts.get(0);
            }
            return "(and " + String.join(" ", negatedParts) + ")";
        }

        if ("&&".equals(op) && invariant.subConditions() != null) {
            // NOT(A AND B) = NOT(A) OR NOT(B)
            List<String> negatedParts = invariant.subConditions().stream()
                    .map(sub -> negateCondition(sub, varName))
                    .collect(Collectors.toList());
            if (negatedParts.size() == 1) {
                return negatedParts.get(0);
            }
            return "(or " + String.join(" ", negatedParts) + ")";
        }

        // Handle NON_NULL invariants specially: the field is compared with null_ref, so "==" gives
        // (not (= (field r) null_ref)) and "!=" gives (= (field r) null_ref)
        if (("==".equals(op) || "!=".equals(op)) && invariant.kind() == InvariantInfo.Kind.NON_NULL) {
            String isNull = "(= (" + invariant.leftOperands().get(0) + " " + varName + ") null_ref)";
            return "==".equals(op) ? "(not " + isNull + ")" : isNull;
        }

        // Simple comparison operators - flip them
        String negatedOp = negateOperator(op);

        // For comparisons: left op right
        // Need to wrap field accesses in application form: (field r) not just field
        String leftField = invariant.leftOperands().get(0);
        String leftExpr = "(" + leftField + " " + varName + ")";

        // Check if right operand is a field reference or a constant
        String rightVal = invariant.rightOperands().get(0);
        String rightExpr;

        // If right is also a field name (for INTER_FIELD invariants), wrap it too
        // We can determine this from the fields set
        if (isFieldReference(rightVal, invariant.fields())) {
            rightExpr = "(" + rightVal + " " + varName + ")";
        } else {
            // It's a constant (number)
            rightExpr = rightVal;
        }

        // Negating "==" gives the SMT function "distinct", and negating "!=" gives the SMT
        // equality function "=".
        return "(" + negatedOp + " " + leftExpr + " " + rightExpr + ")";
    }

    /**
     * Checks if a value represents a field reference.
     *
     * @param value  the value to check
     * @param fields the set of field names
     * @return true if the value is a field reference
     */
    private boolean isFieldReference(final @NonNull String value, final @NonNull Set<String> fields) {
        return fields.contains(value);
    }

    /**
     * Negates a comparison operator.
     *
     * @param op the operator to negate
     * @return the negated operator
     * @throws IllegalArgumentException if the operator is not recognized
     */
    @NonNull
    private String negateOperator(final @NonNull String op) {
        switch (op) {
            case "<":  return ">=";
            case ">":  return "<=";
            case "<=": return ">";
            case ">=": return "<";
            case "==": return "distinct";
            case "!=": return "=";
            default:
                throw new IllegalArgumentException("Cannot negate operator: " + op);
        }
    }

    /**
     * Builds accessor contracts for all components.
     */
    @NonNull
    private Map<String, String> buildAccessorContracts(final @NonNull RecordInfo recordInfo) {
        Map<String, String> contracts = new LinkedHashMap<>();

        for (ComponentInfo comp : recordInfo.components()) {
            contracts.put(comp.name(), "@ensures \\result == this." + comp.name());
        }

        return Collections.unmodifiableMap(contracts);
    }

    /**
     * Builds equality axiom for records.
     *
     * <p>For a 2-component record:
     * {@code (assert (forall ((a Point) (b Point)) (= (= a b) (and (= (x a) (x b)) (= (y a) (y b))))))}
     */
    @NonNull
    private String buildEqualityAxiom(final @NonNull RecordInfo recordInfo) {
        String typeName = recordInfo.name();
        List<ComponentInfo> components = recordInfo.components();

        String componentEqualities;
        // With one component, "and" is left out because it needs at least two arguments in some
        // solvers.
        if (components.size() == 1) {
            // Single component - no 'and' needed
            ComponentInfo comp = components.get(0);
            componentEqualities = "(= (" + comp.name() + " a) (" + comp.name() + " b))";
        } else {
            // Multiple components - combine with 'and'
            componentEqualities = "(and " + components.stream()
                    .map(c -> "(= (" + c.name() + " a) (" + c.name() + " b))")
                    .collect(Collectors.joining(" "))
                    + ")";
        }

        // Example for Point(x, y): a and b are equal exactly when (x a) = (x b) and (y a) = (y b).
        return "(assert (forall ((a " + typeName + ") (b " + typeName + ")) " +
               "(= (= a b) " + componentEqualities + ")))";
    }
}
