package kd.epm.eb.business.expr;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Value types of expressions. All stands for a value whose type is only known once it is read
 * (a cell of the cube can hold a number or a text).
 */
public enum Type {
    Number,
    String,
    Boolean,
    Date,
    All;

    /**
     * The type of a computed value; null (no value) gives All.
     */
    public static Type of(Object value) {
        // BigDecimal is already a java.lang.Number, so any numeric box counts as Number.
        if (value instanceof BigDecimal || value instanceof java.lang.Number) {
            return Number;
        }
        if (value instanceof java.lang.String) {
            return String;
        }
        if (value instanceof java.lang.Boolean) {
            return Boolean;
        }
        if (value instanceof java.util.Date) {
            return Date;
        }
        // Null and any other object both give All.
        return All;
    }

    /**
     * Whether a value of this type may be given where the other is asked for; All fits both ways.
     */
    public boolean fits(Type wanted) {
        // Example: Number.fits(String) is false, while All.fits(Date) and Date.fits(All) are both
        // true.
        return this == wanted || this == All || wanted == All;
    }
}
