/*
 * Wraps a cube cell value and normalizes what comes in: any Number becomes a BigDecimal, strings
 * stay as they are, other IKDValue objects are unwrapped, and anything else is kept as its
 * toString. The type tests, getDecimal and getString all read that one field. equals and hashCode
 * compare numbers by value, not by scale.
 */
package kd.epm.eb.olap.impl.base;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import kd.epm.eb.olap.api.base.IKDValue;

/**
 * A cell value: numbers are kept as BigDecimal, everything else as its text.
 */
public class KDValue implements IKDValue, Serializable {

    private static final long serialVersionUID = 1L;

    public static final KDValue TRUE = new KDValue("true");

    public static final KDValue FALSE = new KDValue("false");

    private Object value;

    public KDValue() {
    }

    public KDValue(Object value) {
        this.value = normalize(value);
    }

    /**
     * An existing KDValue is returned as it is, not copied, so a later setValue shows in every
     * holder of it.
     */
    public static KDValue valueOf(Object value) {
        if (value instanceof KDValue) {
            return (KDValue) value;
        }
        if (value instanceof IKDValue) {
            return new KDValue(((IKDValue) value).getValue());
        }
        return new KDValue(value);
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof BigDecimal || value instanceof String) {
            return value;
        }
        if (value instanceof Number) {
            // Going through toString keeps the printed digits: the double 0.1 becomes 0.1, not the
            // long binary expansion that new BigDecimal(double) would give.
            return new BigDecimal(value.toString());
        }
        if (value instanceof IKDValue) {
            return ((IKDValue) value).getValue();
        }
        return value.toString();
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = normalize(value);
    }

    @Override
    public boolean isDecimal() {
        return value instanceof BigDecimal;
    }

    @Override
    public boolean isString() {
        return value instanceof String;
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    /**
     * The number held, a numeric text read as a number, otherwise zero.
     */
    @Override
    public BigDecimal getDecimal() {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof String) {
            try {
                // Numeric text is parsed after trimming, so " 12.50 " gives 12.50; unparsable text
                // and null give zero.
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }
        return BigDecimal.ZERO;
    }

    @Override
    public void setDecimal(BigDecimal decimal) {
        this.value = decimal;
    }

    @Override
    public String getString() {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public boolean getBoolean() {
        // Only text reading "true", in any letter case, gives true; the number 1 gives false.
        return value != null && Boolean.parseBoolean(getString().trim());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KDValue)) {
            return false;
        }
        Object other = ((KDValue) o).value;
        if (value instanceof BigDecimal && other instanceof BigDecimal) {
            // compareTo makes 1.0 and 1.00 equal, which BigDecimal.equals would not; the number 5
            // and the text "5" stay unequal.
            return ((BigDecimal) value).compareTo((BigDecimal) other) == 0;
        }
        return Objects.equals(value, other);
    }

    @Override
    public int hashCode() {
        if (value instanceof BigDecimal) {
            // Stripping trailing zeros gives 1.0 and 1.00 the same hash, which matches equals.
            return ((BigDecimal) value).stripTrailingZeros().hashCode();
        }
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "" : getString();
    }
}
