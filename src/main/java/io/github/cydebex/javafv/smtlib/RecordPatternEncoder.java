package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.NestedNullTracker;
import io.github.cydebex.javafv.analyzer.PatternBindingInfo;
import io.github.cydebex.javafv.analyzer.RecordPatternInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Encodes record patterns into SMT-LIB2 fragments for CHC verification.
 *
 * <p>Supports:
 * <ul>
 *   <li>Record patterns in {@code instanceof} and switch case guards</li>
 *   <li>Nested and deep record patterns (at arbitrary depth)</li>
 *   <li>Pattern variable declaration in SMT-LIB + null-before-access enforcement</li>
 * </ul>
 *
 * <p>The encoder translates a {@link RecordPatternInfo} tree into:
 * <ul>
 *   <li><strong>Null-before-access preconditions</strong> — assertions that a
 *       nesting level is non-null before access ({@code (assert (not (= x null_ref)))})</li>
 *   <li><strong>Type discriminator checks</strong> — SMT-LIB tests that deconstructed
 *       nodes carry the correct record type</li>
 *   <li><strong>Binding declarations</strong> — {@code (declare-const)} for each pattern-bound
 *       variable with proper SMT-LIB sort and field extraction from the parent record</li>
 *   <li><strong>Match condition</strong> — a combined Boolean formula over all deconstruction
 *       nodes for use in {@code instanceof} or switch case guards</li>
 * </ul>
 *
 * <p>Example: for {@code obj instanceof Container(Point(int x, int y))}:
 * <pre>
 * Null preconditions:
 *   (assert (not (= obj null_ref)))                                              ; obj is non-null
 *   (assert (=> ((_ is mk-Container) obj) (not (= (container_item obj) null_ref)))) ; nested item non-null
 * Type checks:
 *   ((_ is mk-Container) obj)
 *   ((_ is mk-Point) (container_item obj))
 * Bindings:
 *   (declare-const x Int)
 *   (assert (= x (point_x (container_item obj))))
 *   (declare-const y Int)
 *   (assert (= y (point_y (container_item obj))))
 * </pre>
 *
 * <p>This class is stateless.
 *
 * @see RecordDatatypeEncoder for record datatype declarations
 * @see PatternBindingInfo for pattern binding metadata
 * @see RecordPatternInfo for pattern tree structure
 * @see NestedNullTracker for null precondition tracking
 */
final class RecordPatternEncoder {

    /**
     * Maps Java primitive and boxed type names to SMT-LIB2 sorts.
     */
    private static final Map<String, SmtLibSort> SORT_MAP = Map.ofEntries(
            Map.entry("int", SmtLibSort.INT),
            Map.entry("long", SmtLibSort.INT),
            Map.entry("short", SmtLibSort.INT),
            Map.entry("byte", SmtLibSort.INT),
            Map.entry("char", SmtLibSort.INT),
            Map.entry("float", SmtLibSort.REAL),
            Map.entry("double", SmtLibSort.REAL),
            Map.entry("boolean", SmtLibSort.BOOL),
            Map.entry("Integer", SmtLibSort.INT),
            Map.entry("Long", SmtLibSort.INT),
            Map.entry("Short", SmtLibSort.INT),
            Map.entry("Byte", SmtLibSort.INT),
            Map.entry("Float", SmtLibSort.REAL),
            Map.entry("Double", SmtLibSort.REAL),
            Map.entry("Boolean", SmtLibSort.BOOL)
    );

    // -----------------------------------------------------------------------
    // Result types
    // -----------------------------------------------------------------------

