package io.github.cydebex.javafv.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents side effects of a block of code.
 *
 * <p>Side effects include:
 * <ul>
 *   <li>Variables read</li>
 *   <li>Variables written</li>
 *   <li>Array writes with write ranges</li>
 * </ul>
 *
 * <p>This information is used to generate ACSL {@code assigns} clauses for functions.
 * For example, a method that writes to global variable {@code x} generates the
 * clause {@code assigns x;}.
 */
public final class EffectInfo {
    private final Set<String> readVars;
    private final Set<String> writtenVars;
    private final Map<String, Optional<Interval>> arrayWrites;

    /**
     * Creates an EffectInfo with the given read, write, and array write sets.
     *
     * @param readVars read variables
     * @param writtenVars written variables
     * @param arrayWrites array writes with optional ranges
     */
    private EffectInfo(@NonNull Set<String> readVars,
                       @NonNull Set<String> writtenVars,
                       @NonNull Map<String, Optional<Interval>> arrayWrites) {
        // Each set and the map is copied before wrapping, so later changes to a caller's
        // collections never show through, and the getters can hand out these views without copying
        // again.
        this.readVars = Collections.unmodifiableSet(new HashSet<>(readVars));
        this.writtenVars = Collections.unmodifiableSet(new HashSet<>(writtenVars));
        this.arrayWrites = Collections.unmodifiableMap(new HashMap<>(arrayWrites));
    }

    /**
     * Creates an empty EffectInfo with no side effects.
     *
     * @return an empty EffectInfo
     */
    public static @NonNull EffectInfo empty() {
        // The empty collections are copied into fresh HashSets and a HashMap by the constructor,
        // so an empty EffectInfo equals one built up and then joined with nothing.
        return new EffectInfo(
            Collections.emptySet(),
            Collections.emptySet(),
            Collections.emptyMap()
        );
    }

    /**
     * Returns the set of read variables.
     *
     * @return unmodifiable set of read variable names
     */
    public @NonNull Set<String> getReadVariables() {
        return readVars;
    }

    /**
     * Returns the set of written variables.
     *
     * @return unmodifiable set of written variable names
     */
    public @NonNull Set<String> getWrittenVariables() {
        return writtenVars;
    }

    /**
     * Returns the map of array writes to their optional intervals.
     *
     * @return unmodifiable map from array name to optional interval
     */
    public @NonNull Map<String, Optional<Interval>> getArrayWrites() {
        return arrayWrites;
    }

    /**
     * Returns a new EffectInfo with an additional read variable.
     *
     * @param varName variable name that is read
     * @return new EffectInfo with the added read
     */
    public @NonNull EffectInfo withRead(@NonNull String varName) {
        // Copy-on-write: this instance is never changed; adding a name that is already present
        // gives an equal but distinct EffectInfo.
        Set<String> newReads = new HashSet<>(readVars);
        newReads.add(varName);
        return new EffectInfo(newReads, writtenVars, arrayWrites);
    }

    /**
     * Returns a new EffectInfo with an additional written variable.
     *
     * @param varName variable name that is written
     * @return new EffectInfo with the added write
     */
    public @NonNull EffectInfo withWrite(@NonNull String varName) {
        Set<String> newWrites = new HashSet<>(writtenVars);
        newWrites.add(varName);
        return new EffectInfo(readVars, newWrites, arrayWrites);
    }

    /**
     * Returns a new EffectInfo with an additional array write.
     *
     * @param arrayName array name that is written
     * @param range optional write range
     * @return new EffectInfo with the added array write
     */
    public @NonNull EffectInfo withArrayWrite(@NonNull String arrayName,
                                              @NonNull Optional<Interval> range) {
        // put replaces any earlier range for the same array rather than joining it, so
        // withArrayWrite("a", [0..3]) then withArrayWrite("a", [5..9]) keeps only [5..9]; use join
        // to widen.
        Map<String, Optional<Interval>> newArrayWrites = new HashMap<>(arrayWrites);
        newArrayWrites.put(arrayName, range);
        return new EffectInfo(readVars, writtenVars, newArrayWrites);
    }

