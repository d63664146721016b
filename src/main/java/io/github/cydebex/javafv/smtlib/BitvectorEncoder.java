package io.github.cydebex.javafv.smtlib;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes Java primitive types as SMT-LIB bitvectors for precise verification.
 *
 * <p>This encoder maps Java primitive types to bitvectors with exact widths matching
 * Java semantics:
 * <ul>
 *   <li>{@code int} → {@code (_ BitVec 32)} - 32-bit signed integer</li>
 *   <li>{@code long} → {@code (_ BitVec 64)} - 64-bit signed integer</li>
 *   <li>{@code short} → {@code (_ BitVec 16)} - 16-bit signed integer</li>
 *   <li>{@code byte} → {@code (_ BitVec 8)} - 8-bit signed integer</li>
 *   <li>{@code char} → {@code (_ BitVec 16)} - 16-bit unsigned character</li>
 * </ul>
 *
 * <p><b>Overflow Detection:</b> Java wraps on overflow, so this encoder provides
 * helpers to detect arithmetic overflow using sign-extension techniques.
 *
 * <p><b>Usage:</b>
 * <pre>{@code
 * try (Context ctx = new Context()) {
 *     BitvectorEncoder encoder = new BitvectorEncoder(ctx);
 *
 *     // Create constants
 *     BitVecExpr a = encoder.createInt32Const("a");
 *     BitVecExpr b = encoder.createInt32Const("b");
 *
 *     // Perform operations
 *     BitVecExpr sum = encoder.add(a, b);
 *
 *     // Check for overflow
 *     BoolExpr overflows = encoder.addOverflows(a, b);
 *     solver.add(overflows); // Check if overflow is possible
 * }
 * }</pre>
 *
 * <p><b>Design Decisions:</b>
 * <ul>
 *   <li>Uses Z3's native bitvector theory (QF_BV)</li>
 *   <li>Overflow detection via sign-extension + truncation pattern</li>
 *   <li>Preserves Java overflow semantics (wrapping)</li>
 * </ul>
 */
public final class BitvectorEncoder {

    /** Bitvector width for Java {@code int} type. */
    public static final int INT_WIDTH = 32;

    /** Bitvector width for Java {@code long} type. */
    public static final int LONG_WIDTH = 64;

    /** Bitvector width for Java {@code short} type. */
    public static final int SHORT_WIDTH = 16;

    /** Bitvector width for Java {@code byte} type. */
    public static final int BYTE_WIDTH = 8;

    /** Bitvector width for Java {@code char} type. */
    public static final int CHAR_WIDTH = 16;

    /**
     * Every expression this class returns belongs to this context; they must not be mixed with
     * expressions from another Context.
     */
    private final Context ctx;

    /**
     * Constructs a new BitvectorEncoder with the given Z3 context.
     *
     * @param ctx Z3 context for expression creation
     * @throws NullPointerException if ctx is null
     */
    public BitvectorEncoder(@NonNull Context ctx) {
        this.ctx = Objects.requireNonNull(ctx, "ctx");
    }

    // ========== Constant Creation ==========

    /**
     * Creates a 32-bit bitvector constant representing Java {@code int}.
     *
     * @param name variable name
     * @return new 32-bit bitvector constant
     * @throws NullPointerException if name is null
     */
    public @NonNull BitVecExpr createInt32Const(@NonNull String name) {
        Objects.requireNonNull(name, "name");
        return ctx.mkBVConst(name, INT_WIDTH);
    }

    /**
     * Creates a 64-bit bitvector constant representing Java {@code long}.
     *
     * @param name variable name
     * @return new 64-bit bitvector constant
     * @throws NullPointerException if name is null
     */
    public @NonNull BitVecExpr createInt64Const(@NonNull String name) {
        Objects.requireNonNull(name, "name");
        return ctx.mkBVConst(name, LONG_WIDTH);
    }

    /**
     * Creates a 16-bit bitvector constant representing Java {@code short}.
     *
     * @param name variable name
     * @return new 16-bit bitvector constant
     * @throws NullPointerException if name is null
     */
    public @NonNull BitVecExpr createInt16Const(@NonNull String name) {
        Objects.requireNonNull(name, "name");
        return ctx.mkBVConst(name, SHORT_WIDTH);
    }