    /**
     * The result of encoding a record pattern tree to SMT-LIB2.
     *
     * @param nullPreconditions    list of {@code (assert (not (= <var> null_ref)))} assertions
     *                             (null-before-access); depth 0 uses the unconditional form,
     *                             depth 1+ uses a guarded implication
     * @param matchCondition       combined Boolean SMT-LIB expression for the full pattern match
     *                             (e.g., {@code (and ((_ is mk-Circle) obj) ((_ is mk-Point) (circle_center obj)))})
     * @param bindingDeclarations  {@code (declare-const)} and {@code (assert ...)} commands for
     *                             all pattern-bound variables
     * @param typePredicateDeclarations  declarations for any type predicates needed (currently
     *                                   always empty)
     */
    public record RecordPatternEncoding(
            @NonNull List<String> nullPreconditions,
            @NonNull String matchCondition,
            @NonNull List<String> bindingDeclarations,
            @NonNull List<String> typePredicateDeclarations
    ) {
        /**
         * Creates a record pattern encoding result.
         *
         * @throws NullPointerException if any parameter is null
         */
        public RecordPatternEncoding {
            Objects.requireNonNull(nullPreconditions, "nullPreconditions");
            Objects.requireNonNull(matchCondition, "matchCondition");
            Objects.requireNonNull(bindingDeclarations, "bindingDeclarations");
            Objects.requireNonNull(typePredicateDeclarations, "typePredicateDeclarations");
            // The lists are copied so the result cannot change after construction, even if the
            // caller's lists do. List.copyOf also rejects null elements.
            nullPreconditions = List.copyOf(nullPreconditions);
            bindingDeclarations = List.copyOf(bindingDeclarations);
            typePredicateDeclarations = List.copyOf(typePredicateDeclarations);
        }
    }

    // -----------------------------------------------------------------------
    // Internal selector expression model
    // -----------------------------------------------------------------------

    /**
     * Sealed selector expression for translating nested pattern accessors.
     *
     * <p>Used internally to build the SMT-LIB2 selector chain from a root
     * variable through successive accessor applications:
     * {@code Variable("obj")} → {@code Accessor("circle_center", Variable("obj"))}
     * → {@code Accessor("point_x", Accessor("circle_center", Variable("obj")))}.
     */
    private sealed interface SelectorExpr {

        /**
         * A root variable reference in the SMT-LIB2 context.
         *
         * @param name the SMT-LIB2 variable name (e.g., "obj", "__rec_0_r")
         */
        record Variable(@NonNull String name) implements SelectorExpr {
            /**
             * Creates a variable selector.
             *
             * @throws NullPointerException if name is null
             */
            public Variable {
                Objects.requireNonNull(name, "name");
            }
        }

        /**
         * An accessor application: {@code (accessorName parent-selector)}.
         *
         * @param accessorName the SMT-LIB2 selector function name (e.g., "circle_center")
         * @param parent       the parent selector expression
         */
        record Accessor(@NonNull String accessorName, @NonNull SelectorExpr parent) implements SelectorExpr {
            /**
             * Creates an accessor selector.
             *
             * @throws NullPointerException if any parameter is null
             */
            public Accessor {
                Objects.requireNonNull(accessorName, "accessorName");
                Objects.requireNonNull(parent, "parent");
            }
        }
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    /**
     * Encodes a {@link RecordPatternInfo} tree into SMT-LIB2 pattern-matching fragments.
     *
     * <p>Traversal is depth-first pre-order: parent deconstruction nodes are processed
     * before their children, ensuring that type checks and null-before-access assertions
     * appear in the correct order.
     *
     * <p>For each deconstruction node:
     * <ul>
     *   <li>Emits a type discriminator check: {@code ((_ is mk-TypeName) selector)}</li>
     *   <li>Emits a null-precondition (if the corresponding
     *       {@link NestedNullTracker.NullLevelInfo} requires it)</li>
     * </ul>
     *
     * <p>For each binding node:
     * <ul>
     *   <li>Maps the binding's Java type to an SMT-LIB2 sort</li>
     *   <li>Emits {@code (declare-const varName Sort)}</li>
     *   <li>Emits {@code (assert (= varName (accessorName selector)))}</li>
     * </ul>
     *
     * @param pattern      the record pattern tree to encode
     * @param nullLevels   null requirements for each level of the pattern tree
     * @param selectorVar  the SMT-LIB2 variable name for the top-level selector (e.g., "obj")
     * @param accessorNames map from record type name to list of component accessor names
     *                     (e.g., "Container" → ["container_item"], "Point" → ["point_x", "point_y"])
     * @return the combined encoding result; never null
     * @throws NullPointerException if any parameter is null
     */
    @NonNull
    RecordPatternEncoding encode(
            @NonNull RecordPatternInfo pattern,
            @NonNull List<NestedNullTracker.NullLevelInfo> nullLevels,
            @NonNull String selectorVar,
            @NonNull Map<String, List<String>> accessorNames
    ) {
        Objects.requireNonNull(pattern, "pattern");
        Objects.requireNonNull(nullLevels, "nullLevels");
        Objects.requireNonNull(selectorVar, "selectorVar");
        Objects.requireNonNull(accessorNames, "accessorNames");

        // Mutable accumulation buffers for assembling SMT-LIB fragments
        final var rootSelector = new SelectorExpr.Variable(selectorVar);
        // These buffers live only for this call, which keeps the encoder free of state between
        // calls.
        final List<String> nullPreconditions = new ArrayList<>();
        final List<String> typeChecks = new ArrayList<>();
        final List<String> bindingDeclarations = new ArrayList<>();
        final List<String> typePredicateDeclarations = new ArrayList<>();

        // Track null levels by depth for consumption
        final var nullIndex = new NullLevelIndex(nullLevels);

        // Recursive depth-first encoding
        encodeNode(pattern, rootSelector, accessorNames, nullIndex, typeChecks, nullPreconditions, bindingDeclarations, typePredicateDeclarations);

        // Build combined match condition
        final var matchCondition = buildConjunction(typeChecks);

        // The record constructor copies the lists again, so the copies here add nothing beyond
        // what the constructor already guarantees.
        return new RecordPatternEncoding(
                List.copyOf(nullPreconditions),
                matchCondition,
                List.copyOf(bindingDeclarations),
                List.copyOf(typePredicateDeclarations)
        );
    }