    /**
     * Returns the join of this EffectInfo and another.
     *
     * <p>The join combines all read variables, written variables, and array writes.
     * For array writes, ranges are joined if both are present.
     *
     * @param other the other EffectInfo to join
     * @return new EffectInfo representing the union of side effects
     */
    public @NonNull EffectInfo join(@NonNull EffectInfo other) {
        // Join read and write variables
        Set<String> joinedReads = new HashSet<>(readVars);
        // Reads and writes are plain set unions, so duplicate names collapse and joining with
        // empty() returns an equal value.
        joinedReads.addAll(other.readVars);

        Set<String> joinedWrites = new HashSet<>(writtenVars);
        joinedWrites.addAll(other.writtenVars);

        // Join array writes
        Map<String, Optional<Interval>> joinedArrayWrites = new HashMap<>(arrayWrites);
        for (Map.Entry<String, Optional<Interval>> entry : other.arrayWrites.entrySet()) {
            String arrayName = entry.getKey();
            Optional<Interval> otherRange = entry.getValue();

            // Only arrays written on both sides need a merge; an array written on one side only
            // keeps that side's range unchanged.
            if (joinedArrayWrites.containsKey(arrayName)) {
                Optional<Interval> thisRange = joinedArrayWrites.get(arrayName);
                // An absent range means the bounds are unknown, so it wins over any known range.
                // For example [0..3] joined with [5..9] gives the joined interval, but [0..3]
                // joined with empty gives empty.
                if (thisRange.isPresent() && otherRange.isPresent()) {
                    Interval joinedRange = thisRange.get().join(otherRange.get());
                    joinedArrayWrites.put(arrayName, Optional.of(joinedRange));
                } else {
                    // If either is absent, join is absent (conservative)
                    joinedArrayWrites.put(arrayName, Optional.empty());
                }
            } else {
                // Arrays found only in other take its range as is, including an empty one.
                joinedArrayWrites.put(arrayName, otherRange);
            }
        }

        return new EffectInfo(joinedReads, joinedWrites, joinedArrayWrites);
    }

    /**
     * Generates an ACSL {@code assigns} clause for this side effects information.
     *
     * <p>The clause format is:
     * <ul>
     *   <li>Variables: {@code x, y, z}</li>
     *   <li>Arrays with ranges: {@code arr[0..9]}</li>
     *   <li>Mixed (variables first, then arrays): {@code x, y, arr[0..9]}</li>
     *   <li>Empty: {@code \nothing}</li>
     * </ul>
     *
     * <p>Examples:
     * <ul>
     *   <li>Method writes global x: {@code //@ assigns x;}</li>
     *   <li>Method writes arr[0..9]: {@code //@ assigns arr[0..9];}</li>
     *   <li>Method with no side effects: {@code //@ assigns \nothing;}</li>
     * </ul>
     *
     * @return ACSL assigns clause string
     */
    public @NonNull String toACSLAssignsClause() {
        // Collect all assigns targets
        List<String> assigns = new ArrayList<>();

        // Add written variables (sorted for consistency)
        assigns.addAll(writtenVars.stream()
            .sorted()
            .collect(Collectors.toList()));

        // Add array writes with ranges (sorted by array name)
        List<String> arrayAssigns = arrayWrites.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .map(entry -> {
                // Entries are already sorted by name, so the output order does not depend on
                // HashMap iteration and equal effects give the same string.
                String arrayName = entry.getKey();
                Optional<Interval> range = entry.getValue();
                if (range.isPresent()) {
                    Interval interval = range.get();
                    // Bounds are printed with %d, so Interval.getLow and getHigh must return
                    // integral values; an array with low 0 and high 9 prints as arr[0..9].
                    return String.format("%s[%d..%d]",
                        arrayName, interval.getLow(), interval.getHigh());
                } else {
                    // Open-ended range when bounds are unknown
                    return String.format("%s[0..]", arrayName);
                }
            })
            .collect(Collectors.toList());

        assigns.addAll(arrayAssigns);

        // Generate clause
        if (assigns.isEmpty()) {
            // The doubled backslash yields the single-backslash ACSL keyword \nothing; the caller
            // adds "assigns" and the semicolon.
            return "\\nothing";
        } else {
            // Written variables always come before array targets because they were added to the
            // list first, for example "x, y, arr[0..9]".
            return String.join(", ", assigns);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EffectInfo)) {
            return false;
        }
        EffectInfo other = (EffectInfo) obj;
        // Equality compares all three parts, with Optional ranges compared by value, so two
        // effects that differ only in an array's range are not equal.
        return readVars.equals(other.readVars) &&
               writtenVars.equals(other.writtenVars) &&
               arrayWrites.equals(other.arrayWrites);
    }

    @Override
    public int hashCode() {
        return Objects.hash(readVars, writtenVars, arrayWrites);
    }

    @Override
    public String toString() {
        return "EffectInfo{" +
               "reads=" + readVars +
               ", writes=" + writtenVars +
               ", arrayWrites=" + arrayWrites +
               '}';
    }
}