    /**
     * Creates an 8-bit bitvector constant representing Java {@code byte}.
     *
     * @param name variable name
     * @return new 8-bit bitvector constant
     * @throws NullPointerException if name is null
     */
    public @NonNull BitVecExpr createInt8Const(@NonNull String name) {
        Objects.requireNonNull(name, "name");
        return ctx.mkBVConst(name, BYTE_WIDTH);
    }

    /**
     * Creates a 32-bit bitvector literal from an int value.
     *
     * @param value int value
     * @return 32-bit bitvector literal
     */
    public @NonNull BitVecExpr createIntLiteral(int value) {
        return ctx.mkBV(value, INT_WIDTH);
    }

    /**
     * Creates a 64-bit bitvector literal from a long value.
     *
     * @param value long value
     * @return 64-bit bitvector literal
     */
    public @NonNull BitVecExpr createLongLiteral(long value) {
        return ctx.mkBV(value, LONG_WIDTH);
    }

    /**
     * Creates a 16-bit bitvector literal from a short value.
     *
     * @param value short value
     * @return 16-bit bitvector literal
     */
    public @NonNull BitVecExpr createShortLiteral(short value) {
        // The short is widened to its signed value before encoding, so -1 becomes the 16-bit
        // pattern 0xFFFF; the literal keeps the two's complement bits.
        return ctx.mkBV(value, SHORT_WIDTH);
    }

    /**
     * Creates an 8-bit bitvector literal from a byte value.
     *
     * @param value byte value
     * @return 8-bit bitvector literal
     */
    public @NonNull BitVecExpr createByteLiteral(byte value) {
        return ctx.mkBV(value, BYTE_WIDTH);
    }

    /**
     * Creates a 16-bit bitvector literal from a char value.
     *
     * @param value char value
     * @return 16-bit bitvector literal
     */
    public @NonNull BitVecExpr createCharLiteral(char value) {
        // A char widens to an unsigned value from 0 to 65535, so every value fits in 16 bits with
        // no sign involved.
        return ctx.mkBV(value, CHAR_WIDTH);
    }

    // ========== Arithmetic Operations ==========

    /**
     * Adds two bitvector expressions with Java wrapping semantics.
     *
     * @param a first operand
     * @param b second operand
     * @return sum expression (wraps on overflow)
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BitVecExpr add(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        return ctx.mkBVAdd(a, b);
    }

    /**
     * Subtracts two bitvector expressions with Java wrapping semantics.
     *
     * @param a first operand (minuend)
     * @param b second operand (subtrahend)
     * @return difference expression (wraps on underflow)
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BitVecExpr sub(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        return ctx.mkBVSub(a, b);
    }

    /**
     * Multiplies two bitvector expressions with Java wrapping semantics.
     *
     * @param a first operand
     * @param b second operand
     * @return product expression (wraps on overflow)
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BitVecExpr mul(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        return ctx.mkBVMul(a, b);
    }

    /**
     * Divides two bitvector expressions (signed division).
     *
     * <p><b>Note:</b> Uses signed division to match Java semantics. Division by zero
     * is not checked here.
     *
     * @param a dividend
     * @param b divisor
     * @return quotient expression
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BitVecExpr div(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        // Z3's bvsdiv truncates toward zero like Java does, but unlike Java it does not throw on a
        // zero divisor; it yields a defined value, so callers have to add their own
        // divisor-nonzero condition.
        return ctx.mkBVSDiv(a, b);  // Signed division
    }

    /**
     * Computes remainder of two bitvector expressions (signed).
     *
     * <p><b>Note:</b> Result has same sign as dividend (Java semantics).
     *
     * @param a dividend
     * @param b divisor
     * @return remainder expression
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BitVecExpr rem(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        // This must be bvsrem and not bvsmod: bvsrem takes the sign of the dividend, as Java's %
        // does. For example -7 % 2 is -1, while bvsmod would give 1.
        return ctx.mkBVSRem(a, b);  // Signed remainder
    }

    /**
     * Negates a bitvector expression.
     *
     * @param a operand
     * @return negation expression
     * @throws NullPointerException if a is null
     */
    public @NonNull BitVecExpr neg(@NonNull BitVecExpr a) {
        Objects.requireNonNull(a, "a");
        return ctx.mkBVNeg(a);
    }

    // ========== Overflow Detection ==========