    // -----------------------------------------------------------------------
    // Private — recursive tree traversal
    // -----------------------------------------------------------------------

    /**
     * Recursively encodes a pattern node and its children.
     *
     * @param node         the current pattern node
     * @param currentSelector the SMT-LIB2 selector expression reaching this node
     * @param accessorNames mapping from record type to ordered accessor field names
     * @param nullIndex    index of null level info for consumption
     * @param typeChecks   accumulator for type discriminator checks
     * @param nullPreconditions accumulator for null-before-access assertions
     * @param bindingDeclarations accumulator for variable declarations and assertions
     * @param typePredicateDeclarations accumulator for type predicate declarations
     */
    private void encodeNode(
            @NonNull RecordPatternInfo node,
            @NonNull SelectorExpr currentSelector,
            @NonNull Map<String, List<String>> accessorNames,
            @NonNull NullLevelIndex nullIndex,
            @NonNull List<String> typeChecks,
            @NonNull List<String> nullPreconditions,
            @NonNull List<String> bindingDeclarations,
            @NonNull List<String> typePredicateDeclarations
    ) {
        // A node that is neither a deconstruction nor a binding adds nothing, and nothing beneath
        // it is visited.
        if (node.isDeconstruction()) {
            encodeDeconstruction(node, currentSelector, accessorNames, nullIndex, typeChecks, nullPreconditions, bindingDeclarations, typePredicateDeclarations);
        } else if (node.isBinding()) {
            encodeBinding(node, currentSelector, bindingDeclarations);
        }
        // Other node kinds produce no bindings or extra checks
    }

    /**
     * Encodes a deconstruction node: emits type check + null precondition,
     * then recurses into child component patterns.
     */
    private void encodeDeconstruction(
            @NonNull RecordPatternInfo node,
            @NonNull SelectorExpr currentSelector,
            @NonNull Map<String, List<String>> accessorNames,
            @NonNull NullLevelIndex nullIndex,
            @NonNull List<String> typeChecks,
            @NonNull List<String> nullPreconditions,
            @NonNull List<String> bindingDeclarations,
            @NonNull List<String> typePredicateDeclarations
    ) {
        final var typeName = node.recordTypeName();
        // A deconstruction without a record type name produces no type check, no precondition and
        // no child bindings. Its whole subtree is dropped from the encoding.
        if (typeName == null) {
            return;
        }

        final var selectorStr = renderSelector(currentSelector);

        // Type discriminator check: ((_ is mk-TypeName) selectorStr)
        final var typeCheck = "((_ is mk-" + typeName + ") " + selectorStr + ")";
        // The type check is added before the null precondition at this depth. That precondition's
        // guard takes only the enclosing nodes' checks; the children's guards include this one.
        typeChecks.add(typeCheck);

        // Null precondition for this level of the nesting
        encodeNullPrecondition(node.depth(), selectorStr, typeChecks, nullIndex, nullPreconditions);

        // Recurse into child component patterns
        final var componentAccessors = accessorNames.getOrDefault(typeName, List.of());
        // Each component is paired with the accessor at the same index, so the order in
        // accessorNames must match the record's component order. A record type with no entry falls
        // back to names like "component_0", and a list shorter than the component count does the
        // same for the trailing components.
        for (var i = 0; i < node.componentPatterns().size(); i++) {
            final var component = node.componentPatterns().get(i);
            final var accessorName = i < componentAccessors.size()
                    ? componentAccessors.get(i)
                    : "component_" + i;
            final var childSelector = new SelectorExpr.Accessor(accessorName, currentSelector);

            // For nested deconstructions, encode null precondition + type check via recursion
            // For other components, encode inline null precondition before recursion
            encodeComponentNullPrecondition(component, childSelector, typeChecks, nullIndex, nullPreconditions);
            encodeNode(component, childSelector, accessorNames, nullIndex, typeChecks, nullPreconditions, bindingDeclarations, typePredicateDeclarations);
        }
    }

