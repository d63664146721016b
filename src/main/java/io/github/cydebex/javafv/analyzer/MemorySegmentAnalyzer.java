package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.PrimitiveTypeTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TypeCastTree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects MemorySegment allocations, accesses and slices in a method (Foreign Function and
 * Memory API, JEP 454).
 *
 * <p>The analysis is syntactic and runs in source order. It recognises:</p>
 * <ul>
 *   <li>allocations assigned to a variable: {@code arena.allocate(16)},
 *       {@code arena.allocate(JAVA_INT, 4)}, {@code arena.allocateFrom(JAVA_INT, 1, 2)},
 *       {@code arena.allocateFrom("text")} and {@code MemorySegment.ofArray(array)}</li>
 *   <li>accesses {@code seg.get(LAYOUT, offset)}, {@code seg.set(LAYOUT, offset, v)},
 *       {@code seg.getAtIndex(LAYOUT, i)} and {@code seg.setAtIndex(LAYOUT, i, v)};
 *       indexed accesses are stored with their byte offset ({@code i * size})</li>
 *   <li>slices {@code seg.asSlice(offset[, size])} assigned to a variable</li>
 * </ul>
 *
 * <p>Sizes and offsets must be compile-time constants (literals, arithmetic on them, local
 * constants, or {@code LAYOUT.byteSize()}); operations with other values are not recorded.
 * {@link io.github.cydebex.javafv.smtlib.MemorySafetyContractGenerator} checks the accesses
 * against the allocations.</p>
 *
 * <p>The package-private static helpers are shared with {@link ArenaLifecycleAnalyzer},
 * {@link NativeFunctionAnalyzer} and other analyzers of this package (call names, constant
 * folding).</p>
 *
 * @see MemorySafetyAnalysisPipeline
 */