    /**
     * Checks if adding two bitvectors would overflow.
     *
     * <p><b>Technique:</b> Sign-extend both operands to width+1, perform addition
     * in extended domain, then check if sum fits in original width (via
     * sign-extension and equality check).
     *
     * <p><b>Example:</b>
     * <pre>{@code
     * // For 32-bit ints (Integer.MAX_VALUE + 1 should overflow)
     * BitVecExpr max = encoder.createIntLiteral(Integer.MAX_VALUE);  // 2^31 - 1
     * BitVecExpr one = encoder.createIntLiteral(1);
     * BoolExpr overflows = encoder.addOverflows(max, one);  // true
     * }</pre>
     *
     * @param a first operand
     * @param b second operand
     * @return boolean expression that is true if addition overflows
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BoolExpr addOverflows(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");

        // Operand widths are never compared; b is assumed to have the same sort size as a, and the
        // result is only meaningful for equal-width operands.
        int width = a.getSortSize();

        // Sign-extend both operands to width+1
        BitVecExpr aExt = ctx.mkSignExt(1, a);  // 33-bit for 32-bit input
        // One extra bit is enough for a sum: two w-bit signed values add to at most 2*(2^(w-1)-1),
        // which always fits in w+1 bits, so sumExt is exact.
        BitVecExpr bExt = ctx.mkSignExt(1, b);  // 33-bit for 32-bit input

        // Perform addition in extended domain
        BitVecExpr sumExt = ctx.mkBVAdd(aExt, bExt);

        // Extract lower width bits
        BitVecExpr truncated = ctx.mkExtract(width - 1, 0, sumExt);

        // Sign-extend truncated result back to width+1
        BitVecExpr truncatedExt = ctx.mkSignExt(1, truncated);

        // Overflow occurs if truncation loses information (results differ)
        // If no overflow, sumExt == truncatedExt
        // If overflow, sumExt != truncatedExt
        return ctx.mkNot(ctx.mkEq(sumExt, truncatedExt));
    }

    /**
     * Checks if subtracting two bitvectors would overflow.
     *
     * <p><b>Technique:</b> Same as addition, but using subtraction.
     *
     * @param a first operand (minuend)
     * @param b second operand (subtrahend)
     * @return boolean expression that is true if subtraction overflows
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BoolExpr subOverflows(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");

        int width = a.getSortSize();

        // For 32-bit input, MAX_VALUE - (-1) is 2^31 exactly in 33 bits; truncating to 32 bits and
        // sign-extending gives -2^31, the two differ, and the result is true.
        BitVecExpr aExt = ctx.mkSignExt(1, a);
        BitVecExpr bExt = ctx.mkSignExt(1, b);
        // Like addition, w+1 bits always hold the exact difference, since -2^(w-1) - (2^(w-1)-1)
        // is -2^w + 1, which is still inside the (w+1)-bit range.
        BitVecExpr diffExt = ctx.mkBVSub(aExt, bExt);

        BitVecExpr truncated = ctx.mkExtract(width - 1, 0, diffExt);
        BitVecExpr truncatedExt = ctx.mkSignExt(1, truncated);

        return ctx.mkNot(ctx.mkEq(diffExt, truncatedExt));
    }

    /**
     * Checks if multiplying two bitvectors would overflow.
     *
     * <p><b>Technique:</b> Sign-extend both operands to 2*width, perform multiplication,
     * then check if product fits in original width.
     *
     * @param a first operand
     * @param b second operand
     * @return boolean expression that is true if multiplication overflows
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BoolExpr mulOverflows(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");

        // Width is read from a alone, so b must have the same sort size; for 64-bit input this
        // builds 128-bit terms, which can make the query much harder for the solver.
        int width = a.getSortSize();

        // Sign-extend both operands to 2*width
        BitVecExpr aExt = ctx.mkSignExt(width, a);
        // Doubling the width is required because a w+1 bit product would itself wrap: MIN_VALUE *
        // MIN_VALUE is 2^(2w-2), which needs 2w signed bits to stay positive.
        BitVecExpr bExt = ctx.mkSignExt(width, b);

        // Perform multiplication in extended domain
        BitVecExpr prodExt = ctx.mkBVMul(aExt, bExt);

        // Extract lower width bits
        BitVecExpr truncated = ctx.mkExtract(width - 1, 0, prodExt);

        // Sign-extend truncated result back to 2*width
        BitVecExpr truncatedExt = ctx.mkSignExt(width, truncated);

        // Overflow occurs if truncation loses information
        return ctx.mkNot(ctx.mkEq(prodExt, truncatedExt));
    }

    /**
     * Checks if negating a bitvector would overflow.
     *
     * <p><b>Important:</b> Only {@code MIN_VALUE} overflows when negated.
     * For example, {@code -Integer.MIN_VALUE} overflows because
     * {@code Integer.MIN_VALUE = -2^31}, and {@code 2^31 = Integer.MAX_VALUE + 1}.
     *
     * <p><b>Technique:</b> Compare operand with the minimum possible value for
     * the bit width (e.g., {@code 0x80000000} for 32-bit).
     *
     * @param a operand to negate
     * @return boolean expression that is true if negation overflows
     * @throws NullPointerException if a is null
     */
    public @NonNull BoolExpr negOverflows(@NonNull BitVecExpr a) {
        Objects.requireNonNull(a, "a");

        // The shift below is done on a Java long, so this is exact only for widths up to 64; at 64
        // it yields Long.MIN_VALUE, whose bit pattern is still 1 followed by 63 zeros.
        int width = a.getSortSize();

        // MIN_VALUE = 1000...0 (width bits), i.e. 1L << (width - 1)
        // For width=32 this is 0x80000000
        BitVecExpr minValue = ctx.mkBV(1L << (width - 1), width);

        // Check if a equals MIN_VALUE
        return ctx.mkEq(a, minValue);
    }

