// Stand-in for the host platform's type kd.bos.entity.property.DecimalProp.
package kd.bos.entity.property;

import java.math.BigDecimal;

/** A decimal field with its precision, scale and optional value range. */
public class DecimalProp extends FieldProp {

    private int precision = 23;
    private int scale = 10;
    private String dataScope;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * Whether the value fits: no more whole digits than precision minus scale allows, and inside
     * the data scope ("[min,max]", "(min,max)", either end may be empty). Null fits.
     */
    public boolean checkScope(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return true;
        }
        BigDecimal v;
        try {
            v = new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return false;
        }
        int wholeDigits = v.precision() - v.scale();
        if (wholeDigits > precision - scale) {
            return false;
        }
        return Scopes.inScope(dataScope, v);
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }
}
