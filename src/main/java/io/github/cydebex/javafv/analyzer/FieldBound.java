package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A candidate bound on one field: a numeric range or "not null".
 *
 * <p>{@link #toACSL()} returns the bare predicate, e.g. {@code this.count >= 0} or
 * {@code this.name != \null}; {@link InvariantInfo} adds the {@code //@ invariant} wrapper.
 * A static field is written without the {@code this.} prefix. A non-null bound carries the
 * unbounded interval, so the numeric preservation check accepts every assignment; the
 * detector only proposes it when every assignment in the class stores a non-null value.
 */
final class FieldBound {

    private final String fieldName;
    private final Interval bounds;
    private final boolean nonNull;
    private final boolean isStatic;

    private FieldBound(String fieldName, Interval bounds, boolean nonNull, boolean isStatic) {
        this.fieldName = Objects.requireNonNull(fieldName, "fieldName must not be null");
        this.bounds = Objects.requireNonNull(bounds, "bounds must not be null");
        this.nonNull = nonNull;
        this.isStatic = isStatic;
    }

    /**
     * Creates a range bound. At least one end of the interval should be finite.
     *
     * @param fieldName the field
     * @param bounds the allowed values
     * @param isStatic whether the field is static
     * @return the bound
     */
    static @NonNull FieldBound range(@NonNull String fieldName, @NonNull Interval bounds, boolean isStatic) {
        return new FieldBound(fieldName, bounds, false, isStatic);
    }

    /**
     * Creates a non-null bound.
     *
     * @param fieldName the field
     * @param isStatic whether the field is static
     * @return the bound
     */
    static @NonNull FieldBound nonNull(@NonNull String fieldName, boolean isStatic) {
        // Carries the unbounded interval, so the numeric preservation check passes every
        // assignment to this field.
        return new FieldBound(fieldName, Interval.unbounded(), true, isStatic);
    }

    @NonNull String getFieldName() {
        return fieldName;
    }

    @NonNull Interval getBounds() {
        return bounds;
    }

    /**
     * Returns the ACSL predicate, without the invariant keyword or semicolon.
     *
     * @return e.g. {@code this.count >= 0 && this.count <= 100}
     */
    @NonNull String toACSL() {
        // A static field has no receiver, so it is written by bare name.
        String ref = isStatic ? fieldName : "this." + fieldName;
        if (nonNull) {
            return ref + " != \\null";
        }
        long low = bounds.getLow();
        long high = bounds.getHigh();
        // Long.MIN_VALUE and Long.MAX_VALUE stand for a missing end. A finite single value prints
        // as equality, e.g. [3,3] gives `this.mode == 3`.
        if (low != Long.MIN_VALUE && low == high) {
            return ref + " == " + low;
        }
        // Both ends finite, e.g. [0,100] gives `this.count >= 0 && this.count <= 100`.
        if (low != Long.MIN_VALUE && high != Long.MAX_VALUE) {
            return ref + " >= " + low + " && " + ref + " <= " + high;
        }
        if (low != Long.MIN_VALUE) {
            return ref + " >= " + low;
        }
        if (high != Long.MAX_VALUE) {
            return ref + " <= " + high;
        }
        // Neither end is finite: the predicate holds for every value.
        return "\\true";
    }

    @Override
    public boolean equals(Object obj) {
        // The non-null and static flags take part in equality. A range bound and a non-null bound
        // on the same field are therefore never equal.
        return obj instanceof FieldBound other
            && fieldName.equals(other.fieldName)
            && bounds.equals(other.bounds)
            && nonNull == other.nonNull
            && isStatic == other.isStatic;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, bounds, nonNull, isStatic);
    }

    @Override
    public String toString() {
        return "FieldBound{" + toACSL() + "}";
    }
}