    // ========== Comparison Operations ==========

    /**
     * Less-than comparison (signed).
     *
     * @param a first operand
     * @param b second operand
     * @return boolean expression {@code a < b}
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BoolExpr lt(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        return ctx.mkBVSLT(a, b);  // Signed less-than
    }

    /**
     * Less-than-or-equal comparison (signed).
     *
     * @param a first operand
     * @param b second operand
     * @return boolean expression {@code a <= b}
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BoolExpr le(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        return ctx.mkBVSLE(a, b);  // Signed less-than-or-equal
    }

    /**
     * Greater-than comparison (signed).
     *
     * @param a first operand
     * @param b second operand
     * @return boolean expression {@code a > b}
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BoolExpr gt(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        return ctx.mkBVSGT(a, b);  // Signed greater-than
    }

    /**
     * Greater-than-or-equal comparison (signed).
     *
     * @param a first operand
     * @param b second operand
     * @return boolean expression {@code a >= b}
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BoolExpr ge(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        return ctx.mkBVSGE(a, b);  // Signed greater-than-or-equal
    }

    /**
     * Equality comparison.
     *
     * @param a first operand
     * @param b second operand
     * @return boolean expression {@code a == b}
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BoolExpr eq(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        return ctx.mkEq(a, b);
    }

    /**
     * Inequality comparison.
     *
     * @param a first operand
     * @param b second operand
     * @return boolean expression {@code a != b}
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BoolExpr ne(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        return ctx.mkNot(ctx.mkEq(a, b));
    }

    // ========== Bitwise Operations ==========

    /**
     * Bitwise AND operation.
     *
     * @param a first operand
     * @param b second operand
     * @return bitwise AND expression
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BitVecExpr and(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        return ctx.mkBVAND(a, b);
    }

    /**
     * Bitwise OR operation.
     *
     * @param a first operand
     * @param b second operand
     * @return bitwise OR expression
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BitVecExpr or(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        return ctx.mkBVOR(a, b);
    }

    /**
     * Bitwise XOR operation.
     *
     * @param a first operand
     * @param b second operand
     * @return bitwise XOR expression
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BitVecExpr xor(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        return ctx.mkBVXOR(a, b);
    }

    /**
     * Bitwise NOT operation.
     *
     * @param a operand
     * @return bitwise NOT expression
     * @throws NullPointerException if a is null
     */
    public @NonNull BitVecExpr not(@NonNull BitVecExpr a) {
        Objects.requireNonNull(a, "a");
        return ctx.mkBVNot(a);
    }

    // ========== Shift Operations ==========