public final class MemorySegmentAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(MemorySegmentAnalyzer.class);

    /** Allocation methods of {@code Arena}/{@code SegmentAllocator}. */
    static final Set<String> ALLOCATION_METHODS = Set.of("allocate", "allocateFrom", "allocateArray");

    /**
     * Analyzes a method for MemorySegment operations.
     *
     * @param method  the method to analyze
     * @param context the analysis context
     * @return the operations found; empty for methods without a body
     */
    public @NonNull MemorySegmentInfo analyze(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method");
        Objects.requireNonNull(context, "context");
        // Abstract and native methods have no body to scan.
        if (method.getBody() == null) {
            return MemorySegmentInfo.empty();
        }
        // A fresh scanner per method keeps constants, arenas and sizes from one method out of
        // another.
        SegmentScanner scanner = new SegmentScanner();
        scanner.scan(method.getBody(), null);
        MemorySegmentInfo info = new MemorySegmentInfo(scanner.allocations, scanner.accesses, scanner.slices);
        LOGGER.debug("Method {}: {} allocations, {} accesses, {} slices", method.getName(),
                info.allocations().size(), info.accesses().size(), info.slices().size());
        return info;
    }

    /**
     * Scans statements in source order, keeping the known constants, arenas and segment sizes.
     */
    private static final class SegmentScanner extends TreeScanner<Void, Void> {

        /**
         * Results in source order; allocations and slices are only recorded for values assigned to
         * a name.
         */
        private final List<SegmentAllocation> allocations = new ArrayList<>();
        private final List<SegmentAccess> accesses = new ArrayList<>();
        private final List<SliceOperation> slices = new ArrayList<>();

        /**
         * Name-keyed facts with no block scoping. constants holds folded long values, arrayBytes
         * the byte size of primitive arrays created with new, and segmentSizes the known byte size
         * of a segment.
         */
        private final Map<String, Long> constants = new HashMap<>();
        private final Map<String, Long> arrayBytes = new HashMap<>();
        private final Map<String, Long> segmentSizes = new HashMap<>();
        /**
         * Names known to hold an arena or a segment. These sets only grow, so a name stays marked
         * after it is reassigned.
         */
        private final Set<String> arenas = new HashSet<>();
        private final Set<String> segments = new HashSet<>();

        /**
         * Lambda bodies are not skipped; they are scanned inline with the enclosing method.
         */
        @Override
        public Void visitClass(ClassTree node, Void unused) {
            // Local and anonymous classes have their own methods, analyzed separately.
            return null;
        }

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            // Children first, so accesses inside the initializer are recorded before the variable
            // is bound.
            super.visitVariable(node, unused);
            // A missing type tree yields an empty text, which names no type.
            String type = node.getType() != null ? node.getType().toString() : "";
            bind(node.getName().toString(), type, node.getInitializer());
            return null;
        }

        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            // Only plain-name targets are rebound. Assigning to a field or an array element leaves
            // the tracked facts alone.
            if (node.getVariable() instanceof IdentifierTree target) {
                // The target identifier is not scanned, only the value. Rebinding with no declared
                // type keeps an earlier MemorySegment or Arena declaration in effect.
                scan(node.getExpression(), unused);
                bind(target.getName().toString(), "", node.getExpression());
                return null;
            }
            return super.visitAssignment(node, unused);
        }

        @Override
        public Void visitCompoundAssignment(CompoundAssignmentTree node, Void unused) {
            super.visitCompoundAssignment(node, unused);
            // `n += 4` makes n unknown, because binding with no initializer clears its constant
            // and sizes.
            if (node.getVariable() instanceof IdentifierTree target) {
                bind(target.getName().toString(), "", null);
            }
            return null;
        }

        @Override
        public Void visitUnary(UnaryTree node, Void unused) {
            super.visitUnary(node, unused);
            switch (node.getKind()) {
                case PREFIX_INCREMENT, PREFIX_DECREMENT, POSTFIX_INCREMENT, POSTFIX_DECREMENT -> {
                    // `i++` on a constant i likewise leaves i with no known value.
                    if (node.getExpression() instanceof IdentifierTree target) {
                        bind(target.getName().toString(), "", null);
                    }
                }
                default -> { }
            }
            return null;
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            // Arguments are scanned first, so a nested access is recorded before the access that
            // contains it.
            super.visitMethodInvocation(node, unused);
            recordAccess(node);
            return null;
        }

        private void bind(String name, String declaredType, @Nullable ExpressionTree init) {
            // Any new value forgets what was known about the old one.
            constants.remove(name);
            arrayBytes.remove(name);
            segmentSizes.remove(name);
            // The declared type is checked before the initializer, so `MemorySegment s =
            // allocator.allocate(16)` counts even when the receiver is not a known arena.
            if (isTypeNamed(declaredType, "MemorySegment")) {
                segments.add(name);
            }
            if (isTypeNamed(declaredType, "Arena") || isTypeNamed(declaredType, "SegmentAllocator")) {
                arenas.add(name);
            }
            if (init == null) {
                return;
            }
            // The old value was removed above, so `n = n * 2` does not fold and n becomes unknown.
            OptionalLong constant = constantValue(init, constants);
            if (constant.isPresent()) {
                constants.put(name, constant.getAsLong());
            }
            if (arenaTypeOf(init) != null) {
                arenas.add(name);
            }
            if (init instanceof NewArrayTree array) {
                OptionalLong bytes = arrayByteSize(array);
                if (bytes.isPresent()) {
                    arrayBytes.put(name, bytes.getAsLong());
                }
            }
            // Both are tried, but the method names differ, so at most one of them records
            // anything.
            if (init instanceof MethodInvocationTree call) {
                recordAllocation(name, call);
                recordSlice(name, call);
            }
        }

        private void recordAllocation(String name, MethodInvocationTree call) {
            String method = methodName(call);
            ExpressionTree receiver = receiverOf(call);
            List<? extends ExpressionTree> args = call.getArguments();
            // Heap-backed segments: `MemorySegment.ofArray(new int[4])` has 16 bytes with a 4-byte
            // int. If the array size is unknown, nothing is recorded.
            if ("ofArray".equals(method) && receiver != null && isTypeNamed(receiver.toString(), "MemorySegment")
                    && args.size() == 1) {
                OptionalLong bytes = byteSizeOfArrayArgument(args.get(0));
                if (bytes.isPresent()) {
                    segments.add(name);
                    segmentSizes.put(name, bytes.getAsLong());
                    allocations.add(SegmentAllocation.heapBacked(name, bytes.getAsLong()));
                }
                // ofArray never falls through to the arena checks, whatever its arguments.
                return;
            }
            if (method == null || !ALLOCATION_METHODS.contains(method) || args.isEmpty()) {
                return;
            }
            // allocate(...) also exists on ByteBuffer and other APIs, so the receiver must be an
            // arena or the target must be declared as a MemorySegment.
            boolean arenaReceiver = receiver != null
                    && ((receiver instanceof IdentifierTree id && arenas.contains(id.getName().toString()))
                        || arenaTypeOf(receiver) != null);
            if (!arenaReceiver && !segments.contains(name)) {
                return;
            }
            // allocate(16) has no layout argument, so layout stays null and the byte-size path is
            // used.
            String layout = layoutName(args.get(0));
            OptionalLong size = allocationSize(method, layout, args);
            // An unknown or negative size still marks the name as a segment, but no allocation or
            // size is recorded.
            if (size.isEmpty() || size.getAsLong() < 0) {
                LOGGER.debug("Allocation of '{}' has no constant size, not recorded", name);
                segments.add(name);
                return;
            }
            segments.add(name);
            segmentSizes.put(name, size.getAsLong());
            // Byte-size allocations carry an empty layout name.
            allocations.add(SegmentAllocation.arenaAllocated(name, size.getAsLong(), layout != null ? layout : ""));
        }

        private OptionalLong allocationSize(String method, @Nullable String layout,
                                            List<? extends ExpressionTree> args) {
            if ("allocateFrom".equals(method)) {
                if (layout == null) {
                    // allocateFrom(String): UTF-8 bytes plus the terminating zero.
                    if (args.size() == 1 && args.get(0) instanceof LiteralTree literal
                            && literal.getValue() instanceof String text) {
                        // `allocateFrom("abc")` is 3 + 1 = 4 bytes; `"é"` encodes to 2 bytes,
                        // giving 3.
                        return OptionalLong.of(text.getBytes(StandardCharsets.UTF_8).length + 1L);
                    }
                    return OptionalLong.empty();
                }
                // An unknown element size is -1, which multiply turns into an empty result.
                long elementSize = ValueLayoutSizes.resolveSize(layout).orElse(-1);
                // allocateFrom(layout, array) takes the array's byte size. The layout is not
                // compared with the array's element type.
                if (args.size() == 2) {
                    OptionalLong arrayArgument = byteSizeOfArrayArgument(args.get(1));
                    if (arrayArgument.isPresent()) {
                        return arrayArgument;
                    }
                }
                // Otherwise each argument after the layout is one element: allocateFrom(JAVA_INT,
                // 1, 2, 3) is 3 elements, or 12 bytes with a 4-byte int.
                return multiply(elementSize, args.size() - 1L);
            }
            if (layout != null) {
                long elementSize = ValueLayoutSizes.resolveSize(layout).orElse(-1);
                // allocate(JAVA_INT) reserves a single element.
                if (args.size() == 1) {
                    return elementSize >= 0 ? OptionalLong.of(elementSize) : OptionalLong.empty();
                }
                // allocate(JAVA_INT, 4) is 4 elements, or 16 bytes with a 4-byte int. A
                // non-constant count records nothing.
                OptionalLong count = constantValue(args.get(1), constants);
                return count.isPresent() ? multiply(elementSize, count.getAsLong()) : OptionalLong.empty();
            }
            // allocate(byteSize) or allocate(byteSize, byteAlignment)
            return constantValue(args.get(0), constants);
        }

        private void recordSlice(String name, MethodInvocationTree call) {
            // Only slices of a plain-named parent with a constant offset are recorded.
            if (!"asSlice".equals(methodName(call))
                    || !(receiverOf(call) instanceof IdentifierTree parent)
                    || call.getArguments().isEmpty()) {
                return;
            }
            String parentName = parent.getName().toString();
            OptionalLong offset = constantValue(call.getArguments().get(0), constants);
            if (offset.isEmpty()) {
                return;
            }
            long size = -1;
            // The second argument is either a constant byte count or a layout, as in asSlice(8,
            // JAVA_LONG).
            if (call.getArguments().size() >= 2) {
                OptionalLong explicit = constantValue(call.getArguments().get(1), constants);
                String layout = layoutName(call.getArguments().get(1));
                if (explicit.isPresent()) {
                    size = explicit.getAsLong();
                } else if (layout != null) {
                    size = ValueLayoutSizes.resolveSize(layout).orElse(-1);
                }
            } else if (segmentSizes.containsKey(parentName)) {
                // A one-argument slice runs to the parent's end: a 16-byte parent sliced at 4
                // gives 12. An offset past the end gives a negative size, which is recorded in the
                // slice but not kept as the slice's own size.
                size = segmentSizes.get(parentName) - offset.getAsLong();
            }
            segments.add(name);
            if (size >= 0) {
                segmentSizes.put(name, size);
            }
            // A size of -1 means "to the end of a parent of unknown size".
            slices.add(new SliceOperation(parentName, name, offset.getAsLong(), size));
        }

        private void recordAccess(MethodInvocationTree call) {
            String method = methodName(call);
            boolean indexed = "getAtIndex".equals(method) || "setAtIndex".equals(method);
            boolean write = "set".equals(method) || "setAtIndex".equals(method);
            // The receiver only has to be a plain name; it need not be a tracked segment. Two
            // arguments is the minimum, for get; set takes three.
            if (!(indexed || write || "get".equals(method))
                    || !(receiverOf(call) instanceof IdentifierTree receiver)
                    || call.getArguments().size() < 2) {
                return;
            }
            // get(key) on maps and lists has no layout argument, so a resolvable layout is required.
            String layout = layoutName(call.getArguments().get(0));
            if (layout == null) {
                return;
            }
            // layoutName only returns names that resolve, so the 0 fallback is not reached.
            long size = ValueLayoutSizes.resolveSize(layout).orElse(0);
            OptionalLong position = constantValue(call.getArguments().get(1), constants);
            if (position.isEmpty()) {
                return;
            }
            // getAtIndex(JAVA_INT, 3) reads at byte 12 with size 4. A product that overflows drops
            // the access.
            long offset;
            try {
                // A negative index stays negative, so it is reported like a negative offset.
                offset = indexed ? Math.multiplyExact(position.getAsLong(), size) : position.getAsLong();
            } catch (ArithmeticException overflow) {
                return;
            }
            accesses.add(new SegmentAccess(receiver.getName().toString(), offset, size,
                    layout, write, indexed));
        }

        private OptionalLong byteSizeOfArrayArgument(ExpressionTree argument) {
            // A name counts only if it was declared with a sized `new` array; rebinding it clears
            // the entry.
            if (argument instanceof IdentifierTree id && arrayBytes.containsKey(id.getName().toString())) {
                return OptionalLong.of(arrayBytes.get(id.getName().toString()));
            }
            if (argument instanceof NewArrayTree array) {
                return arrayByteSize(array);
            }
            return OptionalLong.empty();
        }

        private OptionalLong arrayByteSize(NewArrayTree array) {
            // Only primitive element types are sized; `new Integer[4]` is not.
            if (!(array.getType() instanceof PrimitiveTypeTree element)) {
                return OptionalLong.empty();
            }
            // The element size is that of the value layout of the primitive type (int: JAVA_INT).
            OptionalLong elementSize = ValueLayoutSizes.resolveSize(
                    "JAVA_" + element.getPrimitiveTypeKind().name());
            if (elementSize.isEmpty()) {
                return OptionalLong.empty();
            }
            // `new int[]{1, 2, 3}` is 3 elements, or 12 bytes with a 4-byte int.
            if (array.getInitializers() != null) {
                return multiply(elementSize.getAsLong(), array.getInitializers().size());
            }
            // `new int[n]` needs a constant n. Multi-dimensional arrays are not sized.
            if (array.getDimensions().size() == 1) {
                OptionalLong length = constantValue(array.getDimensions().get(0), constants);
                return length.isPresent()
                        ? multiply(elementSize.getAsLong(), length.getAsLong()) : OptionalLong.empty();
            }
            return OptionalLong.empty();
        }
    }

    // ---- helpers shared with the other analyzers of this package ----

    /**
     * Returns the arena kind created by an expression such as {@code Arena.ofConfined()}.
     *
     * @param expression the expression to inspect
     * @return the arena type, or null when the expression is not an arena factory call
     */
    static @Nullable ArenaType arenaTypeOf(@Nullable ExpressionTree expression) {
        // The factory must be called on a qualifier named Arena, as in `Arena.ofConfined()`; an
        // arena held in a variable does not count here.
        if (!(expression instanceof MethodInvocationTree call)
                || !(call.getMethodSelect() instanceof MemberSelectTree select)
                || !isTypeNamed(select.getExpression().toString(), "Arena")) {
            return null;
        }
        return switch (select.getIdentifier().toString()) {
            case "ofConfined" -> ArenaType.CONFINED;
            case "ofShared" -> ArenaType.SHARED;
            case "ofAuto" -> ArenaType.AUTO;
            case "global" -> ArenaType.GLOBAL;
            default -> null;
        };
    }

    /**
     * Returns the name of the invoked method.
     *
     * @param call the invocation
     * @return the simple method name, or null for unusual method selects
     */
    static @Nullable String methodName(@NonNull MethodInvocationTree call) {
        ExpressionTree select = call.getMethodSelect();
        if (select instanceof MemberSelectTree member) {
            return member.getIdentifier().toString();
        }
        // Unqualified calls such as `allocate(16)` still yield a name, while receiverOf returns
        // null for them.
        if (select instanceof IdentifierTree id) {
            return id.getName().toString();
        }
        return null;
    }

    /**
     * Returns the receiver of a qualified invocation ({@code x} in {@code x.m()}).
     *
     * @param call the invocation
     * @return the receiver expression, or null for an unqualified call
     */
    static @Nullable ExpressionTree receiverOf(@NonNull MethodInvocationTree call) {
        return call.getMethodSelect() instanceof MemberSelectTree member ? member.getExpression() : null;
    }

    /**
     * Tells whether a type text names the given simple type, qualified or not.
     *
     * @param typeText   the source text of a type or qualifier
     * @param simpleName the simple type name
     * @return true for {@code simpleName} and {@code some.pkg.simpleName}
     */
    static boolean isTypeNamed(@NonNull String typeText, @NonNull String simpleName) {
        // This is a text comparison only: `MyArena` and `some.MyArena` do not match Arena, and
        // neither does `List<Arena>`.
        return typeText.equals(simpleName) || typeText.endsWith("." + simpleName);
    }

    /**
     * Resolves a ValueLayout expression to its constant name, e.g. {@code JAVA_INT} for
     * {@code ValueLayout.JAVA_INT}, {@code java.lang.foreign.ValueLayout.JAVA_INT_UNALIGNED} or
     * {@code JAVA_INT.withOrder(...)}.
     *
     * @param expression the layout expression
     * @return the layout name known to {@link ValueLayoutSizes}, or null
     */
    static @Nullable String layoutName(@Nullable ExpressionTree expression) {
        // withOrder and similar calls are unwrapped down to the layout they are applied to.
        if (expression instanceof MethodInvocationTree call) {
            String method = methodName(call);
            // Order and alignment changes keep the size of the layout.
            if (method != null && (method.equals("withOrder") || method.equals("withByteAlignment")
                    || method.equals("withName") || method.equals("withoutName"))) {
                return layoutName(receiverOf(call));
            }
            return null;
        }
        String name;
        if (expression instanceof MemberSelectTree select) {
            // The qualifier is not checked, so any `X.JAVA_INT` resolves by its last name.
            name = select.getIdentifier().toString();
        } else if (expression instanceof IdentifierTree id) {
            name = id.getName().toString();
        } else {
            return null;
        }
        // `JAVA_INT_UNALIGNED` is looked up as JAVA_INT, which has the same size.
        if (name.endsWith("_UNALIGNED")) {
            name = name.substring(0, name.length() - "_UNALIGNED".length());
        }
        return ValueLayoutSizes.resolveSize(name).isPresent() ? name : null;
    }

    /**
     * Evaluates a constant long expression.
     *
     * @param expression the expression
     * @param constants  values of local constants known at this point
     * @return the value, or empty when it is not a known constant or overflows
     */
    static @NonNull OptionalLong constantValue(@Nullable ExpressionTree expression,
                                               @NonNull Map<String, Long> constants) {
        // Only integral literals fold; char, floating-point, boolean, string and null literals
        // give empty.
        if (expression instanceof LiteralTree literal) {
            Object value = literal.getValue();
            if (value instanceof Integer || value instanceof Long || value instanceof Short
                    || value instanceof Byte) {
                return OptionalLong.of(((Number) value).longValue());
            }
            return OptionalLong.empty();
        }
        if (expression instanceof ParenthesizedTree parens) {
            return constantValue(parens.getExpression(), constants);
        }
        // The cast type is not applied; the operand's value is kept as it is.
        if (expression instanceof TypeCastTree cast) {
            return constantValue(cast.getExpression(), constants);
        }
        // Only names recorded in the constants map fold; fields and parameters do not.
        if (expression instanceof IdentifierTree id) {
            Long value = constants.get(id.getName().toString());
            return value != null ? OptionalLong.of(value) : OptionalLong.empty();
        }
        if (expression instanceof UnaryTree unary) {
            OptionalLong operand = constantValue(unary.getExpression(), constants);
            if (operand.isEmpty()) {
                return operand;
            }
            return switch (unary.getKind()) {
                // Negating Long.MIN_VALUE overflows, so it gives empty.
                case UNARY_MINUS -> operand.getAsLong() == Long.MIN_VALUE
                        ? OptionalLong.empty() : OptionalLong.of(-operand.getAsLong());
                case UNARY_PLUS -> operand;
                // Bitwise complement and logical not are not folded.
                default -> OptionalLong.empty();
            };
        }
        // `JAVA_LONG.byteSize()` folds to the layout's size.
        if (expression instanceof MethodInvocationTree call && "byteSize".equals(methodName(call))
                && call.getArguments().isEmpty()) {
            String layout = layoutName(receiverOf(call));
            return layout != null ? ValueLayoutSizes.resolveSize(layout) : OptionalLong.empty();
        }
        if (expression instanceof BinaryTree binary) {
            OptionalLong left = constantValue(binary.getLeftOperand(), constants);
            OptionalLong right = constantValue(binary.getRightOperand(), constants);
            if (left.isEmpty() || right.isEmpty()) {
                return OptionalLong.empty();
            }
            long l = left.getAsLong();
            long r = right.getAsLong();
            try {
                // Only +, -, * and / fold; remainder and shifts give empty.
                return switch (binary.getKind()) {
                    case PLUS -> OptionalLong.of(Math.addExact(l, r));
                    case MINUS -> OptionalLong.of(Math.subtractExact(l, r));
                    case MULTIPLY -> OptionalLong.of(Math.multiplyExact(l, r));
                    // Division truncates toward zero: 7 / 2 is 3 and -7 / 2 is -3.
                    case DIVIDE -> r == 0 ? OptionalLong.empty() : OptionalLong.of(l / r);
                    default -> OptionalLong.empty();
                };
            } catch (ArithmeticException overflow) {
                return OptionalLong.empty();
            }
        }
        return OptionalLong.empty();
    }

    private static OptionalLong multiply(long a, long b) {
        // Negative factors, such as the -1 used for an unknown element size, give empty rather
        // than a negative size.
        if (a < 0 || b < 0) {
            return OptionalLong.empty();
        }
        try {
            return OptionalLong.of(Math.multiplyExact(a, b));
        } catch (ArithmeticException overflow) {
            return OptionalLong.empty();
        }
    }
}