    /**
     * Encodes a binding (pattern variable) node: declares the const and binds it
     * to the accessor chain result.
     */
    private void encodeBinding(
            @NonNull RecordPatternInfo node,
            @NonNull SelectorExpr currentSelector,
            @NonNull List<String> bindingDeclarations
    ) {
        final var binding = node.binding();
        // A binding node without binding info is ignored, so no variable is declared for it.
        if (binding == null) {
            return;
        }

        // Types that are not primitive or boxed, including "char"'s boxed form "Character", map to
        // REF.
        final var sort = mapSort(binding.typeName());
        final var selectorStr = renderSelector(currentSelector);

        // Declare the variable: (declare-const varName Sort)
        bindingDeclarations.add("(declare-const " + binding.name() + " " + sort.toSmtLib() + ")");

        // Bind to selector: (assert (= varName (accessorChain selector)))
        bindingDeclarations.add("(assert (= " + binding.name() + " " + selectorStr + "))");
    }

    /**
     * Emits the null-before-access precondition for a given nesting depth.
     *
     * <p>Depth 0 (top-level selector): unconditional {@code (assert (not (= x null_ref)))}.
     * Depth 1+: guarded implication {@code (assert (=> <guard> (not (= x null_ref))))}
     * where {@code <guard>} is the conjunction of the type checks of the enclosing deconstructions.
     *
     * <p>Goes through {@link NullLevelIndex} for consumption tracking so that
     * the same {@link NestedNullTracker.NullLevelInfo} instance is not emitted twice.
     *
     * @param depth           the nesting depth of this node
     * @param selectorStr     the rendered selector expression
     * @param typeChecksSoFar the accumulated type checks
     * @param nullIndex       the null level index for lookup and consumption
     * @param nullPreconditions accumulator for null-before-access assertions
     */
    private void encodeNullPrecondition(
            int depth,
            @NonNull String selectorStr,
            @NonNull List<String> typeChecksSoFar,
            @NonNull NullLevelIndex nullIndex,
            @NonNull List<String> nullPreconditions
    ) {
        // The lookup matches on depth alone and returns the first unconsumed entry. Several nodes
        // at the same depth therefore take the NullLevelInfo entries in list order, and the
        // traversal order decides which node gets which entry.
        final var levelInfo = nullIndex.findByDepth(depth);
        if (levelInfo == null) {
            return;
        }
        // SKIPPED and NOT_NEEDED consume the entry without emitting anything, so a later node at
        // the same depth moves on to the next entry, as in encodeComponentNullPrecondition.
        if (levelInfo.requirement() == NestedNullTracker.NullRequirement.SKIPPED
                || levelInfo.requirement() == NestedNullTracker.NullRequirement.NOT_NEEDED) {
            nullIndex.consume(levelInfo);
            return;
        }

        // A node at depth 0 has no enclosing pattern, so no type check can guard it. Its non-null
        // assertion is therefore unconditional.
        if (depth == 0) {
            // Top-level selector — no guard needed
            nullPreconditions.add("(assert (not (= " + selectorStr + " null_ref)))");
        } else {
            // Guard: conjunction of the enclosing nodes' type checks
            final var guard = buildGuardFromTypeChecks(ancestorChecks(typeChecksSoFar, selectorStr), depth);
            nullPreconditions.add("(assert (=> " + guard + " (not (= " + selectorStr + " null_ref))))");
        }
        // Consuming the entry only after emitting ensures that each emitted precondition
        // corresponds to exactly one NullLevelInfo entry.
        nullIndex.consume(levelInfo);
    }

