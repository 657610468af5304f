// Stand-in for the host platform's type kd.bos.entity.property.TextProp.
package kd.bos.entity.property;

/** A text field with its allowed length range. */
public class TextProp extends FieldProp {

    private int minLenth;
    private int maxLenth = 255;

    public TextProp() {
        setPropertyType(String.class);
    }

    public int getMinLenth() {
        return minLenth;
    }

    public void setMinLenth(int minLenth) {
        this.minLenth = minLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