    /**
     * Left shift operation.
     *
     * @param a value to shift
     * @param b shift amount (how many bits to shift by)
     * @return left-shifted expression
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BitVecExpr shiftLeft(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        // Java masks the shift count (to 5 bits for int, 6 for long), but bvshl does not, so the
        // count is masked first; in Java x << 32 equals x. The same applies to both right shifts.
        return ctx.mkBVSHL(a, maskShiftCount(a, b));
    }

    /**
     * Arithmetic right shift operation (signed, sign-extending).
     *
     * @param a value to shift
     * @param b shift amount (how many bits to shift by)
     * @return arithmetic right-shifted expression
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BitVecExpr shiftRight(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        // For negative a this fills with ones, matching Java's >>.
        return ctx.mkBVASHR(a, maskShiftCount(a, b));  // Arithmetic shift right
    }

    /**
     * Logical right shift operation (unsigned, zero-extending).
     *
     * @param a value to shift
     * @param b shift amount (how many bits to shift by)
     * @return logical right-shifted expression
     * @throws NullPointerException if a or b is null
     */
    public @NonNull BitVecExpr shiftRightUnsigned(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        // Fills with zeros, matching Java's >>>.
        return ctx.mkBVLSHR(a, maskShiftCount(a, b));  // Logical shift right
    }

    /**
     * Masks a shift count as Java does: to 6 bits for long operands, otherwise to 5 bits.
     */
    private @NonNull BitVecExpr maskShiftCount(@NonNull BitVecExpr a, @NonNull BitVecExpr b) {
        int mask = a.getSortSize() > INT_WIDTH ? LONG_WIDTH - 1 : INT_WIDTH - 1;
        return ctx.mkBVAND(b, ctx.mkBV(mask, b.getSortSize()));
    }

    // ========== Extension and Extraction ==========

    /**
     * Sign-extends a bitvector to a larger width.
     *
     * @param expr expression to extend
     * @param additionalBits number of bits to add (must be positive)
     * @return sign-extended expression
     * @throws NullPointerException if expr is null
     * @throws IllegalArgumentException if additionalBits <= 0
     */
    public @NonNull BitVecExpr signExtend(@NonNull BitVecExpr expr, int additionalBits) {
        Objects.requireNonNull(expr, "expr");
        if (additionalBits <= 0) {
            throw new IllegalArgumentException("additionalBits must be positive: " + additionalBits);
        }
        return ctx.mkSignExt(additionalBits, expr);
    }

    /**
     * Zero-extends a bitvector to a larger width.
     *
     * @param expr expression to extend
     * @param additionalBits number of bits to add (must be positive)
     * @return zero-extended expression
     * @throws NullPointerException if expr is null
     * @throws IllegalArgumentException if additionalBits <= 0
     */
    public @NonNull BitVecExpr zeroExtend(@NonNull BitVecExpr expr, int additionalBits) {
        Objects.requireNonNull(expr, "expr");
        if (additionalBits <= 0) {
            throw new IllegalArgumentException("additionalBits must be positive: " + additionalBits);
        }
        return ctx.mkZeroExt(additionalBits, expr);
    }

    /**
     * Extracts a sub-range of bits from a bitvector.
     *
     * @param expr expression to extract from
     * @param high high bit index (inclusive)
     * @param low low bit index (inclusive)
     * @return extracted sub-range
     * @throws NullPointerException if expr is null
     * @throws IllegalArgumentException if high < low or bounds are invalid
     */
    public @NonNull BitVecExpr extract(@NonNull BitVecExpr expr, int high, int low) {
        Objects.requireNonNull(expr, "expr");
        if (high < low) {
            throw new IllegalArgumentException("high must be >= low: high=" + high + ", low=" + low);
        }
        if (low < 0) {
            throw new IllegalArgumentException("low must be non-negative: " + low);
        }
        // The bounds checks are repeated here so that bad indices raise IllegalArgumentException
        // in Java before they ever reach mkExtract.
        if (high >= expr.getSortSize()) {
            throw new IllegalArgumentException("high must be < sort size: high=" + high +
                ", sortSize=" + expr.getSortSize());
        }
        return ctx.mkExtract(high, low, expr);
    }

    // ========== Utility Methods ==========

    /**
     * Gets the underlying Z3 context.
     *
     * @return Z3 context
     */
    public @NonNull Context getContext() {
        return ctx;
    }
}