    /**
     * Emits a null-before-access precondition for a component pattern (non-deconstruction).
     *
     * <p>Looks up the corresponding {@link NestedNullTracker.NullLevelInfo} by depth and emits
     * an assertion if the null requirement is {@link NestedNullTracker.NullRequirement#REQUIRED}.
     * The looked-up level is consumed in either case so later lookups at this depth skip it.
     *
     * <p>Uses a guarded implication at depth 1+.
     *
     * @param component      the component pattern node
     * @param childSelector  the SMT-LIB2 selector expression for this component
     * @param typeChecksSoFar the accumulated type checks
     * @param nullIndex      the null level index for lookup and consumption
     * @param nullPreconditions accumulator for null-before-access assertions
     */
    private void encodeComponentNullPrecondition(
            @NonNull RecordPatternInfo component,
            @NonNull SelectorExpr childSelector,
            @NonNull List<String> typeChecksSoFar,
            @NonNull NullLevelIndex nullIndex,
            @NonNull List<String> nullPreconditions
    ) {
        // Deconstruction components handle their own null precondition in encodeDeconstruction
        if (component.isDeconstruction()) {
            // Deconstruction components are skipped here because encodeDeconstruction emits their
            // precondition after adding their type check. Emitting it here as well would consume a
            // second entry at that depth.
            return;
        }

        final var depth = component.depth();
        final var levelInfo = nullIndex.findByDepth(depth);
        if (levelInfo == null) {
            return;
        }
        // Any requirement other than REQUIRED, including SKIPPED and NOT_NEEDED, is consumed here
        // without emitting anything, so later siblings at this depth move on to the next entry.
        if (levelInfo.requirement() != NestedNullTracker.NullRequirement.REQUIRED) {
            // Mark as consumed so later lookups at this depth skip it
            nullIndex.consume(levelInfo);
            return;
        }

        final var selectorStr = renderSelector(childSelector);
        if (depth == 0) {
            nullPreconditions.add("(assert (not (= " + selectorStr + " null_ref)))");
        } else {
            final var guard = buildGuardFromTypeChecks(ancestorChecks(typeChecksSoFar, selectorStr), depth);
            nullPreconditions.add("(assert (=> " + guard + " (not (= " + selectorStr + " null_ref))))");
        }
        nullIndex.consume(levelInfo);
    }

    /**
     * Builds a guard condition from the accumulated type checks for use in guarded
     * null-precondition implications.
     *
     * <p>The guard consists of the first {@code depth} type checks (or all of them,
     * if fewer are present); {@code "true"} if there are none.
     *
     * @param typeChecks all accumulated type checks
     * @param depth      the depth of the node that needs a guard
     * @return a single SMT-LIB2 expression for use as an implication guard
     */
    @NonNull
    private String buildGuardFromTypeChecks(
            @NonNull List<String> typeChecks,
            int depth
    ) {
        // An empty list gives "true", so the implication reduces to an unconditional non-null
        // assertion.
        if (typeChecks.isEmpty()) {
            return "true";
        }
        // For depth checks, the parent's type checks are at indices 0..depth-1.
        final int guardCount = Math.min(depth, typeChecks.size());
        final var guardChecks = typeChecks.subList(0, guardCount);

        if (guardChecks.size() == 1) {
            return guardChecks.get(0);
        }
        final var sb = new StringBuilder("(and");
        for (final var check : guardChecks) {
            sb.append(' ').append(check);
        }
        sb.append(')');
        return sb.toString();
    }

    // -----------------------------------------------------------------------
    // Private — helpers
    // -----------------------------------------------------------------------

    /**
     * Renders a {@link SelectorExpr} to an SMT-LIB2 expression string.
     *
     * <p>Pattern match on the sealed selector hierarchy:
     * <ul>
     *   <li>{@link SelectorExpr.Variable} → variable name directly</li>
     *   <li>{@link SelectorExpr.Accessor} → {@code (accessorName parentSelector)}</li>
     * </ul>
     *
     * @param expr the selector expression to render
     * @return the SMT-LIB2 expression string; never null
     */
    @NonNull
    private static String renderSelector(@NonNull SelectorExpr expr) {
        // The sealed interface makes this switch exhaustive without a default branch. Rendering
        // recurses along the parent chain, so Accessor("point_x", Accessor("circle_center",
        // Variable("obj"))) renders as "(point_x (circle_center obj))".
        return switch (expr) {
            case SelectorExpr.Variable v -> v.name();
            case SelectorExpr.Accessor a ->
                    "(" + a.accessorName() + " " + renderSelector(a.parent()) + ")";
        };
    }

