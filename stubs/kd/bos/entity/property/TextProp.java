// Stand-in for the host platform's type kd.bos.entity.property.TextProp.
package kd.bos.entity.property;

/** A text field with its allowed length range. */
public class TextProp extends FieldProp {

    private int minLenth;
    private int maxLenth = 255;

    public TextProp() {
        setPropertyType(String.class);
    }

    /** Whether the text's length lies in [minLenth, maxLenth] (a max of 0 means no limit); null fits. */
    public boolean checkScope(Object value) {
        if (value == null) {
            return true;
        }
        int len = value.toString().length();
        return len >= minLenth && (maxLenth <= 0 || len <= maxLenth);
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
