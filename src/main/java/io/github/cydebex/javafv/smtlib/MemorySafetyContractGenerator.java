package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.ArenaLifecycleInfo;
import io.github.cydebex.javafv.analyzer.MemorySegmentInfo;
import io.github.cydebex.javafv.analyzer.NativeFunctionInfo;
import io.github.cydebex.javafv.analyzer.SegmentAccess;
import io.github.cydebex.javafv.analyzer.SegmentAllocation;
import io.github.cydebex.javafv.analyzer.SliceOperation;
import io.github.cydebex.javafv.analyzer.UseAfterCloseViolation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Generates ACSL contracts and SMT-LIB constraints for memory safety (Foreign Function and Memory
 * API), in the manner of {@link StructuredConcurrencyContractGenerator}.
 *
 * <h2>Spatial safety</h2>
 * Every segment access and slice must lie inside its segment:
 * {@code 0 <= offset && offset + size <= segment_size}.
 *
 * <h2>Temporal safety</h2>
 * A segment may only be used while the arena that allocated it is open; each use-after-close found
 * by the analysis is a use of a closed arena.
 *
 * <p>{@link #encodeToSmt} follows the verification convention of the other generators: the known
 * facts (segment sizes, closed arenas) are asserted, then the negation of the conjunction of all
 * safety conditions. UNSAT means every access is safe; SAT means a violation is possible.
 */
public final class MemorySafetyContractGenerator {

    /**
     * Creates a memory safety contract generator.
     */
    public MemorySafetyContractGenerator() {
        // Stateless.
    }

    /**
     * Generates an ACSL contract for the memory safety findings of a method.
     *
     * @param result the memory safety analysis result (must not be null)
     * @return the multi-line ACSL contract, or an empty string when the result is empty
     */
    public @NonNull String generate(@NonNull final MemorySafetyAnalysisResult result) {
        Objects.requireNonNull(result, "result must not be null");
        if (result.isEmpty()) {
            return "";
        }
        final StringBuilder contract = new StringBuilder("/*@\n");
        // The clauses always come out in this order: spatial, then temporal, then native.
        generateSpatialClauses(contract, result.segmentInfo());
        generateTemporalClauses(contract, result.arenaInfo());
        generateNativeClauses(contract, result.nativeInfo());
        contract.append("*/\n");
        return contract.toString();
    }

    /**
     * Adds the spatial and temporal safety assertions of a method to the builder.
     *
     * @param result the memory safety analysis result (must not be null)
     * @param builder the SMT-LIB builder (must not be null)
     */
    public void encodeToSmt(@NonNull final MemorySafetyAnalysisResult result,
                            @NonNull final SmtLibBuilder builder) {
        Objects.requireNonNull(result, "result must not be null");
        Objects.requireNonNull(builder, "builder must not be null");
        // For an empty result nothing reaches the builder, not even the section comments.
        if (result.isEmpty()) {
            return;
        }

        // Size names and open-flag names share this set; the _size and _open suffixes keep them
        // apart. Each name gets one declare-const per encodeToSmt call, even when the same segment
        // shows up in an allocation, a slice and an access.
        final Set<String> declared = new HashSet<>();
        final List<SmtLibTerm> safety = new ArrayList<>();
        final SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);
        final MemorySegmentInfo segments = result.segmentInfo();

        builder.comment("Spatial safety");
        // Insertion order is kept, so the size facts are asserted in the order of each variable's
        // first allocation.
        final Map<String, List<SmtLibTerm>> allocatedSizes = new LinkedHashMap<>();
        for (final SegmentAllocation allocation : segments.allocations()) {
            final SmtLibTerm size = declareSize(builder, declared, allocation.variableName());
            allocatedSizes.computeIfAbsent(allocation.variableName(), k -> new ArrayList<>())
                .add(builder.mkEq(size, intConst(allocation.byteSize())));
        }
        for (final List<SmtLibTerm> sizeOptions : allocatedSizes.values()) {
            // With two allocations the term below is not(and(not e1, not e2)), which equals or(e1,
            // e2). Example: sizes 16 and 32 give buf_size = 16 or buf_size = 32.
            if (sizeOptions.size() == 1) {
                builder.addAssert(sizeOptions.get(0));
            } else {
                // The segment may hold any of its allocated sizes.
                final SmtLibTerm[] negated = new SmtLibTerm[sizeOptions.size()];
                for (int i = 0; i < negated.length; i++) {
                    negated[i] = builder.mkNot(sizeOptions.get(i));
                }
                builder.addAssert(builder.mkNot(builder.mkAnd(negated)));
            }
        }
        for (final SliceOperation slice : segments.slices()) {
            final SmtLibTerm parentSize = declareSize(builder, declared, slice.parentSegment());
            final SmtLibTerm sliceSize = declareSize(builder, declared, slice.sliceVariable());
            // A negative sliceSize marks a slice that runs to the end of its parent. The slice's
            // own size is then left with only its >= 0 fact.
            if (slice.sliceSize() >= 0) {
                builder.addAssert(builder.mkEq(sliceSize, intConst(slice.sliceSize())));
                // Example: offset 8 and size 4 require 0 <= 8 and 8 + 4 <= parent size, so the
                // parent must hold at least 12 bytes.
                safety.add(inBounds(builder, slice.sliceOffset(), slice.sliceSize(), parentSize));
            } else {
                // A slice to the end of its parent: only the offset is checked.
                safety.add(builder.mkAnd(builder.mkLe(zero, intConst(slice.sliceOffset())),
                    builder.mkLe(intConst(slice.sliceOffset()), parentSize)));
            }
        }
        // A segment with no recorded allocation has only its >= 0 fact. The solver may then pick a
        // size too small for the access, and the result is SAT.
        for (final SegmentAccess access : segments.accesses()) {
            final SmtLibTerm size = declareSize(builder, declared, access.segmentName());
            safety.add(inBounds(builder, access.offset(), access.accessSize(), size));
        }

        final ArenaLifecycleInfo arenas = result.arenaInfo();
        if (!arenas.isEmpty()) {
            builder.comment("Temporal safety");
        }
        // Every arena gets an open flag, even one with no violation. Such a flag is unconstrained
        // and never appears in the goal.
        for (final ArenaLifecycleInfo.ArenaDeclaration arena : arenas.arenas()) {
            declareOpenFlag(builder, declared, arena.name());
        }
        for (final UseAfterCloseViolation violation : arenas.violations()) {
            final SmtLibTerm open = declareOpenFlag(builder, declared, violation.arenaName());
            builder.comment("segment " + violation.segmentName() + " used after arena "
                + violation.arenaName() + " closed");
            // The analysis found the use after close(): the arena is closed at that use, and the
            // use is only safe while it is open.
            builder.addAssert(builder.mkNot(open));
            // The flag is asserted false above and required true here. So any recorded violation
            // makes the negated goal satisfiable, and the result is always SAT.
            safety.add(open);
        }

        // When there are no slices, accesses or violations, no goal is asserted, and only the
        // declarations and facts reach the builder.
        if (!safety.isEmpty()) {
            // A single condition is used as it is, rather than wrapped in a one-argument and.
            final SmtLibTerm all = safety.size() == 1
                ? safety.get(0) : builder.mkAnd(safety.toArray(new SmtLibTerm[0]));
            builder.comment("Goal: some memory access is unsafe (UNSAT = memory safe)");
            builder.addAssert(builder.mkNot(all));
        }
    }

    /**
     * Allocations become comments only; slices and accesses become requires clauses with their
     * literal offsets and sizes.
     */
    private static void generateSpatialClauses(final StringBuilder contract, final MemorySegmentInfo info) {
        for (final SegmentAllocation allocation : info.allocations()) {
            contract.append("    // segment ").append(allocation.variableName()).append(": ")
                .append(allocation.byteSize()).append(" bytes")
                .append(allocation.isHeapSegment() ? " (heap)" : " (arena)").append('\n');
        }
        for (final SliceOperation slice : info.slices()) {
            contract.append("    requires 0 <= ").append(slice.sliceOffset());
            // An open-ended slice yields the chained clause "requires 0 <= off <=
            // segment_size(p);", which checks only the offset.
            if (slice.sliceSize() >= 0) {
                contract.append(" && ").append(slice.sliceOffset()).append(" + ").append(slice.sliceSize());
            }
            contract.append(" <= segment_size(").append(slice.parentSegment()).append(");\n");
        }
        for (final SegmentAccess access : info.accesses()) {
            contract.append("    requires 0 <= ").append(access.offset()).append(" && ")
                .append(access.offset()).append(" + ").append(access.accessSize())
                .append(" <= segment_size(").append(access.segmentName()).append(");\n");
        }
    }

    private static void generateTemporalClauses(final StringBuilder contract, final ArenaLifecycleInfo info) {
        for (final ArenaLifecycleInfo.ArenaDeclaration arena : info.arenas()) {
            // The doubled backslash in the Java literal emits a single backslash, giving the ACSL
            // keyword \forall.
            contract.append("    ensures \\forall segment s; allocated_in(s, ").append(arena.name())
                .append(") && closed(").append(arena.name()).append(") ==> !accessible(s);\n");
        }
        // Violations appear as comments, not as clauses.
        for (final UseAfterCloseViolation violation : info.violations()) {
            contract.append("    // VIOLATION: segment ").append(violation.segmentName())
                .append(" used after arena ").append(violation.arenaName()).append(" closed\n");
        }
    }

    private static void generateNativeClauses(final StringBuilder contract, final NativeFunctionInfo info) {
        for (final NativeFunctionInfo.NativeCall call : info.nativeCalls()) {
            // One requires clause is written per segment argument per call, so a segment passed
            // twice is listed twice.
            for (final String segment : call.segmentArguments()) {
                contract.append("    requires accessible(").append(segment).append("); // passed to ")
                    .append(call.handleVariable()).append('\n');
            }
        }
        for (final String segment : info.reinterpretWarnings()) {
            contract.append("    // WARNING: reinterpret() on ").append(segment)
                .append(" - bounds are not checked\n");
        }
    }

    /**
     * Example: offset 4 and size 8 give (and (<= 0 4) (<= (+ 4 8) s)), which holds only when s >=
     * 12.
     */
    private static SmtLibTerm inBounds(final SmtLibBuilder builder, final long offset, final long size,
                                       final SmtLibTerm segmentSize) {
        final SmtLibTerm off = intConst(offset);
        return builder.mkAnd(
            builder.mkLe(SmtLibTerm.constant("0", SmtLibSort.INT), off),
            builder.mkLe(builder.mkAdd(off, intConst(size)), segmentSize));
    }

    private static SmtLibTerm declareSize(final SmtLibBuilder builder, final Set<String> declared,
                                          final String segment) {
        // Example: segment "buf" becomes the constant mem_buf_size.
        final String name = symbol(segment) + "_size";
        if (declared.add(name)) {
            builder.declareConst(name, SmtLibSort.INT);
            // The non-negativity fact is asserted only when the name is first declared, so it is
            // never repeated.
            builder.addAssert(builder.mkGe(SmtLibTerm.variable(name, SmtLibSort.INT),
                SmtLibTerm.constant("0", SmtLibSort.INT)));
        }
        return SmtLibTerm.variable(name, SmtLibSort.INT);
    }

    /**
     * The open flag gets no fact of its own; only the violation loop constrains it.
     */
    private static SmtLibTerm declareOpenFlag(final SmtLibBuilder builder, final Set<String> declared,
                                              final String arena) {
        final String name = symbol(arena) + "_open";
        if (declared.add(name)) {
            builder.declareConst(name, SmtLibSort.BOOL);
        }
        return SmtLibTerm.variable(name, SmtLibSort.BOOL);
    }

    private static SmtLibTerm intConst(final long value) {
        return SmtLibTerm.constant(Long.toString(value), SmtLibSort.INT);
    }

    private static String symbol(final String name) {
        // Every character outside [A-Za-z0-9_] becomes an underscore, so "a.b" and "a_b" both map
        // to mem_a_b and share one constant. The prefix means the symbol never starts with a
        // digit.
        return "mem_" + name.replaceAll("[^A-Za-z0-9_]", "_");
    }
}
