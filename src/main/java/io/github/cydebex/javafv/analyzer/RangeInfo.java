package io.github.cydebex.javafv.analyzer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of range analysis: an {@link Interval} for each variable.
 *
 * <p>Keys are variable names. Array lengths are stored under {@code "<array>.length"}, and the
 * range analyzer uses the pseudo-names {@code $result} and {@code $literal} for values of
 * expressions that bind no variable.</p>
 *
 * <p>A name without an entry is unconstrained: {@link #getRangeFor(String)} returns
 * {@link Interval#unbounded()} for it and never null.</p>
 *
 * <p>Instances are immutable and compare by their ranges, so they can be cached and compared
 * for a fixpoint.</p>
 */
public final class RangeInfo {

    /**
     * Shared by empty(), by of() on an empty map and by join() when both sides are empty; equals
     * compares maps, so any other empty instance is still equal to it.
     */
    private static final RangeInfo EMPTY = new RangeInfo(Collections.emptyMap());

    private final Map<String, Interval> ranges;

    private RangeInfo(@NonNull final Map<String, Interval> ranges) {
        this.ranges = ranges;
    }

    /**
     * Returns the range info with no entries.
     *
     * @return the empty range info
     */
    public static @NonNull RangeInfo empty() {
        return EMPTY;
    }

    /**
     * Creates a range info from a map, which is copied.
     *
     * @param ranges variable name to interval
     * @return the range info
     * @throws NullPointerException if the map, a key or a value is null
     */
    public static @NonNull RangeInfo of(@NonNull final Map<String, Interval> ranges) {
        Objects.requireNonNull(ranges, "ranges must not be null");
        if (ranges.isEmpty()) {
            return EMPTY;
        }
        // Copied so that later changes to the caller's map cannot alter this instance; the null
        // checks are per entry because HashMap itself accepts null keys and values.
        Map<String, Interval> copy = new HashMap<>();
        for (Map.Entry<String, Interval> entry : ranges.entrySet()) {
            copy.put(Objects.requireNonNull(entry.getKey(), "variable name must not be null"),
                    Objects.requireNonNull(entry.getValue(), "interval must not be null"));
        }
        // The read-only view keeps getRanges() and getVariables() from becoming a way to mutate
        // the instance.
        return new RangeInfo(Collections.unmodifiableMap(copy));
    }

    /**
     * Returns the range of a variable.
     *
     * @param name the variable name (or {@code "<array>.length"})
     * @return its interval, or {@link Interval#unbounded()} if the name has no entry
     */
    public @NonNull Interval getRangeFor(@NonNull final String name) {
        Interval interval = ranges.get(name);
        // A missing name means unconstrained, not empty, so lookups never return null.
        return interval != null ? interval : Interval.unbounded();
    }

    /**
     * Returns the names that have an entry.
     *
     * @return unmodifiable set of names
     */
    public @NonNull Set<String> getVariables() {
        return ranges.keySet();
    }

    /**
     * Returns all entries.
     *
     * @return unmodifiable map of name to interval
     */
    public @NonNull Map<String, Interval> getRanges() {
        return ranges;
    }

    /**
     * Joins this range info with another.
     *
     * <p>A name present on both sides gets the {@link Interval#join join} of its intervals. A name
     * present on one side only keeps that side's interval: the range analyzer accumulates block
     * results by joining onto {@link #empty()}, and loop analysis relies on loop variables the
     * body does not assign keeping their narrowed interval.</p>
     *
     * @param other the other range info
     * @return the joined range info
     */
    public @NonNull RangeInfo join(@NonNull final RangeInfo other) {
        Objects.requireNonNull(other, "other must not be null");
        // Returning a side unchanged is fine because instances are immutable, and it equals what
        // the merge would build.
        if (other.ranges.isEmpty()) {
            return this;
        }
        if (ranges.isEmpty()) {
            return other;
        }
        Map<String, Interval> joined = new HashMap<>(ranges);
        for (Map.Entry<String, Interval> entry : other.ranges.entrySet()) {
            // Names on one side keep their interval, and shared names are joined. For example,
            // {i:[0,3]} joined with {i:[5,9], n:[1,1]} gives i as [0,3].join([5,9]) and n as
            // [1,1].
            joined.merge(entry.getKey(), entry.getValue(), Interval::join);
        }
        return new RangeInfo(Collections.unmodifiableMap(joined));
    }

    /**
     * Checks that every value of an index variable is a valid index of an array.
     *
     * <p>True when the range of {@code indexVar} lies within
     * {@code [0, low(arrayVar.length) - 1]}. An unknown index or an unknown array length
     * gives false.</p>
     *
     * @param indexVar the index variable name
     * @param arrayVar the array variable name
     * @return true if the index is proven in bounds
     */
    public boolean isArrayIndexSafe(@NonNull final String indexVar, @NonNull final String arrayVar) {
        Interval index = getRangeFor(indexVar);
        Interval length = getRangeFor(arrayVar + ".length");
        // The shortest possible length bounds the index; an unbounded low end means no length is
        // known.
        if (length.getLow() == Long.MIN_VALUE || length.getLow() <= 0) {
            return false;
        }
        // The low end is positive here, so subtracting 1 cannot overflow. With length [3,10],
        // index [0,2] is true, but [0,3] is false because a length of 3 allows only 0..2.
        return index.getLow() >= 0 && index.getHigh() <= length.getLow() - 1;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RangeInfo)) {
            return false;
        }
        return ranges.equals(((RangeInfo) o).ranges);
    }

    @Override
    public int hashCode() {
        return ranges.hashCode();
    }

    @Override
    public String toString() {
        // Sorted so that the logged form is stable.
        return "RangeInfo" + new TreeMap<>(ranges);
    }
}
