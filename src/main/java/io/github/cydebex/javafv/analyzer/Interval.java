package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable interval representation for abstract interpretation.
 *
 * <p>Interval represents a range of numeric values [low, high] where both bounds
 * are inclusive. This is the core abstract domain for integer range analysis.
 *
 * <h3>Interval Operations</h3>
 * <ul>
 *   <li><b>Arithmetic</b>: plus, minus, times</li>
 *   <li><b>Lattice</b>: join (union), meet (intersection)</li>
 *   <li><b>Widening</b>: widen (expand bounds to infinity)</li>
 *   <li><b>Narrowing</b>: narrow (refine infinite bounds)</li>
 * </ul>
 *
 * <h3>Infinite Bounds</h3>
 * <ul>
 *   <li>Lower bound can be {@link Long#MIN_VALUE} representing -∞</li>
 *   <li>Upper bound can be {@link Long#MAX_VALUE} representing +∞</li>
 * </ul>
 *
 * <h3>Invariants</h3>
 * <ul>
 *   <li>low ≤ high (always enforced except for the empty interval)</li>
 *   <li>Interval is immutable and thread-safe</li>
 *   <li>Operations return new Interval instances</li>
 * </ul>
 *
 * <h3>Example Usage</h3>
 * <pre>{@code
 * Interval x = Interval.of(0, 10);
 * Interval y = Interval.of(5, 15);
 *
 * Interval sum = x.plus(y);  // [5, 25]
 * Interval joined = x.join(y);  // [0, 15]
 * Interval met = x.meet(y);  // [5, 10]
 *
 * if (x.contains(5)) {
 *     // 5 is in range
 * }
 * }</pre>
 */
public final class Interval {

    /**
     * Represents negative infinity (lower bound).
     */
    private static final long NEG_INFINITY = Long.MIN_VALUE;

    /**
     * Represents positive infinity (upper bound).
     */
    private static final long POS_INFINITY = Long.MAX_VALUE;

    /**
     * The lower bound of this interval (inclusive).
     * May be {@link Long#MIN_VALUE} for -∞.
     */
    private final long low;

    /**
     * The upper bound of this interval (inclusive).
     * May be {@link Long#MAX_VALUE} for +∞.
     */
    private final long high;

    /**
     * Private constructor - use static factory methods.
     *
     * @param low lower bound (inclusive)
     * @param high upper bound (inclusive)
     * @throws IllegalArgumentException if low > high (except for the empty interval [+∞, -∞])
     */
    private Interval(long low, long high) {
        // Allow low > high for the bottom element [MAX, MIN]
        if (low > high && (low != Long.MAX_VALUE || high != Long.MIN_VALUE)) {
            // Rejecting inverted bounds here keeps low <= high for every interval except the
            // single bottom value [Long.MAX_VALUE, Long.MIN_VALUE], so every factory and operation
            // below shares that check.
            throw new IllegalArgumentException(
                "Invalid interval: [" + low + ", " + high + "]"
            );
        }
        this.low = low;
        this.high = high;
    }

    /**
     * Creates an interval with the given bounds.
     *
     * @param low lower bound (inclusive)
     * @param high upper bound (inclusive)
     * @return new interval
     */
    public static @NonNull Interval of(long low, long high) {
        // Throws IllegalArgumentException when low > high unless the pair is exactly
        // [Long.MAX_VALUE, Long.MIN_VALUE]; of(5, 3) fails, while of(MAX, MIN) yields the empty
        // interval.
        return new Interval(low, high);
    }

    /**
     * Creates a constant interval [value, value].
     *
     * @param value the constant value
     * @return interval representing the constant
     */
    public static @NonNull Interval constant(long value) {
        return new Interval(value, value);
    }

    /**
     * Creates the unbounded interval (-∞, +∞).
     *
     * @return interval representing all values
     */
    public static @NonNull Interval unbounded() {
        return new Interval(NEG_INFINITY, POS_INFINITY);
    }

    /**
     * Creates the non-negative interval [0, +∞).
     *
     * @return interval representing non-negative values
     */
    public static @NonNull Interval nonNegative() {
        return new Interval(0, POS_INFINITY);
    }

    /**
     * Creates the positive interval [1, +∞).
     *
     * @return interval representing positive values
     */
    public static @NonNull Interval positive() {
        return new Interval(1, POS_INFINITY);
    }

    /**
     * Returns the lower bound of this interval (inclusive).
     *
     * @return lower bound, or {@link Long#MIN_VALUE} if unbounded
     */
    public long getLow() {
        return low;
    }

    /**
     * Returns the upper bound of this interval (inclusive).
     *
     * @return upper bound, or {@link Long#MAX_VALUE} if unbounded
     */
    public long getHigh() {
        return high;
    }

    /**
     * Checks if this interval represents a single constant value.
     *
     * @return true if low == high and both are finite
     */
    public boolean isConstant() {
        // Excluding the sentinels means constant(Long.MIN_VALUE) and constant(Long.MAX_VALUE)
        // report false, because those values read as infinite bounds.
        return low == high && low != NEG_INFINITY && high != POS_INFINITY;
    }

    /**
     * Checks if this interval contains the given value.
     *
     * @param value the value to check
     * @return true if value is in [low, high]
     */
    public boolean contains(long value) {
        // For the empty interval [MAX, MIN] this is false for every value, since no long is both
        // >= MAX and <= MIN.
        return low <= value && value <= high;
    }

    /**
     * Adds this interval to another interval.
     *
     * <p>Arithmetic: [a, b] + [c, d] = [a+c, b+d]
     *
     * @param other the interval to add
     * @return new interval representing the sum
     */
    public @NonNull Interval plus(@NonNull Interval other) {
        long newLow = saturatingAdd(this.low, other.low);
        // Infinite bounds pass through unchanged, so [0, +∞] + [1, 2] = [1, +∞]. Adding the empty
        // interval feeds MAX and MIN into these sums, which do not reproduce [MAX, MIN].
        long newHigh = saturatingAdd(this.high, other.high);
        return new Interval(newLow, newHigh);
    }

    /**
     * Subtracts another interval from this interval.
     *
     * <p>Arithmetic: [a, b] - [c, d] = [a-d, b-c]
     *
     * @param other the interval to subtract
     * @return new interval representing the difference
     */
    public @NonNull Interval minus(@NonNull Interval other) {
        long newLow = saturatingSubtract(this.low, other.high);
        // Low pairs with other.high and high with other.low because subtracting the largest value
        // gives the smallest result; [0, 10] - [2, 3] = [-3, 8].
        long newHigh = saturatingSubtract(this.high, other.low);
        return new Interval(newLow, newHigh);
    }

    /**
     * Multiplies this interval by another interval.
     *
     * <p>Arithmetic: [a, b] * [c, d] returns the min/max of all product combinations
     *
     * @param other the interval to multiply
     * @return new interval representing the product
     */
    public @NonNull Interval times(@NonNull Interval other) {
        // If both operands have an infinite bound, return unbounded
        if ((this.low == NEG_INFINITY || this.high == POS_INFINITY) &&
            (other.low == NEG_INFINITY || other.high == POS_INFINITY)) {
            // Two operands that can both be infinite have products whose sign cannot be fixed from
            // the corners alone, so all values are returned.
            return Interval.unbounded();
        }

        // Otherwise compute min/max of all products
        long ac = saturatingMultiply(this.low, other.low);
        // With only one operand able to be infinite, saturatingMultiply turns each infinite corner
        // into a signed infinity, or into zero when the other factor is zero.
        long ad = saturatingMultiply(this.low, other.high);
        long bc = saturatingMultiply(this.high, other.low);
        long bd = saturatingMultiply(this.high, other.high);

        // Taking min and max over all four corners handles mixed signs; [-2, 3] * [4, 5] gives
        // corners -8, -10, 12, 15, so the result is [-10, 15].
        long newLow = Math.min(Math.min(ac, ad), Math.min(bc, bd));
        long newHigh = Math.max(Math.max(ac, ad), Math.max(bc, bd));

        return new Interval(newLow, newHigh);
    }

    /**
     * Computes the join (least upper bound) of this interval and another.
     *
     * <p>Join in intervals: [a, b] ⊔ [c, d] = [min(a, c), max(b, d)]
     *
     * <p>This is used in control flow merging (e.g., after if-else branches).
     *
     * @param other the interval to join
     * @return new interval representing the union
     */
    public @NonNull Interval join(@NonNull Interval other) {
        long newLow = Math.min(this.low, other.low);
        // Join with the empty interval returns the other interval unchanged, because MAX never
        // wins min and MIN never wins max.
        long newHigh = Math.max(this.high, other.high);
        return new Interval(newLow, newHigh);
    }

    /**
     * Computes the meet (greatest lower bound) of this interval and another.
     *
     * <p>Meet in intervals: [a, b] ⊓ [c, d] = [max(a, c), min(b, d)]
     *
     * <p>This is used in conditional refinement (e.g., from if-conditions).
     *
     * @param other the interval to meet
     * @return new interval representing the intersection
     */
    public @NonNull Interval meet(@NonNull Interval other) {
        long newLow = Math.max(this.low, other.low);
        long newHigh = Math.min(this.high, other.high);

        // If meet results in empty interval, return bottom (empty set represented as [MAX, MIN])
        if (newLow > newHigh) {
            // Disjoint inputs such as [0, 3] and [5, 9] give newLow 5 > newHigh 3. Building that
            // pair directly would throw, so the one allowed bottom value is returned instead.
            return new Interval(POS_INFINITY, NEG_INFINITY);
        }

        return new Interval(newLow, newHigh);
    }

    /**
     * Widens this interval with another (for loop fixpoint convergence).
     *
     * <p>Widening: if the new interval expands beyond current bounds, jump to infinity.
     *
     * <p><b>Example:</b>
     * <pre>
     * widen([0, 10], [0, 20]) = [0, +∞]
     * widen([0, 10], [-5, 10]) = [-∞, 10]
     * widen([0, 10], [0, 10]) = [0, 10]
     * </pre>
     *
     * @param other the new interval to widen with
     * @return widened interval
     */
    public @NonNull Interval widen(@NonNull Interval other) {
        // Only a bound that grows outward jumps to infinity; a bound that shrinks keeps this
        // interval's value. This stops a fixpoint loop after at most two jumps.
        long newLow = (other.low < this.low) ? NEG_INFINITY : this.low;
        long newHigh = (other.high > this.high) ? POS_INFINITY : this.high;
        return new Interval(newLow, newHigh);
    }

    /**
     * Narrows this interval with another (refines widened bounds).
     *
     * <p>Narrowing: refines bounds that were widened to infinity.
     *
     * <p><b>Example:</b>
     * <pre>
     * narrow([0, +∞], [0, 100]) = [0, 100]
     * narrow([-∞, 10], [-50, 10]) = [-50, 10]
     * narrow([0, 10], [0, 10]) = [0, 10]
     * </pre>
     *
     * @param other the more precise interval
     * @return narrowed interval
     */
    public @NonNull Interval narrow(@NonNull Interval other) {
        // Only infinite bounds take the other interval's value; finite bounds of this interval are
        // kept even if the other is tighter.
        long newLow = (this.low == NEG_INFINITY) ? other.low : this.low;
        long newHigh = (this.high == POS_INFINITY) ? other.high : this.high;
        if (newLow > newHigh) {
            return new Interval(POS_INFINITY, NEG_INFINITY);
        }
        return new Interval(newLow, newHigh);
    }

    /**
     * Saturating addition to avoid overflow.
     *
     * @param a first operand
     * @param b second operand
     * @return a + b, saturated if overflow occurs
     */
    private long saturatingAdd(long a, long b) {
        // Handle infinite bounds
        if (a == NEG_INFINITY || b == NEG_INFINITY) {
            // The -∞ check runs before +∞, so -∞ + +∞ gives -∞. Reordering these checks changes
            // that result.
            return NEG_INFINITY;
        }
        if (a == POS_INFINITY || b == POS_INFINITY) {
            return POS_INFINITY;
        }

        try {
            return Math.addExact(a, b);
        } catch (ArithmeticException e) {
            // Overflow - saturate to infinity
            return (a > 0) ? POS_INFINITY : NEG_INFINITY;
        }
    }

    /**
     * Saturating subtraction to avoid overflow.
     *
     * @param a first operand
     * @param b second operand
     * @return a - b, saturated if overflow occurs
     */
    private long saturatingSubtract(long a, long b) {
        // Handle infinite bounds
        if (a == POS_INFINITY || b == NEG_INFINITY) {
            // This runs first, so +∞ - +∞ gives +∞ and -∞ - -∞ gives +∞ too.
            return POS_INFINITY;
        }
        if (a == NEG_INFINITY || b == POS_INFINITY) {
            return NEG_INFINITY;
        }

        try {
            return Math.subtractExact(a, b);
        } catch (ArithmeticException e) {
            // Overflow - saturate to infinity
            return (a > b) ? POS_INFINITY : NEG_INFINITY;
        }
    }

    /**
     * Saturating multiplication to avoid overflow.
     *
     * @param a first operand
     * @param b second operand
     * @return a * b, saturated if overflow occurs
     */
    private long saturatingMultiply(long a, long b) {
        // Multiplication with zero is always zero
        if (a == 0 || b == 0) {
            // Checking zero before the infinity test makes 0 * ∞ equal 0 rather than an infinity;
            // times() relies on this for corners such as 0 * +∞.
            return 0;
        }

        // Handle infinite bounds
        if (a == NEG_INFINITY || a == POS_INFINITY || b == NEG_INFINITY || b == POS_INFINITY) {
            // For MIN_VALUE and MAX_VALUE the sign is exact, so only the XOR of signs is needed.
            boolean negative = (a < 0) ^ (b < 0);
            return negative ? NEG_INFINITY : POS_INFINITY;
        }

        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException e) {
            // Overflow - saturate to infinity
            boolean negative = (a < 0) ^ (b < 0);
            return negative ? NEG_INFINITY : POS_INFINITY;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Interval)) return false;
        Interval other = (Interval) obj;
        // Equality is by bounds alone, so any two empty intervals are equal.
        return low == other.low && high == other.high;
    }

    @Override
    public int hashCode() {
        return Objects.hash(low, high);
    }

    @Override
    public String toString() {
        // The empty interval prints as [9223372036854775807, -9223372036854775808], because only
        // MIN in low and MAX in high are shown as infinities.
        String lowStr = (low == NEG_INFINITY) ? "-∞" : String.valueOf(low);
        String highStr = (high == POS_INFINITY) ? "+∞" : String.valueOf(high);
        return "[" + lowStr + ", " + highStr + "]";
    }
}
