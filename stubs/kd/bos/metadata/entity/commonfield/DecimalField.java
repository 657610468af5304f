// Stand-in for the host platform's type kd.bos.metadata.entity.commonfield.DecimalField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DecimalProp;

/** A decimal field's design: precision, scale, whether zero is shown. */
public class DecimalField extends Field<DecimalProp> {

    private int precision = 23;
    private int scale = 10;
    private boolean zeroShow;

    @Override
    public String getType() {
        return "decimal";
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

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