    /**
     * Returns the type checks, in order, whose checked selector encloses the given selector.
     */
    @NonNull
    private static List<String> ancestorChecks(@NonNull List<String> typeChecks, @NonNull String selectorStr) {
        final List<String> result = new ArrayList<>();
        for (final var check : typeChecks) {
            final var checked = check.substring(check.indexOf(") ") + 2, check.length() - 1);
            if (!checked.equals(selectorStr) && selectorStr.contains(" " + checked + ")")) {
                result.add(check);
            }
        }
        return result;
    }

    /**
     * Builds a conjunction of the given SMT-LIB2 Boolean conditions.
     *
     * <p>Returns {@code "true"} for empty input (vacuously true — no constraints),
     * the single element for one-element input, or {@code "(and c1 c2 ...)"} for
     * two or more elements.
     *
     * @param conditions the conditions to conjoin; never null
     * @return the SMT-LIB2 conjunction expression; never null
     */
    @NonNull
    private static String buildConjunction(@NonNull List<String> conditions) {
        if (conditions.isEmpty()) {
            return "true";
        }
        if (conditions.size() == 1) {
            return conditions.get(0);
        }
        final var sb = new StringBuilder("(and");
        for (final var condition : conditions) {
            sb.append(' ').append(condition);
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Maps a Java type name to its corresponding SMT-LIB2 sort.
     *
     * <p>Types not found in the sort map default to {@link SmtLibSort#REF}.
     *
     * @param typeName the Java type name (e.g., "int", "Point", "String")
     * @return the SMT-LIB2 sort; never null
     */
    @NonNull
    static SmtLibSort mapSort(@NonNull String typeName) {
        Objects.requireNonNull(typeName, "typeName");
        return SORT_MAP.getOrDefault(typeName, SmtLibSort.REF);
    }

    // -----------------------------------------------------------------------
    // Private — null level tracking/consumption
    // -----------------------------------------------------------------------

    /**
     * Tracks consumed null levels so that each {@link NestedNullTracker.NullLevelInfo}
     * is emitted at most once during the traversal.
     *
     * <p>Uses mutable {@code consumed} flags for bookkeeping within a
     * single encoding pass.
     */
    private static final class NullLevelIndex {

        private final List<NestedNullTracker.NullLevelInfo> levels;
        // Mutable consumption tracking — single-threaded traversal bookkeeping
        private final boolean[] consumed;

        /**
         * Creates an index over the given null levels.
         *
         * @param levels null level requirements from {@link NestedNullTracker}
         */
        NullLevelIndex(@NonNull List<NestedNullTracker.NullLevelInfo> levels) {
            this.levels = List.copyOf(levels);
            // The flags are indexed in parallel with levels, and both come from the same input
            // size.
            this.consumed = new boolean[levels.size()];
        }

        /**
         * Finds an unconsumed null level at the given depth.
         *
         * @param depth the nesting depth to look up
         * @return the level info, or {@code null} if no un-consumed info exists at this depth
         */
        NestedNullTracker.@Nullable NullLevelInfo findByDepth(int depth) {
            for (int i = 0; i < levels.size(); i++) {
                // The scan is linear, which costs O(levels) for each lookup; this is acceptable
                // for the small pattern trees involved.
                if (!consumed[i] && levels.get(i).depth() == depth) {
                    return levels.get(i);
                }
            }
            return null;
        }

        /**
         * Marks the given null level as consumed so it will not be returned
         * by subsequent lookups.
         *
         * @param info the level info to consume
         */
        void consume(NestedNullTracker.@NonNull NullLevelInfo info) {
            for (int i = 0; i < levels.size(); i++) {
                // Entries are compared by reference, not equals, so two equal entries in the list
                // are consumed one at a time, each lookup consuming the first unconsumed one.
                if (!consumed[i] && levels.get(i) == info) {
                    consumed[i] = true;
                    return;
                }
            }
        }
    }
}
