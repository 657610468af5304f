// Stand-in for the host platform's type kd.bos.metadata.entity.commonfield.TextField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

/** A text field's design: its maximum length and edit style. */
public class TextField extends Field<TextProp> {

    private int maxLength = 255;
    private int editStyle;

    @Override
    public String getType() {
        return "text";
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }
}
