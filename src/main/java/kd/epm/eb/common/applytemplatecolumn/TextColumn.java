/*
 * A BaseColumn kind for text input with an editStyle code, a maxLength and a hyperLink flag;
 * editStyle and maxLength are raw ints that read 0 until set.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class TextColumn extends BaseColumn {
    private int editStyle;
    private int maxLength;
    private boolean hyperLink;

    public int getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isHyperLink() {
        return hyperLink;
    }

    public void setHyperLink(boolean hyperLink) {
        this.hyperLink = hyperLink;
    }

}
