package kd.epm.eb.olap.api.base;

import java.math.BigDecimal;

/**
 * A value held by a cube cell: a number, a text or nothing.
 */
public interface IKDValue {

    /**
     * The raw value: a number, a text or null, matching isDecimal, isString and isNull.
     */
    Object getValue();

    boolean isDecimal();

    boolean isString();

    boolean isNull();

    BigDecimal getDecimal();

    void setDecimal(BigDecimal decimal);

    String getString();
}
